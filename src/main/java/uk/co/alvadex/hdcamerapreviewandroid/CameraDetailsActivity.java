/*
 * Shows version and detail rows for the camera whose id arrives as an intent extra, fetched over a
 * socket to Helper.deviceHost on port 5717. Each start opens a connection, and onConnected sends a
 * cameraVersion request. That reply is stored and the list rebuilt, then a cameraInfo request
 * follows, whose reply is stored and shown the same way. sendCommand and hideProcessForSocket
 * share a spinner dialog and a timeout future: each request opens both, and a reply, a disconnect,
 * onStop or the timeout closes them.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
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

import models.CameraInfo;
import models.CameraVersion;

public class CameraDetailsActivity extends AppCompatActivity {
    private static final String TAG = CameraDetailsActivity.class.getSimpleName();
    /**
     * Camera id sent in both requests; it stays 0 when the activity is started without extras.
     */
    public int id = 0;

    private SocketClient socketClient;
    /**
     * Last parsed replies; null until their reply arrives, and listView leaves out the section of
     * any that is still null.
     */
    private CameraVersion cameraVersion = null;
    private CameraInfo cameraInfo = null;
    private ProgressDialog progressForSocket;
    /**
     * Timeout of the request in flight, set by sendCommand and cancelled by hideProcessForSocket.
     */
    private ScheduledFuture scheduleFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle dataPassedToActivity = getIntent().getExtras();

        if (dataPassedToActivity != null) {
            id = dataPassedToActivity.getInt("id", 0);
        }

        setContentView(R.layout.list);
        hideStatusBar();
        keepScreenOn();
        // Built before any reply, when both results are null, so the list starts empty.
        listView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, " -- onStart");
        // A new connection is made on every start and dropped again in onStop.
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
        // Drops the previous client first, so only one client and its delegate exist at a time.
        disconnectSocket();
        SocketClientAddress socketClientAddress = new SocketClientAddress(Helper.deviceHost, 5717, 10 * 1000);
        socketClient = new SocketClient(socketClientAddress);
        socketClient.registerSocketClientDelegate(new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                Log.d(TAG, "onConnected");
                String commandForGetCameraVersion = "{ \"command\": \"cameraVersion\", \"id\": " + id + " }";
                sendCommand(commandForGetCameraVersion);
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
                // Replies are told apart by a substring test on the raw text; one holding both
                // names is parsed as CameraVersion, and one holding neither only hides the
                // spinner.
                if (receivedResponse.contains("\"cameraVersion\"")) {
                    cameraVersion = gson.fromJson(receivedResponse, CameraVersion.class);
                    listView();
                    String  commandForGetCameraInfo = "{ \"command\": \"cameraInfo\", \"id\": " + id + " }";
                    // Chained here, so the info request goes out only after the version reply, one
                    // request at a time.
                    sendCommand(commandForGetCameraInfo);
                } else if (receivedResponse.contains("\"cameraInfo\"")) {
                    cameraInfo = gson.fromJson(receivedResponse, CameraInfo.class);
                    listView();
                }
            }
        });

        socketClient.connect();
    }

    private void disconnectSocket() {
        if (socketClient != null) {
            socketClient.disconnect();
            // Cleared so sendCommand sees no client and builds a new one.
            socketClient = null;
        }
    }

    private void sendCommand(String command) {
        // An earlier spinner and timeout end here, so a request sent again from onConnected leaves
        // one of each.
        hideProcessForSocket();

        // Starts a 30 s timer for each request. Unless hideProcessForSocket cancels it first, it
        // closes the dialog and toasts. The toast is posted to the UI thread because the timer
        // runs on its own executor thread, which ends once the timer is due.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduleFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                hideProcessForSocket();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CameraDetailsActivity.this, R.string.timeout_message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, 30L, TimeUnit.SECONDS);
        scheduler.shutdown();

        showProcessForSocket();
        Log.d(TAG, command);

        // When there is no connected client the given command is not sent; connectSocket starts a
        // new connection whose onConnected sends the cameraVersion request instead.
        if (socketClient != null) {
            if (socketClient.isConnected()) {
                socketClient.sendString(command);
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

    /**
     * Labels and values are filled in step so entry i of one matches entry i of the other. A
     * result of 1 adds rows; any other result toasts its message and adds none. With both results
     * at 1 there are 3 + 10 = 13 rows, the fourth being a blank spacer.
     */
    private void listView() {
        List<String> labelsList = new ArrayList<>();
        List<String> valuesList = new ArrayList<>();

        if (cameraVersion != null) {
            if (cameraVersion.result == 1) {
                labelsList.add("Camera Type");
                labelsList.add("Camera FPGA Version");
                labelsList.add("Camera Firmware Version");

                valuesList.add(Integer.toString(cameraVersion.type));
                valuesList.add(Integer.toString(cameraVersion.FPGAVersion));
                valuesList.add(cameraVersion.FWVersion);
            } else {
                Toast.makeText(CameraDetailsActivity.this, cameraVersion.message, Toast.LENGTH_SHORT).show();
            }
        }

        if (cameraInfo != null) {
            if (cameraInfo.result == 1) {
                // Empty label and value make a spacer row between the version and info sections.
                labelsList.add("");
                labelsList.add("Layout");
                labelsList.add("Product");
                labelsList.add("Lens");
                labelsList.add("Cable");
                labelsList.add("Cable Length");
                labelsList.add("Sensor");
                labelsList.add("Serial");
                labelsList.add("PCB Sensor");
                labelsList.add("PCB Cable");

                valuesList.add("");
                valuesList.add(Integer.toString(cameraInfo.layout));
                valuesList.add(cameraInfo.product);
                valuesList.add(Integer.toString(cameraInfo.lens));
                valuesList.add(Integer.toString(cameraInfo.cable));
                // Length gets a unit suffix, so 150 shows as "150 cm".
                valuesList.add(Integer.toString(cameraInfo.cablelen) + " cm");
                valuesList.add(cameraInfo.sensor);
                valuesList.add(Integer.toString(cameraInfo.serial));
                valuesList.add(cameraInfo.pcb_sensor);
                valuesList.add(cameraInfo.pcb_cable);
            } else {
                Toast.makeText(CameraDetailsActivity.this, cameraInfo.message, Toast.LENGTH_SHORT).show();
            }
        }

        String[] labels = labelsList.toArray(new String[labelsList.size()]);
        String[] values = valuesList.toArray(new String[valuesList.size()]);

        ListAdapter adapter = new ListAdapter(this, labels, values);

        ListView listView = findViewById(R.id.listViewOfInfo);
        listView.setAdapter(adapter);
    }

    private void showProcessForSocket() {
        // A dialog with no title or message gets a transparent window and a bare ProgressBar as
        // content, so only a spinner shows; the field then points to this newest dialog.
        progressForSocket = ProgressDialog.show(this, null, null);
        progressForSocket.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressForSocket.setContentView(new ProgressBar(this));
    }
    /**
     * Runs on each reply, disconnect, stop, timeout and before each send; it closes the current
     * spinner and cancels the pending timeout, and does nothing to either when it is null.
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
