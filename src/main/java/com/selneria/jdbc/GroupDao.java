package com.selneria.jdbc;

import android.content.Context;
import android.database.Cursor;

import com.selneria.bean.ItemSet;
import com.selneria.util.DatabaseHelper;

import java.util.LinkedList;

public class GroupDao extends BaseDao {

	public GroupDao(Context ctx)
	{
		this.dbHelper = new DatabaseHelper(ctx);
	}

	public void clearGroups()
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM \"GROUP\"", new Object[]{});
		close();
	}
	
	public void insertGroup(ItemSet group)
	{
		db = dbHelper.getWritableDatabase();
		db.execSQL("INSERT INTO \"GROUP\" (id,name,totalNum,onLineNum,expIf) VALUES (?,?,?,?,?)",
			new Object[]{group.getId(),group.getTitle(),group.getTotalNum(),group.getOnLineNum(),group.getExpIf()});
		close();
	}

	public ItemSet findGroup(Integer id) {
		ItemSet group = null;
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = "SELECT id,name,totalNum,onLineNum,expIf FROM \"GROUP\" WHERE ID=" + id + "  ";
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext())
			{
				Integer gid = cursor.getInt(cursor.getColumnIndex("id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Integer totalNum = cursor.getInt(cursor.getColumnIndex("totalNum"));
				Integer onLineNum = cursor.getInt(cursor.getColumnIndex("onLineNum"));
				Integer expIf = cursor.getInt(cursor.getColumnIndex("expIf"));
				group = new ItemSet();
				group.setId(gid);
				group.setTitle(name);
				group.setTotalNum(totalNum);
				group.setOnLineNum(onLineNum);
				group.setExpIf(expIf);
			}
		} catch (Exception e)
		{
		} finally
		{
			if (cursor != null)
				cursor.close();
			close();
		}
		return group;
	}
	
	public LinkedList<ItemSet> listGroups() {
		LinkedList<ItemSet> list = new LinkedList<ItemSet>();
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id,name,totalNum,onLineNum,expIf FROM \"GROUP\" ORDER BY ID", null);
			while (cursor.moveToNext())
			{
				ItemSet group = new ItemSet();
				Integer id = cursor.getInt(cursor.getColumnIndex("id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Integer totalNum = cursor.getInt(cursor.getColumnIndex("totalNum"));
				Integer onLineNum = cursor.getInt(cursor.getColumnIndex("onLineNum"));
				Integer expIf = cursor.getInt(cursor.getColumnIndex("expIf"));
				group.setId(id);
				group.setTitle(name);
				group.setTotalNum(totalNum);
				group.setOnLineNum(onLineNum);
				group.setExpIf(expIf);
				list.add(group);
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
