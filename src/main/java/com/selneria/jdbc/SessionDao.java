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

	public void clearMsgNum(Integer userid,String id)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("UPDATE SESSION SET msgNum=0 where memberId=? and id=?",new Object[]{userid, id});
		close();
	}

	public void deleteByMember(Integer userid)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM SESSION where memberId=?",new Object[]{userid});
		close();
	}
	
	public void deleteSession(Integer userid,String id)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM SESSION where memberId=? and id=?",new Object[]{userid, id});
		close();
	}
	
	public void insertSession(NamedItem s)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM SESSION where memberId=? and id=?", new Object[] {s.getMemberId(),s.getFriendId() });
		db.execSQL("INSERT INTO SESSION (memberId,id,msg,msgNum,icon,time,userName,msgType) VALUES (?,?,?,?,?,?,?,?)",
			new Object[]{s.getMemberId(),s.getFriendId(),s.getMsg(),s.getMsgNum(),s.getIcon(),s.getTimestamp(),s.getUserName(),s.getMsgType()});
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
				String name = cursor.getString(cursor.getColumnIndex("id"));
				Integer count = cursor.getInt(cursor.getColumnIndex("msgNum"));
				Long timestamp = cursor.getLong(cursor.getColumnIndex("time"));
				Integer type = cursor.getInt(cursor.getColumnIndex("icon"));
				Integer rank = cursor.getInt(cursor.getColumnIndex("msgType"));
				String label = cursor.getString(cursor.getColumnIndex("msg"));
				String extra = cursor.getString(cursor.getColumnIndex("userName"));
				NamedItem s = new NamedItem();
				s.setFriendId(name);
				s.setMsgNum(count);
				s.setTimestamp(timestamp);
				s.setIcon(type);
				s.setMsg(label);
				s.setMsgType(rank);
				s.setMemberId(memberId);
				s.setUserName(extra);
				list.add(s);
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
