/*
 * Shows a fixed menu of data screens in a list and routes each tap to a detail screen. The
 * today-count entry opens TodayCountActivity directly. Every other entry first stores its key and
 * expandable flag on the MainApplication instance and then opens DataViewActivity, so one screen
 * serves several entries. The activity adds itself to the application's activity list on creation,
 * removes itself on destroy, and swallows the back key.
 */
package com.selneria.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selneria.R;
import com.selneria.adapter.DataPanelAdapter;
import com.selneria.bean.MenuItem;
import com.selneria.util.TransitionUtil;

import java.util.LinkedList;

public class DataActivity extends Activity {
	private ListView dataListView;
	public DataPanelAdapter dataAdapter;
	private Context context = null;
	private MainApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_layout);
		context = this;
		app = (MainApplication) getApplicationContext();
		// Paired with the removal in onDestroy; skipping either side leaves the shared activity
		// list out of step with the live activities.
		app.getActivities().add(DataActivity.this);
		
		dataListView = (ListView) findViewById(R.id.dataListview);
		// Order matters: the click listener maps list positions straight onto this list, so
		// inserting or reordering entries changes which entry a tap selects. The separator sits at
		// index 3.
		final LinkedList<MenuItem> items = new LinkedList<MenuItem>();

		items.add(new MenuItem(R.drawable.data_statistical, "今日统计", "todaycount", false));
		items.add(new MenuItem(R.drawable.data_talking, "咨询中访客", "activeVisitor", false));
		items.add(new MenuItem(R.drawable.data_seating, "在线座席", "onlineUser", false));
		items.add(MenuItem.getSepItem());
		items.add(new MenuItem(R.drawable.data_message, "访客留言", "leaveword", true));
		items.add(new MenuItem(R.drawable.data_information, "客户资料", "customer", false));
		items.add(new MenuItem(R.drawable.data_browse, "浏览访客", "viewVisitor", true));
		items.add(new MenuItem(R.drawable.data_consulting, "咨询访客", "askVisitor", false));
		items.add(new MenuItem(R.drawable.data_key, "关键字", "keyword", false));

		dataAdapter = new DataPanelAdapter(this, items);
		dataListView.setAdapter(dataAdapter);

		dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position is used directly as the index into items, which holds only while no
				// header or footer views are added to dataListView.
				MenuItem item = items.get(position);
				String key = item.getKey();
				if ("todaycount".equals(key)) {
					Intent intent = new Intent(context,TodayCountActivity.class);
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					TransitionUtil.set(R.anim.in_froms_right,
							R.anim.out_to_left);
					context.startActivity(intent);
				} else {
					app.setDataExpandable(item.getExpandable());
					app.setDataType(item.getKey());
					Intent intent = new Intent(context,DataViewActivity.class);
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					TransitionUtil.set(R.anim.in_froms_right,
							R.anim.out_to_left);
					context.startActivity(intent);
				}
			}
		});
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and does nothing on this screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		app.getActivities().remove(DataActivity.this);
		super.onDestroy();
	}
	
}
