package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.selneria.bean.ChatMessage;
import com.selneria.bean.NamedItem;
import com.selneria.bean.StationRecord;
import com.selneria.bean.UserProfile;
import com.selneria.jdbc.ChatHistoryDao;
import com.selneria.jdbc.SessionDao;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: a received chat message lands in history and sessions and counts as unread. */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {

    private static final String COLLEAGUE = "0123456789abcdef0123456789abcdef";

    private MainApplication app;
    private UserProfile me;
    private MessageDispatcher dispatcher;

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        me = new UserProfile();
        me.setUserId(7);
        me.setEmail("agent1");
        app.setSettings(me);
        dispatcher = new MessageDispatcher();
        dispatcher.setService(app);
        dispatcher.setMe(me);
    }

    private StationRecord colleague() {
        StationRecord friend = new StationRecord();
        friend.setKey(COLLEAGUE);
        friend.setTitle("Li");
        friend.setGroupId(1);
        friend.setCode(1);
        return friend;
    }

    @Test
    public void friendMessageIsStoredAndCountedUnread() throws Exception {
        app.addFriend(colleague());
        dispatcher.setFriendMsg(new JSONObject().put("friendId", COLLEAGUE).put("message", "hello"));
        dispatcher.setFriendMsg(new JSONObject().put("friendId", COLLEAGUE).put("message", "again"));

        StationRecord friend = colleague();
        List<ChatMessage> history = new ChatHistoryDao(app).listMessages(me, friend, 10, Long.MAX_VALUE, 0L);
        assertEquals(2, history.size());
        assertEquals("again", history.get(0).getMessage());

        SessionDao sessionDao = new SessionDao(app);
        assertEquals(Integer.valueOf(2), sessionDao.getUnreadCount(7, COLLEAGUE));
        NamedItem session = sessionDao.listSessions(7).getFirst();
        assertEquals("Li", session.getExtra());
        assertEquals("again", session.getLabel());
    }

    @Test
    public void messageFromUnknownVisitorWaitsForItsDetails() throws Exception {
        String visitor = COLLEAGUE + "-v1";
        dispatcher.setFriendMsg(new JSONObject().put("friendId", visitor).put("message", "hi"));

        assertTrue(app.jsonCache.containsKey(visitor));
        assertTrue(new SessionDao(app).listSessions(7).isEmpty());
    }

    @Test
    public void openChatDoesNotCountUnread() throws Exception {
        app.addFriend(colleague());
        app.setCurrentUser(colleague());
        new com.selneria.bean.AppPrefs(app).setChating(true);
        dispatcher.setFriendMsg(new JSONObject().put("friendId", COLLEAGUE).put("message", "seen"));

        assertEquals(Integer.valueOf(0), new SessionDao(app).getUnreadCount(7, COLLEAGUE));
        assertFalse(new SessionDao(app).listSessions(7).isEmpty());
    }
}
