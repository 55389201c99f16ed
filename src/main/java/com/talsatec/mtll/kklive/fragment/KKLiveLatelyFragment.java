/*
 * Shows the recently entered live rooms as cards. They come from database list 1, the list
 * KKLiveFavoritesActivity saves a room into after login. Each time the page becomes visible, a
 * LatelyLoader thread reads the rooms and posts them to LatelyHandler. The handler dismisses the
 * loading dialog and passes them to showItems, which replaces items and binds or refreshes
 * LatelyAdapter. Tapping a card enters its room; this tab has no edit mode, so every checkbox
 * stays hidden.
 */
package com.talsatec.mtll.kklive.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.kklive.KKLiveRoomItem;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.kklive.KKLiveRepository;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * KK直播-页面
 */
public class KKLiveLatelyFragment extends SuperFragment {

	LayoutInflater inflater;
	/** 下拉刷新组件 **/
	private PullToRefreshView refreshView;
	/** 瀑布流组件 **/
	MultiColumnListView listView;
	/** 数据适配器 **/
	LatelyAdapter adapter;
	/** 异步加载数据任务 **/
	AsyncTask loadTask;
	/** 进度对话框 **/
	LoadingDialog progressDialog;
	/** 对话框构造 **/
	AlertDialog.Builder dialogBuilder;
	/** 判断用户是否可见当前Fragment**/
	boolean visible = false;

	/** 数据 **/
	List items = new ArrayList();
	/** 每列的宽度 **/
	int columnWidth = 0;

	boolean initialized = false;

	/**
	 * The Handler is tied to the looper of the thread that constructs the fragment, which is where
	 * showItems then runs.
	 */
	Handler handler = new LatelyHandler(this);

