/*
 * Holds one chat message's sender, user and friend ids, text, nickname, icon and timing values as
 * a serializable bean, and renders itself as a JSON send request. getFormattedDate derives its
 * text from timestamp on every call, so the timestamp must be set first. toString sends only
 * friendId and message, under a fixed method value of sendMessage.
 */
package com.selneria.bean;

import com.selneria.util.AppUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ChatMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String senderId;

    public String getSenderId() {
        return this.senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Defaults to 1, while ts defaults to 0 and timestamp stays null until it is set.
     */
    private Integer msgType = 1;

    public Integer getMsgType() {
        return this.msgType;
    }

    public void setMsgType(Integer msgType) {
        this.msgType = msgType;
    }

    private String userId;

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private String friendId;

    public String getFriendId() {
        return this.friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    private Integer ts = 0;

    public Integer getTs() {
        return this.ts;
    }

    public void setTs(Integer ts) {
        this.ts = ts;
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
        // Recomputed and cached on each call, and there is no setter, so the field only mirrors
        // the last value computed.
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

    private int icon;

    public int getIcon() {
        return this.icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        // Stays empty if building the JSON throws, so callers get "" instead of an exception. With
        // friendId f1 and message hi, the result carries method sendMessage, friendId f1 and
        // message hi. org.json drops any key whose value is null.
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
