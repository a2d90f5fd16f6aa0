/*
 * Base for the app's screens that keeps the socket service running and hands message broadcasts to
 * subclasses. onStart starts SocketService if it is not running and registers a receiver for the
 * message action; onDestroy unregisters it. The receiverRegistered flag pairs those two steps so
 * each activity registers at most once. onResume and onStop update the active-state preference.
 * Login and splash screens skip both the receiver and the service start.
 */
package com.selneria.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selneria.bean.Envelope;
import com.selneria.bean.AppPrefs;
import com.selneria.util.AppUtils;

public abstract class BaseActivity extends Activity {

	private MainApplication app = null;
    private Boolean receiverRegistered = false;

	/*消息广播接收器*/
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a "message" extra are dropped, so subclasses only ever get a
			// non-null envelope.
			Envelope message = (Envelope) intent.getSerializableExtra("message");
			if (message != null) {
				onMessageReceived(message);
			}
		}
	};

    @Override
	protected void onStop() {
        super.onStop();

		app = (MainApplication) getApplicationContext();
		// Only while logged in is the activity recorded (never the login screen) and the active
		// state cleared with a notification shown.
		if (new AppPrefs(app).getLoginIf()) {
			if (!this.getClass().getName().equals("com.selneria.activity.LoginActivity")) {
				app.recordActivity(this);
			}
			//判断是否后台提醒有该activity
			if(app.createNotificationHelper(this).isAppOnForeground()) {
				new AppPrefs(app).setActiveState(false);
				app.createNotificationHelper(this).showNotification("POP800", "POP800在线客服系统运行中");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(!this.getClass().getName().equals("com.selneria.activity.LoginActivity") &&
           !this.getClass().getName().equals("com.selneria.activity.SplashActivity")) {
            // The flag is only set by onStart, which skips login and splash, so those screens
            // never reach the unregister call.
            if (receiverRegistered) {
                if(messageReceiver != null) {
                    unregisterReceiver(messageReceiver);
                    receiverRegistered = false;
                }
            }
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		app = (MainApplication) getApplicationContext();
		new AppPrefs(app).setActiveState(true);

	}

    @Override
    public void onStart() {
        super.onStart();
        // onDestroy is the only place that unregisters, so without this check a restarted activity
        // would register the same receiver twice.
        if(!receiverRegistered)
        {
            if(!this.getClass().getName().equals("com.selneria.activity.LoginActivity") &&
               !this.getClass().getName().equals("com.selneria.activity.SplashActivity" )) {
                /*测试聊天机器人是否在运行*/
                boolean serviceRunning = AppUtils.isServiceRunning(this);
                if (!serviceRunning) {
                    /*启动聊天机器人*/
                    Intent connIntent = new Intent(this, SocketService.class);
                    this.startService(connIntent);
                    AppUtils.writeDebugLog(this,"service is not runing, start service....."+serviceRunning);
                }
                /*注册广播接收器*/
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.selneria.message");
                // Only senders holding the named permission can deliver to this receiver.
                registerReceiver(messageReceiver, filter, "com.selneria.permission.MESSAGE", null);
                receiverRegistered = true;
            }
        }
    }
	/**
	 * 消息广播接收器
	 */
	public abstract void onMessageReceived(Envelope message);
}
