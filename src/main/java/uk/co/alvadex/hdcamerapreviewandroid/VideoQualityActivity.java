/*
 * Fetches a list of video modes from a device over a socket on port 5717 of Helper.deviceHost,
 * shows them in a list and lets the user switch mode after confirming. Starting the activity
 * connects the socket. Each connect sends a "videoModes" request, and the reply is parsed with
 * Gson and rebuilt into the list. Picking a row sends a "videoMode" command, and a successful
 * reply triggers a fresh "videoModes" request. Every request shows a spinner and arms a 30-second
 * timeout, and hideProcessForSocket clears both whenever a response, disconnect, stop or timeout
 * happens.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanridor.socketclient.SocketClient;
import com.lanridor.socketclient.helper.SocketClientAddress;
import com.lanridor.socketclient.helper.SocketClientDelegate;
import com.lanridor.socketclient.helper.SocketResponsePacket;

import functions.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import models.VideoQuality;
import models.VideoQualityResult;
import models.VideoQualityStatus;

public class VideoQualityActivity extends AppCompatActivity {
    private static final String TAG = VideoQualityActivity.class.getSimpleName();

    private SocketClient socketClient;
    private ProgressDialog progressForSocket;
    /**
     * Stays null until the first "videoModes" reply arrives, so until then listView builds an
     * empty list.
     */
    private VideoQuality videoQuality = null;
    /**
     * Holds only the most recent timeout, which is the one hideProcessForSocket cancels.
     */
    private ScheduledFuture scheduleFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        hideStatusBar();
        keepScreenOn();

        // Run once here with no data so the ListView already has an adapter before the socket
        // answers.
        listView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, " -- onStart");
        // Paired with the disconnect in onStop, so each return to the foreground reconnects and
        // asks for the modes again.
        connectSocket();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, " -- onStop");
        disconnectSocket();
        hideProcessForSocket();
    }

    private void connectSocket() {
        // Dropping any earlier client first leaves one delegate receiving responses.
        disconnectSocket();

        socketClient = new SocketClient(new SocketClientAddress(Helper.deviceHost, 5717, 10 * 1000));

        socketClient.registerSocketClientDelegate(new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                Log.d(TAG, "onConnected");
                // Every connect, including one started by sendCommand, sends this mode request
                // rather than the command sendCommand was given.
                sendCommand("{ \"command\": \"videoModes\"}");
            }

            @Override
            public void onDisconnected(SocketClient client) {
                Log.d(TAG, "onDisconnected");
                hideProcessForSocket();
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                hideProcessForSocket();
                String message = responsePacket.getMessage();
                Gson gson = new Gson();

                Log.d(TAG, String.format("onResponse: %S", message));

                // The reply type is chosen by a substring test on the quoted key. The test for
                // "\"videoMode\"" includes the closing quote, so it does not match inside
                // "\"videoModes\"". Any other message only hides the spinner.
                if (message.contains("\"videoModes\"")) {
                    videoQuality = gson.fromJson(message, VideoQuality.class);
                    listView();
                } else if (message.contains("\"videoMode\"")) {
                    VideoQualityResult videoQualityResult = gson.fromJson(message, VideoQualityResult.class);
                    // A result of 1 shows a short toast and requests the modes again, so the
                    // marker moves to the newly active mode. Any other result shows its message in
                    // a long toast.
                    if (videoQualityResult.result == 1) {
                        Toast.makeText(VideoQualityActivity.this, videoQualityResult.message, Toast.LENGTH_SHORT).show();
                        sendCommand("{ \"command\": \"videoModes\"}");
                    } else {
                        Toast.makeText(VideoQualityActivity.this, videoQualityResult.message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        socketClient.connect();
    }

    private void disconnectSocket() {
        if (socketClient != null) {
            socketClient.disconnect();
            socketClient = null;
        }
    }

    private void sendCommand(final String jsonCommand) {
        // An earlier spinner and timeout end here, so a request sent again from onConnected leaves
        // one of each.
        hideProcessForSocket();

        // Each call starts a 30-second timeout on a new single-thread pool, shut down at once so
        // that its thread ends once the timeout is due. Any response or disconnect cancels it
        // through hideProcessForSocket; otherwise the spinner is hidden and a timeout toast is
        // shown.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduleFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                hideProcessForSocket();

                VideoQualityActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(VideoQualityActivity.this, R.string.timeout_message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, 30, TimeUnit.SECONDS);
        scheduler.shutdown();

        // Shown after the timeout is armed, so a timeout always has a spinner to hide.
        showProcessForSocket();
        Log.d(TAG, jsonCommand);

        // When there is no client or it is not connected, the code reconnects and the command is
        // not sent. Once connected, onConnected sends the mode request instead.
        if (socketClient != null) {
            if (socketClient.isConnected()) {
                socketClient.sendString(jsonCommand);
            } else {
                connectSocket();
            }
        } else {
            connectSocket();
        }
    }

    private void hideStatusBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void listView() {
        List<String> nameList = new ArrayList<String>();
        List<String> statusList = new ArrayList<String>();

        if (videoQuality != null) {
            // A result of 1 fills the rows. Any other result toasts the message and leaves both
            // lists empty.
            if (videoQuality.result == 1) {
                for (VideoQualityStatus vidQualityStatus : videoQuality.modes) {
                    nameList.add(vidQualityStatus.name);

                    // Status 0 gives a blank cell and any other value gives the marker. For
                    // example, modes A with status 0 and B with status 1 yield rows A with "" and
                    // B with the marker.
                    if (vidQualityStatus.status == 0) {
                        statusList.add("");
                    } else {
                        statusList.add("🔵");
                    }
                }
            } else {
                Toast.makeText(this, videoQuality.message, Toast.LENGTH_SHORT).show();
            }
        }

        // These arrays are final so the click listener can capture them. The adapter is built from
        // the same arrays, so pos indexes name directly.
        final String[] name = nameList.toArray(new String[nameList.size()]);
        final String[] status = statusList.toArray(new String[statusList.size()]);

        ListAdapter adapter = new ListAdapter(VideoQualityActivity.this, name, status);
        ListView listview = findViewById(R.id.listViewOfInfo);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
                final String selectedItem = name[pos];

                new AlertDialog.Builder(VideoQualityActivity.this)
                        .setTitle("Change video quality - are you sure?")
                        .setMessage("This change will take up to 20s to process, during which the VBOX Video will be unavailable.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The chosen mode name is sent as "mode", and the reply is handled
                                // by the "videoMode" branch in onResponse.
                                sendCommand("{ \"command\": \"videoMode\", \"mode\": \"" + selectedItem + "\" }");
                            }
                        })
                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Do nothing
                            }
                        }).show();
            }
        });
    }

    private void showProcessForSocket() {
        // Each call creates a new dialog and replaces the reference, which is why sendCommand
        // hides the previous one first.
        progressForSocket = ProgressDialog.show(this, null, null);
        progressForSocket.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressForSocket.setContentView(new ProgressBar(this));
    }

    private void hideProcessForSocket() {
        // The null check is needed because onStop and onDisconnected can call this before any
        // command has created a dialog.
        if (progressForSocket != null && progressForSocket.isShowing()) {
            progressForSocket.dismiss();
        }
        if (scheduleFuture != null) {
            // Passing true also interrupts the timeout thread if the task is already running.
            scheduleFuture.cancel(true);
        }
    }
}
