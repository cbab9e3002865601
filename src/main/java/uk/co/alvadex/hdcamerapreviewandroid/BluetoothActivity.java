/*
 * Lists the Bluetooth devices the camera unit has paired or can see and lets the user pair or
 * unpair them, by sending JSON commands over a socket to Helper.deviceHost on port 5717. onStart
 * connects and onStop disconnects; each connect sends blRegList, whose reply triggers OBDScan
 * (when checkVersion enabled it) or blScan, OBDScan's reply triggers blScan, and pair or unpair
 * replies trigger blRegList again. Each scan reply is stored in one of three fields and listView
 * rebuilds the whole list from them. sendCommand and hideProcessForSocket share the spinner and a
 * 90-second timeout, which each new request and each reply reset.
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
import android.view.Menu;
import android.view.MenuItem;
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

import models.AvailableBluetooth;
import models.Bluetooth;
import models.OBDBluetooth;
import models.RegisteredBluetooth;
import models.ScanAvailableBluetooth;
import models.ScanOBDBluetooth;
import models.ScanRegisteredBluetooth;

public class BluetoothActivity extends AppCompatActivity {
    private final static String TAG = BluetoothActivity.class.getSimpleName();

    /**
     * JSON command strings sent as they stand; onResponse recognises each reply by the quoted
     * command name it contains.
     */
    private static String commandForAvailableScan = "{ \"command\": \"blScan\" }";
    private static String commandForOBDScan = "{ \"command\": \"OBDScan\" }";
    private static String commandForRegisterScan = "{ \"command\": \"blRegList\" }";

    /**
     * Replaced by connectSocket and set to null by disconnectSocket; sendCommand reconnects when
     * it is null or not connected.
     */
    private SocketClient socketClient;
    /**
     * Spinner shown while a request is outstanding; hideProcessForSocket dismisses it if it is
     * still showing.
     */
    private ProgressDialog progressForSocket;
    /**
     * Pending 90-second timeout for the latest request, cancelled by hideProcessForSocket when a
     * reply arrives or a new request starts.
     */
    private ScheduledFuture scheduleFuture;

    /**
     * Last parsed reply of each scan, or null before one arrives or after a pair or unpair clears
     * it; listView draws its sections from these, and null simply adds no rows.
     */
    private ScanAvailableBluetooth scanAvailableBluetooth = null;
    private ScanRegisteredBluetooth scanRegisteredBluetooth = null;
    private ScanOBDBluetooth scanOBDBluetooth = null;
    /**
     * Set by checkVersion; when true, a successful blRegList reply is followed by OBDScan instead
     * of going straight to blScan.
     */
    private Boolean newFeaturesEnabled = false;

    //inflating menu 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * The scan item restarts the query chain with blRegList and reports the click as handled; any
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle rest of menu clicks here
        switch(item.getItemId()){
            case R.id.scanButton: {
                sendCommand(commandForRegisterScan);
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    /**
     * listView runs before any reply is stored, so the list starts with only its two header rows;
     * the connection itself waits for onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        hideStatusBar();
        keepScreenOn();
        listView();

        // The firmware version comes from the FirmwareVersion extra of the launching intent.
        checkVersion(getIntent().getStringExtra("FirmwareVersion"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, " -- onStart");

        connectSocket();
    }

    /**
     * Dismissing the spinner here also cancels any pending timeout, so no timeout toast fires
     * while the screen is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, " -- onStop");

        disconnectSocket();

        hideProcessForSocket();
    }

    private void hideStatusBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    private void checkVersion(String firmwareVersionString) {
		String trimmedVersion = Helper.trimmedVersionString(firmwareVersionString);
		// Compared part by part as numbers: features turn on when the trimmed version is at or after
		// the release. An empty trimmed version sorts first and leaves them off.
		if (Helper.compareVersions(this.getResources().getString(R.string.releaseVersion_1_3_58), trimmedVersion) <= 0)  this.newFeaturesEnabled = true;
		else this.newFeaturesEnabled = false;
	}

    /**
     * Drops any earlier client first so only one client and delegate are live, then builds a new
     * client for Helper.deviceHost on port 5717 and connects; the delegate below drives the
     * command chain.
     */
    private void connectSocket() {
        disconnectSocket();

        socketClient = new SocketClient(new SocketClientAddress(Helper.deviceHost, 5717, 10000));
        socketClient.registerSocketClientDelegate(new SocketClientDelegate(){
            @Override
            public void onConnected(SocketClient socketClient) {
                Log.d(TAG, "onConnected");

                // Every connect, including one triggered from sendCommand, starts with the
                // paired-device query, not with whatever command caused the reconnect.
                sendCommand(commandForRegisterScan);
            }

            @Override
            public void onDisconnected(SocketClient socketClient) {
                Log.d(TAG, "onDisconnected");

                hideProcessForSocket();
            }

            @Override
            public void onResponse(SocketClient socketClient, @NonNull SocketResponsePacket responsePacket) {
                // Any reply ends the spinner and cancels the timeout of the request in flight.
                hideProcessForSocket();

                String receivedData = responsePacket.getMessage();

                Gson gson = new Gson();

                // The %S conversion writes the reply upper-cased to the log.
                Log.d(TAG, String.format("onResponse: %S", receivedData));

                // Replies are routed by the first of these quoted command names found anywhere in
                // the text, tested in this order; a reply matching none is ignored.
                if (receivedData.contains("\"blRegList\"")){
                    // The reply is stored before its result is checked, so a failed one stays and
                    // listView toasts its message again on every later rebuild.
                    scanRegisteredBluetooth = gson.fromJson(receivedData, ScanRegisteredBluetooth.class);

                    if (scanRegisteredBluetooth.result == 1) {
                        listView();
                        if  (newFeaturesEnabled) sendCommand(commandForOBDScan);
                        else sendCommand(commandForAvailableScan);
                    } else {
                        Toast.makeText(BluetoothActivity.this, scanRegisteredBluetooth.message, Toast.LENGTH_SHORT).show();
                    }
                } else if (receivedData.contains("\"OBDScan\"")){

                    scanOBDBluetooth = gson.fromJson(receivedData, ScanOBDBluetooth.class);

                    if (scanOBDBluetooth.result == 1) {
                        listView();
                        sendCommand(commandForAvailableScan);
                    } else {
                        Toast.makeText(BluetoothActivity.this, scanOBDBluetooth.message, Toast.LENGTH_SHORT).show();
                    }
                } else if (receivedData.contains("\"blScan\"")) {

                    scanAvailableBluetooth = gson.fromJson(receivedData, ScanAvailableBluetooth.class);

                    // On success the list is redrawn and the information dialog is shown every
                    // time; its OK button only closes it.
                    if (scanAvailableBluetooth.result == 1) {

                        listView();

                        new AlertDialog.Builder(BluetoothActivity.this)
                                .setTitle("")
                                .setMessage("Bluetooth status update is taking longer than expected. Press 'SCAN' to check again.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        Toast.makeText(BluetoothActivity.this, scanAvailableBluetooth.message, Toast.LENGTH_SHORT).show();
                    }
                } else if (receivedData.contains("\"blRegRemove\"")) {
                    // Unpair and pair replies are read only for result and message; on success the
                    // paired list is queried again, which re-runs the scans after it.
                    Bluetooth bluetooth = gson.fromJson(receivedData, Bluetooth.class);

                    if (bluetooth.result == 1) {
                        sendCommand(commandForRegisterScan);
                    } else {
                        Toast.makeText(BluetoothActivity.this, bluetooth.message, Toast.LENGTH_LONG).show();
                    }
                } else if (receivedData.contains("\"blRegAdd\"")) {
                    Bluetooth bluetooth = gson.fromJson(receivedData, Bluetooth.class);

                    if (bluetooth.result == 1) {
                        sendCommand(commandForRegisterScan);
                    } else {
                        Toast.makeText(BluetoothActivity.this, bluetooth.message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        socketClient.connect();
    }

    private void disconnectSocket() {
        if (socketClient != null) {
            socketClient.disconnect();

            // Nulling the field makes later sendCommand calls reconnect instead of sending on the
            // closed client.
            socketClient = null;
        }
    }

    /**
     * Starts one request: clears the old spinner and timeout, arms a fresh 90-second timeout,
     * shows the spinner, then sends. With no connected client it only reconnects, so the given
     * command is not sent; the reconnect's onConnected sends blRegList instead.
     */
    private void sendCommand(String command) {
        // An earlier spinner and timeout end here, so a request sent again from onConnected leaves
        // one of each.
        hideProcessForSocket();

        // schedule a timeout message in case no response arrives in time:
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // Runs on the scheduler's thread, so the toast is posted to the UI thread; it fires only
        // if no reply or new request has cancelled it first.
        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                hideProcessForSocket();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BluetoothActivity.this, R.string.timeout_message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        // The scheduler is shut down at once, so its thread ends once the task is due.
        scheduleFuture = scheduler.schedule(timeoutTask, 90L, TimeUnit.SECONDS);
        scheduler.shutdown();

        showProcessForSocket();

        Log.d(TAG, command);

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

    /**
     * Rebuilds the list from the three stored scans with five parallel lists that must stay the
     * same length, one entry per row. Image type 0 marks a header, -1 a paired device and 1 a
     * pairable device; the click handler branches on it. Example: 2 paired, 1 OBD and 3 available
     * devices give 1+2+1+1+3 = 8 rows, with the Available devices header at position 3.
     */
    private void listView() {
        List    <String> blType = new ArrayList<>();
        List    <String> blID = new ArrayList<>();
        List    <String> title = new ArrayList<>();
        List    <String> status = new ArrayList<>();
        List    <Integer> imageTypes = new ArrayList<>();
        ListImageAdapter adapter;

        // Header rows get an empty type and id and image type 0, so clicks on them do nothing.
        blType.add("");
        blID.add("");
        title.add("Paired devices");
        status.add("");
        imageTypes.add(0);

        if (scanRegisteredBluetooth != null) {
            if (scanRegisteredBluetooth.result == 1) {
                for (RegisteredBluetooth bluetooth: scanRegisteredBluetooth.bl ) {
                    blType.add(bluetooth.type);
                    blID.add(bluetooth.id);
                    title.add(bluetooth.type + " (" + bluetooth.id + ")");

                    // connected 0 shows as not connected; any other value shows as connected.
                    if (bluetooth.connected == 0) {
                        status.add("Not Connected" + "  >");
                    } else {
                        status.add("Connected" + "  >");
                    }

                    imageTypes.add(-1);
                }
            } else {
                Toast.makeText(BluetoothActivity.this, scanRegisteredBluetooth.message, Toast.LENGTH_SHORT).show();
            }
        }

        blType.add("");
        blID.add("");
        title.add("Available devices");
        status.add("");
        imageTypes.add(0);

        // OBD and generic scan results share the Available devices section, OBD entries first.
        if (scanOBDBluetooth != null) {
            if (scanOBDBluetooth.result == 1) {
                for (OBDBluetooth bluetooth: scanOBDBluetooth.bl ) {
                    blType.add(bluetooth.type);
                    blID.add(bluetooth.id);
                    title.add(bluetooth.type + " (" + bluetooth.id + ")");
                    status.add("Available" + "  >");
                    imageTypes.add(1);
                }
            } else {
                Toast.makeText(BluetoothActivity.this, scanOBDBluetooth.message, Toast.LENGTH_SHORT).show();
            }
        }

        if (scanAvailableBluetooth != null) {
            if (scanAvailableBluetooth.result == 1) {
                for (AvailableBluetooth bluetooth: scanAvailableBluetooth.bl ) {
                    blType.add(bluetooth.type);
                    blID.add(bluetooth.id);
                    title.add(bluetooth.type + " (" + bluetooth.id + ")");
                    status.add("Available" + "  >");
                    imageTypes.add(1);
                }
            } else {
                Toast.makeText(BluetoothActivity.this, scanAvailableBluetooth.message, Toast.LENGTH_SHORT).show();
            }
        }

        // The click listener captures these final arrays; a later listView call installs a new
        // listener with fresh ones.
        final String[] blType_for_listView = blType.toArray(new String[blType.size()]);
        final String[] blID_for_listView = blID.toArray(new String[blID.size()]);
        String[] title_for_listView = title.toArray(new String[title.size()]);
        String[] status_for_listView= status.toArray(new String[status.size()]);
        final Integer[] imageTypeArray = imageTypes.toArray(new Integer[imageTypes.size()]);

        adapter = new ListImageAdapter(this, title_for_listView, status_for_listView, imageTypeArray);

        ListView listView = this.findViewById(R.id.listViewOfInfo);

        listView.setAdapter (adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // position indexes the same row in every parallel array.
                int type = imageTypeArray[position];
                final String selectedDataType = blType_for_listView[position];
                final String selectedDataID = blID_for_listView[position];

                if (type == -1) {
                    new AlertDialog.Builder(BluetoothActivity.this)
                            .setTitle("Unpair")
                            .setMessage("Unpair this device - are you sure?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Clears the paired and generic-available sections and redraws
                                    // before sending, so their rows vanish at once;
                                    // scanOBDBluetooth is left as it is.
                                    scanRegisteredBluetooth = null;
                                    scanAvailableBluetooth = null;

                                    listView();

                                    // The unpair command carries the chosen row's id and type; its
                                    // blRegRemove reply then triggers a fresh blRegList.
                                    String command = "{ \"command\": \"blRegRemove\", \"id\": \"" + selectedDataID + "\", \"type\": \"" + selectedDataType + "\" }";

                                    sendCommand(command);
                                }
                            })
                            .setNeutralButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (type == 1) {
                    new AlertDialog.Builder(BluetoothActivity.this)
                            .setTitle("Pair")
                            .setMessage("Pair this device?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Only the generic-available section is cleared; paired rows
                                    // stay until the blRegAdd reply triggers a fresh blRegList.
                                    scanAvailableBluetooth = null;

                                    listView();

                                    String command = "{ \"command\": \"blRegAdd\", \"id\": \"" + selectedDataID + "\", \"type\": \"" + selectedDataType + "\" }";

                                    sendCommand(command);
                                }
                            })
                            .setNeutralButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });

    }

    /**
     * ProgressDialog with a transparent window whose content is just a ProgressBar, so only the
     * spinner shows; each call creates a new dialog and replaces the field.
     */
    private void showProcessForSocket() {
        progressForSocket = ProgressDialog.show(this, null, null);
        progressForSocket.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressForSocket.setContentView(new ProgressBar(this));
    }

    /**
     * Copes with no dialog or no timeout yet; cancel(true) interrupts the timeout task if it is
     * running and has no effect once it has finished.
     */
    private void hideProcessForSocket() {
        if (progressForSocket != null) {
            if (progressForSocket.isShowing()) {
                progressForSocket.dismiss();
            }
        }

        if (scheduleFuture != null) {
            scheduleFuture.cancel(true);
        }
    }
}
