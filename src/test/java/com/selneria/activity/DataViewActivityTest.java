package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.selneria.Live;
import com.selneria.R;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.NamePair;
import com.selneria.bean.OrderInfo;
import com.selneria.stub.StubServer;
import com.selneria.stub.StubVisitor;
import com.selneria.ui.PullDownListView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The data tab's menu, today's figures and DataViewActivity's seven lists. */
@RunWith(RobolectricTestRunner.class)
public class DataViewActivityTest {

    // the menu rows of DataActivity (3 is the separator)
    private static final int TODAY = 0, IN_TALK = 1, AGENTS = 2, LEFT = 4, CUSTOMERS = 5, WEB = 6, ASKED = 7, KEYWORDS = 8;

    /**
     * Started afresh for each test and stopped in tearDown, so no test sees another's received
     * requests or data changes.
     */
    private StubServer server;
    /**
     * Set only once login gets past Live.app(); it stays null if a test fails before that, which
     * is why tearDown checks it.
     */
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        server = Live.start();
    }

    @After
    public void tearDown() throws Exception {
        // Dropping the app's socket before the server stops means the server is never left holding
        // a live client.
        if (app != null) {
            app.getWebSocket().disconnect();
        }
        server.stop();
    }

    private void login(String account) throws Exception {
        Intent main = Live.login(account, account + "123");
        Live.connect();
        app = Live.app();
        // Building the main tab fetches a VIP's site list. Waiting for that one request here pins
        // webSiteList's count at 1, so a later reload can be told apart at 2.
        Robolectric.buildActivity(MainTabActivity.class, main).setup(); // it stores a VIP's sites
        if (app.getSettings().isM_vip()) {
            Live.until(() -> server.received("/mobile/webSiteList.800").size() == 1);
        }
    }

    /** Taps the data tab's menu row and opens the screen it starts. */
    private Activity tap(int row) throws Exception {
        DataActivity menu = Live.open(DataActivity.class);
        shadowOf((ListView) menu.findViewById(R.id.dataListview)).performItemClick(row);
        // The menu only starts an intent. The screen it names is built by hand, because
        // Robolectric launches nothing itself.
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    private DataViewActivity list(int row, String path, int posts) throws Exception {
        DataViewActivity view = (DataViewActivity) tap(row);
        // The count of requests to the path is cumulative on the server, so posts must count every
        // earlier visit to the same list. Waiting for rows as well means the response has reached
        // the adapter, not just the request the server.
        Live.until(() -> server.received(path).size() == posts && view.adapter.getCount() > 0);
        return view;
    }

    private static String title(DataViewActivity view, int i) {
        return ((OrderInfo) view.adapter.getItem(i)).getTitle();
    }

    private static TextView empty(DataViewActivity view) {
        return (TextView) view.findViewById(R.id.tv_no_data);
    }

    @Test
    public void menuOpensTodaysFiguresAndTheSevenLists() throws Exception {
        login("alice");
        StubVisitor visitor = StubVisitor.connect(server.wsPort(), new JSONObject().put("name", "guest")
                .put("siteId", 1).put("agentId", server.userId("alice")));

        TodayCountActivity today = (TodayCountActivity) tap(TODAY);
        // The figures start at "0" and fill in when the fetch returns. Waiting on row 5 (agents
        // online, never 0 once alice is connected) ensures the rows read below are filled.
        Live.until(() -> !"0".equals(((NamePair) today.adapter.getItem(5)).getValue())); // an agent is online
        String[] figures = new String[6];
        for (int i = 0; i < 6; i++) {
            // A null convertView and parent make the adapter inflate a fresh row for each index.
            figures[i] = ((TextView) today.adapter.getView(i, null, null).findViewById(R.id.list_nums_right_title)).getText().toString();
        }
        // talks, page views, IPs, visitors online, messages left today, agents online
        assertEquals("[1, 1, 1, 1, 0, 1]", Arrays.toString(figures));

        assertEquals("Wei", title(list(LEFT, "/mobile/clwList.800", 1), 0));
        assertEquals("Wang Wu", title(list(CUSTOMERS, "/mobile/customerList.800", 1), 0));
        assertEquals("Guangzhou", title(list(WEB, "/mobile/viewVisitorList.800", 1), 0));
        assertEquals("Visitor Wuhan", title(list(ASKED, "/mobile/askVisitorList.800", 1), 0));
        DataViewActivity keywords = list(KEYWORDS, "/mobile/keywordList.800", 1);
        assertEquals("关键字", ((TextView) keywords.findViewById(R.id.data_view_title)).getText().toString());
        assertEquals("Chengdu", title(keywords, 0));
        DataViewActivity inTalk = list(IN_TALK, "/mobile/olavList.800", 1);
        assertTrue(((OrderInfo) inTalk.adapter.getItem(0)).getSubtitle().contains("座席:alice"));
        assertTrue(title(list(AGENTS, "/mobile/oluList.800", 1), 0).endsWith("(alice)"));
        visitor.close();
    }

    /** Pulls the list down by distance pixels and lets go, as a finger would. */
    private static void pull(PullDownListView view, int distance) {
        // For distance 1000 the finger goes down at y 10, moves to 40 and then 1010, and lifts at
        // 1010, so the release adds no further movement.
        drag(view, 10, 40, 10 + distance, 10 + distance);
    }

    /** A finger down at the first y, moved through the others, up at the last. */
    private static void drag(View view, float... ys) {
        // Every event shares this down time, and each is stamped 50 ms after the one before.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, action, 50, ys[i], 0);
            view.dispatchTouchEvent(e);
            // Obtained events come from a shared pool and go back to it once dispatched.
            e.recycle();
        }
    }

    /** Volley's network threads running in this JVM (a request queue starts four and runs them until stopped). */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void moreFetchesOlderRowsRefreshFetchesNewerAndATapUnfolds() throws Exception {
        login("alice");
        DataViewActivity view = list(LEFT, "/mobile/clwList.800", 1);
        // Taken after the first load, when the app's request queue already runs. Any later load
        // that started its own queue would raise the count.
        long threads = volleyThreads();
        assertEquals(10, view.adapter.getCount());
        assertEquals("Zhao", title(view, 9)); // the ten newest: 12 down to 3

        TextView more = (TextView) view.findViewById(R.id.pulldown_footer_text);
        ((View) more.getParent()).performClick();
        Live.until(() -> view.adapter.getCount() == 12);
        JSONObject asked = server.received("/mobile/clwList.800").get(1);
        // t=2 asks for older rows than minId, which is the smallest id shown (3). Two remain, ids
        // 2 and 1, giving 12 rows.
        assertEquals("2", asked.getString("t"));
        assertEquals("3", asked.getString("minId"));
        assertEquals("Zhang", title(view, 11));
        assertEquals("查看更多", more.getText().toString());

        // Id 13 is newer than anything the list holds, so the refresh has exactly one row to add.
        server.data().getJSONObject("lists").getJSONArray("clwList").put(new JSONObject().put("id", 13)
                .put("siteId", 1).put("a", "Xu").put("m", "xu@mail.example").put("t", "2024-03-07 08:00").put("c", "New one."));
        PullDownListView pullDown = (PullDownListView) view.findViewById(R.id.data_pull_down_view);
        // Child 0 of the pull-down view is its header; it is hidden again once a refresh ends.
        View header = pullDown.getChildAt(0);
        pull(pullDown, 1000);
        // Read before any waiting, so it sees the state between the finger lifting and the
        // response arriving.
        assertEquals("正在刷新…", ((TextView) view.findViewById(R.id.head_tipsTextView)).getText().toString());
        Live.until(() -> view.adapter.getCount() == 13);
        asked = server.received("/mobile/clwList.800").get(2);
        // t=1 asks for rows newer than maxId, the largest id held before the refresh (12).
        assertEquals("1", asked.getString("t"));
        assertEquals("12", asked.getString("maxId"));
        assertEquals("Xu", title(view, 0));
        assertEquals(View.GONE, header.getVisibility());

        // a message left unfolds its detail (the contact) when tapped
        ListView rows = pullDown.getListView();
        shadowOf(rows).performItemClick(0);
        View row = rows.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.dataItemfooter).getVisibility());
        assertEquals("xu@mail.example", ((TextView) row.findViewById(R.id.data_items_more)).getText().toString());

        // the live lists are fetched whole again, not added to
        DataViewActivity agents = list(AGENTS, "/mobile/oluList.800", 1);
        PullDownListView agentsPull = (PullDownListView) agents.findViewById(R.id.data_pull_down_view);
        pull(agentsPull, 1000);
        Live.until(() -> server.received("/mobile/oluList.800").size() == 2 && agentsPull.getChildAt(0).getVisibility() == View.GONE);
        // Still one row after a second fetch: the agents list is replaced, not appended to.
        assertEquals(1, agents.adapter.getCount());
        assertEquals(threads, volleyThreads()); // the app's one request queue serves every load
    }

    @Test
    public void aVipChoosesTheSiteAndReloadsTheSiteList() throws Exception {
        server.setVip("alice");
        login("alice");
        DataViewActivity view = list(LEFT, "/mobile/clwList.800", 1);
        assertEquals("0", server.received("/mobile/clwList.800").get(0).getString("siteId")); // all sites
        TextView site = (TextView) view.findViewById(R.id.btn_dataview_website);
        assertEquals(View.VISIBLE, site.getVisibility());
        assertEquals("所有站点", site.getText().toString());

        site.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Row 2 is the site with id 2. The neutral button applies the choice and reloads the list
        // for that site alone.
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Live.until(() -> server.received("/mobile/clwList.800").size() == 2 && view.adapter.getCount() == 3);
        assertEquals("2", server.received("/mobile/clwList.800").get(1).getString("siteId"));
        assertEquals("Demo Blog", site.getText().toString());
        assertEquals("Chen", title(view, 0));
        DataViewActivity keywords = list(KEYWORDS, "/mobile/keywordList.800", 1); // the choice holds (SiteDao)
        assertEquals("Demo Blog", ((TextView) keywords.findViewById(R.id.btn_dataview_website)).getText().toString());
        assertEquals("2", server.received("/mobile/keywordList.800").get(0).getString("siteId"));

        // The positive button fetches the site list again, taking the server's count from 1 (at
        // login) to 2.
        site.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Live.until(() -> server.received("/mobile/webSiteList.800").size() == 2);
    }

    @Test
    public void aFailedLoadEndsItsWaitAndAClearedListScrolls() throws Exception {
        server.setVip("alice");
        login("alice");
        AppPrefs prefs = new AppPrefs(app);
        // Kept so the address can be restored once the failed refresh is over.
        String web = prefs.getWebServer();
        DataViewActivity agents = list(AGENTS, "/mobile/oluList.800", 1);
        PullDownListView agentsPull = (PullDownListView) agents.findViewById(R.id.data_pull_down_view);
        prefs.setWebServer("http://127.0.0.1:1"); // nothing answers there
        pull(agentsPull, 1000);
        Live.until(() -> agentsPull.getChildAt(0).getVisibility() == View.GONE); // the refresh ends

        prefs.setWebServer(web);
        DataViewActivity left = list(LEFT, "/mobile/clwList.800", 1);
        prefs.setWebServer("http://127.0.0.1:1");
        // With the server unreachable, choosing a site makes the reload fail and leaves the list
        // cleared.
        left.findViewById(R.id.btn_dataview_website).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ListView rows = ((PullDownListView) left.findViewById(R.id.data_pull_down_view)).getListView();
        // The fling runs over a list whose rows are gone. It must leave the list intact with only
        // its footer.
        drag(rows, 400, 320, 240, 160, 80, 0); // a finger flings the list up
        Live.until(() -> rows.getChildCount() == 1); // the footer alone
    }

    @Test
    public void eachListIsGatedByItsRight() throws Exception {
        login("bob"); // free, and only the right d7 (messages left)
        DataViewActivity left = list(LEFT, "/mobile/clwList.800", 1);
        // Nine rows instead of alice's ten: only the messages left on bob's own site.
        assertEquals(9, left.adapter.getCount()); // bob's one site
        assertEquals(View.GONE, left.findViewById(R.id.btn_dataview_website).getVisibility());
        for (int row : new int[] {IN_TALK, AGENTS, CUSTOMERS, WEB, ASKED, KEYWORDS}) {
            DataViewActivity view = (DataViewActivity) tap(row);
            assertEquals("您没有权限查看,请联系管理员.", empty(view).getText().toString());
            assertEquals(View.VISIBLE, empty(view).getVisibility()); // loadData would have hidden it
        }
    }
}
