package com.selneria.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<StationRecord> entries = new ArrayList<StationRecord>();

    public List<StationRecord> getEntries() {
        return this.entries;
    }

    public void setEntries(List<StationRecord> entries) {
        this.entries = entries;
    }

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

    private Integer visible;

    public Integer getVisible() {
        return this.visible;
    }

    public void setVisible(Integer visible) {
        this.visible = visible;
    }

    private Integer flag;

    public Integer getFlag() {
        return this.flag;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    private Integer offset;

    public Integer getOffset() {
        return this.offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    private Integer total;

    public Integer getTotal() {
        return this.total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    private Integer pageSize;

    public Integer getPageSize() {
        return this.pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
