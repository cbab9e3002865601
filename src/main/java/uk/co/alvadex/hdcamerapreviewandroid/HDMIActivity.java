/*
 * Lists four HDMI output modes and marks the one the device reports, over a socket to
 * Helper.deviceHost on port 5717. Each start connects, and onConnected sends GetHDMIMode. The
 * reply is stored, the list is rebuilt with "Selected" beside the current mode, and the reply's
 * message is toasted. Tapping a row sends SetHDMIMode; a result of 1 queries the mode again so the
 * mark moves, and any other result toasts the message. A spinner and a timeout future are shared
 * between sendCommand and hideProcessForSocket.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import android.app.ProgressDialog;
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

import models.HDMIGetMode;
import models.HDMISetMode;

public class HDMIActivity extends AppCompatActivity {
    private static final String TAG = HDMIActivity.class.getSimpleName();

    private SocketClient socketClient;
    /**
     * Last GetHDMIMode reply, set only in onResponse and read by listView.
     */
    private HDMIGetMode hdmi;
    private ProgressDialog progressForSocket;
    private ScheduledFuture scheduleFuture;
    /**
     * One query string used both on connect and after a successful set.
     */
    private static String commandForGetHDMI = "{ \"command\": \"GetHDMIMode\" }";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        hideStatusBar();
        // The list is first built when the GetHDMIMode reply arrives, not here.
        keepScreenOn();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, " -- onStart");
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
        disconnectSocket();
        SocketClientAddress socketClientAddress = new SocketClientAddress(Helper.deviceHost, 5717, 10 * 1000);
        socketClient = new SocketClient(socketClientAddress);
        socketClient.registerSocketClientDelegate(new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                Log.d(TAG, "onConnected");
                sendCommand(commandForGetHDMI);
            }

            @Override
            public void onDisconnected(SocketClient client) {
                Log.d(TAG, "onDisconnected");
                hideProcessForSocket();
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                hideProcessForSocket();
                String receivedResponse = responsePacket.getMessage() ;
                Gson gson = new Gson();
                Log.d(TAG, String.format("onResponse: %S", receivedResponse));
                // Matched by substring on the raw reply; a GetHDMIMode reply always toasts its
                // message, whatever its result.
                if (receivedResponse.contains("\"GetHDMIMode\"")) {
                    hdmi = gson.fromJson(receivedResponse, HDMIGetMode.class);
                    listView();
                    Toast.makeText(HDMIActivity.this, hdmi.message, Toast.LENGTH_SHORT).show();
                } else if (receivedResponse.contains("\"SetHDMIMode\"")) {
                    HDMISetMode setMode = gson.fromJson(receivedResponse, HDMISetMode.class);
                    // Result 1 re-sends the query, so the list is rebuilt from the mode the device
                    // then reports.
                    if (setMode.result == 1) {
                        sendCommand(commandForGetHDMI);
                    } else {
                        Toast.makeText(HDMIActivity.this, setMode.message, Toast.LENGTH_SHORT).show();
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

    private void sendCommand(String command) {
        // An earlier spinner and timeout end here, so a request sent again from onConnected leaves
        // one of each.
        hideProcessForSocket();

        // Allows 90 s per request before closing the dialog and toasting a timeout. The toast goes
        // through runOnUiThread because the timer runs on its own thread, which ends once the
        // timer is due.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduleFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                hideProcessForSocket();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HDMIActivity.this, R.string.timeout_message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, 90L, TimeUnit.SECONDS);
        scheduler.shutdown();

        showProcessForSocket();
        Log.d(TAG, command);

        if (socketClient != null) {
            if (socketClient.isConnected()) {
                socketClient.sendString(command);
            } else {
                // A reconnect sends GetHDMIMode from onConnected, so a SetHDMIMode tapped while
                // disconnected is not sent.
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

    /**
     * Four rows in fixed order for modes 0, 1, 2 and 5, each valued "Selected" or empty. For mode
     * 2 the values are "", "", "Selected", ""; a mode not among the four leaves no row marked.
     */
    private void listView() {
        List<String> labelsList = new ArrayList<>();
        List<String> valuesList = new ArrayList<>();

        labelsList.add("HDMI OFF");
        if (hdmi.mode == 0) {
            valuesList.add("Selected");
        } else {
            valuesList.add("");
        }
        labelsList.add("Camera 1 (No Graphics)");
        if (hdmi.mode == 1) {
           valuesList.add("Selected");
        } else {
            valuesList.add("");
        }
        labelsList.add("Camera 2 (No Graphics)");
        if (hdmi.mode == 2) {
            valuesList.add("Selected");
        } else {
            valuesList.add("");
        }
        labelsList.add("Camera 1 & 2 + Graphics");
        if (hdmi.mode == 5) {
            valuesList.add("Selected");
        } else {
            valuesList.add("");
        }

        String[] labels = labelsList.toArray(new String[labelsList.size()]);
        String[] values = valuesList.toArray(new String[valuesList.size()]);

        ListAdapter adapter = new ListAdapter(this, labels, values);


        ListView listView = findViewById(R.id.listViewOfInfo);
        listView.setAdapter(adapter);
        // Set again on every rebuild; positions 0 to 3 send modes 0, 1, 2 and 5, matching the row
        // order above, and any other position sends nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, String.valueOf(position));
                if (position == 0) {
                    sendCommand("{ \"command\": \"SetHDMIMode\", \"mode\": 0 }");
                } else if (position == 1) {
                    sendCommand("{ \"command\": \"SetHDMIMode\", \"mode\": 1 }");
                } else if (position == 2) {
                    sendCommand("{ \"command\": \"SetHDMIMode\", \"mode\": 2 }");
                } else if (position == 3) {
                    sendCommand("{ \"command\": \"SetHDMIMode\", \"mode\": 5 }");
                }
            }
        });
    }

    private void showProcessForSocket() {
        progressForSocket = ProgressDialog.show(this, null, null);
        progressForSocket.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressForSocket.setContentView(new ProgressBar(this));
    }
    /**
     * Closes the current spinner and cancels the pending timeout; it runs on each reply,
     * disconnect, stop, timeout and before each send.
     */
    private void hideProcessForSocket() {
        if (progressForSocket != null && progressForSocket.isShowing()) {
            progressForSocket.dismiss();
        }
        if (scheduleFuture !=null) {
            scheduleFuture.cancel(true);
        }
    }
}
