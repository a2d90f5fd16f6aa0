/*
 * Keeps a WebSocket to the chat server open from a background service. connectServer opens the
 * socket at the host and port stored in preferences. The socket callbacks post MSG_OPEN, MSG_CLOSE
 * and MSG_TEXT to MyHandler, which logs in on open, reconnects on close, and routes text by its
 * "method" field: to heartbeat-ack handling, to connSuccess, or by reflection into
 * MessageDispatcher. Connection state is shared through MainApplication: the socket, the
 * connecting and forceReconnect flags, the heartbeat receiver, and the alarm that connSuccess sets
 * to fire every 30 seconds. onCreate registers the receivers and publishes the service to the
 * application, onStart connects, and onDestroy unregisters.
 */
package com.selneria.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.selneria.bean.UserProfile;
import com.selneria.bean.AppPrefs;
import com.selneria.util.NetworkReceiver;
import com.selneria.util.AppUtils;
import com.selneria.util.UpdateChecker;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONObject;

public class SocketService extends Service{
    /*监听网络状态改变处理url连接*/
    private NetworkReceiver networkReceiver = new NetworkReceiver();
    /*服务上下文*/
    private Context context = null;

    private MainApplication app;

    //创建服务Binder
    private IBinder binder = new LocalBinder();
    public MainApplication getApp() {
        return app;
    }

    public void setApp(MainApplication app) {
        this.app = app;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return  binder;
    }

    /**
     * 绑定服务
     */
    public class LocalBinder extends Binder {
        SocketService getService() {
            return SocketService.this;
        }
    }

    /*建立聊天机器人长连接*/
    private WebSocketConnection connection;

    public WebSocketConnection getConnection() {
        return connection;
    }

    public void setConnection(WebSocketConnection connection) {
        this.connection = connection;
    }

    /**
     * Socket callbacks only post messages here, so login, reconnect and dispatch run on this
     * handler's looper rather than inside the library callbacks.
     */
    static class  MyHandler extends Handler {
        SocketService service = null;
        MyHandler(SocketService service) {
            this.service = service;
        }
        @Override
        public void handleMessage(Message msg) {
            // Any exception is caught and the message is dropped, with a log entry only in debug
            // mode. That covers invalid JSON, a missing "method" field, a method name the
            // dispatcher lacks, and errors thrown by the invoked method.
            try {
            switch (msg.what) {
                case MSG_OPEN:
                    service.sendLogin();
                    break;
                case MSG_CLOSE:
                    service.handleClose();
                    break;
                case MSG_TEXT:
                    String text = (String) msg.getData().getSerializable("msg");
                    // The raw payload is logged only when debug mode and the application's
                    // hbAckOverdue flag are both set.
                    if (new AppPrefs(service).getDebugIf() && service.app.hbAckOverdue) {
                        AppUtils.writeDebugLog(service.getApp(), "server msg:" + text);
                    }
                    JSONObject json = new JSONObject(text);
                    String methodName = json.getString("method");
                    if ("hb_ack".equals(methodName)) {
                        // Each hb_ack stores the current server time as the time of the last ack.
                        new AppPrefs(service).setHbAckTime(service.app.getServerTime());
                        Integer s = json.getInt("s");
                        // s == 2 forces a reconnect. connecting is cleared and the socket
                        // disconnected first, so that reconnectServer's "connected or connecting"
                        // check does not skip it and it schedules connectServer 3 seconds later.
                        if (s == 2) {
                            if (new AppPrefs(service).getDebugIf()) {
                                AppUtils.writeDebugLog(service.getApp(), "hb_ack back s = 2");
                            }

                            service.app.connecting = false;
                            service.app.getWebSocket().disconnect();
                            service.reconnectServer();
                        }
                    } else if ("connSuccess".equals(methodName)) {
                        service.connSuccess();
                    } else {
                        // 按消息中的 method 名反射调用分发器的同名方法
                        MessageDispatcher dispatcher = new MessageDispatcher();
                        dispatcher.setBroadcaster(service);
                        dispatcher.setApp(service.app);
                        dispatcher.setConnection(service.connection);
                        dispatcher.setMe(service.app.getSettings());
                        Method method = dispatcher.getClass().getMethod(methodName, JSONObject.class);
                        method.invoke(dispatcher, json);
                    }
                    break;
                }
            } catch (Exception e) {
                if (new AppPrefs(service).getDebugIf()) {
                    AppUtils.writeDebugLog(service.getApp(), "POP800Service 236 " + e.toString() + "\t" + e.getLocalizedMessage() + "\t" + e.fillInStackTrace() + "\t" + e.getMessage() + "msg="+msg.what + ":network status=" + AppUtils.isNetworkAvailable(service.app));
                    if(msg.getData() != null) {
                        String text = (String) msg.getData().getSerializable("msg");
                        AppUtils.writeDebugLog(service.getApp(),"POP800Service 245 "+text);
                    }
                }
            }
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = (MainApplication) getApplicationContext();
        connection = app.getWebSocket();
        context = this;


        app.setSocketService(this);


        // Connectivity-change broadcasts go to networkReceiver, which is registered on the service
        // context.
        IntentFilter connFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(networkReceiver, connFilter);

        // The instance is kept on app.receiver and registered on the application context, so
        // onDestroy unregisters that same object from that same context.
        HeartbeatReceiver heartbeatReceiver = app.receiver = new HeartbeatReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HB_BROADCAST");
        getApplicationContext().registerReceiver(heartbeatReceiver,filter);

        networkReceiver.setSocketService(this);

        if(new AppPrefs(app).getDebugIf()) {
            networkReceiver.setDebugLog(1);
        }
    }

