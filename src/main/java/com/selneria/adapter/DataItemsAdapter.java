package com.selneria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.activity.MainApplication;
import com.selneria.bean.OrderInfo;

import java.util.LinkedList;

/**
 * The rows of DataViewActivity's lists: title, time, content (collapsed to 3 lines)
 * and a hidden footer with the detail that a tap unfolds. The row's tag is its SessionItemHolder.
 */
public class DataItemsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private LinkedList<OrderInfo> items;
	private MainApplication app;

	public DataItemsAdapter(Context context, LinkedList<OrderInfo> items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
		app = (MainApplication) context.getApplicationContext();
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
		// The holder and the row setup are made only when a row is inflated. A reused row keeps
		// its own holder and whatever footer state it had.
		SessionItemHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.data_items_layout, null);
			holder = new SessionItemHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.data_items_icon);
			holder.name = (TextView) convertView.findViewById(R.id.data_items_title);
			holder.time = (TextView) convertView.findViewById(R.id.data_items_time);
			holder.message = (TextView) convertView.findViewById(R.id.data_items_subtitle);
			holder.more = (TextView) convertView.findViewById(R.id.data_items_more);
			// Long content is cut to three lines in the list.
			holder.message.setMaxLines(3);
			convertView.findViewById(R.id.dataItemfooter).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (SessionItemHolder) convertView.getTag();
		}
		OrderInfo item = items.get(position);
		Integer icon = item.getIcon();
		// An item's own icon wins. Otherwise every row shows the icon of the data type being
		// viewed.
		holder.avatar.setImageResource(icon != null ? icon : getTypeIcon(app.getDataType()));
		holder.name.setText(item.getTitle());
		holder.time.setText(item.getTime());
		holder.message.setText(item.getSubtitle());
		// A null value is shown as empty text, so a reused row never keeps the previous item's
		// detail.
		holder.more.setText(item.getMore() == null ? "" : item.getMore());
		return convertView;
	}

	// the icon of the data menu entry the list belongs to (an online agent's row carries its own)
	private static int getTypeIcon(String type) {
		if ("leaveword".equals(type)) {
			return R.drawable.data_message;
		} else if ("customer".equals(type)) {
			return R.drawable.data_information;
		} else if ("viewVisitor".equals(type)) {
			return R.drawable.data_browse;
		} else if ("askVisitor".equals(type)) {
			return R.drawable.data_consulting;
		} else if ("keyword".equals(type)) {
			return R.drawable.data_key;
		} else if ("activeVisitor".equals(type)) {
			return R.drawable.data_talking;
		}
		// Any other type, null included, gets this icon.
		return R.drawable.data_seating;
	}
}
