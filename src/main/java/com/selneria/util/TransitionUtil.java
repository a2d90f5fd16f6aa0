package com.selneria.util;

// The animations of the next activity change; MainTabActivity applies and clears them in onPause
public class TransitionUtil {
	public static int enterAnim = 0;
	public static int exitAnim = 0;

	public static void set(int enter, int exit) {
		enterAnim = enter;
		exitAnim = exit;
	}

	public static void clear() {
		enterAnim = 0;
		exitAnim = 0;
	}
}
