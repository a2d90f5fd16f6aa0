package com.selneria.jdbc;

import android.content.Context;
import android.database.Cursor;

import com.selneria.bean.UserProfile;
import com.selneria.util.DatabaseHelper;

/**
 * Data access for the USERS_DETAIL table, which holds at most one row: insert empties the table
 * first, reads use only the first row, and updates have no WHERE clause.
 */
public class UserDetailDao extends BaseDao{
	
	public UserDetailDao(Context context){
		super.dbHelper=new DatabaseHelper(context);
	}
	
	public void deleteAll(){
	    // Every method opens the database itself and calls super.close() before returning, so no
	    // connection is held between calls.
	    db=dbHelper.getWritableDatabase();
	    db.execSQL("DELETE FROM USERS_DETAIL");
	    super.close();
	}
	
	public void insert(UserProfile user){
	    db=dbHelper.getWritableDatabase();
	    String table=" USERS_DETAIL";
	    // Clearing the table first keeps it to a single row, so the reads and updates below always
	    // act on the most recently inserted user.
	    db.execSQL("DELETE FROM " + table);
	    // The column list, the 58 placeholders and the bindArgs indices must stay in the same
	    // order; adding a column means changing all three, and getFullUser's column indices too.
	    String sql="INSERT INTO " + table +"(userName,userId,mainId,memberId,mainMemberId,tokenId,ep,password,vip,loginHistoryId,userStateType,showName,realName,email,underWrite,gender,monitorVisitorWifi,monitorVisitorG,monitorVisitorNotice,monitorVisitorSound,monitorVisitorVibrate,vmsIf,fmsIf,vosIf,fosIf,vlsIf,flsIf,vqsIf,vmvIf,fmvIf,vovIf,fovIf,vlvIf,flvIf,vqvIf,noticeIf,mvmsIf,mvmsUrl,mfmsIf,mfmsUrl,mwvsIf,mwvsUrl,mvqsIf,mvqsLoopIf,mvqsUrl,mvosIf,mvosUrl,mfosIf,mfosUrl,mvlsIf,mvlsUrl,mflsIf,mflsUrl,mobileMsg,popedom,molestIf,molestStart,molestEnd) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";           
	    Object[] bindArgs= new Object[58];
		bindArgs[0]=user.getUserName();
		bindArgs[1]=user.getUserId();
		bindArgs[2]=user.getMainId();
		bindArgs[3]=user.getMemberId();
		bindArgs[4]=user.getMainMemberId();
		bindArgs[5]=user.getTokenId();
		bindArgs[6]=user.getEp();
		bindArgs[7]=user.getPassword();
		// A Boolean bind argument is stored as 1 or 0, which getUser and getFullUser read back
		// with the vip >= 1 test.
		bindArgs[8]=user.isM_vip();
		bindArgs[9]=user.getLoginHistoryId();
		bindArgs[10]=user.getUserStateType();
		bindArgs[11]=user.getShowName();
		bindArgs[12]=user.getRealName();
		bindArgs[13]=user.getEmail();
		bindArgs[14]=user.getUnderWrite();
		bindArgs[15]=user.getGender();
		bindArgs[16]=user.getMonitorVisitorWifi();
		bindArgs[17]=user.getMonitorVisitorG();
		bindArgs[18]=user.getMonitorVisitorNotice();
		bindArgs[19]=user.getMonitorVisitorSound();
		bindArgs[20]=user.getMonitorVisitorVibrate();
		bindArgs[21]=user.getVmsIf();
		bindArgs[22]=user.getFmsIf();
		bindArgs[23]=user.getVosIf();
		bindArgs[24]=user.getFosIf();
		bindArgs[25]=user.getVlsIf();
		bindArgs[26]=user.getFlsIf();
		bindArgs[27]=user.getVqsIf();
		bindArgs[28]=user.getVmvIf();
		bindArgs[29]=user.getFmvIf();
		bindArgs[30]=user.getVovIf();
		bindArgs[31]=user.getFovIf();
		bindArgs[32]=user.getVlvIf();
		bindArgs[33]=user.getFlvIf();
		bindArgs[34]=user.getVqvIf();
		bindArgs[35]=user.getNoticeIf();
		bindArgs[36]=user.getMvmsIf();
		bindArgs[37]=user.getMvmsUrl();
		bindArgs[38]=user.getMfmsIf();
		bindArgs[39]=user.getMfmsUrl();
		bindArgs[40]=user.getMwvsIf();
		bindArgs[41]=user.getMwvsUrl();
		bindArgs[42]=user.getMvqsIf();
		bindArgs[43]=user.getMvqsLoopIf();
		bindArgs[44]=user.getMvqsUrl();
		bindArgs[45]=user.getMvosIf();
		bindArgs[46]=user.getMvosUrl();
		bindArgs[47]=user.getMfosIf();
		bindArgs[48]=user.getMfosUrl();
		bindArgs[49]=user.getMvlsIf();
		bindArgs[50]=user.getMvlsUrl();
		bindArgs[51]=user.getMflsIf();
		bindArgs[52]=user.getMflsUrl();
		bindArgs[53]=user.getMobileMsg();
		bindArgs[54]=user.getPopedom();
		bindArgs[55]=user.getMolestIf();
		bindArgs[56]=user.getMolestStart();
		bindArgs[57]=user.getMolestEnd();
	    db.execSQL(sql,bindArgs);
	    super.close();
	}

