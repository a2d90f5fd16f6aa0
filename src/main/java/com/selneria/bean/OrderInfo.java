package com.selneria.bean;

import java.io.Serializable;

/**
 * A row of DataItemsAdapter. A null icon falls back to the data type's icon, and a null more is
 * shown as empty.
 */
public class OrderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    private String subtitle;

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    private String time;

    public String getTime() {
        return this.time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    private String title;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String more;

    public String getMore() {
        return this.more;
    }

    public void setMore(String more) {
        this.more = more;
    }

    private Integer icon;

    public Integer getIcon() {
        return this.icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }
}
