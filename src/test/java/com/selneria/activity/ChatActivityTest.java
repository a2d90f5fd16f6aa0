package com.selneria.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selneria.Live;
import com.selneria.R;
import com.selneria.bean.ChatMessage;
import com.selneria.bean.StationRecord;
import com.selneria.bean.TreeNode;
import com.selneria.jdbc.ChatHistoryDao;
import com.selneria.jdbc.PhraseDao;
import com.selneria.stub.StubServer;
import com.selneria.stub.StubVisitor;
import com.selneria.ui.PullDownListView;
import com.selneria.util.AppUtils;
import com.selneria.util.HashUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The chat with a visitor (ChatActivity) and the contact's info (InfoActivity). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private StubServer server;
    private MainApplication app;
    private StubVisitor visitor;
    private FriendListActivity contacts;
    private ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        // the message sounds play as on a device (Robolectric's MediaPlayer must know a source to create one)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Order matters: the server before the proxy-routed login, and connect after login because
        // it consumes the service intent login started.
        server = Live.start();
        Live.login("alice", "alice123");
        Live.connect();
        app = Live.app();
        // The visitor connects after alice's socket login and carries her user id as agentId. Its
        // screenSize and pageTitle are asserted later on the info screen.
        visitor = StubVisitor.connect(server.wsPort(), new JSONObject().put("name", "guest").put("siteId", 1)
                .put("screenSize", "1366x768").put("pageTitle", "Red shoes").put("agentId", server.userId("alice")));
    }

    @After
    public void tearDown() throws Exception {
        visitor.close();
        // The app's socket is closed before the server stops.
        app.getWebSocket().disconnect();
        server.stop();
    }

    /** Opens the contacts tab and taps the visitor in talk, as the agent does. */
    private void openChat() throws Exception {
        contacts = Live.open(FriendListActivity.class);
        // Until the app knows the visitor, the list has no child to tap.
        Live.until(() -> app.getFriendById(visitor.id()) != null);
        ExpandableListView list = contacts.findViewById(R.id.expandableListViewFriend);
        list.expandGroup(0);
        // Group 0, child 0 is the first visitor in talk; the click goes by flat list position.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // The chat is built from the intent the contacts screen started.
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
    }

    private ListAdapter rows() {
        return ((PullDownListView) chat.findViewById(R.id.listview)).getListView().getAdapter();
    }

    private String lastRow() {
        // Null when the chat has no rows yet.
        return rows().getCount() == 0 ? null : ((ChatMessage) rows().getItem(rows().getCount() - 1)).getMessage();
    }

    private void send(String text) {
        ((TextView) chat.findViewById(R.id.chat_editmessage)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
    }

    /** The item of the "more" panel with this label (photo, phrases, transfer, assist, end talk, clear). */
    private void more(String label) {
        AdapterView<?> grid = chat.findViewById(R.id.chat_other_button_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The grid items are maps keyed "ItemText". A label with no match throws with that
            // label.
            if (label.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemText"))) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(label);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the latest dialog's positive button (its click reaches the listener through the main looper). */
    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click reaches its listener through the looper, so it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the visitor was sent with setFriendMsg, once it arrives. */
    private JSONObject heard(String text) throws InterruptedException {
        JSONObject[] found = new JSONObject[1];
        Live.until(() -> visitor.received().stream().anyMatch(j -> "setFriendMsg".equals(j.optString("method"))
                && j.optString("message").contains(text) && (found[0] = j) != null));
        return found[0];
    }

    @Test
    public void talksWithTheVisitorShowsItsInfoAndEndsTheTalk() throws Exception {
        openChat();
        send("hello visitor");
        heard("hello visitor");

        visitor.say("hi agent");
        Live.until(() -> "hi agent".equals(lastRow()));
        visitor.say("my song.m4a"); // text that names a sound file: shown as text, a tap plays nothing
        Live.until(() -> "my song.m4a".equals(lastRow()));
        // Renders the last row into a fresh parent to get at its text view.
        TextView said = rows().getView(rows().getCount() - 1, null, new ListView(chat)).findViewById(R.id.tv_chatcontent);
        assertEquals("my song.m4a", said.getText().toString());
        said.performClick();
        visitor.typing("I want");
        TextView subName = chat.findViewById(R.id.chat_sub_name);
        TextView predicted = chat.findViewById(R.id.tv_predict_msg);
        // The typing state shows in the subtitle, and the predicted text shows beside it.
        Live.until(() -> "对方正在输入...".equals(subName.getText().toString()));
        Live.until(() -> "I want".equals(predicted.getText().toString()));
        Live.until(() -> "在线".equals(subName.getText().toString())); // the typing hint goes after 3 s

        ((AdapterView<?>) chat.findViewById(R.id.chat_emot_gv)).performItemClick(null, 3, 3);
        // Emoticon index 3 becomes emot_64_3.png under the server's web address.
        assertEquals("<img src='" + server.webServer() + "/assets/emot/blue/emot_64_3.png'/>",
                heard("emot_64_3").getString("message"));

        chat.findViewById(R.id.chat_info_btn).performClick();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView lines = info.findViewById(R.id.infoListview);
        // The info list loads later; it is complete at 11 lines, and indexes 1, 3, 5 and 6 are
        // checked.
        Live.until(() -> lines.getAdapter().getCount() == 11);
        assertEquals("IP:127.0.0.1", lines.getAdapter().getItem(1));
        assertEquals("浏览器:Chrome", lines.getAdapter().getItem(3));
        assertEquals("分辨率:1366x768", lines.getAdapter().getItem(5));
        assertEquals("页面标题:Red shoes", lines.getAdapter().getItem(6));
        // The title is taken as the second child of the back button's parent.
        View title = ((ViewGroup) info.findViewById(R.id.btn_info_back).getParent()).getChildAt(1);
        assertEquals("详细信息", ((TextView) title).getText().toString());

        more("结束对话");
        confirm();
        Live.until(() -> "guest已经离线！".equals(lastRow())); // the stub's setOffLine, through the contacts
        // The first deleteVisitorConn carries the visitor's id.
        assertEquals(visitor.id(), server.received("deleteVisitorConn").get(0).getString("friendId"));
    }

    @Test
    public void showsHistoryOlderHistoryOnPullAndClearsIt() throws Exception {
        ChatHistoryDao history = new ChatHistoryDao(app);
        // m0 to m24, stamped 25 s down to 1 s before server time, so m0 is the oldest.
        for (int i = 0; i < 25; i++) {
            ChatMessage m = new ChatMessage();
            m.setUserId(app.getSettings().getUserId());
            m.setFriendId(visitor.id());
            m.setMessage("m" + i);
            m.setTimestamp(app.getServerTime() - (25 - i) * 1000L);
            history.insertMessage(m);
        }
        openChat();
        // The first page holds the newest 20 rows, m5 to m24.
        assertEquals(20, rows().getCount());
        assertEquals("m5", ((ChatMessage) rows().getItem(0)).getMessage());

        PullDownListView pull = chat.findViewById(R.id.listview);
        // The list is put at its top and idled before the drag.
        pull.getListView().setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A drag from y=10 to y=600 and release, which loads the 5 older rows.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 600, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 600, 0));
        assertEquals(25, rows().getCount());
        assertEquals("m0", ((ChatMessage) rows().getItem(0)).getMessage());

        more("清空对话");
        confirm();
        assertEquals(0, rows().getCount());
        // Cleared in the database too, not only in the list.
        assertTrue(history.listMessages(app.getSettings(), app.getCurrentUser(), 20, Long.MAX_VALUE, 0L).isEmpty());
    }

    /** Lets the real clock run (the chat measures its bursts and recordings with it). */
    private static void waitMillis(long millis) throws InterruptedException {
        // Live.until also moves the looper clock; this waits on the real clock, which the chat's
        // timing reads.
        long from = System.currentTimeMillis();
        Live.until(() -> System.currentTimeMillis() - from >= millis);
    }

    @Test
    public void refusesWhenTooFastAndWhenNotConnected() throws Exception {
        openChat();
        // The burst starts after a second with no sends.
        waitMillis(1000);
        for (int i = 1; i <= 5; i++) {
            send("quick " + i); // the 5th within a second of the one before is the 4th in a row: refused
        }
        assertEquals("您说话太快，请休息一下！", ShadowToast.getTextOfLatestToast());
        // "quick 5" got no row.
        assertEquals("quick 4", lastRow());
        heard("quick 4");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // unblocked after 3 s
        waitMillis(1000);
        send("quick 6");
        heard("quick 6");
        // "quick 5" never reached the server either.
        assertTrue(server.received("sendMessage").stream().noneMatch(j -> j.optString("message").equals("quick 5")));

        app.getWebSocket().disconnect();
        // Sending waits until the app sees the socket down.
        Live.until(() -> !app.getWebSocket().isConnected());
        send("lost");
        assertEquals("消息发送失败,请检查网络是否正常.", ShadowToast.getTextOfLatestToast());
        // The failed send adds no row.
        assertEquals("quick 6", lastRow());
    }

    @Test
    public void sendsPhrasesFromTheDialogAndTheSuggestionsAfterASync() throws Exception {
        TreeNode old = new TreeNode(); // a phrase group kept from before (the dialog needs one to open)
        old.setMemberId(app.getSettings().getMemberId());
        old.setPhraseId(9);
        old.setParentId(0);
        old.setTitle("Old");
        new PhraseDao(app).insertPhrases(List.of(old));
        openChat();
        more("短语");
        AlertDialog phrases = dialog();
        confirm(); // 更新
        confirm(); // 确定
        // The sync answers asynchronously; its toast marks the end.
        Live.until(() -> "常用短语同步完毕.".equals(ShadowToast.getTextOfLatestToast()));
        // The first dialog closed after the sync.
        assertFalse(phrases.isShowing());

        more("短语");
        ExpandableListView list = dialog().findViewById(R.id.phrase_list_view);
        View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        // After the sync, group 0 is the stub's "Greetings".
        assertEquals("Greetings", ((TextView) group.findViewById(R.id.phrase_listview_group_name)).getText().toString());
        // Child 1 of group 0 is sent at once on a tap.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        heard("Welcome to Demo Shop!");

        AutoCompleteTextView input = chat.findViewById(R.id.chat_editmessage);
        input.setText("thank");
        // Suggestions are filtered asynchronously; one match for "thank" is expected.
        Live.until(() -> input.getAdapter().getCount() == 1);
        View row = input.getAdapter().getView(0, null, list);
        // The listener is called directly with the rendered row. It fills the input, and the send
        // button then sends it.
        input.getOnItemClickListener().onItemClick(null, row, 0, 0);
        chat.findViewById(R.id.chat_send).performClick();
        heard("Thank you for your visit.");
    }

    /** Bob, signed in to the socket elsewhere, to take part in the visitor's talk. */
    private WebSocketClient bob() throws Exception {
        WebSocketClient bob = Live.signIn(server, "bob", "bob123");
        // Two userConn messages: alice's and bob's.
        Live.until(() -> server.received("userConn").size() == 2);
        return bob;
    }

    /** Picks a colleague among those the latest dialog lists, and confirms. */
    private void pick(String name) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            // Matching "Name(" keeps "Bob" from matching a longer name that starts the same. Every
            // match is checked before the confirm.
            if (items[i].toString().startsWith(name + "(")) {
                shadowOf(dialog()).clickOnItem(i);
            }
        }
        confirm();
    }

    @Test
    public void assistsThenTransfersTheVisitor() throws Exception {
        WebSocketClient bob = bob();
        openChat();
        more("协助对话");
        pick("Bob");
        Live.until(() -> "客服 [Bob] 加入该对话.".equals(lastRow()));
        // userIds holds bob's id alone.
        assertEquals(server.userId("bob"), server.received("addToMultiChat").get(0).getString("userIds"));

        more("访客转接");
        pick("Carol"); // not signed in
        Live.until(() -> "该客服不在线,转接失败.".equals(ShadowToast.getTextOfLatestToast()));
        more("访客转接");
        pick("Bob");
        Live.until(() -> "访客已转接给 Bob.".equals(lastRow()));
        // Index 1: the first turnVisitor was the refused attempt for Carol.
        assertEquals(server.userId("bob"), server.received("turnVisitor").get(1).getString("friendId"));
        // the visitor leaves the agent's visitors in talk for the offline visitors
        ExpandableListView list = contacts.findViewById(R.id.expandableListViewFriend);
        // Group 0 (in talk) empties, and the visitor shows as child 0 of group 2.
        Live.until(() -> list.getExpandableListAdapter().getChildrenCount(0) == 0);
        assertEquals(visitor.id(), ((StationRecord) list.getExpandableListAdapter().getChild(2, 0)).getKey());
        bob.closeBlocking();
    }

    @Test
    public void uploadsAndSendsAnImageAndAVoiceMessage() throws Exception {
        openChat();
        more("照片");
        // The picker was started for a result, and that intent is answered below.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/media/1");
        // Three bytes serve as the picked image's content.
        shadowOf(chat.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Live.until(() -> server.received("sendBinaryData").size() == 1);
        String fileName = server.received("sendBinaryData").get(0).getString("fileName");
        // The row's tag ends in "'>", while the message sent ends in "'/>".
        assertEquals("<img src='" + server.webServer() + "/upload/files/" + fileName + "'>", lastRow());
        assertEquals("<img src='" + server.webServer() + "/upload/files/" + fileName + "'/>", heard(fileName).getString("message"));
        assertTrue(Files.exists(server.uploads().resolve(fileName)));

        chat.findViewById(R.id.chat_send).performClick(); // to voice input
        chat.findViewById(R.id.iv_sendMore).performClick(); // the panels open and close with no view focused
        chat.findViewById(R.id.iv_sendEmot).performClick();
        View record = chat.findViewById(R.id.chat_record);
        // Pressing starts a recording, and the chat names its file in audioFileName.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // the recorder writes no file under Robolectric: the sound is made here, under the name the chat gave it
        Field name = ChatActivity.class.getDeclaredField("audioFileName");
        name.setAccessible(true);
        String sound = (String) name.get(chat);
        byte[] voice = {9, 8, 7, 6};
        // The same path VoiceRecorder records to.
        Files.write(new File(AppUtils.getSdCardPath() + "/" + chat.getPackageName() + "/" + app.getSettings().getEp()
                + "/sounds/" + sound).toPath(), voice);
        waitMillis(1000); // held for a second at least
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        String seconds = lastRow().split("@@")[0];
        assertEquals(seconds + "@@" + sound, lastRow());
        JSONObject said = heard("soundUrl");
        assertEquals("sound", said.getString("msgType"));
        JSONObject body = new JSONObject(said.getString("message"));
        // soundLen equals the seconds shown in the row.
        assertEquals(Integer.parseInt(seconds), body.getInt("soundLen"));
        assertEquals(server.webServer() + "/upload/files/" + sound, body.getString("soundUrl"));
        // The uploaded file holds exactly the bytes written above.
        assertArrayEquals(voice, Files.readAllBytes(server.uploads().resolve(sound)));
    }
}
