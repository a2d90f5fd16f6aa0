/*
 * Posts and removes one status-bar notification for the app, and checks whether the app's process
 * currently has one particular importance level. Before building the notification,
 * showNotification turns img tags into placeholder text and strips &nbsp; and other HTML from both
 * title and message. The notification opens ChatActivity when the helper's context is that
 * activity, and MainTabActivity otherwise. showNotification and cancelNotification use the same
 * tag and id 5, so a later call replaces or removes the earlier notification.
 */
package com.selneria.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selneria.R;

import java.util.List;

public class NotificationHelper {
	private Context context;
	private final String tag = "POP800";
	private boolean notificationShown = false;
	
	public NotificationHelper(Context context) {
		this.context = context;
	}

	public void showNotification(String title, String message) {
		try {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (message != null) {
				// The pattern matches "img" in any mix of case: "hi<IMG src=a.png>" becomes "hi"
				// followed by the placeholder text.
				message = message.replaceAll("<(i|I)(m|M)(g|G)[^>]*>", "[图片]");
				message = message.replaceAll("&nbsp;", "");
				message = AppUtils.stripHtml(message);
			}
			if (title != null) {
				title = title.replaceAll("<(i|I)(m|M)(g|G)[^>]*>", "[图片]");
				title = title.replaceAll("&nbsp;", "");
				title = AppUtils.stripHtml(title);
			}
				
			Notification notification = new Notification(R.drawable.icon_notice,
					message, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			
			// Open the chat screen if that is where we are, otherwise the main screen
			String activityClassName = "com.selneria.activity.MainTabActivity";
			if("com.selneria.activity.ChatActivity".equals(context.getClass().getName())){
				activityClassName = "com.selneria.activity.ChatActivity";
			}
			
			// Any failure from here on, including a class that cannot be loaded by this name, is
			// swallowed by the catch below, and nothing is posted.
			Intent notificationIntent = new Intent(context, Class.forName(activityClassName));
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			// Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
			// and updates its intent instead of creating another.
			PendingIntent contentIntent = PendingIntent.getActivity(
					context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, title, message,
					contentIntent);

			notificationManager.notify(tag, 5, notification);
			notificationShown = true;
		} catch (Exception ex) {
		}
	}

	public void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(tag, 5);
		notificationShown = false;
	}

	public boolean isAppOnForeground() {
		boolean isActive = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		String packageName = context.getPackageName();
		// Returns false when the system gives no process list.
		if (appProcesses == null || packageName == null)
			return isActive;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Only a process whose name equals the package name counts, and only at the
			// IMPORTANCE_PERCEPTIBLE_PRE_26 level. Other processes of the app or other levels
			// leave the result false.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26
					) {
				Log.e(tag, "---isAppOnForeground------"+appProcess.processName +"  packageName:"+packageName);
				isActive = true;
				break;
			}
		}

		return isActive;
	}
}
