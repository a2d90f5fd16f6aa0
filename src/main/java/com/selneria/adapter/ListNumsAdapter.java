/*
 * Feeds a ListView from a linked list of NamePair, one row each, with the name in the left
 * TextView and the value in the right one. setItems swaps the whole backing list, and getView
 * reuses recycled rows through the ViewHolder kept in each row's tag.
 */
package com.selneria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.bean.NamePair;

import java.util.LinkedList;

/** Today's statistics: a name and its number on each row. */
public class ListNumsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private LinkedList<NamePair> items;

	public ListNumsAdapter(Context context, LinkedList<NamePair> items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Only replaces the reference and notifies no observers, so the new rows show after
	 * notifyDataSetChanged is called on this adapter.
	 */
	public void setItems(LinkedList<NamePair> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_nums_items_layout, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.list_nums_title);
			holder.value = (TextView) convertView.findViewById(R.id.list_nums_right_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// get on a LinkedList walks from the nearer end, so each row's lookup costs time linear in
		// its position.
		NamePair item = items.get(position);
		holder.name.setText(item.getName());
		holder.value.setText(item.getValue());
		return convertView;
	}

	static class ViewHolder {
		public TextView name;
		public TextView value;
	}
}
