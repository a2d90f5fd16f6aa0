/*
 * Shows six of today's visitor and agent counts in a list, starting from zero placeholders and
 * refreshing them from a single server request. onCreate fills the shared statItems list, binds it
 * to the adapter, then posts the request with the stored tokenId. The response listener rebuilds
 * statItems from the JSON fields, and refreshTask hands the list to the adapter on the main
 * thread. The back button and the hardware back key both open MainTabActivity with the same slide
 * animation.
 */
package com.selneria.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selneria.R;
import com.selneria.adapter.ListNumsAdapter;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.NamePair;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class TodayCountActivity extends Activity {
	
	private Context context = null;
	private Button backButton = null;
	private ListView listView;
	private Handler handler = null;
	public ListNumsAdapter adapter;
	private MainApplication app;
	/**
	 * Shared by the adapter, the response listener and refreshTask; its six entries keep the same
	 * order in every fill.
	 */
	final LinkedList<NamePair> statItems = new LinkedList<NamePair>();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.today_count_layout);
        
        context = this;
        app = (MainApplication) getApplicationContext();
        // Registered with the application's activity list here and removed again in onDestroy.
        app.getActivities().add(this);
        
        // Created in onCreate, so it is bound to the main thread's looper and refreshTask runs
        // where views may be touched.
        handler = new Handler();
        
        listView = (ListView) this.findViewById(R.id.todayCountListview);
        
        backButton = (Button) findViewById(R.id.btn_todaycount_back);
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MainTabActivity.class);			
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(intent);
		        overridePendingTransition(R.anim.in_froms_left, R.anim.out_to_right);
			}
		});
        
        
        // Zero placeholders show until the server answers; if the request fails, they stay.
        statItems.add(new NamePair("咨询访客","0"));
        statItems.add(new NamePair("网站访客PV","0"));
        statItems.add(new NamePair("网站访客IP","0"));
        statItems.add(new NamePair("在线访客","0"));
        statItems.add(new NamePair("访客留言","0"));
        statItems.add(new NamePair("在线座席","0"));
        
		adapter = new ListNumsAdapter(this,statItems);
		listView.setAdapter(adapter);
        
        

        RequestQueue queue = app.getRequestQueue();
        AppPrefs prefs = new AppPrefs(app);
		// The endpoint is the configured web server base with a fixed path appended.
		String url = prefs.getWebServer()+"/mobile/getTodayCount.800";
		StringRequest request = new StringRequest( Method.POST, url, 
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try
				{
					JSONObject jsonObj = new JSONObject(response);					
					
					// Clearing first keeps the list at six entries instead of appending a second
					// set.
					statItems.clear();
				
					// getInt throws on a missing or non-numeric key, and the catch below still
					// posts a refresh, so only the entries added before that key would show.
					statItems.add(new NamePair("咨询访客",""+jsonObj.getInt("vN")));
					statItems.add(new NamePair("网站访客PV",""+jsonObj.getInt("pvN")));
					statItems.add(new NamePair("网站访客IP",""+jsonObj.getInt("ipN")));
					statItems.add(new NamePair("在线访客",""+jsonObj.getInt("ovN")));
					statItems.add(new NamePair("访客留言",""+jsonObj.getInt("lwN")));
					statItems.add(new NamePair("在线座席",""+jsonObj.getInt("ouN")));
				
					handler.post(refreshTask);
				}catch(Exception ex){
					handler.post(refreshTask);
				}

			}
		}, 
		new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {

	        }
	        
	        
	    }) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> mapParams = new HashMap<String, String>();

				// The session token from the application settings is sent as a POST form field.
				mapParams.put("tokenId", app.getSettings().getTokenId());


				return mapParams;
			}
			
		};
		
		// Volley runs the request asynchronously, so onCreate returns before any counts arrive.
		queue .add(request);
        
	}

	 // Pushes the current statistics into the adapter and refreshes the list
	 Runnable refreshTask = new Runnable()
	    {
	        public void run() 
	        {
	        	adapter.setItems(statItems);
		        adapter.notifyDataSetChanged();
	        }
	    };
	    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(context, MainTabActivity.class);			
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(intent);
	        overridePendingTransition(R.anim.in_froms_left, R.anim.out_to_right);
		}
		// The key still goes to the default handling after MainTabActivity is started.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		app.getActivities().remove(this);
		super.onDestroy();
	}
}
