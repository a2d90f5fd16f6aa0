package com.selneria.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selneria.R;
import com.selneria.activity.MainApplication;
import com.selneria.activity.SocketService;
import com.selneria.bean.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers for states, icons, dates, files, network and bitmaps.
 */
public class AppUtils {
	private static final String tag = "POP800";

	// agent states (userStateType): 0 offline, 1 online, 2 idle, 3 busy, 4 away, 5 invisible
	private static final String[] STATE_NAMES = new String[]{"离线", "在线", "空闲", "忙碌", "离开", "隐身"};
	/**
	 * All three icon arrays are indexed by state and must keep the six entries of STATE_NAMES. For
	 * invisible (5), the head icons reuse the offline picture.
	 */
	private static final int[] STATE_ICONS = new int[]{R.drawable.offline, R.drawable.online,
			R.drawable.idle, R.drawable.busy, R.drawable.leave, R.drawable.hide};
	private static final int[] MALE_ICONS = new int[]{R.drawable.male_fln, R.drawable.male_nln,
			R.drawable.male_chat, R.drawable.male_busy, R.drawable.male_awy, R.drawable.male_fln};
	private static final int[] FEMALE_ICONS = new int[]{R.drawable.female_fln, R.drawable.female_nln,
			R.drawable.female_chat, R.drawable.female_busy, R.drawable.female_awy, R.drawable.female_fln};

	private static int stateIndex(Integer state) {
		// Null, negative or too large values read as 0. For example, state 7 gives the offline
		// name and icon.
		if (state == null || state < 0 || state >= STATE_NAMES.length) {
			return 0;
		}
		return state;
	}

	/**
	 * The name of a state. type 1: the agent's own state as chosen;
	 * type 0: a contact as others see it, where invisible (and a visitor's 5 and above) is offline.
	 */
	public static String getStatusText(Integer state, int type) {
		int index = stateIndex(state);
		// getStatusText(5, 0) gives the offline name, while getStatusText(5, 1) gives the
		// invisible one.
		if (type == 0 && index == 5) {
			index = 0;
		}
		return STATE_NAMES[index];
	}

	// the icon of the agent's own state button
	public static int getStatusIcon(Integer state) {
		return STATE_ICONS[stateIndex(state)];
	}

	/**
	 * The head icon of a contact. Colleagues have 32-character ids, group chats start with COM_,
	 * any other id is a visitor (in talk for states 1 to 4). sex 0 is female.
	 */
	public static int getUserIcon(Integer sex, Integer state, String userId) {
		// Group chats are checked before the length rule, since their ids can be any length.
		if (userId != null && userId.startsWith("COM_")) {
			return R.drawable.group;
		}
		// A null id falls through to the colleague icons.
		if (userId != null && userId.length() != 32) {
			// A visitor in state 5 or a state outside 1 to 4 gets visitor_off.
			if (state != null && state >= 1 && state < 5) {
				return R.drawable.visitor_on;
			}
			return R.drawable.visitor_off;
		}
		int index = stateIndex(state);
		// A null sex gets the male icons.
		if (sex != null && sex == 0) {
			return FEMALE_ICONS[index];
		}
		return MALE_ICONS[index];
	}

	public static String stripHtml(String html) {
		if (html == null) {
			return "";
		}
		// Only tags are removed and entities stay. For example, "<b>a&amp;b</b> " becomes
		// "a&amp;b".
		return html.replaceAll("<[^>]*>", "").trim();
	}

	public static String getDate() {
		// A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
	}

	public static String getDateEN(Long time) {
		// A null time gives "". Formatting uses the device locale and shows seconds.
		if (time == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
	}

	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// appends a line to <sdcard>/<package>/debug.log, the file MainTabActivity uploads
	public static synchronized void writeDebugLog(Context context, String message) {
		Writer writer = null;
		try {
			File dir = new File(getSdCardPath() + File.separator + context.getPackageName());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Opened in append mode, so the log only grows until deleted.
			writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "debug.log"), true), "UTF-8");
			writer.write(getDateEN(System.currentTimeMillis()) + " " + message + "\n");
		} catch (Exception e) {
			// Any failure is only logged, so callers never see an exception.
			Log.e(tag, "writeDebugLog: " + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// 播放提示音,放完即释放;声音无法播放时 create 返回 null
	public static void play(MediaPlayer player) {
		if (player != null) {
			// The player is released once playback ends and can't be started again after that.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// WIFI, MOBILE, ... or NONE
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		return info.getTypeName();
	}

	public static boolean isServiceRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only this app's SocketService class is searched for.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : services) {
			if (SocketService.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// posts the form to the web server's path; the answer is not waited for
	public static void sendPostRequest(Context context, String path, final Map<String, String> params) {
		// The path is appended as is, so it must carry its own leading separator.
		final String url = new AppPrefs(context).getWebServer() + path;
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(tag, "post " + url + " failed: " + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// The map is used as given, so a change made after the call but before sending
				// still goes out.
				return params;
			}
		};
		((MainApplication) context.getApplicationContext()).getRequestQueue().add(request);
	}

	// posts the file as multipart/form-data (part "file") and returns the answer; blocks
	public static String uploadFile(String filePath, String url) throws IOException {
		// The boundary is built from the time and must not occur inside the file's bytes.
		String boundary = "----POP800" + System.currentTimeMillis();
		File file = new File(filePath);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--" + boundary + "\r\n");
			// writeBytes keeps only the low byte of each char, so the file name is encoded as
			// UTF-8 bytes here instead.
			out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n")
					.getBytes("UTF-8"));
			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// The closing boundary needs the CRLF before it and the trailing "--".
			out.writeBytes("\r\n--" + boundary + "--\r\n");
			out.flush();
			out.close();

			// For an HTTP error status this throws an IOException instead of returning the error
			// body.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					result.write(buffer, 0, len);
				}
			} finally {
				is.close();
			}
			// The response is read as UTF-8 whatever its declared charset.
			return result.toString("UTF-8");
		} finally {
			// This runs on every path, including after an exception.
			conn.disconnect();
		}
	}

	public static boolean deleteDirectory(String path) {
		return deleteFile(new File(path));
	}

	private static boolean deleteFile(File file) {
		// A missing path returns false. Failures on children are ignored, and only the top entry's
		// delete result is returned.
		if (!file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. For example, 3dp at density 1.5 gives 4.5 + 0.5,
		// which is 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	// shrinks the bitmap to fit maxWidth x maxHeight, keeping its ratio; a smaller one is returned as is
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The same instance comes back in this case, not a copy.
		if (w <= maxWidth && h <= maxHeight) {
			return bitmap;
		}
		// For example, 800x600 into 400x400 gives min(0.5, 0.667) = 0.5, so the result is 400x300.
		float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	// writes the bitmap to the path (PNG for .png, JPEG otherwise), creating its folder
	public static void saveBitmap(Bitmap bitmap, String path) {
		FileOutputStream out = null;
		try {
			File file = new File(path);
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			// Locale.US keeps the lowercasing free of locale-specific case rules.
			Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			out = new FileOutputStream(file);
			// Quality 90 applies to JPEG only. PNG is lossless and ignores it.
			bitmap.compress(format, 90, out);
			out.flush();
		} catch (Exception e) {
			// Failures are only logged, and a partly written file may remain.
			Log.e(tag, "saveBitmap: " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
