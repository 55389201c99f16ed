/*
 * A ListView with a pull-down header that asks for older messages. The header is measured once and
 * hidden by a negative top padding equal to its height; onTouchEvent reveals it as the finger
 * drags down from the first item. A drag moves state from done to pull-to-refresh to
 * release-to-refresh. Lifting the finger in release-to-refresh enters refreshing and calls
 * RefreshListener.onRefresh. updateHeader redraws the arrow, spinner and text for each state.
 * Refresh stays off until setRefreshListener is called, and the header stays open until resetState
 * is called.
 */
package com.talsatec.mtll.activity.stress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.R;

/**
 * 能够下拉刷新的listView
 * 
 */
@SuppressLint("InflateParams")
public class RTPullListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * 正在刷新
	 */
	private static final int STATE_REFRESHING = 2;

	/**
	 * 完成
	 */
	private static final int STATE_DONE = 3;

	/**
	 * 下拉刷新
	 */
	private static final int STATE_PULL_TO_REFRESH = 1;

	/**
	 * 松开刷新
	 */
	private static final int STATE_RELEASE_TO_REFRESH = 0;

	/**
	 * 正在加载
	 */
	private static final int STATE_LOADING = 4;

	/**
	 * 填充器
	 */
	private LayoutInflater inflater;

	/**
	 * 头布局
	 */
	private LinearLayout headerLayout;

	/**
	 * 箭头显示
	 */
	private ImageView arrowImage;

	/**
	 * 进度条
	 */
	private ProgressBar progressBar;

	/**
	 * 提示文字
	 */
	private TextView tipText;

	/**
	 * 指针向上动画
	 */
	private RotateAnimation flipUpAnimation;

	/**
	 * 指针向下动画
	 */
	private RotateAnimation flipDownAnimation;

	/**
	 * 拉动上一次的坐标
	 */
	private int downY;

	/**
	 * 是否正在拉动中
	 */
	private boolean pulling;

	/**
	 * 状态
	 */
	private int state;

	/**
	 * 头部高度
	 */
	private int headerHeight;

	/**
	 * 第一个可见项的位置
	 */
	private int firstVisible;

	/**
	 * 箭头是否已翻转
	 */
	private boolean flipped;

	/**
	 * 是否启用刷新
	 */
	private boolean refreshEnabled;

	/**
	 * 刷新监听器
	 */
	private RefreshListener refreshListener;

	/**
	 * 为假时滚动到第一项会强制回到顶部
	 */
	private boolean selectionFixed;

	/**
	 * 有效可是数量
	 */
	private int visibleCount;

	/**
	 * 最后一个view
	 */
	private int lastVisible;

	public RTPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 初始化头部
		initHeader(context);
	}

	public RTPullListView(Context context) {
		super(context);
		// 初始化头部
		initHeader(context);
	}

	/**
	 * 初始化头部
	 */
	private void initHeader(Context context) {
		// 创建填充器对象
		inflater = LayoutInflater.from(context);
		// 获取头部对象
		headerLayout = (LinearLayout) inflater.inflate(R.layout.comment_loading_header, null);

		// 获取箭头指示
		arrowImage = (ImageView) headerLayout.findViewById(R.id.comment_loading_header_arrow_image);
		// 获取进度条
		progressBar = (ProgressBar) headerLayout
				.findViewById(R.id.comment_loading_header_progress);
		// 获取提示文字控件
		tipText = (TextView) headerLayout.findViewById(R.id.comment_loading_header_textview);

		// 测量头部控件
		View header = headerLayout;

		/**
		 * 测量view的高度
		 */
		// 获取布局参数
		ViewGroup.LayoutParams params = header.getLayoutParams();
		// 若布局参数为空
		if (params == null) {
			// 设置为默认参数
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// 获取宽度设置
		int keyWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);

		// 获取布局参数的高度设置
		int heightSpec = params.height;
		int keyHeightSpec;

		// The header has not been laid out yet, so it is measured by hand. Its width comes from
		// its layout params with no parent size. Its height is measured exactly when the params
		// give a positive height; otherwise it is unspecified, so the header takes its natural
		// height.
		if (heightSpec > 0) {
			// 按指定高度精确测量
			keyHeightSpec = MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.EXACTLY);
		} else {
			// 不限定高度
			keyHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		// 测量控件
		header.measure(keyWidthSpec, keyHeightSpec);

		// 获取高度
		headerHeight = headerLayout.getMeasuredHeight();

		// 隐藏头部
		headerLayout.setPadding(0, -1 * headerHeight, 0, 0);
		// 使view无效
		headerLayout.invalidate();
		// 添加头部控件
		addHeaderView(headerLayout, null, false);

		// 设置滚动监听
		setOnScrollListener(this);

		/**
		 * 设置动画关系
		 */
		// 旋转半圈
		flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// 不停顿的动画
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		// 持续时间
		flipUpAnimation.setDuration(250);
		// 保持当前旋转状态
		flipUpAnimation.setFillAfter(true);

		// 旋转半圈
		flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// 不停顿的动画
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		// 持续时间
		flipDownAnimation.setDuration(200);
		// 保持当前旋转状态
		flipDownAnimation.setFillAfter(true);

		// 初始过程认为已经完成了
		state = STATE_DONE;
		// 禁用刷新
		refreshEnabled = false;

		// 修复列表
		selectionFixed = true;
	}

	/**
	 * 更新头部显示
	 */
	private void updateHeader() {
		// 根据当前状态，改变头部样式
		switch (state) {

		// 下拉到一半，放手则加载更多
		case STATE_RELEASE_TO_REFRESH:
			// 设置箭头图片可见
			arrowImage.setVisibility(View.VISIBLE);
			// 进度条不可见
			progressBar.setVisibility(View.GONE);
			// 设置提示文字可见
			tipText.setVisibility(View.VISIBLE);
			// 并且清空动画
			arrowImage.clearAnimation();
			// 之前是下拉状态，现在要改变为放手对应的图标
			arrowImage.startAnimation(flipUpAnimation);
			// 设置提示文字信息
			tipText.setText("松开获取历史消息");
			// 记录系统log信息
			Log.v("RTPullListView", "当前状态，松开刷新");
			break;

		// 放手在加载，不允许下拉
		case STATE_REFRESHING:
			// 恢复头布局
			headerLayout.setPadding(0, 0, 0, 0);
			// 进度条可见
			progressBar.setVisibility(View.VISIBLE);
			// 并且清空动画
			arrowImage.clearAnimation();
			// 箭头图标不可见
			arrowImage.setVisibility(View.GONE);
			// 设置提示为正在加载文字
			tipText.setText("正在获取消息...");
			Log.v("RTPullListView", "当前状态,正在刷新...");
			break;

		// 加载完成了
		case STATE_DONE:
			// 隐藏头部
			headerLayout.setPadding(0, -1 * headerHeight, 0, 0);
			// 隐藏加载进度条
			progressBar.setVisibility(View.GONE);
			// 并且清空动画
			arrowImage.clearAnimation();
			// 显示箭头图标
			arrowImage.setImageResource(R.drawable.fresh_pull_down);
			// 设置提示文字信息
			tipText.setText("pull_to_refresh");
			// 记录系统log信息
			Log.v("RTPullListView", "当前状态，done");
			break;

		// 下拉到一半
		case STATE_PULL_TO_REFRESH:
			// 进度条隐藏
			progressBar.setVisibility(View.GONE);
			// 提示文字显示
			tipText.setVisibility(View.VISIBLE);
			// 且清空动画
			arrowImage.clearAnimation();
			// 显示箭头图标
			arrowImage.setVisibility(View.VISIBLE);
			// 如果是从释放到下拉，显示下拉图标
			if (flipped) {
				// 设置翻转态为假
				flipped = false;
				// 清空动画
				arrowImage.clearAnimation();
				// 显示向下的图标
				arrowImage.startAnimation(flipDownAnimation);
				// 设置文字信息
				tipText.setText("下拉获取历史消息");
			} else {
				// Coming from done, the arrow already points down, so only the text is set.
				tipText.setText("下拉获取历史消息");
			}
			break;
		}
	}

	/**
	 * 禁用刷新
	 */
	public final void disableRefresh() {
		this.refreshEnabled = false;
	}

	public final void setBaseAdapter(BaseAdapter adapter) {
		// The header was added in the constructor, before any adapter, as older ListView versions
		// require.
		super.setAdapter(adapter);
	}

	/**
	 * 设置刷新事件
	 */
	public final void setRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
		// Setting a listener is what turns pulling on. disableRefresh turns pulling off again but
		// keeps the listener, which still receives onTouch.
		refreshEnabled = true;
	}

	/**
	 * 加载完毕后，更新界面
	 */
	public final void resetState() {
		// Called by the owner when a refresh has finished. Done hides the header again and resets
		// the arrow, and new pulls are accepted.
		state = STATE_DONE;
		updateHeader();
		invalidateViews();
	}

	/**
	 * 滚动响应事件
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// 第一个可见view
		this.firstVisible = firstVisibleItem;
		// 保存最后一个view显示
		lastVisible = firstVisibleItem + visibleItemCount - 1;
		// 设置可见数量
		this.visibleCount = visibleItemCount;

		// Position 0 is the header, so firstVisible 1 means the header has just scrolled out.
		// After a drag was pushed back above its start point (selectionFixed false), the list
		// snaps back to the header row.
		if (this.firstVisible == 1 && !selectionFixed) {
			// 强制让第一个view显示
			setSelection(0);
		}
	}

	/**
	 * 滚动功能变化处理
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// 监听列表触碰动作
		if (event.getAction() == MotionEvent.ACTION_DOWN && refreshListener != null) {
			// onTouch runs on every press, even while refresh is disabled.
			refreshListener.onTouch();
		}
		// 如果可以下拉刷新
		if (refreshEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 如果第一项可见
				if (firstVisible == 0 && !pulling) {
					// 设置修复样式完成
					selectionFixed = true;

					// A pull starts on press only when the header row is the first visible item.
					// downY is the reference for all later drag distances.
					pulling = true;
					downY = (int) event.getY();
					Log.v("RTPullListView", "在down时候记录当前位置‘");
				}
				break;

			case MotionEvent.ACTION_UP:
				if (state != STATE_REFRESHING && state != STATE_LOADING) {
					// 记录当前状态
					int currentState = state;

					// 如果当前状态，直接跳到done状态
					if (state == STATE_PULL_TO_REFRESH) {
						// Lifting the finger before the drag reached release distance only closes
						// the header; no refresh happens.
						state = STATE_DONE;
						updateHeader();
						Log.v("RTPullListView", "由下拉刷新状态，到done状态");
					}

					// 释放状态转换到加载状态
					if (state == STATE_RELEASE_TO_REFRESH) {
						// While refreshing, further move and up events cannot change the state
						// until resetState is called.
						state = STATE_REFRESHING;
						updateHeader();

						if (refreshListener != null) {
							refreshListener.onRefresh();
						}
						Log.v("RTPullListView", "由松开刷新状态，到done状态");
					}
				}
				pulling = false;
				flipped = false;
				break;

			case MotionEvent.ACTION_MOVE:
				int newY = (int) event.getY();
				// A drag that began lower in the list starts a pull once the list reaches the top,
				// and the current point becomes the reference.
				if (!pulling && firstVisible == 0) {
					Log.v("RTPullListView", "在move时候记录下位置");
					pulling = true;
					downY = newY;
				}

				if (state != STATE_REFRESHING && pulling && state != STATE_LOADING) {

					// 正常跳转至释放
					if (state == STATE_RELEASE_TO_REFRESH) {
						setSelection(0);
						// The drag counts at one third of its length.
						int move = (newY - downY) / 3;
						// 下拉到头部
						if (move < headerHeight && newY - downY > 0) {
							state = STATE_PULL_TO_REFRESH;
							updateHeader();
							Log.v("RTPullListView", "由松开刷新状态转变到下拉刷新状态");
						}
						else if (newY - downY <= 0) {
							state = STATE_DONE;
							updateHeader();
							Log.v("RTPullListView", "由松开刷新状态转变到done状态");
						}
					}

					// 表明是下拉刷新状态
					if (state == STATE_PULL_TO_REFRESH) {
						setSelection(0);
						// Example with a 60 px header: a 150 px drag gives 50, so the state stays
						// pull-to-refresh; a 180 px drag gives 60, so it switches to
						// release-to-refresh and sets flipped, and the arrow turns back if the
						// drag later shrinks.
						int move = (newY - downY) / 3;
						// 下拉到头
						if (move >= headerHeight) {
							// 那么当前状态为
							state = STATE_RELEASE_TO_REFRESH;
							flipped = true;
							updateHeader();
							Log.v("RTPullListView", "由done或者下拉刷新状态转变到松开刷新");
						}
						// 上推屏幕顶部
						else if (newY - downY <= 0) {
							state = STATE_DONE;
							updateHeader();
							// Pushing back above the start point leaves selectionFixed false, so
							// onScroll snaps the list to the header row when that row scrolls
							// away.
							selectionFixed = false;
							Log.v("RTPullListView", "由DOne或者下拉刷新状态转变到done状态");
						}
					}

					// 表明是done状态转变到下拉刷新
					if (state == STATE_DONE) {
						// The checks run in order, so a single move event can go from done to
						// pull-to-refresh and still get its padding set below.
						if (newY - downY > 0) {
							state = STATE_PULL_TO_REFRESH;
							updateHeader();
						}
					}

					/**
					 * 设置刷新的能看到的区域
					 */
					if (state == STATE_PULL_TO_REFRESH) {
						// The header's top padding follows the drag. With a 60 px header and a 90
						// px drag it is -60 + 30 = -30, so the header is half shown.
						int move = -1 * headerHeight + (newY - downY) / 3;
						headerLayout.setPadding(0, move, 0, 0);
					}
					if (state == STATE_RELEASE_TO_REFRESH) {
						// In release-to-refresh the padding keeps growing past 0: a 240 px drag
						// gives 80 - 60 = 20 px of space above the header.
						int move = (newY - downY) / 3 - headerHeight;
						headerLayout.setPadding(0, move, 0, 0);
					}
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 刷新监听器：松开下拉头部时 onRefresh（获取更早的消息，完成后调 resetState），按下列表时 onTouch
	 */
	public interface RefreshListener {
		void onRefresh();

		/**
		 * Empty by default, so a listener only has to implement onRefresh.
		 */
		default void onTouch() {
		}
	}
}
