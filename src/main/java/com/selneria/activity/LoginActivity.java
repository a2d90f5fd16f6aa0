/*
 * Runs the login screen: it pre-fills the last active account, offers a drop-down of locally saved
 * accounts that can be picked or deleted, and posts the typed credentials to a fixed login
 * address. A successful login reply stores the server addresses and an in-memory profile holding
 * the token, saves the account locally, then calls loadUserInfo. loadUserInfo fetches the full
 * profile with that token, persists it, starts the socket service, acquires a Wi-Fi lock and opens
 * the main tab screen before finishing this one. Both requests share one loading dialog, which
 * doLogin shows before queueing so every callback can dismiss it.
 */
package com.selneria.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selneria.R;
import com.selneria.bean.Envelope;
import com.selneria.bean.StationRecord;
import com.selneria.bean.UserProfile;
import com.selneria.bean.AppPrefs;
import com.selneria.jdbc.UserDetailDao;
import com.selneria.jdbc.UserDao;
import com.selneria.util.AppConfig;
import com.selneria.util.DialogUtil;
import com.selneria.util.WifiLockHelper;
import com.selneria.util.AppUtils;
import com.selneria.util.UpdateChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Application object shared by both requests; it supplies the request queue, the list of live
     * activities, the in-memory profile and the Wi-Fi lock holder.
     */
    private MainApplication app = null;
    private ImageButton dropdownButton = null;
    /**
     * Created lazily on the first drop-down tap and rebuilt from scratch after an account is
     * deleted.
     */
    private PopupWindow dropdownPopup;
    private CheckBox autoSavePasswordBox;
    private CheckBox hideLoginBox;
    private Button registButton;
    private Button loginButton;
    /**
     * Saved accounts, loaded in onCreate; row i of the drop-down is built from element i, so the
     * row click handlers index this list by row position.
     */
    private List<UserProfile> accountList = new ArrayList<>();
    private EditText accountEdit;
    private EditText passwordEdit;
    private MyAdapter adapter;
    private Context context;
    /**
     * Set by showLoadingDialog before any request is queued; all login and profile callbacks read
     * it without a null check.
     */
    private Dialog loadingDialog = null;

    @Override
    public void onMessageReceived(Envelope msg) {
        switch (msg.getRegion()) {
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginpage);
        // initView reads the active account on its own, so it does not depend on accountList,
        // which is only filled after it.
        initView();

        app = (MainApplication) getApplicationContext();
        // Registering here lets the profile error handler check whether this screen is still
        // alive; onDestroy removes it again.
        app.getActivities().add(this);

        context = this;
        UserDao userDao = new UserDao(this);
        accountList = userDao.findAllUsers();

    }

    /**
     * Binds the widgets and click listeners, then copies the active saved account, if any, into
     * the fields and both check boxes.
     */
    public void initView() {
        autoSavePasswordBox = (CheckBox) findViewById(R.id.auto_save_password);
        hideLoginBox = (CheckBox) findViewById(R.id.cb_hide_login);
        dropdownButton = (ImageButton) findViewById(R.id.dropdown_button);
        dropdownButton.setOnClickListener(this);

        registButton = (Button) findViewById(R.id.regist_btn);
        registButton.setOnClickListener(this);

        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);

        accountEdit = (EditText) findViewById(R.id.lgoin_accounts);
        passwordEdit = (EditText) findViewById(R.id.login_password);

        UserDao userDao = new UserDao(this);
        UserProfile userProfile = userDao.findActiveUser();
        if (userProfile != null) {
            accountEdit.setText(userProfile.getUserName());
            passwordEdit.setText(userProfile.getPassword());
            Integer rememberFlag = userProfile.getRemPass();
            // Only a stored value of exactly 1 checks the box; any other value leaves it
            // unchecked. The same rule applies to the hide flag below.
            if (rememberFlag == 1) {
                autoSavePasswordBox.setChecked(true);
            } else {
                autoSavePasswordBox.setChecked(false);
            }

            Integer hideFlag = userProfile.getHideLogin();
            if (hideFlag == 1) {
                hideLoginBox.setChecked(true);
            } else {
                hideLoginBox.setChecked(false);
            }
        }

    }

    @Override
    public void onClick(View view) {
        // Dispatches taps on the drop-down arrow and the login button.
        switch (view.getId()) {
            case R.id.dropdown_button:
                // Later taps only toggle the popup. The first tap builds it from accountList and
                // from the account field's width at that moment.
                if (dropdownPopup != null) {
                    if (!dropdownPopup.isShowing()) {
                        dropdownPopup.showAsDropDown(accountEdit);
                    } else {
                        dropdownPopup.dismiss();
                    }
                } else {
                    initPopView(accountList);
                    if (!dropdownPopup.isShowing()) {
                        dropdownPopup.showAsDropDown(accountEdit);
                    } else {
                        dropdownPopup.dismiss();
                    }
                }
                break;
            // Starts the credential check and the login request.
            case R.id.login_btn:
                doLogin();
            default:
        }

    }

    /**
     * Turns each account into a row map with its user name and the delete icon, then wraps a
     * ListView of those rows in a focusable popup as wide as the account field.
     */
    private void initPopView(List<UserProfile> accounts) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < accounts.size(); i++) {
            UserProfile profile = accounts.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("name", profile.getUserName());
            map.put("drawable", R.drawable.xicon);

            list.add(map);
        }

        adapter = new MyAdapter(this, list, R.layout.dropdown_item, new String[]{"name", "drawable"}, new int[]{R.id.textview, R.id.delete});
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);

        // Passing true makes the popup focusable, so it takes input while it is shown.
        dropdownPopup = new PopupWindow(listView, accountEdit.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        dropdownPopup.setFocusable(true);
        dropdownPopup.setOutsideTouchable(true);
        // A background drawable is set together with outside-touchable, so a tap outside the list
        // closes the popup.
        dropdownPopup.setBackgroundDrawable(getResources().getDrawable(R.color.white));

    }

    private void showLoadingDialog() {
        // Any earlier dialog is closed first, so repeated login taps replace the dialog instead of
        // stacking new ones.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = DialogUtil.creatRequestDialog(LoginActivity.this, "登录中,请稍后...");
        loadingDialog.show();
    }

    /* 登录验证处理 */
    private void doLogin() {
        final String account = accountEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        // Only zero-length text is rejected; a field holding spaces passes this check.
        if (account.length() == 0 || password.length() == 0) {
            DialogUtil.ToastDialog(this, "LiveDesk登录", "帐号或密码不能为空.");
            return;
        }
        showLoadingDialog();
        RequestQueue queue = app.getRequestQueue();

        // The login address is fixed. The reply supplies the web server used later by
        // loadUserInfo.
        String url = "http://service.example/mobile/login.800";

        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                 /* 获取返回值 */
                        try {
                            // The SD-card flag is recorded for every reply, before the body is
                            // parsed.
                            new AppPrefs(app).setSdCardIf(AppUtils.isSdCardMounted());
                            JSONObject json = new JSONObject(response);
                            Integer result = json.getInt("result");
                            // A result of 1 means success; any other value shows the server's
                            // message and closes the dialog.
                            if (result == 1) {
                                String host = json.getString("host");
                                String server = json.getString("server");
                                Integer socketPort = json.getInt("socketPort");

                                // When the server is fixed by configuration, the stored web,
                                // socket host and port values are kept and the reply's values are
                                // ignored.
                                if (!AppConfig.fixedServer) {
                                    new AppPrefs(app).setWebServer(host);
                                    new AppPrefs(app).setSocketHost(server);
                                    new AppPrefs(app).setSocketPort(socketPort);
                                }

                                String assetsHost = json.getString("assetsHost");
                                String userId = json.getString("userId");
                                String mainId = json.getString("mainId");
                                String ep = json.getString("ep");
                                String passwordValue = json.getString("password");
                                String tokenId = json.getString("tokenId");

                                // Two profiles are built: this one stays in memory through
                                // app.setSettings and carries the token, while loginProfile is the
                                // one written to the local account table.
                                UserProfile userProfile = new UserProfile();
                                userProfile.setUserId(userId);
                                userProfile.setMainId(mainId);
                                userProfile.setEp(ep);
                                userProfile.setPassword(passwordValue);
                                userProfile.setTokenId(tokenId);
                                userProfile.setUserName(account);

                                UserProfile loginProfile = new UserProfile();
                                loginProfile.setUserName(account);

                                // Hidden login gives the in-memory profile state type 5, otherwise
                                // 1, and marks the saved account as hidden.
                                if (hideLoginBox.isChecked()) {
                                    loginProfile.setHideLogin(1);
                                    userProfile.setUserStateType(5);
                                } else {
                                    userProfile.setUserStateType(1);
                                }

                                // The password saved locally is the one typed, not the one
                                // returned by the server. Without remember, an empty string is
                                // saved, so picking that account later fills an empty password.
                                if (autoSavePasswordBox.isChecked()) {
                                    loginProfile.setRemPass(1);
                                    loginProfile.setPassword(passwordEdit.getText().toString());
                                } else {
                                    loginProfile.setPassword("");
                                }
                                // This must happen before loadUserInfo, because that request's
                                // parameters read the token from app.getSettings().
                                app.setSettings(userProfile);
                                new AppPrefs(app).setAssetHost(assetsHost);
                                UserDao userDao = new UserDao(context);
                                userDao.saveUser(loginProfile);
                                // loadUserInfo only queues a request and returns, so the folders
                                // below are created without waiting for the profile reply.
                                LoginActivity.this.loadUserInfo();


                                String filePath = Environment.getExternalStorageDirectory().toString();
                                // Folders sit under external storage, then the package name, then
                                // the ep value, for example a sounds folder and an images folder
                                // per ep.
                                String soundsPath = filePath + "/" + context.getPackageName() + "/" + userProfile.getEp() + "/sounds";
                                String imagesPath = filePath + "/" + context.getPackageName() + "/" + userProfile.getEp() + "/images";

                                File sounds = new File(soundsPath);
                                File images = new File(imagesPath);
                                if (!sounds.exists()) {
                                    sounds.mkdirs();
                                }

                                if (!images.exists()) {
                                    images.mkdirs();
                                }

                            } else {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                DialogUtil.ToastDialog(LoginActivity.this, "LiveDesk登录", json.getString("message"));
                            }

                        } catch (Exception e) {
                            DialogUtil.ToastDialog(LoginActivity.this, "LiveDesk登录", "登录失败,请检查网络是否正常.");
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        DialogUtil.ToastDialog(LoginActivity.this, "LiveDesk登录", "登录失败,请检查网络是否正常." + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("userName", account);
                map.put("password", password);
                map.put("clientType", "2");
                map.put("version", UpdateChecker.getVersionName(app));
                return map;
            }
        };

        queue.add(request);
    }

    /**
     * 加载用户信息
     */
    public void loadUserInfo() {
        RequestQueue queue = app.getRequestQueue();
        // The base URL is the web server stored by the login reply, or the configured one when the
        // server is fixed.
        String url = new AppPrefs(app).getWebServer() + "/mobile/userInfo.800";

        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    /* 获取返回值 */
                        try {
                            // The existing in-memory profile is updated in place, so values set at
                            // login that this reply does not contain, such as the token, are kept.
                            UserProfile userProfile = app.getSettings();
                            JSONObject json = new JSONObject(response);
                            userProfile.setUserId(json.getString("userId"));
                            userProfile.setMainId(json.getString("mainId"));
                            userProfile.setMemberId(json.getInt("memberId"));
                            userProfile.setMainMemberId(json.getInt("mainMemberId"));
                            userProfile.setEp(json.getString("ep"));
                            userProfile.setVip(json.getBoolean("vip"));
                            userProfile.setLoginHistoryId(json.getInt("loginHistoryId"));
                            userProfile.setMonitorVisitorWifi(json.getInt("mvWifi"));
                            userProfile.setMonitorVisitorG(json.getInt("mvG"));
                            userProfile.setMonitorVisitorNotice(json.getInt("mvN"));
                            userProfile.setMonitorVisitorSound(json.getInt("mvS"));
                            userProfile.setMonitorVisitorVibrate(json.getInt("mvV"));

                            Integer debugIf = json.getInt("debugIf");
                            // Only 1 turns debug logging on; any other value turns it off.
                            if (debugIf == 1) {
                                new AppPrefs(app).setDebugIf(true);
                            } else {
                                new AppPrefs(app).setDebugIf(false);
                            }

                            userProfile.setMobileMsg(json.getInt("mobileMsg"));
                            userProfile.setPopedom(json.getString("popedom"));

                            userProfile.setVmsIf(json.getInt("vmsIf"));
                            userProfile.setFmsIf(json.getInt("fmsIf"));
                            userProfile.setVosIf(json.getInt("vosIf"));
                            userProfile.setFosIf(json.getInt("fosIf"));
                            userProfile.setVlsIf(json.getInt("vlsIf"));
                            userProfile.setFlsIf(json.getInt("flsIf"));
                            userProfile.setVqsIf(json.getInt("vqsIf"));
                            userProfile.setVmvIf(json.getInt("vmvIf"));

                            userProfile.setFmvIf(json.getInt("fmvIf"));
                            userProfile.setVovIf(json.getInt("vovIf"));
                            userProfile.setFovIf(json.getInt("fovIf"));

                            userProfile.setVlvIf(json.getInt("vlvIf"));
                            userProfile.setFlvIf(json.getInt("flvIf"));
                            userProfile.setVqvIf(json.getInt("vqvIf"));

                            userProfile.setMvmsIf(json.getInt("mvmsIf"));
                            userProfile.setMvmsUrl(json.getString("mvmsUrl"));

                            userProfile.setMfmsIf(json.getInt("mfmsIf"));
                            userProfile.setMfmsUrl(json.getString("mfmsUrl"));
                            userProfile.setMwvsIf(json.getInt("mwvsIf"));
                            userProfile.setMwvsUrl(json.getString("mwvsUrl"));

                            userProfile.setMvqsIf(json.getInt("mvqsIf"));
                            userProfile.setMvqsLoopIf(json.getInt("mvqsLoopIf"));
                            userProfile.setMvqsUrl(json.getString("mvqsUrl"));

                            userProfile.setMvosIf(json.getInt("mvosIf"));
                            userProfile.setMvosUrl(json.getString("mvosUrl"));

                            userProfile.setMfosIf(json.getInt("mfosIf"));
                            userProfile.setMfosUrl(json.getString("mfosUrl"));

                            userProfile.setMvlsIf(json.getInt("mvlsIf"));
                            userProfile.setMvlsUrl(json.getString("mvlsUrl"));
                            userProfile.setMflsIf(json.getInt("mflsIf"));
                            userProfile.setMflsUrl(json.getString("mflsUrl"));

                            userProfile.setNoticeIf(json.getInt("noticeIf"));
                            userProfile.setMolestIf(json.getInt("molestIf"));
                            userProfile.setMolestStart(json.getInt("molestStart"));
                            userProfile.setMolestEnd(json.getInt("molestEnd"));
                            userProfile.setShowName(json.getString("s"));
                            userProfile.setRealName(json.getString("r"));
                            userProfile.setEmail(json.getString("e"));
                            userProfile.setUnderWrite(json.getString("u"));
                            userProfile.setGender(json.getInt("g"));
                            // The updated profile is stored in memory again and then inserted into
                            // the user detail table.
                            app.setSettings(userProfile);

                            UserDetailDao userDetailDao = new UserDetailDao(context);
                            userDetailDao.insert(userProfile);

                            new AppPrefs(app).setLoginIf(true);

                            // The current user record is keyed by the user id with state type 6.
                            StationRecord currentUser = new StationRecord();
                            currentUser.setKey(userProfile.getUserId());
                            currentUser.setUserStateType(6);
                            app.setCurrentUser(currentUser);

                            Long serverTime = json.getLong("serverTime");
                            // Positive means the server clock is ahead: a server time of 1,000,500
                            // ms against a local 1,000,000 ms gives a deviation of 500.
                            Long deviationTime = serverTime - System.currentTimeMillis();

                            new AppPrefs(app).setServerTime(serverTime);
                            new AppPrefs(app).setDeviationTime(deviationTime);
                            new AppPrefs(app).setSocketUrl("ws://" +
                                    new AppPrefs(app).getSocketHost()
                                    + ":" + new AppPrefs(app).getSocketPort() + "/ws");

                            if (new AppPrefs(app).getDebugIf()) {
                                AppUtils.writeDebugLog(app, "m loginactivey  service state = " + AppUtils.isServiceRunning(context));
                            }
                            Intent socketIntent = new Intent(LoginActivity.this, SocketService.class);
                            startService(socketIntent);
                            // The heartbeat count starts from zero for the new session.
                            new AppPrefs(app).setHbTimes(0);
                            // One Wi-Fi lock helper is kept on the application and reused across
                            // logins; it is created only the first time.
                            if (app.wifiLockObj == null) {
                                app.wifiLockObj = new WifiLockHelper(LoginActivity.this);
                            }

                            app.wifiLockObj.acquire();
                            Intent intent = new Intent(LoginActivity.this, MainTabActivity.class);
                            startActivity(intent);

                            if (new AppPrefs(app).getDebugIf()) {
                                AppUtils.writeDebugLog(app, " login success " + UpdateChecker.getVersionName(app));
                            }

                            // The transition override follows startActivity directly so it applies
                            // to this switch.
                            LoginActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            // Finishing removes the login screen, so going back from the main tabs
                            // does not return to it.
                            finish();
                        } catch (Exception ex) {
                            // Any missing key or failure while applying the profile closes the
                            // dialog and shows the exception message.
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            DialogUtil.ToastDialog(LoginActivity.this, "LiveDesk登录", ex.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("POPLOG", "---loadUserInfo------" + error.getLocalizedMessage() + "\t" + error.getMessage() + "\t" + error.toString());
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // The toast is shown only while this activity is still registered, that
                        // is, before onDestroy has run.
                        if (app.getActivities().contains(LoginActivity.this)) {
                            DialogUtil.ToastDialog(LoginActivity.this, "LiveDesk登录", "登录失败,请检查网络是否正常.");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Only the token from the login reply and the app version are sent.
                Map<String, String> map = new HashMap<String, String>();
                map.put("tokenId", app.getSettings().getTokenId());
                map.put("version", UpdateChecker.getVersionName(app));
                return map;
            }

            @Override
            public RetryPolicy getRetryPolicy() {
                // The timeout is 10,000 ms with one retry and a backoff multiplier of 1.0, so the
                // retry also waits 10,000 ms, giving at most two attempts.
                return new DefaultRetryPolicy(10000, 1, 1.0f);
            }
        };
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        // Deregisters this screen so late profile errors no longer show a toast for it.
        app.getActivities().remove(this);
        super.onDestroy();
    }

    /**
     * Drop-down adapter that builds its rows itself and binds each row's name tap and delete tap
     * to accountList by row position.
     */
    class MyAdapter extends SimpleAdapter {

        /**
         * The row maps for this popup. Deleting an account does not change them; the popup is
         * rebuilt instead.
         */
        private List<HashMap<String, Object>> items;

        public MyAdapter(Context context, List<HashMap<String, Object>> data,
                         int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map; the click handlers work from
            // positions, not items.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            final ViewHolder holder;
            // Rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse the cached views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(LoginActivity.this).inflate(
                        R.layout.dropdown_item, null);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(items.get(position).get("name").toString());
            // Listeners are reattached on every bind because a recycled row may now show a
            // different position.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bounds check guards against a row that outlived a deletion; a tap then
                    // fills both fields from the saved account and closes the list.
                    if (position < accountList.size()) {
                        UserProfile profile = accountList.get(position);
                        if (profile != null) {
                            accountEdit.setText(profile.getUserName());
                            passwordEdit.setText(profile.getPassword());
                        }
                        dropdownPopup.dismiss();
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On an empty list the tap only closes the popup.
                    if (accountList.size() > 0) {
                        if (position < accountList.size()) {
                            UserProfile profile = accountList.get(position);
                            // The account is removed both from memory and from the local table by
                            // user name.
                            accountList.remove(position);
                            UserDao userDao = new UserDao(context);
                            userDao.deleteUser(profile.getUserName());
                            dropdownPopup.dismiss();
                            // A new adapter and popup are built from the shortened list and shown
                            // again under the account field, so the rows and their positions line
                            // up with accountList.
                            initPopView(accountList);
                            adapter.notifyDataSetChanged();
                            dropdownPopup.showAsDropDown(accountEdit);
                        }
                    } else {
                        dropdownPopup.dismiss();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the two row views so getView skips the lookups on recycled rows.
     */
    class ViewHolder {
        private TextView textView;
        private ImageButton deleteButton;
    }

}
