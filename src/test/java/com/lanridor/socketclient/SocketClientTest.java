/*
 * Runs SocketClient under Robolectric against a real loopback peer: the CameraUnit for a command
 * and its reply, a bare ServerSocket for line splitting and closing, and a port with no listener
 * for a failed open. Each test reads the Recorder's calls list, where an entry ends in true only
 * if the callback ran on the main thread. It waits on the list's size through Launcher.runUntil
 * with a limit in milliseconds.
 */
package com.lanridor.socketclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanridor.socketclient.helper.SocketClientAddress;
import com.lanridor.socketclient.helper.SocketClientDelegate;
import com.lanridor.socketclient.helper.SocketResponsePacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.CameraUnit;
import host.Launcher;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    /** Records what the client reports, each with whether it came on the main thread. */
    private static class Recorder implements SocketClientDelegate {
        /**
         * Entries are kept in arrival order, such as "connected true", so a size check counts how
         * many callbacks have come in.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * When set, this is sent from onConnected, so the command goes out only after the socket
         * is open.
         */
        String onConnectSend;

        @Override
        public void onConnected(SocketClient client) {
            calls.add("connected " + Looper.getMainLooper().isCurrentThread());
            if (onConnectSend != null) {
                client.sendString(onConnectSend);
            }
        }

        @Override
        public void onDisconnected(SocketClient client) {
            calls.add("disconnected " + Looper.getMainLooper().isCurrentThread());
        }

        @Override
        public void onResponse(SocketClient client, SocketResponsePacket packet) {
            calls.add(packet.getMessage() + " " + Looper.getMainLooper().isCurrentThread());
        }
    }

    /**
     * The delegate is registered before connect() because the connect thread's posted callbacks
     * call it without a null check; the 2000 ms connection timeout bounds the failed-open case.
     */
    private static SocketClient connect(int port, Recorder recorder) {
        SocketClient client = new SocketClient(new SocketClientAddress("127.0.0.1", port, 2000));
        client.registerSocketClientDelegate(recorder);
        client.connect();
        return client;
    }

    @Test
    public void sendsACommandToTheUnitAndGetsTheReplyOnTheMainThread() throws Exception {
        try (CameraUnit unit = CameraUnit.start("stubs/unit.json")) {
            Recorder recorder = new Recorder();
            recorder.onConnectSend = "{ \"command\": \"status\" }";
            SocketClient client = connect(CameraUnit.COMMAND_PORT, recorder);
            assertTrue(Launcher.runUntil(() -> recorder.calls.size() == 2, 5000));
            assertEquals(List.of("connected true", "{\"command\":\"status\",\"result\":1,\"message\":\"OK\",\"status\":1} true"), recorder.calls);
            assertTrue(client.isConnected());

            // disconnect() sets closed before closing, so isConnected() is false at once, while
            // onDisconnected comes later, posted from the reading thread's finally block once
            // readLine fails.
            client.disconnect();
            assertFalse(client.isConnected());
            assertTrue(Launcher.runUntil(() -> recorder.calls.size() == 3, 5000));
            assertEquals("disconnected true", recorder.calls.get(2));
        }
    }

    @Test
    public void eachLineIsOnePacketWhetherSplitOverReadsOrSharingOne() throws Exception {
        // Port 0 picks a free port, and the backlog of 1 holds the client's connection until
        // accept() is called.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Recorder recorder = new Recorder();
            connect(server.getLocalPort(), recorder);
            try (Socket socket = server.accept()) {
                OutputStream out = socket.getOutputStream();
                byte[] text = "{\"name\":\"caf\u00e9\"}\n{\"b\":2}\n{\"c\":3}\n".getBytes(StandardCharsets.UTF_8);
                // The first read ends inside the two bytes of the e with an accent.
                out.write(text, 0, 13);
                out.flush();
                // The pause makes the two writes likely to arrive as separate reads, so the UTF-8
                // decoder must carry the split character across them.
                Thread.sleep(200);
                out.write(text, 13, text.length - 13);
                out.flush();
                assertTrue(Launcher.runUntil(() -> recorder.calls.size() == 4, 5000));
            }
            assertEquals(List.of("connected true", "{\"name\":\"caf\u00e9\"} true", "{\"b\":2} true", "{\"c\":3} true"), recorder.calls);
            // Closing the accepted socket at the end of the inner try makes readLine return null,
            // which ends the loop and posts onDisconnected as the fifth call.
            assertTrue(Launcher.runUntil(() -> recorder.calls.size() == 5, 5000));
            assertEquals("disconnected true", recorder.calls.get(4));
        }
    }

    @Test
    public void aConnectionThatCannotOpenIsReportedDisconnected() throws Exception {
        int port;
        // Closing the server at once leaves a port that refuses connections, so the open fails
        // before onConnected and only onDisconnected is posted; socket is never set and close()
        // sets closed, so isConnected() stays false.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Recorder recorder = new Recorder();
        SocketClient client = connect(port, recorder);
        assertTrue(Launcher.runUntil(() -> recorder.calls.size() == 1, 5000));
        assertEquals(List.of("disconnected true"), recorder.calls);
        assertFalse(client.isConnected());
    }
}
