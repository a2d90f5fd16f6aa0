package com.selneria.bean;

import java.io.Serializable;

public class DetailRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String visitorId;

    public String getVisitorId() {
        return this.visitorId;
    }

    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId;
    }

    private String ip;

    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    private String address;

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    private String keyword;

    public String getKeyword() {
        return this.keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    private String visitTime;

    public String getVisitTime() {
        return this.visitTime;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }

    /**
     * Counts are boxed and may be null when unset.
     */
    private Integer visitTimes;

    public Integer getVisitTimes() {
        return this.visitTimes;
    }

    public void setVisitTimes(Integer visitTimes) {
        this.visitTimes = visitTimes;
    }

    private Integer pageViewTimes;

    public Integer getPageViewTimes() {
        return this.pageViewTimes;
    }

    public void setPageViewTimes(Integer pageViewTimes) {
        this.pageViewTimes = pageViewTimes;
    }

    private String visitUrl;

    public String getVisitUrl() {
        return this.visitUrl;
    }

    public void setVisitUrl(String visitUrl) {
        this.visitUrl = visitUrl;
    }

    private String referrerUrl;

    public String getReferrerUrl() {
        return this.referrerUrl;
    }

    public void setReferrerUrl(String referrerUrl) {
        this.referrerUrl = referrerUrl;
    }

    private String browser;

    public String getBrowser() {
        return this.browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    private String platform;

    public String getPlatform() {
        return this.platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Two records are equal when they share a visitorId, so a set or map holds one record per
     * visitor.
     */
    @Override
    public boolean equals(Object o) {
        // A record with a null visitorId equals nothing, not even itself.
        return o instanceof DetailRecord && this.visitorId != null && this.visitorId.equals(((DetailRecord) o).visitorId);
    }

    @Override
    public int hashCode() {
        // A null visitorId hashes to 0, consistent with equals.
        return this.visitorId == null ? 0 : this.visitorId.hashCode();
    }
}
