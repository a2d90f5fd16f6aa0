package com.selneria.bean;

import java.io.Serializable;

public class UserProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer userId;
    private Integer referrerId;
    private String phone;
    private String email;
    private String realName;
    private String company;
    private String address;

    private String deviceId;
    private String wechatId;
    private String occupation;
    private String title;
    private Integer signInDays;

    private Integer groupCount;
    private String authToken;
    private boolean vip;
    private Integer rank = 0;

    public Integer getRank() {
        return this.rank;
    }

    public void setRank(Integer _rank) {
        this.rank = _rank;
    }

    private Integer score = 0;

    public Integer getScore() {
        return this.score;
    }

    public void setScore(Integer _score) {
        this.score = _score;
    }

    private Integer coins = 0;

    public Integer getCoins() {
        return this.coins;
    }

    public void setCoins(Integer _coins) {
        this.coins = _coins;
    }

    private String signature = "";

    public String getSignature() {
        return this.signature;
    }

    public void setSignature(String _signature) {
        this.signature = _signature;
    }

    private Integer age = 0;

    public Integer getAge() {
        return this.age;
    }

    public void setAge(Integer _age) {
        this.age = _age;
    }

    private Integer followers = 0;

    public Integer getFollowers() {
        return this.followers;
    }

    public void setFollowers(Integer _followers) {
        this.followers = _followers;
    }

    private String nickname = "";

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String _nickname) {
        this.nickname = _nickname;
    }

    private Integer gender = 0;

    public Integer getGender() {
        return this.gender;
    }

    public void setGender(Integer _gender) {
        this.gender = _gender;
    }

    private String city = "";

    public String getCity() {
        return this.city;
    }

    public void setCity(String _city) {
        this.city = _city;
    }

    private Integer level = 0;

    public Integer getLevel() {
        return this.level;
    }

    public void setLevel(Integer _level) {
        this.level = _level;
    }

    private String avatarUrl = "";

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public void setAvatarUrl(String _avatarUrl) {
        this.avatarUrl = _avatarUrl;
    }

    private Integer points = 0;

    public Integer getPoints() {
        return this.points;
    }

    public void setPoints(Integer _points) {
        this.points = _points;
    }

    private Integer accountStatus = 1;

    public Integer getAccountStatus() {
        return this.accountStatus;
    }

    public void setAccountStatus(Integer _accountStatus) {
        this.accountStatus = _accountStatus;
    }

    private String bio = "";

    public String getBio() {
        return this.bio;
    }

    public void setBio(String _bio) {
        this.bio = _bio;
    }

    private Integer friendCount = 0;

    public Integer getFriendCount() {
        return this.friendCount;
    }

    public void setFriendCount(Integer _friendCount) {
        this.friendCount = _friendCount;
    }

    private String region = "";

    public String getRegion() {
        return this.region;
    }

    public void setRegion(String _region) {
        this.region = _region;
    }

    private Integer loginDays = 0;

    public Integer getLoginDays() {
        return this.loginDays;
    }

    public void setLoginDays(Integer _loginDays) {
        this.loginDays = _loginDays;
    }

    private String background = "";

    public String getBackground() {
        return this.background;
    }

    public void setBackground(String _background) {
        this.background = _background;
    }

    private Integer experience = 0;

    public Integer getExperience() {
        return this.experience;
    }

    public void setExperience(Integer _experience) {
        this.experience = _experience;
    }

    private String hobby = "";

    public String getHobby() {
        return this.hobby;
    }

    public void setHobby(String _hobby) {
        this.hobby = _hobby;
    }

    private Integer reputation = 0;

    public Integer getReputation() {
        return this.reputation;
    }

    public void setReputation(Integer _reputation) {
        this.reputation = _reputation;
    }

    private String school = "";

    public String getSchool() {
        return this.school;
    }

    public void setSchool(String _school) {
        this.school = _school;
    }

    private Integer gifts = 0;

    public Integer getGifts() {
        return this.gifts;
    }

    public void setGifts(Integer _gifts) {
        this.gifts = _gifts;
    }

    private Integer tasks = 0;

    public Integer getTasks() {
        return this.tasks;
    }

    public void setTasks(Integer _tasks) {
        this.tasks = _tasks;
    }

    private Integer badges = 0;

    public Integer getBadges() {
        return this.badges;
    }

    public void setBadges(Integer _badges) {
        this.badges = _badges;
    }

    private Integer sessionCount = 0;

    public Integer getSessionCount() {
        return this.sessionCount;
    }

    public void setSessionCount(Integer _sessionCount) {
        this.sessionCount = _sessionCount;
    }

    private Integer messageCnt = 0;

    public Integer getMessageCnt() {
        return this.messageCnt;
    }

    public void setMessageCnt(Integer _messageCnt) {
        this.messageCnt = _messageCnt;
    }

    private Integer callCount = 0;

    public Integer getCallCount() {
        return this.callCount;
    }

    public void setCallCount(Integer _callCount) {
        this.callCount = _callCount;
    }

    private Integer lastActive = 0;

    public Integer getLastActive() {
        return this.lastActive;
    }

    public void setLastActive(Integer _lastActive) {
        this.lastActive = _lastActive;
    }

    private Integer sortOrder = 0;

    public Integer getSortOrder() {
        return this.sortOrder;
    }

    public void setSortOrder(Integer _sortOrder) {
        this.sortOrder = _sortOrder;
    }

    private Integer rating = 0;

    public Integer getRating() {
        return this.rating;
    }

    public void setRating(Integer _rating) {
        this.rating = _rating;
    }

    private Integer joinDays = 0;

    public Integer getJoinDays() {
        return this.joinDays;
    }

    public void setJoinDays(Integer _joinDays) {
        this.joinDays = _joinDays;
    }

    private Integer weight = 0;

    public Integer getWeight() {
        return this.weight;
    }

    public void setWeight(Integer _weight) {
        this.weight = _weight;
    }

    private Integer ticketCount = 0;

    public Integer getTicketCount() {
        return this.ticketCount;
    }

    public void setTicketCount(Integer _ticketCount) {
        this.ticketCount = _ticketCount;
    }

    private Integer giftCount = 0;

    public Integer getGiftCount() {
        return this.giftCount;
    }

    public void setGiftCount(Integer _giftCount) {
        this.giftCount = _giftCount;
    }

    private Integer visitCount = 0;

    public Integer getVisitCount() {
        return this.visitCount;
    }

    public void setVisitCount(Integer _visitCount) {
        this.visitCount = _visitCount;
    }

    private Integer shareCount = 0;

    public Integer getShareCount() {
        return this.shareCount;
    }

    public void setShareCount(Integer _shareCount) {
        this.shareCount = _shareCount;
    }

    private Integer likeCount = 0;

    public Integer getLikeCount() {
        return this.likeCount;
    }

    public void setLikeCount(Integer _likeCount) {
        this.likeCount = _likeCount;
    }

    private Integer commentCount = 0;

    public Integer getCommentCount() {
        return this.commentCount;
    }

    public void setCommentCount(Integer _commentCount) {
        this.commentCount = _commentCount;
    }

    private Integer followCount = 0;

    public Integer getFollowCount() {
        return this.followCount;
    }

    public void setFollowCount(Integer _followCount) {
        this.followCount = _followCount;
    }

    private Integer blockCount = 0;

    public Integer getBlockCount() {
        return this.blockCount;
    }

    public void setBlockCount(Integer _blockCount) {
        this.blockCount = _blockCount;
    }

    private Integer reportCount = 0;

    public Integer getReportCount() {
        return this.reportCount;
    }

    public void setReportCount(Integer _reportCount) {
        this.reportCount = _reportCount;
    }

    private Integer favoriteCount = 0;

    public Integer getFavoriteCount() {
        return this.favoriteCount;
    }

    public void setFavoriteCount(Integer _favoriteCount) {
        this.favoriteCount = _favoriteCount;
    }

    private Integer creditScore;

    public Integer getCreditScore() {
        return this.creditScore;
    }

    public void setCreditScore(Integer _creditScore) {
        this.creditScore = _creditScore;
    }

    private Integer wealth;

    public Integer getWealth() {
        return this.wealth;
    }

    public void setWealth(Integer _wealth) {
        this.wealth = _wealth;
    }

    public boolean isM_vip() {
        return this.vip;
    }

    public void setVip(boolean _vip) {
        this.vip = _vip;
    }

    public Integer getUserId() {
        return this.userId;
    }

    public void setUserId(Integer _userId) {
        this.userId = _userId;
    }

    public Integer getReferrerId() {
        return this.referrerId;
    }

    public void setReferrerId(Integer _referrerId) {
        this.referrerId = _referrerId;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRealName() {
        return this.realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getCompany() {
        return this.company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getWechatId() {
        return this.wechatId;
    }

    public void setWechatId(String wechatId) {
        this.wechatId = wechatId;
    }

    public String getOccupation() {
        return this.occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getSignInDays() {
        return this.signInDays;
    }

    public void setSignInDays(Integer signInDays) {
        this.signInDays = signInDays;
    }

    public Integer getGroupCount() {
        return this.groupCount;
    }

    public void setGroupCount(Integer groupCount) {
        this.groupCount = groupCount;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public static long getSerialversionuid() {
        return 1L;
    }

}
