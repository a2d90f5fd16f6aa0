/*
 * Extends ExpandableListView with a pull-down header that triggers a refresh. The header is
 * measured once and hidden with a negative top padding equal to its height, then revealed as the
 * user drags down; onScroll records the first visible position so that a drag only counts at the
 * top. onTouchEvent drives a small state machine of done, pull, release and refreshing, and
 * updateHeaderState redraws the header for each state. Pull handling stays off until
 * setOnRefreshListener is called, and once a refresh starts the caller must call onRefreshComplete
 * to hide the header.
 */
package com.selneria.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.util.AppUtils;

public class RefreshExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener{

	private final static int STATE_RELEASE_TO_REFRESH = 0;
	 private final static int STATE_PULL_TO_REFRESH = 1;
	 private final static int STATE_REFRESHING = 2;
	 private final static int STATE_DONE = 3;
	 private final static int STATE_LOADING_MORE =4;
	 /**
	  * Shares the value 3 with STATE_DONE, so the two cannot be told apart in currentState.
	  */
	 private final static int STATE_IDLE=3;
	  
	 private OnRefreshListener refreshListener;
	 
	 private LayoutInflater inflater;
	 
	 private LinearLayout headView;
	 private ImageView arrowImage;
	 private ProgressBar progressBar;
	 private TextView tipsText;
	 private TextView lastUpdatedText;
	 private int headerWidth;
	 /**
	  * Measured header height; the header is hidden with a top padding of -headerHeight and fully
	  * shown at 0.
	  */
	 private int headerHeight;
	 
	 private int currentState;
	 private RotateAnimation flipAnimation;
	 private RotateAnimation reverseAnimation;
	 
	 private boolean isTracking;
	 /**
	  * Raw y of the point where tracking began; every pull distance below is y minus this value.
	  */
	 private int pullStartY;
	 /**
	  * Stays false until a listener is set, so until then touches pass straight to the list.
	  */
	 private boolean refreshEnabled;
	 
	 private int firstVisibleItem;
	 /**
	  * Set when the arrow has been flipped for release, so that dropping back to pull plays the
	  * reverse rotation instead of simply resetting it.
	  */
	 private boolean pendingReverse;


	 public RefreshExpandableListView(Context context) {
	  super(context);
	  initView(context);
	 }

