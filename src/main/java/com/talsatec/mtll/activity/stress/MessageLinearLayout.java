/*
 * Detects a downward drag on the contained list while the list is already at its top, and turns
 * that drag into a load request. onInterceptTouchEvent decides when the drag belongs to this
 * layout and marks pullState. onTouchEvent then switches state to loading, and after 200 ms
 * BackClickListener shows the header and calls the DoneTask. state stays loading, and further
 * pulls are ignored, until hideHeader is called, so the listener must call it when its load ends.
 */
package com.talsatec.mtll.activity.stress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.talsatec.mtll.R;

/**
 * 实现下拉刷新的布局
 * 
 */
public class MessageLinearLayout extends LinearLayout {

	/**
	 * 下拉获取更多
	 */
	private static final int STATE_PULL = 1;

	/**
	 * 完成
	 */
	private static final int STATE_DONE = 2;

	/**
	 * 正在获取
	 */
	private static final int STATE_LOADING = 4;

	/**
	 * 用于填充布局
	 */
	private LayoutInflater inflater;

	/**
	 * 头部控件实例
	 */
	View headerView;

	/**
	 * 内容显示控件ListView或GridView
	 */
	private AbsListView listView;

	/**
	 * 手指按下时的y坐标
	 */
	private int touchStartY;

	/**
	 * 是否执行了滑动动作
	 */
	private int pullState;

	/**
	 * 当前操作的状态
	 */
	private int state;

	/**
	 * 是否启用下拉刷新
	 */
	private boolean loadEnabled = true;

	/**
	 * 加载事件监听器
	 */
	DoneTask loadListener;

	/**
	 * 触摸事件监听
	 */
	private TouchListener touchListener;

	public MessageLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MessageLinearLayout(Context context) {
		super(context);
		initView();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// 启用加载
		loadEnabled = true;

		// 创建填充器
		inflater = LayoutInflater.from(getContext());
		// 填充头部
		headerView = inflater.inflate(R.layout.comment_loading, null);
		// 增加头部
		addView(headerView, 0);
		// 隐藏头部
		headerView.setVisibility(GONE);
	}

	/**
	 * 隐藏头部
	 */
	public final void hideHeader() {
		// 状态设置成完成
		state = STATE_DONE;
		// 不显示头部
		headerView.setVisibility(GONE);
	}

	/**
	 * 设置加载监听器
	 */
	public final void setLoadListener(DoneTask loadListener) {
		this.loadListener = loadListener;
	}

	/**
	 * 设置触摸监听器
	 */
	public final void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	/**
	 * 启用刷新
	 */
	public final void enableLoad() {
		loadEnabled = true;
	}

	/**
	 * 禁用刷新
	 */
	public final void disableLoad() {
		loadEnabled = false;
	}

	/**
	 * 获取核心视图
	 * 
	 * @see android.view.ViewGroup#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Runs after the XML children have been added. The last AbsListView child found becomes
		// the list, and the header added in the constructor stays at index 0, above it.
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child instanceof AbsListView) {
				listView = (AbsListView) child;
			}
		}
	}

	/**
	 * 是否禁止传递触摸事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean disallowDispatch = false;

		// Requested on every event, so that parent views do not take over the gesture while this
		// layout decides.
		getParent().requestDisallowInterceptTouchEvent(true);

		int rawY = (int) ev.getRawY();

		switch (ev.getAction()) {
		// 在按下手指时记录开始触摸事件的y坐标
		case MotionEvent.ACTION_DOWN:
			// 记录坐标
			touchStartY = rawY;

			if (touchListener != null) {
				touchListener.onTouchDown();
			}

			break;

		// 在移动手指时，判断触摸事件的目标，并且记录已经触摸的距离
		case MotionEvent.ACTION_MOVE:
			// 如果当前状态不是加载，并且列表存在
			if (state != STATE_LOADING && listView != null) {
				// 判断移动距离
				int moveY = rawY - touchStartY;
				// 如果当前状态不是加载，并且移动的距离大于零，说明应当执行滚动操作
				if (moveY > 0) {
					// The list's vertical scrollbar width and top padding act as a tolerance. For
					// example, with the first item at position 0, a top of 8, a scrollbar width of
					// 4 and a padding of 4, 8-4-4 = 0 counts as being at the top, so the drag is
					// intercepted.
					int touchSlop = listView.getVerticalScrollbarWidth();
					int padding = listView.getPaddingTop();
					// 获取第一个显示的子项对象
					View firstChild = listView.getChildAt(0);
					// 如果是空数据，直接拦截
					if (firstChild == null) {
						// An empty list has no children, so any downward drag counts as a pull.
						disallowDispatch = true;
					} else {
						// 否则根据子项位置判断是否执行刷新
						int top = firstChild.getTop();
						if (listView.getFirstVisiblePosition() == 0 && top == 0) {
							disallowDispatch = true;
						} else if (listView.getFirstVisiblePosition() == 0 && top >= 0
								&& top - touchSlop - padding <= 0) {
							disallowDispatch = true;
						}
					}
				}
			}

			if (disallowDispatch) {
				pullState = STATE_PULL;
				// Returning true takes over the rest of the gesture, so the following MOVE events
				// arrive in onTouchEvent.
				return true;
			}

			break;

		case MotionEvent.ACTION_UP:

			break;
		}

		// DOWN and UP are never intercepted, so the list still receives taps and ordinary scrolls.
		return false;
	}

	/**
	 * 处理触摸事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int rawY = (int) event.getRawY();

		switch (event.getAction()) {

		// 在移动手指时，判断触摸事件的目标，并且记录已经触摸的距离
		case MotionEvent.ACTION_MOVE:

			// loadEnabled is checked here, not while intercepting, so with loading disabled a pull
			// is still taken from the list but triggers nothing.
			if (pullState == STATE_PULL && loadEnabled) {

				if (state != STATE_LOADING) {
					// 设置为加载状态
					state = STATE_LOADING;
					// 过一会再执行加载操作
					postDelayed(new BackClickListener(this), 200);
				}
			}

			// The start point follows the finger on every move.
			touchStartY = rawY;

			break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * 加载监听器：下拉到头时获取更早的消息，完成后调 hideHeader
	 */
	public interface DoneTask {
		void onLoad();
	}

	/**
	 * 触摸监听器：手指按下
	 */
	public interface TouchListener {
		void onTouchDown();
	}

	/**
	 * 显示头部并通知加载监听器
	 */
	static class BackClickListener implements Runnable {
		final MessageLinearLayout layout;

		BackClickListener(MessageLinearLayout layout) {
			this.layout = layout;
		}

		public void run() {
			layout.headerView.setVisibility(VISIBLE);
			if (layout.loadListener != null) {
				layout.loadListener.onLoad();
			} else {
				// Without a listener, the header is hidden again at once. This also sets state
				// back to done, so later pulls still work.
				layout.hideHeader();
			}
		}
	}
}
