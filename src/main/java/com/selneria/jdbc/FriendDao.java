/*
 * Keeps FRIEND table rows for each member, keyed by memberId plus id, as StationRecord objects.
 * Each method gets a database handle from dbHelper, stores it in the inherited db field, runs its
 * SQL and calls close() before it returns, so no handle is kept between calls. Writes delete rows
 * by member, by member and id, or by id length, and replaceFriend inserts a fresh row. Reads map
 * the same eight columns back onto StationRecord setters and return null or an empty list when a
 * query fails.
 */
package com.selneria.jdbc;

import android.content.Context;
import android.database.Cursor;

import com.selneria.bean.StationRecord;
import com.selneria.util.DatabaseHelper;

import java.util.LinkedList;

/**
 * 空间对象Dao层-管理好友
 * 
 */
public class FriendDao extends BaseDao {
	/**
	 * dbHelper is set once here and reused by every later call, while each method fetches its own
	 * database handle from it.
	 */
	public FriendDao(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public void deleteByMemberId(Integer memberId) {
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM FRIEND where memberId=?", new Object[] { memberId });
		close();
	}

	/**
	 * Only this member's rows whose id is longer than 32 characters are removed. Ids of exactly 32
	 * characters stay, which matches the split findFriends makes with its agents argument.
	 */
	public void deleteOfflineVisitors(Integer memberId) {
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM FRIEND where memberId=? and length(id)>32", new Object[] { memberId });
		close();
	}

	public void deleteFriend(Integer memberId, String friendId) {
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM FRIEND where memberId=? and id=?", new Object[] { memberId, friendId });
		close();
	}

	// 入库朋友数据
	public void replaceFriend(StationRecord friend) {
		// Deleting the memberId and key pair first makes a repeated save replace the row instead
		// of adding a copy. The delete and the insert run as two separate statements.
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM FRIEND where memberId=? and id=?",
				new Object[] { friend.getMemberId(), friend.getKey() });
		db.execSQL(
				"INSERT INTO FRIEND (id,userName,ep,userStateType,sex,underWrite,client,time,memberId) VALUES (?,?,?,?,?,?,?,?,?)",
				new Object[] { friend.getKey(), friend.getTitle(), friend.getSubtitle(), friend.getUserStateType(),
						friend.getSex(), friend.getUnderWrite(), friend.getClient(), friend.getTimestamp(),
						friend.getMemberId() });
		close();
	}

	// 查找朋友数据
	public StationRecord findFriend(String id, Integer memberId) {
		// Stays null when no row matches or the query throws. It also stays null for a null
		// memberId, because the concatenated text then reads MEMBERID=null, which matches no row
		// in SQL.
		StationRecord friend = null;
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "SELECT id,userName,ep,userStateType,sex,underWrite,client,time,memberId FROM FRIEND WHERE ID=? and MEMBERID="
					+ memberId + " ";
			cursor = db.rawQuery(sql, new String[] { id });
			while (cursor.moveToNext()) {
				String id_ = cursor.getString(cursor.getColumnIndex("id"));
				String userName_ = cursor.getString(cursor.getColumnIndex("userName"));
				String ep_ = cursor.getString(cursor.getColumnIndex("ep"));
				Integer userStateType_ = cursor.getInt(cursor.getColumnIndex("userStateType"));
				Integer sex_ = cursor.getInt(cursor.getColumnIndex("sex"));
				String underWrite_ = cursor.getString(cursor.getColumnIndex("underWrite"));
				Integer client_ = cursor.getInt(cursor.getColumnIndex("client"));
				Long time_ = cursor.getLong(cursor.getColumnIndex("time"));
				friend = new StationRecord();
				friend.setKey(id_);
				friend.setTitle(userName_);
				friend.setSubtitle(ep_);
				friend.setUserStateType(userStateType_);
				friend.setSex(sex_);
				friend.setUnderWrite(underWrite_);
				friend.setClient(client_);
				friend.setTimestamp(time_);
				// Returns on the first matching row. memberId is selected but never copied onto
				// the result.
				return friend;
			}
		} catch (Exception e) {
			return friend;
		} finally {
			if (cursor != null)
				cursor.close();
			close();
		}
		return friend;
	}

	// 查找朋友列表
	public LinkedList<StationRecord> findFriends(Integer memberId, Integer agents) {
		LinkedList<StationRecord> dataList = new LinkedList<StationRecord>();
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql;
			// A null agents fails on unboxing here, inside the try, so the caller gets an empty
			// list. An agents value of 0 selects ids longer than 32 characters, and any other
			// value selects ids of exactly 32.
			if (agents == 0)
				sql = "SELECT id,userName,ep,userStateType,sex,underWrite,client,time,memberId FROM FRIEND WHERE MEMBERID="
						+ memberId + " and length(id)>32  ORDER BY TIME DESC LIMIT 0,20";
			else
				sql = "SELECT id,userName,ep,userStateType,sex,underWrite,client,time,memberId FROM FRIEND WHERE MEMBERID="
						+ memberId + " and length(id)=32  ORDER BY TIME DESC LIMIT 0,20";
			// The query stops at 20 rows, newest time first, before the COM_ filter below is
			// applied.
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String userName = cursor.getString(cursor.getColumnIndex("userName"));
				String ep = cursor.getString(cursor.getColumnIndex("ep"));
				Integer userStateType = cursor.getInt(cursor.getColumnIndex("userStateType"));
				Integer sex = cursor.getInt(cursor.getColumnIndex("sex"));
				String underWrite = cursor.getString(cursor.getColumnIndex("underWrite"));
				Integer client = cursor.getInt(cursor.getColumnIndex("client"));
				Long time = cursor.getLong(cursor.getColumnIndex("time"));
				StationRecord friend = new StationRecord();
				friend.setKey(id);
				friend.setTitle(userName);
				friend.setSubtitle(ep);
				friend.setUserStateType(userStateType);
				friend.setSex(sex);
				friend.setUnderWrite(underWrite);
				friend.setClient(client);
				friend.setTimestamp(time);
				// Rows whose id begins with COM_ are dropped after the limit. For example, 20
				// fetched rows that include 3 such ids give a list of 17. A null id throws here,
				// and the rows gathered so far are returned.
				if (!id.startsWith("COM_"))
					dataList.add(friend);
			}
		} catch (Exception e) {
			return dataList;
		} finally {
			if (cursor != null)
				cursor.close();
			close();
		}
		return dataList;
	}
}
