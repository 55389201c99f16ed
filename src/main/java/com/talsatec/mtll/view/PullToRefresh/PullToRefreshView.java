/*
 * Wraps one scrolling child (AdapterView, ScrollView or MultiColumnListView) between a header and
 * a footer and turns a drag past either edge into a refresh or load-more request. The header is
 * the first child and the footer the last; all content moves by changing the header's top margin,
 * which rests at -headerHeight so the header sits hidden above. onInterceptTouchEvent checks the
 * child's scroll position, takes a vertical drag that starts at an edge and records pullDirection.
 * onTouchEvent then moves the margin and switches labels and arrow, and on release calls onRefresh
 * or onLoad. No new pull starts until resetHeader or resetFooter clears the refreshing state.
 */
package com.talsatec.mtll.view.PullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talsatec.mtll.view.Waterfall.MultiColumnListView;

public class PullToRefreshView extends LinearLayout {
	/** Told when a pull at the bottom is released past the footer: load the next page. */
	public interface InitTask {
		void onLoad();
	}

	/** Told when a pull at the top is released past the header: reload. */
	public interface BackClickListener {
		void onRefresh();
	}

	/** Told of each vertical finger move of more than 10 px, with its distance. */
	public interface DoneTask {
		void onMove(int distance);
	}

	private View headerView;
	private View footerView;

	/**
	 * Measured heights, read before the first layout; headerHeight is also the header's hidden
	 * resting offset.
	 */
	private int footerHeight;
	private int headerHeight;

	private AdapterView adapterView;
	private ScrollView scrollView;

	private InitTask loadListener;
	private BackClickListener refreshListener;
	private DoneTask pullListener;

	private ImageView headerArrow;
	private ImageView footerArrow;
	private TextView headerHint;
	private TextView headerText;
	private TextView footerText;

	/**
	 * Raw screen Y: set on down in onInterceptTouchEvent and advanced on each move in
	 * onTouchEvent.
	 */
	private int lastTouchY;

	private static final int HEADER_STATE_PULL_DOWN = 2;
	private static final int HEADER_STATE_RELEASE_TO_REFRESH = 3;
	private static final int HEADER_STATE_REFRESHING = 4;
	/**
	 * Starts at 0, which matches no state constant, so a fresh view counts as not refreshing.
	 */
	private int headerState;

	private static final int FOOTER_STATE_PULL_DOWN = 2;
	private static final int FOOTER_STATE_RELEASE_TO_REFRESH = 3;
	private static final int FOOTER_STATE_REFRESHING = 4;
	private int footerState;

	private static final int PULL_TO_TOP = 1;
	private static final int PULL_TO_BOTTOM = 0;
	/**
	 * Which edge the current drag pulls; set when onInterceptTouchEvent takes a gesture and kept
	 * until the next one is taken.
	 */
	private int pullDirection;

	private ProgressBar headerProgress;
	private ProgressBar footerProgress;
	private RotateAnimation rotateUp;
	private RotateAnimation rotateDown;
	private MultiColumnListView multiColumnListView;

	private LayoutInflater inflater;

	/**
	 * Turning a side off only stops the margin moving there; the intercept test still takes the
	 * gesture at that edge.
	 */
	private boolean topPullEnabled = true;
	private boolean bottomPullEnabled = true;

	private boolean touchLocked;

