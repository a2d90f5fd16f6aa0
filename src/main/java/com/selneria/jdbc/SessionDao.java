package com.selneria.jdbc;

import android.content.Context;
import android.database.Cursor;

import com.selneria.bean.NamedItem;
import com.selneria.util.DatabaseHelper;

import java.util.LinkedList;

public class SessionDao extends BaseDao {

	public SessionDao(Context ctx)
	{
		this.dbHelper = new DatabaseHelper(ctx);
	}

	public void clearMsgNum(Integer memberId,String id)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("UPDATE SESSION SET msgNum=0 where memberId=? and id=?",new Object[]{memberId, id});
		close();
	}

	public void deleteByMember(Integer memberId)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM SESSION where memberId=?",new Object[]{memberId});
		close();
	}
	
	public void deleteSession(Integer memberId,String id)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM SESSION where memberId=? and id=?",new Object[]{memberId, id});
		close();
	}
	
	public void insertSession(NamedItem session)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM SESSION where memberId=? and id=?", new Object[] {session.getMemberId(),session.getFriendId() });
		db.execSQL("INSERT INTO SESSION (memberId,id,msg,msgNum,icon,time,userName,msgType) VALUES (?,?,?,?,?,?,?,?)",
			new Object[]{session.getMemberId(),session.getFriendId(),session.getMsg(),session.getMsgNum(),session.getIcon(),session.getTimestamp(),session.getUserName(),session.getMsgType()});
		close();
	}

	public Integer getTotalUnread(Integer memberId)
	{
		Integer total = 0;
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "SELECT sum(msgNum) FROM SESSION WHERE MEMBERID="+memberId;
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext())
			{
				total = cursor.getInt(0);
			}
		} catch (Exception e)
		{
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		close();
		return total;
	}

	public Integer getUnreadCount(Integer memberId,String id)
	{
		Integer total = 0;
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "SELECT msgNum FROM SESSION WHERE ID=? AND MEMBERID="+memberId;
			cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
			if (cursor.moveToNext())
			{
				total = cursor.getInt(0);
			}
		} catch (Exception e)
		{
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		close();
		return total;
	}

	public LinkedList<NamedItem> listSessions(Integer memberId) {
		LinkedList<NamedItem> list = new LinkedList<NamedItem>();
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql="SELECT memberId,id,msg,msgNum,icon,time,userName,msgType FROM SESSION WHERE MEMBERID="+memberId+"  ORDER BY TIME DESC LIMIT 0,50";
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext())
			{
				String friendId = cursor.getString(cursor.getColumnIndex("id"));
				Integer msgNum = cursor.getInt(cursor.getColumnIndex("msgNum"));
				Long timestamp = cursor.getLong(cursor.getColumnIndex("time"));
				Integer icon = cursor.getInt(cursor.getColumnIndex("icon"));
				Integer msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
				String msg = cursor.getString(cursor.getColumnIndex("msg"));
				String userName = cursor.getString(cursor.getColumnIndex("userName"));
				NamedItem session = new NamedItem();
				session.setFriendId(friendId);
				session.setMsgNum(msgNum);
				session.setTimestamp(timestamp);
				session.setIcon(icon);
				session.setMsg(msg);
				session.setMsgType(msgType);
				session.setMemberId(memberId);
				session.setUserName(userName);
				list.add(session);
			}
		} catch (Exception e)
		{
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		close();
		return list;
	}

}
