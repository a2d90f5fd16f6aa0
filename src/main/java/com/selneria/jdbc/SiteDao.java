package com.selneria.jdbc;

import android.content.Context;
import android.database.Cursor;

import com.selneria.bean.SiteInfo;
import com.selneria.util.DatabaseHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * 站点Dao层-管理登录用户的网站列表
 */
public class SiteDao extends BaseDao {
	public SiteDao(Context context) {
		// Each DAO opens its own helper, and every method closes the database when done.
		dbHelper = new DatabaseHelper(context);
	}

	public void deleteByMemberId(Integer memberId) {
		db = dbHelper.getWritableDatabase();
		// All sites of the member are removed. Call this before insertSites, which does not check
		// for rows already present.
		db.execSQL("DELETE FROM SITE where memberId=?", new Object[] { memberId });
		close();
	}

	// 入库站点数据
	public void insertSites(List<SiteInfo> sites) {
		db = dbHelper.getWritableDatabase();
		// Each row is its own statement, not one transaction.
		for (SiteInfo site : sites) {
			db.execSQL("INSERT INTO SITE (id,memberId,name,domain) VALUES (?,?,?,?)",
					new Object[] { site.getSiteId(), site.getMemberId(), site.getName(), site.getDomain() });
		}
		close();
	}

	public SiteInfo findSite(Integer siteId, Integer memberId) {
		List<SiteInfo> sites = query("SELECT id,memberId,name,domain FROM SITE WHERE id=? and memberId=?",
				new String[] { "" + siteId, "" + memberId });
		// Only the first of the matching rows is returned, or null when none match.
		return sites.isEmpty() ? null : sites.get(0);
	}

	public List<SiteInfo> findSitesByUser(Integer memberId) {
		return query("SELECT id,memberId,name,domain FROM SITE WHERE memberId=? ORDER BY id", new String[] { "" + memberId });
	}

	private List<SiteInfo> query(String sql, String[] args) {
		List<SiteInfo> sites = new LinkedList<SiteInfo>();
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				SiteInfo site = new SiteInfo();
				site.setSiteId(cursor.getInt(cursor.getColumnIndex("id")));
				site.setMemberId(cursor.getInt(cursor.getColumnIndex("memberId")));
				site.setName(cursor.getString(cursor.getColumnIndex("name")));
				site.setDomain(cursor.getString(cursor.getColumnIndex("domain")));
				sites.add(site);
			}
		} finally {
			// The cursor and database are closed even when the query throws.
			if (cursor != null)
				cursor.close();
			close();
		}
		return sites;
	}
}
