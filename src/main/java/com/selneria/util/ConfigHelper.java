/*
 * Installs itself as the process-wide default handler for uncaught exceptions. init must run first
 * with a Context, because the log path needs the package name. Each crash appends a line with the
 * time, app version, device model, Android release and thread name, then the stack trace, to
 * crash.log. The exception then goes on to the handler that was installed before.
 */
package com.selneria.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 崩溃处理:把未捕获异常的堆栈写入 <sd卡>/<包名>/crash/crash.log,
 * 心跳时由 HeartbeatReceiver 读出上传,再交给系统原来的处理器
 */
public class ConfigHelper implements Thread.UncaughtExceptionHandler {
	private static ConfigHelper instance = new ConfigHelper();
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private ConfigHelper() {
	}

	public static ConfigHelper getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check, a second init would record this object as its own previous handler,
		// and uncaughtException would recurse.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashLog(thread, ex);
		// Passing the exception on keeps the previous handler's crash behaviour once the log is
		// written.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashLog(Thread thread, Throwable ex) {
		PrintWriter pw = null;
		// Any exception while writing is swallowed, so the crash still reaches the previous
		// handler.
		try {
			File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getPackageName()
					+ File.separator + "crash/crash.log");
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Append mode, so successive crashes collect in one file.
			pw = new PrintWriter(new FileWriter(file, true));
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " V"
					+ UpdateChecker.getVersionName(context) + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
					+ " thread=" + thread.getName());
			ex.printStackTrace(pw);
			pw.println();
		} catch (Exception e) {
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}
}
