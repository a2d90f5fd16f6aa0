package com.selneria.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.bean.NamedItem;
import com.selneria.util.AppUtils;

import java.util.LinkedList;

/**
 * Adapter for the recent session list; rows are recycled, with their child views cached in a
 * ViewHolder tag.
 */
public class RecentSessionAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private LinkedList<NamedItem> items;
	
	public LinkedList<NamedItem> getItems() {
		return items;
	}

	public void setItems(LinkedList<NamedItem> items) {
		this.items = items;
	}
	
	public RecentSessionAdapter(Context context, LinkedList<NamedItem> items) {
		
		this.items = items;
		inflater = LayoutInflater.from(context);

	}

	public int getCount() {

		return this.items.size();

	}

	public Object getItem(int position) {

		return this.items.get(position);

	}

	public long getItemId(int position) {

		return position;

	}
	
	/**
	 * Removal matches by equals; the list on screen changes only after notifyDataSetChanged.
	 */
	public void remove(NamedItem session) {
		items.remove(session);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A new row stores its child views in the tag and a recycled row takes them back. Every
		// field must be set on each bind, or old values would show.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.session_items_layout, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.recent_userhead);
			holder.name = (TextView) convertView.findViewById(R.id.recent_name);
			holder.time = (TextView) convertView.findViewById(R.id.recent_time);
			holder.message = (TextView) convertView.findViewById(R.id.recent_msg);
			holder.newNum =(TextView) convertView.findViewById(R.id.recent_new_num);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder)convertView.getTag();
		}


		NamedItem item = items.get(position);
		if( item != null ){
			holder.avatar.setImageResource(item.getIcon());
			holder.name.setText(item.getUserName());
			holder.name.setTextColor(Color.BLACK);
			holder.time.setText(AppUtils.getDateEN(item.getTimestamp()));
			// Type 0 is text rendered as HTML; type 1 and every other value get fixed labels
			// instead of the message body.
			if(item.getMsgType() == 0){
				String message = item.getMsg();
				if( message != null ){
					// images are shown as a placeholder label in the preview
					message = message.replaceAll("<(i|I)(m|M)(g|G)[^>]*>", "[\u56FE\u7247]");
				}
				holder.message.setText(Html.fromHtml(message));
			}else if(item.getMsgType() == 1){
				holder.message.setText("[\u58F0\u97F3]");
			}else{
				holder.message.setText("[\u56FE\u7247]");
			}
			
			if ( item.getMsgNum() > 0 ){
				holder.newNum.setText(""+item.getMsgNum());
				holder.newNum.setTextColor(Color.BLACK);
				holder.newNum.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
				// shift.
				holder.newNum.setVisibility(View.INVISIBLE);
			}
			
		}

		return convertView;
	}
	
	static class ViewHolder {
		public ImageView avatar;
		public TextView  name;
		public TextView  time;
		public TextView  message;
		public TextView 	 newNum;
	}

}
