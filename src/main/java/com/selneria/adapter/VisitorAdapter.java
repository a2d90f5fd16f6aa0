/*
 * Supplies list rows for a linked list of visitor records, building each row from a layout once
 * and reusing it through a holder kept in the view's tag. The list is held by reference, so remove
 * and any outside change alter what getCount, getItem and getView report. Every bind fills the
 * row's texts and icon from the record at that position. It also wires three buttons that each
 * send a JSON command for that visitor over the application's web socket, then show a toast.
 */
package com.selneria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.R;
import com.selneria.activity.MainApplication;
import com.selneria.bean.DetailRecord;

import java.util.LinkedList;

import org.json.JSONObject;

public class VisitorAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	
	/**
	 * Same list object the caller passed, not a copy.
	 */
	private LinkedList<DetailRecord> visitors;
	
	private Context context;
	
	public VisitorAdapter(Context context, LinkedList<DetailRecord> items){
		this.context = context;
		visitors = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return visitors.size();
	}

	@Override
	public Object getItem(int position) {
		return visitors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id shifts when an earlier item is removed.
		return position;
	}
	
	/**
	 * LinkedList.remove drops the first element equal to the argument and does nothing if none
	 * matches; it does not call notifyDataSetChanged.
	 */
	public void remove(DetailRecord visitor) {
		visitors.remove(visitor);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DetailViewHolder holder;
		// A null convertView means there is no row to reuse, so the layout is inflated and its
		// child views are looked up once and stored in the tag.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.webvisitor_items_layout, null);
			holder = new DetailViewHolder();
			holder.iconImage = (ImageView) convertView.findViewById(R.id.webvisitor_head);
			holder.nameText = (TextView) convertView.findViewById(R.id.webvisitor_name);
			holder.timeText = (TextView) convertView.findViewById(R.id.webvisitor_time);
			holder.urlText = (TextView) convertView.findViewById(R.id.webvisitor_url);
			holder.keywordText = (TextView) convertView.findViewById(R.id.webvisitor_subtitle);
			holder.moreText =(TextView) convertView.findViewById(R.id.webvisitor_more);
			holder.inviteButton = (Button) convertView.findViewById(R.id.btnInvite);
			holder.forceInviteButton = (Button) convertView.findViewById(R.id.btnInviteForce);
			holder.blockButton = (Button) convertView.findViewById(R.id.btnVisitorStop);
			convertView.setTag(holder);

		} else {
			holder = (DetailViewHolder)convertView.getTag();
		}
		
		// LinkedList.get walks from the nearer end, so each lookup costs time proportional to the
		// distance to the position.
		final DetailRecord visitor = visitors.get(position);
		
		// returning visitors get a different icon
		int icon = R.drawable.visitor_new;
		// A count of 1 keeps the first icon; 2 or more selects the other.
		if( visitor.getVisitTimes() > 1 ){
			icon = R.drawable.visitor_old;
		}
		holder.iconImage.setImageResource(icon);
		
		// For 3 visits and address A this shows (3)A.
		holder.nameText.setText("("+visitor.getVisitTimes()+")"+visitor.getAddress());
		
		holder.timeText.setText(visitor.getVisitTime());
		
		String keyword = visitor.getKeyword();
		// A null or empty keyword is swapped for a fixed placeholder before the fixed label is
		// prepended.
		if(keyword == null || "".equals(keyword)){
			keyword = "\u65E0";
		}
		keyword = "\u5173\u952E\u5B57:" + keyword;
		holder.keywordText.setText(keyword);
		
		holder.urlText.setText(visitor.getVisitUrl());
		
		// Four label-value lines are joined by newlines; a null value is shown as the text null
		// through string concatenation.
		holder.moreText.setText("IP:" + visitor.getIp()+ "\n" +
								"\u6765\u6E90:" + visitor.getReferrerUrl()+ "\n" +
								"\u64CD\u4F5C\u7CFB\u7EDF:" + visitor.getPlatform()+ "\n" +
								"\u6D4F\u89C8\u5668:" + visitor.getBrowser());
		
		// Listeners are replaced on every bind so a recycled row acts on the visitor now at its
		// position, which the final local captures.
		holder.inviteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					MainApplication app = 
							(MainApplication)context.getApplicationContext();
					if (!app.getWebSocket().isConnected()) {// nothing is sent without a connection
						Toast.makeText(context, "\u6d88\u606f\u53d1\u9001\u5931\u8d25,\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u6b63\u5e38.", Toast.LENGTH_SHORT).show();
						return;
					}
					String visitorId = visitor.getVisitorId();
					JSONObject json = new JSONObject();
					json.put("method", "manualInvite");
					json.put("visitorId", visitorId);
					// Type 0 here and type 1 in the next listener are the only difference between
					// the two invite commands.
					json.put("type", 0);
					app.getWebSocket().sendTextMessage(json.toString());
				}catch(Exception e){
					
				}
				
				// Shown after a send and also after any exception caught above; only the
				// disconnected return skips it.
				Toast.makeText(context,
						"\u5df2\u7ecf\u5411 " + visitor.getAddress() + " \u53d1\u51fa\u624b\u52a8\u9080\u8bf7.", Toast.LENGTH_SHORT).show();
				
			}
		});
		
		holder.forceInviteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try{
					MainApplication app = 
							(MainApplication)context.getApplicationContext();
					if (!app.getWebSocket().isConnected()) {// nothing is sent without a connection
						Toast.makeText(context, "\u6d88\u606f\u53d1\u9001\u5931\u8d25,\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u6b63\u5e38.", Toast.LENGTH_SHORT).show();
						return;
					}
					String visitorId = visitor.getVisitorId();
					JSONObject json = new JSONObject();
					json.put("method", "manualInvite");
					json.put("visitorId", visitorId);
					json.put("type", 1);
					app.getWebSocket().sendTextMessage(json.toString());
				}catch(Exception e){
					
				}		
				Toast.makeText(context,
						"\u5df2\u7ecf\u5411 " + visitor.getAddress() + " \u53d1\u51fa\u5f3a\u5236\u9080\u8bf7.", Toast.LENGTH_SHORT).show();
				
			}
		});
		
		holder.blockButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try{
					MainApplication app = 
							(MainApplication)context.getApplicationContext();
					if (!app.getWebSocket().isConnected()) {// nothing is sent without a connection
						Toast.makeText(context, "\u6d88\u606f\u53d1\u9001\u5931\u8d25,\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u6b63\u5e38.", Toast.LENGTH_SHORT).show();
						return;
					}
					String visitorId = visitor.getVisitorId();
					JSONObject json = new JSONObject();
					// Unlike the invite commands, this one has no type field.
					json.put("method", "stopVisitor");
					json.put("visitorId", visitorId);
					app.getWebSocket().sendTextMessage(json.toString());
				}catch(Exception e){
					
				}
				Toast.makeText(context,
						"\u5df2\u7ecf\u963b\u6b62\u8bbf\u5ba2 " + visitor.getAddress() + ".", Toast.LENGTH_SHORT).show();
				
			}
		});

		return convertView;
		
	}

}
