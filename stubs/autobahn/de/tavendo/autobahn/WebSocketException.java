/*
 * Stand-in for Autobahn|Android's de.tavendo.autobahn.WebSocketException (no registry serves
 * that library): thrown by WebSocketConnection.connect when the address can't be used.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebSocketException(String message) {
        super(message);
    }
}
