package com.selneria.bean;

import com.selneria.util.AppUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ChatMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private Integer status = 1;

    public Integer getStatus() {
        return this.status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    private String remark;

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    private String friendId;

    public String getFriendId() {
        return this.friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    private Integer unread = 0;

    public Integer getUnread() {
        return this.unread;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    private Long timestamp;

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    private String nickname;

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    private String formattedDate;

    public String getFormattedDate() {
        this.formattedDate = AppUtils.getDateEN(getTimestamp());
        return this.formattedDate;
    }

    private String message;

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private int type;

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        String serialized = "";
        try {
            JSONObject data = new JSONObject();
            data.put("method", "sendMessage");
            data.put("friendId", this.friendId);
            data.put("message", this.message);
            serialized = data.toString();
        } catch (Exception e) {
        }
        return serialized;
    }

}
