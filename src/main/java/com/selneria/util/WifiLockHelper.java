/*
 * Wraps one full-mode WifiLock that is not reference counted. acquire and release each check
 * isHeld, so any number of acquires is undone by a single release.
 */
package com.selneria.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 登录后持有 WifiLock,使锁屏时 wifi 不休眠,长连接不断;注销时释放
 */
public class WifiLockHelper {
	private WifiManager.WifiLock wifiLock;

	public WifiLockHelper(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "POP800");
		// 每次登录都会 acquire,注销只 release 一次
		wifiLock.setReferenceCounted(false);
	}

	public void acquire() {
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	public void release() {
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
}
