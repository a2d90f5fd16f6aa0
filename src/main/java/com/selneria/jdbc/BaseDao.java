/*
 * Holds a public SQLite handle and helper for data-access classes.
 */
package com.selneria.jdbc;

import android.database.sqlite.SQLiteDatabase;

import com.selneria.util.DatabaseHelper;

public class BaseDao {

	public SQLiteDatabase db;
	public DatabaseHelper dbHelper = null;
	
	public void close(){
		// Skips closing when no database handle was assigned yet.
		if(db!=null){
			db.close();
		}
	}
}
