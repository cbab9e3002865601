/*
 * Imitates LibVLC's MediaPlayer on the JVM: the real player decodes the media and renders frames
 * into the surfaces attached through its IVLCVout, while this one only turns a one-line socket
 * reply into events and one layout callback. Its Vout keeps callbacks and a layout listener but
 * never draws.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LibVLC's player. It draws nothing. play() opens a TCP connection to the media's
 * host and port off the main thread and reads the stream's size, a line WIDTHxHEIGHT; it then
 * reports Opening, Playing and Vout, and a new video layout of that size, on the main thread.
 * When nothing answers it reports EncounteredError. stop() closes the connection and reports
 * Stopped; release() closes it and reports nothing.
 */
public class MediaPlayer {

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 0;
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int Stopped = 3;
        public static final int EndReached = 4;
        public static final int Vout = 5;
        public static final int ESAdded = 6;
        public static final int ESDeleted = 7;
        public static final int EncounteredError = 8;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private volatile Socket connection;
    private volatile boolean playing = false;
    private volatile boolean stopped = false;

    /**
     * The LibVLC argument is ignored here, whereas the real player is created on that library
     * instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    connection = socket;
                    socket.connect(new InetSocketAddress(media.uri.getHost(), media.uri.getPort()), 5000);
                    String[] size = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine().split("x");
                    final int width = Integer.parseInt(size[0].trim());
                    final int height = Integer.parseInt(size[1].trim());
                    playing = true;
                    report(Event.Opening);
                    report(Event.Playing);
                    report(Event.Vout);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (vout.layoutListener != null) {
                                vout.layoutListener.onNewVideoLayout(vout, width, height, width, height, 1, 1);
                            }
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    report(Event.EncounteredError);
                }
            }
        }).start();
    }

    public void stop() {
        stopped = true;
        playing = false;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
        if (listener != null) {
            listener.onEvent(new Event(Event.Stopped));
        }
    }

    /**
     * Frees the player: it closes the connection and reports nothing more.
     */
    public void release() {
        listener = null;
        stop();
    }

    private void report(final int type) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(new Event(type));
                }
            }
        });
    }

    // Nothing is reported once the player is stopped.
    private void post(final Runnable call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    call.run();
                }
            }
        });
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private OnNewVideoLayoutListener layoutListener;

        /**
         * The view is dropped here, while in LibVLC it is the surface that video is rendered to.
         */
        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
            for (Callback callback : callbacks) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            layoutListener = null;
            for (Callback callback : callbacks) {
                callback.onSurfacesDestroyed(this);
            }
        }
    }
}
