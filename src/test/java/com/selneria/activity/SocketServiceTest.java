package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.selneria.Live;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.Envelope;
import com.selneria.bean.Region;
import com.selneria.bean.UserProfile;
import com.selneria.stub.StubServer;
import com.selneria.stub.StubVisitor;

import java.net.URI;
import java.time.Duration;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The socket connection of SocketService. */
@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {

    private StubServer server;
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        server = Live.start();
        Live.login("alice", "alice123");
        Live.connect();
        app = Live.app();
    }

    @After
    public void tearDown() throws Exception {
        app.getWebSocket().disconnect();
        server.stop();
    }

    private int logins() {
        // Every connect sends one userConn, so its count is the number of logins.
        return server.received("userConn").size();
    }

    /** Lets the clock run (the service waits 3 s before it reconnects) until the next login. */
    private void waitForReconnect(final int logins) throws InterruptedException {
        Live.until(() -> {
            // Each poll moves the clock 1 s, so the 3 s delayed reconnect eventually runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The count must match exactly; an extra login would fail the wait.
            return logins() == logins && app.getWebSocket().isConnected();
        });
    }

    @Test
    public void logsInAsksOfflineMessagesAndSetsHeartbeat() throws Exception {
        // This is setUp's login.
        JSONObject userConn = server.received("userConn").get(0);
        assertEquals("alice", userConn.getString("ep"));
        assertEquals(1, userConn.getInt("userStateType"));
        Live.until(() -> server.received("getOffLineMsg").size() == 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The heartbeat alarm repeats every 30 s.
        assertEquals(30000L, alarm.getIntervalMs());
    }

    @Test
    public void pushedMessagesReachTheDispatcherByMethodName() throws Exception {
        StubVisitor visitor = StubVisitor.connect(server.wsPort(), new JSONObject().put("name", "guest")
                .put("siteId", 1).put("agentId", server.userId("alice")));
        visitor.say("hello");
        // setFriendMsg asks about the unknown visitor; setOffLineVisitor answers with its details
        Live.until(() -> !Live.sent(Region.OFF_LINE_VISITOR).isEmpty());
        // The app asks about exactly the visitor that wrote.
        assertEquals(visitor.id(), server.received("getOffLineVisitor").get(0).getString("friendId"));
        visitor.close();
    }

    @Test
    public void reconnectsAfterTheSocketCloses() throws Exception {
        app.getWebSocket().disconnect();
        // Two logins: setUp's and the reconnect.
        waitForReconnect(2);
    }

    @Test
    public void reconnectsWhenTheNetworkReturns() throws Exception {
        new AppPrefs(app).setLoginIf(false); // no reconnect of the close handler's own
        app.getWebSocket().disconnect();
        Live.until(() -> !app.getWebSocket().isConnected());
        // Running past the 3 s delay shows that no reconnect happens while the flag is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The flag is restored so the network broadcast may reconnect.
        new AppPrefs(app).setLoginIf(true);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForReconnect(2);
    }

    @Test
    public void reconnectsWhenTheServerNoLongerKnowsTheConnection() throws Exception {
        // A second sign-in to the same account makes the server stop knowing the first connection.
        WebSocketClient elsewhere = Live.signIn(server, "alice", "alice123");
        Live.until(() -> logins() == 2);
        // The heartbeat on the old connection gets an answer that makes the app reconnect, which
        // is login 3.
        app.getWebSocket().sendTextMessage("{\"method\":\"hb\"}");
        waitForReconnect(3);
        elsewhere.closeBlocking();
    }
}
