/*
 * Keeps one list row's avatar and text views so they need no repeated lookups.
 */
package com.selneria.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class SessionItemHolder {
	public ImageView avatar;
	public TextView  name;
	public TextView  time;
	public TextView  message;
	public TextView 	 more;
}
