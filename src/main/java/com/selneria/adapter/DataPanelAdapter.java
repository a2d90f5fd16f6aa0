package com.selneria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.bean.MenuItem;

import java.util.LinkedList;

/** The data tab's menu: an icon and a title on each row; MenuItem.getSepItem() rows are separators. */
public class DataPanelAdapter extends BaseAdapter {

	/**
	 * View type ids must lie in 0 to getViewTypeCount() - 1.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEP = 1;

	private LayoutInflater inflater;
	private LinkedList<MenuItem> items;

	public DataPanelAdapter(Context context, LinkedList<MenuItem> items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		String key = items.get(position).getKey();
		// A null or empty key marks a separator, which is what MenuItem.getSepItem() produces.
		return (key == null || "".equals(key)) ? TYPE_SEP : TYPE_ITEM;
	}

	// a separator can't be tapped
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each row, so separators can't be
		// tapped.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The ListView only hands back a convertView of the same view type. A separator view
		// therefore never reaches the holder cast below.
		if (getItemViewType(position) == TYPE_SEP) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.data_panel_sep_items_layout, null);
			}
			return convertView;
		}
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.data_panel_items_layout, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.data_icon);
			holder.title = (TextView) convertView.findViewById(R.id.data_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MenuItem item = items.get(position);
		holder.icon.setImageResource(item.getIcon());
		holder.title.setText(item.getTitle());
		return convertView;
	}

	static class ViewHolder {
		public ImageView icon;
		public TextView title;
	}
}
