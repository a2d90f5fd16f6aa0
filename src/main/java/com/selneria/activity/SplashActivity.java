/*
 * Entry screen that resumes the last screen or falls back to login. With a stored login, settings
 * and a non-empty previous activity name other than LoginActivity, it starts that class by name
 * and finishes. Otherwise, or if that fails, it clears the login flag, shows the full-screen
 * welcome layout and schedules LoginActivity. The activity is added to the app's activity list in
 * onCreate and removed in onDestroy.
 */
package com.selneria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.WindowManager;

import com.selneria.R;
import com.selneria.bean.Envelope;
import com.selneria.bean.AppPrefs;

public class SplashActivity extends BaseActivity {

	private Handler handler;
	private MainApplication app = null;

	@Override
	public void onMessageReceived(Envelope message) {
		// Only a default case exists, so every incoming message is ignored here.
		switch (message.getRegion()) {
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean loadSplash = false;
		app = (MainApplication) getApplicationContext();
		app.getActivities().add(this);

		if (new AppPrefs(app).getLoginIf() && app.getSettings() != null 
				&& app.getPreActivity() != null && !"".equals(app.getPreActivity())) {
			
			if (app.getPreActivity().equals("com.selneria.activity.LoginActivity")){
				loadSplash = true;
			} else {
				Intent intent = new Intent();
				try {
					// Chat state flags are cleared unless the screen being resumed is
					// ChatActivity.
					if (!app.getPreActivity().equals("com.selneria.activity.ChatActivity") ) {
						new AppPrefs(this).setChating(false);
						new AppPrefs(this).setChatingActive(false);
					}
					
					// An unknown stored class name throws, is caught, and shows the splash
					// instead.
					intent.setClass(this, Class.forName(app.getPreActivity()));
					startActivity(intent);
					this.finish();
					
				} catch (Exception e) {
					loadSplash = true;
				}
			}
		} else {
			loadSplash = true;
		}
		
		
		if (loadSplash) {
			// Clearing the stored login makes the next launch show the splash again rather than
			// resuming.
			new AppPrefs(app).setLoginIf(false);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.welcome);
			scheduleLaunch();
		}
	}

	/**
	 * Opens the login screen after one second.
	 */
	public void scheduleLaunch() {

		// Created on the UI thread in onCreate, so the delayed run executes there.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				launchLogin();
			}
		}, 1 * 1000);
	}

	public void launchLogin() {
		Intent intent = new Intent();
		intent.setClass(SplashActivity.this, LoginActivity.class);
		startActivity(intent);
		// Finishing keeps the splash off the back stack.
		this.finish();
	}

	public void moveSound() {
	}

	/** 创建快捷方式 **/
	public void createShortcut() {
		// Asks the launcher to add a home-screen icon with the app name that reopens this
		// activity.
		Intent addShortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		String title = getResources().getString(R.string.app_name);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ic_launcher);
		Intent shortcutIntent = new Intent(this, SplashActivity.class);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		sendBroadcast(addShortcutIntent);

	}

	@Override
	protected void onDestroy() {
		// Matches the add in onCreate so the list drops this activity when it is destroyed.
		app.getActivities().remove(this);
		super.onDestroy();
	}

}
