package com.selneria.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.selneria.R;
import com.selneria.bean.Region;
import com.selneria.bean.StationRecord;
import com.selneria.bean.UserProfile;
import com.selneria.bean.ChatMessage;
import com.selneria.bean.Envelope;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.NamedItem;
import com.selneria.bean.DetailRecord;
import com.selneria.jdbc.UserDetailDao;
import com.selneria.jdbc.FriendDao;
import com.selneria.jdbc.ChatHistoryDao;
import com.selneria.jdbc.SessionDao;
import com.selneria.util.DeviceUtil;
import com.selneria.util.AppUtils;

import de.tavendo.autobahn.WebSocketConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns server JSON messages into app broadcasts with action "com.selneria.message". Each
 * broadcast carries an Envelope tagged with a Region. Most handlers throw on missing JSON keys.
 */
public class MessageDispatcher
{
	private SocketService broadcaster;
	private MainApplication app;
	private UserProfile me;
	private WebSocketConnection connection;
	
	public SocketService getBroadcaster()
	{
		return broadcaster;
	}
	public void setBroadcaster(SocketService broadcaster)
	{
		this.broadcaster = broadcaster;
	}
	
	
	/**
	 * Lazily loaded from the application settings on first use, so app must be set before any
	 * handler runs.
	 */
	public UserProfile getMe()
	{
		if (me == null)
			me = app.getSettings();
		return me;
	}
	public void setMe(UserProfile me)
	{
		this.me = me;
	}
	public MainApplication getApp()
	{
		return app;
	}
	public void setApp(MainApplication app)
	{
		this.app = app;
	}
	public WebSocketConnection getConnection() 
	{
		return connection;
	}
	public void setConnection(WebSocketConnection connection) 
	{
		this.connection = connection;
	}

