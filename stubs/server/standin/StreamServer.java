/*
 * Stand-in for the VM5 AdPlay stream servers (the trial's video, audio and control WebSocket streams):
 * one WebSocket server on port 8080 of the address the hosts file stubs/hosts gives adplay.example.
 * What a test or a start gives it for a path (video, audio) is sent to that path's clients as binary
 * messages (kept until a client connects), and what clients send on a path (control) is recorded.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class StreamServer {

    public static final int PORT = 8080;

    private static StreamServer instance;

    private final Map<String, List<WebSocket>> clients = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> waiting = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> received = new ConcurrentHashMap<>();

    /** Starts the server once per JVM and returns it emptied of clients, messages and records. */
    public static synchronized StreamServer start() throws Exception {
        if (instance == null) {
            StreamServer streams = new StreamServer();
            CountDownLatch started = new CountDownLatch(1);
            WebSocketServer server = new WebSocketServer(
                    new InetSocketAddress(InetAddress.getByName("adplay.example"), PORT)) {
                @Override
                public void onStart() {
                    started.countDown();
                }

                @Override
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                    streams.open(conn);
                }

                @Override
                public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                    list(streams.clients, path(conn)).remove(conn);
                }

                @Override
                public void onMessage(WebSocket conn, String message) {
                    onMessage(conn, ByteBuffer.wrap(message.getBytes()));
                }

                @Override
                public void onMessage(WebSocket conn, ByteBuffer message) {
                    byte[] data = new byte[message.remaining()];
                    message.get(data);
                    list(streams.received, path(conn)).add(data);
                }

                @Override
                public void onError(WebSocket conn, Exception ex) {
                    ex.printStackTrace();
                }
            };
            server.setReuseAddr(true);
            server.start();
            started.await();
            instance = streams;
        }
        instance.reset();
        return instance;
    }

    /** The ws:// URL of a path of this server, as an ad response names it. */
    public static String url(String path) {
        return "ws://adplay.example:" + PORT + path;
    }

    public synchronized void reset() {
        for (String path : clients.keySet()) {
            close(path);
        }
        waiting.clear();
        received.clear();
    }

    /** Sends the messages to the clients of the path, or keeps them for the next client to connect. */
    public synchronized void send(String path, byte[]... messages) {
        List<WebSocket> conns = list(clients, path);
        for (byte[] message : messages) {
            if (conns.isEmpty()) {
                list(waiting, path).add(message);
            }
            for (WebSocket conn : conns) {
                conn.send(message);
            }
        }
    }

    /** Closes the connections of the path, as a lost stream. */
    public synchronized void close(String path) {
        for (WebSocket conn : list(clients, path)) {
            conn.close();
        }
        clients.remove(path);
    }

    /** The messages received on a path, oldest first. */
    public List<byte[]> received(String path) {
        return new ArrayList<>(list(received, path));
    }

    synchronized void open(WebSocket conn) {
        String path = path(conn);
        list(clients, path).add(conn);
        List<byte[]> messages = waiting.remove(path);
        if (messages != null) {
            for (byte[] message : messages) {
                conn.send(message);
            }
        }
    }

    static <T> List<T> list(Map<String, List<T>> map, String path) {
        return map.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
    }

    static String path(WebSocket conn) {
        String uri = conn.getResourceDescriptor();
        int q = uri.indexOf('?');
        return q < 0 ? uri : uri.substring(0, q);
    }
}
