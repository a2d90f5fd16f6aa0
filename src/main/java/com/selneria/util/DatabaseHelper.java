package com.selneria.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库:建立各 Dao 使用的表
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "pop800.db";
	/**
	 * Raising this runs onUpgrade, which drops every table. Stored accounts, chat history and
	 * settings are lost. A change to any CREATE string reaches existing installs only when this is
	 * raised.
	 */
	private static final int DB_VERSION = 1;

	// 登录过的账户(UserDao)
	private static final String CREATE_USERS = "CREATE TABLE IF NOT EXISTS USERS (userName VARCHAR,password VARCHAR,"
			+ "remPass INTEGER,hideLogin INTEGER,active INTEGER,time INTEGER)";
	// 当前用户的资料与开关(UserDetailDao)
	private static final String CREATE_USERS_DETAIL = "CREATE TABLE IF NOT EXISTS USERS_DETAIL ("
			+ "userName VARCHAR,userId VARCHAR,mainId VARCHAR,memberId INTEGER,mainMemberId INTEGER,"
			+ "tokenId VARCHAR,ep VARCHAR,password VARCHAR,vip INTEGER,loginHistoryId INTEGER,"
			+ "userStateType INTEGER,showName VARCHAR,realName VARCHAR,email VARCHAR,underWrite VARCHAR,"
			+ "gender INTEGER,monitorVisitorWifi INTEGER,monitorVisitorG INTEGER,"
			+ "monitorVisitorNotice INTEGER,monitorVisitorSound INTEGER,monitorVisitorVibrate INTEGER,"
			+ "vmsIf INTEGER,fmsIf INTEGER,vosIf INTEGER,fosIf INTEGER,vlsIf INTEGER,flsIf INTEGER,"
			+ "vqsIf INTEGER,vmvIf INTEGER,fmvIf INTEGER,vovIf INTEGER,fovIf INTEGER,vlvIf INTEGER,"
			+ "flvIf INTEGER,vqvIf INTEGER,noticeIf INTEGER,mvmsIf INTEGER,mvmsUrl VARCHAR,mfmsIf INTEGER,"
			+ "mfmsUrl VARCHAR,mwvsIf INTEGER,mwvsUrl VARCHAR,mvqsIf INTEGER,mvqsLoopIf INTEGER,"
			+ "mvqsUrl VARCHAR,mvosIf INTEGER,mvosUrl VARCHAR,mfosIf INTEGER,mfosUrl VARCHAR,"
			+ "mvlsIf INTEGER,mvlsUrl VARCHAR,mflsIf INTEGER,mflsUrl VARCHAR,mobileMsg INTEGER,"
			+ "popedom VARCHAR,molestIf INTEGER,molestStart INTEGER,molestEnd INTEGER)";
	// 联系人(FriendDao)
	private static final String CREATE_FRIEND = "CREATE TABLE IF NOT EXISTS FRIEND (id VARCHAR,userName VARCHAR,ep VARCHAR,"
			+ "userStateType INTEGER,sex INTEGER,underWrite VARCHAR,client INTEGER,time INTEGER,memberId INTEGER)";
	// 聊天记录(ChatHistoryDao)
	private static final String CREATE_CHATHISTORY = "CREATE TABLE IF NOT EXISTS CHATHISTORY (userId VARCHAR,friendId VARCHAR,"
			+ "message TEXT,time INTEGER,type INTEGER,ts INTEGER,senderId VARCHAR,name VARCHAR)";
	// 最近会话(SessionDao)
	private static final String CREATE_SESSION = "CREATE TABLE IF NOT EXISTS SESSION (memberId INTEGER,id VARCHAR,msg TEXT,"
			+ "msgNum INTEGER,icon INTEGER,time INTEGER,userName VARCHAR,msgType INTEGER)";
	// 快速回复(PhraseDao)
	private static final String CREATE_PHRASE = "CREATE TABLE IF NOT EXISTS PHRASE (memberId INTEGER,phraseId INTEGER,"
			+ "parentId INTEGER,title VARCHAR,message TEXT,sort INTEGER)";
	// 站点列表(SiteDao)
	private static final String CREATE_SITE = "CREATE TABLE IF NOT EXISTS SITE (id INTEGER,memberId INTEGER,name VARCHAR,"
			+ "domain VARCHAR)";

	// 联系人分组(GroupDao);GROUP 是 SQL 关键字,表名须加引号
	private static final String CREATE_GROUP = "CREATE TABLE IF NOT EXISTS \"GROUP\" (id INTEGER,name VARCHAR,totalNum INTEGER,"
			+ "onLineNum INTEGER,expIf INTEGER)";

	public DatabaseHelper(Context context) {
		// Null factory: the default cursors are used.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, or from onUpgrade after the drops.
		// IF NOT EXISTS keeps a second run from failing on tables already present.
		db.execSQL(CREATE_USERS);
		db.execSQL(CREATE_USERS_DETAIL);
		db.execSQL(CREATE_FRIEND);
		db.execSQL(CREATE_CHATHISTORY);
		db.execSQL(CREATE_SESSION);
		db.execSQL(CREATE_PHRASE);
		db.execSQL(CREATE_SITE);
		db.execSQL(CREATE_GROUP);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Must list every table onCreate makes. A table missing here would survive an upgrade with
		// its old columns, because its CREATE ... IF NOT EXISTS is then skipped. GROUP is quoted
		// as in CREATE_GROUP.
		String[] tables = { "USERS", "USERS_DETAIL", "FRIEND", "CHATHISTORY", "SESSION", "PHRASE", "SITE", "\"GROUP\"" };
		for (String table : tables) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// Recreating must come after all drops so each table gets the current schema.
		onCreate(db);
	}
}