	/**
	 * Dispatch target for a server message; intentionally does nothing.
	 */
	public void receiveBinarySuccess(JSONObject j) throws Exception
	{
	}
	/**
	 * Ids arrive comma-separated, and each is run through setOffLine as a friend leave of type 1.
	 * Visitor ids therefore get the 10-second grace rule.
	 */
	public void checkOnLineVisitorResult(JSONObject j) throws Exception
	{
		String[] ids = j.getString("ids").split(",");
		JSONObject leave = null;
		for (int i = 0; i < ids.length; i++)
		{
			String friendId = ids[i];
			leave = new JSONObject();
			leave.put("friendId", friendId);
			leave.put("leaveType", 1);
			leave.put("action", "friend");
			setOffLine(leave);
		}
	}
	public void setOnLineVisitorList(JSONObject j) throws Exception
	{
		JSONArray visitorArray = new JSONArray(j.getString("visitorJson"));
		LinkedList<DetailRecord> list = new LinkedList<DetailRecord>();
		for (int i = 0; i < visitorArray.length(); i++)
		{
			JSONObject visitor = visitorArray.getJSONObject(i);
			String visitorId = visitor.getString("id");
			String ip = visitor.getString("i");
			String address = visitor.getString("a");
			String keyword = visitor.getString("k");
			String visitTime = visitor.getString("t");
			Integer visitTimes = visitor.getInt("v");
			Integer pageViewTimes = visitor.getInt("pv");
			String visitUrl = visitor.getString("vu");
			String referrerUrl = visitor.getString("rvu");
			String browser = visitor.getString("b");
			String platform = visitor.getString("p");

			DetailRecord record = new DetailRecord();
			record.setVisitorId(visitorId);
			record.setIp(ip);
			record.setAddress(address);
			record.setKeyword(keyword);
			record.setVisitTime(visitTime);
			record.setVisitTimes(visitTimes);
			record.setPageViewTimes(pageViewTimes);
			record.setVisitUrl(visitUrl);
			record.setReferrerUrl(referrerUrl);
			record.setBrowser(browser);
			record.setPlatform(platform);
			
			// Inserting at the head reverses the server order, so the last visitor in the array
			// comes first.
			list.add(0, record);
		}

		Envelope envelope = new Envelope(Region.ONLINE_VISITOR_LIST);
		envelope.setContent(list);
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		app.sendBroadcast(intent);
	}
	public void setFriendList(JSONObject j) throws Exception
	{
		try
		{
			JSONObject friendJson = new JSONObject(j.getString("friendJson"));
			JSONArray userArray = friendJson.getJSONObject("company").getJSONArray("userList");
			List<StationRecord> friendList = new ArrayList<StationRecord>();
			for (int i = 0; i < userArray.length(); i++)
			{
				JSONObject user = userArray.getJSONObject(i);
				Integer userStateType = user.getInt("userStateType");
				Integer sex = user.getInt("sex");
				String name = user.getString("name");
				String id = user.getString("id");
				String ud = user.getString("ud");
				String no = user.getString("no");
				Integer client = user.getInt("client");
				StationRecord sr = new StationRecord();
				sr.setKey(id);
				sr.setTitle(name);
				sr.setSex(sex);
				sr.setUserStateType(userStateType);
				sr.setUnderWrite(ud);
				sr.setSubtitle(no);
				sr.setClient(client);
				friendList.add(sr);
				// Each friend is also registered in the application. The exception is printed and
				// rethrown, so the caller still sees the failure.
				app.addFriend(sr);
			}
			Envelope envelope = new Envelope(Region.FRIEND_LIST);
			envelope.setContent(friendList);
			Intent intent = new Intent(); 
			intent.setAction("com.selneria.message");
			intent.putExtra("message", envelope);
			app.sendBroadcast(intent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}
	public void setOffLineVisitor(JSONObject j) throws Exception
	{
		String friendId = j.getString("friendId");
		Envelope envelope = new Envelope(Region.OFF_LINE_VISITOR);
		envelope.setContent(j.toString());
		
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		app.sendBroadcast(intent);
		
		// This replays a message that setFriendMsg parked while the sender was unknown. It runs
		// after the broadcast so that listeners can add the visitor before the message is handled
		// again.
		JSONObject json = app.jsonCache.remove(friendId);
		if (json != null)
			setFriendMsg(json);
	}
	public void vibrancyWindow(JSONObject j) throws Exception
	{

	}
	public void showMagic(JSONObject j) throws Exception
	{

	}
	public void videoCall(JSONObject j) throws Exception
	{ 

	}
	public void setFriendMsg(JSONObject j) throws Exception
	{
		Integer msgIntType = 0;
		if (j.has("msgIntType"))
		{
			msgIntType = j.getInt("msgIntType");
		}
		String friendId = j.getString("friendId");
		final String message = j.getString("message");
		if (j.has("msgType"))
		{
			String msgType = j.getString("msgType");
			if ("sound".equals(msgType))
			{
				JSONObject soundJson = new JSONObject(message);
				final Integer soundLen = soundJson.getInt("soundLen");
				final String soundUrl = soundJson.getString("soundUrl");

				// Sound messages are downloaded off the calling thread and then re-enter
				// setFriendMsg through the handler as msgIntType 1 with no msgType. The second
				// pass therefore takes the normal text path.
				Thread t = new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						HttpClient client = new DefaultHttpClient();  
						HttpGet get = new HttpGet(soundUrl);  
						HttpResponse response;
						// The file name is the last "/" segment of the URL, so two URLs ending in
						// the same name share one local file.
						String[] urlParts = soundUrl.split("\\/");
						String fileName = urlParts[urlParts.length - 1]; 
						File file = new File(AppUtils.getSdCardPath() + File.separator + app.getPackageName() + File.separator + getMe().getEp() +  File.separator + "sounds" + File.separator + fileName);
						if (!file.getParentFile().exists())
						{
							file.getParentFile().mkdirs();
						}
						InputStream inputStream = null;
						FileOutputStream fout = null;
						try
						{
							response = client.execute(get);  
							HttpEntity entity = response.getEntity();
							long total = entity.getContentLength();
							// A file already on disk whose length equals the reported content
							// length is reused without downloading. The message is still delivered
							// either way.
							if(file.length() != total)
							{
								inputStream = entity.getContent();
								if (inputStream != null)
								{
									fout = new FileOutputStream(file);
									byte[] buffer = new byte[1024];
									int count = -1;
									while ((count = inputStream.read(buffer)) != -1)
									{
										fout.write(buffer, 0, count);
									}
								}

								fout.flush();
								if (fout != null)
								{
									fout.close();
								}
							}
							// 已下载过(大小相同)的声音也照常交给消息处理
							JSONObject soundJson = new JSONObject();
							soundJson.put("friendId", friendId);
							// The stored message has the form "<soundLen>@@<fileName>". For
							// example, length 7 and ".../x.amr" give "7@@x.amr".
							String soundMessage = soundLen + "@@" + fileName;
							soundJson.put("message", soundMessage);
							soundJson.put("msgIntType", 1);
							soundJson.put("messageId", j.opt("messageId")).put("sendId", j.opt("sendId"));
							Message handlerMessage = handler.obtainMessage(); 
							handlerMessage.what = 0; 
							handlerMessage.getData().putSerializable("msg", soundJson.toString());  
							handler.sendMessage(handlerMessage);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							try
							{
								if (inputStream != null)
									inputStream.close();
								if (fout != null)
									fout.close();
							}
							catch (Exception e)
							{
							}
						}
					}
				});
				t.start();
				return;
			}
		}
		// For an unknown sender, the details are requested from the server and the message is
		// parked in jsonCache, keyed by friend id. A later message from the same sender replaces
		// the parked one. The "off" mark keeps the replay from setOffLineVisitor from requesting
		// again, so a sender still unknown on replay is dropped instead of looping.
		StationRecord friend = app.getFriendById(friendId);
		if (null == friend)
		{
			if (!j.has("off"))
			{
				JSONObject request = new JSONObject();
				request.put("method", "getOffLineVisitor");
				request.put("friendId", friendId);
				app.getWebSocket().sendTextMessage(request.toString());
				j.put("off", 1);
				app.jsonCache.put(friendId, j);   
			}
		}
		else
		{
			// Ids longer than 32 characters are customers (visitors); shorter or equal ones are
			// friends. Each kind has its own sound and vibration settings, and quiet hours silence
			// both.
			if (friendId.length() > 32) //客户
			{
				if ((getMe().getVmsIf() == 1) && (!app.isInQuietHours()))
				{
					// The custom sound is used only when enabled, non-empty and present on disk.
					// Every other case falls back to the bundled R.raw.msg.
					if ((getMe().getMvmsIf() == 1) && (getMe().getMvmsUrl() != null) && (!"".equals(getMe().getMvmsUrl())))
					{
						String musicPath = AppUtils.getSdCardPath() + File.separator + app.getPackageName() + File.separator + getMe().getEp() + getMe().getMvmsUrl();
						File music = new File(musicPath);
						if (music.exists())
						{
							AppUtils.play(MediaPlayer.create(app, Uri.parse("file://" + musicPath)));
						}
						else
							AppUtils.play(MediaPlayer.create(app, R.raw.msg));
					}
					else
						AppUtils.play(MediaPlayer.create(app, R.raw.msg));
				}
				if ((getMe().getVmvIf() == 1) && (!app.isInQuietHours()))
				{
					DeviceUtil.Vibrate(app, 500L);
				}
			}
			else //好友
			{
				if ((getMe().getFmsIf() == 1) && (!app.isInQuietHours()))
				{
					if ((getMe().getMfmsIf() == 1) && (getMe().getMfmsUrl() != null) && (!"".equals(getMe().getMfmsUrl())))
					{
						String musicPath = AppUtils.getSdCardPath() + File.separator + app.getPackageName() + File.separator + getMe().getEp() + getMe().getMfmsUrl();
						File music = new File(musicPath);
						if (music.exists())
						{
							AppUtils.play(MediaPlayer.create(app, Uri.parse("file://" + musicPath)));
						}
						else
							AppUtils.play(MediaPlayer.create(app, R.raw.msg));
					}
					else  
						AppUtils.play(MediaPlayer.create(app, R.raw.msg));
				}
				if ((getMe().getFmvIf() == 1) && (!app.isInQuietHours()))
				{
					DeviceUtil.Vibrate(app, 500L);
				}
			}

			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setTimestamp(app.getServerTime());
			chatMessage.setMessage(message);
			chatMessage.setMsgType(1);
			chatMessage.setUserId(getMe().getUserId());
			chatMessage.setFriendId(friendId);
			// For "COM_" ids, and for customer ids that carry sendId, the icon and nickname come
			// from the actual sender. If that sender is not loaded, they stay unset.
			if (friendId.startsWith("COM_"))
			{
				String sendId = j.getString("sendId");
				StationRecord visitor = app.getFriendById(sendId);
				if (null != visitor)
				{
					chatMessage.setSenderId(sendId);
					chatMessage.setIcon(AppUtils.getUserIcon(visitor.getSex(), visitor.getUserStateType(), visitor.getKey()));
					chatMessage.setNickname(visitor.getTitle());
				}
			}   
			else if (friendId.length() > 32 && j.has("sendId"))
			{
				String sendId = j.getString("sendId");
				StationRecord visitor = app.getFriendById(sendId);
				if (null != visitor)
				{
					chatMessage.setSenderId(sendId);
					chatMessage.setIcon(AppUtils.getUserIcon(visitor.getSex(), visitor.getUserStateType(), visitor.getKey()));
					chatMessage.setNickname(visitor.getTitle());
				}
			}
			else
			{	
				chatMessage.setIcon(AppUtils.getUserIcon(friend.getSex(), friend.getUserStateType(), friend.getKey()));
				chatMessage.setNickname(friend.getTitle());
			}

			// Preview text for notifications. Sound (1) and image (2) messages are replaced by a
			// fixed label instead of their raw content.
			String msg = AppUtils.stripHtml(message);
			if (msgIntType == 1)
				msg = "[声音]";
			else if (msgIntType == 2)
				msg = "[图片]";
			boolean shownInOpenChat = false;
			// When the open chat is with this friend, the message goes to it directly, and a
			// notification appears only if that chat is not active. Otherwise a notification is
			// always shown.
			if (((new AppPrefs(app).getChating()) && (app.getCurrentUser().getKey().equals(friendId) )))
			{
				Envelope envelope = new Envelope(Region.FRIEND_MESSAGE);
				envelope.setContent(chatMessage);
				Intent intent = new Intent(); 
				intent.setAction("com.selneria.message");
				intent.putExtra("message", envelope);
				app.sendBroadcast(intent);
				shownInOpenChat = true;
				if (!new AppPrefs(app).getChatingActive())
				{
					app.createNotificationHelper(app).showNotification("ChatDesk", friend.getTitle() + ":" + msg);
				}
			}
			else
			{

				app.createNotificationHelper(app).showNotification("ChatDesk", friend.getTitle() + ":" + msg);
			}
			ChatHistoryDao chatHistoryDao = new ChatHistoryDao(app);
			chatHistoryDao.insertMessage(chatMessage);
			//-----------------------------------------session
			NamedItem item = new NamedItem();
			item.setFriendId(friendId);
			item.setMsg(message);
			item.setMsgType(msgIntType);
			item.setMemberId(app.getSettings().getMemberId());
			item.setTimestamp(app.getServerTime());
			item.setUserName(friend.getTitle());
			item.setIcon(AppUtils.getUserIcon(friend.getSex(), friend.getUserStateType(), friend.getKey()));
			SessionDao sessionDao = new SessionDao(app);
			// Unread count grows by one per message, unless the message landed in the open chat,
			// where it resets to 0.
			if (!shownInOpenChat)
				item.setMsgNum(sessionDao.getUnreadCount(app.getSettings().getMemberId(), friendId) + 1);//未读数
			else
				item.setMsgNum(0);
			sessionDao.insertSession(item);
			Envelope sessionEnvelope = new Envelope(Region.SESSION_UPDATE);
			sessionEnvelope.setContent(item);
			Intent sessionIntent = new Intent(); 
			sessionIntent.setAction("com.selneria.message");
			sessionIntent.putExtra("message", sessionEnvelope);
			app.sendBroadcast(sessionIntent);

			Envelope unreadEnvelope = new Envelope(Region.UNREAD_COUNT);
			// The total is read after insertSession, so it already includes this message.
			unreadEnvelope.setContent(sessionDao.getTotalUnread(getMe().getMemberId()));
			Intent unreadIntent = new Intent(); 
			unreadIntent.setAction("com.selneria.message");
			unreadIntent.putExtra("message", unreadEnvelope);
			app.sendBroadcast(unreadIntent);

			// The receipt is sent only after the message and session are stored. An exception
			// earlier in the method therefore leaves the message unacknowledged.
			if (j.has("messageId"))
			{
				String messageId = j.getString("messageId");
				JSONObject messageJson = new JSONObject();
				messageJson.put("method", "messageReceived");
				messageJson.put("messageId", messageId);
				app.getWebSocket().sendTextMessage(messageJson.toString());
			}
		}
	}

	/**
	 * Message what 0 carries a JSON string under "msg" and feeds it back into setFriendMsg.
	 * Exceptions are printed and not rethrown, so one bad message does not stop the handler.
	 */
	static class MyHandler extends Handler
	{  
		MessageDispatcher owner = null;

		MyHandler(MessageDispatcher owner) 
		{  
			this.owner = owner;  
		}  

		@Override  
		public void handleMessage(Message msg)
		{  
			try
			{
				switch(msg.what)
				{
				case 0:
					String message = (String) msg.getData().getSerializable("msg");
					JSONObject j = new JSONObject(message);
					owner.setFriendMsg(j);
					break;
				}
			}
			catch (Exception er)
			{
				er.printStackTrace();
			}
		}  
	} 

	/**
	 * The no-argument Handler constructor binds to the Looper of the constructing thread. The
	 * dispatcher must therefore be created on a Looper thread, and replayed sound messages run on
	 * that thread.
	 */
	private Handler handler = new MyHandler(this); 
	public void setMySelfMsg(JSONObject j) throws Exception
	{
		String friendId = j.getString("friendId");
		String message = j.getString("message");
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setNickname(app.getSettings().getUserName());
		chatMessage.setTimestamp(app.getServerTime());
		chatMessage.setMessage(message);
		chatMessage.setIcon(AppUtils.getUserIcon(getMe().getGender(), getMe().getUserStateType(), getMe().getUserId()));
		chatMessage.setMsgType(0);
		chatMessage.setUserId(getMe().getUserId());
		chatMessage.setFriendId(friendId);

		if (((new AppPrefs(app).getChating()) && (app.getCurrentUser().getKey().equals(friendId) )))
		{
			Envelope envelope = new Envelope(Region.FRIEND_MESSAGE);
			envelope.setContent(chatMessage);
			Intent intent = new Intent(); 
			intent.setAction("com.selneria.message");
			intent.putExtra("message", envelope);
			app.sendBroadcast(intent);
		}
		ChatHistoryDao chatHistoryDao = new ChatHistoryDao(app);
		chatHistoryDao.insertMessage(chatMessage);
		//-----------------------------------------session
		StationRecord sr = app.getFriendById(friendId);
		// Recipients not in the loaded contacts get a placeholder whose title is their id.
		if (null == sr) //不在已载入的联系人中: 以 id 为名
		{
			sr = new StationRecord();
			sr.setKey(friendId);
			sr.setTitle(friendId);
		}
		NamedItem item = new NamedItem();
		item.setFriendId(friendId);
		item.setMsg(message);
		item.setMsgType(0);//0文字
		item.setMemberId(app.getSettings().getMemberId());
		item.setTimestamp(app.getServerTime());
		item.setUserName(sr.getTitle());
		item.setIcon(AppUtils.getUserIcon(sr.getSex(), sr.getUserStateType(), sr.getKey()));
		SessionDao sessionDao = new SessionDao(app);
		Integer count = sessionDao.getUnreadCount(app.getSettings().getMemberId(), friendId);
		// Own messages keep the existing unread count unchanged, and msgType 0 marks them as sent
		// by this user.
		item.setMsgNum(count);//未读数(自己发的消息不算)
		sessionDao.insertSession(item);
		Envelope sessionEnvelope = new Envelope(Region.SESSION_UPDATE);
		sessionEnvelope.setContent(item);
		Intent sessionIntent = new Intent(); 
		sessionIntent.setAction("com.selneria.message");
		sessionIntent.putExtra("message", sessionEnvelope);
		app.sendBroadcast(sessionIntent);
	}
	public void writing(JSONObject j) throws Exception
	{
		String friendId = j.getString("friendId");
		Envelope envelope = new Envelope(Region.TYPING_HINT);
		envelope.setContent(friendId);
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		app.sendBroadcast(intent);
	}
	public void setPredictMsg(JSONObject j) throws Exception
	{
		String friendId = j.getString("friendId");
		String message = j.getString("message");

		// Predicted text is shown only while this friend's chat is open; otherwise it is
		// discarded.
		if (((new AppPrefs(app).getChating()) && (app.getCurrentUser().getKey().equals(friendId) )))
		{
			Envelope envelope = new Envelope(Region.PREDICT_MESSAGE);
			envelope.setContent(message);
			Intent intent = new Intent(); 
			intent.setAction("com.selneria.message");
			intent.putExtra("message", envelope);
			app.sendBroadcast(intent); 
		}                               
	}
	public void setOnLine(JSONObject j) throws Exception
	{
		Envelope envelope = new Envelope(Region.ONLINE);
		envelope.setContent(j.toString());
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		// Uses the service as broadcaster rather than the application, so broadcaster must be set
		// before online or leave events arrive.
		broadcaster.sendBroadcast(intent);
	}
	public void setOffLine(JSONObject j) throws Exception
	{
		String action = j.getString("action");
		if (action.equals("friend"))
		{
			final String friendId = j.getString("friendId");
			if (friendId.length() > 32) //客户
			{
				Long oldStatus = app.getVisitorStates().get("visitor_" + friendId + "_status");
				Long oldChangeTime = app.getVisitorStates().get("visitor_" + friendId + "_time");

				// A visitor with no entry in the state map is treated as present (status 1) with
				// change time 0. Status 0 is written by turnVisitorSuccess, and it suppresses
				// every leave notification for that visitor.
				if (oldStatus == null)
				{
					oldStatus = 1l;
					oldChangeTime = 0l;
				}
				if (oldStatus == 1)
				{
					final Integer leaveType = j.getInt("leaveType");
					Long now = app.getServerTime(); 
					if (leaveType == 2)
					{
						notifyVisitorLeave(friendId);
					}
					else if (leaveType == 1)
					{
						// A visitor whose state last changed under 10 s ago gets a 10-second grace
						// period instead of an immediate leave. For example, a change at 100000
						// and a leave at 105000 gives 5000 < 10000, so the leave is deferred. A
						// visitor with no recorded state has time 0, so it is notified at once.
						if ((now - oldChangeTime) < 10000l)
						{
							// notify after 10 s if the timeout flag is still set
							app.getVisitorStates().put("visitorTimeout_" + friendId, 1l);
							final Timer timer = new Timer();
							timer.schedule(new TimerTask()
							{
								@Override
								public void run()
								{
									Long status = app.getVisitorStates().get("visitorTimeout_" + friendId);
									if (status != null && status == 1l)
									{
										try
										{
											notifyVisitorLeave(friendId);
										}
										catch (Exception er)
										{
											er.printStackTrace();
										}
									}
									// Each deferral creates its own Timer thread, and the timer is
									// cancelled after its single run so that the thread ends.
									timer.cancel();
								}
							}, 10000l);
						}
						else
						{
							notifyVisitorLeave(friendId);
						}
					}
					else
					{
						// notify after 15 s if the timeout flag is still set
						app.getVisitorStates().put("visitorTimeout_" + friendId, 1l);
						final Timer timer = new Timer();
						timer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								Long status = app.getVisitorStates().get("visitorTimeout_" + friendId);
								if (status != null && status == 1l)
								{
									try
									{
										notifyVisitorLeave(friendId);
									}
									catch (Exception er)
									{
										er.printStackTrace();
									}
								}
								timer.cancel();
							}
						}, 15000l);
					}
				}
			}
			else
			{
				notifyVisitorLeave(friendId);
			}
		}
		else if ("sameUser".equals(action))
		{
			// A localTime equal to the stored server time is this device's own login. Any other
			// value is reported as a login elsewhere, with the IP.
			Long loginTime = j.getLong("localTime");
			if (!new AppPrefs(app).getServerTime().equals(loginTime))
			{
				Envelope envelope = new Envelope(Region.LOGIN_ELSEWHERE);
				envelope.setContent(j.getString("loginIp"));
				Intent intent = new Intent(); 
				intent.setAction("com.selneria.message");
				intent.putExtra("message", envelope);
				app.sendBroadcast(intent);
			}
		}
	}
	public void notifyVisitorLeave(String friendId) throws Exception
	{
		Envelope envelope = new Envelope(Region.VISITOR_LEAVE);
		envelope.setContent(friendId);
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		broadcaster.sendBroadcast(intent);  
	}
	public void setUserState(JSONObject j) throws Exception
	{
		Envelope envelope = new Envelope(Region.USER_STATE);
		envelope.setContent(j.toString());
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		app.sendBroadcast(intent);
	}
	public void refuseConnection(JSONObject j)
	{
	}
	public void setMonitoringMsg(JSONObject j)
	{
	}
	public void setOffLineMsg(JSONObject j) throws Exception
	{
		StationRecord sr = null;
		StationRecord lastFriend = null;
		String friendId = null;
		ChatMessage cm = null;
		String friendList = j.getString("friendList");
		JSONArray friendArray = new JSONArray(friendList);
		for(int i = 0; i < friendArray.length(); i++)
		{
			JSONObject friendJson = friendArray.getJSONObject(i);
			friendId = friendJson.getString("friendId");
			sr = app.getFriendById(friendId);
			// Unknown ids of exactly 32 characters are skipped. Unknown ids longer than 32 are
			// created as visitors (state type 5, sex 1, IP as underwrite), announced and persisted
			// before their messages are stored.
			if (null == sr && friendId.length() == 32)
				continue;
			if (null == sr && friendId.length() > 32)
			{
				String name = friendJson.getString("userName");
				String ip = friendJson.getString("ip");
				sr = new StationRecord();
				sr.setKey(friendId);
				sr.setSubtitle("");
				sr.setMemberId(getMe().getMemberId());
				sr.setUserStateType(5);
				sr.setSex(1);
				sr.setTimestamp(app.getServerTime());
				sr.setUnderWrite(ip);
				sr.setTitle(name);

				app.addFriend(sr);

				Envelope envelope = new Envelope(Region.NEW_FRIEND);
				envelope.setContent(sr);
				Intent intent = new Intent(); 
				intent.setAction("com.selneria.message");
				intent.putExtra("message", envelope);
				app.sendBroadcast(intent);

				FriendDao friendDao = new FriendDao(app);
				friendDao.replaceFriend(sr);
			}
			lastFriend = sr;

			JSONArray msgArray = friendJson.getJSONArray("msgList");
			for (int k = 0; k < msgArray.length(); k++)
			{
				JSONObject msg = msgArray.getJSONObject(k);
				String message = msg.getString("msg");
				Long timestamp = msg.getLong("time");

				cm = new ChatMessage();
				cm.setTimestamp(timestamp);
				cm.setMessage(message);
				cm.setMsgType(1);
				cm.setUserId(getMe().getUserId());
				cm.setFriendId(friendId);
				ChatHistoryDao chatHistoryDao = new ChatHistoryDao(app);
				chatHistoryDao.insertMessage(cm);

				// Only the last message of each friend updates the session. The unread count adds
				// the whole batch size to what was already stored, overriding the value set just
				// above.
				if (k == msgArray.length() - 1)
				{
					NamedItem item = new NamedItem();
					item.setFriendId(friendId);
					item.setMsg(message);
					item.setMsgType(0);
					item.setMsgNum(msgArray.length());
					item.setMemberId(app.getSettings().getMemberId());
					item.setTimestamp(app.getServerTime());
					item.setUserName(sr.getTitle());
					item.setIcon(AppUtils.getUserIcon(sr.getSex(), sr.getUserStateType(), sr.getKey()));
					SessionDao sessionDao = new SessionDao(app);
					item.setMsgNum(sessionDao.getUnreadCount(app.getSettings().getMemberId(), friendId) + msgArray.length());//未读数
					sessionDao.insertSession(item);
					Envelope sessionEnvelope = new Envelope(Region.SESSION_UPDATE);
					sessionEnvelope.setContent(item);
					Intent sessionIntent = new Intent(); 
					sessionIntent.setAction("com.selneria.message");
					sessionIntent.putExtra("message", sessionEnvelope);
					app.sendBroadcast(sessionIntent);
				}
			}
			SessionDao sessionDao = new SessionDao(app);
			Envelope unreadEnvelope = new Envelope(Region.UNREAD_COUNT);
			unreadEnvelope.setContent(sessionDao.getTotalUnread(getMe().getMemberId()));
			Intent unreadIntent = new Intent(); 
			unreadIntent.setAction("com.selneria.message");
			unreadIntent.putExtra("message", unreadEnvelope);
			app.sendBroadcast(unreadIntent);
		}
		// Sound, vibration and a notification happen once per batch, for the last friend and last
		// message processed. The check skips them when no message was stored.
		if (cm != null && lastFriend != null)
		{
			String fid = lastFriend.getKey();
			if (fid.length() > 32) //客户
			{
				if ((getMe().getVmsIf() == 1) && (!app.isInQuietHours()))
				{
					if ((getMe().getMvmsIf() == 1) && (getMe().getMvmsUrl() != null) && (!"".equals(getMe().getMvmsUrl())))
					{
						String musicPath = AppUtils.getSdCardPath() + File.separator + app.getPackageName() + File.separator + getMe().getEp() + getMe().getMvmsUrl();
						File music = new File(musicPath);
						if (music.exists())
						{
							AppUtils.play(MediaPlayer.create(app, Uri.parse("file://" + musicPath)));
						}
						else
							AppUtils.play(MediaPlayer.create(app, R.raw.msg));
					}
					else
						AppUtils.play(MediaPlayer.create(app, R.raw.msg));
				}
				if ((getMe().getVmvIf() == 1) && (!app.isInQuietHours()))
				{
					DeviceUtil.Vibrate(app, 500L);
				}
			}
			else //好友
			{
				if ((getMe().getFmsIf() == 1) && (!app.isInQuietHours()))
				{
					if ((getMe().getMfmsIf() == 1) && (getMe().getMfmsUrl() != null) && (!"".equals(getMe().getMfmsUrl())))
					{
						String musicPath = AppUtils.getSdCardPath() + File.separator + app.getPackageName() + File.separator + getMe().getEp() + getMe().getMfmsUrl();
						File music = new File(musicPath);
						if (music.exists())
						{
							AppUtils.play(MediaPlayer.create(app, Uri.parse("file://" + musicPath)));
						}
						else
							AppUtils.play(MediaPlayer.create(app, R.raw.msg));
					}
					else
						AppUtils.play(MediaPlayer.create(app, R.raw.msg));
				}
				if ((getMe().getFmvIf() == 1) && (!app.isInQuietHours()))
				{
					DeviceUtil.Vibrate(app, 500L);
				}
			}

			String msg = AppUtils.stripHtml(cm.getMessage());
			// A notification is shown unless this friend's chat is open and active.
			if (!(new AppPrefs(app).getChating() && app.getCurrentUser().getKey().equals(fid)))
			{

				app.createNotificationHelper(app).showNotification("ChatDesk", lastFriend.getTitle() + ":" + msg);
			}
			else if (!new AppPrefs(app).getChatingActive())
			{
				app.createNotificationHelper(app).showNotification("ChatDesk", lastFriend.getTitle() + ":" + msg);
			}
		}
	}
	public void checkConnStatus(JSONObject j) throws Exception
	{
		JSONObject message = new JSONObject();
		message.put("method", "noticeConnStatus");
		message.put("friendId", j.getString("friendId"));
		message.put("message", "OK");
		// Replies "OK" for the queried friend without any local state change.
		app.getWebSocket().sendTextMessage(message.toString());
	}
	public void noticeConnStatus(JSONObject j) throws Exception
	{
	}
	public void setDebugState(JSONObject j) throws Exception
	{
	}

	public void noticeSetDebugState(JSONObject j) throws Exception
	{
	}
	/**
	 * Order: local settings first, then the UI broadcast, then the server, then the database. A
	 * failure while sending to the server leaves the database unchanged.
	 */
	public void setMeStateType(JSONObject j) throws Exception
	{
		Integer userStateType = j.getInt("userStateType");
		app.getSettings().setUserStateType(userStateType);  

		Envelope envelope = new Envelope(Region.ME_STATE);
		envelope.setContent(userStateType);
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		app.sendBroadcast(intent);

		JSONObject message = new JSONObject();
		message.put("method", "setUserState");
		message.put("userStateType", userStateType);
		app.getWebSocket().sendTextMessage(message.toString());

		UserDetailDao userDetailDao = new UserDetailDao(app);
		userDetailDao.updateIntField("userStateType", userStateType);
	}
	
	public void webVisitorOnLine(JSONObject j) throws Exception
	{
		// Requires the "a3" permission. Only visitors whose siteId is among this app's
		// comma-separated site ids are shown, and a non-integer entry there aborts with
		// NumberFormatException.
		if (app.getSettings().getPopedom().indexOf("a3") != -1)
		{
			String visitorId = j.getString("visitorId");
			String ip = j.getString("ip");
			String address = j.getString("address");
			String keyword = j.getString("keyword");
			String visitTime = j.getString("visitTime");
			Integer visitTimes = j.getInt("visitTimes");
			Integer pageViewTimes = j.getInt("pageViewTimes");
			String visitUrl = j.getString("visitUrl");
			String referrerUrl = j.getString("referrerUrl");
			String browser = j.getString("browser");
			String platform = j.getString("platForm");
			Boolean isMySite = false;
			Integer siteId = j.getInt("siteId");
			String[] mySiteIds = app.getSiteIds().split(",");
			for (int i = 0; i < mySiteIds.length; i++)
			{
				Integer mySiteId = Integer.parseInt(mySiteIds[i]);
				if (mySiteId.equals(siteId))
				{
					isMySite = true;
					break;
				}
			}
			if (isMySite)
			{
				DetailRecord record = new DetailRecord();
				record.setVisitorId(visitorId);
				record.setIp(ip);
				record.setAddress(address);
				record.setKeyword(keyword);
				record.setVisitTime(visitTime);
				record.setVisitTimes(visitTimes);
				record.setPageViewTimes(pageViewTimes);
				record.setVisitUrl(visitUrl);
				record.setReferrerUrl(referrerUrl);
				record.setBrowser(browser);
				record.setPlatform(platform);
	
				Envelope envelope = new Envelope(Region.WEB_VISITOR_ONLINE);
				envelope.setContent(record);
				Intent intent = new Intent(); 
				intent.setAction("com.selneria.message");
				intent.putExtra("message", envelope);
				app.sendBroadcast(intent);
			}
		}
	}
	public void webVisitorOffLine(JSONObject j) throws Exception
	{
		String visitorId = j.getString("visitorId");
		DetailRecord record = new DetailRecord();
		record.setVisitorId(visitorId);

		Envelope envelope = new Envelope(Region.WEB_VISITOR_OFFLINE);
		envelope.setContent(record);
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		app.sendBroadcast(intent);
	}
	
	public void receiveVisitorFailed(JSONObject j) throws Exception
	{
		String friendId = j.getString("friendId");
		// Web visitors are keyed with a "W_" prefix. The broadcast record carries only that key.
		app.removeFriend("W_" + friendId);
		StationRecord sr = new StationRecord();
		sr.setKey("W_" + friendId);
		Toast.makeText(app, j.getString("reason"), Toast.LENGTH_SHORT).show();

		Envelope envelope = new Envelope(Region.VISITOR_STATE);
		envelope.setContent(sr);
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		app.sendBroadcast(intent);
	}
	
	public void receiveVisitorSuccess(JSONObject j) throws Exception
	{
		String friendId = j.getString("friendId");

		StationRecord sr = new StationRecord();
		sr.setKey("W_" + friendId);

		Envelope envelope = new Envelope(Region.VISITOR_STATE);
		envelope.setContent(sr);
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		app.sendBroadcast(intent);
	}
	
	public void visitorIsReceived(JSONObject j) throws Exception
	{
		String friendId = j.getString("friendId");

		app.removeFriend("W_" + friendId);
		StationRecord sr = new StationRecord();
		sr.setKey("W_" + friendId);
		Envelope envelope = new Envelope(Region.VISITOR_STATE);
		envelope.setContent(sr);
		Intent intent = new Intent(); 
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		app.sendBroadcast(intent);
	}
	public void turnVisitorFailed(JSONObject j) throws Exception
	{
		Toast.makeText(app, j.getString("message"), Toast.LENGTH_SHORT).show();
	}
	public void sendMessageError(JSONObject j) throws Exception
	{
	}
	
	public void turnVisitorSuccess(JSONObject j) throws Exception
	{
		String visitorId = j.getString("visitorId");
		JSONObject stateJson = new JSONObject();
		stateJson.put("friendId", visitorId);
		// State type 6 is broadcast for the transferred visitor before the chat message, so the
		// list updates even when the chat is not open.
		stateJson.put("userStateType", 6);
		Envelope turned = new Envelope(Region.SET_USER_STATE);
		turned.setContent(stateJson.toString());
		app.sendBroadcast(new Intent("com.selneria.message").putExtra("message", turned));
		if (((new AppPrefs(app).getChating()) && (app.getCurrentUser().getKey().equals(visitorId) )))
		{
			Envelope envelope = new Envelope(Region.SYSTEM_MESSAGE);
			envelope.setContent(AppUtils.stripHtml(j.getString("message")));
			Intent intent = new Intent(); 
			intent.setAction("com.selneria.message");
			intent.putExtra("message", envelope);
			app.sendBroadcast(intent); 
		}               
		if (visitorId.length() > 32)
		{
			// Status 0 makes setOffLine skip later leave events for this visitor, because only
			// status 1 triggers a notification there.
			app.getVisitorStates().put("visitor_" + visitorId + "_status", 0l);
			app.getVisitorStates().put("visitor_" + visitorId + "_time", app.getServerTime());
		}
	}
	
	public void addMultiChatSuccess(JSONObject j) throws Exception
	{
		String visitorId = j.getString("visitorId");
		// Shown live only in the open chat with this visitor. Otherwise the notice is stored in
		// history with ts 1 so it appears when the chat is opened.
		if (visitorId.equals(app.getCurrentUser().getKey()) && (new AppPrefs(app).getChating()))
		{
			Envelope envelope = new Envelope(Region.SYSTEM_MESSAGE);
			envelope.setContent("客服 [" + j.getString("friendInfo") + "] 加入该对话.");
			Intent intent = new Intent(); 
			intent.setAction("com.selneria.message");
			intent.putExtra("message", envelope);
			app.sendBroadcast(intent); 
		} 
		else
		{
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setMessage("客服 [" + j.getString("friendInfo") + "] 加入该对话.");
			chatMessage.setTs(1);
			chatMessage.setFriendId(visitorId);
			chatMessage.setUserId(getMe().getUserId());
			ChatHistoryDao chatHistoryDao = new ChatHistoryDao(app);
			chatHistoryDao.insertMessage(chatMessage);
		}
	}
	
	public void exitMultiChatSuccess(JSONObject j) throws Exception
	{
		String visitorId = j.getString("visitorId");
		if (visitorId.equals(app.getCurrentUser().getKey()) && (new AppPrefs(app).getChating()))
		{
			Envelope envelope = new Envelope(Region.SYSTEM_MESSAGE);
			envelope.setContent("客服 [" + j.getString("friendInfo") + "] 退出该对话.");
			Intent intent = new Intent(); 
			intent.setAction("com.selneria.message");
			intent.putExtra("message", envelope);
			app.sendBroadcast(intent); 
		} 
		else
		{
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setMessage("客服 [" + j.getString("friendInfo") + "] 退出该对话.");
			chatMessage.setTs(1);
			chatMessage.setFriendId(visitorId);
			chatMessage.setUserId(getMe().getUserId());
			ChatHistoryDao chatHistoryDao = new ChatHistoryDao(app);
			chatHistoryDao.insertMessage(chatMessage);
		}
	}
}
