/*
 * Feeds a ListView from a list of KeyValue pairs, one row each: the key goes into the title
 * TextView and the value into the detail TextView. Each row is inflated once, and its two
 * TextViews are cached in a ViewHolder kept as the row's tag, so a recycled convertView skips the
 * findViewById lookups.
 */
package com.selneria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.bean.KeyValue;

import java.util.List;

/** The VIP help page: a title (key) and its explanation (value) on each row. */
public class HelpItemsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's own list, held by reference; getCount, getItem and getView all read it as it is
	 * at call time.
	 */
	private List<KeyValue> items;

	public HelpItemsAdapter(Context context, List<KeyValue> items) {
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
		// The id is only the position, so ids do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so layout params on the layout's root are not applied.
			convertView = inflater.inflate(R.layout.viphelp_items_layout, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.help_title_tv);
			holder.detail = (TextView) convertView.findViewById(R.id.help_detail_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		KeyValue item = items.get(position);
		holder.title.setText(item.getKey());
		holder.detail.setText(item.getValue());
		return convertView;
	}

	static class ViewHolder {
		public TextView title;
		public TextView detail;
	}
}
