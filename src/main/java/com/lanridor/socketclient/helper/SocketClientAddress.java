package com.lanridor.socketclient.helper;

/**
 * Where a SocketClient connects: host, port and the connection timeout in milliseconds.
 */
public class SocketClientAddress {
    public final String host;
    public final int port;
    public final int connectionTimeout;

    public SocketClientAddress(String host, int port, int connectionTimeout) {
        this.host = host;
        this.port = port;
        this.connectionTimeout = connectionTimeout;
    }
}
