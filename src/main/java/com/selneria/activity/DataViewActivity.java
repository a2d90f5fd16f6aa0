/*
 * Shows one server-side list, such as visitor messages, customers, visitors, keywords, live
 * sessions or online agents, chosen by the application's current data type. onCreate sets up the
 * pull-down list, the site picker and the permission check, then calls loadData. loadData posts a
 * Volley request and parses the JSON array into OrderInfo items through parseItem. The items list
 * is shared with the adapter, and MyHandler refreshes it and the empty-state text after each
 * response. maxId and minId record the edges of what has been loaded, and every request sends them
 * so the server can return newer or older rows.
 */
package com.selneria.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selneria.R;
import com.selneria.adapter.SessionItemHolder;
import com.selneria.adapter.DataItemsAdapter;
import com.selneria.bean.SiteInfo;
import com.selneria.bean.Region;
import com.selneria.bean.UserProfile;
import com.selneria.bean.Envelope;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.OrderInfo;
import com.selneria.jdbc.SiteDao;
import com.selneria.ui.PullDownListView;
import com.selneria.util.FooterAnimation;
import com.selneria.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataViewActivity extends BaseActivity implements PullDownListView.OnPullDownListener,AdapterView.OnItemClickListener{
	/**
	 * Load modes, sent to the server as the "t" parameter: 0 loads the first page, 1 is
	 * pull-to-refresh and 2 fetches more at the bottom.
	 */
	private static final int MODE_INIT = 0;
	private static final int MODE_REFRESH = 1;
	private static final int MODE_MORE = 2;
	private MainApplication app;
	private PullDownListView pullDownView = null;
	private ListView listView = null;
	public DataItemsAdapter adapter ;
	/**
	 * Backing list shared with the adapter. Only main-thread code changes it, and each change must
	 * be followed by notifyDataSetChanged.
	 */
	LinkedList<OrderInfo> items = new LinkedList<OrderInfo>();
	
	private TextView emptyView = null;
	private Context context = null;
	private TextView titleView = null;
	/**
	 * Id of element 0 of the last initial or refresh response, sent so a refresh can ask for rows
	 * beyond what is already shown.
	 */
	private Integer maxId = 0;
	/**
	 * Id used as the paging cursor for fetch-more; it is set by initial loads and by fetch-more
	 * responses.
	 */
	private Integer minId = 0;
	private Button backButton = null;
	private Button websiteButton = null;
	/**
	 * Holder of the row that is currently expanded, used to collapse that row when another row is
	 * tapped.
	 */
	private SessionItemHolder selectedHolder = null;
	/**
	 * Index into the dialog's site list, where index 0 is the "all sites" entry placed before the
	 * user's sites.
	 */
	private Integer selectedSiteIndex = 0;
	private Handler handler = new MyHandler(this);
	@Override
	public void onMessageReceived(Envelope message) {
        switch(message.getRegion()){
        default:
        	break;
        }	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_view_layout);
		
		context = this;		
		app = (MainApplication) getApplicationContext();
		
		app.getActivities().add(this);
		
	    titleView = (TextView)findViewById(R.id.data_view_title);
		pullDownView = (PullDownListView)findViewById(R.id.data_pull_down_view);
		pullDownView.setOnPullDownListener(this);
		listView = pullDownView.getListView();
		listView.setOnItemClickListener(this);
		adapter = new DataItemsAdapter(this,items);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		emptyView = (TextView)findViewById(R.id.tv_no_data);
		emptyView.setText("暂无数据");
		String type = app.getDataType();
		
		// The two live types replace their whole list on each load, so they have no fetch-more
		// footer. The paged types get both header and footer, with auto fetch-more.
		if("activeVisitor".equals(type) || "onlineUser".equals(type)){
			pullDownView.setHideFooter();
		}else{
			pullDownView.enableAutoFetchMore(true, 1);
			pullDownView.setShowFooter();
			pullDownView.setShowHeader();
		}
		updateTitle();
		websiteButton = (Button)findViewById(R.id.btn_dataview_website);
		if(app.getSelectedSiteId() >= 0){
			SiteDao siteDao = new SiteDao(context);
			SiteInfo site = siteDao.findSite(app.getSelectedSiteId(), app.getSettings().getMemberId());
			
			if(site != null){
				websiteButton.setText(site.getName());
			}
		}else{
			websiteButton.setText("所有站点");
		}
		// The site button is made visible only for the three types that can be filtered by site,
		// and it is hidden again for non-VIP members whatever the type.
		if("leaveword".equals(type) || "viewVisitor".equals(type) || "keyword".equals(type)){
			websiteButton.setVisibility(View.VISIBLE);
		}
		if(!app.getSettings().isM_vip()){
			websiteButton.setVisibility(View.GONE);
		}
		websiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SiteDao siteDao = new SiteDao(context);
				List<SiteInfo> sites = siteDao.findSitesByUser(app.getSettings().getMemberId());
				List<String> siteNames = new ArrayList<String>();
				final List<SiteInfo> allSites = new ArrayList<SiteInfo>();
				allSites.add(SiteInfo.createAllSites());
				allSites.addAll(sites);
				for(int i = 0;i < allSites.size();i++){
					SiteInfo site = allSites.get(i);
					String siteName = site.getName();
					siteNames.add(siteName);
					// Marks the entry that matches the current site id so the dialog opens with it
					// checked. The "all sites" entry at index 0 matches when no real site is
					// selected.
					if(app.getSelectedSiteId() == site.getSiteId()){
						selectedSiteIndex = i;
					}
				}
				String[] siteNameArray = new String[siteNames.size()];
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(R.drawable.icon_notice);
		        builder.setTitle("选择站点");
		        builder.setSingleChoiceItems(siteNames.toArray(siteNameArray), selectedSiteIndex, new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int which) {
		            	selectedSiteIndex = which;
		            }
		        });
		        builder.setPositiveButton("更新站点",new DialogInterface.OnClickListener() {   
		            public void onClick(DialogInterface dialog, int which) {
		    			// Broadcasts a LOAD_WEB_SITE_LIST envelope with content 1 instead of
		    			// reloading here, so the site list is refreshed by whichever receiver
		    			// handles that action.
		    			Envelope envelope = new Envelope(Region.LOAD_WEB_SITE_LIST);
		    			envelope.setContent(1);
		    			
		    			Intent intent=new Intent();
		    			intent.setAction("com.selneria.message");
		    			intent.putExtra("message", envelope);
		    			sendBroadcast(intent);
		            }   
		        });   
		        builder.setNeutralButton("确定", new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int which) {
		            	// Applies the choice, clears the list and reloads from scratch, so rows
		            	// from the old site never mix with the new one.
		            	if(selectedSiteIndex >= 0){
		            		SiteInfo site = allSites.get(selectedSiteIndex);
		            		if(site != null){
				            	websiteButton.setText(site.getName());
				            	app.setSelectedSiteId(site.getSiteId());
			            	}
		            		items.clear();
		            		adapter.notifyDataSetChanged();
		            		loadData(MODE_INIT);
		            	}else{
		            		selectedSiteIndex = 0;
		            	}
		            }   
		        });   
		        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int which) {
		            	
		            }   
		        });
		        builder.create().show();
			}
		});
		
		backButton = (Button)findViewById(R.id.data_view_back);
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				Intent i = new Intent(context, MainTabActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				overridePendingTransition(R.anim.in_froms_left,R.anim.out_to_right);
			}
		});
		// A null profile or a null popedom becomes an empty string, so every permission code below
		// counts as missing and no request is made.
		String popedom = "";
		UserProfile profile = app.getSettings();
		if(profile != null){
			popedom = profile.getPopedom();
		}
		if(popedom == null){
			popedom = "";
		}
		Boolean hasPermission = true;
		// Each data type needs its own code to appear anywhere in the popedom string. Types not
		// listed here are always allowed.
		if("leaveword".equals(type) && popedom.indexOf("d7") == -1){
			hasPermission = false;
		}else if("customer".equals(type) && popedom.indexOf("d2") == -1){
			hasPermission = false;
		}else if("viewVisitor".equals(type) && popedom.indexOf("f3") == -1){
			hasPermission = false;
		}else if("askVisitor".equals(type) && popedom.indexOf("d8") == -1){
			hasPermission = false;
		}else if("keyword".equals(type) && popedom.indexOf("f6") == -1){
			hasPermission = false;
		}else if("activeVisitor".equals(type) && popedom.indexOf("a2") == -1){
			hasPermission = false;
		}else if("onlineUser".equals(type) && popedom.indexOf("a4") == -1){
			hasPermission = false;
		}
		if(!hasPermission){
			Drawable drawable= getResources().getDrawable(R.drawable.no_permissions);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			emptyView.setCompoundDrawables(null, drawable, null, null);
			emptyView.setText("您没有权限查看,请联系管理员.");
			emptyView.setVisibility(View.VISIBLE);
			pullDownView.setHideFooter();
			pullDownView.setHideHeader();
		}else{
			loadData(MODE_INIT);
		}
	}

	@Override
	protected void onDestroy() {
		app.getActivities().remove(this);
		super.onDestroy();
	}
	/**
	 * Runs on the main thread and only refreshes the view. Every sender uses what=0, so in
	 * practice only the MODE_INIT branch runs.
	 */
	static class MyHandler extends Handler{
		DataViewActivity activity = null;
		MyHandler(DataViewActivity activity){
			this.activity = activity;
		}
		@Override
		public void handleMessage(Message msg) {
			try{
				// The empty-state text is shown whenever the shared list is empty after a load,
				// including a load that returned an empty array.
				if(activity.items.size() == 0){
					activity.emptyView.setVisibility(View.VISIBLE);
				}else{
					activity.emptyView.setVisibility(View.GONE);
				}
				switch(msg.what){
				case MODE_INIT:
					activity.adapter.notifyDataSetChanged();
					break;
				case MODE_REFRESH:
					activity.adapter.notifyDataSetChanged();
					break;
				case MODE_MORE:
					activity.adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
	public void updateTitle(){
		String type = app.getDataType();
		String text = "";
		// The title follows the data type. Any type not listed leaves it blank.
		if("leaveword".equals(type)){
			
			text = "访客留言";
		}else if("customer".equals(type)){
			text = "客户资料";
		}else if("viewVisitor".equals(type)){
			text = "浏览访客";
		}else if("askVisitor".equals(type)){
			text = "咨询访客";
		}else if("keyword".equals(type)){
			text = "关键字";
		}else if("activeVisitor".equals(type)){
			text = "咨询中访客";
		}else if("onlineUser".equals(type)){
			text = "在线座席";
		}
		titleView.setText(text);
	}

	@Override
	public void onRefresh() {
		//刷新
		
		loadData(MODE_REFRESH);
		
	}

	@Override
	public void onMore() {
		loadData(MODE_MORE);
		
	}

	@Override
	public void onItemClick(AdapterView<?> v, View view, int position, long id) {
		// Works as an accordion: tapping a row first collapses the row expanded before it, then
		// toggles the tapped row.
		if(app.getDataExpandable()){
			if(selectedHolder != null){
				// The old row is found by its tag. It can be null if the row has scrolled off and
				// its view was reused, and then only the line limit is reset.
				View previousRow = v.findViewWithTag(selectedHolder);
				selectedHolder.message.setMaxLines(3);
			    if(previousRow != null){
			    	View previousFooter = previousRow.findViewById(R.id.dataItemfooter);
			    	if(previousFooter != null && previousFooter.getVisibility() != View.GONE){
			    		FooterAnimation footerAnimation = new FooterAnimation(previousFooter);
			        	previousFooter.startAnimation(footerAnimation);
			    	}
			    }
				
			}
			
			selectedHolder = (SessionItemHolder)view.getTag();
			View footer = view.findViewById(R.id.dataItemfooter);
			// A hidden footer means the row is about to expand, so the message may use up to 1000
			// lines; otherwise it goes back to 3. FooterAnimation then toggles the footer itself.
			if(footer.getVisibility() == View.GONE){
				selectedHolder.message.setMaxLines(1000);
			}else{
				selectedHolder.message.setMaxLines(3);
			}
			FooterAnimation footerAnimation = new FooterAnimation(footer);
        	footer.startAnimation(footerAnimation);
		}
	}
	/**
	 * Builds a list item from one JSON record according to the current data type.
	 */
	private OrderInfo parseItem(JSONObject item)throws Exception{
		OrderInfo orderInfo = new OrderInfo();
		Integer id = 0;
		String type = app.getDataType();
		String subtitle = "";
		String time = "";
		String title = "";
		String more = "";
		// Each type reads its own short JSON keys. getString and getInt throw when a key is
		// missing, and the caller catches that.
		if("leaveword".equals(type)){
			id = item.getInt("id");
			subtitle = item.getString("c");
			time = item.getString("t");
			title = item.getString("a");
			more = item.getString("m");
		}else if("customer".equals(type)){
			id = item.getInt("id");
			String email = item.getString("e");
			String handset = item.getString("m");
			// Only non-empty fields are added and are joined by three spaces. With only a handset
			// the subtitle is just the handset part; with both fields it holds both.
			StringBuffer content = new StringBuffer();
			Boolean hasEmail = false;
			if(email != null && !"".equals(email)){
				hasEmail = true;
				content.append("邮件:"+email);
			}
			if(handset != null && !"".equals(handset)){
				if(hasEmail){
					content.append("   ");
				}
				content.append("手机:"+handset);
			}
			String recipient = item.getString("r");
			String createTime = item.getString("t");
			subtitle = content.toString();
			time = createTime;
			title = recipient;
			//客户资料
		}else if("viewVisitor".equals(type)){
			//浏览访客
			id = item.getInt("id");
			subtitle = item.getString("u");
			time = item.getString("t");
			title = item.getString("a");
			more = item.getString("m");
		}else if("askVisitor".equals(type)){
			//咨询访客
			id = item.getInt("id");
			subtitle = "时长:"+item.getString("tt")+"   消息数量:"+item.getString("mn");
			time = item.getString("t");
			title = item.getString("u");
		}else if("keyword".equals(type)){
			//关键字
			id = item.getInt("id");
			subtitle = "引擎:"+item.getString("e")+"  关键字:"+item.getString("k");
			time = item.getString("t");
			title = item.getString("a");
			more = item.getString("i");
		}else if("activeVisitor".equals(type)){
			//咨询中访客
			time = item.getString("t");
			title = item.getString("a");
			
			subtitle = "IP:"+item.getString("i")+"  座席:"+item.getString("ep")+"  时长:"+item.getString("olt");
		}else if("onlineUser".equals(type)){
			//在线座席
			Integer sex = item.getInt("sex");
			Integer userStateType = item.getInt("userStateType");
			String userId = item.getString("userId");
			// The icon resource comes from the agent's sex, state and id, and only this type sets
			// one.
			Integer icon = AppUtils.getUserIcon(sex, userStateType, userId);
			time = item.getString("loginTime");
			title = item.getString("showName")+"("+item.getString("ep")+")";
			subtitle = "本日接待访客数:"+item.getInt("vn")+"    地区:"+item.getString("a");
			orderInfo.setIcon(icon);
		}
		orderInfo.setId(id);
		orderInfo.setSubtitle(subtitle);
		orderInfo.setTime(time);
		orderInfo.setTitle(title);
		orderInfo.setMore(more);
		return orderInfo;
	}
	/**
	 * An unknown type gives an empty path, so the request goes to the bare server base address.
	 */
	private String getRequestPath(){
		String type = app.getDataType();
		String path = "";
		if("leaveword".equals(type)){
			//访客留言
			path = "/mobile/clwList.800";
		}else if("customer".equals(type)){
			//客户资料
			path = "/mobile/customerList.800";
		}else if("viewVisitor".equals(type)){
			//浏览访客
			path = "/mobile/viewVisitorList.800";
		}else if("askVisitor".equals(type)){
			//咨询访客
			path = "/mobile/askVisitorList.800";
		}else if("keyword".equals(type)){
			//关键字
			path = "/mobile/keywordList.800";
		}else if("activeVisitor".equals(type)){
			//咨询中访客
			path = "/mobile/olavList.800";
		}else if("onlineUser".equals(type)){
			//在线座席
			path = "/mobile/oluList.800";
		}
		return path;
	}
	private void loadData(final Integer mode){
		emptyView.setVisibility(View.GONE);
		
		final String type = app.getDataType();
		// The live types are cleared before the request is sent, so their list is empty while the
		// request runs and is rebuilt from scratch.
		if("activeVisitor".equals(type) || "onlineUser".equals(type)){
			items.clear();
			adapter.notifyDataSetChanged();
		}
		RequestQueue requestQueue= app.getRequestQueue();
		AppPrefs prefs = new AppPrefs(app);
		String requestUri = prefs.getWebServer();
		requestUri += getRequestPath();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, requestUri, new Response.Listener<String>(){

			@Override
			public void onResponse(String response) {
				try{
					JSONArray jsonArray = new JSONArray(response);
					if("activeVisitor".equals(type) || "onlineUser".equals(type)){
						// The live types keep the server's order and append each item to the
						// cleared list.
						for(int i = 0;i < jsonArray.length();i ++){
							JSONObject item = jsonArray.getJSONObject(i);
							OrderInfo orderInfo = parseItem(item);
							items.add(orderInfo);
						}
						Message msg = handler.obtainMessage(0);
						msg.sendToTarget();
						if(mode == MODE_REFRESH){
							pullDownView.RefreshComplete();
						}else{
							pullDownView.notifyDidMore();
						}
					}else{
						// The paged types walk the array from last to first. For init and refresh,
						// each addFirst puts the item ahead of the earlier ones, so array order is
						// kept at the top of the list. For fetch-more, items are appended in
						// reverse array order.
						for(int i = jsonArray.length() - 1;i >= 0;i --){
							JSONObject item = jsonArray.getJSONObject(i);
							Integer id = item.getInt("id");
							OrderInfo orderInfo = parseItem(item);
							if(mode == MODE_REFRESH || mode == MODE_INIT){
								items.addFirst(orderInfo);
							}else{
								items.add(orderInfo);
							}
							// Example: an initial response with ids [30, 29, 28] gives maxId 30
							// (element 0) and minId 28 (last element). A later fetch-more response
							// sets minId to its own element 0.
							if(i == 0){
								if(mode == MODE_INIT || mode == MODE_REFRESH){
									maxId = id;//Max
									Log.e("DataView", "maxId="+id);
								}
								if(mode == MODE_MORE){
									minId = id;
								}
							}
							if(i == jsonArray.length() - 1){
								if(mode == MODE_INIT){
									minId = id;//Min
								}
							}
						}
						// The handler message is sent only after the whole array is parsed. If
						// parsing fails partway, the items already added stay in the list, but no
						// refresh message is sent from here.
						Message msg = handler.obtainMessage(0);
						msg.sendToTarget();
						if(mode == MODE_REFRESH){
							pullDownView.RefreshComplete();
						}else if(mode == MODE_MORE || mode == MODE_INIT){
							pullDownView.notifyDidMore();
						}
					}
				}catch(Exception e){
					// Whether the request fails or returns bad JSON, the pull view must still be
					// told that loading has finished, or its refresh or footer spinner would keep
					// running.
					if(mode == MODE_REFRESH){
						pullDownView.RefreshComplete();
					}else if(mode == MODE_MORE || mode == MODE_INIT){
						pullDownView.notifyDidMore();
					}
				}
			}}, new Response.ErrorListener(){

				@Override
				public void onErrorResponse(VolleyError error) {
					if(mode == MODE_REFRESH){
						pullDownView.RefreshComplete();
					}else if(mode == MODE_MORE || mode == MODE_INIT){
						pullDownView.notifyDidMore();
					}
				}}){
						@Override
						protected Map<String,String> getParams() {
							Map<String, String> map = new HashMap<String, String>();
							map.put("tokenId", app.getSettings().getTokenId());
							map.put("t", String.valueOf(mode));
							map.put("maxId", String.valueOf(maxId));
							map.put("minId", String.valueOf(minId));
							map.put("siteId", ""+app.getSelectedSiteId());
							return map;
						}
			};
		requestQueue.add(stringRequest);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the main tab screen with the same slide transition as the back button, then
		// passes the key on to the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent i = new Intent(context, MainTabActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			overridePendingTransition(R.anim.in_froms_left,R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
}
