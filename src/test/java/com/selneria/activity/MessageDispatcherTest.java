package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import com.selneria.Live;
import com.selneria.R;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.ChatMessage;
import com.selneria.bean.DetailRecord;
import com.selneria.bean.Envelope;
import com.selneria.bean.NamedItem;
import com.selneria.bean.Region;
import com.selneria.bean.StationRecord;
import com.selneria.bean.UserProfile;
import com.selneria.jdbc.ChatHistoryDao;
import com.selneria.jdbc.SessionDao;
import com.selneria.stub.StubServer;
import com.selneria.stub.StubVisitor;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Incoming messages, live from the stub through SocketService, then the dispatcher's rules and branches. */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {

    private static final String COLLEAGUE = "0123456789abcdef0123456789abcdef";
    private static final String VISITOR = COLLEAGUE + "-v1";

    private StubServer server;
    private MainApplication app;
    private UserProfile me;
    private MessageDispatcher dispatcher;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Tests that don't start the stub drive the dispatcher directly with this fixed profile,
        // member 7. The live tests replace me with the logged-in profile.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        me = new UserProfile();
        me.setMemberId(7);
        me.setUserId("agent1");
        me.setEp("agent1");
        app.setSettings(me);
        dispatcher = new MessageDispatcher();
        dispatcher.setApp(app);
        dispatcher.setMe(me);
        // Robolectric's player plays only sources it has media info for
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Keeps every player created, so tests count sounds by players.size() and check each
        // source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() throws Exception {
        // Only the live tests start a server; the others have no socket to close.
        if (server != null) {
            app.getWebSocket().disconnect();
            server.stop();
        }
    }

    private void loginAlice() throws Exception {
        Live.login("alice", "alice123");
        Live.connect();
        me = app.getSettings();
    }

    private static StationRecord contact(String key, String name) {
        StationRecord friend = new StationRecord();
        friend.setKey(key);
        friend.setTitle(name);
        friend.setUserStateType(1);
        friend.setSex(1);
        return friend;
    }

    private void say(String friendId, String text) throws Exception {
        dispatcher.setFriendMsg(new JSONObject().put("friendId", friendId).put("message", text));
    }

    private List<ChatMessage> history(String friendId) {
        // Up to ten messages with no upper time bound, newest first.
        return new ChatHistoryDao(app).listMessages(me, contact(friendId, ""), 10, Long.MAX_VALUE, 0L);
    }

    private String notice() {
        // Null when no notice with tag "POP800" and id 5 has been posted.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("POP800", 5);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Vibrated since the last call (the vibration ends as the clock runs past it). */
    private boolean vibrated() {
        boolean on = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
        // Runs the clock past the vibration so the next call sees only a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return on;
    }

    @Test
    public void offlineThenLiveVisitorMessagesAreStoredNotifiedSoundedAndAcknowledged() throws Exception {
        server = Live.start();
        StubVisitor visitor = StubVisitor.connect(server.wsPort(), new JSONObject().put("name", "guest")
                .put("siteId", 1).put("agentId", server.userId("alice")));
        // Said before alice logs in, so it reaches her as an offline message on login.
        visitor.say("hello while away");
        loginAlice();
        SessionDao sessions = new SessionDao(app);
        Live.until(() -> sessions.getUnreadCount(me.getMemberId(), visitor.id()) == 1); // setOffLineMsg
        assertEquals("guest:hello while away", notice());
        assertEquals(R.raw.msg, players.get(0).getSourceResId()); // alice's own visitor sound is not synced here
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(vibrated());

        visitor.say("and now");
        Live.until(() -> !server.received("messageReceived").isEmpty()); // setFriendMsg
        assertEquals("m1", server.received("messageReceived").get(0).getString("messageId"));
        // The offline message plus the live one make 2 unread.
        assertEquals(Integer.valueOf(2), sessions.getUnreadCount(me.getMemberId(), visitor.id()));
        assertEquals("and now", history(visitor.id()).get(0).getMessage());
        NamedItem session = sessions.listSessions(me.getMemberId()).getFirst();
        assertEquals("guest and now", session.getUserName() + " " + session.getMsg());
        assertEquals("guest:and now", notice());
        assertEquals(2, players.size());
        visitor.close();
    }

    /** A colleague's voice message in the company chat is fetched, stored under its sender, and acknowledged. */
    @Test
    public void voiceMessageInGroupChat() throws Exception {
        server = Live.start();
        loginAlice();
        String bob = server.userId("bob");
        app.addFriend(contact("COM_1", "Company")); // as the contacts screen knows them
        app.addFriend(contact(bob, "Bob"));
        Files.write(server.uploads().resolve("v1.amr"), new byte[3000]); // as postData.800 keeps an upload
        WebSocketClient bobs = Live.signIn(server, "bob", "bob123");
        String voice = new JSONObject().put("soundLen", 4).put("soundUrl", server.webServer() + "/upload/files/v1.amr").toString();
        bobs.send(new JSONObject().put("method", "sendMessage").put("friendId", "COM_1").put("msgType", "sound").put("message", voice).toString());
        Live.until(() -> !server.received("messageReceived").isEmpty());

        assertEquals(3000, new File(Environment.getExternalStorageDirectory(), "com.selneria/alice/sounds/v1.amr").length());
        ChatMessage said = history("COM_1").get(0);
        assertEquals("4@@v1.amr " + bob + " Bob", said.getMessage() + " " + said.getSenderId() + " " + said.getNickname());
        // The session row records the sound as message type 1.
        assertEquals(Integer.valueOf(1), new SessionDao(app).listSessions(me.getMemberId()).getFirst().getMsgType());
        // The notice names the group, not the sender, and shows "[声音]" in place of the body.
        assertEquals("Company:[声音]", notice());
        bobs.closeBlocking();
    }

    @Test
    public void friendMessageIsStoredAndCountedUnread() throws Exception {
        app.addFriend(contact(COLLEAGUE, "Li"));
        say(COLLEAGUE, "hello");
        say(COLLEAGUE, "again");

        List<ChatMessage> history = history(COLLEAGUE);
        assertEquals(2, history.size());
        assertEquals("again", history.get(0).getMessage());
        SessionDao sessionDao = new SessionDao(app);
        assertEquals(Integer.valueOf(2), sessionDao.getUnreadCount(7, COLLEAGUE));
        NamedItem session = sessionDao.listSessions(7).getFirst();
        assertEquals("Li", session.getUserName());
        assertEquals("again", session.getMsg());
        // The second UNREAD_COUNT event carries the new total, 2.
        assertEquals(2, Live.sent(Region.UNREAD_COUNT).get(1));
    }

    @Test
    public void messageFromUnknownVisitorWaitsForItsDetails() throws Exception {
        say(VISITOR, "hi");

        // Not a known friend, so the message waits in jsonCache under the visitor's id and no
        // session is made.
        assertTrue(app.jsonCache.containsKey(VISITOR));
        assertTrue(new SessionDao(app).listSessions(7).isEmpty());
    }

    @Test
    public void openChatGetsTheMessageAndNotifiesOnlyWhenNotInFront() throws Exception {
        app.addFriend(contact(COLLEAGUE, "Li"));
        app.setCurrentUser(contact(COLLEAGUE, "Li"));
        new AppPrefs(app).setChating(true);
        new AppPrefs(app).setChatingActive(true);
        // With the chat open on the sender and in front, the message goes to the chat screen and
        // no notice is posted.
        say(COLLEAGUE, "seen");
        assertEquals("seen", ((ChatMessage) Live.sent(Region.FRIEND_MESSAGE).get(0)).getMessage());
        assertNull(notice());

        new AppPrefs(app).setChatingActive(false);
        say(COLLEAGUE, "<b>paused</b>");
        // In the chat but not in front, the notice shows the text without its HTML tags, and
        // nothing counts as unread because the chat is open.
        assertEquals("Li:paused", notice());
        assertEquals(Integer.valueOf(0), new SessionDao(app).getUnreadCount(7, COLLEAGUE));
        assertFalse(new SessionDao(app).listSessions(7).isEmpty());
    }

    /** Visitors sound with vmsIf and vibrate with vmvIf, colleagues with fmsIf and fmvIf; quiet hours silence both. */
    @Test
    public void soundAndVibrationFollowTheSwitchesAndQuietHours() throws Exception {
        app.addFriend(contact(COLLEAGUE, "Li"));
        app.addFriend(contact(VISITOR, "guest"));
        me.setVmsIf(1);
        me.setVmvIf(1);
        say(VISITOR, "a");
        assertEquals(R.raw.msg, players.get(0).getSourceResId());
        assertTrue(vibrated());
        // A colleague with fmsIf and fmvIf off gets no new player and no vibration.
        say(COLLEAGUE, "b");
        assertEquals(1, players.size());
        assertFalse(vibrated());

        me.setFmsIf(1);
        me.setFmvIf(1);
        me.setMfmsIf(1);
        // mfmsIf with mfmsUrl "/friend.wav" plays com.selneria/agent1/friend.wav under external
        // storage, agent1 being the user id.
        me.setMfmsUrl("/friend.wav");
        File custom = new File(Environment.getExternalStorageDirectory(), "com.selneria/agent1/friend.wav");
        custom.getParentFile().mkdirs();
        custom.createNewFile();
        say(COLLEAGUE, "c");
        assertEquals("file://" + custom.getAbsolutePath(), players.get(1).getSourceUri().toString());
        assertTrue(vibrated());

        me.setMolestIf(1); // quiet all day
        me.setMolestStart(0);
        // Hours 0 to 23 cover the whole day; the notice is still posted.
        me.setMolestEnd(23);
        say(VISITOR, "d");
        say(COLLEAGUE, "e");
        assertEquals(2, players.size());
        assertFalse(vibrated());
        assertEquals("Li:e", notice());
    }

    @Test
    public void offlineMessagesCountEachAndMakeTheVisitorKnown() throws Exception {
        app.addFriend(contact(COLLEAGUE, "Li"));
        say(COLLEAGUE, "before");
        JSONArray list = new JSONArray()
                .put(new JSONObject("{friendId:'" + VISITOR + "',userName:guest,ip:'10.0.0.8',msgList:[{msg:x,time:1},{msg:y,time:2}]}"))
                .put(new JSONObject("{friendId:'" + COLLEAGUE + "',userName:Li,ip:'',msgList:[{msg:m1,time:3},{msg:m2,time:4}]}"));
        // friendList is the array as a JSON string, not a nested array.
        dispatcher.setOffLineMsg(new JSONObject().put("friendList", list.toString()));

        SessionDao sessions = new SessionDao(app);
        assertEquals(Integer.valueOf(2), sessions.getUnreadCount(7, VISITOR));
        // Every offline message counts: 1 live plus 2 offline make 3 for Li, and the visitor gets
        // 2.
        assertEquals(Integer.valueOf(3), sessions.getUnreadCount(7, COLLEAGUE));
        assertEquals("guest", ((StationRecord) Live.sent(Region.NEW_FRIEND).get(0)).getTitle());
        // The unknown visitor is announced through NEW_FRIEND, and its ip is kept as underWrite.
        assertEquals("10.0.0.8", app.getFriendById(VISITOR).getUnderWrite());
        assertEquals(2, history(VISITOR).size());
        // The notice shows the last message of the last entry.
        assertEquals("Li:m2", notice());
    }

    /** setOffLine: colleagues and visitors gone for good at once; a visitor seen within 10 s gets time to return. */
    @Test
    public void leavingAndLoginElsewhere() throws Exception {
        // setOffLine needs a broadcaster; a created SocketService serves.
        dispatcher.setBroadcaster(Robolectric.buildService(SocketService.class).create().get());
        String back = VISITOR + "b";
        // back was online (status 1) at the current server time, so within 10 s.
        app.getVisitorStates().put("visitor_" + back + "_status", 1L);
        app.getVisitorStates().put("visitor_" + back + "_time", app.getServerTime());
        // With status 0, this visitor is not announced as leaving.
        app.getVisitorStates().put("visitor_" + VISITOR + "x_status", 0L);
        for (String id : new String[] {COLLEAGUE, VISITOR, back, VISITOR + "x"}) {
            dispatcher.setOffLine(new JSONObject().put("action", "friend").put("friendId", id).put("leaveType", id.equals(back) ? 1 : 2));
        }
        dispatcher.checkOnLineVisitorResult(new JSONObject().put("ids", VISITOR + "c," + VISITOR + "d"));
        // Ids from checkOnLineVisitorResult are split on commas and announced in order, after the
        // direct leaves.
        assertEquals(List.of(COLLEAGUE, VISITOR, VISITOR + "c", VISITOR + "d"), Live.sent(Region.VISITOR_LEAVE));
        // Instead of leaving, back is held under a visitorTimeout_ key with value 1.
        assertEquals(Long.valueOf(1), app.getVisitorStates().remove("visitorTimeout_" + back)); // its timer now finds it back

        new AppPrefs(app).setServerTime(100L);
        JSONObject same = new JSONObject().put("action", "sameUser").put("loginIp", "10.0.0.9");
        // put returns the same object, so the next call overwrites its localTime.
        dispatcher.setOffLine(same.put("localTime", 100L));
        dispatcher.setOffLine(same.put("localTime", 200L));
        // Only the notice whose localTime equals the stored server time 100 is announced.
        assertEquals(List.of("10.0.0.9"), Live.sent(Region.LOGIN_ELSEWHERE));
    }

    @Test
    public void webVisitorsShowWithTheMonitorRightOnTheChosenSites() throws Exception {
        JSONObject on = new JSONObject("{visitorId:w1,ip:'10.0.0.7',address:Shanghai,keyword:shoes,visitTime:'12:00',visitTimes:2,"
                + "pageViewTimes:5,visitUrl:'http://shop.example/',referrerUrl:'',browser:Chrome,platForm:Windows,siteId:1}");
        // With popedom "d2,d7" nothing shows. With "a2,a3" it shows only once site 1 is among
        // siteIds, whatever its position.
        me.setPopedom("d2,d7");
        dispatcher.webVisitorOnLine(on);
        me.setPopedom("a2,a3");
        app.setSiteIds("2");
        dispatcher.webVisitorOnLine(on);
        app.setSiteIds("2,1");
        dispatcher.webVisitorOnLine(on);
        dispatcher.webVisitorOffLine(on);

        List<Object> shown = Live.sent(Region.WEB_VISITOR_ONLINE);
        assertEquals(1, shown.size());
        DetailRecord r = (DetailRecord) shown.get(0);
        assertEquals("10.0.0.7 Shanghai shoes http://shop.example/ Chrome",
                r.getIp() + " " + r.getAddress() + " " + r.getKeyword() + " " + r.getVisitUrl() + " " + r.getBrowser());
        assertEquals("w1", ((DetailRecord) Live.sent(Region.WEB_VISITOR_OFFLINE).get(0)).getVisitorId());
    }

    @Test
    public void waitingVisitorAndAssistAnswers() throws Exception {
        app.addFriend(contact("W_" + VISITOR, "guest"));
        // A refusal toasts the server's reason and drops the waiting "W_" entry.
        dispatcher.receiveVisitorFailed(new JSONObject().put("friendId", VISITOR).put("reason", "taken"));
        assertEquals("taken", ShadowToast.getTextOfLatestToast());
        assertNull(app.getFriends().get("W_" + VISITOR));
        dispatcher.receiveVisitorSuccess(new JSONObject().put("friendId", VISITOR));
        // The second VISITOR_STATE event carries the "W_" key.
        assertEquals("W_" + VISITOR, ((StationRecord) Live.sent(Region.VISITOR_STATE).get(1)).getKey());

        app.setCurrentUser(contact(VISITOR, "guest"));
        new AppPrefs(app).setChating(true);
        // With the visitor's chat open, a colleague joining or leaving becomes a system message.
        dispatcher.addMultiChatSuccess(new JSONObject().put("visitorId", VISITOR).put("friendInfo", "Bob"));
        dispatcher.exitMultiChatSuccess(new JSONObject().put("visitorId", VISITOR).put("friendInfo", "Bob"));
        assertEquals(List.of("客服 [Bob] 加入该对话.", "客服 [Bob] 退出该对话."), Live.sent(Region.SYSTEM_MESSAGE));
        dispatcher.turnVisitorFailed(new JSONObject().put("message", "offline"));
        assertEquals("offline", ShadowToast.getTextOfLatestToast());
    }
}
