package com.selneria.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.bean.TreeNode;
import com.selneria.util.HtmlImageGetter;

import java.util.List;

/** The phrase dialog: the phrase groups, each with its phrases (TreeNode children). */
public class PhraseExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<TreeNode> groups;

	public PhraseExpandableAdapter(Context context, List<TreeNode> groups) {
		this.context = context;
		this.groups = groups;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public TreeNode getChild(int groupPosition, int childPosition) {
		// Every group must have a non-null children list.
		return groups.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions. hasStableIds holds only while groups and children keep their places.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		TreeNode child = getChild(groupPosition, childPosition);
		// A fresh view is inflated on each call, and convertView is never reused.
		convertView = inflater.inflate(R.layout.phrase_listview_child_item, null);
		TextView phrase = (TextView) convertView.findViewById(R.id.phrase_listview_child_nick);
		// a phrase is html and may hold emoticons
		phrase.setText(Html.fromHtml(child.getMessage(), new HtmlImageGetter(context, phrase), null));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChildren().size();
	}

	@Override
	public TreeNode getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TreeNode group = getGroup(groupPosition);
		// This is inflated anew each time, like the child rows.
		convertView = inflater.inflate(R.layout.phrase_listview_group_item, null);
		TextView name = (TextView) convertView.findViewById(R.id.phrase_listview_group_name);
		name.setText(group.getTitle());
		TextView nums = (TextView) convertView.findViewById(R.id.phrase_listview_group_num);
		// The number beside the group name is its child count.
		nums.setText("" + group.getChildren().size());
		ImageView image = (ImageView) convertView.findViewById(R.id.phrase_listview_image);
		// group_down marks an expanded group, and group_up a collapsed one.
		image.setImageResource(isExpanded ? R.drawable.group_down : R.drawable.group_up);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
