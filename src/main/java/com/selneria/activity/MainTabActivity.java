package com.selneria.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selneria.R;
import com.selneria.bean.Envelope;
import com.selneria.bean.SiteInfo;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.TreeNode;
import com.selneria.jdbc.PhraseDao;
import com.selneria.jdbc.SiteDao;
import com.selneria.util.TransitionUtil;
import com.selneria.util.DialogUtil;
import com.selneria.util.AppUtils;
import com.selneria.util.UpdateChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts five tab activities (tags A_TAB to E_TAB) and updates the tab badges from
 * "com.selneria.message" broadcasts carrying an Envelope in the "message" extra.
 */
public class MainTabActivity extends TabActivity implements View.OnClickListener{

	private Intent sessionIntent;

	private Intent friendIntent;

	private Intent monitorIntent;

	private Intent dataIntent;

	private Intent setIntent;

	private TabHost tabHost;

	private RadioButton sessionTabButton;

	private RadioButton friendTabButton;

	private RadioButton monitorTabButton;

	private RadioButton dataTabButton;

	private RadioButton settingTabButton;

	private TextView noReadMsgNumView;
	
	private TextView webVisitorNumView;
	
	private Context context;

	private MainApplication app = null;

	private Boolean receiverRegistered = false;
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground, but the receiver is unregistered only in
		// onDestroy, so this flag keeps it from being registered twice.
		if(!receiverRegistered) {
			IntentFilter msgFilter = new IntentFilter();
			msgFilter.addAction("com.selneria.message");
			// From API 33 on, RECEIVER_NOT_EXPORTED keeps other apps from delivering to this
			// receiver. On older versions, only senders holding the named permission can reach it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(messageReceiver, msgFilter, Context.RECEIVER_NOT_EXPORTED);
			}else{
				registerReceiver(messageReceiver, msgFilter, "com.selneria.permission.MESSAGE", null);
			}
			receiverRegistered = true;
		}
	}
	
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Envelope message = (Envelope) intent.getSerializableExtra("message");
			if (message != null) {
				MainTabActivity.this.handleMessage(message);
			}
		}
	};
	
	/**
	 * The type of content depends on the region: String for LOGIN_ELSEWHERE, Integer for the
	 * counters and LOAD_WEB_SITE_LIST. A wrong type or a null Integer throws, and the catch drops
	 * that message without touching the views.
	 */
	public void handleMessage(Envelope message) {
		try {
			Object content = message.getContent();
			switch(message.getRegion()) {
			case LOGIN_ELSEWHERE: {
				this.handleLoginElsewhere((String) content);
				break;
			}
			case UNREAD_COUNT: {
				Integer noReadNum = (Integer) content;
				noReadMsgNumView.setText("" + noReadNum);
				// INVISIBLE hides a zero badge but keeps its layout space.
				if(noReadNum == 0) {
					noReadMsgNumView.setVisibility(View.INVISIBLE);
				}else{
					noReadMsgNumView.setVisibility(View.VISIBLE);
				}
				break;
			}
			case WEB_VISITOR_NUM: {
				Integer webVisitorNum = (Integer) content;
				// The badge shows at most 99, so a count of 150 is displayed as "99".
				if(webVisitorNum > 99) {
					webVisitorNum = 99;
				}
				webVisitorNumView.setText("" + webVisitorNum);
				if(webVisitorNum == 0) {
					webVisitorNumView.setVisibility(View.INVISIBLE);
				}else{
					webVisitorNumView.setVisibility(View.VISIBLE);
				}				
				break;
			}
			case CLOSE_CONNECT: {
				finish();
				break;
			}
			case LOAD_WEB_SITE_LIST: {
				this.loadWebSiteList((Integer) content);
				break;
			}
			default:
				break;
			}
		}catch(Exception e) {}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintab_layout);
		app = (MainApplication)this.getApplicationContext();
		context = this;

		app.getActivities().add(this);
		
		sessionIntent = new Intent(this,SessionActivity.class);

		friendIntent = new Intent(this,FriendListActivity.class);

		monitorIntent = new Intent(this,VisitorMonitorActivity.class);

		dataIntent = new Intent(this,DataActivity.class);

		setIntent =  new Intent(this,SettingActivity.class);

		noReadMsgNumView = (TextView)findViewById(R.id.main_no_read_msgnum);
		webVisitorNumView = (TextView)findViewById(R.id.main_monitor_webvisitor_num);
		
		sessionTabButton = (RadioButton)findViewById(R.id.tab_session);
		friendTabButton = (RadioButton)findViewById(R.id.tab_friend);
		monitorTabButton = (RadioButton)findViewById(R.id.tab_monitor);
		dataTabButton = (RadioButton)findViewById(R.id.tab_data);
		settingTabButton = (RadioButton)findViewById(R.id.tab_set);

		sessionTabButton.setOnClickListener(this);
		friendTabButton.setOnClickListener(this);
		monitorTabButton.setOnClickListener(this);
		dataTabButton.setOnClickListener(this);
		settingTabButton.setOnClickListener(this);

		// Must run after the five intents above are built, because buildTabSpec passes them as tab
		// content.
		initTabs();
		
		// Without settings there is no usable session. The socket service is stopped and the app
		// is torn down before going to LoginActivity. Everything in the else branch relies on
		// getSettings().
		if(app.getSettings() == null) {
			if(new AppPrefs(app).getDebugIf()) {
				AppUtils.writeDebugLog(app, "MainActivity onCreate line 89 app.getSettings() is null" + app.getDebugInfo());					
			}
			Intent serviceIntent = new Intent(context, SocketService.class);
			app.stopService(serviceIntent);	
			app.getWebSocket().disconnect();
			app.shutdown();
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			this.startActivity(intent);				
			this.finish();
		}else{
			if(app.getSettings().isM_vip()) {
				loadWebSiteList(0);
			}
			
			/**
			 * 检查版本更新
			 */
			final UpdateChecker updateChecker = new UpdateChecker(this);
			updateChecker.checkForUpdate(0);
			new AppPrefs(app).setLastCheckTime(app.getServerTime());
		    if(new AppPrefs(app).getDebugIf()) {
			    // The upload runs off the main thread because it does network I/O. If uploadFile
			    // throws, the delete below is skipped and the log is kept.
			    new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							String fileName = Environment.getExternalStorageDirectory() + File.separator + app.getPackageName() +
									File.separator + "debug.log";
							File file = new File(fileName);
							if(file.exists()) {
								AppUtils.uploadFile(fileName, new AppPrefs(app).getWebServer() + "/mobile/mobileLog.800?version=" + UpdateChecker.getVersionName(app)+"&tokenId=" + app.getSettings().getTokenId());
							}
							file.delete();
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}).start();															     	
		    }
			loadPhraseList(1);
		}
	}
	
	/**
	 * The login flag is read before app.shutdown() runs, so nothing shutdown changes can affect
	 * which branch is taken.
	 */
	public void handleLoginElsewhere(String userName) throws Exception {
		Intent serviceIntent = new Intent(context, SocketService.class);
		app.stopService(serviceIntent);	
		app.getWebSocket().disconnect();
		boolean ifLogin = new AppPrefs(app).getLoginIf();
		app.shutdown();
		if(ifLogin) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			this.startActivity(intent);				
			String notice = "您的帐户已经在" + userName + "登录.";
			app.createNotificationHelper(this).showNotification("POP800", notice);
			Toast.makeText(context, notice, Toast.LENGTH_SHORT).show();
		}
		else{
			app.recordActivity(null);
		}
	}
	
	/**
	 * Replaces this member's cached sites. Old rows are deleted before parsing, and the new ones
	 * are inserted only after the whole array is parsed, so a parse error leaves the member with
	 * no cached sites. A showResult of 1 shows a toast; any other value stays silent.
	 */
	public void loadWebSiteList(final Integer showResult) {
		RequestQueue requestQueue = app.getRequestQueue();
        final String url = new AppPrefs(app).getWebServer() + "/mobile/webSiteList.800";
        StringRequest ajaxRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
		      @Override
		      public void onResponse(String response) {
			 try{
				  JSONArray arr = new JSONArray(response);
				  SiteDao siteDao = new SiteDao(context);
				  siteDao.deleteByMemberId(app.getSettings().getMemberId());
				  List<SiteInfo> list = new ArrayList<SiteInfo>();
				  StringBuffer siteIds = new StringBuffer();
				  for(int i=0;i<arr.length();i++) {
					  JSONObject siteJson = arr.getJSONObject(i);
					  Integer siteId = siteJson.getInt("id");
					  String siteName = siteJson.getString("name");
					  String siteUrl = siteJson.getString("domain");					  
					  SiteInfo site = new SiteInfo();
					  site.setSiteId(siteId);
					  site.setMemberId(app.getSettings().getMemberId());
					  site.setName(siteName);
					  site.setDomain(siteUrl);
					  list.add(site);
					  siteIds.append(siteId);
					  // The ids are joined with no trailing comma, e.g. ids 3, 7, 9 give "3,7,9".
					  if(i != arr.length() - 1) {
						  siteIds.append(",");
					  }							  					  
				  }
				  app.setSiteIds(siteIds.toString());
				  siteDao.insertSites(list);
				  list.clear();
				  if(showResult == 1) {
					  Toast.makeText(app, "站点信息已经更新!", Toast.LENGTH_SHORT).show();
				  }				  
			  }catch(Exception e) {
				  DialogUtil.ToastDialog(MainTabActivity.this, "POP800登录", e.getMessage());
			  }		 
		      }
		    }, new Response.ErrorListener() {
		       // On a network error the cache is left as it was.
		       public void onErrorResponse(VolleyError error) {
		   }
		}) {
		       @Override
		       protected Map<String, String> getParams() {
		            Map<String, String> params = new HashMap<String, String>();
		            params.put("tokenId", app.getSettings().getTokenId());
	                    return params;
		       }
		};
		requestQueue.add(ajaxRequest);			
	}
	
	
	/**
	 * The server is only queried when the member has no cached sub-phrases. Otherwise the local
	 * data is kept as it is.
	 */
	public void loadPhraseList(final Integer showResult) {
		PhraseDao dao = new PhraseDao(context);
		List<TreeNode> list = dao.findSubPhrases(app.getSettings().getMemberId());
		if(list.size() > 0) {
			return;
		}
		RequestQueue requestQueue = app.getRequestQueue();
        final String url = new AppPrefs(app).getWebServer() + "/mobile/ajaxPhraseList.800";
        StringRequest ajaxRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
		      @Override
		      public void onResponse(String response) {
			 try{
				  JSONArray arr = new JSONArray(response);
				  PhraseDao dao = new PhraseDao(context);
				  dao.deleteByMemberId(app.getSettings().getMemberId());
				  List<TreeNode> list = new ArrayList<TreeNode>();
				  // The two-level tree is flattened into one list. Each group is stored with
				  // parentId 0, and each phrase keeps the server's "pid". For example, a group
				  // with two phrases gives three rows.
				  for(int i=0;i<arr.length();i++) {
					  JSONObject groupJson = arr.getJSONObject(i);
					  JSONArray subList = groupJson.getJSONArray("subList");
					  Integer parentId = groupJson.getInt("id");
					  String groupName = groupJson.getString("t");
					  Integer levelId = groupJson.getInt("s");
					  TreeNode parentNode = new TreeNode();
					  parentNode.setMemberId(app.getSettings().getMemberId());
					  parentNode.setParentId(0);
					  parentNode.setPhraseId(parentId);
					  parentNode.setTitle(groupName);
					  parentNode.setSort(levelId);
					  list.add(parentNode);
					  for(int j=0;j<subList.length();j++) {
						  JSONObject phraseJson = subList.getJSONObject(j);
						  Integer phraseParentId = phraseJson.getInt("pid");
						  Integer phraseId = phraseJson.getInt("id");
						  Integer level = phraseJson.getInt("s");
						  String title = phraseJson.getString("t");
						  String msg = phraseJson.getString("m");
						  TreeNode treeNode = new TreeNode();
						  treeNode.setMemberId(app.getSettings().getMemberId());
						  treeNode.setParentId(phraseParentId);
						  treeNode.setPhraseId(phraseId);
						  treeNode.setTitle(title);
						  treeNode.setSort(level);
						  treeNode.setMessage(msg);			
						  list.add(treeNode);
					  }
				  }
				  dao.insertPhrases(list);
				  list.clear();
			  }catch(Exception e) {
			  }		 
		      }
		    }, new Response.ErrorListener() {
		       public void onErrorResponse(VolleyError error) {
			   }
		}) {
		       @Override
		       protected Map<String, String> getParams() {
		            Map<String, String> params = new HashMap<String, String>();
		            params.put("tokenId", app.getSettings().getTokenId());
	                    return params;
		       }
		};
		requestQueue.add(ajaxRequest);			
	}	
	
	@Override
	public void onClick(View v) {

		// Each case unchecks the other four buttons so that exactly one stays checked. Adding a
		// tab means adding an uncheck line to every case.
		switch(v.getId()) {

		case R.id.tab_session:
			tabHost.setCurrentTabByTag("A_TAB");
			friendTabButton.setChecked(false);
			monitorTabButton.setChecked(false);
			dataTabButton.setChecked(false);
			settingTabButton.setChecked(false);
			break;
		case R.id.tab_friend:
			tabHost.setCurrentTabByTag("B_TAB");
			sessionTabButton.setChecked(false);
			monitorTabButton.setChecked(false);
			dataTabButton.setChecked(false);
			settingTabButton.setChecked(false);
			break;
		case R.id.tab_monitor:
			tabHost.setCurrentTabByTag("C_TAB");
			sessionTabButton.setChecked(false);
			friendTabButton.setChecked(false);
			dataTabButton.setChecked(false);
			settingTabButton.setChecked(false);
			break;
		case R.id.tab_data:
			tabHost.setCurrentTabByTag("D_TAB");
			sessionTabButton.setChecked(false);
			friendTabButton.setChecked(false);
			monitorTabButton.setChecked(false);
			settingTabButton.setChecked(false);
			break;
		case R.id.tab_set:
			tabHost.setCurrentTabByTag("E_TAB");
			sessionTabButton.setChecked(false);
			friendTabButton.setChecked(false);
			monitorTabButton.setChecked(false);
			dataTabButton.setChecked(false);
			break;
		}
	}

	/**
	 * These tags must match the ones used in onClick. The friend tab (B_TAB) is shown first.
	 */
	private void initTabs() {

		tabHost = getTabHost();

		TabHost.TabSpec tabSpec;

		tabSpec = buildTabSpec("A_TAB", R.string.main_session, R.drawable.chat,sessionIntent);
		tabHost.addTab(tabSpec);

		tabSpec = buildTabSpec("B_TAB", R.string.main_friend, R.drawable.user, friendIntent);
		tabHost.addTab(tabSpec);

		tabSpec = buildTabSpec("C_TAB", R.string.main_monitor,R.drawable.monitor, monitorIntent);
		tabHost.addTab(tabSpec);

		tabSpec = buildTabSpec("D_TAB",R.string.main_data,R.drawable.data, dataIntent);
		tabHost.addTab(tabSpec);

		tabSpec = buildTabSpec("E_TAB", R.string.main_set, R.drawable.set, setIntent);
		tabHost.addTab(tabSpec);

		tabHost.setCurrentTabByTag("B_TAB");
	}

	private TabHost.TabSpec buildTabSpec(String tag, int labelResId, int iconResId,
			Intent intent) {

		return tabHost.newTabSpec(tag)
				.setIndicator(getString(labelResId),
						getResources().getDrawable(iconResId))
				.setContent(intent);
	}

	@Override  
	protected void onPause() {  
		// The transition is applied only when both animations are set. It is then cleared so it
		// applies to one transition only.
		if(TransitionUtil.enterAnim!=0&&TransitionUtil.exitAnim!=0){
			super.overridePendingTransition(TransitionUtil.enterAnim,  
					TransitionUtil.exitAnim);  
			TransitionUtil.clear();
		}
		super.onPause();  
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		// When the helper reports the app as foreground, it is marked inactive, an ongoing
		// notification is shown, and the server is told state 0. Socket failures are ignored.
		app.recordActivity(this);	
		boolean isOnForeground = app.createNotificationHelper(this).isAppOnForeground();
		if(isOnForeground) {
			new AppPrefs(app).setActiveState(false);
			app.createNotificationHelper(this).showNotification("POP800", "POP800在线客服系统运行中");
			try{
				JSONObject json = new JSONObject();
				json.put("method", "setActiveState");
				json.put("state", 0);
				app.getSocketService().getConnection().sendTextMessage(json.toString());	
			}catch(Exception e) {}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The server is told state 1 only when the login flag is set, but the local active flag is
		// set to true either way.
		boolean ifOnline = (new AppPrefs(app).getLoginIf());
		if(ifOnline) {
		   try{
			JSONObject json = new JSONObject();
			json.put("method", "setActiveState");
			json.put("state", 1);
			app.getSocketService().getConnection().sendTextMessage(json.toString());	
		  }catch(Exception e) {}			
		}
		new AppPrefs(app).setActiveState(true);
	}
	
	@Override
    public boolean dispatchKeyEvent (KeyEvent event) {   
	        // Back is consumed on both down and up, so the activity is never finished by it; the
	        // task moves to the background only on the first down event, so a held key does not
	        // repeat it.
	        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
	    			moveTaskToBack(true);
	            }
	            return true;
	        }else{
	            return super.dispatchKeyEvent(event);
	        }
		
	}		
	
	@Override
	protected void onDestroy() {
		app.getActivities().remove(this);
		super.onDestroy();
		// The flag check avoids unregistering a receiver that was never registered, which throws
		// IllegalArgumentException.
		if(receiverRegistered && messageReceiver != null) {
			unregisterReceiver(messageReceiver);
			receiverRegistered = false;	
		}
	}
}
