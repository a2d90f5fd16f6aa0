package com.selneria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.adapter.RecentSessionAdapter;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.Envelope;
import com.selneria.bean.NamedItem;
import com.selneria.bean.StationRecord;
import com.selneria.jdbc.SessionDao;
import com.selneria.util.AppUtils;
import com.selneria.util.TransitionUtil;

import java.util.LinkedList;

/**
 * 最近会话界面
 */
public class SessionActivity extends BaseActivity {

	private MainApplication app;

	private RecentSessionAdapter adapter;

	private TextView emptyView = null;

	/**
	 * The adapter holds this same list object, so it is always refilled in place and never
	 * replaced.
	 */
	private LinkedList<NamedItem> sessions = new LinkedList<NamedItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session_layout);
		app = (MainApplication) getApplicationContext();
		// Registered in the application's activity list here and removed again in onDestroy.
		app.getActivities().add(this);

		ListView listView = (ListView) findViewById(R.id.sessionListview);
		emptyView = (TextView) findViewById(R.id.tv_no_session);
		adapter = new RecentSessionAdapter(this, sessions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				NamedItem session = sessions.get(position);
				StationRecord friend = app.getFriendById(session.getFriendId());
				// The chat still opens for a contact who has left the list. A record is built from
				// the session's id and name, with state 5, which others see as offline.
				if (friend == null) {// 联系人已不在列表中
					friend = new StationRecord();
					friend.setKey(session.getFriendId());
					friend.setTitle(session.getUserName());
					friend.setUserStateType(5);
				}
				app.setCurrentUser(friend);
				new AppPrefs(app).setSessionToChatIf(true);
				Intent intent = new Intent(SessionActivity.this, ChatActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				TransitionUtil.set(R.anim.in_froms_right, R.anim.out_to_left);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so sessions that changed while another screen was in front
		// show up.
		loadSessions();
	}

	/**
	 * 从数据库重新加载会话，图标按联系人当前状态刷新
	 */
	private void loadSessions() {
		LinkedList<NamedItem> list = new SessionDao(app).listSessions(app.getSettings().getMemberId());
		for (NamedItem session : list) {
			// A contact missing from the friends map keeps the icon stored with its session.
			StationRecord friend = app.getFriends().get(session.getFriendId());
			if (friend != null) {
				session.setIcon(AppUtils.getUserIcon(friend.getSex(), friend.getUserStateType(), friend.getKey()));
			}
		}
		// The new rows must reach the adapter's own list before it is notified.
		sessions.clear();
		sessions.addAll(list);
		adapter.notifyDataSetChanged();
		// The empty hint shows only when there are no sessions at all.
		emptyView.setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onMessageReceived(Envelope envelope) {
		// Any failure, such as a wrong content type, is printed and dropped, so one bad envelope
		// leaves the screen running.
		try {
			switch (envelope.getRegion()) {
			case SESSION_UPDATE: // 收到消息
			case SEND_MESSAGE: // 发出消息
			case OPEN_CHAT: // 打开对话
			case CLEAR_CHAT: // 清空对话
			case FRIEND_STATE_CHANGED: // 联系人状态改变
				loadSessions();
				break;
			case FRIEND_UPDATE: // 联系人列表刷新后的会话图标
				// Only the first row with the same friend id is replaced. If no row matches,
				// nothing changes.
				NamedItem item = (NamedItem) envelope.getContent();
				for (int i = 0; i < sessions.size(); i++) {
					if (sessions.get(i).getFriendId().equals(item.getFriendId())) {
						sessions.set(i, item);
						adapter.notifyDataSetChanged();
						break;
					}
				}
				break;
			case VISITOR_REMOVED: // 离线访客已清空
				// The content here is the friend id of the session to delete.
				new SessionDao(app).deleteSession(app.getSettings().getMemberId(), (String) envelope.getContent());
				loadSessions();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 拦截返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed, so this screen is never left by pressing back.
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
