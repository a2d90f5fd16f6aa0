/*
 * Holds process-wide state shared across the app's screens and services: the logged-in user, the
 * friend cache, visitor states, pending chat messages, user settings, the WebSocket connection, a
 * shared Volley request queue and the heartbeat alarm, receiver and wifi lock. Several getters
 * load lazily. When the in-memory value is null they read it from AppPrefs, UserDetailDao or
 * FriendDao and, for the user and settings, keep the result. shutdown() tears this state down and
 * then broadcasts a CLOSE_CONNECT envelope so listeners can drop the connection.
 */
package com.selneria.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.selneria.bean.Region;
import com.selneria.bean.StationRecord;
import com.selneria.bean.UserProfile;
import com.selneria.bean.Envelope;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.ChatMessage;
import com.selneria.bean.ItemSet;
import com.selneria.jdbc.UserDetailDao;
import com.selneria.jdbc.FriendDao;
import com.selneria.util.ConfigHelper;
import com.selneria.util.HashUtil;
import com.selneria.util.WifiLockHelper;
import com.selneria.util.NotificationHelper;
import com.selneria.util.AppUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import de.tavendo.autobahn.WebSocketConnection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

public class MainApplication extends Application
{

   public WifiLockHelper  wifiLockObj = null;
   public Timer timer = null;
   public HeartbeatReceiver receiver = null;
   public Map<String,JSONObject> jsonCache = new HashMap<String,JSONObject>();
   //登录用户
   private StationRecord currentUser = null;
   //数据列表的类型
   private String dataType = "";
   //数据列表的行可展开
   private Boolean dataExpandable = false;
   /**
    * Public connection flags that other components can read and write; of these, only connecting
    * is read here, in getDebugInfo.
    */
   public Boolean connecting = false;
   public Boolean hbAckOverdue = false;
   public Boolean forceReconnect = false;
   public Integer retryCount = 0;
   //收藏的圈子列表
   private List<ItemSet> groups = new ArrayList<ItemSet>();
   //访客的上下线状态与时间
   private Map<String,Long> visitorStates = new HashMap<String,Long>();
   //好友
   private Map<String,StationRecord> friends = new HashMap<String,StationRecord>();
   //未完成消息
   private LinkedList<ChatMessage> pendingMessages = new LinkedList<ChatMessage>();
   private List<Activity> activities = new ArrayList<Activity>();

   //心跳闹钟
   public PendingIntent alarmIntent = null;
   /**
    * shutdown cancels the heartbeat alarm only when both the manager and the intent have been set.
    */
   public AlarmManager alarmManager = null;

   //被动接收的状态监听器
   private SocketService socketService = null;
   //全局配置项
   private UserProfile settings = null;
   /**
    * Kept only in memory and starting at 0, unlike the site id string, which getSiteIds and
    * setSiteIds persist through AppPrefs.
    */
   private Integer selectedSiteId = 0;
   
   public NotificationHelper createNotificationHelper(Context context)
   {
      return new NotificationHelper(context);
   }