    /**
     * 生成设备UUID
     */
    private String generateDeviceUuid() {
        // Builds the UUID from hashes. The most significant 64 bits come from the Android ID hash.
        // The least significant bits come from the device-id hash shifted into the upper 32 bits,
        // ORed with the SIM-serial hash. A null value becomes the text "null" through string
        // concatenation, so it still hashes.
        TelephonyManager tm = (TelephonyManager) this.getBaseContext().getSystemService(
                Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }
    /**
     * 发送登录信息给服务器
     */
    private void sendLogin() throws Exception {
        JSONObject json = new JSONObject();
        UserProfile user = app.getSettings();
        // With no stored user, nothing is sent and no retry is made; only a debug log records it.
        if (user != null) {
            json.put("method","userConn");
            json.put("ep", user.getEp());
            json.put("password", user.getPassword());
            json.put("historyId", user.getLoginHistoryId());
            json.put("userStateType", user.getUserStateType());
            json.put("client", "1");
            json.put("localTime", new AppPrefs(app).getServerTime());
            json.put("clientProtocol", "1");
            json.put("deviceType", "0");
            json.put("clientVersion", UpdateChecker.getVersionName(context));
            json.put("deviceName", Build.MODEL);
            json.put("devicePlatForm", Build.DEVICE);
            json.put("deviceUuid", generateDeviceUuid());
            json.put("deviceVersion", Build.VERSION.RELEASE);
            json.put("networkType", AppUtils.getNetworkType(this));
            if (new AppPrefs(app).getDebugIf()) {
                // 日志中不写出密码
                JSONObject logged = new JSONObject(json.toString());
                logged.put("password", "***");
                AppUtils.writeDebugLog(this.app, "socketLogin.." + UpdateChecker.getVersionName(this.app) + "  " + logged.toString());
            }

            // Sent on the service's connection field, the same socket that connectServer opened.
            connection.sendTextMessage(json.toString());
        } else {
            if (new AppPrefs(app).getDebugIf()) {
                AppUtils.writeDebugLog(this.app, "socketLogin..with login user is null.");
            }
        }
    }

    /**
     * 操作关闭事件
     */
    private void handleClose() throws Exception {
        if (new AppPrefs(app).getDebugIf()) {
            AppUtils.writeDebugLog(this.app, "socketClose..." +UpdateChecker.getVersionName(this.app));
        }
        // After a close, a reconnect is tried only while the user is still logged in.
        if (new AppPrefs(app).getLoginIf()) {
            reconnectServer();
        }
    }

    /**
     * 断线重连
     */
    public void reconnectServer() throws Exception {

        // There are three outcomes. If not logged in, nothing happens. If the socket is connected
        // or connecting and no reconnect is forced, nothing happens. Otherwise the force flag is
        // cleared, connecting is set, and connectServer runs on the main looper 3000 ms later.
        if (!new AppPrefs(app).getLoginIf()) {
            if (new AppPrefs(app).getDebugIf()) {
                AppUtils.writeDebugLog(this.app, " reConnServer when not login.");
            }

        } else if (!app.forceReconnect && (app.getWebSocket().isConnected() || app.connecting)) {
            if (new AppPrefs(app).getDebugIf()) {
                AppUtils.writeDebugLog(this.app, "reConnServer  ...isConn = "
                        + app.getWebSocket().isConnected() + "\tonconn = " + app.connecting + "\tnetwork status=" + AppUtils.isNetworkAvailable(this.app));
            }
        } else {
            app.forceReconnect = false;
            if (new AppPrefs(app).getDebugIf()) {
                AppUtils.writeDebugLog(this.app, " start to  reConnServer...");
            }
            // 设置正在连接中
            app.connecting = true;
            // 断线重连等待3秒
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                public void run() {
                    connectServer();
                }
            }, 3000);
        }

    }

