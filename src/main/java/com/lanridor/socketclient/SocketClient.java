package com.lanridor.socketclient;

import android.os.Handler;
import android.os.Looper;

import com.lanridor.socketclient.helper.SocketClientAddress;
import com.lanridor.socketclient.helper.SocketClientDelegate;
import com.lanridor.socketclient.helper.SocketResponsePacket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A TCP client that exchanges UTF-8 text messages, one per line, both ways. Connecting, reading
 * and writing run off the main thread; the delegate is called on the main thread.
 */
public class SocketClient {
    private final SocketClientAddress address;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // At most one writer thread keeps the messages in the order they were sent; it ends when idle.
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private SocketClientDelegate delegate;
    private volatile Socket socket;
    private volatile boolean closed = false;

    public SocketClient(SocketClientAddress address) {
        this.address = address;
    }

    public void registerSocketClientDelegate(SocketClientDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isConnected() {
        return socket != null && !closed;
    }

    /**
     * Opens the connection within the address's timeout, then reads lines until it closes.
     */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket opened = new Socket();
                try {
                    opened.connect(new InetSocketAddress(address.host, address.port), address.connectionTimeout);
                    socket = opened;
                    if (closed) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onConnected(SocketClient.this);
                        }
                    });
                    BufferedReader reader = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final SocketResponsePacket packet = new SocketResponsePacket(line);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!closed) {
                                    delegate.onResponse(SocketClient.this, packet);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // The connection could not be opened or has dropped.
                } finally {
                    close(opened);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onDisconnected(SocketClient.this);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Closes the connection; the delegate then hears onDisconnected.
     */
    public void disconnect() {
        closed = true;
        if (socket != null) {
            close(socket);
        }
    }

    /**
     * Sends the message followed by a line end.
     */
    public void sendString(final String message) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.getOutputStream().write((message + "\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    // The reading thread sees the dropped connection and reports it.
                    close(socket);
                }
            }
        });
    }

    private void close(Socket toClose) {
        closed = true;
        try {
            toClose.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
