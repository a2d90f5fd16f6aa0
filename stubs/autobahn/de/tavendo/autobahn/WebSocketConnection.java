/*
 * Stand-in for Autobahn|Android's de.tavendo.autobahn.WebSocketConnection (no registry serves
 * that library), with just the members the app calls. The work is handed on to Java-WebSocket's
 * client; a new client is made on each connect, so one connection object can reconnect once
 * the last one has closed.
 */
package de.tavendo.autobahn;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {

    private WebSocketClient client;

    public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
        if (client != null && !client.isClosed()) {
            throw new WebSocketException("already connected");
        }
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException e) {
            throw new WebSocketException(e.getMessage());
        }
        if (uri.getHost() == null) {
            throw new WebSocketException("no host in " + wsUri);
        }
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                handler.onOpen();
            }

            @Override
            public void onMessage(String message) {
                handler.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                handler.onBinaryMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                handler.onClose(code, reason);
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        client.connect();
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    public void sendTextMessage(String payload) {
        if (isConnected()) {
            client.send(payload);
        }
    }

    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }
}
