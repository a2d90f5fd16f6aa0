/*
 * Draws a pill-shaped toggle and keeps its on/off state in one field. A tap reaches performClick,
 * which flips the state through setChecked, then passes the new state to the listener. setChecked
 * redraws only when the value really changes, and onDraw paints the track green or grey with the
 * white knob at the right or left end.
 */
package com.selneria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch for the setting rows: a tap toggles it and tells the listener.
 * setChecked only sets the state (it does not call the listener).
 */
public class SwitchButton extends View {

	private boolean checked = false;
	private OnCheckedChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwitchButton(Context context) {
		super(context);
		setClickable(true);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			invalidate();
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		setChecked(!checked);
		if (listener != null) {
			listener.checkedChange(checked);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Asks for 52 by 30 dp, e.g. 104 by 60 px at density 2, but resolveSize lets an exact or
		// smaller parent spec win.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		paint.setColor(checked ? Color.rgb(76, 175, 80) : Color.rgb(200, 200, 200));
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(Color.WHITE);
		// The knob's radius is r - 2, leaving a 2 px rim of track around it; its center sits r
		// from the chosen end.
		canvas.drawCircle(checked ? w - r : r, r, r - 2, paint);
	}

	public interface OnCheckedChangeListener {
		void checkedChange(boolean checked);
	}
}
