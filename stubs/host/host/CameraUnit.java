package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the camera unit, a device that can't be had here. It listens on 127.0.0.1: on
 * port 5717 for commands, one JSON object a line, each answered by one JSON line that carries the
 * same "command", a "result" (1 is success), a "message" and the fields that the app's models
 * read; on port 8554 for the stream, where each connection gets the stream's size, a line
 * WIDTHxHEIGHT, and stays open until the player closes it. It starts from a JSON state file
 * (stubs/unit.json unless another path is given), keeps what the app sets in that state, and
 * prints each request and its reply.
 */
public class CameraUnit implements Closeable {
    public static final int COMMAND_PORT = 5717;
    public static final int STREAM_PORT = 8554;

    public final JsonObject state;
    /** Every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Closeable> sockets = Collections.synchronizedList(new ArrayList<Closeable>());
    private final List<Thread> listeners = new ArrayList<>();
    private final PrintStream out = System.out;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/unit.json");
        Thread.currentThread().join();
    }

    public static CameraUnit start(String statePath) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(statePath)), StandardCharsets.UTF_8);
        return new CameraUnit(JsonParser.parseString(text).getAsJsonObject());
    }

    public CameraUnit(JsonObject state) throws IOException {
        this.state = state;
        serve(COMMAND_PORT, this::answerLines);
        serve(STREAM_PORT, this::stream);
        out.println("unit: listening on 127.0.0.1, commands on " + COMMAND_PORT + ", stream on " + STREAM_PORT);
    }

    /** Closes the ports and every connection; returns once the ports are free. */
    @Override
    public void close() {
        synchronized (sockets) {
            for (Closeable socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        }
        for (Thread listener : listeners) {
            try {
                listener.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void serve(int port, Consumer<Socket> connection) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(server);
        listeners.add(daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    daemon(() -> connection.accept(socket));
                }
            } catch (IOException e) {
                // The unit was closed.
            }
        }));
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void answerLines(Socket socket) {
        try (Socket open = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.UTF_8));
            OutputStream reply = open.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                requests.add(line);
                String answer = answer(JsonParser.parseString(line).getAsJsonObject()).toString();
                out.println("unit <- " + line);
                out.println("unit -> " + answer);
                reply.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                reply.flush();
            }
        } catch (IOException e) {
            // The app closed the connection.
        }
    }

    private void stream(Socket socket) {
        try (Socket open = socket) {
            open.getOutputStream().write((state.get("stream").getAsString() + "\n").getBytes(StandardCharsets.UTF_8));
            while (open.getInputStream().read() != -1) {
                // Open until the player closes it.
            }
        } catch (IOException e) {
            // The player closed the connection.
        }
    }

    synchronized JsonObject answer(JsonObject request) {
        String command = request.has("command") ? request.get("command").getAsString() : "";
        JsonObject reply = new JsonObject();
        reply.addProperty("command", command);
        reply.addProperty("result", 1);
        reply.addProperty("message", "OK");
        JsonArray cameras = state.getAsJsonArray("cameras");
        JsonArray devices = state.getAsJsonArray("devices");
        JsonObject found;
        switch (command) {
            case "unitInfo":
                copy(state.getAsJsonObject("unitInfo"), reply);
                break;
            case "status":
                reply.addProperty("status", state.get("recording").getAsBoolean() ? 1 : 0);
                break;
            case "cameras":
                reply.add("cameras", list(cameras, false, false, "id", "frame"));
                break;
            case "currentExposure":
                copy(cameras.get(0).getAsJsonObject(), reply, "id", "frame", "region");
                break;
            case "cameraVersion":
            case "cameraInfo":
            case "exposure":
                found = find(cameras, request, "id");
                if (found == null) {
                    return refuse(reply, "No camera with id " + request.get("id"));
                } else if (command.equals("exposure")) {
                    found.add("region", request.get("region"));
                    reply.addProperty("message", "Exposure window set to " + request.get("region").getAsString());
                } else {
                    copy(found.getAsJsonObject(command.equals("cameraVersion") ? "version" : "info"), reply);
                }
                break;
            case "trackList":
                reply.add("tracks", state.get("tracks").deepCopy());
                break;
            case "selectTrack":
                found = find(state.getAsJsonArray("tracks"), request, "id");
                if (found == null) {
                    return refuse(reply, "No track with id " + request.get("id"));
                }
                state.add("selectedTrack", request.get("id"));
                reply.addProperty("message", "Track selected: " + found.get("name").getAsString());
                break;
            case "blRegList":
                reply.add("bl", list(devices, true, false, "id", "name", "type", "connected"));
                break;
            case "blScan":
            case "OBDScan":
                reply.add("bl", list(devices, false, command.equals("OBDScan"), "id", "type"));
                break;
            case "blRegAdd":
            case "blRegRemove":
                boolean pair = command.equals("blRegAdd");
                found = find(devices, request, "id", "type");
                if (found == null || found.get("paired").getAsBoolean() == pair) {
                    return refuse(reply, "Unknown device " + request.get("id"));
                }
                found.addProperty("paired", pair);
                found.addProperty("connected", 0);
                reply.addProperty("message", (pair ? "Paired " : "Unpaired ") + found.get("name").getAsString());
                break;
            case "changeSSID":
            case "defaultSSID":
                state.add("SSID", command.equals("changeSSID") ? request.get("SSID") : state.get("defaultSSID"));
                reply.addProperty("message", "WIFI name is now " + state.get("SSID").getAsString());
                break;
            case "getLogs":
                reply.addProperty("message", "Diagnostic logs saved to the SD card");
                break;
            case "saveScene":
                reply.addProperty("message", "Scene exported to the SD card");
                break;
            case "GetHDMIMode":
                if (!state.get("hdmi").getAsBoolean()) {
                    return refuse(reply, "This unit has no HDMI output");
                }
                reply.add("mode", state.get("hdmiMode"));
                reply.addProperty("message", "HDMI mode " + state.get("hdmiMode"));
                break;
            case "SetHDMIMode":
                if (!Arrays.asList(0, 1, 2, 5).contains(request.get("mode").getAsInt())) {
                    return refuse(reply, "No HDMI mode " + request.get("mode"));
                }
                state.add("hdmiMode", request.get("mode"));
                break;
            case "videoModes":
                JsonArray modes = new JsonArray();
                for (JsonElement name : state.getAsJsonArray("videoModes")) {
                    JsonObject mode = new JsonObject();
                    mode.add("name", name);
                    mode.addProperty("status", name.equals(state.get("videoMode")) ? 1 : 0);
                    modes.add(mode);
                }
                reply.add("modes", modes);
                break;
            case "videoMode":
                if (!state.getAsJsonArray("videoModes").contains(request.get("mode"))) {
                    return refuse(reply, "No video mode " + request.get("mode"));
                }
                state.add("videoMode", request.get("mode"));
                reply.addProperty("message", "Video quality set to " + request.get("mode").getAsString());
                break;
            default:
                return refuse(reply, "Unknown command");
        }
        return reply;
    }

    private static JsonObject refuse(JsonObject reply, String message) {
        reply.addProperty("result", 0);
        reply.addProperty("message", message);
        return reply;
    }

    /** Copies the named fields, or all of them where none is named. */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (Map.Entry<String, JsonElement> field : from.entrySet()) {
            if (keys.length == 0 || Arrays.asList(keys).contains(field.getKey())) {
                to.add(field.getKey(), field.getValue().deepCopy());
            }
        }
    }

    /**
     * The named fields of each entry; of devices, those paired, or else those not paired and of
     * the OBD kind or not.
     */
    private static JsonArray list(JsonArray entries, boolean paired, boolean obd, String... keys) {
        JsonArray list = new JsonArray();
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.has("paired") && (entry.get("paired").getAsBoolean() != paired
                    || !paired && entry.get("obd").getAsBoolean() != obd)) {
                continue;
            }
            JsonObject item = new JsonObject();
            copy(entry, item, keys);
            list.add(item);
        }
        return list;
    }

    /** The entry whose named fields equal the request's. */
    private static JsonObject find(JsonArray entries, JsonObject request, String... keys) {
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            boolean same = true;
            for (String key : keys) {
                same &= entry.get(key).equals(request.get(key));
            }
            if (same) {
                return entry;
            }
        }
        return null;
    }
}
