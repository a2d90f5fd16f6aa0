/*
 * Wraps a ChatListView under a header view and drives both from touch and scroll events. A
 * downward drag made while the list is at its top is taken from the list and grows the header to
 * half the finger's travel. On release it either starts a refresh through
 * OnPullDownListener.onRefresh or collapses; the owner ends the refresh with RefreshComplete. A
 * footer tap, or a scroll near the end when auto fetch is on, calls onMore once, until
 * notifyDidMore clears fetchingMore. The state field, set only by setState, decides the header's
 * look and blocks new pulls while refreshing.
 */
package com.selneria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.util.AppUtils;

/**
 * Pull down to refresh, and fetch more at the end of the list: a vertical LinearLayout
 * holding a header (R.layout.pull_down_head), shown while pulling or refreshing,
 * and a ChatListView whose footer row fetches more when tapped or scrolled to.
 */
public class PullDownListView extends LinearLayout implements AbsListView.OnScrollListener {

	/**
	 * DONE hides the header, the two pull states show the arrow and follow the finger, and
	 * REFRESHING shows the progress bar at natural height until RefreshComplete.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private OnPullDownListener pullDownListener;
	private ChatListView listView;
	private View headView;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private TextView tipsText;
	private TextView lastUpdatedText;
	/**
	 * Measured once, unconstrained, in initView; a halved pull of at least this many pixels arms
	 * release-to-refresh.
	 */
	private int headerHeight;
	/**
	 * Minimum downward travel before a move counts as a pull, so taps and small jitters still
	 * reach the list.
	 */
	private int touchSlop;

	private int state = STATE_DONE;
	private boolean headerEnabled = true;
	/**
	 * Set once a drag is taken as a pull; from then on the moves come to onTouchEvent and the list
	 * does not scroll.
	 */
	private boolean pulling = false;
	private float downY;

	private boolean autoFetchMore = false;
	/**
	 * Example: with 20 rows and index 3, the fetch fires once the visible rows reach position 17
	 * (zero-based), since first + visible must be at least 18.
	 */
	private int autoFetchIndex = 1;
	/**
	 * Stops onMore from being asked again while a fetch runs; only notifyDidMore clears it.
	 */
	private boolean fetchingMore = false;
	private int scrollState = SCROLL_STATE_IDLE;

	public PullDownListView(Context context) {
		super(context);
		initView(context);
	}

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headView = LayoutInflater.from(context).inflate(R.layout.pull_down_head, this, false);
		arrowImage = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsText = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedText = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		lastUpdatedText.setText(context.getString(R.string.app_list_header_refresh_last_update) + AppUtils.getDate());
		// Measured with unspecified specs so the natural height is known before any layout pass.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headView.getMeasuredHeight();
		headView.setVisibility(View.GONE);
		addView(headView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		listView = new ChatListView(context);
		listView.setOnScrollListener(this);
		listView.footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchMore();
			}
		});
		// Height 0 with weight 1 makes the list fill what the header leaves, so a growing header
		// pushes the list down.
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		pullDownListener = listener;
	}

	public ChatListView getListView() {
		return listView;
	}

	/** fetch more by itself when the user scrolls to within index rows of the end */
	public void enableAutoFetchMore(boolean enable, int index) {
		autoFetchMore = enable;
		autoFetchIndex = index;
	}

	public void setShowFooter() {
		listView.showFooter(true);
	}

	public void setHideFooter() {
		listView.showFooter(false);
	}

	public void setShowHeader() {
		headerEnabled = true;
	}

	public void setHideHeader() {
		headerEnabled = false;
		// A running refresh keeps its header until RefreshComplete.
		if (state != STATE_REFRESHING) {
			setState(STATE_DONE);
		}
	}

	/** the refresh asked by onRefresh is done */
	public void RefreshComplete() {
		// Unless this is called after onRefresh, state stays REFRESHING and canPull refuses every
		// later pull.
		lastUpdatedText.setText(getContext().getString(R.string.app_list_header_refresh_last_update) + AppUtils.getDate());
		setState(STATE_DONE);
	}

	/** the fetch asked by onMore (or the first load) is done */
	public void notifyDidMore() {
		fetchingMore = false;
		listView.footerLoading.setVisibility(View.GONE);
		listView.footerText.setText(R.string.app_list_footer_more);
	}

	private void fetchMore() {
		// No fetch while one runs, while the footer row is removed, or with no listener to ask.
		if (fetchingMore || !listView.footerVisible || pullDownListener == null) {
			return;
		}
		fetchingMore = true;
		listView.footerLoading.setVisibility(View.VISIBLE);
		listView.footerText.setText(R.string.app_list_footer_loading);
		pullDownListener.onMore();
	}

	private boolean canPull() {
		return headerEnabled && pullDownListener != null && state != STATE_REFRESHING && listView.isAtTop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false leaves this down event to the list.
			downY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture from the list, which gets
			// ACTION_CANCEL.
			if (canPull() && ev.getY() - downY > touchSlop) {
				pulling = true;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the down event; returning true keeps the following moves
			// coming here.
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && canPull() && ev.getY() - downY > touchSlop) {
				pulling = true;
			}
			if (pulling) {
				// Halving makes the header lag the finger: a 200 px drag shows 100 px of header.
				pullTo((int) (ev.getY() - downY) / 2);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				// Only a pull released past headerHeight refreshes; a shorter one just collapses.
				if (state == STATE_RELEASE_TO_REFRESH) {
					setState(STATE_REFRESHING);
					pullDownListener.onRefresh();
				} else {
					setState(STATE_DONE);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	// shows as much of the header as the finger has pulled
	private void pullTo(int distance) {
		if (distance <= 0) {
			setState(STATE_DONE);
			return;
		}
		// Example: with headerHeight 120, a distance of 80 shows the down arrow and 130 the up
		// arrow; the header height then follows the distance.
		setState(distance >= headerHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
		ViewGroup.LayoutParams lp = headView.getLayoutParams();
		lp.height = distance;
		headView.setLayoutParams(lp);
	}

	private void setState(int newState) {
		// The pull states leave the height to pullTo; DONE and REFRESHING reset it to
		// WRAP_CONTENT, the natural height.
		state = newState;
		ViewGroup.LayoutParams lp = headView.getLayoutParams();
		switch (newState) {
		case STATE_DONE:
			headView.setVisibility(View.GONE);
			lp.height = LayoutParams.WRAP_CONTENT;
			headView.setLayoutParams(lp);
			break;
		case STATE_PULL_TO_REFRESH:
		case STATE_RELEASE_TO_REFRESH:
			headView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImage.setVisibility(View.VISIBLE);
			arrowImage.setImageResource(newState == STATE_PULL_TO_REFRESH ? R.drawable.arrow_down : R.drawable.arrow_up);
			tipsText.setText(newState == STATE_PULL_TO_REFRESH ? R.string.app_list_header_refresh_down
					: R.string.app_list_header_refresh_up);
			break;
		case STATE_REFRESHING:
			headView.setVisibility(View.VISIBLE);
			lp.height = LayoutParams.WRAP_CONTENT;
			headView.setLayoutParams(lp);
			arrowImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsText.setText(R.string.app_list_header_refreshing);
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// only a scroll by the user fetches more, not a layout pass over a short list
		if (autoFetchMore && scrollState != SCROLL_STATE_IDLE
				&& firstVisibleItem + visibleItemCount >= totalItemCount - autoFetchIndex + 1) {
			fetchMore();
		}
	}

	/**
	 * onRefresh follows a released pull and onMore a footer tap or auto fetch; each is answered by
	 * RefreshComplete or notifyDidMore.
	 */
	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}
}
