/*
 * Shows the logged-in user's contacts as an expandable list of groups and keeps that list in step
 * with pushed events. The groups are visitors in chat, internal colleagues, offline visitors and,
 * once created, a waiting-visitor group at index 0. loadFriendList builds the three base groups,
 * fills them from an HTTP POST and the local friend table, then posts a runnable that expands them
 * and broadcasts session updates. onMessageReceived dispatches each incoming Envelope by region:
 * it moves StationRecord entries between groups, updates the application's friend map and
 * visitor-state map, plays alert sounds, vibrates, writes chat-history rows and rebroadcasts the
 * change. setUserState is the shared routine that moves one contact to the group its state selects
 * and resorts that group, and a status button opens a dialog whose choice is stored locally and
 * sent over the app's web socket.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selneria.R;
import com.selneria.adapter.BuddyListAdapter;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.ChatMessage;
import com.selneria.bean.Envelope;
import com.selneria.bean.ItemSet;
import com.selneria.bean.NamedItem;
import com.selneria.bean.Region;
import com.selneria.bean.StationRecord;
import com.selneria.bean.UserProfile;
import com.selneria.jdbc.ChatHistoryDao;
import com.selneria.jdbc.FriendDao;
import com.selneria.jdbc.SessionDao;
import com.selneria.jdbc.UserDetailDao;
import com.selneria.util.AppConfig;
import com.selneria.util.AppUtils;
import com.selneria.util.DeviceUtil;
import com.selneria.util.TransitionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group positions used throughout depend on app.getWaitGroupOffset(). The entries at offset,
 * offset+1 and offset+2 are the in-chat visitor, internal and offline visitor groups, in the order
 * loadFriendList adds them.
 */
public class FriendListActivity extends BaseActivity {
    /**
     * Backing list handed to BuddyListAdapter. Every change made to it here is followed by
     * notifyDataSetChanged so the list view redraws.
     */
    private List<ItemSet> groups = new ArrayList<ItemSet>();
    private RefreshExpandableListView friendListView = null;
    /**
     * Created as a BuddyListAdapter but typed as the interface, so every refresh casts it to
     * BaseExpandableListAdapter to reach notifyDataSetChanged. It is null until loadFriendList
     * assigns it.
     */
    public ExpandableListAdapter listAdapter = null;
    private MainApplication app = null;
    private Context context = null;
    /**
     * Created with the no-argument constructor in onCreate on the main thread, so runnables posted
     * to it from the network callback run on the UI thread.
     */
    private Handler handler=null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    /**
     * Returns the logged-in user's settings. This is a different object from app.getCurrentUser(),
     * which is the contact whose chat was last opened from this list, as set in the child-click
     * handler.
     */
    public UserProfile getCurrentUser() {
        return this.app.getSettings();
    }

    /**
     * Moves one contact between groups according to a JSON payload with friendId, userStateType
     * and optionally client, then resorts the target group, refreshes the list and broadcasts
     * FRIEND_STATE_CHANGED. Ids longer than 32 characters that do not contain COM leave group
     * offset; they return there when the state is below 5 and go to offset+2 otherwise. Every
     * other id stays in offset+1. Example: a 36-character visitor id with state 5 moves from the
     * in-chat group to the offline group.
     */
    public void setUserState(JSONObject content) throws Exception{
        Integer userStateType = content.getInt("userStateType");
        Integer newGroupIndex = 0;
        String friendId = content.getString("friendId");
        Integer oldGroupIndex = 0;

        if (friendId.length() > 32) {
            if (friendId.indexOf("COM") != -1) {
                oldGroupIndex = app.getWaitGroupOffset() + 1;
                newGroupIndex = app.getWaitGroupOffset() + 1;
            } else {
                oldGroupIndex = app.getWaitGroupOffset();
                if (userStateType < 5) {
                    newGroupIndex = app.getWaitGroupOffset();
                } else {
                    newGroupIndex = app.getWaitGroupOffset() + 2;
                }
            }
        } else {
            oldGroupIndex = app.getWaitGroupOffset() + 1;
            newGroupIndex = app.getWaitGroupOffset() + 1;
        }

        // Looked up in the application's friend map; a client value in the payload is copied onto
        // this same record before it moves.
        StationRecord friend = app.getFriendById(friendId);

        if (content.has("client")) {
            Integer client = content.getInt("client");
            friend.setClient(client);
        }

        // When the old and new index are equal, the record is removed and re-appended to the same
        // list, and the sort below then places it by state.
        groups.get(oldGroupIndex).getEntries().remove(friend); // 从原来的群里除去
        friend.setUserStateType(userStateType);
        groups.get(newGroupIndex).getEntries().add(friend); // 加入新的群

        // If the moved contact is the one whose chat was last opened, its state is updated there
        // as well. The chat screen is told through SELF_STATE_CHANGED only while AppPrefs reports
        // that chatting is on.
        if (friendId.equals(app.getCurrentUser().getKey())) {
            app.getCurrentUser().setUserStateType(userStateType);
            if (new AppPrefs(app).getChating()) {
                Envelope envelope = new Envelope(Region.SELF_STATE_CHANGED);
                envelope.setContent("");
                Intent intent = new Intent();
                intent.setAction("com.selneria.message");
                intent.putExtra("message", envelope);
                app.sendBroadcast(intent);

            }
        }

        // 根据状态码对朋友排序
        Collections.sort(groups.get(newGroupIndex).getEntries(),
                new Comparator<StationRecord>() {
                    // Orders the group by ascending state, e.g. states 5, 1, 3 become 1, 3, 5.
                    // Collections.sort is stable, so entries with equal state keep their relative
                    // order.
                    public int compare(StationRecord user1, StationRecord user2) {
                        int userStateType1 = user1.getUserStateType();
                        int userStateType2 = user2.getUserStateType();
                        return userStateType1 - userStateType2;
                    }
                });

        // Hands the updated record back to the application's friend store after the move.
        app.addFriend(friend);
        ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
        // 通知其他界面该好友的状态已改变

        Envelope envelope = new Envelope(Region.FRIEND_STATE_CHANGED);
        // Every state change ends with FRIEND_STATE_CHANGED carrying the friend id on the shared
        // message action, so listeners elsewhere can refresh that contact.
        envelope.setContent(friendId);
        Intent intent = new Intent();
        intent.setAction("com.selneria.message");
        intent.putExtra("message", envelope);
        app.sendBroadcast(intent);
    }