	/**
	 * Loads only a subset of the columns; the others keep their UserProfile defaults. Returns null
	 * when the table is empty.
	 */
	public UserProfile getUser(){
	    db=dbHelper.getReadableDatabase();
		UserProfile user=null;
		String sql="select userName,userId,mainId,memberId,mainMemberId,tokenId,ep,password,vip,loginHistoryId,userStateType,showName,realName,email,underWrite,gender,popedom,mobileMsg,noticeIf from USERS_DETAIL";
		Cursor rs=db.rawQuery(sql, new String[] {});
		if(rs.moveToNext()){
			user=new UserProfile();
			user.setUserName(rs.getString(0));
			user.setUserId(rs.getString(1));
			user.setMainId(rs.getString(2));
			user.setMemberId(rs.getInt(3));
			user.setMainMemberId(rs.getInt(4));
			user.setTokenId(rs.getString(5));
			user.setEp(rs.getString(6));
			user.setPassword(rs.getString(7));
			// Any stored value of 1 or more counts as VIP; 0 or less does not.
			Integer vip=rs.getInt(8);
			if(vip>=1){
				user.setVip(true);
			}else{
				user.setVip(false);
			}
			user.setLoginHistoryId(rs.getInt(9));
			user.setUserStateType(rs.getInt(10));
			user.setShowName(rs.getString(11));
			user.setRealName(rs.getString(12));
			user.setEmail(rs.getString(13));
			user.setUnderWrite(rs.getString(14));
			user.setGender(rs.getInt(15));
			// The indices follow this method's own select list, not the insert order: popedom is
			// 16 here but 54 in getFullUser.
			user.setPopedom(rs.getString(16));
			user.setMobileMsg(rs.getInt(17));
			user.setNoticeIf(rs.getInt(18));
			
		}
		rs.close();
	    super.close();
		return user;
	}
	
