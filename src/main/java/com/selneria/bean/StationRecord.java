package com.selneria.bean;

import java.io.Serializable;

public class StationRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    private String title;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String subtitle;

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * State 0 to 5, as in AppUtils. Null or out-of-range values are read as offline (0).
     */
    private Integer userStateType;

    public Integer getUserStateType() {
        return this.userStateType;
    }

    public void setUserStateType(Integer userStateType) {
        this.userStateType = userStateType;
    }

    /**
     * 0 is female, and any other value or null gets male icons.
     */
    private Integer sex;

    public Integer getSex() {
        return this.sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    private String underWrite;

    public String getUnderWrite() {
        return this.underWrite;
    }

    public void setUnderWrite(String underWrite) {
        this.underWrite = underWrite;
    }

    /**
     * Client and unread default to 0, not null.
     */
    private Integer client = 0;

    public Integer getClient() {
        return this.client;
    }

    public void setClient(Integer client) {
        this.client = client;
    }

    private Long timestamp;

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    private Integer memberId;

    public Integer getMemberId() {
        return this.memberId;
    }

    public void setMemberId(Integer memberId) {
        this.memberId = memberId;
    }

    private Integer unread = 0;

    public Integer getUnread() {
        return this.unread;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    /**
     * Records are equal by key, so the friends collection holds one record per key. A null key
     * equals nothing.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof StationRecord && this.key != null && this.key.equals(((StationRecord) o).key);
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, consistent with equals.
        return this.key == null ? 0 : this.key.hashCode();
    }
}