    /**
     * Dispatches on the envelope's region. Depending on the region, the content is a JSON string,
     * a StationRecord, a list of records, a friend id or an Integer. Any exception, such as a
     * missing JSON key, a failed cast or an index outside groups, is printed and ends handling of
     * that envelope, including any broadcast that would have followed.
     */
    @Override
    public void onMessageReceived(final Envelope envelope) {
        try {
            StationRecord friend = null;
            Object object = envelope.getContent();

            switch (envelope.getRegion()) {
                // Sends the ids of all visitors in group offset as one comma-joined string; e.g.
                // visitors a, b and c give ids a,b,c with no trailing comma. Nothing is sent for
                // an empty group, and the debug branches only write logs.
                case CHECK_ONLINE_VISITORS:
                    // 检查当前在线的访客
                    if(groups == null || groups.size() <= app.getWaitGroupOffset()){
                        if(new AppPrefs(app).getDebugIf()){
                            if(groups == null){
                                AppUtils.writeDebugLog(app,"hb grouplist is null");
                            }else{
                                AppUtils.writeDebugLog(app,"hb grouplist size = " + groups.size());
                            }
                        }
                    }else{
                        ItemSet group = groups.get(app.getWaitGroupOffset());
                        if(group != null){
                            List<StationRecord> talkingVisitors = group.getEntries();
                            if(talkingVisitors != null && talkingVisitors.size() > 0){
                                StringBuffer friendIds = new StringBuffer();
                                for(int i =0;i<talkingVisitors.size();i++){
                                    friendIds.append(talkingVisitors.get(i).getKey());
                                    if(i != talkingVisitors.size() -1){
                                        friendIds.append(",");
                                    }
                                }
                                JSONObject json = new JSONObject();
                                json.put("method", "checkOnLineVisitor");
                                json.put("ids", friendIds.toString());
                                app.getWebSocket().sendTextMessage(json.toString());
                            }else{
                                if(new AppPrefs(app).getDebugIf()){
                                    if(talkingVisitors == null){
                                        AppUtils.writeDebugLog(app,"hb talkingVisitors is null");
                                    }
                                }
                            }
                        }else{
                            // 没找到组
                            if(new AppPrefs(app).getDebugIf()){
                                AppUtils.writeDebugLog(app,"hb group is null");
                            }
                        }
                    }
                    break;
                // The offline group is copied before it is cleared so the loop can still visit
                // every removed visitor. Each id is dropped from the application's friend map and
                // announced with VISITOR_REMOVED, followed by one list refresh and a toast.
                case CLEAR_VISITORS:
                    // 清空了历史访客
                    List<StationRecord> offlineVisitors = new ArrayList<StationRecord>(groups.get(app.getWaitGroupOffset() + 2).getEntries());
                    // 清空组
                    groups.get(app.getWaitGroupOffset() + 2).getEntries().clear();
                    // 遍历需要删除的好友
                    for(int i=0; i< offlineVisitors.size();i++){
                        // 删除全局变量中的好友
                        String friendId = offlineVisitors.get(i).getKey();
                        app.getFriends().remove(friendId);
                        // 通知访客已被移除
                        Envelope msgEnvelope = new Envelope(Region.VISITOR_REMOVED);
                        msgEnvelope.setContent(friendId);
                        Intent intent = new Intent();
                        intent.setAction("com.selneria.message");
                        intent.putExtra("message", msgEnvelope);
                        sendBroadcast(intent);
                    }
                    ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
                    Toast.makeText(context, "离线访客已清空!", Toast.LENGTH_SHORT).show();
                    break;
                // Replaces the internal group's entries with the list carried in the envelope. The
                // old list is emptied first and then the reference is swapped, so the group ends
                // up holding the envelope's list object itself.
                case FRIEND_LIST:
                    // 重新加载访客列表
                    Integer friendGroupIndex = app.getWaitGroupOffset() + 1;
                    ItemSet friendGroup = groups.get(friendGroupIndex);
                    friendGroup.getEntries().clear();
                    friendGroup.setEntries((List<StationRecord>) object);
                    ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
                    break;
                // Adds a server-reported visitor only when its id is not yet in the friend map;
                // friendId "0" is ignored. online 0 gives state 0 in group offset+2, and any other
                // value gives state 1 in group offset. The ip is stored in underWrite.
                case OFF_LINE_VISITOR:
                    object = (String) object;
                    JSONObject json = new JSONObject((String) object);
                    String friendId = json.getString("friendId");
                    if("0".equals(friendId)){
                        break;
                    }
                    Integer online = json.getInt("online");
                    String userName = json.getString("userName");
                    String ip = json.getString("ip");
                    Integer client = json.getInt("client");
                    Integer userStateType = 1;
                    Integer groupIndex = app.getWaitGroupOffset() + 0;
                    if(online == 0){
                        userStateType = 0;
                        groupIndex = app.getWaitGroupOffset() + 2;
                    }
                    if(app.getFriendById(friendId) == null){
                        friend = new StationRecord();
                        friend.setKey(friendId);
                        friend.setTitle(userName);
                        friend.setUserStateType(userStateType);
                        friend.setClient(client);
                        friend.setUnderWrite(ip);
                        groups.get(groupIndex).getEntries().add(friend);
                        app.addFriend(friend);
                        ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
                    }
                    break;
                // Appends the record to the offline visitor group at offset+2 without adding it to
                // the application's friend map.
                case NEW_FRIEND:
                    friend = (StationRecord) object;
                    groups.get(app.getWaitGroupOffset()+2).getEntries().add(friend);
                    ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
                    break;
                // Removes the record from whatever group sits at index 0. That is the waiting
                // group once it exists, and the in-chat visitor group before then.
                case VISITOR_STATE:
                    friend = (StationRecord) object;
                    groups.get(0).getEntries().remove(friend);
                    ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
                    break;
                // Only redraws the list; the envelope content is not read.
                case PEER_SESSION:
                    ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
                    break;
                // Marks a contact offline (state 5). For ids over 32 characters, the visitor-state
                // entry visitor_<id>_status is checked first: 0 means an earlier leave was already
                // processed, so the event is skipped; a missing entry or 1 lets it through.
                case VISITOR_LEAVE:
                    String offlineFriendId = (String) object;
                    if(offlineFriendId.length() > 32){
                        Long visitorStatus = app.getVisitorStates().get("visitor_"+offlineFriendId+"_status");
                        if(visitorStatus != null && visitorStatus.longValue() == 0){
                            // 如果访客已经是设置的离线状态，就直接跳过
                            break;
                        }
                    }

                    friend = app.getFriendById(offlineFriendId);
                    // Ids not found in the friend map are ignored entirely, including the list
                    // refresh.
                    if(friend != null){
                        friend.setUserStateType(5); // 离线状态
                        app.addFriend(friend);
                        // When the contact that left is the one whose chat was last opened, an
                        // open chat screen receives VISITOR_OFFLINE_ALERT. Otherwise a system row
                        // with ts 1 is written to chat history instead.
                        if(app.getCurrentUser().getKey().equals(offlineFriendId)){
                            app.getCurrentUser().setUserStateType(5);
                            if(new AppPrefs(app).getChating()){
                                Envelope msgEvent = new Envelope(Region.VISITOR_OFFLINE_ALERT);
                                msgEvent.setContent("");
                                Intent intent = new Intent();
                                intent.setAction("com.selneria.message");
                                intent.putExtra("message", msgEvent);
                                app.sendBroadcast(intent);
                            }else{
                                ChatMessage chat = new ChatMessage();
                                chat.setMessage(friend.getTitle()+"已经离线！");
                                chat.setTs(1);
                                chat.setFriendId(offlineFriendId);
                                chat.setUserId(getCurrentUser().getUserId());
                                ChatHistoryDao dao = new ChatHistoryDao(app);
                                dao.insertMessage(chat);
                            }
                        }

                        // Visitor branch: records status 0 and the server time. The status check
                        // above and the one in USER_STATE read these to tell a repeated leave from
                        // a return.
                        if(offlineFriendId.length() > 32){
                            app.getVisitorStates().put("visitor_"+offlineFriendId+"_status", 0l);
                            app.getVisitorStates().put("visitor_"+offlineFriendId+"_time", app.getServerTime());
                            // Sound needs vlsIf 1 outside quiet hours. A custom file plays only
                            // when mvlsIf is 1, the url is non-empty and the file exists at the SD
                            // card path built from package name, ep and url; every other case uses
                            // the bundled offline sound.
                            if (getCurrentUser().getVlsIf() == 1 && !app.isInQuietHours()) {
                                if (getCurrentUser().getMvlsIf() == 1 && getCurrentUser().getMvlsUrl() != null && !"".equals(getCurrentUser().getMvlsUrl())) {
                                    String mediaFile = AppUtils.getSdCardPath() + File.separator + app.getPackageName() + File.separator + getCurrentUser().getEp() + getCurrentUser().getMvlsUrl();
                                    if (new File(mediaFile).exists()) {
                                        MediaPlayer mediaPlayer = MediaPlayer.create(app, Uri.parse("file://" + mediaFile));
                                        AppUtils.play(mediaPlayer);
                                    } else {
                                        MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.offline);
                                        AppUtils.play(mediaPlayer);
                                    }
                                } else {
                                    MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.offline);
                                    AppUtils.play(mediaPlayer);
                                }
                            }

                            // Vibration is gated separately by vlvIf, so sound and vibration are
                            // enabled independently; 500 is passed as the duration.
                            if (getCurrentUser().getVlvIf() == 1 && !app.isInQuietHours()) {
                                DeviceUtil.Vibrate(app, 500);
                            }

                            // Moves the visitor to the top of the offline group. The size check
                            // runs before insertion: a group of 51 drops its last entry to 50 and
                            // returns to 51, while a group of 50 simply grows to 51.
                            groups.get(app.getWaitGroupOffset()).getEntries().remove(friend); // 删除
                            // 离线访客超过50个时，先删除最后一个
                            if(groups.get(app.getWaitGroupOffset()+2).getEntries().size() > 50){
                                groups.get(app.getWaitGroupOffset()+2).getEntries().remove(groups.get(app.getWaitGroupOffset()+2).getEntries().size()-1);
                            }
                            groups.get(app.getWaitGroupOffset() + 2).getEntries().add(0, friend); // 加入下线访客的最顶部
                            Message message = handler.obtainMessage();
                            message.what = 1;
                            handler.sendMessage(message);
                            // Stores the offline visitor under the logged-in member id, the same
                            // id loadFriendList passes to findFriends.
                            FriendDao friendDao = new FriendDao(app);
                            friend.setMemberId(getCurrentUser().getMemberId());
                            friendDao.replaceFriend(friend);
                            Envelope msgEnvelope = new Envelope(Region.FRIEND_STATE_CHANGED);
                            msgEnvelope.setContent(offlineFriendId);
                            Intent intent = new Intent();
                            intent.setAction("com.selneria.message");
                            intent.putExtra("message", msgEnvelope);
                            app.sendBroadcast(intent);
                        }else{
                            // 处理伙伴成员或注册会员下线
                            if (getCurrentUser().getFlsIf() == 1 && !app.isInQuietHours()) {
                                if (getCurrentUser().getMflsIf() == 1 && getCurrentUser().getMflsUrl() != null && !"".equals(getCurrentUser().getMflsUrl())) {
                                    String mediaFile = AppUtils.getSdCardPath() + File.separator + app.getPackageName() + File.separator + getCurrentUser().getEp() + getCurrentUser().getMflsUrl();
                                    if (new File(mediaFile).exists()) {
                                        MediaPlayer mediaPlayer = MediaPlayer.create(app, Uri.parse("file://" + mediaFile));
                                        AppUtils.play(mediaPlayer);
                                    } else {
                                        MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.offline);
                                        AppUtils.play(mediaPlayer);
                                    }
                                } else {
                                    MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.offline);
                                    AppUtils.play(mediaPlayer);
                                }
                            }

                            if (getCurrentUser().getFlvIf() == 1 && !app.isInQuietHours()) {
                                DeviceUtil.Vibrate(app, 500);
                            }
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("friendId", offlineFriendId);
                            jsonObject.put("userStateType", 5);
                            setUserState(jsonObject);
                        }
                        ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
                    }
                    break;
                // The JSON action field selects one of three paths: friend, visitor or
                // waitVisitor. Every path, and any other action, reaches the FRIEND_STATE_CHANGED
                // broadcast at the end unless it leaves the switch early with break.
                case USER_STATE:
                    object = (String) object;
                    JSONObject content = new JSONObject((String) object);
                    String action = content.getString("action");

                    friendId = content.getString("friendId");
                    if (action.equals("friend")) {
                        // 如果是自己的状态改变
                        if(friendId.equals(getCurrentUser().getUserId())){
                            break;
                        }
                        // 朋友
                        if ( getCurrentUser().getFosIf() == 1 && !app.isInQuietHours()) {
                            if (getCurrentUser().getMfosIf() == 1 && getCurrentUser().getMfosUrl() != null && !"".equals(getCurrentUser().getMfosUrl())) {
                                String mediaFile = AppUtils.getSdCardPath() + File.separator + app.getPackageName() + File.separator + getCurrentUser().getEp() + getCurrentUser().getMfosUrl();
                                if (new File(mediaFile).exists()) {
                                    MediaPlayer mediaPlayer = MediaPlayer.create(app, Uri.parse("file://" + mediaFile));
                                    AppUtils.play(mediaPlayer);
                                } else {
                                    MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.online);
                                    AppUtils.play(mediaPlayer);
                                }
                            } else {
                                MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.online);
                                AppUtils.play(mediaPlayer);
                            }
                        }
                        if (getCurrentUser().getFovIf() == 1 && !app.isInQuietHours()) {
                            DeviceUtil.Vibrate(app, 500);
                        }
                        setUserState(content);
                    } else if ("visitor".equals(action)) {
                        // 访客
                        Integer turnIf = content.getInt("turnIf");
                        client = content.getInt("client");
                        String bindUserId = "";
                        if(content.has("bindUserId")){
                            bindUserId = content.getString("bindUserId");
                        }
                        String turnFriendInfo = "";
                        if (turnIf == 1 || turnIf == 2) {
                            turnFriendInfo = content.getString("turnFriendInfo");
                        }

                        // A missing status counts as 0. The status is always set to 1, the time
                        // refreshed and any visitorTimeout_<id> entry removed, but only a visitor
                        // whose previous status was 0 goes further. Example: a second online event
                        // while the status is already 1 stops here, with no sound, notice or
                        // broadcast.
                        Long visitorStatus = app.getVisitorStates().get("visitor_"+friendId+"_status");
                        if(visitorStatus == null){
                            visitorStatus = 0L;
                        }
                        app.getVisitorStates().remove("visitorTimeout_"+friendId);
                        app.getVisitorStates().put("visitor_"+friendId+"_status", 1l);// 1为上线，0为下线
                        app.getVisitorStates().put("visitor_"+friendId+"_time", app.getServerTime());// 无论上下线都记录一个时间
                        if(visitorStatus.longValue() != 0){
                            // 如果是上线的状态，那么就退出处理。
                            break;
                        }
                        // A new visitor gets a fresh record in group offset. A known visitor
                        // already in that group stops processing; otherwise it is set back to
                        // state 1 and moved from the offline group to the in-chat group.
                        StationRecord vFriend = app.getFriendById(friendId);
                        if(vFriend == null){
                            vFriend = new StationRecord();
                            vFriend.setKey(friendId);
                            vFriend.setTitle(content.getString("userName")); // 显示用户姓名
                            vFriend.setUserStateType(1);
                            vFriend.setClient(client);
                            vFriend.setTimestamp(app.getServerTime());
                            vFriend.setUnderWrite(content.getString("visitorIp"));
                            groups.get(app.getWaitGroupOffset()).getEntries().add(vFriend);
                        }else{
                            // 访客已在在线列表中
                            if(groups.get(app.getWaitGroupOffset()).getEntries().indexOf(vFriend) >= 0){
                                break;
                            }
                            vFriend.setClient(client);
                            vFriend.setUserStateType(1);
                            groups.get(app.getWaitGroupOffset()+2).getEntries().remove(vFriend);
                            groups.get(app.getWaitGroupOffset()).getEntries().add(vFriend);
                        }

                        app.addFriend(vFriend);

                        // turnFlag is set when the visitor is the contact whose chat was last
                        // opened and the chat screen is showing. The notice then goes to that
                        // screen as VISITOR_TRANSFER, the contact's state becomes 1 and bindUserId
                        // is saved. currentUserStateType is read before that update, so a prior
                        // state of 5 or more produces the came-online text, which a transfer type
                        // then overrides.
                        boolean turnFlag = false;
                        Integer currentUserStateType = app.getCurrentUser().getUserStateType();
                        if(app.getCurrentUser().getKey().equals(friendId)){
                            if(new AppPrefs(app).getChating()){
                                String notice = "";
                                if(currentUserStateType >= 5){
                                    notice = app.getCurrentUser().getTitle()+"已经上线.";
                                }
                                if(turnIf == 1){
                                    // 来自转接
                                    notice = "该访客是由["+turnFriendInfo+"]转接给您.";
                                    turnIf = 0;
                                }else if(turnIf == 2){
                                    notice = "客服 ["+turnFriendInfo+"] 把您加入该对话.";
                                    turnIf = 0;
                                }
                                // Set only after the notice is built, so the came-online check
                                // above still sees the earlier state.
                                app.getCurrentUser().setUserStateType(1);
                                new AppPrefs(app).setBindUserId(bindUserId);
                                Envelope msgEvent = new Envelope(Region.VISITOR_TRANSFER);
                                msgEvent.setContent(notice);
                                Intent intent = new Intent();
                                intent.setAction("com.selneria.message");
                                intent.putExtra("message", msgEvent);
                                app.sendBroadcast(intent);
                                turnFlag = true;
                            }
                        }

                        // Captured after the first block, which zeroes turnIf only when turnFlag
                        // is set. That block needs the chat screen showing and the notification
                        // below needs it hidden, so the notification still sees the original
                        // transfer type. Example: turnIf 2 for a visitor whose chat is not open
                        // keeps originalTurnIf at 2 and shows the invitation text.
                        Integer originalTurnIf = turnIf;
                        // Without the chat-screen path, the notice is stored as a chat-history row
                        // with ts 1. It is empty when the last-opened contact's state is below 5
                        // and turnIf is 0, and the row is written in that case too.
                        if(!turnFlag){
                            String notice = "";
                            if(currentUserStateType >= 5){
                                notice = vFriend.getTitle()+"已经上线！";
                            }
                            if(turnIf == 1){
                                // 该访客是有转接而来的
                                notice = "该访客是由["+turnFriendInfo+"]转接给您.";
                                turnIf = 0;
                            }else if(turnIf == 2){
                                notice = "客服 ["+turnFriendInfo+"] 把您加入该对话.";
                                turnIf = 0;
                            }
                            ChatMessage chat  = new ChatMessage();
                            chat.setMessage(notice);
                            chat.setTs(1);
                            chat.setFriendId(friendId);
                            chat.setUserId(getCurrentUser().getUserId());
                            ChatHistoryDao dao = new ChatHistoryDao(app);
                            dao.insertMessage(chat);
                        }

                        ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
                        // Visitor-online alerts use vosIf and mvosIf for sound, with the bundled
                        // online sound as fallback, and vovIf for vibration.
                        if (getCurrentUser().getVosIf() == 1 && !app.isInQuietHours()) {
                            if (getCurrentUser().getMvosIf() == 1 && getCurrentUser().getMvosUrl() != null && !"".equals(getCurrentUser().getMvosUrl())) {
                                String mediaFile = AppUtils.getSdCardPath() + File.separator + app.getPackageName() + File.separator + getCurrentUser().getEp() + getCurrentUser().getMvosUrl();
                                if (new File(mediaFile).exists()) {
                                    MediaPlayer mediaPlayer = MediaPlayer.create(app, Uri.parse("file://" + mediaFile));
                                    AppUtils.play(mediaPlayer);
                                } else {
                                    MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.online);
                                    AppUtils.play(mediaPlayer);
                                }
                            } else {
                                MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.online);
                                AppUtils.play(mediaPlayer);
                            }
                        }

                        if (getCurrentUser().getVovIf() == 1 && !app.isInQuietHours()) {
                            DeviceUtil.Vibrate(app, 500);
                        }

                        // 如果没有在聊天界面,那么就要用到Notification在通知栏显示
                        if(!new AppPrefs(app).getChating()){

                            // A status-bar notification is shown only while the chat screen is not
                            // showing; its text depends on the transfer type captured above.
                            if(originalTurnIf == 1){
                                app.createNotificationHelper(FriendListActivity.this).showNotification("访客上线", "[" + turnFriendInfo+ "]转接["+vFriend.getTitle()+"]给您.");
                            }else if(originalTurnIf == 2){
                                app.createNotificationHelper(FriendListActivity.this).showNotification("访客上线", "[" + turnFriendInfo + "]邀请您加入和["+vFriend.getTitle()+"]的对话.");
                            }else{
                                app.createNotificationHelper(FriendListActivity.this).showNotification("访客上线", "咨询访客:" + vFriend.getTitle() + " 上线了");
                            }

                        }

                    } else if ("waitVisitor".equals(action)) {
                        // The waiting-visitor group is created once and inserted at index 0,
                        // guarded by a persisted AppPrefs flag. This shifts the three base groups
                        // up by one, so the index arithmetic elsewhere holds only if
                        // app.getWaitGroupOffset() accounts for it.
                        boolean hasInitIf = new AppPrefs(app).getInitWaitGroup();
                        if (!hasInitIf) {
                            ItemSet group = new ItemSet();
                            group.setTitle("待咨询访客");
                            group.setOnLineNum(0);
                            group.setPageSize(0);
                            groups.add(0, group);
                            new AppPrefs(app).setInitWaitGroup(true);
                            ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
                        }

                        // Queue alerts use vqsIf and mvqsIf for sound, with the bundled
                        // visitorqueue sound as fallback, and vqvIf for vibration.
                        if (getCurrentUser().getVqsIf() == 1 && !app.isInQuietHours()) {
                            if (getCurrentUser().getMvqsIf() == 1 && getCurrentUser().getMvqsUrl() != null && !"".equals(getCurrentUser().getMvqsUrl())) {
                                String mediaFile = AppUtils.getSdCardPath() + File.separator + app.getPackageName() + File.separator + getCurrentUser().getEp() + getCurrentUser().getMvqsUrl();
                                if (new File(mediaFile).exists()) {
                                    MediaPlayer mediaPlayer = MediaPlayer.create(app, Uri.parse("file://" + mediaFile));
                                    AppUtils.play(mediaPlayer);
                                } else {
                                    MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.visitorqueue);
                                    AppUtils.play(mediaPlayer);
                                }
                            } else {
                                MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.visitorqueue);
                                AppUtils.play(mediaPlayer);
                            }

                        }

                        if (getCurrentUser().getVqvIf() == 1 && !app.isInQuietHours()) {
                            DeviceUtil.Vibrate(app, 500);
                        }

                        // 添加到待接待访客队列中
                        String visitorId = content.getString("friendId");
                        String visitorIp = content.getString("visitorIp");
                        String visitorAddress = content.getString("visitorAddress");

                        // Waiting visitors are titled by address rather than name, with the ip in
                        // underWrite. Any entry equal to this record is removed before appending,
                        // so it is replaced at the end of the list, and pageSize is set to 1 once
                        // the group has content.
                        StationRecord visitor = new StationRecord();
                        visitor.setKey(visitorId);
                        visitor.setTitle(visitorAddress);
                        visitor.setUserStateType(1);
                        visitor.setUnderWrite(visitorIp);
                        groups.get(0).getEntries().remove(visitor);
                        groups.get(0).getEntries().add(visitor);
                        groups.get(0).setPageSize(1);
                        ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
                        app.addFriend(visitor);
                    }

                    // Reached by all three actions unless they broke out earlier; it carries
                    // friendId so listeners can refresh that contact.
                    Envelope msgEnvelope = new Envelope(Region.FRIEND_STATE_CHANGED);
                    msgEnvelope.setContent(friendId);
                    Intent intent = new Intent();
                    intent.setAction("com.selneria.message");
                    intent.putExtra("message", msgEnvelope);
                    app.sendBroadcast(intent);
                    break;
                case SET_USER_STATE:
                    object = (String) object;
                    JSONObject stateJson = new JSONObject((String) object);
                    setUserState(stateJson);
                    break;
                // ME_STATE carries the logged-in user's new state as an Integer and only redraws
                // the status button.
                case ME_STATE:
                    object = (Integer) object;
                    updateStateButton((Integer) object);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Assigned by updateStateButton on every call. It is null until the first call in onCreate,
     * which therefore has to come before the click listener is attached.
     */
    private Button stateButton = null;
    /**
     * Index picked in the status dialog, 0 to 4, or -1 before any pick; as a field it keeps its
     * value across dialogs.
     */
    private Integer selectedState = -1;

    /**
     * Registers this activity in the application's list, undone in onDestroy. Without settings it
     * forwards to LoginActivity and finishes without building the list. Otherwise it sets up the
     * status button and dialog, the list view listeners, and then calls loadFriendList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        app = (MainApplication) getApplicationContext();
        app.getActivities().add(this);
        handler = new Handler();
        setContentView(R.layout.friend_list);

        if (app.getSettings() == null) {
            if(new AppPrefs(app).getDebugIf()){
                AppUtils.writeDebugLog(app,"FriendActivity onCreate line 72 app.getSettings() is null ."+app.getDebugInfo());
            }
            Intent intent = new Intent();
            intent.setClass(context, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            Integer status = app.getSettings().getUserStateType();
            updateStateButton(status);

            // Dialog index i maps to state i+1, so the checked item is the current state minus 1,
            // and confirming index 2 stores state 3.
            final String[] names = new String[]{"在线", "空闲", "忙碌", "离开", "隐身"};
            stateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setIcon(R.drawable.icon_notice);
                    builder.setTitle("选择在线状态");
                    builder.setSingleChoiceItems(names, app.getSettings().getUserStateType() - 1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int dialogindex) {
                                    selectedState = dialogindex;
                                }
                            });
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming with no pick (-1) changes nothing but sets selectedState
                            // to 0, so a later confirm without a pick applies state 1. A pick is
                            // saved in memory and in the local user table, then sent as
                            // setUserState over the web socket. A send failure is swallowed, and
                            // the button is updated anyway.
                            if (selectedState >= 0) {
                                Integer newState = selectedState + 1;
                                app.getSettings().setUserStateType(newState);
                                UserDetailDao dao = new UserDetailDao(context);
                                dao.updateIntField("userStateType", newState);

                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("method", "setUserState");
                                    json.put("userStateType", newState);
                                    app.getWebSocket().sendTextMessage(json.toString());
                                }catch(Exception e){

                                }
                                updateStateButton(newState);
                            }else{
                                selectedState = 0;
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });

            // Group arrows and dividers are turned off, pull-to-refresh goes to MyRefreshListener,
            // and the expand and collapse listeners do nothing.
            friendListView = (RefreshExpandableListView) findViewById(R.id.expandableListViewFriend);
            friendListView.setGroupIndicator(null);
            friendListView.setDivider(null);
            friendListView.setFocusable(true);
            friendListView.setOnRefreshListener(new MyRefreshListener());
            friendListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                public void onGroupExpand(int groupPosition) {
                }
            });

            friendListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                public void onGroupCollapse(int groupPosition) {
                }
            });

            friendListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition,int childPosition, long id) {

                    // Tapping an entry in group 0 while the waiting group exists asks for
                    // confirmation and then sends receiveVisitor; any other entry opens
                    // ChatActivity for that contact.
                    StationRecord friend = groups.get(groupPosition).getEntries().get(childPosition);
                    if(friend == null){
                        if(new AppPrefs(app).getDebugIf()){
                            AppUtils.writeDebugLog(app,"FriendActivity friend is null line 183");
                        }
                    }else{
                        if (groupPosition == 0 && new AppPrefs(app).getInitWaitGroup()) {
                            new AlertDialog.Builder(context).setTitle("接待访客").setMessage("确认接待->" + friend.getTitle() + "吗?")
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try{
                                                JSONObject json = new JSONObject();
                                                json.put("method", "receiveVisitor");
                                                // The friendId sent is the part after the first
                                                // underscore; e.g. key a_42_b gives 42. A key
                                                // without an underscore sends the request with no
                                                // friendId, and errors are ignored.
                                                String[] keys = friend.getKey().split("_");
                                                if(keys.length > 1){
                                                    json.put("friendId", keys[1]);
                                                }
                                                app.getWebSocket().sendTextMessage(json.toString());
                                            }catch(Exception e){

                                            }
                                        }
                                    }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                        } else {
                            // The tapped record becomes app.getCurrentUser(), which the message
                            // handlers above compare incoming ids against.
                            // setSessionToChatIf(false) is saved and the slide animation pair is
                            // registered with TransitionUtil before the chat starts.
                            app.setCurrentUser(friend);
                            new AppPrefs(app).setSessionToChatIf(false);
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            TransitionUtil.set(R.anim.in_froms_right, R.anim.out_to_left);
                            context.startActivity(intent);
                        }
                    }
                    // Returning false tells the list view the click was not consumed.
                    return false;
                }
            });
            loadFriendList();
        }
    }

    /**
     * Looks the button up again on every call, stores it in stateButton and shows the text and
     * icon AppUtils maps the state to. The bounds are set because setCompoundDrawables draws
     * nothing for a drawable without bounds.
     */
    public void updateStateButton(Integer state) {

        stateButton = (Button) findViewById(R.id.btn_user_state);
        String title = AppUtils.getStatusText(state, 1);
        stateButton.setText(title);
        Drawable drawable = getResources().getDrawable(AppUtils.getStatusIcon(state));
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        stateButton.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * The back key is consumed and does nothing, so this screen cannot be left with it; other keys
     * get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the three base groups and appends them to groups in the order the offset arithmetic
     * expects. It then binds the adapter and loads the contents with a Volley POST carrying
     * tokenId. Each call appends three more groups; it is called once, from onCreate.
     */
    public void loadFriendList() {
        final ItemSet visitorGroup = new ItemSet();
        visitorGroup.setTitle("咨询中访客");
        visitorGroup.setTotalNum(0);
        visitorGroup.setOnLineNum(0);
        visitorGroup.setKey(AppConfig.VISITOR_GROUP_KEY);
        final ItemSet friendGroup = new ItemSet();
        friendGroup.setTitle("内部对话");
        friendGroup.setTotalNum(0);
        friendGroup.setOnLineNum(0);
        friendGroup.setExpIf(1);
        friendGroup.setKey(AppConfig.INTERNAL_CHAT_GROUP_KEY);

        final ItemSet offlineVisitorGroup = new ItemSet();
        offlineVisitorGroup.setTitle("离线访客");
        offlineVisitorGroup.setOnLineNum(0);
        offlineVisitorGroup.setKey(AppConfig.OFFLINE_VISITOR_GROUP_KEY);
        // visitorGroup, friendGroup, offlineVisitorGroup
        groups.add(visitorGroup);
        groups.add(friendGroup);
        groups.add(offlineVisitorGroup);

        // The adapter is bound before the request completes, so the groups first show empty and
        // fill in when refreshRunnable runs.
        listAdapter = new BuddyListAdapter(this, groups);
        friendListView.setAdapter(listAdapter);

        // 加载好友列表
        RequestQueue queue = app.getRequestQueue();
        String url = new AppPrefs(app).getWebServer()+"/mobile/friendList.800";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // friendMap collects contacts by id: in-chat visitors, then colleagues, then
                    // stored visitors whose id is not already present.
                    Map<String,StationRecord> friendMap = new HashMap<String,StationRecord>();
                    JSONObject responseJson = new JSONObject(response);
                    // visitor.userList becomes the in-chat group. sex is fixed to 1, the ip serves
                    // as both subtitle and underWrite, and the server time is the timestamp;
                    // totalNum and onLineNum set the group's counters.
                    JSONArray visitorArray = responseJson.getJSONObject("visitor").getJSONArray("userList");// 当前咨询中的访客
                    List<StationRecord> visitorList = new ArrayList<StationRecord>();
                    for (int i = 0; i < visitorArray.length(); i++) {
                        JSONObject visitorJson = visitorArray.getJSONObject(i);
                        String name = visitorJson.getString("name");
                        Integer userStateType = visitorJson.getInt("userStateType");
                        Integer sex = 1;
                        String id = visitorJson.getString("id");
                        String ip = visitorJson.getString("ip");
                        Integer client = visitorJson.getInt("client");

                        StationRecord visitor = new StationRecord();
                        visitor.setKey(id);
                        visitor.setTitle(name);
                        visitor.setSubtitle(ip);
                        visitor.setSex(sex);
                        visitor.setUserStateType(userStateType);
                        visitor.setUnderWrite(ip);
                        visitor.setClient(client);
                        visitor.setTimestamp(app.getServerTime());
                        visitorList.add(visitor);
                        friendMap.put(id, visitor);
                    }

                    visitorGroup.setTotalNum(responseJson.getJSONObject("visitor").getInt("totalNum"));
                    visitorGroup.setOnLineNum(responseJson.getJSONObject("visitor").getInt("onLineNum"));

                    visitorGroup.setEntries(visitorList);

                    // company.userList becomes the internal group, and each colleague is also
                    // saved to the local friend table under the logged-in member id, replacing any
                    // earlier row.
                    JSONArray jsonArray = responseJson.getJSONObject("company").getJSONArray("userList");
                    FriendDao dao = new FriendDao(FriendListActivity.this);
                    Integer memberId = app.getSettings().getMemberId();
                    List<StationRecord> friendList = new ArrayList<StationRecord>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        Integer userStateType = json.getInt("userStateType");
                        Integer sex = json.getInt("sex");
                        String name = json.getString("name");
                        String id = json.getString("id");
                        String underWrite = json.getString("ud");
                        String subTitle = json.getString("no");
                        Integer client = json.getInt("client");

                        StationRecord friend = new StationRecord();
                        friend.setKey(id);
                        friend.setTitle(name);
                        friend.setSex(sex);
                        friend.setUserStateType(userStateType);
                        friend.setUnderWrite(underWrite);
                        friend.setSubtitle(subTitle);
                        friend.setClient(client);

                        friendList.add(friend);
                        friendMap.put(id, friend);

                        // 把朋友记录保存到数据库中
                        friend.setMemberId(memberId);
                        dao.replaceFriend(friend);
                    }
                    // The map goes to the application before the stored visitors are added to it
                    // in the loop below.
                    app.setFriends(friendMap);
                    friendGroup.setEntries(friendList);

                    // Stored visitors for this member become the offline group, minus any entry
                    // equal to a visitor currently in chat; removeAll relies on StationRecord
                    // equality for that match.
                    List<StationRecord> savedVisitors = dao.findFriends(memberId,0);
                    for(int i =0; i< savedVisitors.size();i++){
                        StationRecord savedVisitor = savedVisitors.get(i);
                        if(friendMap.get(savedVisitor.getKey()) == null){
                            friendMap.put(savedVisitor.getKey(), savedVisitor);
                        }
                    }

                    savedVisitors.removeAll(visitorList);
                    offlineVisitorGroup.setEntries(savedVisitors);

                    // The refresh is posted to the main-thread handler. A parsing failure stops
                    // wherever it happens, with no refresh, and request errors are ignored as
                    // well.
                    handler.post(refreshRunnable);


                } catch (Exception e) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The server identifies the user by the tokenId from settings, sent as a form
                // parameter.
                Map<String, String> params = new HashMap<String, String>();
                params.put("tokenId", app.getSettings().getTokenId());
                return params;
            }
        };
        queue.add(stringRequest);
    }
    HashMap<String, ItemSet> map2 = new HashMap<String, ItemSet>();
    /**
     * Runs on the UI thread after a successful load: redraws the list and expands the three groups
     * at indexes 0 to 2. Then, for each stored session whose contact is now in the friend map, it
     * sets the icon from sex, state and id and broadcasts the session as FRIEND_UPDATE to
     * listeners.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run()
        {
            ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
            friendListView.expandGroup(0);
            friendListView.expandGroup(1);
            friendListView.expandGroup(2);
            SessionDao dao = new SessionDao(app);

            LinkedList<NamedItem> sessions = dao.listSessions(app.getSettings().getMemberId());
            for (int i = 0; i < sessions.size(); i++) {
                NamedItem session = sessions.get(i);
                String sessionFriendId = session.getFriendId();
                StationRecord friend = app.getFriendById(sessionFriendId);
                // Sessions whose contact id is not in the friend map are skipped and get no
                // broadcast.
                if (friend != null) {
                    session.setIcon(AppUtils.getUserIcon(friend.getSex(),friend.getUserStateType(),sessionFriendId));
                    session.setFriendId(sessionFriendId);
                    Envelope envelope = new Envelope(Region.FRIEND_UPDATE);
                    envelope.setContent(session);

                    Intent intent = new Intent();
                    intent.setAction("com.selneria.message");
                    intent.putExtra("message", envelope);
                    sendBroadcast(intent);
                }
            }
        }
    };


    /**
     * Pull-to-refresh only asks the server for the friend list over the web socket and ends the
     * spinner at once; nothing here waits for or handles the reply, and a send failure is ignored.
     */
    public class MyRefreshListener implements RefreshExpandableListView.OnRefreshListener {
        public void onRefresh() {
            try{
                JSONObject json = new JSONObject();
                json.put("method", "getFriendList");
                app.getWebSocket().sendTextMessage(json.toString());
            }catch(Exception e){

            }
            friendListView.onRefreshComplete();
        }
    }

    /**
     * Removes the activity from the application's list it joined in onCreate.
     */
    @Override
    protected void onDestroy() {
        app.getActivities().remove(this);
        super.onDestroy();
    }
}
