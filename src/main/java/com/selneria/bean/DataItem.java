package com.selneria.bean;

import java.io.Serializable;

/**
 * An entry with a title, key, optional state and url. Keep serialVersionUID fixed so stored copies
 * still read after compatible field changes.
 */
public class DataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public DataItem() {
    }

    public DataItem(String title, String key, Integer state, String url) {
        this.title = title;
        this.key = key;
        this.state = state;
        this.url = url;
    }

    private String title;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String key;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    private Integer state;

    public Integer getState() {
        return this.state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    private String url;

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
