package com.selneria.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of one web visitor row (VisitorAdapter), kept as the row's tag. */
public class DetailViewHolder {
	public ImageView iconImage;
	public TextView labelText;
	public TextView hintText;
	public TextView valueText;
	public TextView subtitleText;
	public TextView titleText;
	public Button firstButton;
	public Button secondButton;
	public Button thirdButton;
}