	public PullToRefreshView(Context context) {
		super(context);
		initViews();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * 初始化headerView
	 */

	private void initViews() {
		topPullEnabled = true;
		bottomPullEnabled = true;
		// Arrow turns from 0 to -180 degrees in 250 ms; fill-after keeps it at the final angle
		// until the animation is cleared.
		rotateUp = new RotateAnimation(0F, -180F, 1, 0.5F, 1, 0.5F);
		rotateUp.setInterpolator(new LinearInterpolator());
		rotateUp.setDuration(250L);
		rotateUp.setFillAfter(true);
		rotateDown = new RotateAnimation(-180F, 0F, 1, 0.5F, 1, 0.5F);
		rotateDown.setInterpolator(new LinearInterpolator());
		rotateDown.setDuration(250L);
		rotateDown.setFillAfter(true);
		inflater = LayoutInflater.from(getContext());
		// Added in the constructor, ahead of children inflated from XML, so the header is the
		// first child.
		headerView = (View) inflater.inflate(2130903238, this, false);
		headerArrow = (ImageView) headerView
				.findViewById(com.talsatec.mtll.R.id.refresh_header_arrow);
		headerText = (TextView) headerView
				.findViewById(com.talsatec.mtll.R.id.refresh_header_text);
		headerHint = (TextView) headerView
				.findViewById(com.talsatec.mtll.R.id.refresh_header_hint);
		headerProgress = (ProgressBar) headerView
				.findViewById(com.talsatec.mtll.R.id.refresh_header_progress);
		// Measured now because its height must be known to hide it before the first layout pass.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
				-1, headerHeight);
		// A negative top margin equal to its height hides the header above the top edge.
		layoutParams.topMargin = -headerHeight;
		addView(headerView, layoutParams);
	}

