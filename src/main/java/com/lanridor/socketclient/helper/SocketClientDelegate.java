package com.lanridor.socketclient.helper;

import android.support.annotation.NonNull;

import com.lanridor.socketclient.SocketClient;

/**
 * What a SocketClient tells its owner. Every call runs on the main thread.
 */
public interface SocketClientDelegate {

    void onConnected(SocketClient socketClient);

    /**
     * Called once a connection fails to open, drops, or is closed by disconnect().
     */
    void onDisconnected(SocketClient socketClient);

    /**
     * Called once for each line received.
     */
    void onResponse(SocketClient socketClient, @NonNull SocketResponsePacket responsePacket);
}
