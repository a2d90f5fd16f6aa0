/*
 * Vibrates for the given milliseconds through the vibrator system service, doing nothing when that
 * service is unavailable.
 */
package com.selneria.util;

import android.content.Context;
import android.os.Vibrator;

public class DeviceUtil {

	public static void Vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}
}
