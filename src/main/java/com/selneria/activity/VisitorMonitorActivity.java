/*
 * Shows the live list of website visitors for VIP members whose permission string contains "a3",
 * and keeps it current from server pushes. The shared visitors list backs the adapter: a full list
 * replaces it, and single online or offline events edit it in place, newest first. Each change is
 * followed by a WEB_VISITOR_NUM broadcast of the count. Requests go out over the app's web socket
 * for the site ids chosen in the site dialog. The pull-down header and the reload button both
 * trigger a new request.
 */
package com.selneria.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.adapter.VisitorAdapter;
import com.selneria.adapter.DetailViewHolder;
import com.selneria.bean.SiteInfo;
import com.selneria.bean.Region;
import com.selneria.bean.UserProfile;
import com.selneria.bean.Envelope;
import com.selneria.bean.DetailRecord;
import com.selneria.jdbc.SiteDao;
import com.selneria.ui.PullDownListView;
import com.selneria.util.FooterAnimation;
import com.selneria.util.DeviceUtil;
import com.selneria.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 访客监控界面
 * 
 */
public class VisitorMonitorActivity extends BaseActivity implements
		PullDownListView.OnPullDownListener {

	/**
	 * The application object supplies settings, the web socket, the selected site ids and the
	 * registry of open activities.
	 */
	private MainApplication app;

	public VisitorAdapter adapter;

	private PullDownListView pullListView;
	private ListView listView;

	private Button reloadButton = null;

	private Button siteButton = null;

	public TextView emptyView = null;

	private Context context = null;

	/**
	 * Holder of the row whose footer was last animated; the next item click uses it to find and
	 * animate that row's footer again.
	 */
	private DetailViewHolder selectedHolder = null;
	/**
	 * Position in the dialog's list, where 0 is the "all sites" entry placed ahead of the member's
	 * sites. It keeps its value between dialog openings, so the last choice stays preselected.
	 */
	private Integer selectedSiteIndex = 0;
	/**
	 * Backing list shared by reference with the adapter, so it must be mutated in place and never
	 * reassigned. It holds newest first, capped at 99 entries.
	 */
	private LinkedList<DetailRecord> visitors = new LinkedList<DetailRecord>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitor_layout);
		this.context = this;
		app = (MainApplication) getApplicationContext();
		// Registered here and removed in onDestroy, so the application's list only holds live
		// instances.
		app.getActivities().add(this);

		pullListView = (PullDownListView) findViewById(R.id.webVisitorListview);
		pullListView.setOnPullDownListener(this);
		pullListView.setHideFooter();

		listView = pullListView.getListView();
		listView.setDividerHeight(0);

		this.adapter = new VisitorAdapter(VisitorMonitorActivity.this,
				visitors);
		listView.setAdapter(adapter);
		emptyView = (TextView) findViewById(R.id.tv_no_monitor);
		reloadButton = (Button) findViewById(R.id.btn_monitor_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload sends flag 1, while the initial load and pull-down send 0.
				requestVisitors(1);
			}
		});

		siteButton = (Button) findViewById(R.id.btn_monitor_website);
		siteButton.setText("所有站点");
		// Non-VIP members never see the site picker.
		if (!app.getSettings().isM_vip()) {
			siteButton.setVisibility(View.GONE);
		}
		siteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final SiteDao dao = new SiteDao(context);
				final List<SiteInfo> sites = dao.findSitesByUser(app
						.getSettings().getMemberId());
				final List<String> siteNames = new ArrayList<String>();
				final List<SiteInfo> allSites = new ArrayList<SiteInfo>();
				// The pseudo-entry at index 0 shifts every real site up by one, which is why
				// selectedSiteIndex indexes allSites and not sites.
				allSites.add(SiteInfo.createAllSites());
				allSites.addAll(sites);
				for (int i = 0; i < allSites.size(); i++) {
					SiteInfo site = allSites.get(i);
					siteNames.add(site.getName());
				}
				String[] strNames = new String[siteNames.size()];
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(R.drawable.icon_notice);
				builder.setTitle("选择站点");
				builder.setSingleChoiceItems(siteNames.toArray(strNames),
						selectedSiteIndex, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Selecting an item only records it; nothing is applied until the
								// neutral button is pressed.
								selectedSiteIndex = which;

							}
						});
				builder.setPositiveButton("更新站点",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Asks, by broadcast, for the site list to be reloaded; this
								// dialog keeps the list it was built with.
								Envelope envelope = new Envelope(
										Region.LOAD_WEB_SITE_LIST);
								envelope.setContent(1);
								Intent intent = new Intent();
								intent.setAction("com.selneria.message");
								intent.putExtra("message", envelope);
								sendBroadcast(intent);
							}
						});
				builder.setNeutralButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (selectedSiteIndex >= 0) {
									SiteInfo site = allSites.get(selectedSiteIndex);
									if (site != null) {
										siteButton.setText(site.getName());
										// Id -1 marks the "all sites" entry, which expands to a
										// comma list of every real site id, e.g. ids 3 and 7 give
										// "3,7". With no sites the string is empty.
										if (site.getSiteId() == -1) {
											StringBuffer buffer = new StringBuffer();
											for (int i = 0; i < sites.size(); i++) {
												SiteInfo s = sites.get(i);
												buffer.append(""
														+ s.getSiteId());
												if (i != sites.size() - 1) {
													buffer.append(",");
												}
											}
											app.setSiteIds(buffer.toString());
										} else {
											app.setSiteIds(""
													+ site.getSiteId());
										}

									}
									// The new site ids take effect immediately through a fresh
									// request.
									requestVisitors(1);
								} else {
									selectedSiteIndex = 0;
								}

							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Cancel */
							}
						});
				builder.create().show();

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("deprecation")
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (selectedHolder != null) {
					// The tag lookup finds the previous row only while it is still showing that
					// holder. If it has been recycled, the result is null and nothing is animated.
					View olderView = adapterView.findViewWithTag(selectedHolder);

					if (olderView != null) {
						View footer = olderView
								.findViewById(R.id.visitorItemfooter);
						// Only a footer that is currently not GONE gets the animation here.
						if (footer != null
								&& footer.getVisibility() != View.GONE) {
							footer.startAnimation(new FooterAnimation(footer));
						}
					}
				}
				selectedHolder = (DetailViewHolder) view.getTag();
				View newFooter = view.findViewById(R.id.visitorItemfooter);
				newFooter.startAnimation(new FooterAnimation(newFooter));

			}
		});

		// 判断是不是VIP用户
		if (!app.getSettings().isM_vip()) {
			emptyView.setText("免费用户无权限使用此功能");
			emptyView.setVisibility(View.VISIBLE);
			pullListView.setHideFooter();
			pullListView.setHideHeader();
		} else if (app.getSettings().getPopedom().indexOf("a3") == -1) {
			emptyView.setText("您没有权限查看,请联系管理员.");
			emptyView.setVisibility(View.VISIBLE);
			pullListView.setHideFooter();
			pullListView.setHideHeader();
			Drawable drawable = this.getResources().getDrawable(
					R.drawable.no_permissions);
			// setCompoundDrawables draws nothing unless bounds were set first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			emptyView.setCompoundDrawables(null, drawable, null, null);
		} else {
			emptyView.setText("暂时没有浏览访客");
			emptyView.setVisibility(View.VISIBLE);
			Drawable drawable = this.getResources().getDrawable(
					R.drawable.no_visitors);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			emptyView.setCompoundDrawables(null, drawable, null, null);

			// The empty view starts visible and is hidden once a non-empty list arrives.
			requestVisitors(0);
		}
	}

	/**
	 * Builds a getOnLineVisitor request for the current site ids and sends it over the web socket.
	 * The reply arrives later, outside this method. The pull-down indicator is cleared right after
	 * the send attempt, whatever its outcome.
	 */
	public void requestVisitors(int flag) {

		// 判断是不是VIP用户
		if (app.getSettings().isM_vip()
				&& app.getSettings().getPopedom().indexOf("a3") != -1) {

			try {
				JSONObject json = new JSONObject();
				json.put("method", "getOnLineVisitor");
				json.put("siteId", app.getSiteIds());
				app.getWebSocket().sendTextMessage(json.toString());
			} catch (Exception e) {
			}
			pullListView.RefreshComplete();
		}
	}

	/**
	 * Applies a serialized visitor list sent as message 0 under the key "msg". It replaces the
	 * shared list, updates the empty view and count, and ends the refresh.
	 */
	static class MyHandler extends Handler {
		private VisitorMonitorActivity activity;

		public MyHandler(VisitorMonitorActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					@SuppressWarnings("unchecked")
					LinkedList<DetailRecord> visitors = (LinkedList<DetailRecord>) (msg
							.getData().getSerializable("msg"));
					activity.visitors.clear();
					activity.visitors.addAll(visitors);
					activity.adapter.notifyDataSetChanged();
					activity.sendVisitorCount();
					if (activity.visitors.size() == 0) {
						activity.emptyView.setVisibility(View.VISIBLE);
					} else {
						activity.emptyView.setVisibility(View.GONE);
					}
					activity.pullListView.RefreshComplete();
					break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMessageReceived(Envelope envelope) {
		Object content = envelope.getContent();
		switch (envelope.getRegion()) {
		// A full list replaces the current contents and sets the empty view and count.
		case ONLINE_VISITOR_LIST:
			visitors.clear();
			visitors.addAll((LinkedList<DetailRecord>) content);
			adapter.notifyDataSetChanged();
			if (visitors.size() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
			sendVisitorCount();
			break;
		case VISITOR_LIMIT:
			// At the 99-entry cap, single events may have dropped visitors, so the full list is
			// requested again.
			if (visitors.size() >= 99) {
				requestVisitors(0);
			}
			break;

		case WEB_VISITOR_ONLINE:// 访客上线
			DetailRecord visitor = (DetailRecord) content;
			// Lookup relies on DetailRecord equality. A known visitor is moved to the front
			// without sound or vibration.
			Integer index = visitors.indexOf(visitor);
			if (index >= 0) {
				// intValue() forces remove-by-position; passing the Integer would call
				// remove(Object) instead.
				visitors.remove(index.intValue());
			} else {
				UserProfile profile = app.getSettings();
				if (profile.getMonitorVisitorSound() == 1 && !app.isInQuietHours()) {
					if (profile.getMwvsIf() == 1
							&& profile.getMwvsUrl() != null
							&& !"".equals(profile.getMwvsUrl())) {
						// A custom sound is looked up under the SD card path, package name,
						// getEp() and the configured file. If the file is missing, the bundled
						// sound is played.
						String filePath = AppUtils.getSdCardPath()
								+ File.separator + app.getPackageName()
								+ File.separator + profile.getEp()
								+ profile.getMwvsUrl();
						File file = new File(filePath);
						if (file.exists()) {
							// 播放声音
							AppUtils.play(MediaPlayer.create(context,
									Uri.parse("file://" + filePath)));
						} else {
							AppUtils.play(MediaPlayer.create(context, R.raw.visitor));
						}
					} else {
						AppUtils.play(MediaPlayer.create(context, R.raw.visitor));
					}
				}
				// 震动
				if (profile.getMonitorVisitorVibrate() == 1) {
					DeviceUtil.Vibrate(context, 500);
				}
			}
			// The notification is shown for both new and returning visitors.
			if (app.getSettings().getMonitorVisitorNotice() == 1 && !app.isInQuietHours()) {
				app.createNotificationHelper(this).showNotification("浏览访客上线",
						"浏览访客:" + visitor.getAddress() + " 上线了");
			}
			visitors.add(0, visitor);
			// 限制最大为99条
			if (visitors.size() > 99) {
				visitors.remove(visitors.size() - 1);// 去掉最后一条
			}
			adapter.notifyDataSetChanged();
			emptyView.setVisibility(View.GONE);
			sendVisitorCount();
			break;
		case WEB_VISITOR_OFFLINE:// 访客下线
			DetailRecord offlineVisitor = (DetailRecord) content;
			// Removal uses DetailRecord equality; the empty view is shown at zero but never hidden
			// here.
			visitors.remove(offlineVisitor);
			adapter.notifyDataSetChanged();
			if (visitors.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			}
			sendVisitorCount();
			break;
		default:
			break;
		}
	}

	/**
	 * Broadcasts the current list size under the app's shared action so other screens can show the
	 * count. It is called after every change to the list.
	 */
	public void sendVisitorCount() {
		Envelope envelope = new Envelope(Region.WEB_VISITOR_NUM);
		envelope.setContent(visitors.size());
		Intent intent = new Intent();
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		app.sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back keeps the activity from being finished by it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		app.getActivities().remove(this);
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		requestVisitors(0);
	}

	@Override
	public void onMore() {

	}
}
