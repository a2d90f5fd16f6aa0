package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selneria.Live;
import com.selneria.R;
import com.selneria.bean.AppPrefs;
import com.selneria.jdbc.UserDao;
import com.selneria.jdbc.UserDetailDao;
import com.selneria.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Login through the login screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Live.start();
    }

    @After
    public void tearDown() throws Exception {
        Live.app().getWebSocket().disconnect();
        server.stop();
    }

    /**
     * Waits for the dialog, since the login answer comes back off the main thread, then reads its
     * message.
     */
    private static String shownMessage() throws InterruptedException {
        Live.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void goodAccountStoresProfileAndOpensMainTabs() throws Exception {
        Intent next = Live.login("alice", "alice123");

        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        MainApplication app = Live.app();
        assertEquals(server.userId("alice"), new UserDetailDao(app).getFullUser().getUserId());
        assertTrue(new AppPrefs(app).getLoginIf());
        assertEquals(server.webServer(), new AppPrefs(app).getWebServer());
        assertEquals(SocketService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void emptyFieldIsRefusedWithoutAsking() throws Exception {
        Live.pressLogin("alice", "", false, false);
        assertEquals("帐号或密码不能为空.", shownMessage());
        // The empty password is refused on the device, so the stub records no login request.
        assertTrue(server.received("/mobile/login.800").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Live.pressLogin("alice", "nope", false, false);
        String message = shownMessage();
        assertEquals(server.received("/mobile/login.800").size(), 1);
        // Any nonempty text other than the local network-failure message counts as the server's.
        assertTrue(message, !message.startsWith("登录失败") && message.length() > 0);
    }

    @Test
    public void userInfoWithoutAFieldClosesTheWaitingDialog() throws Exception {
        // Without mvG in the first agent's settings, reading the user info fails with this JSON
        // error. The first dialog shown, the waiting one, must then be closed.
        server.data().getJSONArray("agents").getJSONObject(0).getJSONObject("settings").remove("mvG");
        Live.pressLogin("alice", "alice123", false, false);
        assertEquals("No value for mvG", shownMessage());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void unreachableServerShowsNetworkFailure() throws Exception {
        // Stopped first, so the request cannot connect.
        server.stop();
        Live.pressLogin("alice", "alice123", false, false);
        assertTrue(shownMessage().startsWith("登录失败,请检查网络是否正常."));
    }

    @Test
    public void rememberedAccountIsOfferedAgainAndCanBeDeleted() throws Exception {
        final LoginActivity first = Live.pressLogin("bob", "bob123", true, true);
        Live.until(() -> shadowOf(first).getNextStartedActivity() != null);
        // Logging in with both flags set is expected to give user state type 5.
        assertEquals(Integer.valueOf(5), Live.app().getSettings().getUserStateType());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("bob", ((EditText) again.findViewById(R.id.lgoin_accounts)).getText().toString());
        assertEquals("bob123", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.auto_save_password)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_hide_login)).isChecked());

        ((EditText) again.findViewById(R.id.lgoin_accounts)).setText("");
        again.findViewById(R.id.dropdown_button).performClick();
        PopupWindow popup = shadowOf(Live.app()).getLatestPopupWindow();
        ListView accounts = (ListView) popup.getContentView();
        // The list has no child views until it is measured and laid out, so getChildAt(0) would be
        // null.
        accounts.measure(0, 0);
        accounts.layout(0, 0, 400, 400);
        accounts.getChildAt(0).findViewById(R.id.textview).performClick();
        assertEquals("bob", ((EditText) again.findViewById(R.id.lgoin_accounts)).getText().toString());

        again.findViewById(R.id.dropdown_button).performClick();
        accounts = (ListView) shadowOf(Live.app()).getLatestPopupWindow().getContentView();
        accounts.measure(0, 0);
        accounts.layout(0, 0, 400, 400);
        // Deleting the only remembered account empties the stored users.
        accounts.getChildAt(0).findViewById(R.id.delete).performClick();
        assertTrue(new UserDao(Live.app()).findAllUsers().isEmpty());
    }
}
