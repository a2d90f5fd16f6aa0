package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selneria.Live;
import com.selneria.R;
import com.selneria.bean.DetailRecord;
import com.selneria.bean.Envelope;
import com.selneria.bean.Region;
import com.selneria.stub.StubServer;
import com.selneria.stub.StubVisitor;
import com.selneria.ui.PullDownListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

/** The visitor monitor tab, its web visitors played by StubVisitor. */
@RunWith(RobolectricTestRunner.class)
public class VisitorMonitorActivityTest {

    private StubServer server;
    private MainApplication app;
    private final List<StubVisitor> visitors = new ArrayList<StubVisitor>();
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() throws Exception {
        // the host's media: the sounds the app plays have a length (Robolectric knows none by itself)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Every player the app creates is kept here, so a test can check that the last one was
        // released (State.END).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        server = Live.start();
    }

    /** Logs in, connects and opens the main tabs (which load the site list of a VIP). */
    private MainTabActivity loginAs(String account) throws Exception {
        Live.login(account, account + "123");
        Live.connect();
        app = Live.app();
        return Robolectric.buildActivity(MainTabActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        for (StubVisitor v : visitors) {
            v.close();
        }
        // app is set only by loginAs, so every test in this class must log in or tearDown fails.
        app.getWebSocket().disconnect();
        server.stop();
    }

    private StubVisitor visitor(String name, int siteId) throws Exception {
        StubVisitor v = StubVisitor.connect(server.wsPort(), name, siteId);
        visitors.add(v);
        return v;
    }

    /** The shown names, top first (the adapter shows "(visits)address", address = name for StubVisitor). */
    private static String shown(VisitorMonitorActivity monitor) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < monitor.adapter.getCount(); i++) {
            sb.append(i == 0 ? "" : ",").append(((DetailRecord) monitor.adapter.getItem(i)).getAddress());
        }
        return sb.toString();
    }

    private static ListView list(VisitorMonitorActivity monitor) {
        ListView list = ((PullDownListView) monitor.findViewById(R.id.webVisitorListview)).getListView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame: the rows laid out
        return list;
    }

    private void chooseSite(VisitorMonitorActivity monitor, int index) {
        monitor.findViewById(R.id.btn_monitor_website).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem only selects the entry. The choice takes effect when the neutral button is
        // clicked.
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands its button clicks on through its handler
    }

    /** How many lists of the visitors online the app has broadcast (getOnLineVisitor's answers). */
    private int lists() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts without an Envelope under "message" count as 0. The count covers every
            // broadcast since the app started, so it only grows.
            Envelope e = (Envelope) i.getSerializableExtra("message");
            n += e != null && e.getRegion() == Region.ONLINE_VISITOR_LIST ? 1 : 0;
        }
        return n;
    }

    /** A finger pulls the list down far and lets go. */
    private static void pullDown(View view) {
        // Down at y 10, then moves to 60 and 900, then up at 900: a drag of 890 pixels, each event
        // one millisecond after the last.
        float[] ys = {10, 60, 900};
        for (int i = 0; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, 50, 900, 0));
    }

    @Test
    public void vipWatchesVisitorsArriveAndLeaveAndInvitesThem() throws Exception {
        server.setVip("alice");
        MainTabActivity tabs = loginAs("alice");
        // The main tabs load the site list by themselves. The monitor must not open before both
        // sites are known.
        Live.until(() -> "1,2".equals(app.getSiteIds()));
        // Early connects before the monitor opens, so it comes in through the first list rather
        // than as an arrival.
        StubVisitor early = visitor("Early", 1);
        VisitorMonitorActivity monitor = Live.open(VisitorMonitorActivity.class);
        Live.until(() -> shown(monitor).equals("Early"));
        TextView empty = monitor.findViewById(R.id.tv_no_monitor);
        TextView badge = tabs.findViewById(R.id.main_monitor_webvisitor_num);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("1", badge.getText().toString());

        StubVisitor late = visitor("Late", 2);
        // An arrival is put above the rows already shown.
        Live.until(() -> shown(monitor).equals("Late,Early"));
        assertEquals("2", badge.getText().toString());
        // the arrival is announced: notice, sound and vibration are on in alice's settings
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("浏览访客:Late 上线了", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the 1 s sound plays out: its player is let go
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());

        // a tap opens the row's footer; its buttons invite the visitor by hand, then by force
        ListView list = list(monitor);
        View row = list.getChildAt(0);
        View footer = row.findViewById(R.id.visitorItemfooter);
        // The visit count is shown in brackets before the address.
        assertEquals("(1)Late", ((TextView) row.findViewById(R.id.webvisitor_name)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, footer.getVisibility());
        row.findViewById(R.id.btnInvite).performClick();
        // Type 0 is the invite by hand. The forced invite below arrives as a later message with
        // type 1.
        JSONObject invite = late.await("manualInvite", 5000);
        assertEquals(0, invite.getInt("type"));
        assertEquals(server.userId("alice"), invite.getString("friendId"));
        row.findViewById(R.id.btnInviteForce).performClick();
        Live.until(() -> late.received().stream().anyMatch(j -> j.optInt("type") == 1));
        // a tap on another row closes the first footer
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.visitorItemfooter).getVisibility());
        // its third button blocks the visitor: the server tells it so and it leaves
        list.getChildAt(1).findViewById(R.id.btnVisitorStop).performClick();
        assertEquals("已经阻止访客 Early.", ShadowToast.getTextOfLatestToast());
        assertEquals(server.userId("alice"), early.await("stopVisitor", 5000).getString("friendId"));
        Live.until(() -> shown(monitor).equals("Late"));
        assertEquals("1", badge.getText().toString());

        late.close();
        // Once the last visitor leaves, the empty notice returns, and the badge becomes INVISIBLE
        // rather than GONE.
        Live.until(() -> monitor.adapter.getCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void siteButtonFiltersTheVisitorsBySite() throws Exception {
        server.setVip("alice");
        loginAs("alice");
        Live.until(() -> "1,2".equals(app.getSiteIds()));
        visitor("Shop", 1);
        visitor("Blog", 2);
        VisitorMonitorActivity monitor = Live.open(VisitorMonitorActivity.class);
        Live.until(() -> monitor.adapter.getCount() == 2);

        chooseSite(monitor, 2); // 所有站点, Demo Shop, Demo Blog
        assertEquals("Demo Blog", ((TextView) monitor.findViewById(R.id.btn_monitor_website)).getText().toString());
        assertEquals("2", app.getSiteIds());
        Live.until(() -> shown(monitor).equals("Blog"));
        visitor("Shop2", 1); // not on the chosen site: not shown
        visitor("Blog2", 2);
        Live.until(() -> shown(monitor).equals("Blog2,Blog"));

        chooseSite(monitor, 0);
        assertEquals("1,2", app.getSiteIds());
        // 4 = Shop, Blog, Shop2 and Blog2, all sites shown again.
        Live.until(() -> monitor.adapter.getCount() == 4);

        // the dialog's other button has the main tabs load the site list again
        monitor.findViewById(R.id.btn_monitor_website).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Live.until(() -> "站点信息已经更新!".equals(ShadowToast.getTextOfLatestToast()));
        // 2 = one load at login by the main tabs and one from the positive button.
        assertEquals(2, server.received("/mobile/webSiteList.800").size());
    }

    @Test
    public void reloadAndTheVisitorLimitAskAgain() throws Exception {
        server.setVip("alice");
        loginAs("alice");
        Live.until(() -> "1,2".equals(app.getSiteIds()));
        VisitorMonitorActivity monitor = Live.open(VisitorMonitorActivity.class);
        // Opening the monitor asks for the list once.
        Live.until(() -> lists() == 1);
        Live.broadcast(Region.VISITOR_LIMIT, ""); // the heartbeat's every sixth beat: under 99 shown, nothing asked
        monitor.findViewById(R.id.btn_monitor_reload).performClick();
        Live.until(() -> lists() == 2);
        // The server saw the same asks, so the broadcasts were not replayed from a cache.
        assertEquals(2, server.received("getOnLineVisitor").size());
        pullDown(monitor.findViewById(R.id.webVisitorListview));
        Live.until(() -> lists() == 3);

        for (int i = 0; i < 99; i++) {
            visitor("V" + i, 1);
        }
        // The visitor limit asks again only once 99 are shown. Asking again does not change the
        // count.
        Live.until(() -> monitor.adapter.getCount() == 99);
        Live.broadcast(Region.VISITOR_LIMIT, "");
        Live.until(() -> lists() == 4);
        assertEquals(99, monitor.adapter.getCount());
        visitor("V99", 1); // the hundredth: shown on top, the oldest dropped
        Live.until(() -> shown(monitor).startsWith("V99,V98,"));
        assertEquals(99, monitor.adapter.getCount());
        // V0, the oldest, is the one dropped.
        assertTrue(shown(monitor).endsWith(",V1"));
    }

    @Test
    public void freeAccountSeesItsNotice() throws Exception {
        assertGated("bob", "免费用户无权限使用此功能", View.GONE);
    }

    @Test
    public void accountWithoutTheMonitorRightSeesItsNotice() throws Exception {
        server.setVip("carol");
        assertGated("carol", "您没有权限查看,请联系管理员.", View.VISIBLE);
    }

    /** The notice instead of the list: nothing asked of the server, not even by the reload button. */
    private void assertGated(String account, String notice, int siteButton) throws Exception {
        loginAs(account);
        // A visitor is online, so an empty adapter shows the gate, not an empty site.
        visitor("Shop", 1);
        VisitorMonitorActivity monitor = Live.open(VisitorMonitorActivity.class);
        assertEquals(notice, ((TextView) monitor.findViewById(R.id.tv_no_monitor)).getText().toString());
        assertEquals(siteButton, monitor.findViewById(R.id.btn_monitor_website).getVisibility());
        monitor.findViewById(R.id.btn_monitor_reload).performClick();
        app.getWebSocket().sendTextMessage("{\"method\":\"hb\"}"); // a fence: what was asked arrives before it
        Live.until(() -> !server.received("hb").isEmpty());
        assertTrue(server.received("getOnLineVisitor").isEmpty());
        assertEquals(0, monitor.adapter.getCount());
    }
}
