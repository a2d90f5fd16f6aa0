package com.selneria.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selneria.R;

/**
 * The list inside a PullDownListView (the chat messages, the data and visitor lists):
 * a ListView that owns the "more" footer row (R.layout.pulldown_footer).
 */
public class ChatListView extends ListView {

	public TextView footerText;
	/** whether the footer row is in the list (and "more" may be fetched) */
	public boolean footerVisible = true;
	View footerView;
	View footerLoading;

	public ChatListView(Context context) {
		super(context);
		setCacheColorHint(0);
		footerView = LayoutInflater.from(context).inflate(R.layout.pulldown_footer, null);
		footerText = (TextView) footerView.findViewById(R.id.pulldown_footer_text);
		footerLoading = footerView.findViewById(R.id.pulldown_footer_loading);
		footerText.setText(R.string.app_list_footer_more);
		footerLoading.setVisibility(View.GONE);
		addFooterView(footerView, null, false);
	}

	void showFooter(boolean show) {
		boolean added = getFooterViewsCount() > 0;
		if (show && !added) {
			addFooterView(footerView, null, false);
		} else if (!show && added) {
			removeFooterView(footerView);
		}
		footerVisible = show;
	}

	/** true when the list shows its first row from the top */
	boolean isAtTop() {
		if (getChildCount() == 0) {
			return true;
		}
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
	}
}
