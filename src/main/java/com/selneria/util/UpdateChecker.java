package com.selneria.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selneria.R;
import com.selneria.activity.MainApplication;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.UserProfile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 版本检查:向服务器询问当前版本,有新版本时提示下载
 */
public class UpdateChecker {
	private Context context;

	public UpdateChecker(Context context) {
		this.context = context;
	}

	/**
	 * 本程序的版本名(清单中的 versionName)
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A null versionName becomes "". It splits to one empty segment that reads as 0, so
			// any server version with a nonzero part counts as newer.
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 检查更新
	 * @param showResult 1:没有新版本或检查失败时也提示
	 */
	public void checkForUpdate(final int showResult) {
		final MainApplication app = (MainApplication) context.getApplicationContext();
		final String current = getVersionName(context);
		String url = new AppPrefs(app).getWebServer() + "/mobile/checkVersion.800";
		RequestQueue queue = app.getRequestQueue();
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// version and url are required: if either is missing, getString throws into
					// the failure branch. info is optional, and optString gives "" when it is
					// absent.
					String version = json.getString("version");
					// The dialog shows only when the server's version is strictly newer. Equal
					// versions such as "1.2" and "1.2.0" show nothing.
					if (compareVersion(version, current) > 0) {
						showDownloadDialog(version, json.getString("url"), json.optString("info"));
					} else if (showResult == 1) {
						Toast.makeText(context, "当前已是最新版本 V" + current, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					if (showResult == 1) {
						Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (showResult == 1) {
					Toast.makeText(context, "检查更新失败,请检查网络是否正常.", Toast.LENGTH_SHORT).show();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley calls this when it builds the request body, so the token is read at send
				// time rather than when checkForUpdate runs.
				Map<String, String> params = new HashMap<String, String>();
				UserProfile user = app.getSettings();
				if (user != null && user.getTokenId() != null) {
					params.put("tokenId", user.getTokenId());
				}
				params.put("clientType", "2");
				params.put("version", current);
				return params;
			}
		};
		queue.add(request);
	}

	private void showDownloadDialog(String version, final String url, String info) {
		StringBuffer msg = new StringBuffer("发现新版本 V" + version + ",是否下载?");
		if (info != null && info.length() > 0) {
			msg.append("\n").append(info);
		}
		new AlertDialog.Builder(context).setIcon(R.drawable.icon_notice).setTitle("版本更新")
				.setMessage(msg.toString())
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// Needed when starting an activity from a context that may not be an
						// Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/**
	 * 按点分的数字逐段比较版本名, a 较新时返回正数
	 */
	static int compareVersion(String a, String b) {
		// Missing segments count as 0, and only the sign of the result matters. Example: "1.10" vs
		// "1.9" gives 10 - 9 = 1, so a is newer. "1.2" vs "1.2.0" gives 0.
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int x = i < as.length ? toInt(as[i]) : 0;
			int y = i < bs.length ? toInt(bs[i]) : 0;
			if (x != y) {
				return x - y;
			}
		}
		return 0;
	}

	private static int toInt(String s) {
		try {
			// Non-digits are stripped, so "2-rc3" reads as 23. A segment with no digits, or one
			// too long for an int, throws and reads as 0.
			return Integer.parseInt(s.replaceAll("[^0-9]", ""));
		} catch (Exception e) {
			return 0;
		}
	}
}
