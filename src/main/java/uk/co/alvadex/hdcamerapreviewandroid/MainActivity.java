/*
 * Plays a live RTSP video stream from a networked device through LibVLC and scales it to fit the
 * screen. Alongside the stream, it exchanges JSON commands with the same host over a socket on
 * port 5717. onStart checks Wi-Fi, builds the player and connects the socket; onStop and onDestroy
 * release both. onResponse routes each reply by the quoted command name it contains, and those
 * replies drive the record and Bluetooth icons, track selection and exposure. Setting exposure
 * takes two round trips: currentExposure opens a drag-to-select mode, and a cameras reply turns
 * the dragged box into an exposure command. sendCommand pairs every request with a spinner and a
 * 30-second timeout; sendCommandWithNoProcess sends without either.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanridor.socketclient.SocketClient;
import com.lanridor.socketclient.helper.SocketClientAddress;
import com.lanridor.socketclient.helper.SocketClientDelegate;
import com.lanridor.socketclient.helper.SocketResponsePacket;

import functions.Helper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import models.Camera;
import models.Cameras;
import models.CurrentExposure;
import models.Exposure;
import models.RegisteredBluetooth;
import models.ScanRegisteredBluetooth;
import models.SelectedTrack;
import models.Status;
import models.Track;
import models.Tracks;
import models.UnitInfo;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Serves as the LibVLC output callback, receiving layout and surface events, and as the click
 * listener for the four overlay buttons built in initButtons.
 */