   public SocketService getSocketService()
   {
      return socketService;
   }
   public void setSocketService(SocketService socketService)
   {
      this.socketService = socketService;
   }
   public Integer getSelectedSiteId()
   {
      return selectedSiteId;
   }
   public void setSelectedSiteId(Integer selectedSiteId)
   {
      this.selectedSiteId = selectedSiteId;
   }
   public String getSiteIds()
   {
      return new AppPrefs(this).getSiteId();
   }
   public void setSiteIds(String siteId)
   {
      new AppPrefs(this).setSiteId(siteId);
   }
   public String getDebugInfo()
   {
      // Builds semicolon-separated key=value pairs, each value read fresh from AppPrefs or live
      // state, for example "onconnecting=false;networkState=true".
      StringBuffer sb = new StringBuffer();
      sb.append("SOCKET_HOST="+new AppPrefs(this).getSocketHost()+";");
      sb.append("loginIf="+new AppPrefs(this).getLoginIf()+";");
      sb.append("hbTimes="+new AppPrefs(this).getHbTimes()+";");
      sb.append("onconnecting="+connecting+";");
      sb.append("networkState="+AppUtils.isNetworkAvailable(this));
      return sb.toString();
   }
   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // ConfigHelper is set up with the application context before anything else runs; the
      // WebSocket object is created here, so getWebSocket returns a non-null connection unless
      // setWebSocket replaces it.
      ConfigHelper crashHandler = ConfigHelper.getInstance();
      crashHandler.init(getApplicationContext());
      webSocket = new WebSocketConnection();
   }
   public Long getServerTime()
   {
      // Local clock plus the stored deviation. With a local time of 1000 ms and a deviation of
      // -200 ms, the result is 800 ms. isInQuietHours takes its current hour from this value.
      return System.currentTimeMillis() + new AppPrefs(this).getDeviationTime();
   }
   public Integer getWaitGroupOffset()
   {
      // Yields 1 while the InitWaitGroup flag is set, otherwise 0; shutdown clears the flag, so
      // the offset is 0 afterwards.
      return new AppPrefs(this).getInitWaitGroup() ? 1 : 0;
   }
   public Boolean getDataExpandable()
   {
      return dataExpandable;
   }
   public void setDataExpandable(Boolean dataExpandable)
   {
      this.dataExpandable = dataExpandable;
   }
   public String getDataType()
   {
      return dataType;
   }
   public void setDataType(String dataType)
   {
      this.dataType = dataType;
   }

   public List<Activity> getActivities()
   {
      return activities;
   }

   public void setActivities(List<Activity> activities)
   {
      this.activities = activities;
   }

   public void shutdown()
   {
      //如果设置了调试，则运行debug日志
      if (new AppPrefs(this).getDebugIf())
      {
         AppUtils.writeDebugLog(this, " mapp destory start ");
      }
      NotificationHelper notifyHelper = new NotificationHelper(this);
      notifyHelper.cancelNotification();
      // Dropping the cached settings makes the next getSettings call reload them from
      // UserDetailDao, whose rows are deleted on the next line.
      settings = null;
      //删除所有用户信息
      UserDetailDao uDao = new UserDetailDao(this);
      uDao.deleteAll();
      new AppPrefs(this).setLoginIf(false);
      new AppPrefs(this).setInitFriendIf(false);
      currentUser = null;
      visitorStates.clear();
      groups.clear();
      friends.clear();
      pendingMessages.clear();
      new AppPrefs(this).setPreActivity("");
      new AppPrefs(this).setInitWaitGroup(false);
      try
      {
         // unregisterReceiver throws when the receiver is null or not registered; the exception is
         // printed and caught so the rest of the teardown still runs.
         getApplicationContext().unregisterReceiver(receiver);
      }
      catch(Exception ex)
      {
    	  ex.printStackTrace();
      }
      if (alarmManager != null && alarmIntent != null)
      {
         alarmManager.cancel(alarmIntent);
      }
      if(wifiLockObj != null)
      {
         wifiLockObj.release();
      }
      if (new AppPrefs(this).getDebugIf())
      {
         AppUtils.writeDebugLog(this, " mapp destory success ");
      }
      // The close broadcast comes last, after caches, flags, alarm and wifi lock are cleared, so
      // listeners react to an already reset state. socketService, webSocket and requestQueue are
      // not reset here.
      Envelope envelope = new Envelope(Region.CLOSE_CONNECT);
      envelope.setContent("");
      Intent intent = new Intent();
      intent.setAction("com.selneria.message");
      intent.putExtra("message", envelope);
      sendBroadcast(intent);
   }
   /**
    *
    * @return true-免打扰时间；false-正常
    */
   public boolean isInQuietHours()
   {
      // A molestIf of 0 turns quiet hours off entirely; getSettings may hit the database if the
      // settings are not cached yet.
      boolean inQuietHours = false;
      //用户配置
      UserProfile profile = getSettings();
      Integer molestIf = profile.getMolestIf();
      if (molestIf == 0)
      {
         inQuietHours = false;
      }
      else
      {

         // Formats the server-adjusted time as an hour from 0 to 23, and that hour is compared
         // against start and end hours that are both inclusive.
         SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.CHINA);
         Date now = new Date(getServerTime());
         String hour = sdf.format(now);
         Integer nhour = Integer.parseInt(hour);
         Integer sTime = profile.getMolestStart();
         Integer eTime = profile.getMolestEnd();
         // With start 9 and end 17, hour 17 is quiet and hour 18 is not. With start 22 and end 6,
         // the wrap branch marks hour 23 through the first test and hour 3 through the second,
         // while hour 12 fails both. When start equals end, only that single hour is quiet.
         if (eTime >= sTime)
         {
            if (nhour >= sTime && nhour <= eTime)
            {
               inQuietHours = true;
            }
         }
         else
         {
            // range wraps past midnight
            if ((nhour >= sTime && nhour <= 24)
               || (nhour >= 0 && nhour <= eTime))
            {
               inQuietHours = true;
            }
         }
      }
      return inQuietHours;
   }

   
   
   public String getPreActivity()
   {
      return new AppPrefs(this).getPreActivity();
   }


  
   public void recordActivity(Activity activity)
   {
      // Persists the activity's full class name, which getPreActivity returns and shutdown resets
      // to "".
      new AppPrefs(this).setPreActivity(activity.getClass().getName());
   }
   public String buildImageCachePath(String url)
   {
      // The file name is the MD5 of the whole URL, so each distinct URL, query string included,
      // maps to its own cache file.
      String imgName = HashUtil.md5(url);
      String path = Environment.getExternalStorageDirectory().toString();

      // 后缀取自末段路径(不含查询串), 以免后缀带出 "/" 或 "?"
      String name = url.split("\\?")[0];
      String[] nameParts = name.substring(name.lastIndexOf('/') + 1).split("\\.");
      String suffix = nameParts[nameParts.length - 1];

      return path + "/" + getPackageName() + "/" + imgName + "." + suffix;
   }

   public StationRecord getCurrentUser()
   {
      if (currentUser == null)
      {
         // Falls back to the user persisted in AppPrefs and caches it; setCurrentUser writes both
         // the prefs copy and the cache.
         currentUser = new AppPrefs(this).getCurFriend();
      }
      return currentUser;
   }

   public void setCurrentUser(StationRecord currentUser)
   {
      new AppPrefs(this).setCurFriend(currentUser);
      this.currentUser = currentUser;
   }

   public Map<String,Long> getVisitorStates()
   {
      return this.visitorStates;
   }
   public void setVisitorStates(Map<String,Long> visitorStates)
   {
      this.visitorStates = visitorStates;
   }



   public void addFriend(StationRecord friend)
   {
      // Keyed by the friend's own key, so adding a friend with an existing key replaces the
      // earlier entry.
      friends.put(friend.getKey(), friend);
   }
   public void removeFriend(String key)
   {
      friends.remove(key);
   }
   public StationRecord getFriendById(String uid)
   {
      StationRecord friend = friends.get(uid);
      // On a cache miss the friend is looked up in the database for the current member; the
      // database result is returned but not put into the map.
      if (friend == null)
      {
         FriendDao friendDao = new FriendDao(this);
         friend = friendDao.findFriend(uid, getSettings().getMemberId());
      }
      return friend;
   }
   public Map<String,StationRecord> getFriends()
   {
      return friends;
   }
   public void setFriends(Map<String,StationRecord> friends)
   {
      this.friends = friends;
   }
   private WebSocketConnection webSocket;
   //所有请求共用的队列
   private RequestQueue requestQueue = null;

   public RequestQueue getRequestQueue()
   {
      if (requestQueue == null)
      {
         // Created on the first call and reused afterwards, so every request goes through one
         // queue.
         requestQueue = Volley.newRequestQueue(this);
      }
      return requestQueue;
   }

   public WebSocketConnection getWebSocket()
   {
      return webSocket;
   }

   public void setWebSocket(WebSocketConnection webSocket)
   {
      this.webSocket = webSocket;
   }

   public UserProfile getSettings()
   {
      if (settings == null)
      {
         UserDetailDao userDetailDao = new UserDetailDao(this);
         // Loaded once from the user detail table and kept until setSettings or shutdown replaces
         // or clears it.
         settings = userDetailDao.getFullUser();
      }
      return settings;
   }

   public void setSettings(UserProfile settings)
   {
      this.settings = settings;
   }
   private NotificationManager notificationManager;

   /**
    * Stays null until some caller sets it through setNotificationManager.
    */
   public NotificationManager getNotificationManager()
   {
      return notificationManager;
   }

   public void setNotificationManager(NotificationManager notificationManager)
   {
      this.notificationManager = notificationManager;
   }
}
