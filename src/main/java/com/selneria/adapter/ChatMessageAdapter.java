package com.selneria.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.activity.MainApplication;
import com.selneria.bean.ChatMessage;
import com.selneria.util.HtmlTagHandler;
import com.selneria.util.HtmlImageGetter;
import com.selneria.util.AppUtils;

import java.util.List;

/**
 * Row types are chosen per message in getItemViewType and must stay within 0 to viewTypeCount - 1.
 */
public class ChatMessageAdapter extends BaseAdapter {
	private List<ChatMessage> messages;
	private LayoutInflater inflater;
	private Context context;
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
		int TS_MSG = 2;
	}

	private MediaPlayer mediaPlayer;// made when a voice message plays, released when it ends
	public ChatMessageAdapter(Context context, List<ChatMessage> messages) {
		this.messages = messages;
		inflater = LayoutInflater.from(context);
		this.context=context;
	}

	/**
	 * Must equal the number of distinct values getItemViewType returns, since ListView recycles
	 * views per type.
	 */
	private static final int viewTypeCount = 3;

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public Object getItem(int position) {
		return this.messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A timestamp row (ts 1) takes priority over direction. msgType 1 gives the left layout and
	 * any other value the right. This must agree with the layout getView inflates.
	 */
	public int getItemViewType(int position) {
		ChatMessage entity = messages.get(position);
		int type=IMsgViewType.IMVT_TO_MSG;
		if (entity.getTs()==1) {
			type=IMsgViewType.TS_MSG;
		}else{
			if(entity.getMsgType()==1){
				type=IMsgViewType.IMVT_COM_MSG;
			}
		}
		return type;
	}

	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatMessage entity = messages.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			if (entity.getTs()==1) {
				convertView = inflater.inflate(R.layout.chatting_items_msg_text_ts, null);
				holder = new ViewHolder();
				holder.tsText = (TextView) convertView.findViewById(R.id.tv_ts);
				convertView.setTag(holder);
			}else{
				if(entity.getMsgType()==1){
					convertView = inflater.inflate(R.layout.chatting_items_msg_text_left, null);
				}else{
					convertView = inflater.inflate(R.layout.chatting_items_msg_text_right, null);
				}
				holder = new ViewHolder();
				holder.sendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
				holder.username = (TextView) convertView.findViewById(R.id.tv_username);
				holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				holder.userHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
				holder.msgType=entity.getMsgType();
				convertView.setTag(holder);
			}
		} else {
			// A recycled view comes from the same view type, so its tag holds a matching holder.
			holder = (ViewHolder) convertView.getTag();
		}
		if (entity.getTs()==1) {
			holder.tsText = (TextView) convertView.findViewById(R.id.tv_ts);
			convertView.setTag(holder);
			holder.tsText.setText(entity.getMessage());
		}else{
			holder.sendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			holder.username = (TextView) convertView.findViewById(R.id.tv_username);
			holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			holder.userHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.msgType=entity.getMsgType();
			convertView.setTag(holder);

			// voice messages are stored as "<length>@@<sound file name>"
			if(entity.getMessage().contains(".m4a") && entity.getMessage().split("@@").length > 1){
				String voiceParts [] = entity.getMessage().split("@@");
				holder.content.setText(""+voiceParts[0]+"''");
				holder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
			}else{
				holder.content.setText(Html.fromHtml(entity.getMessage(),new HtmlImageGetter(context, holder.content),new HtmlTagHandler(context)));
				// Clears any voice icon left on a recycled row.
				holder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			
			// Set on every bind so a recycled row plays the entity it now shows.
			holder.content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(entity.getMessage().contains(".m4a") && entity.getMessage().split("@@").length > 1){
						String voiceParts [] = entity.getMessage().split("@@");
						MainApplication app=(MainApplication)context.getApplicationContext();
						playVoice( AppUtils.getSdCardPath()+"/"+context.getPackageName()+"/"+app.getSettings().getEp()+"/sounds/"+voiceParts[1]);
					}
				}
			});
			holder.sendTime.setText(entity.getFormattedDate());
			holder.content.setMovementMethod(LinkMovementMethod.getInstance());
			holder.userHead.setImageResource(entity.getIcon());
			// A name is shown only on incoming messages whose sender id is set and differs from
			// the friend id. Otherwise the field is cleared so a recycled row keeps no old name.
			if(entity.getMsgType()==1 && !(entity.getSenderId()==null||"".equals(entity.getSenderId()) || entity.getSenderId().equals(entity.getFriendId()))) {
				holder.username.setText(entity.getNickname());
			}else
				holder.username.setText("");
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView sendTime;
		public TextView username;
		public TextView content;
		public Integer msgType=0;
		public ImageView userHead;
		public TextView tsText;
	}
	/**
	 * One player is shared, so a playing clip is stopped and reset before the new file loads. On
	 * completion the player is released and nulled, and the next call makes a fresh one. Failures
	 * are only printed.
	 */
	private void playVoice(String filePath) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					mediaPlayer = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
