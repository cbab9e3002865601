/*
 * Shows an information and settings list for the device reached at Helper.deviceHost over a socket
 * on port 5717, kept open from onStart until onStop. Once connected it chains requests: the
 * unitInfo reply sets the firmware-gated flag and asks for cameras, and the cameras reply either
 * asks for the HDMI mode or redraws; each reply stores its result in a field that listView reads
 * when it rebuilds the rows. Rows are built as parallel name and value lists, and taps are routed
 * by the row's name to socket commands, a Wi-Fi rename dialog or other screens. Each sendCommand
 * shows a spinner and starts a 30 s timeout, and hideProcessForSocket clears both when a reply or
 * a disconnect arrives.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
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

import models.Camera;
import models.Cameras;
import models.HDMIGetMode;
import models.SaveLogs;
import models.SaveScene;
import models.UnitInfo;
import models.WIFI;

public class InfoActivity extends AppCompatActivity
{
    /**
     * Filled from socket replies and read by listView on every rebuild; null means no reply of
     * that kind has been parsed yet.
     */
    private UnitInfo unitInfo = null;
    private Cameras cameras = null;
    private HDMIGetMode hdmi = null;
    /**
     * Controls the three rows for logs, scene export and Bluetooth; set only by the unitInfo reply
     * branch.
     */
    private Boolean saveDiag2SD_ExportScene2SD_Bluetooth_Enabled = false;
    /**
     * True only after a GetHDMIMode reply with result 1, which adds the HDMI row.
     */
    private Boolean HDMI_Enabled = false;

    /**
     * Replaced on every connectSocket call and set to null by disconnectSocket.
     */
    private SocketClient socketClient;
    private ProgressDialog progressForSocket;
    /**
     * Timeout task of the latest sendCommand; hideProcessForSocket cancels it.
     */
    private ScheduledFuture scheduleFuture;

    /**
     * Requests are JSON strings, and onResponse routes each reply by which quoted command name its
     * text contains.
     */
    private static String commandForGetInfos = "{ \"command\": \"unitInfo\" }";
    private static String commandForCameras = "{ \"command\": \"cameras\" }";
    private static String commandForDefaultWIFI = "{ \"command\": \"defaultSSID\" }";
    private static String commandForSaveLogs = "{ \"command\": \"getLogs\" }";
    private static String commandForSaveScene = "{ \"command\": \"saveScene\" }";
    private static String commandForGetHDMI = "{ \"command\": \"GetHDMIMode\" }";

    /**
     * Last accepted text of the Wi-Fi name field, put back when an edit is rejected.
     */
    private String previousString;
    /**
     * Both limits are measured with charactersNumber, not String.length.
     */
    private static int maxAllowedCharacters = 24;
    private static int minAllowedCharacters = 8;

    private static final String TAG = InfoActivity.class.getSimpleName();

    /**
     * Builds the list straight away, so the fixed rows show before any reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, " -- onCreate");

        setContentView(R.layout.list);
        hideStatusBar();
        keepScreenOn();
        listView();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Log.d(TAG, " -- onStart");

        // Paired with disconnectSocket in onStop, so the socket lives only while the screen is
        // visible.
        connectSocket();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d(TAG, " -- onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.d(TAG, " -- onPause");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        Log.d(TAG, " -- onStop");

        disconnectSocket();
        // Also cancels a pending timeout, so no timeout toast fires after the screen has stopped.
        hideProcessForSocket();
    }

    private void connectSocket()
    {
        // Drops any old client first, so only one delegate is receiving replies.
        disconnectSocket();

        socketClient = new SocketClient(new SocketClientAddress(Helper.deviceHost, 5717, 10000));
        socketClient.registerSocketClientDelegate(new SocketClientDelegate()
        {
            @Override
            public void onConnected(SocketClient client)
            {
                Log.d(TAG, "onConnected");
                // The unitInfo request opens the chain; its reply triggers the cameras request.
                sendCommand(commandForGetInfos);
            }

            @Override
            public void onDisconnected(SocketClient client)
            {
                Log.d(TAG, "onDisconnected");
                // A lost connection ends the spinner and cancels the pending timeout.
                hideProcessForSocket();
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket response)
            {
                // Any reply clears the spinner and timeout, even one answering an earlier command.
                hideProcessForSocket();

                String responseStr = response.getMessage();
                Gson gson = new Gson();
                Log.d(TAG, String.format("onResponse: %S", responseStr));

                // Branches are tested in this order and the first match wins, so a reply whose
                // text contains several command names is handled by the earliest branch that
                // matches.
                if (responseStr.contains("\"unitInfo\""))
                {
                    unitInfo = gson.fromJson(responseStr, UnitInfo.class);
                    // A reply without result 1 carries no firmware: the list toasts its message,
                    // drops the rows that need the firmware, and the chain stops here.
                    if (unitInfo.result != 1)
                    {
                        saveDiag2SD_ExportScene2SD_Bluetooth_Enabled = false;
                        listView();
                        return;
                    }
                    String fwVersion = unitInfo.firmware.version;
                    String trimmedVersion = Helper.trimmedVersionString(fwVersion);
                    Log.d(TAG, String.format("fwVersion: %S trimmed Version: %S", fwVersion, trimmedVersion));

                    String releaseVersionString = getResources().getString(R.string.releaseVersion_1_2_46);

                    // The logs, scene export and Bluetooth rows appear only when the trimmed
                    // firmware version is newer than this release, compared part by part as
                    // numbers.
                    if(Helper.compareVersions(releaseVersionString, trimmedVersion) < 0)
                    {
                        saveDiag2SD_ExportScene2SD_Bluetooth_Enabled = true;
                    }
                    else
                    {
                        saveDiag2SD_ExportScene2SD_Bluetooth_Enabled = false;
                    }

                    // The list is redrawn before cameras are requested, so the new rows show even
                    // if no cameras reply comes.
                    listView();
                    sendCommand(commandForCameras);
                }
                else if (responseStr.contains("\"changeSSID\""))
                {
                    // Both Wi-Fi replies only show the device's message.
                    WIFI wifi = gson.fromJson(responseStr, WIFI.class);
                    Toast.makeText(InfoActivity.this, wifi.message, Toast.LENGTH_SHORT).show();
                }
                else if (responseStr.contains("\"defaultSSID\""))
                {
                    WIFI wifi = gson.fromJson(responseStr, WIFI.class);
                    Toast.makeText(InfoActivity.this, wifi.message, Toast.LENGTH_SHORT).show();
                }
                else if (responseStr.contains("\"cameras\""))
                {
                  try {
                    cameras = gson.fromJson(responseStr, Cameras.class);
                  } catch (Exception e){
                    // Fall back to counting the "id" entries when the reply cannot be parsed
                    Log.d(TAG, " -- camera error: " + e.getMessage());
                    // Splitting on the id key gives one more piece than there are ids; for example
                    // three ids give four pieces and cameras 1, 2 and 3 with empty names, numbered
                    // in order rather than read from the reply.
                    String[] responseTrimmed = responseStr.split("\"id\":");
                    List<Camera> cameraList = new ArrayList<>();
                    for (int i =0; i<responseTrimmed.length - 1; i++){
                      Camera camera = new Camera(i+1, "");
                      cameraList.add(camera);
                    }
                    cameras = new Cameras("cameras", cameraList, 1, "");
                  }

                    // Relies on the unitInfo reply having come first with result 1, since cameras
                    // are only requested from that path.
                    String fwVersion = unitInfo.firmware.version;
                    String trimmedVersion = Helper.trimmedVersionString(fwVersion);

                    String releaseVersionString = getResources().getString(R.string.releaseVersion_1_3_75);

                    // On firmware newer than this second release the HDMI request is sent and its
                    // reply redraws the list; otherwise the list is redrawn now.
                    if(Helper.compareVersions(releaseVersionString, trimmedVersion) < 0)
                    {
                        sendCommand(commandForGetHDMI);
                    }
                    else
                    {
                        listView();
                    }
                }
                else if (responseStr.contains("\"GetHDMIMode\""))
                {
                    hdmi = gson.fromJson(responseStr, HDMIGetMode.class);
                    if(hdmi.result == 1)
                    {
                        HDMI_Enabled = true;
                    }
                    else
                    {
                        HDMI_Enabled = false;
                    }
                    listView();
                }
                else if (responseStr.contains("\"getLogs\""))
                {
                    // Both save replies only show the device's message.
                    SaveLogs saveLogs = gson.fromJson(responseStr, SaveLogs.class);
                    Toast.makeText(InfoActivity.this, saveLogs.message, Toast.LENGTH_SHORT).show();
                }
                else if (responseStr.contains("\"saveScene\""))
                {
                    SaveScene saveScene = gson.fromJson(responseStr, SaveScene.class);
                    Toast.makeText(InfoActivity.this, saveScene.message, Toast.LENGTH_SHORT).show();
                }
            }
        });
        socketClient.connect();
    }

    private void disconnectSocket()
    {
        if (socketClient != null)
        {
            socketClient.disconnect();
            socketClient = null;
        }
    }

    private void sendCommand(String command)
    {
        // An earlier spinner and timeout end here, so a request sent again from onConnected leaves
        // one of each.
        hideProcessForSocket();

        // Each call starts a one-thread scheduler whose task shows a timeout toast after 30 s
        // unless a response cancels it first. The scheduler is shut down at once, so its thread
        // ends once the task is due.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // The timeout task runs on the scheduler's own thread.
        scheduleFuture = scheduler.schedule(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideProcessForSocket();

                        // The toast is posted to the UI thread because this task runs on the
                        // scheduler thread.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(InfoActivity.this,
                                        R.string.timeout_message,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }, 30L, TimeUnit.SECONDS);
        scheduler.shutdown();

        // The spinner appears after the timeout is armed, so hideProcessForSocket can clear both
        // together.
        showProcessForSocket();

        Log.d(TAG, command);

        // With no live connection the command is not queued: connectSocket opens a new one, whose
        // onConnected sends the unitInfo request instead.
        if (socketClient != null)
        {
            if (socketClient.isConnected())
            {
                socketClient.sendString(command);
            }
            else
            {
                connectSocket();
            }
        }
        else
        {
            connectSocket();
        }
    }

    private void hideStatusBar()
    {
        // Full screen and screen kept on are set once in onCreate, before any row is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void keepScreenOn()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Matches the current connection's network id against the saved configurations and returns
     * that entry's SSID, or an empty string when none match.
     */
    public String findSSIDForWifiInfo(WifiManager wm, WifiInfo wifiInfo)
    {
        List<WifiConfiguration> configuredWifis = wm.getConfiguredNetworks();
        // The list is null while Wi-Fi is off.
        for(int i = 0; configuredWifis != null && i < configuredWifis.size(); i++)
        {
            WifiConfiguration wifiConfig = configuredWifis.get(i);
            if (wifiConfig.networkId == wifiInfo.getNetworkId()) {
                return wifiConfig.SSID;
            }
        }
        return "";
    }

    private void listView()
    {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The stored SSID comes wrapped in double quotes, which are stripped here; for example
        // "\"Net\"" becomes Net.
        String wifi = findSSIDForWifiInfo(wm, wm.getConnectionInfo()).replace("\"", "");

        // The adapter reads both lists by the same index, so every name added needs a matching
        // value added in the same order.
        List<String> nameList = new ArrayList<String>();

        nameList.add("Version");
        nameList.add("Code");

        nameList.add(getResources().getString(R.string.title_activity_acknowledgements));

        nameList.add(getResources().getString(R.string.wifi));
        nameList.add(getResources().getString(R.string.video_quality));

        if(saveDiag2SD_ExportScene2SD_Bluetooth_Enabled)
        {
            nameList.add(getResources().getString(R.string.diagnostic_logs));
            nameList.add(getResources().getString(R.string.export_scene));
            nameList.add(getResources().getString(R.string.bluetooth));
        }

        List<String> valueList = new ArrayList<String>();

        // The Version and Code values are fixed literals here.
        valueList.add("1.2.7");
        valueList.add(Integer.toString(21));

        valueList.add(">");

        // A trailing " >" marks rows that open something when tapped.
        valueList.add(wifi + "  >");
        valueList.add(">");

        if(saveDiag2SD_ExportScene2SD_Bluetooth_Enabled)
        {
            valueList.add(">");
            valueList.add(">");
            valueList.add(">");
        }


        // Device rows appear only after a unitInfo reply; a result other than 1 shows its message
        // instead, and an empty row separates each section.
        if (unitInfo != null)
        {
            if (unitInfo.result == 1)
            {
                nameList.add("");
                nameList.add("Type");
                nameList.add("Subtype");
                nameList.add("Serial");
                nameList.add("Options");
                nameList.add("Firmware version");
                nameList.add("Firmware time");
                nameList.add("Firmware description");
                nameList.add("Hardware PCBID");
                nameList.add("Hardware bareBoardVersion");
                nameList.add("Hardware variant");
                nameList.add("Hardware billOfMaterials");
                nameList.add("Hardware options");
                nameList.add("FPGA hardwareVersion");
                nameList.add("FPGA firmwareVersion");
                nameList.add("FPGA capabilities");

                valueList.add("");
                valueList.add(Integer.toString(unitInfo.type));
                valueList.add(Integer.toString(unitInfo.subtype));
                valueList.add(unitInfo.serial);
                valueList.add(unitInfo.options);
                valueList.add(unitInfo.firmware.version);
                valueList.add(unitInfo.firmware.time);
                valueList.add(unitInfo.firmware.description);
                valueList.add(Integer.toString(unitInfo.hardware.PCBID));
                valueList.add(unitInfo.hardware.bareBoardVersion);
                valueList.add(Integer.toString(unitInfo.hardware.variant));
                valueList.add(unitInfo.hardware.billOfMaterials);
                valueList.add(unitInfo.hardware.options);
                valueList.add(unitInfo.fpga.hardwareVersion);
                valueList.add(unitInfo.fpga.firmwareVersion);
                valueList.add(unitInfo.fpga.capabilities);
            }
            else
            {
                Toast.makeText(InfoActivity.this, unitInfo.message, Toast.LENGTH_SHORT).show();
            }
        }

        if (cameras != null)
        {
            if (cameras.result == 1)
            {
                nameList.add("");
                valueList.add("");

                // Every camera row shares the camera_id name, and its value "id  >" is parsed back
                // by the click handler.
                for(Camera c: cameras.cameras) {
                    nameList.add(getResources().getString(R.string.camera_id));
                    valueList.add(Integer.toString(c.id) + "  >");
                }
            }
        }

        if (HDMI_Enabled)
        {
            nameList.add("");
            valueList.add("");

            nameList.add(getResources().getString(R.string.HDMI));
            valueList.add(">");
        }


        // Held as final arrays so the click listener below can index them by position.
        final String[] name = nameList.toArray(new String[nameList.size()]);
        final String[] value = valueList.toArray(new String[valueList.size()]);

        ListAdapter adapter = new ListAdapter(this, name, value);
        ListView list = findViewById(R.id.listViewOfInfo);
        list.setAdapter(adapter);


        // The listener is replaced on each rebuild along with the adapter.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Taps are routed by the row's name, and rows whose name matches no branch do
                // nothing.
                String selectedName = name[position];
                if (selectedName.equals(getResources().getString(R.string.title_activity_acknowledgements)))
                {
                    Intent intent = new Intent(InfoActivity.this, AcknowledgementsActivity.class);
                    startActivity(intent);
                }
                else if (selectedName.equals(getResources().getString(R.string.diagnostic_logs)))
                {
                    sendCommand(commandForSaveLogs);
                }
                else if (selectedName.equals(getResources().getString(R.string.export_scene)))
                {
                    sendCommand(commandForSaveScene);
                }
                else if (selectedName.equals(getResources().getString(R.string.wifi)))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
                    builder.setTitle("Change WIFI name");

                    final EditText input = new EditText(InfoActivity.this);
                    input.setHint("8 - 24 characters");
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    input.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // Rejected text is replaced with previousString, which re-enters this
                            // watcher with text that passed before, so the loop stops after one
                            // round.
                            Boolean isSpecialCharacter = false;
                            for (char forbiddenChar : "\\\"<>'&£".toCharArray()) {
                                if (s.toString().contains(String.valueOf(forbiddenChar))) {
                                    isSpecialCharacter = true;
                                    break;
                                }
                            }
                            if (!isSpecialCharacter) {
                                // For example twelve ASCII letters count 24 (two hex digits each)
                                // and are the most allowed, while a thirteenth is refused.
                                if (charactersNumber(s.toString()) > maxAllowedCharacters) {
                                    input.setText(previousString);
                                    input.setSelection(input.getText().length());
                                    Toast.makeText(InfoActivity.this, "Maximum 24 characters", Toast.LENGTH_SHORT).show();
                                } else {
                                    previousString = input.getText().toString();
                                }
                            } else {
                                input.setText(previousString);
                                input.setSelection(input.getText().length());
                                Toast.makeText(InfoActivity.this, "The following characters are not allowed: \\\"<>'&£", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setView(input);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The name is trimmed first, so a name of only spaces counts as empty.
                            String name = input.getText().toString().trim();
                            if(name.equals(""))
                            {
                                Toast.makeText(InfoActivity.this, "Empty WIFI name is not allowed", Toast.LENGTH_SHORT).show();
                            }
                            else if(charactersNumber(name) < minAllowedCharacters)
                            {
                                Toast.makeText(InfoActivity.this, "Minimum 8 characters", Toast.LENGTH_SHORT).show();
                            }
                            else if(charactersNumber(name) > maxAllowedCharacters)
                            {
                                Toast.makeText(InfoActivity.this, "Minimum 24 characters", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                // The name is placed straight into the JSON text; the watcher
                                // keeps backslash and double quote out of the field, which would
                                // otherwise change this string.
                                String command = "{ \"command\": \"changeSSID\", \"SSID\": \"" + name + "\" }";
                                sendCommand(command);
                            }
                         }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
                    builder.setNeutralButton("Default", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Asks the device to restore its default Wi-Fi name; the reply is
                            // shown as a toast.
                            sendCommand(commandForDefaultWIFI);
                        }
                    });

                    builder.show();
                }
                else if (selectedName.equals(getResources().getString(R.string.camera_id)))
                {
                    String selectedValue = value[position];
                    Log.d(TAG, " -- selectedID:" + selectedValue);

                    String selectedID = null;
                    // For example "3  >" gives "3" up to the first space, which is sent as the
                    // "id" extra.
                    if(selectedValue.contains(" "))
                    {
                        selectedID = selectedValue.substring(0, selectedValue.indexOf(" "));
                    }
                    int idInt = Integer.parseInt(selectedID);

                    Intent intent = new Intent(InfoActivity.this, CameraDetailsActivity.class);
                    intent.putExtra("id", idInt);
                    startActivity(intent);
                }
                else if (selectedName.equals(getResources().getString(R.string.bluetooth)))
                {
                    Intent intent = new Intent(InfoActivity.this, BluetoothActivity.class);
                    // This row exists only when the flag is true, which needs a unitInfo reply
                    // with result 1, so firmware is present here.
                    intent.putExtra("FirmwareVersion", unitInfo.firmware.version);
                    startActivity(intent);
                }
                else if (selectedName.equals(getResources().getString(R.string.HDMI)))
                {
                    Intent intent = new Intent(InfoActivity.this, HDMIActivity.class);
                    startActivity(intent);
                }
                else if (selectedName.equals(getResources().getString(R.string.video_quality)))
                {
                    Intent intent = new Intent(InfoActivity.this, VideoQualityActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    // Counts the hex digits of each character's code point
    private int charactersNumber(String string)
    {
        int stringLength = 0;
        // Null or empty input counts as 0.
        if (string != null && !string.equals("")) {
            // The zero-width split gives one piece per UTF-16 char; for example "Cam1" gives C, a,
            // m and 1, each two hex digits, for a total of 8.
            String[] stringChars = string.split("(?!^)");
            for (String character : stringChars) {
                String codePoint = Integer.toHexString(Character.codePointAt(character, 0));
                stringLength += codePoint.length();
                Log.d(TAG, " -- code point: " + codePoint + " total: " + stringLength);
            }
        }
        return stringLength;
    }

    private void showProcessForSocket()
    {
        // A new dialog is made on each call; the field keeps only the latest one for
        // hideProcessForSocket to dismiss.
        progressForSocket = ProgressDialog.show(this, null,null);
        progressForSocket.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ProgressBar progressBar = new ProgressBar(this);
        progressForSocket.setContentView(progressBar);
    }

    private void hideProcessForSocket()
    {
        if (progressForSocket != null && progressForSocket.isShowing())
        {
            progressForSocket.dismiss();
        }

        if(scheduleFuture != null)
        {
            // Cancelling with true also interrupts the timeout task if it is already running.
            scheduleFuture.cancel(true);
        }
    }
}
