/*
 * Callback interface a SocketClient calls with each response packet and on heartbeats; the nested
 * class gives both empty bodies, so a subclass overrides only what it needs.
 */
package com.lanridor.socketclient.helper;

import android.support.annotation.NonNull;

import com.lanridor.socketclient.SocketClient;

public interface SocketClientReceiveDelegate {

    void onResponse(SocketClient socketClient, @NonNull SocketResponsePacket responsePacket);
    
    void onHeartBeat(SocketClient socketClient);

    class SimpleSocketClientReceiveDelegate implements SocketClientReceiveDelegate {
        @Override
        public void onResponse(SocketClient socketClient, @NonNull SocketResponsePacket responsePacket) {
        }

        @Override
        public void onHeartBeat(SocketClient socketClient) {
            
        }
    }
}
