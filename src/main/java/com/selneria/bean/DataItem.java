package com.selneria.bean;

import java.io.Serializable;

public class DataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public DataItem() {
    }

    public DataItem(String title, String subtitle, Integer code, String icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.code = code;
        this.icon = icon;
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

    private Integer code;

    public Integer getCode() {
        return this.code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    private String icon;

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
