package com.selneria.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selneria.activity.MainApplication;
import com.selneria.activity.SocketService;

/**
 * 监听网络状态:网络恢复且长连接已断时,让 SocketService 重连
 */
public class NetworkReceiver extends BroadcastReceiver {
	private SocketService socketService;
	/* 1:写调试日志 */
	private int debugLog = 0;

	public void setSocketService(SocketService socketService) {
		this.socketService = socketService;
	}

	public void setDebugLog(int debugLog) {
		this.debugLog = debugLog;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions reaching this receiver are ignored.
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, info is null, which counts as unavailable.
		boolean available = info != null && info.isConnected();
		MainApplication app = (MainApplication) context.getApplicationContext();
		if (debugLog == 1) {
			AppUtils.writeDebugLog(app, "network changed, available=" + available
					+ (info != null ? " type=" + info.getTypeName() : ""));
		}
		// Reconnects only once a service has been set and the socket is down, so repeated
		// broadcasts on a live link open no second connection.
		if (available && socketService != null && !app.getWebSocket().isConnected()) {
			try {
				socketService.reconnectServer();
			} catch (Exception e) {
				if (debugLog == 1) {
					AppUtils.writeDebugLog(app, "network reconnect failed " + e.getMessage());
				}
			}
		}
	}
}
