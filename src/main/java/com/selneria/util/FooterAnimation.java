/*
 * Slides a footer view open or shut over 300 ms by changing its bottom margin. The constructor
 * reads the view's visibility to choose the direction, measures the view if it has no laid-out
 * height, sets the starting margin and makes the view visible. applyTransformation then moves the
 * margin each frame; at the end it hides a closing view and resets the margin to 0.
 */
package com.selneria.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 列表项底部操作栏的展开/收起动画:
 * 隐藏的底栏从下边距 -高度 滑出到 0,显示的底栏滑回 -高度 后隐藏
 */
public class FooterAnimation extends Animation {
	private View footer;
	private ViewGroup.MarginLayoutParams layoutParams;
	private int marginStart;
	private int marginEnd;
	private boolean hideAfter;
	private boolean ended = false;

	public FooterAnimation(View footer) {
		setDuration(300);
		this.footer = footer;
		// A visible footer closes; an invisible or gone one opens.
		hideAfter = footer.getVisibility() == View.VISIBLE;
		// Without MarginLayoutParams nothing slides: the view shows at once, or hides at the end.
		if (footer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			layoutParams = (ViewGroup.MarginLayoutParams) footer.getLayoutParams();
			int height = footer.getHeight();
			// A gone view reports height 0, so it is measured unconstrained to learn how far to
			// slide.
			if (height == 0) {
				footer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				height = footer.getMeasuredHeight();
			}
			// Example: height 60 opens from margin -60 to 0, or closes from 0 to -60.
			marginStart = hideAfter ? 0 : -height;
			marginEnd = hideAfter ? -height : 0;
			layoutParams.bottomMargin = marginStart;
		}
		footer.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			if (layoutParams != null) {
				layoutParams.bottomMargin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
				footer.requestLayout();
			}
		} else if (!ended) {
			// The flag makes the last step run once, even if the final frame is applied again.
			ended = true;
			if (hideAfter) {
				footer.setVisibility(View.GONE);
			}
			if (layoutParams != null) {
				// 隐藏后复位,下次展开重新计算高度
				layoutParams.bottomMargin = 0;
				footer.requestLayout();
			}
		}
	}
}
