/*
 * Builds a clickable, focusable compound view by inflating a layout into this RelativeLayout and
 * keeping references to the image and text children found in it, which callers reach through the
 * getters.
 */
package com.selneria.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selneria.R;

public class ImageTextButton extends RelativeLayout  {

	private ImageView		image;
	private TextView		text;
	
	public ImageView getImage() {
		return image;
	}
	public void setImage(ImageView image) {
		this.image = image;
	}
	public TextView getText() {
		return text;
	}
	public void setText(TextView text) {
		this.text = text;
	}
	
	public ImageTextButton (Context context) {
		this(context, null);
	}
	
	public ImageTextButton (Context context, AttributeSet attr) {
		super(context, attr);
		// Passing this with true attaches the inflated children here, so the findViewById calls
		// that follow can find them.
		LayoutInflater.from(context).inflate(R.layout.img_text_bt, this,true);
		this.image = (ImageView) findViewById(R.id.imgview);
		this.text = (TextView) findViewById(R.id.textview);
		setClickable(true);
		setFocusable(true);
	}
	
}