	/**
	 * 设置智能的滚动距离，使header和footer可以慢慢的展现出来
	 */
	private int moveHeaderBy(int moveY) {
		android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) headerView
				.getLayoutParams();
		// Only 30% of the finger's move reaches the margin, so the content trails the finger; the
		// int cast truncates toward zero. Example: margin -100 and a move of +5 give -98.5, stored
		// as -98.
		float newTopMargin = (float) layoutParams.topMargin
				+ (float) moveY * 0.3f;
		// During a bottom pull, once the margin is back at the resting -headerHeight, a downward
		// move is ignored.
		if (moveY > 0 && pullDirection == PULL_TO_BOTTOM
				&& Math.abs(layoutParams.topMargin) <= headerHeight) {
			return layoutParams.topMargin;
		}
		// Likewise during a top pull, an upward move is ignored once the header is fully hidden
		// again.
		if (moveY < 0 && pullDirection == PULL_TO_TOP
				&& Math.abs(layoutParams.topMargin) >= headerHeight) {
			return layoutParams.topMargin;
		} else {
			layoutParams.topMargin = (int) newTopMargin;
			headerView.setLayoutParams(layoutParams);
			invalidate();
			return layoutParams.topMargin;
		}
	}

	/**
	 * 找到包含的可滚动子View
	 */
	private void findScrollableChildren() {
		int childCount = getChildCount();
		// Header, at least one content view and the footer make three children; fewer means there
		// is no content.
		if (childCount < 3) {
			throw new IllegalArgumentException(
					"this layout must contain 3 child views,and AdapterView or ScrollView must in the second position!");
		}
		// The last child is the footer, so the loop stops before it; if several children match one
		// type, the later one wins.
		for (int i = 0; i < childCount - 1; i++) {
			View child = getChildAt(i);
			if (child instanceof AdapterView) {
				adapterView = (AdapterView) child;
			}
			if (child instanceof ScrollView) {
				scrollView = (ScrollView) child;
			}
			if (child instanceof MultiColumnListView) {
				multiColumnListView = (MultiColumnListView) child;
			}
		}
		if (adapterView == null && scrollView == null
				&& multiColumnListView == null) {
			throw new IllegalArgumentException(
					"must contain a AdapterView or ScrollView in this layout!");
		}
	}

	/**
	 * Measures a view before layout so getMeasuredHeight can be read; a positive params height is
	 * used as given, otherwise the child is measured against a zero height spec.
	 */
	private static void measureView(View child) {
		android.view.ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new android.view.ViewGroup.LayoutParams(-1, -2);
		}
		int childWidthSpec = getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					0x40000000);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, 0);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Shows the header in its refreshing look and calls onRefresh; used on release past the header
	 * and callable directly to refresh without a pull.
	 */
	public final void startRefresh() {
		headerState = HEADER_STATE_REFRESHING;
		// Margin 0 shows the whole header; the REFRESHING state makes onInterceptTouchEvent refuse
		// new pulls until resetHeader runs.
		setHeaderTopMargin(0);
		headerArrow.setVisibility(View.GONE);
		headerArrow.clearAnimation();
		headerArrow.setImageDrawable(null);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText(com.talsatec.mtll.R.string.pulltorefresh_header_refreshing_label);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public final void setLoadListener(InitTask loadListener) {
		this.loadListener = loadListener;
	}

	public final void setRefreshListener(BackClickListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public final void setPullListener(DoneTask pullListener) {
		this.pullListener = pullListener;
	}

	public final void setHeaderHint(CharSequence headerHintText) {
		// Null hides the hint line; any other text shows it.
		if (headerHintText != null) {
			headerHint.setVisibility(View.VISIBLE);
			headerHint.setText(headerHintText);
			return;
		} else {
			headerHint.setVisibility(View.GONE);
			return;
		}
	}

	/**
	 * 刷新完毕过后，需要调用此方法来重新设置header
	 */
	public final void resetHeader() {
		// Hides the header and restores its arrow and pull label; must follow each refresh or no
		// later pull starts.
		setHeaderTopMargin(-headerHeight);
		headerArrow.setVisibility(View.VISIBLE);
		headerArrow
				.setImageResource(com.talsatec.mtll.R.drawable.default_ptr_rotate);
		headerText
				.setText(com.talsatec.mtll.R.string.pulltorefresh_header_pull_label);
		headerProgress.setVisibility(View.GONE);
		headerState = HEADER_STATE_PULL_DOWN;
	}

	public final void resetFooter() {
		// The footer is hidden through the header margin, not the footer itself: returning it to
		// -headerHeight brings the content back down.
		setHeaderTopMargin(-headerHeight);
		footerArrow.setVisibility(View.VISIBLE);
		footerArrow
				.setImageResource(2130838236);
		footerText
				.setText(com.talsatec.mtll.R.string.pulltorefresh_footer_pull_label);
		footerProgress.setVisibility(View.GONE);
		footerState = FOOTER_STATE_PULL_DOWN;
	}

	public final void enableTopPull() {
		topPullEnabled = true;
	}

	public final void disableTopPull() {
		topPullEnabled = false;
	}

	public final void disableBottomPull() {
		bottomPullEnabled = false;
	}

	public final void enableBottomPull() {
		bottomPullEnabled = true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Inflated here, after the XML children exist, so addView puts the footer last.
		footerView = (View) inflater.inflate(2130903237, this, false);
		footerArrow = (ImageView) footerView
				.findViewById(com.talsatec.mtll.R.id.pull_to_load_image);
		footerText = (TextView) footerView
				.findViewById(com.talsatec.mtll.R.id.pull_to_load_text);
		footerProgress = (ProgressBar) footerView
				.findViewById(com.talsatec.mtll.R.id.pull_to_load_progress);
		measureView(footerView);
		footerHeight = footerView.getMeasuredHeight();
		android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
				-1, footerHeight);
		addView(footerView, layoutParams);
		// Needs the footer in place, since the scan skips the last child.
		findScrollableChildren();
	}

	private void setHeaderTopMargin(int headerTopMargin) {
		android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) headerView
				.getLayoutParams();
		layoutParams.topMargin = headerTopMargin;
		headerView.setLayoutParams(layoutParams);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean shouldIntercept = false;
		int distanceMove = 0;
		int currentY = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			break;

		case MotionEvent.ACTION_DOWN: {
			lastTouchY = currentY;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// Measured from the point recorded on down, not from the previous move.
			distanceMove = currentY - this.lastTouchY;
			// Listeners hear each move beyond 10 px even while a refresh runs, since this comes
			// before the refreshing test.
			if (pullListener != null && Math.abs(distanceMove) > 10) {
				pullListener.onMove(distanceMove);
			}
			// No pull starts while either side is refreshing; the child keeps the touches.
			if (headerState == HEADER_STATE_REFRESHING
					|| footerState == FOOTER_STATE_REFRESHING) {
				return false;
			}

			if (adapterView != null) {
				View childView;
				if (distanceMove > 0) {
					childView = adapterView.getChildAt(0);
					// An empty list has no first child and counts as being at the top.
					if (childView == null) {
						shouldIntercept = true;
						pullDirection = PULL_TO_TOP;
						return shouldIntercept;
					}
					int top = childView.getTop();
					if (top == 0 && adapterView.getFirstVisiblePosition() == 0) {
						shouldIntercept = true;
						pullDirection = PULL_TO_TOP;
						return shouldIntercept;
					}
					int verticalScrollbarWidth = adapterView
							.getVerticalScrollbarWidth();
					int paddingTop = adapterView.getPaddingTop();
					// Also at the top when the first row's top lies within scrollbar width plus
					// top padding. Example: top 10, width 4, padding 8 gives -2, so the drag is
					// taken.
					if (adapterView.getFirstVisiblePosition() == 0) {
						if (top >= 0
								&& top - verticalScrollbarWidth - paddingTop <= 0) {
							pullDirection = PULL_TO_TOP;
							shouldIntercept = true;
							return shouldIntercept;
						}
					}
				} else if (distanceMove < 0) {
					childView = adapterView.getChildAt(adapterView
							.getChildCount() - 1);
					// An empty list never starts a bottom pull.
					if (childView == null) {
						return false;
					}
					// At the bottom when the last row ends within this layout's height and is the
					// adapter's last item.
					if (childView.getBottom() <= getHeight()
							&& adapterView.getLastVisiblePosition() == adapterView
									.getCount() - 1) {
						shouldIntercept = true;
						pullDirection = PULL_TO_BOTTOM;
						return shouldIntercept;
					}
				}
			}
			if (scrollView != null) {
				View childView = scrollView.getChildAt(0);
				// Top when not scrolled; bottom when the content height fits within this layout's
				// height plus scrollY. Example: content 1500, height 800, scrollY 700 gives 1500
				// <= 1500.
				if (distanceMove > 0 && scrollView.getScrollY() == 0) {
					pullDirection = PULL_TO_TOP;
					shouldIntercept = true;
					return shouldIntercept;
				} else if (distanceMove < 0
						&& childView.getMeasuredHeight() <= getHeight()
								+ scrollView.getScrollY()) {
					pullDirection = PULL_TO_BOTTOM;
					shouldIntercept = true;
					return shouldIntercept;
				}
			}
			// The top test here also requires the first visible position to be 0, as in the AdapterView case.
			if (multiColumnListView != null) {
				if (distanceMove > 0) {
					View childView = multiColumnListView.getChildAt(0);
					if (childView == null) {
						shouldIntercept = true;
						pullDirection = PULL_TO_TOP;
						return shouldIntercept;
					}
					int top = childView.getTop();
					if (top == 0 && multiColumnListView.getFirstVisiblePosition() == 0) {
						shouldIntercept = true;
						pullDirection = PULL_TO_TOP;
						return shouldIntercept;
					}
					int verticalScrollbarWidth = multiColumnListView
							.getVerticalScrollbarWidth();
					int paddingTop = multiColumnListView.getPaddingTop();
					if (top >= 0 && multiColumnListView.getFirstVisiblePosition() == 0
							&& top - verticalScrollbarWidth - paddingTop <= 0) {
						pullDirection = PULL_TO_TOP;
						shouldIntercept = true;
						return shouldIntercept;
					}
				} else if (distanceMove < 0) {
					View childView = multiColumnListView
							.getChildAt(multiColumnListView.getChildCount() - 1);
					if (childView == null) {
						return false;
					}
					if (childView.getBottom() <= getHeight()
							&& multiColumnListView.getLastVisiblePosition() == multiColumnListView
									.getCount() - 1) {
						shouldIntercept = true;
						pullDirection = PULL_TO_BOTTOM;
						return shouldIntercept;
					}
				}
			}

			break;
		}
		}
		// Up, down and moves that match no edge leave the gesture with the child.
		return shouldIntercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (touchLocked) {
			return true;
		}
		int currentY = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			// lastTouchY is advanced after each handled move, so the header follows per-event
			// steps rather than the total drag.
			int distanceMove = currentY - lastTouchY;
			if (pullDirection == PULL_TO_TOP && topPullEnabled) {
				int moveXY = moveHeaderBy(distanceMove);
				// A margin of 0 or more means the header is fully out; the label and arrow switch
				// once, on entering the release state.
				if (moveXY >= 0 && headerState != HEADER_STATE_RELEASE_TO_REFRESH) {
					headerText
							.setText(com.talsatec.mtll.R.string.pulltorefresh_header_release_label);
					headerHint.setVisibility(View.VISIBLE);
					headerArrow.clearAnimation();
					headerArrow.startAnimation(rotateUp);
					headerState = HEADER_STATE_RELEASE_TO_REFRESH;
				} else if (moveXY < 0 && moveXY > -headerHeight) {
					headerArrow.clearAnimation();
					headerArrow.startAnimation(rotateUp);
					headerText
							.setText(com.talsatec.mtll.R.string.pulltorefresh_header_pull_label);
					headerState = HEADER_STATE_PULL_DOWN;
				}
			} else if (pullDirection == PULL_TO_BOTTOM && bottomPullEnabled) {
				int moveXY = moveHeaderBy(distanceMove);
				// The footer is fully out once the margin has gone headerHeight + footerHeight
				// below zero. Example: header 100 and footer 80 need a margin of -180 or lower.
				if (Math.abs(moveXY) >= headerHeight + footerHeight
						&& footerState != FOOTER_STATE_RELEASE_TO_REFRESH) {
					footerText
							.setText(com.talsatec.mtll.R.string.pulltorefresh_footer_release_label);
					footerArrow.clearAnimation();
					footerArrow.startAnimation(rotateUp);
					footerState = FOOTER_STATE_RELEASE_TO_REFRESH;
				} else if (Math.abs(moveXY) < headerHeight + footerHeight) {
					footerArrow.clearAnimation();
					footerArrow.startAnimation(rotateUp);
					footerText
							.setText(com.talsatec.mtll.R.string.pulltorefresh_footer_pull_label);
					footerState = FOOTER_STATE_PULL_DOWN;
				}
			}
			lastTouchY = currentY;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			android.widget.LinearLayout.LayoutParams headerLayoutParams = (android.widget.LinearLayout.LayoutParams) headerView
					.getLayoutParams();
			int headerTopMargin = headerLayoutParams.topMargin;
			if (pullDirection == PULL_TO_TOP && topPullEnabled) {
				// Released with the header fully out starts the refresh; otherwise the header
				// snaps back hidden.
				if (headerTopMargin >= 0) {
					startRefresh();
				} else {
					setHeaderTopMargin(-headerHeight);
				}
			} else if (pullDirection == PULL_TO_BOTTOM && bottomPullEnabled) {
				// Past the footer: pin the margin so the footer stays shown, mark it refreshing
				// and ask for the next page; resetFooter undoes this.
				if (Math.abs(headerTopMargin) >= headerHeight + footerHeight) {
					footerState = FOOTER_STATE_REFRESHING;
					setHeaderTopMargin(-(headerHeight + footerHeight));
					footerArrow.setVisibility(View.GONE);
					footerArrow.clearAnimation();
					footerArrow.setImageDrawable(null);
					footerProgress.setVisibility(View.VISIBLE);
					footerText
							.setText(com.talsatec.mtll.R.string.pulltorefresh_footer_refreshing_label);
					if (loadListener != null) {
						loadListener.onLoad();
					}
				} else {
					// Released short of the footer, the content snaps back.
					setHeaderTopMargin(-headerHeight);
				}
			}
			break;
		}
		}
		// Whichever branch ran, the return value comes from LinearLayout's own handling.
		return super.onTouchEvent(ev);
	}
}
