package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selneria.Live;
import com.selneria.R;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.Envelope;
import com.selneria.bean.NamedItem;
import com.selneria.bean.Region;
import com.selneria.bean.StationRecord;
import com.selneria.jdbc.SessionDao;
import com.selneria.stub.StubServer;
import com.selneria.stub.StubVisitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The sessions tab, the recent conversations. */
@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

    private StubServer server;
    private MainApplication app;
    private StubVisitor visitor;

    @Before
    public void setUp() throws Exception {
        server = Live.start();
        // Without media info for its source, the shadow player cannot play the incoming-message
        // sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Live.login("alice", "alice123");
        Live.connect();
        app = Live.app();
    }

    @After
    public void tearDown() throws Exception {
        // A test may already have closed the visitor and set the field to null.
        if (visitor != null) {
            visitor.close();
        }
        app.getWebSocket().disconnect();
        server.stop();
    }

    /** The row's text views: name, message, unread count (null when hidden). */
    private static String[] row(SessionActivity sessions, int position) {
        ListView list = (ListView) sessions.findViewById(R.id.sessionListview);
        // A null convertView builds a fresh row from the adapter's current data rather than
        // reusing what is on screen.
        View row = list.getAdapter().getView(position, null, list);
        TextView unread = (TextView) row.findViewById(R.id.recent_new_num);
        return new String[]{((TextView) row.findViewById(R.id.recent_name)).getText().toString(),
                ((TextView) row.findViewById(R.id.recent_msg)).getText().toString(),
                unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : null};
    }

    private static int count(SessionActivity sessions) {
        return ((ListView) sessions.findViewById(R.id.sessionListview)).getAdapter().getCount();
    }

    private static NamedItem item(SessionActivity sessions, int position) {
        return (NamedItem) ((ListView) sessions.findViewById(R.id.sessionListview)).getAdapter().getItem(position);
    }

    private void talkingVisitor() throws Exception {
        // The agentId ties the visitor to alice, so its messages reach this session.
        visitor = StubVisitor.connect(server.wsPort(), new JSONObject().put("name", "guest")
                .put("siteId", 1).put("agentId", server.userId("alice")));
    }

    private static void tap(SessionActivity sessions, int position) {
        ListView list = (ListView) sessions.findViewById(R.id.sessionListview);
        // The position is passed as both the position and the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void store(SessionDao dao, String id, String name, long time, int count, int member) {
        NamedItem s = new NamedItem();
        s.setFriendId(id);
        s.setUserName(name);
        s.setMsg("bye");
        s.setTimestamp(time);
        s.setMsgNum(count);
        s.setIcon(R.drawable.visitor_on);
        s.setMsgType(0);
        // The member id decides whose session list the row belongs to.
        s.setMemberId(member);
        dao.insertSession(s);
    }

    @Test
    public void conversationsFollowMessagesAndATapOpensTheChat() throws Exception {
        Live.open(FriendListActivity.class); // the tab the main tabs open on: it learns the visitors in talk
        SessionActivity sessions = Live.open(SessionActivity.class);
        assertEquals(View.VISIBLE, sessions.findViewById(R.id.tv_no_session).getVisibility());

        talkingVisitor();
        visitor.say("hello");
        Live.until(() -> count(sessions) == 1); // its first words make the app ask who it is
        visitor.say("are you there?");
        // The second message keeps one row per visitor and raises its unread count to 2.
        Live.until(() -> count(sessions) == 1 && "2".equals(row(sessions, 0)[2]));
        assertEquals("guest", row(sessions, 0)[0]);
        assertEquals("are you there?", row(sessions, 0)[1]);
        assertEquals(View.GONE, sessions.findViewById(R.id.tv_no_session).getVisibility());

        tap(sessions, 0);
        Intent open = shadowOf(sessions).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // Tapping makes the row's contact the current user before the chat starts.
        assertEquals(visitor.id(), app.getCurrentUser().getKey());

        // the chat opens (its messages read) and the agent answers in it
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Opening the chat reads its messages, so the unread badge hides.
        Live.until(() -> row(sessions, 0)[2] == null);
        ((EditText) chat.findViewById(R.id.chat_editmessage)).setText("Yes, how can I help?");
        chat.findViewById(R.id.chat_send).performClick();
        Live.until(() -> "Yes, how can I help?".equals(row(sessions, 0)[1]));
        // The reply travels over the socket to the visitor as setFriendMsg.
        assertEquals("Yes, how can I help?", visitor.await("setFriendMsg", 5000).getString("message"));
    }

    @Test
    public void aLeavingVisitorDimsAndClearedVisitorsLeaveTheList() throws Exception {
        Live.open(FriendListActivity.class);
        SessionActivity sessions = Live.open(SessionActivity.class);
        talkingVisitor();
        visitor.say("hello");
        Live.until(() -> count(sessions) == 1);
        assertEquals(R.drawable.visitor_on, (int) item(sessions, 0).getIcon());

        visitor.close();
        visitor = null;
        // A visitor that goes offline keeps its row but changes icon.
        Live.until(() -> item(sessions, 0).getIcon() == R.drawable.visitor_off);
        // what the settings' "clear offline visitors" sends; the contacts answer with VISITOR_REMOVED
        app.sendBroadcast(new Intent("com.selneria.message").putExtra("message", new Envelope(Region.CLEAR_VISITORS)));
        Live.until(() -> count(sessions) == 0);
        assertEquals(View.VISIBLE, sessions.findViewById(R.id.tv_no_session).getVisibility());
        // Clearing empties the stored sessions too, not only the list.
        assertTrue(new SessionDao(app).listSessions(app.getSettings().getMemberId()).isEmpty());
    }

    @Test
    public void newestFirstIconsFromTheContactListAndAForgottenContactStillOpens() throws Exception {
        int me = app.getSettings().getMemberId();
        String bob = server.userId("bob");
        // This id is known to neither the server nor the contact list.
        String gone = "visitor0123456789abcdef0123456789abcdef";
        SessionDao dao = new SessionDao(app);
        store(dao, bob, "Bob", 2000L, 0, me);
        store(dao, gone, "old guest", 3000L, 2, me);
        store(dao, bob, "Bob", 4000L, 1, me + 1); // another agent's

        SessionActivity sessions = Live.open(SessionActivity.class);
        // Only this agent's rows are listed, even though the other agent's row is newer.
        assertEquals(2, count(sessions));
        // Rows are newest first: 3000 comes before 2000.
        assertEquals("old guest", row(sessions, 0)[0]);
        assertEquals("2", row(sessions, 0)[2]);
        assertEquals("Bob", row(sessions, 1)[0]);
        assertEquals(null, row(sessions, 1)[2]); // none unread

        Live.open(FriendListActivity.class); // friendList.800: Bob is offline (FRIEND_UPDATE)
        // The icon is refreshed from the contact list's update, not from the stored row.
        Live.until(() -> item(sessions, 1).getIcon() == R.drawable.male_fln);

        tap(sessions, 0);
        assertEquals(ChatActivity.class.getName(), shadowOf(sessions).getNextStartedActivity().getComponent().getClassName());
        StationRecord contact = app.getCurrentUser();
        assertEquals(gone, contact.getKey());
        assertEquals("old guest", contact.getTitle());
        // A contact missing from the list is rebuilt from the session row alone.
        assertEquals(Integer.valueOf(5), contact.getUserStateType());
        assertTrue(new AppPrefs(app).getSessionToChatIf());
    }
}
