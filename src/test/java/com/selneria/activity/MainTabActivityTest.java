package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.selneria.Live;
import com.selneria.R;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.Envelope;
import com.selneria.bean.Region;
import com.selneria.jdbc.PhraseDao;
import com.selneria.jdbc.SiteDao;
import com.selneria.stub.StubServer;
import com.selneria.stub.StubVisitor;
import com.selneria.util.UpdateChecker;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The main tabs, their badges, and what they load and send. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    private StubServer server;
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        server = Live.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the placeholder sounds
    }

    @After
    public void tearDown() throws Exception {
        Live.app().getWebSocket().disconnect();
        server.stop();
    }

    private MainTabActivity logIn(String account, String password, boolean open) throws Exception {
        Live.login(account, password);
        Live.connect();
        app = Live.app();
        return open ? Live.open(MainTabActivity.class) : null;
    }

    /** Presses a tab's button; the intent of what the tab shows (Robolectric's tab host starts nothing). */
    private static Intent tab(MainTabActivity main, int button) {
        main.findViewById(button).performClick();
        return shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
    }

    private static NotificationManager notices(Context app) {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void tabsOpenTheirScreensAndBadgesFollowTheServer() throws Exception {
        server.setVip("alice"); // the monitor's badge is the paid tier's
        MainTabActivity main = logIn("alice", "alice123", true);
        int[] buttons = {R.id.tab_session, R.id.tab_monitor, R.id.tab_data, R.id.tab_set, R.id.tab_friend};
        Class<?>[] screens = {SessionActivity.class, VisitorMonitorActivity.class, DataActivity.class,
                SettingActivity.class, FriendListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(screens[i].getName(), tab(main, buttons[i]).getComponent().getClassName());
        }
        // Built by hand from the tabs' intents, since nothing else starts them. Their receivers
        // are among those checked at the end of this test.
        Robolectric.buildActivity(VisitorMonitorActivity.class, tab(main, R.id.tab_monitor)).setup();
        Robolectric.buildActivity(FriendListActivity.class, tab(main, R.id.tab_friend)).setup();

        // One visitor on site 1 saying one thing should raise both badges to 1.
        StubVisitor visitor = StubVisitor.connect(server.wsPort(), new JSONObject().put("name", "guest")
                .put("siteId", 1).put("agentId", server.userId("alice")));
        visitor.say("hello");
        TextView unread = (TextView) main.findViewById(R.id.main_no_read_msgnum);
        TextView webVisitors = (TextView) main.findViewById(R.id.main_monitor_webvisitor_num);
        Live.until(() -> unread.getVisibility() == View.VISIBLE && webVisitors.getVisibility() == View.VISIBLE);
        assertEquals("1", unread.getText().toString());
        assertEquals("1", webVisitors.getText().toString());
        visitor.close();
        // The badge is hidden with INVISIBLE, not GONE.
        Live.until(() -> webVisitors.getVisibility() == View.INVISIBLE);

        Live.broadcast(Region.WEB_VISITOR_NUM, 120);
        // 120 web visitors show as "99".
        Live.until(() -> "99".equals(webVisitors.getText().toString()));

        // the screens take the app's events from the app alone (not exported, or a signature-level permission)
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("com.selneria.message")) {
                // Here && binds tighter than ||: either not exported, or a permission whose
                // protection level is signature.
                assertTrue(w.toString(), (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0 || w.broadcastPermission != null
                        && app.getPackageManager().getPermissionInfo(w.broadcastPermission, 0).protectionLevel
                        == PermissionInfo.PROTECTION_SIGNATURE);
            }
        }
    }

    @Test
    public void loginElsewhereLogsOutToTheLoginScreenWithItsNotice() throws Exception {
        MainTabActivity main = logIn("alice", "alice123", true);
        // A second sign-in as alice from the same host makes the server end the first session.
        WebSocketClient elsewhere = Live.signIn(server, "alice", "alice123");

        Live.until(() -> main.isFinishing()); // shutdown's CLOSE_CONNECT
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("您的帐户已经在127.0.0.1登录.", ShadowToast.getTextOfLatestToast());
        // The notice with tag "POP800" and id 5 repeats the toast's text.
        assertEquals("您的帐户已经在127.0.0.1登录.", shadowOf(notices(app)).getNotification("POP800", 5).tickerText);
        assertFalse(new AppPrefs(app).getLoginIf());
        assertFalse(app.getWebSocket().isConnected());
        elsewhere.closeBlocking();
    }

    @Test
    public void vipLoadsItsSitesAndThePhrasesAreLoadedOnce() throws Exception {
        server.setVip("alice");
        MainTabActivity main = logIn("alice", "alice123", true);
        Integer me = app.getSettings().getMemberId();
        // Sites and phrases arrive asynchronously; the VIP account has 2 sites and 4 sub-phrases.
        Live.until(() -> new SiteDao(app).findSitesByUser(me).size() == 2 && new PhraseDao(app).findSubPhrases(me).size() == 4);
        assertEquals("shop.example", new SiteDao(app).findSite(1, me).getDomain());
        // Site ids are kept as one comma-joined string.
        assertEquals("1,2", app.getSiteIds());
        assertEquals("Hello, how can I help you?", new PhraseDao(app).findPhrasesByParent(me, 1).get(0).getMessage());

        Live.broadcast(Region.LOAD_WEB_SITE_LIST, 1); // the monitor's and the data lists' "update sites"
        Live.until(() -> "站点信息已经更新!".equals(ShadowToast.getTextOfLatestToast()));
        main.loadPhraseList(1);
        // Asking again after the phrases are stored sends no second request.
        assertEquals(1, server.received("/mobile/ajaxPhraseList.800").size());
    }

    @Test
    public void freeAccountLoadsNoSites() throws Exception {
        logIn("bob", "bob123", true);
        Live.until(() -> new PhraseDao(app).findSubPhrases(app.getSettings().getMemberId()).size() == 4);
        // A free account never asks for the site list.
        assertTrue(server.received("/mobile/webSiteList.800").isEmpty());
    }

    @Test
    public void updateCheckOffersANewerVersionOrSaysItIsCurrent() throws Exception {
        // The server offers 1.1 against the app's 1.0, which the app sends in its check.
        server.data().getJSONObject("version").put("version", "1.1");
        MainTabActivity main = logIn("alice", "alice123", true);
        Live.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("1.0", server.received("/mobile/checkVersion.800").get(0).getString("version"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("发现新版本 V1.1"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Live.until(() -> true);
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download address is the web server plus /download/selneria-<version>.apk.
        assertEquals(server.webServer() + "/download/selneria-1.1.apk", download.getDataString());

        server.data().getJSONObject("version").put("version", "1.0");
        new UpdateChecker(main).checkForUpdate(1);
        // With equal versions the check answers with a toast instead of a dialog.
        Live.until(() -> "当前已是最新版本 V1.0".equals(ShadowToast.getTextOfLatestToast()));
    }

    private List<Integer> activeStates() {
        return server.received("setActiveState").stream().map(j -> j.optInt("state")).collect(Collectors.toList());
    }

    @Test
    public void debugLogIsUploadedAndTheActiveStateFollowsTheScreen() throws Exception {
        // debugIf 1 makes the app upload the debug log after login.
        server.data().getJSONArray("agents").getJSONObject(0).getJSONObject("settings").put("debugIf", 1);
        logIn("alice", "alice123", false);
        // The debug log lives under external storage, in a folder named after the package.
        File log = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/debug.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "socket closed 1006\n".getBytes("UTF-8"));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = 130; // what isAppOnForeground takes for the app running behind another screen
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        // Once uploaded, the log file is deleted, and coming to the front sends active state 1
        // exactly once.
        Live.until(() -> !log.exists() && activeStates().equals(List.of(1)));
        File uploaded = server.uploads().toFile().listFiles()[0];
        assertTrue(new String(Files.readAllBytes(uploaded.toPath()), "UTF-8").contains("socket closed 1006"));
        assertEquals("1.0", server.received("/mobile/mobileLog.800").get(0).getString("version"));

        // Going to the background sends state 0, clears the stored active flag, remembers this
        // screen as the previous one and posts the running notice.
        main.pause().stop();
        Live.until(() -> activeStates().equals(List.of(1, 0)));
        assertFalse(new AppPrefs(app).getActiveState());
        assertEquals(MainTabActivity.class.getName(), app.getPreActivity());
        assertEquals("POP800在线客服系统运行中", shadowOf(notices(app)).getNotification("POP800", 5).tickerText);
    }
}