	 public RefreshExpandableListView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  initView(context);
	 }

	 public RefreshExpandableListView(Context context, AttributeSet attrs, int defStyle) {
	  super(context, attrs, defStyle);
	  initView(context);
	 }
	 
	 /**
	 * Initialize View
	 * @param context
	 */
	private void initView(Context context) {
		inflater = LayoutInflater.from(context);

		headView = (LinearLayout) inflater.inflate(R.layout.head, null);

		arrowImage = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);

		arrowImage.setMinimumWidth(70);
		arrowImage.setMinimumHeight(50);

		progressBar = (ProgressBar) headView
				.findViewById(R.id.head_progressBar);

		tipsText = (TextView) headView.findViewById(R.id.head_tipsTextView);

		lastUpdatedText = (TextView) headView
				.findViewById(R.id.head_lastUpdatedTextView);

		lastUpdatedText.setText("最近更新:" + AppUtils.getDate());

		// The header must be measured before its height is read, since it has not been laid out
		// yet.
		measureView(headView);

		headerHeight = headView.getMeasuredHeight();
		headerWidth = headView.getMeasuredWidth();
		headView.setPadding(0, -1 * headerHeight, 0, 0);
		headView.invalidate();
		addHeaderView(headView, null, false);
		setOnScrollListener(this);

		flipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(250);
		flipAnimation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		currentState = STATE_DONE;
		refreshEnabled = false;
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking starts only when the list is at the top; otherwise the gesture is an
				// ordinary scroll.
				if (this.firstVisibleItem == 0 && !isTracking) {
					isTracking = true;
					pullStartY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				// A refresh in progress ignores the lift; otherwise a pull short of the threshold
				// collapses back, and only a lift in the release state starts a refresh.
				if (currentState == STATE_REFRESHING || currentState  == STATE_LOADING_MORE) {

				} else {
					if (currentState == STATE_PULL_TO_REFRESH) {
						currentState = STATE_DONE;
						updateHeaderState();
					}
					if (currentState == STATE_RELEASE_TO_REFRESH) {
						currentState = STATE_REFRESHING;
						updateHeaderState();
						onRefresh();
					}
				}
				isTracking = false;
				pendingReverse = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int y = (int) event.getY();
				// A drag that began lower in the list can start tracking once the list reaches the
				// top, with the pull measured from that point.
				if (!isTracking && this.firstVisibleItem == 0) {
					isTracking = true;
					pullStartY = y;
				}
				if (currentState != STATE_REFRESHING && isTracking
						&& currentState != STATE_LOADING_MORE) {
					if (currentState == STATE_RELEASE_TO_REFRESH) {
						setSelection(0);
						// Pull distance is divided by 3 in integer arithmetic to damp the drag:
						// with a 60 px header, a 180 px drag gives 60 and reaches release, while
						// 150 px gives 50 and falls back to pull.
						if ((((y - pullStartY)) / 3 < headerHeight )
								&& (y - pullStartY) > 0 ) {
							currentState = STATE_PULL_TO_REFRESH;
							updateHeaderState();
						} else if (y - pullStartY <= 0) {
							currentState = STATE_DONE;
							updateHeaderState();
						}
					}
					if (currentState == STATE_PULL_TO_REFRESH) {
						setSelection(0);
						if ((((y - pullStartY)) / 3) >= headerHeight) {
							currentState = STATE_RELEASE_TO_REFRESH;
							pendingReverse = true;
							updateHeaderState();
						} else if (y - pullStartY <= 0) {
							currentState = STATE_DONE;
							updateHeaderState();
						}
					}
					// The checks run in sequence, so one move can go from done to pull and get its
					// padding set in the same event.
					if (currentState == STATE_DONE) {
						if (y - pullStartY > 0) {
							currentState = STATE_PULL_TO_REFRESH;
							updateHeaderState();
						}
					}

					if (currentState == STATE_PULL_TO_REFRESH) {
						// Padding grows from -headerHeight toward 0: a 90 px drag with a 60 px
						// header gives -60 + 30 = -30, so half the header shows.
						headView.setPadding(0, -1 * headerHeight
								+ (y - pullStartY) / 3, 0, 0);
					}

					if (currentState == STATE_RELEASE_TO_REFRESH) {
						headView.setPadding(0, (y - pullStartY) / 3
								- headerHeight, 0, 0);
					}
				}
				break;
			}
		}
		// The event always reaches the list, so it still scrolls while the header is pulled.
		return super.onTouchEvent(event);
	}
	
	private void updateHeaderState() {
		switch (currentState) {
		case STATE_RELEASE_TO_REFRESH:
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipAnimation);
			tipsText.setText("松开刷新");
			break;

		case STATE_PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(View.VISIBLE);

			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.VISIBLE); // 显示小箭头

			if (pendingReverse) { // 从 释放刷新 转为 下拉刷新
				pendingReverse = false;
				arrowImage.clearAnimation();
				arrowImage.startAnimation(reverseAnimation);
				tipsText.setText("下拉刷新");
			} else {
				tipsText.setText("下拉刷新");
			}
			break;

		case STATE_REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			tipsText.setText("正在刷新...");
			lastUpdatedText.setVisibility(View.VISIBLE);
			break;

		case STATE_DONE:
			headView.setPadding(0, -1 * headerHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImage.clearAnimation();
			arrowImage.setImageResource(R.drawable.arrow_down);
			tipsText.setText("下拉刷新");
			lastUpdatedText.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Must be called after each refresh; until then both the move and the up handling skip the
	 * header, so no new refresh can start.
	 */
	public void onRefreshComplete() {
		currentState = STATE_DONE;
		lastUpdatedText.setText("最近更新:" + AppUtils.getDate());
		updateHeaderState();
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		refreshEnabled = true;
	}

	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	// Measures the header view before layout so its height is known
	private void measureView(View view) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0, layoutParams.width);
		int lpHeight = layoutParams.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec
					.makeMeasureSpec(lpHeight,
							MeasureSpec.EXACTLY);
		} else {
			// Without a fixed height the header is measured with no height limit, giving its
			// natural wrap-content height.
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		view.measure(childWidthSpec, childHeightSpec);
	}
	
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
	}

	 /**
	 * Interface definition for a callback to be invoke when list should be refreshed.
	 */
	 public interface OnRefreshListener {
	  /**
	   * Called once when the user lifts while in the release state; the header keeps showing the
	   * progress bar until onRefreshComplete.
	   */
	  public void onRefresh();
	 }
}