public class MainActivity extends AppCompatActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Each reply is matched back to its request by finding the quoted command name from these
     * strings in the reply text, so a name changed here must also change in onResponse.
     */
    private static String commandForGetCameras = "{ \"command\": \"cameras\" }";
    private static String commandForGetExposure = "{ \"command\": \"currentExposure\" }";
    private static String commandForGetInfos = "{ \"command\": \"unitInfo\" }";
    private static String commandForGetStatus = "{ \"command\": \"status\" }";
    private static String commandForGetTracks = "{ \"command\": \"trackList\" }";
    private static String commandForRegisterScan = "{ \"command\": \"blRegList\" }";
    /**
     * Built once when the class loads, from Helper.deviceHost on port 8554; the socket in
     * connectSocket uses the same host on port 5717.
     */
    private static String mMediaUrl = "rtsp://" + Helper.deviceHost + ":8554/VBoxVideo";

    private Button infoButton;
    private Button exposureButton;
    private Button listButton;
    private Button refreshButton;

    /**
     * Each field holds the time of the previous tap, whether or not that tap was acted on, and
     * onClick uses it to debounce its button.
     */
    private Date refreshButtonTime;
    private Date listButtonTime;

    private ImageView recordImageView;
    private ImageView bluetoothImageView;

    private SocketClient socketClient;

    // VLC related stuffs
    private LibVLC mLibVLC = null;
    /**
     * Last size reported by onNewVideoLayout, reset to 0 by releasePlayer, so a configuration
     * change with no video makes setSize return early.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private MediaPlayer mMediaPlayer = null;
    private FrameLayout surfaceFrameLayout = null;
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private ExposureCutView exposureCutView;
    /**
     * progressDialog covers stream start-up and is dismissed on the first Vout event, on a player
     * error or by the Wi-Fi dialog; progressForSocket covers one pending sendCommand.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog progressForSocket;

    /**
     * Keep the icon states from the last status and blRegList replies, so that showSubviews can
     * restore the icons after hideSubviews has hidden them.
     */
    private Boolean needShowRecord = false;
    private Boolean needShowBluetooth = false;

    /**
     * backgroundCalling polls status after a unitInfo reply; scheduleFuture is the pending
     * 30-second timeout of the latest sendCommand.
     */
    private Timer backgroundCalling;
    private ScheduledFuture scheduleFuture;

    // For exposure
    private double x1, x2, y1, y2;
    /**
     * The box in x1..y2 above is held in raw screen pixels until a cameras reply rescales it in
     * place. When this flag is true, that reply sends a fixed default region instead of the box.
     */
    private boolean defaultExposureRequired;

    /**
     * While true, touches draw an exposure box starting at initPoint instead of toggling the
     * overlay controls.
     */
    private Boolean screenTouchDisabled = false;
    private PointF initPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, " -- onCreate");
        // The overlay buttons and the cut view are added to the frame layout above the video
        // surface. The streaming spinner then waits for onStart to start playback.
        setContentView(R.layout.activity_main);

        hideStatusBar();

        surfaceFrameLayout = findViewById(R.id.surface_frameLayout);
        mSurfaceView = findViewById(R.id.player_surface);
        mSurfaceHolder = mSurfaceView.getHolder();

        initButtons();
        initExposureCutView();

        showProcessForStreaming();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, " -- onDestroy");
        // Safe to repeat after onStop: releasePlayer returns early once mLibVLC is null, and
        // disconnectSocket does nothing once socketClient is null.
        releasePlayer();
        disconnectSocket();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, " -- onStart");
        // Each start builds a fresh player and socket connection. onStop tears both down, so the
        // stream and the socket exist only while the activity is started.
        keepScreenOn();
        checkWifiAndPlay();
        connectSocket();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, " -- onStop");
        releasePlayer();
        disconnectSocket();
        hideProcessForSocket();
        // Stops status polling; a new Timer is created only when the next unitInfo reply arrives
        // on a new connection.
        if (backgroundCalling != null) {
            backgroundCalling.cancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "-- onConfigurationChanged");
        // Refits the surface using the stored video size; nothing happens while no video has been
        // laid out.
        setSize(mVideoWidth, mVideoHeight);
    }

    // handling events on the screen
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every branch returns false. The raw coordinates used below are in screen pixels, the
        // same space used later when converting the box.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // In exposure mode, the press marks the box corner. Otherwise a tap toggles all
                // overlay controls together, judged by whether the info button is visible.
                if (screenTouchDisabled) {
                    initPoint = new PointF(event.getRawX(), event.getRawY());
                } else {
                    if (infoButton.getVisibility() == View.VISIBLE) {
                        hideSubviews();
                    } else {
                        showSubviews();
                    }
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (screenTouchDisabled) {
                    // A box is kept only when the release is both right of and below the start
                    // point. Any other release leaves no box, yet still ends exposure mode below.
                    if (event.getRawX() > initPoint.x && event.getRawY() > initPoint.y) {
                        exposureCutView.setHoleRect(new RectF(initPoint.x, initPoint.y, event.getRawX(), event.getRawY()));
                        x1 = initPoint.x;
                        y1 = initPoint.y;
                        x2 = event.getRawX();
                        y2 = event.getRawY();
                        // The cameras reply converts x1..y2 to device units and sends the exposure
                        // command. defaultExposureRequired was cleared when the currentExposure
                        // reply opened this mode.
                        sendCommand(commandForGetCameras);
                    }
                    // Ends exposure mode after every release: touches toggle the controls again,
                    // and the cut view is hidden with an empty hole.
                    wantShowExposureView(false);
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (screenTouchDisabled) {
                    // Redraws the box while dragging, only when the finger is right of and below
                    // the start point.
                    if (event.getRawX() > initPoint.x && event.getRawY() > initPoint.y) {
                        exposureCutView.setHoleRect(new RectF(initPoint.x, initPoint.y, event.getRawX(), event.getRawY()));
                    }
                }
                return false;

            default:
                return false;
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by reference to the instances created in initButtons.
        if (view == infoButton) {
            startActivity(new Intent(this, InfoActivity.class));
        } else if (view == exposureButton) {
            // The controls are hidden so they do not cover the area the box will be dragged over.
            hideSubviews();
            new AlertDialog.Builder(this)
                    .setTitle("Exposure")
                    .setMessage("Drag a box around the area of the image to set exposure window")
                    .setPositiveButton("Set window", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The currentExposure reply draws the current window and turns on
                            // exposure mode, and the drag that follows sends the new box.
                            sendCommand(commandForGetExposure);
                        }
                    })
                    .setNeutralButton("Set to default", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            wantShowExposureView(false);
                            // The flag must be set before the cameras reply arrives; it stays true
                            // until a currentExposure reply clears it.
                            defaultExposureRequired = true;
                            sendCommand(commandForGetCameras);
                        }
                    })
                    .show();
        } else if (view == listButton) {
            // The interval is measured from the previous tap, whether that tap was sent or
            // ignored. For taps at 0, 1500 and 3000 ms, only the first sends, because each later
            // tap comes 1500 ms after the one before it.
            if (listButtonTime == null) {
                listButtonTime = new Date();
                sendCommand(commandForGetTracks);
            } else  {
                long dur = new Date().getTime() - listButtonTime.getTime();
                listButtonTime = new Date();
                if (dur > 2000) {
                    sendCommand(commandForGetTracks);
                }
            }
        } else if (view == refreshButton) {
            // Uses the same 2000 ms debounce as the list button; refresh itself then waits 5000 ms
            // before playing again.
            if (refreshButtonTime == null) {
                refreshButtonTime = new Date();
                refresh();
            } else  {
                long dur = new Date().getTime() - refreshButtonTime.getTime();
                refreshButtonTime = new Date();
                if (dur > 2000) {
                    refresh();
                }
            }
        }
    }

    // VLC Player related stuffs
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

    /**
     * Only Vout and EncounteredError act; every other event is just logged. The owner is reached
     * through a WeakReference.
     */
    private class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<MainActivity> mOwner;

        public MyPlayerListener(MainActivity owner) {
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch(event.type) {
                case MediaPlayer.Event.Playing:
                    Log.d(TAG, "Playing");
                    break;
                case MediaPlayer.Event.Paused:
                    Log.d(TAG, "Paused");
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.d(TAG, "Stopped");
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.d(TAG, "EndReached");
                    break;
                case MediaPlayer.Event.Vout:
                    // The first video output ends the streaming spinner that was started in
                    // onCreate or refresh.
                    progressDialog.dismiss();
                    Log.d(TAG, "Vout");
                    break;
                case MediaPlayer.Event.ESAdded:
                    Log.d(TAG, "ESAdded");
                    break;
                case MediaPlayer.Event.ESDeleted:
                    Log.d(TAG, "ESDeleted");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Log.d(TAG, "EncounteredError");
                    progressDialog.dismiss();
                    // Shows the retry dialog, which appears only while the player is not playing.
                    mOwner.get().askPermissionToRestartSession();
                    break;
                case MediaPlayer.Event.Opening:
                    Log.d(TAG, "Opening");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The options ask LibVLC for faster decoding and output through the Android display. Any
     * exception while building the chain produces only a toast.
     */
    private void createPlayer() {
        // A player left from an earlier start, such as one that reported an error, is freed first.
        releasePlayer();
        try {
            ArrayList<String> options = new ArrayList<String>();

            options.add("--avcodec-skiploopfilter=4");
            options.add("--avcodec-skip-frame=2");
            options.add("--avcodec-fast");
            options.add("--verbose=0");
            options.add("--extraintf=");
            options.add("--vout=android-display");

            mLibVLC = new LibVLC(getBaseContext(), options);

            Log.d(TAG, "-- VLC version" + mLibVLC.version());

            mSurfaceHolder.setKeepScreenOn(true);

            mMediaPlayer = new MediaPlayer(mLibVLC);
            mMediaPlayer.setEventListener(mPlayerListener);

            // The video view and callback are set before attachViews, which also registers this
            // activity for onNewVideoLayout so that setSize gets the stream's dimensions.
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            vlcVout.setVideoView(mSurfaceView);
            vlcVout.addCallback(this);
            vlcVout.attachViews(this);

            // The media points at the fixed RTSP URL; play starts connecting asynchronously, and
            // progress arrives through the listener's events.
            Media media = new Media(mLibVLC, Uri.parse(mMediaUrl));
            mMediaPlayer.setMedia(media);
            // The player holds the media from here on.
            media.release();
            mMediaPlayer.play();

        } catch (Exception e) {
            Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * mLibVLC being non-null marks a built player. Teardown runs in order: stop, detach the
     * callback and views, then release the player before the library it was created from.
     */
    private void releasePlayer() {
        Log.d(TAG, "Destroy player");

        if (mLibVLC == null)
            return;

        if (mMediaPlayer.isPlaying())
            mMediaPlayer.stop();
        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.removeCallback(this);
        vlcVout.detachViews();
        mMediaPlayer.release();
        mLibVLC.release();
        mLibVLC = null;

        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    @Override
    public void onNewVideoLayout(IVLCVout ivlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Log.d(TAG, "onNewVideoLayout");

        // A zero width or height means no layout yet; returning here also keeps setSize from
        // computing an aspect ratio with a zero height.
        if (width * height == 0)
            return;

        setSize(width, height);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
        Log.d(TAG, "onSurfacesCreated");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
        Log.d(TAG, "onSurfacesDestroyed");
    }

    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // The size is stored before this check so onConfigurationChanged can reuse it; a product
        // of at most 1, such as the 0 x 0 left by releasePlayer, means nothing to fit.
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if(mSurfaceHolder == null || mSurfaceView == null)
            return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        // For a 1920x1080 video (aspect about 1.78) on a 1280x800 screen (aspect 1.6), the height
        // becomes 1280 / 1.78 = 720. On a 2400x1080 screen (2.22), the width becomes 1080 * 1.78 =
        // 1920 instead.
        float videoAspect = (float) mVideoWidth / (float) mVideoHeight;
        float screenAspect = (float) w / (float) h;

        if (screenAspect < videoAspect)
            h = (int) (w / videoAspect);
        else
            w = (int) (h * videoAspect);

        // The surface buffer keeps the video's native size, while the layout params scale the view
        // to the fitted size.
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurfaceView.setLayoutParams(lp);
        mSurfaceView.invalidate();
    }

    // Utils of Main Activity

    private void refresh() {
        // The player is freed at once, and playback restarts after 5000 ms through
        // checkWifiAndPlay. The Handler is created on the UI thread, so the delayed run happens
        // there.
        Log.d(TAG, "refresh!");

        showProcessForStreaming();

        releasePlayer();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkWifiAndPlay();
            }
        }, 5000);
    }

    private void hideStatusBar() {
        // Full-screen mode hides the status bar, so touch coordinates and the decor view size
        // cover the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void keepScreenOn() {
        // This adds FLAG_KEEP_SCREEN_ON, which keeps the display awake while the activity is
        // started.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Initialize stuffs

    private void initButtons() {
        // Each control is a square 15% of the shorter display side, capped at 180 px: a 1080-wide
        // display gives 162, and a 1440-wide display would give 216, which the cap reduces to 180.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int min;
        if (size.x > size.y) {
            min = size.y;
        } else {
            min = size.x;
        }
        int buttonSize = (int)(min * 0.15);
        if (buttonSize > 180) {
            buttonSize = 180;
        }

        infoButton = new Button(this);
        infoButton.setBackgroundResource(R.drawable.settings);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.TOP | Gravity.START;
        params.setMargins(10, 10, 0, 0);
        infoButton.setLayoutParams(params);
        surfaceFrameLayout.addView(infoButton);
        infoButton.setOnClickListener(this);

        exposureButton = new Button(this);
        exposureButton.setBackgroundResource(R.drawable.exposure);
        params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.TOP | Gravity.END;
        params.setMargins(0, 10, 10, 0);
        exposureButton.setLayoutParams(params);
        surfaceFrameLayout.addView(exposureButton);
        exposureButton.setOnClickListener(this);

        listButton = new Button(this);
        listButton.setBackgroundResource(R.drawable.list);
        params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.setMargins(10, 0, 0, 10);
        listButton.setLayoutParams(params);
        surfaceFrameLayout.addView(listButton);
        listButton.setOnClickListener(this);

        refreshButton = new Button(this);
        refreshButton.setBackgroundResource(R.drawable.refresh);
        params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(0, 0, 10, 10);
        refreshButton.setLayoutParams(params);
        surfaceFrameLayout.addView(refreshButton);
        refreshButton.setOnClickListener(this);

        // Both icons sit in the top-right row, left of the exposure button: the end margin is
        // buttonSize for Bluetooth and twice that plus 10 for record. They stay hidden until a
        // reply sets them.
        bluetoothImageView = new ImageView(this);
        bluetoothImageView.setBackgroundResource(R.drawable.bluetooth);
        bluetoothImageView.setVisibility(View.INVISIBLE);
        params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.TOP | Gravity.END;
        params.setMargins(0, 10, buttonSize, 0);
        bluetoothImageView.setLayoutParams(params);
        surfaceFrameLayout.addView(bluetoothImageView);

        recordImageView = new ImageView(this);
        recordImageView.setBackgroundResource(R.drawable.record);
        recordImageView.setVisibility(View.INVISIBLE);
        params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.TOP | Gravity.END;
        params.setMargins(0, 10, buttonSize * 2 + 10, 0);
        recordImageView.setLayoutParams(params);
        surfaceFrameLayout.addView(recordImageView);
    }

    private void initExposureCutView() {
        // Added after the buttons, so it lies above them in the frame layout. It stays transparent
        // and hidden until exposure mode shows it with a hole set through setHoleRect.
        exposureCutView = new ExposureCutView(getBaseContext());
        exposureCutView.setBackgroundColor(Color.TRANSPARENT);
        exposureCutView.setVisibility(View.INVISIBLE);
        surfaceFrameLayout.addView(exposureCutView);
    }

    // Show hide or do nothing
    private void hideSubviews() {
        // The icons are hidden as well, but needShowRecord and needShowBluetooth keep their states
        // for showSubviews.
        infoButton.setVisibility(View.INVISIBLE);
        exposureButton.setVisibility(View.INVISIBLE);
        listButton.setVisibility(View.INVISIBLE);
        refreshButton.setVisibility(View.INVISIBLE);
        bluetoothImageView.setVisibility(View.INVISIBLE);
        recordImageView.setVisibility(View.INVISIBLE);
    }

    private void showSubviews() {
        // bringToFront raises each button above the cut view, which was added to the same layout
        // later.
        infoButton.bringToFront();
        infoButton.setVisibility(View.VISIBLE);

        exposureButton.bringToFront();
        exposureButton.setVisibility(View.VISIBLE);

        listButton.bringToFront();
        listButton.setVisibility(View.VISIBLE);

        refreshButton.bringToFront();
        refreshButton.setVisibility(View.VISIBLE);

        if (needShowBluetooth) {
            bluetoothImageView.setVisibility(View.VISIBLE);
        } else {
            bluetoothImageView.setVisibility(View.INVISIBLE);
        }

        if (needShowRecord) {
            recordImageView.setVisibility(View.VISIBLE);
        } else {
            recordImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void showProcessForSocket() {
        // A transparent dialog holding only a spinner; each call creates a new dialog and replaces
        // the reference.
        progressForSocket = ProgressDialog.show(this, null, null);
        progressForSocket.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ProgressBar pb = new ProgressBar(this);
        progressForSocket.setContentView(pb);
    }

    private void hideProcessForSocket() {
        // Clears both the spinner and the pending timeout. It is called from reply handlers,
        // onDisconnected, onStop, sendCommand and the timeout task itself.
        if (progressForSocket != null && progressForSocket.isShowing()) {
            progressForSocket.dismiss();
        }

        if (scheduleFuture != null) {
            scheduleFuture.cancel(true);
        }
    }

    private void showProcessForStreaming() {
        // Called from onCreate and refresh, and dismissed by the first Vout event, a player error
        // or the Wi-Fi dialog's negative button.
        progressDialog = ProgressDialog.show(this, null, null);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ProgressBar pb = new ProgressBar(this);
        progressDialog.setContentView(pb);
    }

    private void wantShowExposureView(Boolean want) {
        // Entering the mode routes touches to box drawing; leaving it also clears the hole, so a
        // stale box is not shown the next time.
        if (want) {
            screenTouchDisabled = true;
            exposureCutView.setVisibility(View.VISIBLE);
        } else {
            screenTouchDisabled = false;
            exposureCutView.setVisibility(View.INVISIBLE);
            exposureCutView.setHoleRect(new RectF(0, 0, 0, 0));
        }
    }

    // Socket stuffs
    private void connectSocket() {
        // The previous client is dropped first, so each call leaves at most one client registered
        // for replies.
        disconnectSocket();

        SocketClientAddress socketClientAddress = new SocketClientAddress(Helper.deviceHost, 5717, 10000);
        socketClient = new SocketClient(socketClientAddress);

        SocketClientDelegate socketClientDelegate = new SocketClientDelegate() {
            @Override
            public void onConnected(@NonNull SocketClient client) {
                Log.d(TAG, "onConnected");
                // The first request on every new connection; its reply can start status polling.
                sendCommand(commandForGetInfos);
            }
            @Override
            public void onDisconnected(@NonNull SocketClient client) {
                Log.d(TAG, "onDisconnected");
                hideProcessForSocket();
            }
            @Override
            public void onResponse(@NonNull SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                // Branches are tested in order and the first quoted name found wins, so a reply is
                // handled by at most one branch.
                String str = responsePacket.getMessage();
                Gson gson = new Gson();
                Log.d(TAG, String.format("onResponse: %S", str));
                if (str.contains("\"unitInfo\"")) {
                    hideProcessForSocket();

                    // result 1 marks success here, as in the other branches.
                    UnitInfo unitInfo = gson.fromJson(str, UnitInfo.class);
                    // A reply without result 1 carries no firmware, and polling does not start.
                    if (unitInfo.result != 1) {
                        return;
                    }
                    String version = unitInfo.firmware.version;
                    String trimmedVersion = Helper.trimmedVersionString(version);
                    Log.d(TAG, String.format("fwVersion: %S trimmed Version: %S", version, trimmedVersion));

                    // Versions are compared part by part as numbers. Status polling starts only
                    // when the trimmed firmware version is newer than the release.
                    if (Helper.compareVersions(getResources().getString(R.string.releaseVersion_1_2_46), trimmedVersion) < 0) {
                        // Status is requested once right away; the Timer below repeats the
                        // request.
                        sendCommandWithNoProcess(commandForGetStatus);

                        // A new Timer replaces the one of an earlier unitInfo reply. The first
                        // poll runs after 10000 ms and then every 15000 ms. Sends are posted to
                        // the UI thread because Timer runs its tasks on its own thread.
                        if (backgroundCalling != null) {
                            backgroundCalling.cancel();
                        }
                        backgroundCalling = new Timer();
                        backgroundCalling.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendCommandWithNoProcess(commandForGetStatus);
                                    }
                                });
                            }
                        }, 10000, 15000);
                    }
                } else if (str.contains("\"trackList\"")) {
                    hideProcessForSocket();

                    Tracks tracks = gson.fromJson(str, Tracks.class);
                    // A missing or empty list shows a failure toast. Underscores in names are
                    // shown as spaces, and the two arrays share indexes, so the tapped row's which
                    // selects the matching id.
                    if (tracks.tracks != null && tracks.tracks.size() > 0) {
                        final String[] trackArray = new String[tracks.tracks.size()];
                        final int[] trackIdArray = new int[tracks.tracks.size()];
                        int aIndex = 0;
                        for (Track track:tracks.tracks) {
                            trackArray[aIndex] = track.name.replace('_', ' ');
                            trackIdArray[aIndex] = track.id;
                            aIndex += 1;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Please select from the following:");
                        builder.setItems(trackArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The selectTrack reply is shown as a toast in the branch below.
                                String aCommandString = "{ \"command\": \"selectTrack\", \"id\": " + trackIdArray[which] + " }";
                                sendCommand(aCommandString);
                            }
                        });
                        builder.show();
                    } else {
                        Toast.makeText(MainActivity.this, "Failed to read track database", Toast.LENGTH_SHORT).show();
                    }
                } else if (str.contains("\"selectTrack\"")) {
                    hideProcessForSocket();

                    SelectedTrack selectedTrack = gson.fromJson(str, SelectedTrack.class);
                    Toast.makeText(MainActivity.this, selectedTrack.message, Toast.LENGTH_SHORT).show();
                } else if (str.contains("\"currentExposure\"")) {
                    hideProcessForSocket();

                    CurrentExposure currentExposure = gson.fromJson(str, CurrentExposure.class);
                    if (currentExposure.result == 1) {
                        // Exposure mode opens only when the reply's frame string is 0,0,1919,1079;
                        // any other frame gets the no-main-camera toast.
                        if (currentExposure.frame.equals("0,0,1919,1079")) {
                            double screenWidth = getResources().getDisplayMetrics().widthPixels;
                            double screenHeight = getResources().getDisplayMetrics().heightPixels;
                            // ratio16 is the height of a 16:9 band spanning the screen width,
                            // capped at the screen height; extraHeight is the margin above it when
                            // centred. On a 1080x1920 screen, this gives 607.5 and 656.25.
                            double ratio16 = screenWidth * 9 / 16;
                            if (ratio16 > screenHeight) {
                                ratio16 = screenHeight;
                            }

                            double extraHeight = (screenHeight - ratio16) / 2;
                            if (extraHeight < 0) {
                                extraHeight = 0;
                            }

                            String[] strArray = currentExposure.region.split(",");
                            x1 = Integer.parseInt(strArray[0]);
                            y1 = Integer.parseInt(strArray[1]);
                            x2 = Integer.parseInt(strArray[2]);
                            y2 = Integer.parseInt(strArray[3]);

                            // Exposure frame is scaled
                            x1 = x1 * (screenWidth / 1920.0);
                            // Region coordinates are scaled by screenWidth / 1920, and y is
                            // shifted down by the band margin. With width 1080, a region y of 540
                            // becomes 540 * 0.5625 + 656.25 = 960.
                            y1 = y1 * (screenWidth / 1920.0) + extraHeight;
                            x2 = x2 * (screenWidth / 1920.0);
                            y2 = y2 * (screenWidth / 1920.0) + extraHeight;

                            wantShowExposureView(true);
                            // Clearing the flag makes the next cameras reply, triggered by the
                            // drag, send the user's box instead of the default region.
                            defaultExposureRequired = false;
                            exposureCutView.setHoleRect(new RectF((float)x1, (float)y1, (float)x2, (float)y2));
                        } else {
                            Toast.makeText(MainActivity.this, "No main camera", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, currentExposure.message, Toast.LENGTH_SHORT).show();
                    }
                } else if (str.contains("\"cameras\"")) {
                    hideProcessForSocket();

                    // Only the camera whose frame is 0,0,1919,1079 receives the command; if none
                    // matches, nothing is sent and no toast appears.
                    Cameras cameras = gson.fromJson(str, Cameras.class);
                    if (cameras.result == 1) {
                        Camera mainCamera = null;
                        for (Camera camera : cameras.cameras) {
                            if (camera.frame.equals("0,0,1919,1079")) {
                                mainCamera = camera;
                                break;
                            }
                        }

                        if (mainCamera != null) {
                            double screenWidth = getResources().getDisplayMetrics().widthPixels;
                            double screenHeight = getResources().getDisplayMetrics().heightPixels;
                            double ratio16 = screenWidth * 9 / 16;
                            if (ratio16 > screenHeight) {
                                ratio16 = screenHeight;
                            }

                            double extraHeight = (screenHeight - ratio16) / 2;
                            double totalHeight = extraHeight + ratio16;
                            // The box is clamped vertically to the 16:9 band, so no y falls
                            // outside the video area before the margin is subtracted.
                            if (y1 < extraHeight) {
                                y1 = extraHeight;
                            }
                            if (y2 > totalHeight) {
                                y2 = totalHeight;
                            }

                            // Screen pixels become 960-wide units, which are doubled when sent.
                            // With width 1080, x = 540 gives 540 * 960 / 1080 = 480, sent as 960.
                            // Each value is truncated before doubling, so sent coordinates are
                            // even.
                            double scaleRatio = 960.0 / screenWidth;
                            x1 = x1 * scaleRatio;
                            y1 = (y1 - extraHeight) * scaleRatio;
                            x2 = x2 * scaleRatio;
                            y2 = (y2 - extraHeight) * scaleRatio;

                            if (defaultExposureRequired) {
                                // The default request sends a fixed region string and ignores the
                                // box in x1..y2.
                                String command = "{ \"command\": \"exposure\", \"id\": " + mainCamera.id + ", \"mode\": 0, \"value\": 0.0, \"region\": \"8,48,1904,1004\", \"speed\": 0.0, \"gainLimit\": 0, \"luminance\": 0, \"antiFlickerValue\": 0 }";
                                sendCommand(command);
                            } else {
                                String command = String.format("{ \"command\": \"exposure\", \"id\": %d, \"mode\": 0, \"value\": 0.0, \"region\": \"%d,%d,%d,%d\", \"speed\": 0.0, \"gainLimit\": 0, \"luminance\": 0, \"antiFlickerValue\": 0 }", mainCamera.id, (int)x1 * 2, (int)y1 * 2, (int)x2 * 2, (int)y2 * 2);
                                sendCommand(command);
                            }
                        }
                    } else {
                        Toast.makeText(MainActivity.this, cameras.message, Toast.LENGTH_SHORT).show();
                    }
                } else if (str.contains("\"exposure\"")) {
                    hideProcessForSocket();

                    Exposure exposure = gson.fromJson(str, Exposure.class);
                    // Only a failed result is reported; a success shows nothing.
                    if (exposure.result == 0) {
                        Toast.makeText(MainActivity.this, exposure.message, Toast.LENGTH_SHORT).show();
                    }
                } else if (str.contains("\"status\"")) {
                    // Status and blRegList are requested through sendCommandWithNoProcess, so
                    // these branches leave the spinner and timeout alone.
                    Status status = gson.fromJson(str, Status.class);
                    if (status.result == 1) {
                        if (status.status == 1) {
                            recordImageView.setVisibility(View.VISIBLE);
                            needShowRecord = true;
                        } else {
                            recordImageView.setVisibility(View.INVISIBLE);
                            needShowRecord = false;
                        }
                    } else {
                        Toast.makeText(MainActivity.this, status.message, Toast.LENGTH_SHORT).show();
                    }

                    // Each status reply chains a blRegList request, so the Bluetooth icon
                    // refreshes at the same rate as the record icon.
                    sendCommandWithNoProcess(commandForRegisterScan);

                } else if (str.contains("\"blRegList\"")) {
                    ScanRegisteredBluetooth scanRegisteredBluetooth = gson.fromJson(str, ScanRegisteredBluetooth.class);
                    if (scanRegisteredBluetooth.result == 1) {
                        // The icon shows when at least one registered device reports connected as
                        // 1; an empty list hides it.
                        Boolean oneConnected = false;
                        for (RegisteredBluetooth blRegBT:scanRegisteredBluetooth.bl) {
                            if (blRegBT.connected == 1) {
                                oneConnected = true;
                                break;
                            }
                        }

                        if (oneConnected) {
                            bluetoothImageView.setVisibility(View.VISIBLE);
                            needShowBluetooth = true;
                        } else {
                            bluetoothImageView.setVisibility(View.INVISIBLE);
                            needShowBluetooth = false;
                        }
                    } else {
                        Toast.makeText(MainActivity.this, scanRegisteredBluetooth.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // The delegate is registered before connect, so onConnected reaches it and sends unitInfo.
        socketClient.registerSocketClientDelegate(socketClientDelegate);
        socketClient.connect();
    }

    private void disconnectSocket() {
        // Nulling the field makes later sends reconnect, and makes a repeated call do nothing.
        if (socketClient != null) {
            socketClient.disconnect();
            socketClient = null;
        }
    }

    /**
     * Each call ends any earlier spinner and timeout, then starts a new single-thread scheduler
     * with a 30-second timeout that hides the spinner and shows a toast. The scheduler is shut
     * down at once, so its thread ends once the timeout is due, and any matching reply cancels it
     * through hideProcessForSocket.
     */
    private void sendCommand(String command) {
        // Cancels any earlier spinner and timeout first, so only the newest request's timeout can
        // fire.
        hideProcessForSocket();
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduleFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                hideProcessForSocket();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.timeout_message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, 30, TimeUnit.SECONDS);
        scheduler.shutdown();

        // The spinner shows even when the branch below only reconnects.
        showProcessForSocket();
        Log.d(TAG, command);
        // With no live connection, a new connection is made instead of sending, and onConnected
        // then requests unitInfo.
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
     * Used for status and blRegList polling, which must not raise the spinner or start a timeout.
     */
    private void sendCommandWithNoProcess(String command) {
        Log.d(TAG, "No process :" + command);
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

    // Utils of Video Player
    private void checkWifiAndPlay() {
        // A player is built only when Wi-Fi is on and the supplicant state maps to CONNECTED or
        // OBTAINING_IPADDR. A null connection info does nothing, and every other case asks to open
        // Wi-Fi settings.
        Context context = getApplicationContext();
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    createPlayer();
                    Log.d(TAG, " -- playing");
                } else {
                    askPermissionForJumpToWifiSettings();
                }
            }
        } else {
            askPermissionForJumpToWifiSettings();
        }
    }

    private void askPermissionToRestartSession() {
        // The dialog appears only while nothing plays; Yes retries the Wi-Fi check and playback,
        // and No does nothing.
        if (!mMediaPlayer.isPlaying()) {
            new AlertDialog.Builder(this)
                    .setTitle("No Video")
                    .setMessage("Preview not available. If problems persist, please turn off mobile data.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkWifiAndPlay();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }

    private void askPermissionForJumpToWifiSettings() {
        // Yes opens the system Wi-Fi settings; No dismisses the streaming spinner, leaving the
        // screen without video until refresh.
        new AlertDialog.Builder(this)
                .setTitle("No VBOX Video")
                .setMessage("Connect your VBOX Video in Settings -> Wifi")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        jumpToWifiSettings();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                }).show();
    }

    private void jumpToWifiSettings() {
        Log.d(TAG, " -- jumpToWifiSettings");
        // Opening another activity stops this one, and returning to it runs onStart, which checks
        // Wi-Fi and tries playback again.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