    /**
     * 登录成功后处理方法
     */
    public void connSuccess() {
        // Asks the server for offline messages, then restarts the heartbeat alarm. Any earlier
        // alarm is cancelled first, so one stays active; it broadcasts to HeartbeatReceiver every
        // 30000 ms starting now and can wake the device. Exceptions are swallowed.
        try {
            JSONObject json = new JSONObject();
            json.put("method", "getOffLineMsg");
            app.getWebSocket().sendTextMessage(json.toString());
            /*在连接成功后启动轮询任务*/
            if (this.app.alarmManager != null && this.app.alarmIntent != null) {
                this.app.alarmManager.cancel(this.app.alarmIntent);
            }
            Intent intent = new Intent(this, HeartbeatReceiver.class);
            this.app.alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            this.app.alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            this.app.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(), 30000L, this.app.alarmIntent);
            if (new AppPrefs(app).getDebugIf()) {
                AppUtils.writeDebugLog(app, "socketLogin....start hb....");

            }
        } catch (Exception e) {
        }
    }

    /**
     * 连接聊天服务器
     */
    public void connectServer() {
        if (new AppPrefs(app).getDebugIf()) {
            AppUtils.writeDebugLog(this.app, " conning...");
        }
        // connecting stays true until onOpen, onClose or a WebSocketException clears it.
        app.connecting = true;
        try {
            this.connection.connect("ws://" + new AppPrefs(app).getSocketHost()
                    + ":" + new AppPrefs(app).getSocketPort() + "/ws",
                    new WebSocketHandler() {
                        @Override
                        public void onOpen() {
                            if (new AppPrefs(app).getDebugIf()) {
                                AppUtils.writeDebugLog(app, "socket onOpen");
                            }
                            // The open is queued before connecting is cleared, so the login is
                            // already pending when the flag drops.
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_OPEN;
                            handler.sendMessage(msg);
                            app.connecting = false;
                        }

                        @Override
                        public void onClose(int code, String reason) {
                            if (new AppPrefs(app).getDebugIf()) {
                                AppUtils.writeDebugLog(app, "socket onClose..code=" + code + ",reason=" + reason + ":network status=" + AppUtils.isNetworkAvailable(app));
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_CLOSE;
                            handler.sendMessage(msg);
                            app.connecting = false;
                        }

                        @Override
                        public void onTextMessage(String payload) {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_TEXT;
                            // The payload goes into the message's data Bundle under "msg", which
                            // MyHandler reads back.
                            msg.getData().putSerializable("msg", payload);
                            handler.sendMessage(msg);
                       }

                        // Raw and binary frames are ignored; only text frames reach the handler.
                        @Override
                        public void onRawTextMessage(byte[] payload) {
                        }

                        @Override
                        public void onBinaryMessage(byte[] payload) {
                        }
                    });
        } catch (WebSocketException e) {
            app.connecting = false;
            if (new AppPrefs(app).getDebugIf()) {
                AppUtils.writeDebugLog(app, "WebSocketException=" + e.getMessage() + ":network status=" + AppUtils.isNetworkAvailable(app));
            }
        }
    }

    /**
     * Built when the service is constructed, so it exists before connectServer can run and before
     * any callback posts to it.
     */
    private Handler handler = new MyHandler(this);

    private static final int MSG_OPEN = 1;
    private static final int MSG_CLOSE = 2;
    private static final int MSG_TEXT = 3;

    @Override
    public void onStart(Intent intent, int startId) {
        // Connects directly on each start request, without reconnectServer's login and "already
        // connected" checks.
        connectServer();
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered from the context it was registered on: the network
        // receiver from the service, the heartbeat receiver from the application.
        this.unregisterReceiver(networkReceiver);
        try {
            // onCreate 注册在应用上下文上的心跳接收器(退出登录时 shutdown 可能已注销)
            getApplicationContext().unregisterReceiver(app.receiver);
        } catch (IllegalArgumentException e) {
        }
         super.onDestroy();
    }
}
