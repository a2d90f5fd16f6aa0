package com.selneria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.bean.StationRecord;
import com.selneria.bean.ItemSet;
import com.selneria.util.AppUtils;

import java.util.List;

/**
 * Two-level adapter: each ItemSet is a group and its getEntries list supplies the child rows. The
 * list is held by reference, so changes to it appear only after notifyDataSetChanged.
 */
public class BuddyListAdapter extends BaseExpandableListAdapter {

	LayoutInflater inflater;
	/**
	 * 用于存放分组数据的字段
	 */
	private List<ItemSet> groups;

	public BuddyListAdapter(Context context, List<ItemSet> groups) {
		inflater = LayoutInflater.from(context);
		this.groups = groups;
	}
	
	@Override
	public StationRecord getChild(int groupPosition, int childPosition) {
		// Both positions must be in range; an out-of-range index throws from List.get.
		return  groups.get(groupPosition).getEntries().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are the positions themselves, so an id is unique only within its group.
		return childPosition;
	}

	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		StationRecord child = getChild(groupPosition, childPosition);
		convertView = inflater.inflate(R.layout.buddy_listview_child_item, null);
		
		TextView name = (TextView) convertView.findViewById(R.id.buddy_listview_child_nick);
		name.setText(child.getTitle());
		
		TextView statusText = (TextView) convertView.findViewById(R.id.buddy_listview_child_trends);
		// The state label goes in brackets ahead of the getUnderWrite text.
		statusText.setText("[" + AppUtils.getStatusText(child.getUserStateType(), 0) +"]" + child.getUnderWrite());
		
		ImageView avatar = (ImageView) convertView.findViewById(R.id.buddy_listview_child_avatar);
		avatar.setImageResource(AppUtils.getUserIcon(child.getSex(), child.getUserStateType(),child.getKey()));
		 
		TextView newNum = (TextView) convertView.findViewById(R.id.buddy_listview_child_msg_num);
		// The count text is set even when it is zero; the visibility check below decides whether
		// it shows.
		newNum.setText(""+child.getUnread());
		
		// The badge shows only for a positive unread count; zero or less hides it with GONE, which
		// frees its space.
		if (child.getUnread() > 0){
			newNum.setVisibility(View.VISIBLE);
		}else{
			newNum.setVisibility(View.GONE);
		}
		
		// Only client value 1 sets the mobile icon; other values keep the image the freshly
		// inflated layout provides.
		if(child.getClient() == 1){
			ImageView clientIcon = (ImageView)convertView.findViewById(R.id.buddy_listview_child_client);
			clientIcon.setImageResource(R.drawable.mobile);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getEntries().size();
	}

	@Override
	public ItemSet getGroup(int groupPosition) {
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
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ItemSet group = getGroup(groupPosition);
		convertView = inflater.inflate(R.layout.buddy_listview_group_item, null);
		
		TextView groupName = (TextView) convertView.findViewById(R.id.buddy_listview_group_name);
		groupName.setText(group.getTitle());
		
		TextView nums = (TextView) convertView.findViewById(R.id.buddy_listview_group_num);
		// Online count over total entries, e.g. 3 online out of 10 entries reads "3/10".
		nums.setText(group.getOnLineNum() + "/" + group.getEntries().size());
		
		ImageView image = (ImageView) convertView.findViewById(R.id.buddy_listview_image);
		// Collapsed groups use group_up and expanded ones group_down.
		if(!isExpanded){
			image.setImageResource(R.drawable.group_up);	
		}else{
			image.setImageResource(R.drawable.group_down);
		}
		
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
