package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.selneria.Live;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.Envelope;
import com.selneria.bean.Region;
import com.selneria.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The heartbeat alarm's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatReceiverTest {

    private StubServer server;
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        server = Live.start();
        Live.login("alice", "alice123");
        SocketService service = Live.connect();
        app = Live.app();
        // the binding Android makes when the receiver binds the service
        Intent bind = new Intent(app, SocketService.class);
        // Hands the connected service's binder to any bindService with this intent, so the
        // receiver reaches the socket logged in above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SocketService.class), service.onBind(bind));
    }

    @After
    public void tearDown() throws Exception {
        app.getWebSocket().disconnect();
        server.stop();
    }

    /** What the heartbeat alarm delivers every 30 seconds. */
    private void alarm() {
        new HeartbeatReceiver().onReceive(app, new Intent(app, HeartbeatReceiver.class));
        // Runs what the broadcast posted to the main looper; until then the receiver's work has
        // not happened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsHeartbeatCrashLogAndVisitorChecks() throws Exception {
        // An uncaught exception on another thread; the next beat is expected to carry its text to
        // the server as sendMobileLog.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in a worker");
        });
        crashing.start();
        crashing.join();

        alarm();
        Live.until(() -> new AppPrefs(app).getHbAckTime() > 0);
        assertEquals(1, server.received("hb").size());
        JSONObject log = server.received("sendMobileLog").get(0);
        assertTrue(log.getString("content").contains("boom in a worker"));
        assertFalse(Live.sent(Region.CHECK_ONLINE_VISITORS).isEmpty());
        assertFalse(Live.sent(Region.VISITOR_LIMIT).isEmpty());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty()); // each beat lets its binding go
    }

    @Test
    public void reconnectsWhenTheAckIsLongOverdue() throws Exception {
        new AppPrefs(app).setHbTimes(3);
        // Three beats sent and the last ack seven minutes old, measured on the server's clock.
        new AppPrefs(app).setHbAckTime(app.getServerTime() - 7 * 60 * 1000);
        app.retryCount = 2;

        alarm();
        Live.until(() -> {
            // Moves the clock a second per poll so delayed work queued on the main looper gets to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Two userConn calls: the one from connecting in setUp and the reconnect. A successful
            // reconnect resets retryCount from 2 to 0.
            return server.received("userConn").size() >= 2 && app.getWebSocket().isConnected();
        });
        assertEquals(Integer.valueOf(0), app.retryCount);
    }
}
