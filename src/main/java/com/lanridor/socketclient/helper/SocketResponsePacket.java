package com.lanridor.socketclient.helper;

/**
 * One message received: a line of UTF-8 text without its line end.
 */
public class SocketResponsePacket {
    private final String message;

    public SocketResponsePacket(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
