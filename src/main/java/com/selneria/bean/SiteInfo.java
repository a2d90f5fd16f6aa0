package com.selneria.bean;

import java.io.Serializable;

public class SiteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The "all sites" entry of the site choosers: group id -1. */
    public static SiteInfo createAllSites() {
        SiteInfo site = new SiteInfo();
        site.setGroupId(-1);
        site.setName("所有站点");
        return site;
    }

    private Integer id;

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    private Integer groupId;

    public Integer getGroupId() {
        return this.groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String alias;

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
