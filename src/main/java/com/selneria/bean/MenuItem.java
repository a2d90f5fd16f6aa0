package com.selneria.bean;

import java.io.Serializable;

public class MenuItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public MenuItem() {
    }

    public MenuItem(Integer icon, String title, String key, Boolean expandable) {
        this.icon = icon;
        this.title = title;
        this.key = key;
        this.expandable = expandable;
    }

    /** The separator row between two groups of the menu. */
    public static MenuItem getSepItem() {
        // The empty key is what DataPanelAdapter reads as a separator. Icon 0 is never drawn for
        // it.
        return new MenuItem(0, "", "", false);
    }

    private Integer icon;

    public Integer getIcon() {
        return this.icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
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

    /**
     * This is null when made by the no-argument constructor and not set.
     */
    private Boolean expandable;

    public Boolean getExpandable() {
        return this.expandable;
    }

    public void setExpandable(Boolean expandable) {
        this.expandable = expandable;
    }
}
