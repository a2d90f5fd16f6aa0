package com.selneria.bean;

import java.io.Serializable;

public class SiteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The "all sites" entry of the site choosers: site id -1. */
    public static SiteInfo createAllSites() {
        SiteInfo site = new SiteInfo();
        site.setSiteId(-1);
        site.setName("所有站点");
        return site;
    }

    private Integer memberId;

    public Integer getMemberId() {
        return this.memberId;
    }

    public void setMemberId(Integer memberId) {
        this.memberId = memberId;
    }

    private Integer siteId;

    public Integer getSiteId() {
        return this.siteId;
    }

    public void setSiteId(Integer siteId) {
        this.siteId = siteId;
    }

    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This is null unless set or read from the database.
     */
    private String domain;

    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
