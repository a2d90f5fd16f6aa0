/*
 * Keeps saved logins in the USERS table, with an active flag that marks the current account and a
 * time value used for ordering. saveUser makes the saved user the active row, findActiveUser reads
 * that row, and findAllUsers lists every row newest first.
 */
package com.selneria.jdbc;

import android.content.Context;
import android.database.Cursor;

import com.selneria.bean.UserProfile;
import com.selneria.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 空间对象Dao层-管理账户
 * 
 */
public class UserDao extends BaseDao {
	public UserDao(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Deleting the active user leaves no row with active=1, so findActiveUser then returns null.
	 */
	public void deleteUser(String userName) {
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM USERS where userName=?", new String[] { userName });
		close();
	}

	// 保存用户信息到数据库
	public void saveUser(UserProfile userInfo) {
		db = dbHelper.getWritableDatabase();
		// 排斥性
		db.execSQL("UPDATE USERS SET active=0 where active=1");
		db.execSQL("DELETE FROM USERS where userName=?", new String[] { userInfo.getUserName() });
		String sql = "INSERT INTO USERS (userName, password,remPass,hideLogin,active,time) VALUES (?,?,?,?,?,?)";
		db.execSQL(sql, new Object[] { userInfo.getUserName(), userInfo.getPassword(), userInfo.getRemPass(),
				userInfo.getHideLogin(), 1, System.currentTimeMillis() });
		close();
	}

	// 获取当前有效用户信息
	public UserProfile findActiveUser() {
		UserProfile userInfo = null;
		db = dbHelper.getReadableDatabase();
		// With no active row the loop never runs and null is returned. Unlike findAllUsers, this
		// method has no try block, so a query failure reaches the caller.
		String sql = "select userName,password,remPass,hideLogin from USERS where active=1 limit 0,1";
		Cursor cursor = db.rawQuery(sql, new String[] {});
		while (cursor.moveToNext()) {
			userInfo = new UserProfile();
			userInfo.setUserName(cursor.getString(0));
			userInfo.setPassword(cursor.getString(1));
			userInfo.setRemPass(cursor.getInt(2));
			userInfo.setHideLogin(cursor.getInt(3));
		}
		cursor.close();
		close();
		return userInfo;
	}

	// 获取最近登陆用户列表
	public List<UserProfile> findAllUsers() {
		List<UserProfile> users = new ArrayList<UserProfile>();
		db = dbHelper.getReadableDatabase();
		// time holds the moment saveUser ran, so the most recent login is listed first.
		String sql = "select userName,password,remPass,hideLogin from USERS order by time desc";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] {});
			while (cursor.moveToNext()) {
				UserProfile userInfo = new UserProfile();
				userInfo.setUserName(cursor.getString(0));
				userInfo.setPassword(cursor.getString(1));
				userInfo.setRemPass(cursor.getInt(2));
				userInfo.setHideLogin(cursor.getInt(3));
				users.add(userInfo);
			}
		} catch (Exception e) {
			return users;
		} finally {
			if (cursor != null)
				cursor.close();
			close();
		}
		return users;
	}
}