	/**
	 * 页面可见时以载入的数据替换数据项，首次计算列宽，并绑定或刷新适配器
	 */
	static void showItems(KKLiveLatelyFragment fragment, List list) {
		// Nothing is shown while the page is hidden.
		if (fragment.visible) {
			// The width is computed once. After layout it is half the measured list width minus
			// 10dp; before layout it is half the screen width minus 15dp. For example, a 720 px
			// list at density 2 gives 360 − 20 = 340 px, which getView uses as the cover height.
			if (fragment.columnWidth == 0) {
				if (fragment.listView.getMeasuredWidth() == 0) {
					fragment.columnWidth = fragment.getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2
							- DensityUtil.dip2px(fragment.getActivity(), 15.0F);
				} else {
					fragment.columnWidth = fragment.listView.getMeasuredWidth() / 2
							- DensityUtil.dip2px(fragment.getActivity(), 10.0F);
				}
			}
			// The loaded list replaces the previous items.
			fragment.items.clear();
			fragment.items.addAll(list);
			// The adapter is attached on the first result and only notified afterwards.
			if (fragment.listView.getAdapter() == null) {
				fragment.listView.setAdapter(fragment.adapter);
			} else {
				fragment.adapter.notifyDataSetChanged();
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public final List getRecentRooms() {
		List rooms = null;
		try {
			// Any database error is printed and replaced by an empty list, so the page simply
			// shows no cards.
			rooms = MTApplication.getDatabase().getRooms(1);
		} catch (Exception ex) {
			ex.printStackTrace();
			rooms = new ArrayList();
		}
		return rooms;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.inflater = inflater;

		progressDialog = new LoadingDialog(getActivity());
		progressDialog.setOnDismissListener(new LatelyDismissListener(this));

		View v = inflater.inflate(2130903266, null);

		refreshView = (PullToRefreshView) v.findViewById(R.id.mtll_pull_refresh);
		// Both pulls are disabled, so the list changes only when the page becomes visible again.
		refreshView.disableTopPull();
		refreshView.disableBottomPull();

		listView = (MultiColumnListView) v.findViewById(R.id.mtll_waterfall_livelistview);
		listView.init();
		listView.setOnScrollListener(new LatelyScrollListener(this));

		listView.setOnItemClickListener(new LatelyItemClickListener(this));

		adapter = new LatelyAdapter(this);

		// A load started by setUserVisibleHint before the view existed is dropped by the handler
		// while listView is null. This second load fills the list once the view is built.
		if (visible) {
			new Thread(new LatelyLoader(this)).start();
		}

		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		visible = isVisibleToUser;

		// Every switch to visible starts a new reader thread, so entering a room and coming back
		// shows the updated list.
		if (visible) {
			Thread t = new Thread(new LatelyLoader(this));
			t.start();

		}

		super.setUserVisibleHint(isVisibleToUser);
	}

	/** Cards of the stored rooms, one column wide. */
	static class LatelyAdapter extends BaseAdapter {
		final KKLiveLatelyFragment fragment;

		LatelyAdapter(KKLiveLatelyFragment fragment) {
			this.fragment = fragment;
		}

		public int getCount() {
			return fragment.items.size();
		}

		public Object getItem(int position) {
			return fragment.items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = fragment.inflater.inflate(R.layout.kklive_stored_room_item, null);
			}
			KKLiveRoomItem room = (KKLiveRoomItem) fragment.items.get(position);
			View cover = convertView.findViewById(R.id.kklive_room_cover);
			// Cover height stays at its layout value until a column width has been computed.
			if (fragment.columnWidth > 0) {
				cover.getLayoutParams().height = fragment.columnWidth;
			}
			((TextView) convertView.findViewById(R.id.kklive_room_name)).setText(room.getRoomName());
			// Recent rooms cannot be selected, so the checkbox is hidden on every card, recycled
			// ones included.
			convertView.findViewById(R.id.mtll_checkbox).setVisibility(View.GONE);
			return convertView;
		}
	}

	/** The stored rooms (obj) are shown. */
	static class LatelyHandler extends Handler {
		final KKLiveLatelyFragment fragment;

		LatelyHandler(KKLiveLatelyFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			// A result arriving while the fragment is detached, or before its list view exists, is
			// ignored.
			if (fragment.getActivity() == null || fragment.listView == null) {
				return;
			}
			if (fragment.progressDialog.isShowing()) {
				fragment.progressDialog.dismiss();
			}
			showItems(fragment, (List) msg.obj);
		}
	}

	/** Closing the loading dialog stops waiting for a load still running. */
	static class LatelyDismissListener implements DialogInterface.OnDismissListener {
		final KKLiveLatelyFragment fragment;

		LatelyDismissListener(KKLiveLatelyFragment fragment) {
			this.fragment = fragment;
		}

		public void onDismiss(DialogInterface dialog) {
			// Cancels loadTask only if one is set, then clears the field so a second dismiss does
			// nothing.
			if (fragment.loadTask != null) {
				fragment.loadTask.cancel(true);
				fragment.loadTask = null;
			}
		}
	}

	/** Flinging pauses the picture loading of the cards. */
	static class LatelyScrollListener implements PLA_AbsListView.OnScrollListener {
		final KKLiveLatelyFragment fragment;

		LatelyScrollListener(KKLiveLatelyFragment fragment) {
			this.fragment = fragment;
		}

		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
			// Card picture loading pauses during a fling and resumes in any other scroll state.
			if (scrollState == SCROLL_STATE_FLING) {
				ImageLoader.getInstance().pause();
			} else {
				ImageLoader.getInstance().resume();
			}
		}

		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	/** A card enters its room. */
	static class LatelyItemClickListener implements AdapterView.OnItemClickListener {
		final KKLiveLatelyFragment fragment;

		LatelyItemClickListener(KKLiveLatelyFragment fragment) {
			this.fragment = fragment;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes items directly, so it relies on items matching what the adapter
			// last drew.
			KKLiveRoomItem room = (KKLiveRoomItem) fragment.items.get(position);
			KKLiveRepository.enterRoom(fragment.getActivity(), room);
		}
	}

	/** Reads the stored rooms off the main thread. */
	static class LatelyLoader implements Runnable {
		final KKLiveLatelyFragment fragment;

		LatelyLoader(KKLiveLatelyFragment fragment) {
			this.fragment = fragment;
		}

		public void run() {
			List rooms = fragment.getRecentRooms();
			// The handler ignores the what value of 0 and reads the list from obj.
			fragment.handler.sendMessage(fragment.handler.obtainMessage(0, rooms));
		}
	}
}
