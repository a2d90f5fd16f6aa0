/*
 * Shows a detail page for the current user's key: onCreate sends a POST to the web server with a
 * token and that key, and the JSON reply is turned into labelled text lines. The key's shape
 * decides which field set is read. The response listener fills the shared infoLines list and posts
 * refreshRunnable through the main-thread Handler so the ListView redraws. Both the on-screen back
 * button and the hardware back key open ChatActivity with the same slide animation.
 */
package com.selneria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selneria.R;
import com.selneria.bean.Envelope;
import com.selneria.bean.AppPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InfoActivity extends BaseActivity{
	private MainApplication app;
	private ListView listView;
	/**
	 * The adapter's backing list: it is cleared and refilled in the response listener and shown
	 * only after notifyDataSetChanged runs.
	 */
	private List<String> infoLines = new ArrayList<String>();
	public ArrayAdapter<String> adapter;
	private Context context = null;
	private Button backButton = null;
	private Handler handler = null;
	
	// 刷新数据
	Runnable refreshRunnable = new Runnable() {
		// Runs on the thread that owns handler, so the adapter is notified where the ListView
		// lives.
		public void run() {
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * 消息处理
	 */
	@Override
	public void onMessageReceived(Envelope message) {
		switch (message.getRegion()) {
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.info_layout);
		context = this;
		app = (MainApplication)getApplicationContext();
		// Registers this activity in the application's activity list; onDestroy removes it again
		// so the list keeps only live activities.
		app.getActivities().add(this);
		// Built inside onCreate, so it is bound to the main thread's looper and posted runnables
		// run there.
		handler = new Handler();  
		backButton = (Button)findViewById(R.id.btn_info_back);
		listView = (ListView) this.findViewById(R.id.infoListview);
		adapter = new ArrayAdapter<String>(this, R.layout.info_items_layout, infoLines);
		listView.setAdapter(adapter);		
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(context,ChatActivity.class);  
				// Same navigation as the back-key handler in onKeyDown; change both together.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				context.startActivity(intent);
				overridePendingTransition(R.anim.in_froms_left,R.anim.out_to_right);
			}
		});
		RequestQueue requestQueue = app.getRequestQueue();   
		String url = new AppPrefs(app).getWebServer() + "/mobile/friendInfo.800";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,       
				new Response.Listener<String>() {       
			@Override       
		    public void onResponse(String response) {       
		        try {       
		        	JSONObject info = new JSONObject(response);
		        	// Cleared first so a repeated response replaces the lines instead of appending
		        	// a second copy.
		        	infoLines.clear();
		        	String peerKey = app.getCurrentUser().getKey();
		        	// The length check comes first, so a 32-character key starting with "COM_"
		        	// still gets the personal fields. A key shorter than 32 without that prefix
		        	// matches no branch and leaves the list empty.
		        	if(peerKey.length() == 32){
		        		infoLines.add("工号:"+info.getString("jobNo"));
		        		infoLines.add("姓名:"+info.getString("realName"));
		        		infoLines.add("性别:"+info.getString("sex"));
		        		infoLines.add("邮件:"+info.getString("email"));
		        		infoLines.add("在线时长:"+info.getString("onlinetime"));
		        		infoLines.add("网址:"+info.getString("site"));
		        		infoLines.add("签名:"+info.getString("underwrite"));
		        	}else if(peerKey.startsWith("COM_")){
		        		infoLines.add("公司:"+info.getString("name"));
		        		infoLines.add("联系人:"+info.getString("linkMan"));
		        		infoLines.add("手机:"+info.getString("mobile"));
		        		infoLines.add("电话:"+info.getString("phone"));
		        		infoLines.add("传真:"+info.getString("fax"));
		        		infoLines.add("行业:"+info.getString("bizType"));
		        		infoLines.add("网址:"+info.getString("webSite"));
		        		infoLines.add("邮件:"+info.getString("email"));
		        		infoLines.add("地址:"+info.getString("address"));
		        		infoLines.add("邮编:"+info.getString("postCode"));
		        		infoLines.add("简介:"+info.getString("info"));
		        	}else if(peerKey.length() > 32){
		        		infoLines.add("地区:"+info.getString("address"));
		        		infoLines.add("IP:"+info.getString("ip"));
		        		infoLines.add("时间:"+info.getString("time"));
		        		infoLines.add("浏览器:"+info.getString("browser"));
		        		infoLines.add("操作系统:"+info.getString("platForm"));
		        		infoLines.add("分辨率:"+info.getString("screenSize"));
		        		infoLines.add("页面标题:"+info.getString("pageTitle"));
		        		infoLines.add("访问页面:"+info.getString("visitUrl"));
		        		infoLines.add("来访次数:"+info.getString("times"));
		        		infoLines.add("来源:"+info.getString("referrerUrl"));
		        		infoLines.add("关键字:"+info.getString("keyword"));		        		
		        	}
		        	handler.post(refreshRunnable);
		        } catch (Exception e) {   
		        	// getString throws when a field is missing, so any lines added before the
		        	// failure stay and are still displayed.
		        	handler.post(refreshRunnable);
		        }       
		    }       
		}, new Response.ErrorListener() {
		    @Override       
		    public void onErrorResponse(VolleyError error) {
		    }       
		}){       
			@Override       
			protected Map<String,String> getParams()   {       
				//在这里设置需要post的参数       
				Map<String,String> params = new HashMap<String,String>();       
				// The same key sent here as "u" is read again in onResponse to pick the field set,
				// so the two must agree.
				params.put("tokenId", app.getSettings().getTokenId());
				params.put("u", app.getCurrentUser().getKey());
				return params;       
			}  
		};
		// The request runs asynchronously; onCreate returns before any lines exist, so the list
		// first appears empty.
		requestQueue.add(stringRequest);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the default back handling does not run; ChatActivity
		// is started instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(context,ChatActivity.class);  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			context.startActivity(intent);
			overridePendingTransition(R.anim.in_froms_left,R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		app.getActivities().remove(this);
		super.onDestroy();
	}	
}
