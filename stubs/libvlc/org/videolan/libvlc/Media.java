package org.videolan.libvlc;

import android.net.Uri;

/**
 * Stand-in for LibVLC's media: the address of a stream.
 */
public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * The player keeps the address it was given, so there is nothing to free here.
     */
    public void release() {
    }
}
