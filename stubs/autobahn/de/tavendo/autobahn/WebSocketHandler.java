/*
 * Stand-in for Autobahn|Android's de.tavendo.autobahn.WebSocketHandler (no registry serves that
 * library): the callbacks WebSocketConnection calls; each does nothing unless overridden.
 */
package de.tavendo.autobahn;

public class WebSocketHandler {

    public void onOpen() {
    }

    public void onClose(int code, String reason) {
    }

    public void onTextMessage(String payload) {
    }

    public void onRawTextMessage(byte[] payload) {
    }

    public void onBinaryMessage(byte[] payload) {
    }
}
