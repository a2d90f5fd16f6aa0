package com.selneria.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This starts as an empty list, but setEntries can replace it with null.
     */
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

    /**
     * Totals are boxed and stay null until set.
     */
    private Integer totalNum;

    public Integer getTotalNum() {
        return this.totalNum;
    }

    public void setTotalNum(Integer totalNum) {
        this.totalNum = totalNum;
    }

    private Integer onLineNum;

    public Integer getOnLineNum() {
        return this.onLineNum;
    }

    public void setOnLineNum(Integer onLineNum) {
        this.onLineNum = onLineNum;
    }

    /**
     * This stays null until set, like the other Integer fields.
     */
    private Integer expIf;

    public Integer getExpIf() {
        return this.expIf;
    }

    public void setExpIf(Integer expIf) {
        this.expIf = expIf;
    }

    private Integer id;

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * This is null unless set.
     */
    private Integer pageSize;

    public Integer getPageSize() {
        return this.pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
