/*
 * Shows one of several settings panels, picked by the "SET_KEY" intent extra: an about page, a
 * static VIP help list, a feedback form, or switch lists for sound, vibration and visitor-monitor
 * options. Switch lists are built from the application's current UserProfile and handed to
 * SwitchAdapter. VIP users can sync custom sounds: a Volley POST returns seven sound flags and
 * URLs, which are written to the in-memory profile and the local DAO, and each enabled sound is
 * downloaded on its own background thread. The activity registers itself in the application's
 * activity list in onCreate and removes itself in onDestroy.
 */
package com.selneria.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selneria.R;
import com.selneria.adapter.HelpItemsAdapter;
import com.selneria.adapter.SwitchAdapter;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.DataItem;
import com.selneria.bean.Envelope;
import com.selneria.bean.KeyValue;
import com.selneria.bean.UserProfile;
import com.selneria.jdbc.UserDetailDao;
import com.selneria.util.AppUtils;
import com.selneria.util.DialogUtil;
import com.selneria.util.UpdateChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SettingInnerActivity extends BaseActivity{
	@SuppressWarnings("unused")
	private ListView soundListView,vipHelpListView,monitorVisitorListView,vibrateListView;
	private Button backButton=null,syncSoundButton;
	private MainApplication app=null;
	@SuppressWarnings("unused")
	private Context context=null;
	/**
	 * Decides which panel onCreate reveals; a null or unrecognised key matches no branch, so only
	 * the title and the shared buttons are set up.
	 */
	private String pageTitle,settingKey="";
	private TextView titleView=null;
	/**
	 * Snapshot taken in onCreate to fill the switch lists; the click handler and sync code read
	 * app.getSettings() again instead.
	 */
	private UserProfile userSettings=null;
	private EditText feedbackEdit=null;
	private Button submitButton=null;
	/**
	 * At most one progress dialog is held; showRequestDialog replaces it and both Volley callbacks
	 * dismiss it.
	 */
	private Dialog requestDialog=null;

	

	@Override
	public void onMessageReceived(Envelope envelope) {
		switch(envelope.getRegion()){
		
		}		
	}
	
	/**
	 * Needed because the switch lists are raw LinkedList instances filled without a type argument.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_inner_layout);
		context=this;
		Bundle bundle=this.getIntent().getExtras();
		// With no extras at all, the about panel opens with a fixed title.
		if(bundle==null){
			pageTitle="关于";
			settingKey="about";
		}else{
			// If the bundle lacks either key, getString yields null; a null key fails every equals
			// check below.
			pageTitle=bundle.getString("SET_TITLE");
			settingKey=bundle.getString("SET_KEY");
		}
		app=(MainApplication)getApplicationContext();
		// Paired with the removal in onDestroy so the application's list does not keep a finished
		// activity.
		app.getActivities().add(this);
		userSettings=app.getSettings();
		if("about".equals(settingKey)){
			LinearLayout aboutView=(LinearLayout)findViewById(R.id.ll_about);
			aboutView.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.setting_about_version)).setText("版本:"+"V"+UpdateChecker.getVersionName(this));
		}else if("vip".equals(settingKey)){
			((LinearLayout)findViewById(R.id.ll_vip)).setVisibility(View.VISIBLE);
			vipHelpListView=(ListView)findViewById(R.id.vipHelpListview);
			// Each KeyValue pairs a numbered heading with its body text; HelpItemsAdapter renders
			// the fixed nine entries.
			List<KeyValue> helpItems=new ArrayList<KeyValue>();
			helpItems.add(new KeyValue("1.浏览访客监控","实时监控网站上的浏览访客,查看访客的访问页面,访问来源,搜索引擎,搜索关键字,操作系统和浏览器类型等信息,可以通过手机客户端对访客进行\"手动邀请\",\"强制邀请\",\"阻止访客\"."));
			helpItems.add(new KeyValue("2.访客等待","支持访客等待功能,手机客户端也可以接待等待咨询中的访客."));
			helpItems.add(new KeyValue("3.自定义声音","PC版本登录客户端进入->系统设置->自定义声音->手机客户端设置自定义声音,对于VIP用户在手机客户端登录后可进入设置面板->声音提示->同步自定义声音设置."));
			helpItems.add(new KeyValue("4.手机和PC客户端同时接收消息","对于VIP用户手机版本和PC客户端可以同时登录,并且可以同时接收和回复访客消息."));
			helpItems.add(new KeyValue("5.对话协助","与访客对话过程中VIP用户可以邀请其他客服加入对话."));
			helpItems.add(new KeyValue("6.手机聊天记录查看","VIP用户在手机客户端可以查看所有在手机中对话过的历史聊天记录,免费版本只能查看最近24小时之内的对话记录."));
			helpItems.add(new KeyValue("7.多账号绑定","VIP用户可以在PC客户端->VIP专区->账号绑定中进行账号之间的绑定操作,当手机登录后即可实现登录多个账号."));
			helpItems.add(new KeyValue("8.短语分组","对于VIP用户手机客户端支持短语的分组功能."));
			helpItems.add(new KeyValue("9.多站点功能","VIP支持多站点功能,访客监控,数据等信息可以区分站点查看."));
			HelpItemsAdapter adapter=new HelpItemsAdapter(this, helpItems);
			vipHelpListView.setAdapter(adapter);
		}else if("feedback".equals(settingKey)){
			((LinearLayout)findViewById(R.id.ll_feedback)).setVisibility(View.VISIBLE);
		}else if("soundSet".equals(settingKey)){
			((LinearLayout)findViewById(R.id.ll_sound_ts)).setVisibility(View.VISIBLE);
			soundListView=(ListView)findViewById(R.id.soundListview);
			// Each DataItem holds a label, a short key, the current value from the profile, and
			// the server path used when that switch changes.
			LinkedList switchList=new LinkedList();
			switchList.add(new DataItem("访客消息","vms",userSettings.getVmsIf(),"/mobile/updateVmsIf.800"));
			switchList.add(new DataItem("好友消息","fms",userSettings.getFmsIf(),"/mobile/updateFmsIf.800"));
			switchList.add(new DataItem("访客上线","vos",userSettings.getVosIf(),"/mobile/updateVosIf.800"));
			switchList.add(new DataItem("好友上线","fos",userSettings.getFosIf(),"/mobile/updateFosIf.800"));
			switchList.add(new DataItem("访客下线","vls",userSettings.getVlsIf(),"/mobile/updateVlsIf.800"));
			switchList.add(new DataItem("好友下线","fls",userSettings.getFlsIf(),"/mobile/updateFlsIf.800"));
			switchList.add(new DataItem("等待访客","vqs",userSettings.getVqsIf(),"/mobile/updateVqsIf.800"));
			SwitchAdapter switchAdapter=new SwitchAdapter(this, switchList);
			soundListView.setAdapter(switchAdapter);
			syncSoundButton=(Button)findViewById(R.id.btn_sync_sound);
			syncSoundButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The VIP flag is read from the application's settings at click time, so a
					// profile refreshed after onCreate is honoured.
					if(app.getSettings().isM_vip()){
						syncSounds();
					}else{
						DialogUtil.ToastDialog(SettingInnerActivity.this, "自定义声音同步", "同步失败,免费用户无权限使用此功能.");
					}
				}
			});
			TextView prompt=(TextView)findViewById(R.id.setting_sync_ts);
			prompt.setText("请登录桌面客户端,进入->系统设置->自定义声音->手机客户端 进行设置.设置完毕之后请在上面点击同步按钮.");
		}else if("vibrateSet".equals(settingKey)){
			((LinearLayout)findViewById(R.id.ll_vibrate_ts)).setVisibility(View.VISIBLE);
			vibrateListView=(ListView)findViewById(R.id.vibrateListview);
			// Same pattern as the sound list, with keys ending in "v" and the matching vibration
			// getters and paths.
			LinkedList switchList=new LinkedList();
			switchList.add(new DataItem("访客消息","vmv",userSettings.getVmvIf(),"/mobile/updateVmvIf.800"));
			switchList.add(new DataItem("好友消息","fmv",userSettings.getFmvIf(),"/mobile/updateFmvIf.800"));
			switchList.add(new DataItem("访客上线","vov",userSettings.getVovIf(),"/mobile/updateVovIf.800"));
			switchList.add(new DataItem("好友上线","fov",userSettings.getFovIf(),"/mobile/updateFovIf.800"));
			switchList.add(new DataItem("访客下线","vlv",userSettings.getVlvIf(),"/mobile/updateVlvIf.800"));
			switchList.add(new DataItem("好友下线","flv",userSettings.getFlvIf(),"/mobile/updateFlvIf.800"));
			switchList.add(new DataItem("等待访客","vqv",userSettings.getVqvIf(),"/mobile/updateVqvIf.800"));
			SwitchAdapter switchAdapter=new SwitchAdapter(this, switchList);
			vibrateListView.setAdapter(switchAdapter);
		}else if("monitorVisitor".equals(settingKey)){
			((LinearLayout)findViewById(R.id.ll_monitor_visitor)).setVisibility(View.VISIBLE);
			monitorVisitorListView=(ListView)findViewById(R.id.monitorVisitorListview);
			// Five switches here, covering network type, notification, sound and vibration while
			// monitoring visitors.
			LinkedList switchList=new LinkedList();
			switchList.add(new DataItem("WIFI下监控状态","mvw",userSettings.getMonitorVisitorWifi(),"/mobile/updateMonitorWifi.800"));
			switchList.add(new DataItem("2G/3G下监控状态","mvg",userSettings.getMonitorVisitorG(),"/mobile/updateMonitorG.800"));
			switchList.add(new DataItem("后台通知","mvn",userSettings.getMonitorVisitorNotice(),"/mobile/updateMonitorNotice.800"));
			switchList.add(new DataItem("提示声音","mvs",userSettings.getMonitorVisitorSound(),"/mobile/updateMonitorSound.800"));
			switchList.add(new DataItem("手机震动","mvv",userSettings.getMonitorVisitorVibrate(),"/mobile/updateMonitorVibrate.800"));
			SwitchAdapter switchAdapter=new SwitchAdapter(this, switchList);
			monitorVisitorListView.setAdapter(switchAdapter);
		}
		// These views are looked up for every panel, so the feedback listener is attached even
		// when its panel stays hidden.
		backButton=(Button)findViewById(R.id.setting_inner_back);
		titleView=(TextView)findViewById(R.id.setting_inner_title);
		feedbackEdit=(EditText)findViewById(R.id.tv_feedback_content);
		submitButton=(Button)findViewById(R.id.btn_feedback_submit);
		titleView.setText(pageTitle);
	
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back navigation starts MainTabActivity with FLAG_ACTIVITY_NEW_TASK and a
				// slide-out animation instead of calling finish().
				Intent intent = new Intent(context,MainTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				context.startActivity(intent);
				overridePendingTransition(R.anim.in_froms_left, R.anim.out_to_right);
			}
		});
	
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String message=feedbackEdit.getText().toString();
				// An empty message does nothing and gives no feedback.
				if(message.length()>0){
					// Without a connected socket, the user gets a toast and the text stays in the
					// box for another try.
					if(!app.getWebSocket().isConnected()){
						Toast.makeText(context, "消息发送失败,请检查网络是否正常.", Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						// Payload sent over the socket:
						// {"method":"sendFeedBack","message":text,"needBack":0}.
						JSONObject json=new JSONObject();
						json.put("method","sendFeedBack");
						json.put("message",message);
						json.put("needBack",0);
						app.getWebSocket().sendTextMessage(json.toString());
						// The thank-you toast follows sendTextMessage returning, not a reply from
						// the server. If building or sending throws, the empty catch means no
						// toast, no clearing and no navigation.
						Toast.makeText(context, "您的反馈意见已经提交,谢谢您的反馈!", Toast.LENGTH_SHORT).show();
						feedbackEdit.setText("");
						Intent intent = new Intent(context,MainTabActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
						context.startActivity(intent);
						overridePendingTransition(R.anim.in_froms_left, R.anim.out_to_right);
					} catch (Exception e) {
					}
				}
			}
		});
	
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Starts MainTabActivity, then still passes the key to super, whose default back handling
		// finishes this activity.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent intent = new Intent(context,MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			context.startActivity(intent);
			overridePendingTransition(R.anim.in_froms_left, R.anim.out_to_right);
			
		}
		return super.onKeyDown(keyCode,event);
		        } 
	
	@Override
	protected void onDestroy() {
		app.getActivities().remove(this);
		super.onDestroy();
	}
	
	private void showRequestDialog(String message){
		 // Dismisses any earlier dialog first, so repeated syncs never stack progress dialogs.
		 if(requestDialog!=null){
	    		requestDialog.dismiss();
	    		requestDialog=null;
	    	}
	     requestDialog=DialogUtil.creatRequestDialog(this,message);
	     requestDialog.show(); 
	}
	
	private void downloadSound(final String fileName){
		
	 // Each call makes its own thread, so one sync can start up to seven downloads at once.
	 Thread downloadThread=new Thread(){
			@Override
			public void run() {
				
				// The name from the server is appended as is, with no separator added: a name
				// "/a.mp3" gives webServer+"/upload/sound/a.mp3".
				String url=new AppPrefs(app).getWebServer()+"/upload/sound"+fileName;
				
				HttpClient client=new DefaultHttpClient();
				HttpGet get=new HttpGet(url);
				InputStream inputStream=null;
				FileOutputStream outStream=null;
				File baseDir=new File(AppUtils.getSdCardPath()+File.separator+context.getPackageName());
				// The local target is <sd card>/<package name>/ followed by getEp() and the same
				// name, so sounds are kept apart per profile value.
				File file=new File(AppUtils.getSdCardPath()+File.separator+context.getPackageName()+File.separator+app.getSettings().getEp()+fileName);
				// A name with ".." segments that resolves outside the package folder, such as
				// "/../../x", makes the thread return before any request is sent.
				if(!isInsideFolder(baseDir,file)){
					return;
				}
				if(!file.getParentFile().exists()){
					file.getParentFile().mkdirs();
				}
				try {
					HttpResponse response=client.execute(get);
					HttpEntity entity=response.getEntity();
					// getContentLength returns -1 when the server sends no length, which never
					// equals a file length, so the file is then always rewritten.
					long contentLength=entity.getContentLength();
					// Only download when the local copy differs in size from the server's file
					if(file.length()!=contentLength){
						
							inputStream=entity.getContent();
							if(inputStream!=null){
								outStream=new FileOutputStream(file);
								byte[] buff = new byte[1024];
								int len;
								// Copies in 1 KB chunks until read returns -1, overwriting any
								// previous file.
								while ((len = inputStream.read(buff)) != -1){
									outStream.write(buff, 0, len) ;
						            }
								
							}
							outStream.flush();
							if(outStream!=null)outStream.close();
						}
						
					
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if(inputStream!=null)inputStream.close();
						if(outStream!=null)outStream.close();
					} catch (IOException e) {
					}
				}
			}
			};
			
			downloadThread.start();
	}
	
	/**
	 * Compares canonical paths, so "." and ".." segments and symlinks are resolved first. Adding a
	 * trailing separator stops "/sd/pkg2/a" from counting as inside "/sd/pkg".
	 */
	private static boolean isInsideFolder(File baseDir, File file){
		try {
			String base=baseDir.getCanonicalPath();
			String path=file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator)?base:base+File.separator);
		} catch (IOException e) {
			// Any failure to resolve a path counts as outside, which blocks the download.
			return false;
		}
	}
	
	private void syncSounds(){
		// Shown before queuing, so both callbacks can assume requestDialog is set.
		showRequestDialog("同步中,请稍后...");
			RequestQueue queue = app.getRequestQueue();
			String url=new AppPrefs(app).getWebServer()+"/mobile/syncSounds.800";
			// Request a string response from the provided URL.
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
			            new Response.Listener<String>() {
			                @Override
			                public void onResponse(String response) {
			                	try {
			                	// Fields are changed on the application's profile object directly
			                	// and then written back through setSettings at the end.
			                	UserProfile settings=app.getSettings();
			                	JSONObject json=new JSONObject(response);
			                	
			                	Integer mvmsIf=json.getInt("mvmsIf");
			                	String soundUrl=json.getString("mvmsUrl");
			                	// An empty URL forces the flag to 0, so nothing is downloaded:
			                	// flag 1 with url "" is stored as 0. getString throws on a missing
			                	// key rather than returning null.
			                	mvmsIf=soundUrl!=null&&!"".equals(soundUrl)?mvmsIf:0;
			                	settings.setMvmsIf(mvmsIf);
			                	settings.setMvmsUrl(soundUrl);
			                	
			                	// One DAO instance writes all seven sounds' flag and URL columns.
			                	UserDetailDao userDao=new UserDetailDao(context);
			                	userDao.updateStringField("mvmsUrl", soundUrl);
			                	userDao.updateIntField("mvmsIf", mvmsIf);
			                	// The download runs only when the stored flag is exactly 1; any
			                	// other value is saved without fetching.
			                	if(mvmsIf==1){
			                		downloadSound(soundUrl);
			                	}
			                	
			                	// The next six blocks repeat the same read, clamp, store, persist
			                	// and download steps for their own keys.
			                	Integer soundIf=json.getInt("mfmsIf");
			                	soundUrl=json.getString("mfmsUrl");
			                	soundIf=soundUrl!=null&&!"".equals(soundUrl)?soundIf:0;
			                	settings.setMfmsIf(soundIf);
			                	settings.setMfmsUrl(soundUrl);
			                	userDao.updateIntField("mfmsIf", soundIf);
			                	userDao.updateStringField("mfmsUrl", soundUrl);
			                	if(soundIf==1){
			                		downloadSound(soundUrl);
			                	}
			                	
			                	soundIf=json.getInt("mwvsIf");
			                	soundUrl=json.getString("mwvsUrl");
			                	soundIf=soundUrl!=null&&!"".equals(soundUrl)?soundIf:0;
			                	settings.setMwvsIf(soundIf);
			                	settings.setMwvsUrl(soundUrl);
			                	userDao.updateIntField("mwvsIf", soundIf);
			                	userDao.updateStringField("mwvsUrl", soundUrl);
			                	if(soundIf==1){
			                		downloadSound(soundUrl);
			                	}
			                	
			                	soundIf=json.getInt("mvqsIf");
			                	soundUrl=json.getString("mvqsUrl");
			                	soundIf=soundUrl!=null&&!"".equals(soundUrl)?soundIf:0;
			                	settings.setMvqsIf(soundIf);
			                	// The waiting-visitor sound also carries a loop flag, stored
			                	// unchanged without any clamping.
			                	settings.setMvqsLoopIf(json.getInt("mvqsLoopIf"));
			                	settings.setMvqsUrl(soundUrl);
			                	userDao.updateIntField("mvqsIf", soundIf);
			                	userDao.updateIntField("mvqsLoopIf", json.getInt("mvqsLoopIf"));
			                	userDao.updateStringField("mvqsUrl", soundUrl);
			                	if(soundIf==1){
			                		downloadSound(soundUrl);
			                	}
			                	
			                	soundIf=json.getInt("mvosIf");
			                	soundUrl=json.getString("mvosUrl");
			                	soundIf=soundUrl!=null&&!"".equals(soundUrl)?soundIf:0;
			                	settings.setMvosIf(soundIf);
			                	settings.setMvosUrl(soundUrl);
			                	userDao.updateIntField("mvosIf", soundIf);
			                	userDao.updateStringField("mvosUrl", soundUrl);
			                	if(soundIf==1){
			                		downloadSound(soundUrl);
			                	}
			                	
			                	soundIf=json.getInt("mfosIf");
			                	soundUrl=json.getString("mfosUrl");
			                	soundIf=soundUrl!=null&&!"".equals(soundUrl)?soundIf:0;
			                	settings.setMfosIf(soundIf);
			                	settings.setMfosUrl(soundUrl);
			                	userDao.updateIntField("mfosIf", soundIf);
			                	userDao.updateStringField("mfosUrl", soundUrl);
			                	if(soundIf==1){
			                		downloadSound(soundUrl);
			                	}
			                	
			                	soundIf=json.getInt("mvlsIf");
			                	soundUrl=json.getString("mvlsUrl");
			                	soundIf=soundUrl!=null&&!"".equals(soundUrl)?soundIf:0;
			                	settings.setMvlsIf(soundIf);
			                	settings.setMvlsUrl(soundUrl);
			                	userDao.updateIntField("mvlsIf", soundIf);
			                	userDao.updateStringField("mvlsUrl", soundUrl);
			                	if(soundIf==1){
			                		downloadSound(soundUrl);
			                	}
			                	
			                	soundIf=json.getInt("mflsIf");
			                	soundUrl=json.getString("mflsUrl");
			                	soundIf=soundUrl!=null&&!"".equals(soundUrl)?soundIf:0;
			                	settings.setMflsIf(soundIf);
			                	settings.setMflsUrl(soundUrl);
			                	userDao.updateIntField("mflsIf", soundIf);
			                	userDao.updateStringField("mflsUrl", soundUrl);
			                	if(soundIf==1){
			                		downloadSound(soundUrl);
			                	}
			                	
			                	app.setSettings(settings);
			                	// The success dialog appears only after all seven sounds have been
			                	// handled. A missing JSON key jumps to the catch, leaving earlier
			                	// sounds already saved and showing no message.
			                	if(requestDialog.isShowing()) requestDialog.dismiss();
			                	DialogUtil.ToastDialog(SettingInnerActivity.this, "声音同步", "自定义声音同步成功.");
			                	} catch (Exception e) {
									if(requestDialog.isShowing()) requestDialog.dismiss();
								}
			                
			            
			                }
			            }, new Response.ErrorListener() {
			                @Override
			                public void onErrorResponse(VolleyError error) {
			                	// A network or server error only closes the progress dialog;
			                	// profile and stored settings stay as they were.
			                	if(requestDialog.isShowing()) requestDialog.dismiss();
						
			                }
			            }){ 
			            // Volley sends these as a form-encoded POST body; the token is read when
			            // the request is built for sending.
			            protected Map<String,String> getParams(){ 
			            Map<String,String> params = new HashMap<String,String>();
			            params.put("tokenId", app.getSettings().getTokenId()); 
			            return params; 
			            } 
			            }; 
			            // Volley delivers both callbacks on the main thread, so they can touch the
			            // dialog and show UI directly.
			            queue.add(stringRequest);
	}
	

}
