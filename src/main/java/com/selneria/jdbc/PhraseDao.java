/*
 * Stores quick-reply entries in the PHRASE table for each memberId and reads them back as TreeNode
 * lists. Entries link through parentId: findSubPhrases returns every entry whose parentId is above
 * zero, and findPhrasesByParent returns the entries under one given parent. Each method fetches
 * its own handle from dbHelper into the db field and calls close() at the end. The reads return
 * whatever list they had built when the query throws.
 */
package com.selneria.jdbc;

import android.content.Context;
import android.database.Cursor;

import com.selneria.bean.TreeNode;
import com.selneria.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 空间对象Dao层-管理快速回复
 * 
 */
public class PhraseDao extends BaseDao {
	public PhraseDao(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * insertPhrases adds rows without checking for existing ones. Clearing a member's rows first
	 * keeps a reload from duplicating entries.
	 */
	public void deleteByMemberId(Integer memberId) {
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM PHRASE where memberId=?", new Object[] { memberId });
		close();
	}

	// 入库快速回复数据
	public void insertPhrases(List<TreeNode> phraseList) {
		db = dbHelper.getWritableDatabase();
		TreeNode phrase;
		// Each element becomes its own INSERT statement. An empty list opens and closes the
		// database without writing anything, and a null list throws before any row is written.
		for (int i = 0; i < phraseList.size(); i++) {
			phrase = phraseList.get(i);
			db.execSQL("INSERT INTO PHRASE (memberId,phraseId,parentId,title,message,sort) VALUES (?,?,?,?,?,?)",
					new Object[] { phrase.getMemberId(), phrase.getPhraseId(), phrase.getParentId(), phrase.getTitle(), phrase.getMessage(),
							phrase.getSort() });
		}
		close();
	}

	// 查找所有子级快速回复
	public List<TreeNode> findSubPhrases(Integer memberId) {
		List<TreeNode> dataList = new ArrayList<TreeNode>();
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "SELECT memberId,phraseId,parentId,title,message,sort FROM PHRASE WHERE MEMBERID=" + memberId
					+ " and PARENTID>0 ORDER BY SORT DESC";
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				Integer memberId_ = cursor.getInt(cursor.getColumnIndex("memberId"));
				Integer phraseId = cursor.getInt(cursor.getColumnIndex("phraseId"));
				Integer parentId = cursor.getInt(cursor.getColumnIndex("parentId"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				TreeNode phrase = new TreeNode();
				phrase.setMemberId(memberId_);
				phrase.setPhraseId(phraseId);
				phrase.setParentId(parentId);
				phrase.setTitle(title);
				phrase.setMessage(message);
				dataList.add(phrase);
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

	// 按父级查找快速回复
	public List<TreeNode> findPhrasesByParent(Integer memberId, Integer parentId) {
		List<TreeNode> dataList = new ArrayList<TreeNode>();
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "SELECT memberId,phraseId,parentId,title,message,sort FROM PHRASE WHERE MEMBERID=" + memberId
					+ " and parentId=" + parentId + " ORDER BY SORT";
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				Integer memberId_ = cursor.getInt(cursor.getColumnIndex("memberId"));
				Integer phraseId = cursor.getInt(cursor.getColumnIndex("phraseId"));
				Integer parentId_ = cursor.getInt(cursor.getColumnIndex("parentId"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				TreeNode phrase = new TreeNode();
				phrase.setMemberId(memberId_);
				phrase.setPhraseId(phraseId);
				phrase.setParentId(parentId_);
				phrase.setTitle(title);
				phrase.setMessage(message);
				dataList.add(phrase);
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
