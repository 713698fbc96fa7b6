package com.quaberio.android;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * The proxy of the app's HTTP calls while it is open, in front of the stand-in: its first
 * connections each get a fixed reply (an empty one drops the connection, as a lost network does),
 * the rest pass on to the stand-in, one call per connection.
 */
public class Relay implements Closeable {

    /**
     * Counts every accepted connection, refused ones included.
     */
    public final AtomicInteger connections = new AtomicInteger();
    private final AtomicInteger refusals = new AtomicInteger();
    private final ServerSocket socket;
    private final int target;
    /**
     * Restored by close so later tests get the earlier proxy choice back.
     */
    private final ProxySelector previous = ProxySelector.getDefault();
    private volatile byte[] reply = new byte[0];

    /** Proxies the calls whose path starts with the prefix ("" for all). */
    public Relay(int target, String prefix) {
        try {
            // Port 0 lets the system pick a free port.
            socket = new ServerSocket(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        this.target = target;
        daemon(this::serve);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", socket.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only paths starting with the prefix go through the relay. The prefix "" matches
                // every path.
                return List.of(uri.getPath().startsWith(prefix) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Answers the next count connections with the reply, after reading their request's head. */
    public void refuse(int count, String reply) {
        this.reply = reply.getBytes(ISO_8859_1);
        refusals.set(count);
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(previous);
        socket.close();
    }

    private void serve() {
        while (true) {
            try {
                Socket client = socket.accept();
                connections.incrementAndGet();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                InputStream in = client.getInputStream();
                for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) != -1; head.write(b)) {
                    last = (last << 8) | b;
                }
                // The counter keeps falling below zero after the refusals run out. Only positive
                // values refuse.
                if (refusals.getAndDecrement() > 0) {
                    client.getOutputStream().write(reply);
                    client.close();
                } else {
                    // The stand-in closes the connection after its answer, so no call reuses it.
                    String request = head.toString(ISO_8859_1).replaceAll("(?im)^Connection:.*\r\n", "");
                    Socket server = new Socket("localhost", target);
                    // Drops the head's final CRLF so the header goes before the blank line: "Host:
                    // x\r\n\r\n" becomes "Host: x\r\nConnection: close\r\n\r\n".
                    server.getOutputStream().write((request.substring(0, request.length() - 2) + "Connection: close\r\n\r\n").getBytes(ISO_8859_1));
                    daemon(() -> pipe(client, server));
                    daemon(() -> pipe(server, client));
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // the other side closed
        }
        // Closing both sockets also ends the pipe running the other way.
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        // Daemon threads do not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
}
