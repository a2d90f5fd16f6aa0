package com.selneria.jdbc;

import android.content.Context;
import android.database.Cursor;

import com.selneria.bean.UserProfile;
import com.selneria.util.DatabaseHelper;

public class UserDetailDao extends BaseDao{
	
	public UserDetailDao(Context context){
		super.dbHelper=new DatabaseHelper(context);
	}
	
	public void deleteAll(){
	    db=dbHelper.getWritableDatabase();
	    db.execSQL("DELETE FROM USERS_DETAIL");
	    super.close();
	}
	
	public void insert(UserProfile user){
	    db=dbHelper.getWritableDatabase();
	    String table=" USERS_DETAIL";
	    db.execSQL("DELETE FROM " + table);
	    String sql="INSERT INTO " + table +"(userName,userId,mainId,memberId,mainMemberId,tokenId,ep,password,vip,loginHistoryId,userStateType,showName,realName,email,underWrite,gender,monitorVisitorWifi,monitorVisitorG,monitorVisitorNotice,monitorVisitorSound,monitorVisitorVibrate,vmsIf,fmsIf,vosIf,fosIf,vlsIf,flsIf,vqsIf,vmvIf,fmvIf,vovIf,fovIf,vlvIf,flvIf,vqvIf,noticeIf,mvmsIf,mvmsUrl,mfmsIf,mfmsUrl,mwvsIf,mwvsUrl,mvqsIf,mvqsLoopIf,mvqsUrl,mvosIf,mvosUrl,mfosIf,mfosUrl,mvlsIf,mvlsUrl,mflsIf,mflsUrl,mobileMsg,popedom,molestIf,molestStart,molestEnd) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";           
	    Object[] bindArgs= new Object[58];
		bindArgs[0]=user.getTitle();
		bindArgs[1]=user.getEmail();
		bindArgs[2]=user.getPhone();
		bindArgs[3]=user.getUserId();
		bindArgs[4]=user.getReferrerId();
		bindArgs[5]=user.getRealName();
		bindArgs[6]=user.getAddress();
		bindArgs[7]=user.getAuthToken();
		bindArgs[8]=user.isM_vip();
		bindArgs[9]=user.getGroupCount();
		bindArgs[10]=user.getSignInDays();
		bindArgs[11]=user.getDeviceId();
		bindArgs[12]=user.getWechatId();
		bindArgs[13]=user.getCompany();
		bindArgs[14]=user.getOccupation();
		bindArgs[15]=user.getCreditScore();
		bindArgs[16]=user.getSessionCount();
		bindArgs[17]=user.getMessageCnt();
		bindArgs[18]=user.getCallCount();
		bindArgs[19]=user.getLastActive();
		bindArgs[20]=user.getSortOrder();
		bindArgs[21]=user.getRating();
		bindArgs[22]=user.getJoinDays();
		bindArgs[23]=user.getWeight();
		bindArgs[24]=user.getTicketCount();
		bindArgs[25]=user.getGiftCount();
		bindArgs[26]=user.getVisitCount();
		bindArgs[27]=user.getGifts();
		bindArgs[28]=user.getShareCount();
		bindArgs[29]=user.getLikeCount();
		bindArgs[30]=user.getCommentCount();
		bindArgs[31]=user.getFollowCount();
		bindArgs[32]=user.getBlockCount();
		bindArgs[33]=user.getReportCount();
		bindArgs[34]=user.getTasks();
		bindArgs[35]=user.getFavoriteCount();
		bindArgs[36]=user.getFollowers();
		bindArgs[37]=user.getNickname();
		bindArgs[38]=user.getGender();
		bindArgs[39]=user.getCity();
		bindArgs[40]=user.getLevel();
		bindArgs[41]=user.getAvatarUrl();
		bindArgs[42]=user.getPoints();
		bindArgs[43]=user.getAccountStatus();
		bindArgs[44]=user.getBio();
		bindArgs[45]=user.getFriendCount();
		bindArgs[46]=user.getRegion();
		bindArgs[47]=user.getLoginDays();
		bindArgs[48]=user.getBackground();
		bindArgs[49]=user.getExperience();
		bindArgs[50]=user.getHobby();
		bindArgs[51]=user.getReputation();
		bindArgs[52]=user.getSchool();
		bindArgs[53]=user.getAge();
		bindArgs[54]=user.getSignature();
		bindArgs[55]=user.getCoins();
		bindArgs[56]=user.getRank();
		bindArgs[57]=user.getScore();
	    db.execSQL(sql,bindArgs);
	    super.close();
	}

