/*
 * A web visitor of the stand-in chat server (stubs/server), for tests and tries: a WebSocket
 * client that announces itself with visitorConn, says text, and collects what the server sends.
 */
package com.selneria.stub;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class StubVisitor implements AutoCloseable {
    private final List<JSONObject> received = new ArrayList<>();
    private final WebSocketClient client;
    private String id;

    /** A new visitor on the site, talking to nobody yet (its first words make it wait for an agent). */
    public static StubVisitor connect(int wsPort, String name, int siteId) throws Exception {
        return connect(wsPort, StubServer.obj("name", name, "siteId", siteId));
    }

    /**
     * A visitor with any of visitorConn's fields: id (over 32 characters, no '_'), name, ip, siteId, url,
     * address, keyword, referrer, browser, platform, screenSize, pageTitle, agentId (talk with this agent at once).
     */
    public static StubVisitor connect(int wsPort, JSONObject fields) throws Exception {
        JSONObject j = new JSONObject(fields.toString());
        if (!j.has("id")) {
            j.put("id", "visitor" + UUID.randomUUID().toString().replace("-", ""));
        }
        StubVisitor v = new StubVisitor(new URI("ws://" + StubServer.HOST + ":" + wsPort + "/ws"), j.getString("id"));
        if (!v.client.connectBlocking(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("visitor could not connect");
        }
        j.put("method", "visitorConn");
        v.client.send(j.toString());
        JSONObject ok = v.await("connSuccess", 10000);
        if (ok == null) {
            throw new IllegalStateException("visitorConn not answered");
        }
        v.id = ok.getString("id");
        return v;
    }

    private StubVisitor(URI uri, String id) {
        this.id = id;
        this.client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                synchronized (received) {
                    try {
                        received.add(new JSONObject(message));
                    } catch (Exception ignored) {
                    }
                    received.notifyAll();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
    }

    public String id() {
        return id;
    }

    /** Says text to the agent it talks with (or waits for one). */
    public void say(String text) {
        send(StubServer.obj("method", "sendMessage", "message", text));
    }

    /** Says text to this agent (userId), who takes the visitor when nobody has yet. */
    public void say(String agentId, String text) {
        send(StubServer.obj("method", "sendMessage", "friendId", agentId, "message", text));
    }

    /** Shows the agents that it is typing, and what it has typed so far (the predicted message). */
    public void typing(String soFar) {
        send(StubServer.obj("method", "writing"));
        send(StubServer.obj("method", "setPredictMsg", "message", soFar));
    }

    public void send(JSONObject json) {
        client.send(json.toString());
    }

    /** Everything received so far, oldest first. */
    public List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * The first message received with this method, waiting up to about timeoutMs; null if none came.
     * (Counts its waits rather than reading the clock, which Robolectric may hold still.)
     */
    public JSONObject await(String method, long timeoutMs) throws InterruptedException {
        synchronized (received) {
            for (long waited = 0; ; waited += 20) {
                for (JSONObject j : received) {
                    if (method.equals(j.optString("method"))) {
                        return j;
                    }
                }
                if (waited >= timeoutMs) {
                    return null;
                }
                received.wait(20);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        client.closeBlocking();
    }
}
