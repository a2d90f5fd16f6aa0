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
	private List<String> infoLines = new ArrayList<String>();
	public ArrayAdapter<String> adapter;
	private Context context = null;
	private Button backButton = null;
	private Handler handler = null;
	
	// 刷新数据
	Runnable refreshRunnable = new Runnable() {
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
		app.getActivities().add(this);
		handler = new Handler();  
		backButton = (Button)findViewById(R.id.btn_info_back);
		listView = (ListView) this.findViewById(R.id.infoListview);
		adapter = new ArrayAdapter<String>(this, R.layout.info_items_layout, infoLines);
		listView.setAdapter(adapter);		
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent i = new Intent(context,ChatActivity.class);  
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				context.startActivity(i);
				overridePendingTransition(R.anim.in_froms_left,R.anim.out_to_right);
			}
		});
		RequestQueue mQueue = app.getRequestQueue();   
		String url = new AppPrefs(app).getWebServer() + "/mobile/friendInfo.800";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,       
				new Response.Listener<String>() {       
			@Override       
		    public void onResponse(String response) {       
		        try {       
		        	JSONObject obj = new JSONObject(response);
		        	infoLines.clear();
		        	String u = app.getCurrentUser().getKey();
		        	if(u.length() == 32){
		        		infoLines.add("工号:"+obj.getString("jobNo"));
		        		infoLines.add("姓名:"+obj.getString("realName"));
		        		infoLines.add("性别:"+obj.getString("sex"));
		        		infoLines.add("邮件:"+obj.getString("email"));
		        		infoLines.add("在线时长:"+obj.getString("onlinetime"));
		        		infoLines.add("网址:"+obj.getString("site"));
		        		infoLines.add("签名:"+obj.getString("underwrite"));
		        	}else if(u.startsWith("COM_")){
		        		infoLines.add("公司:"+obj.getString("name"));
		        		infoLines.add("联系人:"+obj.getString("linkMan"));
		        		infoLines.add("手机:"+obj.getString("mobile"));
		        		infoLines.add("电话:"+obj.getString("phone"));
		        		infoLines.add("传真:"+obj.getString("fax"));
		        		infoLines.add("行业:"+obj.getString("bizType"));
		        		infoLines.add("网址:"+obj.getString("webSite"));
		        		infoLines.add("邮件:"+obj.getString("email"));
		        		infoLines.add("地址:"+obj.getString("address"));
		        		infoLines.add("邮编:"+obj.getString("postCode"));
		        		infoLines.add("简介:"+obj.getString("info"));
		        	}else if(u.length() > 32){
		        		infoLines.add("地区:"+obj.getString("address"));
		        		infoLines.add("IP:"+obj.getString("ip"));
		        		infoLines.add("时间:"+obj.getString("time"));
		        		infoLines.add("浏览器:"+obj.getString("browser"));
		        		infoLines.add("操作系统:"+obj.getString("platForm"));
		        		infoLines.add("分辨率:"+obj.getString("screenSize"));
		        		infoLines.add("页面标题:"+obj.getString("pageTitle"));
		        		infoLines.add("访问页面:"+obj.getString("visitUrl"));
		        		infoLines.add("来访次数:"+obj.getString("times"));
		        		infoLines.add("来源:"+obj.getString("referrerUrl"));
		        		infoLines.add("关键字:"+obj.getString("keyword"));		        		
		        	}
		        	handler.post(refreshRunnable);
		        } catch (Exception e) {   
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
				params.put("tokenId", app.getSettings().getTokenId());
				params.put("u", app.getCurrentUser().getKey());
				return params;       
			}  
		};
		mQueue.add(stringRequest);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(context,ChatActivity.class);  
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			context.startActivity(i);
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
