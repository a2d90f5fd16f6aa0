/*
 * Holds one node of a tree of titled messages, with ids, a parent id, a sort value and a list of
 * child nodes. Trees are built by adding nodes to a parent's children list; nothing here keeps
 * parentId consistent with that list.
 */
package com.selneria.bean;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	
	private Integer phraseId;
	private String message;
    private Integer parentId;
    private String title;
	private Integer memberId;
	
	public List<TreeNode> getChildren() {
		return children;
	}
	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}
	public Integer getPhraseId() {
		return phraseId;
	}
	public void setPhraseId(Integer phraseId) {
		this.phraseId = phraseId;
	}
	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public Integer getMemberId() {
		return memberId;
	}
	public void setMemberId(Integer memberId) {
		this.memberId = memberId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * Nodes that never call setSort read 1.
	 */
	private int sort = 1;
	/**
	 * Starts as an empty list, so getChildren is non-null unless setChildren(null) is called.
	 * setChildren keeps the caller's list itself rather than a copy.
	 */
	private List<TreeNode> children = new ArrayList<TreeNode>();
}
