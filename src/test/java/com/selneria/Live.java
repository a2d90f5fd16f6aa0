package com.selneria;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selneria.activity.LoginActivity;
import com.selneria.activity.MainApplication;
import com.selneria.activity.SocketService;
import com.selneria.bean.Envelope;
import com.selneria.bean.Region;
import com.selneria.stub.StubServer;
import com.selneria.util.HashUtil;

import java.io.Serializable;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: the stub server on loopback, with the app's login URL pointed at it through the
 * JVM's proxy setting, and the app's own ways in (the login screen, the started service).
 */
public final class Live {

    private Live() {
    }

    public static StubServer start() throws Exception {
        StubServer server = new StubServer();
        server.start();
        // Routes the app's plain http requests through the stub. Only http.* is set, so https
        // requests are not redirected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.httpPort());
        return server;
    }

    public static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds (Volley and the socket answer on other threads),
     * its clock moving with the real one, as on a device (the service's reconnect waits 3 s).
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper clock 25 ms and sleeps 25 ms of real time. 800 rounds
        // give up after about 20 s of looper time and at least 20 s of real time.
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            // Checked right after idling, so work the looper just ran is seen before sleeping.
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep lets Volley and socket threads deliver work the next idle can run.
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** Fills the login screen and presses its login button. */
    public static LoginActivity pressLogin(String account, String password, boolean remember, boolean hide) {
        // setup runs create, start and resume, so the views exist before they are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.lgoin_accounts)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.auto_save_password)).setChecked(remember);
        ((CheckBox) login.findViewById(R.id.cb_hide_login)).setChecked(hide);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /** Logs in through the login screen and waits for it to open the main tabs. */
    public static Intent login(String account, String password) throws InterruptedException {
        final LoginActivity login = pressLogin(account, password, false, false);
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is kept in next[0] as it is found. The
        // wait also ends on any alert dialog, taken as a refusal.
        until(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        if (next[0] == null) {
            throw new AssertionError("login refused: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        return next[0];
    }

    /** Starts the service the app started, as Android would, and waits for its socket login. */
    public static SocketService connect() throws InterruptedException {
        // Consumes the service intent the login started, so connect must follow login and runs
        // once per login.
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull(started);
        ServiceController<SocketService> controller = Robolectric.buildService(SocketService.class, started)
                .create().startCommand(0, 1);
        try {
            // alarmIntent being set is taken as the sign that the socket login succeeded.
            until(() -> app().alarmIntent != null);
        } catch (AssertionError e) {
            throw new AssertionError("no connSuccess; socket open: " + app().getWebSocket().isConnected()
                    + ", connecting: " + app().connecting, e);
        }
        return controller.get();
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Broadcasts an event as the app's own senders do. */
    public static void broadcast(Region region, Serializable content) {
        Envelope envelope = new Envelope(region);
        envelope.setContent(content);
        // The action "com.selneria.message" and extra "message" must match what the app's
        // receivers read.
        app().sendBroadcast(new Intent("com.selneria.message").putExtra("message", envelope));
    }

    /** The contents of the events the app broadcast under this name, oldest first. */
    public static List<Object> sent(Region region) {
        List<Object> contents = new ArrayList<Object>();
        // Every broadcast is scanned. Those without a "message" extra give null and are skipped,
        // and regions are compared with ==.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            Envelope e = (Envelope) i.getSerializableExtra("message");
            if (e != null && e.getRegion() == region) {
                contents.add(e.getContent());
            }
        }
        return contents;
    }

    /** An agent signing in to the stub's socket from a client of its own (a colleague, or the same account elsewhere). */
    public static WebSocketClient signIn(StubServer server, String account, String password) throws Exception {
        // Incoming messages are ignored; the client only has to be signed in.
        WebSocketClient client = new WebSocketClient(new URI(server.wsUrl())) {
            public void onOpen(ServerHandshake h) {
            }

            public void onMessage(String m) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        // Blocks until the handshake ends; the success flag it returns is not checked.
        client.connectBlocking();
        client.send(new JSONObject().put("method", "userConn").put("ep", account)
                .put("password", HashUtil.md5(account + ":" + password)).toString());
        return client;
    }
}
