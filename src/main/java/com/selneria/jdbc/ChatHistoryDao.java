package com.selneria.jdbc;

import android.content.Context;
import android.database.Cursor;

import com.selneria.bean.StationRecord;
import com.selneria.bean.UserProfile;
import com.selneria.bean.ChatMessage;
import com.selneria.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryDao extends BaseDao {

	public ChatHistoryDao(Context ctx)
	{
		this.dbHelper = new DatabaseHelper(ctx);
	}
	

	public void deleteByUser(String userId)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM CHATHISTORY WHERE USERID=?",new Object[]{userId});
		close();
	}

	public void deleteByUserAndFriend(String userId,String friendId)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM CHATHISTORY WHERE USERID=? and FRIENDID=?",new Object[]{userId,friendId});
		close();
	}
	

	public void insertMessage(ChatMessage msg)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("INSERT INTO CHATHISTORY (userId,friendId,message,time,type,ts,senderId,name) VALUES (?,?,?,?,?,?,?,?)", new Object[]{msg.getUserId(),msg.getFriendId(),msg.getMessage(),msg.getTimestamp(),msg.getMsgType(),msg.getTs(),msg.getSenderId(),msg.getNickname()});
		close();
	}

	public List<ChatMessage> listMessages(UserProfile user, StationRecord friend, int size, Long end, Long start) {
		List<ChatMessage> list = new ArrayList<ChatMessage>();
		db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM CHATHISTORY WHERE USERID=? AND FRIENDID=? and time<"+ end+" and time>="+ start+" ORDER BY time DESC LIMIT 0," + size,
				new String[]{String.valueOf(user.getUserId()), String.valueOf(friend.getKey())});
			while (cursor.moveToNext())
			{
				Long time = cursor.getLong(cursor.getColumnIndex("time"));
				Integer type = cursor.getInt(cursor.getColumnIndex("type"));
				Integer ts = cursor.getInt(cursor.getColumnIndex("ts"));
				String userId = cursor.getString(cursor.getColumnIndex("userId"));
				String friendId = cursor.getString(cursor.getColumnIndex("friendId"));
				String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				ChatMessage msg =  new ChatMessage();
				msg.setUserId(userId);
				msg.setFriendId(friendId);
				msg.setMessage(message);
				msg.setMsgType(type);
				msg.setTimestamp(time);
				msg.setSenderId(senderId);
				msg.setTs(ts);
				msg.setNickname(name);
				list.add(msg);
			}
		} catch (Exception e)
		{
		} finally
		{
			if (cursor != null)
				cursor.close();
			close();
		}
		return list;
	}

}
