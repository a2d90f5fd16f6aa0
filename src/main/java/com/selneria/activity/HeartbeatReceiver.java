/*
 * On each broadcast, binds to SocketService through the application context, unbinds as soon as
 * the binder arrives, and, when a login is stored, runs one heartbeat round on a new thread. The
 * round uploads any crash log during the first two rounds, bumps a persisted round counter, and
 * broadcasts two visitor-related envelopes every sixth round. It then either reconnects a dropped
 * socket or checks for an overdue ack and sends an "hb" message. Progress is shared through
 * AppPrefs (round count, send and ack times) and MainApplication fields (retryCount, connecting,
 * forceReconnect, hbAckOverdue).
 */
package com.selneria.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.selneria.bean.Region;
import com.selneria.bean.Envelope;
import com.selneria.bean.AppPrefs;
import com.selneria.util.AppUtils;
import com.selneria.util.UpdateChecker;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class HeartbeatReceiver extends BroadcastReceiver {
	
	MainApplication app = null;
	/**
	 * Filled from the binder in onServiceConnected; the worker thread reads it only after that
	 * point.
	 */
	SocketService service = null;
	
	@Override
	public void onReceive(Context context, Intent intent ) {
		
	    app = (MainApplication) context.getApplicationContext();
 
		
		
		Intent serviceIntent = new Intent(context.getApplicationContext(), SocketService.class);
		
		final ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = ((SocketService.LocalBinder) binder).getService();
				// 取得服务即解除本次绑定, 否则每次心跳都多留一个连接
				app.unbindService(this);
				
				// A missing service or missing login ends the round before the counter is touched.
				if( service == null ){ 
					if (new AppPrefs(app).getDebugIf()) {
						AppUtils.writeDebugLog(app, "hb service is null obj");
					}
					return;
				}
				if (!new AppPrefs(app).getLoginIf()) {
					if (new AppPrefs(app).getDebugIf()) {
						AppUtils.writeDebugLog(app, "hb no login");
					}
					return;
				}

				(new Thread( 
						new Runnable() {
							@Override
							public void run() {
								
								try{
									// Stored counts 0 and 1, the first two rounds, look for a
									// crash log in the app's folder on external storage.
									if( new AppPrefs(app).getHbTimes() < 2 ){
										String logpath = Environment.getExternalStorageDirectory() + File.separator + app.getPackageName() + File.separator + "crash/crash.log";
										
										File logfile = new File(logpath);
										if (logfile.exists()) {
											FileInputStream in = new FileInputStream(logfile);
											// The whole file is read into one buffer sized by
											// available() and decoded with the platform default
											// charset.
											byte[] buffer = new byte[in.available()];
											in.read(buffer);
											in.close();
											String content = new String(buffer);
											
											JSONObject logJson = new JSONObject();
											logJson.put("method", "sendMobileLog");
											logJson.put("content", content);
											logJson.put("version", UpdateChecker.getVersionName(app));
											app.getWebSocket().sendTextMessage(logJson.toString());
											// 发出后才删除, 连接断开时留待下次
											if (app.getWebSocket().isConnected()) {
												logfile.delete();
											}
										}
									}
									
									// The checks below use the value read before the increment, so
									// the first round sees 0.
									Integer hbtimes = new AppPrefs(app).getHbTimes();
									
									new AppPrefs(app).setHbTimes(hbtimes + 1);
									
									// Counts 0, 6, 12 and so on request online visitors and the
									// visitor limit through the app's "com.selneria.message"
									// broadcast, each with empty content.
									if( hbtimes % 6 == 0 ){
										Envelope checkVisitorsEnvelope = new Envelope(Region.CHECK_ONLINE_VISITORS);
										checkVisitorsEnvelope.setContent("");
										
										Intent checkVisitorsIntent = new Intent();
										checkVisitorsIntent.setAction("com.selneria.message");
										checkVisitorsIntent.putExtra("message", checkVisitorsEnvelope);
										app.sendBroadcast(checkVisitorsIntent);
										
										Envelope visitorLimitEnvelope = new Envelope(Region.VISITOR_LIMIT);
										visitorLimitEnvelope.setContent("");
										
										Intent visitorLimitIntent = new Intent();
										visitorLimitIntent.setAction("com.selneria.message");
										visitorLimitIntent.putExtra("message", visitorLimitEnvelope);
										app.sendBroadcast(visitorLimitIntent);
										
										
									}
									// Counts 0 to 2 skip the connection check; from 3 on, a closed
									// connection triggers a reconnect and this round sends no hb.
									if (hbtimes > 2 && !service.getConnection().isConnected()) {
										if (new AppPrefs(app).getDebugIf()) {
											if (new AppPrefs(app).getDebugIf()) {
												AppUtils.writeDebugLog(app, "HB  wsc is not connected");
											}
										}
										service.reconnectServer();
									} else {
										// heartbeat ack overdue by more than six minutes
										if(    hbtimes > 2 
												&& new AppPrefs(app).getHbAckTime() > 0
												&& app.getServerTime() - new AppPrefs(app).getHbAckTime() > 6 * 60 * 1000) {

											if (new AppPrefs(app).getDebugIf()) {
												app.hbAckOverdue = true;
												AppUtils.writeDebugLog(app, "hbAck over(" + app.retryCount + ")" + (app.getServerTime() - new AppPrefs(app).getHbAckTime()) + " " + app.getDebugInfo());
											}
											// Reached only when an ack time is stored and server
											// time is past it by more than 360000 ms (6*60*1000);
											// the third overdue round in a row (retryCount 3)
											// disconnects, sets forceReconnect and restarts the
											// count at 0.
											app.retryCount++;

											if (app.retryCount > 2) {
												service
														.getConnection()
														.disconnect();
												// 关闭socket后将conn设为false
												app.connecting = false;

												app.forceReconnect = true;
												if (new AppPrefs(app).getDebugIf()) {
													AppUtils.writeDebugLog(app,"hback over times>5 close socke, set conn false");
												}

												app.retryCount = 0;
											}
											service.reconnectServer();
										}else{
											// Any round that is not overdue, including one with no
											// stored ack time (0), resets the retry streak.
											app.retryCount = 0;  
											
											app.hbAckOverdue = false;
										}
										
										JSONObject hbJson = new JSONObject();
										hbJson.put("method", "hb");
										
										// The hb goes out on overdue rounds too, after
										// reconnectServer has been asked for.
										service.getConnection().sendTextMessage( hbJson.toString() );
										// The send time uses the same server clock as the ack time
										// compared above.
										new AppPrefs(app).setHbTime( app.getServerTime());

										if (new AppPrefs(app).getDebugIf() && app.hbAckOverdue) {
											AppUtils.writeDebugLog(app, "hb...");	
										}
									}
								}catch(Exception e){
									
									String  errorinfo = e.getMessage();
									// This message comes from Android when looper-bound code runs
									// on this plain thread; the connecting flag is cleared in that
									// case.
									if( errorinfo != null && errorinfo.indexOf("Looper.prepare") != -1){
										app.connecting = false;
									}
									
									if (new AppPrefs(app).getDebugIf()) {
										AppUtils.writeDebugLog(app, "hb..." + new AppPrefs(app).getHbTimes() + "\t" +  "error=" + e.getMessage() + "  " + app.getDebugInfo());	
									}
									
								}
							}
						}
				)).start();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};

		// BIND_AUTO_CREATE starts the service if needed; the callback arrives later on the main
		// thread, so the file and socket work above runs on its own thread.
		context.getApplicationContext().bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
	
	}
}
