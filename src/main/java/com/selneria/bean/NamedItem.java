package com.selneria.bean;

import java.io.Serializable;

/**
 * One recent session row. SessionActivity matches rows by friendId, and no equals is defined, so
 * lists compare rows by identity.
 */
public class NamedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String friendId;

    public String getFriendId() {
        return this.friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    private String msg;

    public String getMsg() {
        return this.msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Boxed, so it may be null.
     */
    private Integer msgNum;

    public Integer getMsgNum() {
        return this.msgNum;
    }

    public void setMsgNum(Integer msgNum) {
        this.msgNum = msgNum;
    }

    /**
     * This is filled from the contact's current state on each reload, when the contact is known.
     */
    private Integer icon;

    public Integer getIcon() {
        return this.icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    private Long timestamp;

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    private String userName;

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    private Integer msgType;

    public Integer getMsgType() {
        return this.msgType;
    }

    public void setMsgType(Integer msgType) {
        this.msgType = msgType;
    }

    private Integer memberId;

    public Integer getMemberId() {
        return this.memberId;
    }

    public void setMemberId(Integer memberId) {
        this.memberId = memberId;
    }
}
