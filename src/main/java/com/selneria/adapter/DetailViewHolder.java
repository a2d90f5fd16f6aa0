package com.selneria.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of one web visitor row (VisitorAdapter), kept as the row's tag. */
public class DetailViewHolder {
	/**
	 * These are set once when a row is inflated. A reused row reads them instead of calling
	 * findViewById again.
	 */
	public ImageView iconImage;
	public TextView nameText;
	public TextView timeText;
	public TextView urlText;
	public TextView keywordText;
	public TextView moreText;
	public Button inviteButton;
	public Button forceInviteButton;
	public Button blockButton;
}
