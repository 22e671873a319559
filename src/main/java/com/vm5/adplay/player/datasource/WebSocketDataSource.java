/*
 * Wraps a java_websocket client as a DataSource. prepare creates the client once, start connects
 * it, binary messages are queued as DataChunks for readData and writeData sends. The client's
 * callbacks run on its own thread and update volatile counters that Adplayer's monitor reads; ping
 * and the pong callback measure latency. The first message received, the first read and the first
 * failure are each reported once per instance.
 */
package com.vm5.adplay.player.datasource;

import android.os.Handler;

import com.vm5.adplay.player.DataChunk;
import com.vm5.utils.AdLog;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A {@link DataSource} over a WebSocket: binary messages received are the data read, data written is sent.
 * The state messages go to the handler from a base code: base when connected, base + 1 on the first
 * message received, base + 2 on the first message read, base + 3 with a {@link JSONObject} on an error.
 */
public class WebSocketDataSource implements DataSource {
    private static final String TAG = "WebSocketDataSource";

    private final String url;
    private final int baseEvent;
    private final Handler handler;

    private WebSocketClient client;
    /**
     * Filled on the client's thread and polled by the reading renderer, hence a concurrent queue.
     */
    private final ConcurrentLinkedQueue<DataChunk> chunks = new ConcurrentLinkedQueue<DataChunk>();

    private volatile boolean connected = false;
    private volatile boolean released = false;
    private boolean received = false;
    private boolean read = false;
    private boolean failed = false;

    private volatile long receivedBytes = 0;
    private volatile long receivedMessages = 0;
    private volatile long lastReceived = 0;
    /**
     * 0 means no ping is outstanding.
     */
    private volatile long pingSent = 0;
    private volatile long latency = 0;

    public WebSocketDataSource(String url, int baseEvent, Handler handler) {
        this.url = url;
        this.baseEvent = baseEvent;
        this.handler = handler;
    }

    @Override
    public void prepare() {
        // A second prepare keeps the existing client.
        if (client != null) {
            return;
        }
        client = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                AdLog.d(TAG, "onOpen: " + url);
                connected = true;
                notifyEvent(baseEvent, null);
            }

            @Override
            public void onMessage(String message) {
                AdLog.d(TAG, "onMessage text ignored: " + url);
            }

            @Override
            public void onMessage(ByteBuffer message) {
                // The remaining bytes are copied into an array of exactly that size, so DataChunk
                // size equals its length.
                int size = message.remaining();
                byte[] data = new byte[size];
                message.get(data);
                chunks.add(new DataChunk(data, size));
                // These counters are written only from the client's callback thread.
                receivedBytes += size;
                receivedMessages++;
                lastReceived = System.currentTimeMillis();
                if (!received) {
                    received = true;
                    notifyEvent(baseEvent + 1, null);
                }
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                // A pong with no ping outstanding is ignored. Ping sent at 10,000 ms and pong at
                // 10,120 ms gives latency 120.
                if (pingSent != 0) {
                    latency = System.currentTimeMillis() - pingSent;
                    pingSent = 0;
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                AdLog.d(TAG, "onClose: " + url + ", " + code + ", " + reason);
                connected = false;
                // Reports base + 3 unless released or already failed; a close caused by release
                // reports nothing.
                fail(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                AdLog.e(TAG, "onError: " + url + ", " + ex);
                fail(-1, String.valueOf(ex));
            }
        };
    }

    @Override
    public void start() {
        // Connects only an unopened, unreleased client; connecting the same client again throws
        // IllegalStateException, which is logged and ignored.
        if (client != null && !client.isOpen() && !released) {
            try {
                client.connect();
            } catch (IllegalStateException e) {
                AdLog.d(TAG, "start: already connecting " + url);
            }
        }
    }

    @Override
    public void release() {
        // Set before close so the onClose it triggers does not report a failure.
        released = true;
        connected = false;
        if (client != null) {
            client.close();
        }
        chunks.clear();
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public DataChunk readData() {
        DataChunk chunk = chunks.poll();
        // base + 2 fires on the first non-null poll only.
        if (chunk != null && !read) {
            read = true;
            notifyEvent(baseEvent + 2, null);
        }
        return chunk;
    }

    @Override
    public void writeData(ByteBuffer data) {
        // Writes before onOpen or after a close are dropped with a log line.
        if (!connected) {
            AdLog.d(TAG, "writeData: not connected " + url);
            return;
        }
        try {
            client.send(data);
        } catch (Exception e) {
            AdLog.e(TAG, "writeData: " + e.getMessage());
        }
    }

    /**
     * Ping the server to measure the latency, unless a ping is still out.
     */
    public void ping() {
        // One ping at a time: if its pong never arrives, no new ping is sent and getLatency keeps
        // growing.
        if (connected && pingSent == 0) {
            pingSent = System.currentTimeMillis();
            try {
                client.sendPing();
            } catch (Exception e) {
                AdLog.e(TAG, "ping: " + e.getMessage());
            }
        }
    }

    /**
     * @return The last round trip in ms, or the time the ping still out has taken if longer
     */
    public long getLatency() {
        long sent = pingSent;
        // With latency 80 and a ping out for 600 ms this returns 600, so a missing pong shows as
        // poor latency.
        long waiting = sent == 0 ? 0 : System.currentTimeMillis() - sent;
        return Math.max(latency, waiting);
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public long getReceivedMessages() {
        return receivedMessages;
    }

    public long getLastReceived() {
        return lastReceived;
    }

    private synchronized void fail(int code, String reason) {
        // Only the first of onClose and onError is reported.
        if (released || failed) {
            return;
        }
        failed = true;
        JSONObject error = new JSONObject();
        try {
            error.put("url", url);
            error.put("code", code);
            error.put("reason", reason);
        } catch (JSONException e) {
            AdLog.e(TAG, "fail: " + e.getMessage());
        }
        notifyEvent(baseEvent + 3, error);
    }

    private void notifyEvent(int event, Object obj) {
        if (handler != null) {
            handler.obtainMessage(event, obj).sendToTarget();
        }
    }
}