	public UserProfile getUser(){
	    db=dbHelper.getReadableDatabase();
		UserProfile user=null;
		String sql="select userName,userId,mainId,memberId,mainMemberId,tokenId,ep,password,vip,loginHistoryId,userStateType,showName,realName,email,underWrite,gender,popedom,mobileMsg,noticeIf from USERS_DETAIL";
		Cursor rs=db.rawQuery(sql, new String[] {});
		if(rs.moveToNext()){
			user=new UserProfile();
			user.setTitle(rs.getString(0));
			user.setEmail(rs.getString(1));
			user.setPhone(rs.getString(2));
			user.setUserId(rs.getInt(3));
			user.setReferrerId(rs.getInt(4));
			user.setRealName(rs.getString(5));
			user.setAddress(rs.getString(6));
			user.setAuthToken(rs.getString(7));
			Integer vip=rs.getInt(8);
			if(vip>=1){
				user.setVip(true);
			}else{
				user.setVip(false);
			}
			user.setGroupCount(rs.getInt(9));
			user.setSignInDays(rs.getInt(10));
			user.setDeviceId(rs.getString(11));
			user.setWechatId(rs.getString(12));
			user.setCompany(rs.getString(13));
			user.setOccupation(rs.getString(14));
			user.setCreditScore(rs.getInt(15));
			user.setSignature(rs.getString(16));
			user.setAge(rs.getInt(17));
			user.setFavoriteCount(rs.getInt(18));
			
		}
		rs.close();
	    super.close();
		return user;
	}
	
	public UserProfile getFullUser(){
	    db=dbHelper.getReadableDatabase();
		UserProfile user=null;
		String sql="select userName,userId,mainId,memberId,mainMemberId,tokenId,ep,password,vip,loginHistoryId,userStateType,showName,realName,email,underWrite,gender,monitorVisitorWifi,monitorVisitorG,monitorVisitorNotice,monitorVisitorSound,monitorVisitorVibrate,vmsIf,fmsIf,vosIf,fosIf,vlsIf,flsIf,vqsIf,vmvIf,fmvIf,vovIf,fovIf,vlvIf,flvIf,vqvIf,noticeIf,mvmsIf,mvmsUrl,mfmsIf,mfmsUrl,mwvsIf,mwvsUrl,mvqsIf,mvqsLoopIf,mvqsUrl,mvosIf,mvosUrl,mfosIf,mfosUrl,mvlsIf,mvlsUrl,mflsIf,mflsUrl,mobileMsg,popedom,molestIf,molestStart,molestEnd from USERS_DETAIL";
		Cursor rs=db.rawQuery(sql, new String[] {});
		if(rs.moveToNext()){
			user=new UserProfile();
			user.setTitle(rs.getString(0));
			user.setEmail(rs.getString(1));
			user.setPhone(rs.getString(2));
			user.setUserId(rs.getInt(3));
			user.setReferrerId(rs.getInt(4));
			user.setRealName(rs.getString(5));
			user.setAddress(rs.getString(6));
			user.setAuthToken(rs.getString(7));
			Integer vip=rs.getInt(8);
			if(vip>=1){
				user.setVip(true);
			}else{
				user.setVip(false);
			}
			user.setGroupCount(rs.getInt(9));
			user.setSignInDays(rs.getInt(10));
			user.setDeviceId(rs.getString(11));
			user.setWechatId(rs.getString(12));
			user.setCompany(rs.getString(13));
			user.setOccupation(rs.getString(14));
			
			user.setCreditScore(rs.getInt(15));
			user.setSessionCount(rs.getInt(16));
			user.setMessageCnt(rs.getInt(17));
			user.setCallCount(rs.getInt(18));
			user.setLastActive(rs.getInt(19));
			user.setSortOrder(rs.getInt(20));
			user.setRating(rs.getInt(21));
			user.setJoinDays(rs.getInt(22));
			user.setWeight(rs.getInt(23));
			user.setTicketCount(rs.getInt(24));
			user.setGiftCount(rs.getInt(25));
			user.setVisitCount(rs.getInt(26));
			user.setGifts(rs.getInt(27));
			user.setShareCount(rs.getInt(28));
			user.setLikeCount(rs.getInt(29));
			user.setCommentCount(rs.getInt(30));
			user.setFollowCount(rs.getInt(31));
			user.setBlockCount(rs.getInt(32));
			user.setReportCount(rs.getInt(33));
			user.setTasks(rs.getInt(34));
			user.setFavoriteCount(rs.getInt(35));
			user.setFollowers(rs.getInt(36));
			user.setNickname(rs.getString(37));
			user.setGender(rs.getInt(38));
			user.setCity(rs.getString(39));
			user.setLevel(rs.getInt(40));
			user.setAvatarUrl(rs.getString(41));
			user.setPoints(rs.getInt(42));
			user.setAccountStatus(rs.getInt(43));
			user.setBio(rs.getString(44));
			user.setFriendCount(rs.getInt(45));
			user.setRegion(rs.getString(46));
			user.setLoginDays(rs.getInt(47));
			user.setBackground(rs.getString(48));
			user.setExperience(rs.getInt(49));
			user.setHobby(rs.getString(50));
			user.setReputation(rs.getInt(51));
			user.setSchool(rs.getString(52));
			user.setAge(rs.getInt(53));
			user.setSignature(rs.getString(54));
			user.setCoins(rs.getInt(55));
			user.setRank(rs.getInt(56));
			user.setScore(rs.getInt(57));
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
	    db=dbHelper.getReadableDatabase();
		String ret="";
		String sql="select "+field+" from USERS_DETAIL";
		Cursor rs=db.rawQuery(sql, new String[] {});
		if(rs.moveToNext()){
			ret=rs.getString(0);
		}
		rs.close();
	    super.close();
	    return (ret==null)?"":ret;
	}
	
	public Integer getIntField(String field){
	    db=dbHelper.getReadableDatabase();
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
