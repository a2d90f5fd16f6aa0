package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selneria.Live;
import com.selneria.R;
import com.selneria.adapter.BuddyListAdapter;
import com.selneria.bean.Envelope;
import com.selneria.bean.Region;
import com.selneria.bean.StationRecord;
import com.selneria.jdbc.FriendDao;
import com.selneria.stub.StubServer;
import com.selneria.stub.StubVisitor;
import com.selneria.util.AppUtils;

import java.io.Serializable;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class FriendListActivityTest {

    private StubServer server;
    private MainApplication app;
    /**
     * Visitors and colleague clients opened by a test, closed in tearDown before the app's socket
     * and the server.
     */
    private final List<AutoCloseable> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Live.start();
        Live.login("alice", "alice123");
        Live.connect();
        app = Live.app();
        // the host's media player: Robolectric decodes no sound, so each one plays as an empty clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable c : open) {
            c.close();
        }
        app.getWebSocket().disconnect();
        server.stop();
    }

    private StubVisitor visitor(JSONObject fields) throws Exception {
        // Every visitor opens on site 1, the site these tests look at.
        StubVisitor v = StubVisitor.connect(server.wsPort(), fields.put("siteId", 1));
        open.add(v);
        return v;
    }

    /** A colleague signing in from their own client. */
    private WebSocketClient colleagueSignsIn(String account, String password) throws Exception {
        WebSocketClient c = Live.signIn(server, account, password);
        // closeBlocking waits for the close handshake, so tearDown does not stop the server while
        // a colleague's close is still in flight.
        open.add(c::closeBlocking);
        return c;
    }

    private static void tap(FriendListActivity screen, int group, int child) {
        ExpandableListView list = screen.findViewById(R.id.expandableListViewFriend);
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
    }

    private static FriendListActivity loaded() throws InterruptedException {
        FriendListActivity screen = Live.open(FriendListActivity.class);
        // Bob appearing in group 1 shows the colleague list has loaded; tests read the groups only
        // after that.
        Live.until(() -> names(screen, 1).contains("Bob"));
        return screen;
    }

    private static List<String> names(FriendListActivity screen, int group) {
        BuddyListAdapter a = (BuddyListAdapter) screen.listAdapter;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getChildrenCount(group); i++) {
            out.add(a.getChild(group, i).getTitle());
        }
        return out;
    }

    private static StationRecord child(FriendListActivity screen, int group, String title) {
        return ((BuddyListAdapter) screen.listAdapter).getChild(group, names(screen, group).indexOf(title));
    }

    /** The row's state line, as the list shows it. */
    private static String trends(FriendListActivity screen, int group, String title) {
        // A null convertView and parent inflate a fresh row, so the text read is what the adapter
        // sets now.
        View row = ((BuddyListAdapter) screen.listAdapter).getChildView(group, names(screen, group).indexOf(title), false, null, null);
        return ((TextView) row.findViewById(R.id.buddy_listview_child_trends)).getText().toString();
    }

    /** The group's header, "online/all", as the list shows it. */
    private static String header(FriendListActivity screen, int group) {
        View row = ((BuddyListAdapter) screen.listAdapter).getGroupView(group, false, null, null);
        return ((TextView) row.findViewById(R.id.buddy_listview_group_num)).getText().toString();
    }

    @Test
    public void showsTheGroupsMovesContactsAndOpensTheChat() throws Exception {
        StubVisitor guest = visitor(new JSONObject().put("name", "guest").put("agentId", server.userId("alice")));
        FriendListActivity screen = loaded();
        assertEquals(List.of("guest"), names(screen, 0));
        assertEquals(List.of("Bob", "Carol", "Selneria Demo Co."), names(screen, 1));
        assertEquals(0, names(screen, 2).size());
        // Group headers read online/all: one visitor, online. The empty offline group shows "0/0".
        assertEquals("1/1", header(screen, 0));
        assertEquals("0/0", header(screen, 2));
        // Colleague state 0 before Bob signs in, 1 while his client is connected, 5 after it
        // closes.
        assertEquals(Integer.valueOf(0), child(screen, 1, "Bob").getUserStateType());

        WebSocketClient bob = colleagueSignsIn("bob", "bob123");
        Live.until(() -> child(screen, 1, "Bob").getUserStateType() == 1);
        assertTrue(trends(screen, 1, "Bob").startsWith("[在线]"));
        bob.closeBlocking();
        Live.until(() -> child(screen, 1, "Bob").getUserStateType() == 5);
        assertTrue(trends(screen, 1, "Bob").startsWith("[离线]"));

        guest.close();
        Live.until(() -> names(screen, 2).contains("guest"));
        assertEquals(0, names(screen, 0).size());
        // A visitor returning with its earlier id goes back to group 0 and leaves the offline
        // group empty.
        visitor(new JSONObject().put("id", guest.id()));  // back on the site, to the talk it had
        Live.until(() -> names(screen, 0).contains("guest"));
        assertEquals(0, names(screen, 2).size());

        tap(screen, 1, names(screen, 1).indexOf("Bob"));
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Opening a colleague's chat makes that colleague the app's current user.
        assertEquals(server.userId("bob"), app.getCurrentUser().getKey());
    }

    @Test
    public void ownStateIsChosenSentAndFollowed() throws Exception {
        FriendListActivity screen = loaded();
        Button state = screen.findViewById(R.id.btn_user_state);
        assertEquals("在线", state.getText().toString());
        state.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the choice is sent as userStateType 3, shown as "忙碌".
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Live.until(() -> server.received("setUserState").size() == 1);
        assertEquals(3, server.received("setUserState").get(0).getInt("userStateType"));
        assertEquals("忙碌", state.getText().toString());
        assertEquals(Integer.valueOf(3), app.getSettings().getUserStateType());

        server.setState("alice", 4);  // changed elsewhere: setMeStateType
        Live.until(() -> "离开".equals(state.getText().toString()));
    }

    @Test
    public void pullToRefreshAsksTheFriendListAgain() throws Exception {
        FriendListActivity screen = loaded();
        StationRecord before = child(screen, 1, "Bob");
        RefreshExpandableListView list = screen.findViewById(R.id.expandableListViewFriend);
        // The events are passed to onTouchEvent directly. The moves run from y 40 to 1000 in steps
        // of 30, 33 in all.
        long t = SystemClock.uptimeMillis();  // a finger pulling the list down from its top, and letting go
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 40; y <= 1000; y += 30) {
            list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
        // Compared by identity: the reload puts new records in place of the ones shown before.
        Live.until(() -> child(screen, 1, "Bob") != before);
        // Exactly one request, so opening the screen sent none and this one came from the pull.
        assertEquals(1, server.received("getFriendList").size());
        assertEquals(3, names(screen, 1).size());
    }

    @Test
    public void waitingVisitorIsTakenFromTheQueue() throws Exception {
        FriendListActivity screen = loaded();
        StubVisitor wanderer = visitor(new JSONObject().put("name", "wanderer"));
        // With no agentId and a first message, the visitor waits in the queue rather than in a
        // talk of its own.
        wanderer.say("anyone there?");
        Live.until(() -> names(screen, 0).contains("wanderer"));
        assertEquals("待咨询访客", ((BuddyListAdapter) screen.listAdapter).getGroup(0).getTitle());
        // A waiting visitor counts toward the total but not as online.
        assertEquals("0/1", header(screen, 0));

        tap(screen, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Live.until(() -> names(screen, 0).isEmpty() && names(screen, 1).contains("wanderer"));
        // Accepting sends receiveVisitor with the waiting visitor's id as friendId.
        assertEquals(wanderer.id(), server.received("receiveVisitor").get(0).getString("friendId"));

        Live.broadcast(Region.CHECK_ONLINE_VISITORS, "");  // the heartbeat's check of the visitors in talk
        Live.until(() -> server.received("checkOnLineVisitor").size() == 1);
        // ids names the visitors in talk; here that is only the one just taken.
        assertEquals(wanderer.id(), server.received("checkOnLineVisitor").get(0).getString("ids"));
    }

    @Test
    public void clearingOfflineVisitorsEmptiesThatGroup() throws Exception {
        // Stored before the screen opens, so the offline group is filled from the database.
        // memberId ties the row to the signed-in member.
        StationRecord gone = new StationRecord();
        gone.setKey("visitor00000000000000000000000000000001");
        gone.setTitle("yesterday");
        gone.setUserStateType(5);
        gone.setMemberId(app.getSettings().getMemberId());
        new FriendDao(app).replaceFriend(gone);
        FriendListActivity screen = loaded();
        assertEquals(List.of("yesterday"), names(screen, 2));

        Live.broadcast(Region.CLEAR_VISITORS, null);  // as the settings' "clear offline visitors" does
        Live.until(() -> names(screen, 2).isEmpty());
        assertFalse(app.getFriends().containsKey(gone.getKey()));
        // Each cleared visitor's key is broadcast as removed.
        assertEquals(List.of(gone.getKey()), Live.sent(Region.VISITOR_REMOVED));
    }

    @Test
    public void companyChatStaysWithTheColleagues() throws Exception {
        FriendListActivity screen = loaded();
        WebSocketClient bob = colleagueSignsIn("bob", "bob123");
        Live.until(() -> child(screen, 1, "Bob").getUserStateType() == 1);
        // COM_1 is the company group chat. A message there must not put a visitor row in group 0.
        bob.send(new JSONObject().put("method", "sendMessage").put("friendId", "COM_1").put("message", "hi all").toString());
        Live.until(() -> !Live.sent(Region.SESSION_UPDATE).isEmpty());
        assertEquals(0, names(screen, 0).size());
        assertTrue(names(screen, 1).contains("Selneria Demo Co."));
    }

    @Test
    public void stateTextsAndIcons() {
        // The second argument tells the agent's own view (1) from others' view (0). State 5 reads
        // "隐身" to the agent and "离线" to others.
        assertEquals("隐身", AppUtils.getStatusText(5, 1));  // the agent's own choice
        assertEquals("离线", AppUtils.getStatusText(5, 0));  // how others see it
        assertEquals("忙碌", AppUtils.getStatusText(3, 0));
        assertEquals(R.drawable.leave, AppUtils.getStatusIcon(4));
        String colleague = "0123456789abcdef0123456789abcdef";
        // The first argument picks the female (0) or male (1) icons for a 32-character key. A "W_"
        // prefix or a trailing "v" gives the visitor icons instead, and "COM_1" the group icon.
        assertEquals(R.drawable.female_busy, AppUtils.getUserIcon(0, 3, colleague));
        assertEquals(R.drawable.male_fln, AppUtils.getUserIcon(1, 5, colleague));
        assertEquals(R.drawable.visitor_on, AppUtils.getUserIcon(1, 1, "W_" + colleague));
        assertEquals(R.drawable.visitor_off, AppUtils.getUserIcon(1, 5, colleague + "v"));
        assertEquals(R.drawable.group, AppUtils.getUserIcon(1, 1, "COM_1"));
    }
}
