package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selneria.Live;
import com.selneria.R;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.Envelope;
import com.selneria.bean.Region;
import com.selneria.bean.StationRecord;
import com.selneria.jdbc.FriendDao;
import com.selneria.jdbc.UserDetailDao;
import com.selneria.stub.StubServer;
import com.selneria.stub.StubVisitor;
import com.selneria.util.DatabaseHelper;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The settings tab (SettingActivity) and its inner pages (SettingInnerActivity). */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private StubServer server;
    private MainApplication app;
    private MainTabActivity tabs;

    @Before
    public void setUp() throws Exception {
        // Each test signs in itself because the account differs between tests.
        server = Live.start();
    }

    /** Logs in, connects and opens the settings tab inside the main tabs, its host. */
    private SettingActivity signIn(String account) throws Exception {
        // The stub's passwords are the account name followed by "123".
        Intent main = Live.login(account, account + "123");
        Live.connect();
        app = Live.app();
        tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
        SettingActivity set = Live.open(SettingActivity.class);
        shadowOf(set).setParent(tabs); // a tab's parent is the TabActivity (Robolectric does not embed tabs)
        return set;
    }

    @After
    public void tearDown() throws Exception {
        app.getWebSocket().disconnect();
        server.stop();
    }

    /** The flag is the same on the server (its key), in USERS_DETAIL (its column) and in the profile. */
    private void assertFlag(int expected, String key, String column, Integer inProfile) throws Exception {
        // This reads the first agent, so assertFlag only holds for alice.
        JSONObject a = server.data().getJSONArray("agents").getJSONObject(0); // alice
        assertEquals(expected, a.getJSONObject("settings").getInt(key));
        assertEquals(Integer.valueOf(expected), new UserDetailDao(app).getIntField(column));
        assertEquals(Integer.valueOf(expected), inProfile);
    }

    private void waitPost(String path) throws InterruptedException {
        // This only waits until a request to the path arrives; its body is not checked.
        Live.until(() -> !server.received(path).isEmpty());
    }

    private static String dialogMessage() throws InterruptedException {
        Live.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Only the first call in a test really waits; a later call reads whichever dialog is
        // newest at that moment.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The inner page that a row of the settings screen opens. */
    private SettingInnerActivity page(SettingActivity set, int row) {
        set.findViewById(row).performClick();
        Intent next = shadowOf(set).getNextStartedActivity();
        assertEquals(SettingInnerActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric records a started activity without launching it, so the page is built from
        // the recorded intent.
        return Robolectric.buildActivity(SettingInnerActivity.class, next).setup().get();
    }

    /** Toggles the switch of a row of a switch page and waits for its post. */
    private void toggle(SettingInnerActivity page, int list, int row, String path) throws InterruptedException {
        ListView view = (ListView) page.findViewById(list);
        // Without laying out the rows, getChildAt returns null.
        shadowOf(view).populateItems();
        view.getChildAt(row).findViewById(R.id.btn_switch).performClick();
        waitPost(path);
    }

    private long rows(String table) {
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, table);
        // A new helper is opened and closed on each call, so rows always sees committed data.
        db.close();
        return n;
    }

    @Test
    public void switchesPostTheirUpdateAndStoreTheFlag() throws Exception {
        // VIP must be set before login so the profile fetched at login carries it; the
        // mobile-message switch needs it.
        server.setVip("alice");
        SettingActivity set = signIn("alice");
        set.findViewById(R.id.notice_switchbtn).performClick();   // on -> off
        set.findViewById(R.id.molest_switchbtn).performClick();   // off -> on
        set.findViewById(R.id.mobilemsg_switchbtn).performClick(); // off -> on (VIP)
        waitPost("/mobile/updateNoticeIf.800");
        waitPost("/mobile/updateMolestIf.800");
        waitPost("/mobile/updateMobileMsg.800");

        // notice goes from 1 to 0; molest and mobile messages go from 0 to 1.
        assertFlag(0, "noticeIf", "noticeIf", app.getSettings().getNoticeIf());
        assertFlag(1, "molestIf", "molestIf", app.getSettings().getMolestIf());
        assertFlag(1, "mobileMsg", "mobileMsg", app.getSettings().getMobileMsg());
    }

    @Test
    public void freeUserIsRefusedMobileMessagesAndSoundSync() throws Exception {
        SettingActivity set = signIn("bob");
        set.findViewById(R.id.mobilemsg_switchbtn).performClick();
        assertTrue(dialogMessage().contains("免费用户"));
        // After the refusal the flag stays 0, both in USERS_DETAIL and in the profile.
        assertEquals(Integer.valueOf(0), new UserDetailDao(app).getIntField("mobileMsg"));
        assertEquals(Integer.valueOf(0), app.getSettings().getMobileMsg());

        SettingInnerActivity sounds = page(set, R.id.ll_soundTs);
        sounds.findViewById(R.id.btn_sync_sound).performClick();
        assertTrue(dialogMessage().contains("免费用户无权限"));
        // Both refusals are decided in the app, so no request reaches the server.
        assertTrue(server.received("/mobile/updateMobileMsg.800").isEmpty());
        assertTrue(server.received("/mobile/syncSounds.800").isEmpty());
    }

    @Test
    public void logOutReturnsToLogin() throws Exception {
        SettingActivity set = signIn("alice");
        Intent hb = new Intent("android.intent.action.HB_BROADCAST");
        // This first proves the heartbeat receiver is registered, so its later absence shows that
        // logout removed it.
        assertTrue(shadowOf(app).hasReceiverForIntent(hb));
        set.findViewById(R.id.seting_logout).performClick();
        confirm();

        assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tabs.isFinishing()); // CLOSE_CONNECT
        assertEquals(SocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(new AppPrefs(app).getLoginIf());
        assertNull(new UserDetailDao(app).getFullUser());
        assertFalse(shadowOf(app).hasReceiverForIntent(hb)); // the service's heartbeat receiver
        assertFalse(app.getWebSocket().isConnected());
    }

    @Test
    public void exitEndsTheApp() throws Exception {
        SettingActivity set = signIn("alice");
        set.findViewById(R.id.app_logout_btn).performClick();
        confirm();

        assertTrue(set.isFinishing());
        assertTrue(tabs.isFinishing());
        assertEquals(SocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(new AppPrefs(app).getLoginIf());
        // Exit also ends the process, not only the activities.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void updateCheckAnswersCurrentNewerAndFailure() throws Exception {
        SettingActivity set = signIn("alice");
        set.findViewById(R.id.ll_checkupdate).performClick();
        Live.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The stub's version equals the app's, so the check only shows a toast.
        assertEquals("当前已是最新版本 V1.0", ShadowToast.getTextOfLatestToast());

        // A newer version on the stub makes the check show a dialog instead.
        server.data().getJSONObject("version").put("version", "1.1");
        set.findViewById(R.id.ll_checkupdate).performClick();
        assertTrue(dialogMessage().startsWith("发现新版本 V1.1"));

        server.stop();
        set.findViewById(R.id.ll_checkupdate).performClick();
        Live.until(() -> "检查更新失败,请检查网络是否正常.".equals(ShadowToast.getTextOfLatestToast()));
        // The server was stopped to force the failure.
        server = Live.start(); // for tearDown
    }

    @Test
    public void clearChatHistoryAndOfflineVisitorsEmptyTheirData() throws Exception {
        SettingActivity set = signIn("alice");
        StubVisitor visitor = StubVisitor.connect(server.wsPort(),
                new JSONObject().put("name", "Ann").put("agentId", server.userId("alice")));
        FriendDao friends = new FriendDao(app);
        for (String id : new String[]{visitor.id(), server.userId("bob")}) { // as the contacts tab keeps them
            app.addFriend(contact(id));
            // Each contact is kept both in memory and in the FRIEND table.
            friends.replaceFriend(contact(id));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the message sound plays
        visitor.say("hello there");
        // One message writes both the history and the session.
        Live.until(() -> rows("CHATHISTORY") > 0 && rows("SESSION") > 0);
        visitor.close();
        Live.until(() -> !Live.sent(Region.WEB_VISITOR_OFFLINE).isEmpty()); // its leaving is told before the clearing
        // Sounds live in a per-account folder on external storage. The file is created so its
        // deletion can be seen.
        File sound = new File(Environment.getExternalStorageDirectory(), "com.selneria/alice/sounds/v1.amr");
        sound.getParentFile().mkdirs();
        assertTrue(sound.createNewFile());

        set.findViewById(R.id.ll_setting_clean_chathistory).performClick();
        confirm();
        assertFalse(sound.exists());
        // Clearing deletes the files but keeps the folder.
        assertTrue(sound.getParentFile().isDirectory());
        assertEquals(0L, rows("CHATHISTORY"));
        assertEquals(0L, rows("SESSION"));
        assertEquals("聊天记录已清空!", ShadowToast.getTextOfLatestToast());

        set.findViewById(R.id.ll_setting_clean_offlinevisitor).performClick();
        confirm();
        assertNull(friends.findFriend(visitor.id(), app.getSettings().getMemberId()));
        assertEquals(1L, rows("FRIEND")); // the colleague stays
        // The last broadcast sent is the one the contacts react to.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Region.CLEAR_VISITORS, ((Envelope) sent.getSerializableExtra("message")).getRegion());
    }

    private StationRecord contact(String id) {
        StationRecord r = new StationRecord();
        r.setKey(id);
        // The title is the first six characters, so ids shorter than six characters would throw.
        r.setTitle(id.substring(0, 6));
        r.setMemberId(app.getSettings().getMemberId());
        r.setUserStateType(5);
        r.setSex(1);
        return r;
    }

    @Test
    public void aboutVipHelpAndFeedbackPagesShowAndSend() throws Exception {
        SettingActivity set = signIn("alice");
        SettingInnerActivity about = page(set, R.id.ll_setting_about);
        assertEquals(View.VISIBLE, about.findViewById(R.id.ll_about).getVisibility());
        assertEquals("版本:V1.0", ((TextView) about.findViewById(R.id.setting_about_version)).getText().toString());

        SettingInnerActivity vip = page(set, R.id.ll_setting_vip);
        ListView help = (ListView) vip.findViewById(R.id.vipHelpListview);
        shadowOf(help).populateItems();
        assertEquals(9, help.getAdapter().getCount());
        assertEquals("1.浏览访客监控", ((TextView) help.getChildAt(0).findViewById(R.id.help_title_tv)).getText().toString());

        SettingInnerActivity feedback = page(set, R.id.ll_setting_feedback);
        feedback.findViewById(R.id.btn_feedback_submit).performClick(); // empty: nothing sent
        ((EditText) feedback.findViewById(R.id.tv_feedback_content)).setText("Please add dark mode");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        Live.until(() -> !server.received("sendFeedBack").isEmpty());
        // Exactly one request shows that the empty submit sent nothing.
        assertEquals(1, server.received("sendFeedBack").size());
        assertEquals("Please add dark mode", server.received("sendFeedBack").get(0).getString("message"));
        // After sending, the page returns to the main tabs.
        assertEquals(MainTabActivity.class.getName(), shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soundVibrateAndMonitorPagesPostTheirUpdateAndStoreTheFlag() throws Exception {
        SettingActivity set = signIn("alice");
        // The row indexes pick the switch rows. Each flag goes from 1 to 0.
        toggle(page(set, R.id.ll_soundTs), R.id.soundListview, 4, "/mobile/updateVlsIf.800");
        toggle(page(set, R.id.ll_vibrateTs), R.id.vibrateListview, 1, "/mobile/updateFmvIf.800");
        toggle(page(set, R.id.ll_visitor_monitor), R.id.monitorVisitorListview, 1, "/mobile/updateMonitorG.800");

        assertFlag(0, "vlsIf", "vlsIf", app.getSettings().getVlsIf());
        assertFlag(0, "fmvIf", "fmvIf", app.getSettings().getFmvIf());
        // The server key and the column name differ for this flag.
        assertFlag(0, "mvG", "monitorVisitorG", app.getSettings().getMonitorVisitorG());
    }

    @Test
    public void soundSyncStoresTheAnswerAndDownloadsTheSounds() throws Exception {
        server.setVip("alice");
        SettingActivity set = signIn("alice");
        page(set, R.id.ll_soundTs).findViewById(R.id.btn_sync_sound).performClick();
        assertTrue(dialogMessage().contains("自定义声音同步成功"));

        File dir = new File(Environment.getExternalStorageDirectory(), "com.selneria/alice");
        // The sync waits for the whole length, so a file still being written does not pass.
        Live.until(() -> new File(dir, "visitor_msg.wav").length() == 844 && new File(dir, "visitor_on.wav").length() == 844);
        UserDetailDao dao = new UserDetailDao(app);
        assertEquals("/visitor_msg.wav", dao.getStringField("mvmsUrl"));
        assertEquals(Integer.valueOf(1), dao.getIntField("mvosIf"));
        assertEquals(Integer.valueOf(0), dao.getIntField("mfmsIf"));
        // The answer is stored in USERS_DETAIL and in the profile alike.
        assertEquals("/visitor_on.wav", app.getSettings().getMvosUrl());
        assertEquals(Integer.valueOf(1), app.getSettings().getMvmsIf());
    }

    @Test
    public void soundSyncAnswerWithoutTheSoundKeysClosesTheWaitDialog() throws Exception {
        server.setVip("alice");
        SettingActivity set = signIn("alice");
        AppPrefs prefs = new AppPrefs(app);
        // The appended "?u=" turns the rest of the sync path into a query value, so the request
        // lands on getTodayCount.
        prefs.setWebServer(prefs.getWebServer() + "/mobile/getTodayCount.800?u="); // an answer that lacks the sound keys
        page(set, R.id.ll_soundTs).findViewById(R.id.btn_sync_sound).performClick();
        // The wait dialog shows at once and must close even when the answer lacks the sound keys.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Live.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.received("/mobile/getTodayCount.800").size());
    }
}
