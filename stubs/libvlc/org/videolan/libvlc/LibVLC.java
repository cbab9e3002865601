package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the LibVLC player library, whose native code can't load on the JVM under
 * Robolectric. It draws nothing: see MediaPlayer for what it does. Only the members that the app
 * calls are here.
 */
public class LibVLC {
    private final ArrayList<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options;
    }

    public String version() {
        return "stand-in, options " + options;
    }

    public void release() {
    }
}