	/**
	 * Loads every column that insert writes, at the same indices. Returns null when the table is
	 * empty.
	 */
	public UserProfile getFullUser(){
	    db=dbHelper.getReadableDatabase();
		UserProfile user=null;
		String sql="select userName,userId,mainId,memberId,mainMemberId,tokenId,ep,password,vip,loginHistoryId,userStateType,showName,realName,email,underWrite,gender,monitorVisitorWifi,monitorVisitorG,monitorVisitorNotice,monitorVisitorSound,monitorVisitorVibrate,vmsIf,fmsIf,vosIf,fosIf,vlsIf,flsIf,vqsIf,vmvIf,fmvIf,vovIf,fovIf,vlvIf,flvIf,vqvIf,noticeIf,mvmsIf,mvmsUrl,mfmsIf,mfmsUrl,mwvsIf,mwvsUrl,mvqsIf,mvqsLoopIf,mvqsUrl,mvosIf,mvosUrl,mfosIf,mfosUrl,mvlsIf,mvlsUrl,mflsIf,mflsUrl,mobileMsg,popedom,molestIf,molestStart,molestEnd from USERS_DETAIL";
		Cursor rs=db.rawQuery(sql, new String[] {});
		if(rs.moveToNext()){
			user=new UserProfile();
			user.setUserName(rs.getString(0));
			user.setUserId(rs.getString(1));
			user.setMainId(rs.getString(2));
			user.setMemberId(rs.getInt(3));
			user.setMainMemberId(rs.getInt(4));
			user.setTokenId(rs.getString(5));
			user.setEp(rs.getString(6));
			user.setPassword(rs.getString(7));
			Integer vip=rs.getInt(8);
			if(vip>=1){
				user.setVip(true);
			}else{
				user.setVip(false);
			}
			user.setLoginHistoryId(rs.getInt(9));
			user.setUserStateType(rs.getInt(10));
			user.setShowName(rs.getString(11));
			user.setRealName(rs.getString(12));
			user.setEmail(rs.getString(13));
			user.setUnderWrite(rs.getString(14));
			
			user.setGender(rs.getInt(15));
			user.setMonitorVisitorWifi(rs.getInt(16));
			user.setMonitorVisitorG(rs.getInt(17));
			user.setMonitorVisitorNotice(rs.getInt(18));
			user.setMonitorVisitorSound(rs.getInt(19));
			user.setMonitorVisitorVibrate(rs.getInt(20));
			user.setVmsIf(rs.getInt(21));
			user.setFmsIf(rs.getInt(22));
			user.setVosIf(rs.getInt(23));
			user.setFosIf(rs.getInt(24));
			user.setVlsIf(rs.getInt(25));
			user.setFlsIf(rs.getInt(26));
			user.setVqsIf(rs.getInt(27));
			user.setVmvIf(rs.getInt(28));
			user.setFmvIf(rs.getInt(29));
			user.setVovIf(rs.getInt(30));
			user.setFovIf(rs.getInt(31));
			user.setVlvIf(rs.getInt(32));
			user.setFlvIf(rs.getInt(33));
			user.setVqvIf(rs.getInt(34));
			user.setNoticeIf(rs.getInt(35));
			user.setMvmsIf(rs.getInt(36));
			user.setMvmsUrl(rs.getString(37));
			user.setMfmsIf(rs.getInt(38));
			user.setMfmsUrl(rs.getString(39));
			user.setMwvsIf(rs.getInt(40));
			user.setMwvsUrl(rs.getString(41));
			user.setMvqsIf(rs.getInt(42));
			user.setMvqsLoopIf(rs.getInt(43));
			user.setMvqsUrl(rs.getString(44));
			user.setMvosIf(rs.getInt(45));
			user.setMvosUrl(rs.getString(46));
			user.setMfosIf(rs.getInt(47));
			user.setMfosUrl(rs.getString(48));
			user.setMvlsIf(rs.getInt(49));
			user.setMvlsUrl(rs.getString(50));
			user.setMflsIf(rs.getInt(51));
			user.setMflsUrl(rs.getString(52));
			user.setMobileMsg(rs.getInt(53));
			user.setPopedom(rs.getString(54));
			user.setMolestIf(rs.getInt(55));
			user.setMolestStart(rs.getInt(56));
			user.setMolestEnd(rs.getInt(57));
		}
		rs.close();
	    super.close();
		return user;
	}
	
	/**
	 * 获得指定字符串字段
	 * @param field 字段名
	 * @return 字段值
	 */
	public String getStringField(String field){
	    // The field name is placed directly into the SQL text, not bound, so it must be a column
	    // of USERS_DETAIL.
	    db=dbHelper.getReadableDatabase();
		String ret="";
		String sql="select "+field+" from USERS_DETAIL";
		Cursor rs=db.rawQuery(sql, new String[] {});
		if(rs.moveToNext()){
			ret=rs.getString(0);
		}
		rs.close();
	    super.close();
	    // Returns "" both when the table has no row and when the stored value is NULL.
	    return (ret==null)?"":ret;
	}
	
	public Integer getIntField(String field){
	    db=dbHelper.getReadableDatabase();
	    // Stays 0 when the table has no row.
	    Integer ret=0;
		String sql="select "+field+" from USERS_DETAIL";
		Cursor rs=db.rawQuery(sql, new String[] {});
		if(rs.moveToNext()){
			ret=rs.getInt(0);
		}
		rs.close();
	    super.close();
	    return ret;
	}
	
	public void updateStringField(String field,String value){
	    db=dbHelper.getWritableDatabase();
		// The update has no WHERE clause, so it changes every row; the single-row rule kept by
		// insert limits this to the current user.
		String sql="UPDATE USERS_DETAIL set "+field+" = ?";
		db.execSQL(sql,new Object[]{value});
	    super.close();
	}
	
	public void updateIntField(String field,Integer value){
	    db=dbHelper.getWritableDatabase();
		String sql="UPDATE USERS_DETAIL set "+field+" = ?";
		db.execSQL(sql,new Object[]{value});
	    super.close();
	}
}
