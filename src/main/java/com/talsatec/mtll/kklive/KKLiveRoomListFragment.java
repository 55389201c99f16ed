/*
 * Live room list page. Becoming visible, a pull at the top, or a tap on the empty hint or the
 * footer each start a worker thread (CropTimeoutRunnable) that calls loadRooms and posts the
 * result to refreshHandler. On the handler's thread the header time is updated and showRooms fixes
 * the column width once, replaces rooms and shows the list or the empty hint. SaveMosaicTask draws
 * one card per room, a tap enters the room, and the footer appears when the list is scrolled to
 * its end. A pull at the bottom fetches nothing and only resets the footer.
 */
package com.talsatec.mtll.kklive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class KKLiveRoomListFragment extends SuperFragment {
	PullToRefreshView refreshView;
	LinearLayout footerLayout;
	/**
	 * Formats the header hint time as month-day hour:minute.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	MultiColumnListView listView;
	TextView emptyView;
	SaveMosaicTask listAdapter;
	/**
	 * Raw list of KKLiveRoomItem, read by the adapter and the click listener and replaced only in
	 * showRooms.
	 */
	List rooms = new ArrayList<>();
	int pageIndex = 0;
	/**
	 * Computed by the first showRooms while visible and kept afterwards; 0 means not yet known,
	 * and the adapter then leaves the cover height alone.
	 */
	int columnWidth = 0;
	/**
	 * While false, showRooms ignores loaded results, so a fetch that finishes after the page is
	 * hidden changes nothing.
	 */
	boolean isVisibleToUser = false;

	/**
	 * Handlers made without a Looper argument bind to the looper of the thread that constructs the
	 * fragment, and their messages are handled there.
	 */
	Handler refreshHandler = new RefreshHandler(KKLiveRoomListFragment.this);
	Handler loadHandler = new LoadHandler(KKLiveRoomListFragment.this);

	// Appends loaded rooms and shows the list, or the empty hint when there are none
	static void showRooms(KKLiveRoomListFragment fragment, List list) {
		if (fragment.isVisibleToUser) {
			// Half the width minus a margin. For example, unmeasured on a 720 px screen at density
			// 2 gives 720 / 2 − 30 = 330, and a measured 700 px list gives 700 / 2 − 20 = 330.
			if (fragment.columnWidth == 0) {
				if (fragment.listView.getMeasuredWidth() == 0) {
					fragment.columnWidth = fragment.getActivity().getWindowManager()
							.getDefaultDisplay().getWidth() / 2
							- DensityUtil.dip2px(fragment.getActivity(), 15.0F);
				} else {
					fragment.columnWidth = fragment.listView.getMeasuredWidth() / 2
							- DensityUtil.dip2px(fragment.getActivity(), 10.0F);
				}
			}
			// Replaces the current rooms on the main thread and tells the adapter.
			fragment.rooms.clear();
			fragment.rooms.addAll(list);
			fragment.listAdapter.notifyDataSetChanged();
			if (fragment.rooms.size() > 0) {
				fragment.refreshView.resetHeader();
				fragment.emptyView.setVisibility(View.GONE);
				// The adapter is set again each time rooms are present.
				fragment.listView.setAdapter(fragment.listAdapter);
			} else {
				fragment.refreshView.resetHeader();
				fragment.emptyView.setVisibility(View.VISIBLE);
				// With no network the toast explains the empty list; with a network only the hint
				// shows.
				if (!DensityUtil.isNetworkAvailable(fragment.getActivity())) {
					Toast.makeText(fragment.getActivity(), 2131296432,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The flag is stored before the fetch starts so showRooms sees it; each switch to visible
		// starts a new fetch.
		this.isVisibleToUser = isVisibleToUser;
		if (isVisibleToUser) {
			new Thread(new CropTimeoutRunnable(this)).start();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Name under which SuperFragment reports this page's start and end.
		pageName = "ResourceMainFragment";
		View view = inflater.inflate(R.layout.material_main_fragment, null);
		refreshView = (PullToRefreshView) view.findViewById(R.id.refresh_view);
		refreshView.disableBottomPull();
		refreshView.setRefreshListener(new BackClickListener(this));
		refreshView.setPullListener(new PlatformListener(this));
		refreshView.setHeaderHint("更新于："
				+ dateFormat.format(System.currentTimeMillis()));
		refreshView.setLoadListener(new LoadListener(this));
		listView = (MultiColumnListView) view
				.findViewById(R.id.material_listview);
		listView.init();
		listView.setOnScrollListener(new CropCancelListener(this));
		listView.setOnItemClickListener(new CropConfirmListener(this));

		listAdapter = new SaveMosaicTask(this);
		emptyView = (TextView) view.findViewById(R.id.empty_list_hint);
		emptyView.setOnClickListener(new CropLoadCallback(this));
		footerLayout = (LinearLayout) view.findViewById(R.id.footer_layout);
		footerLayout.setOnClickListener(new FooterClickListener(this));
		return view;
	}

	/**
	 * Restarts paging at 1 and fetches the rooms; showRooms replaces the shown ones. If fetching fails, an empty list is
	 * returned, so showRooms shows the empty hint.
	 */
	public final List loadRooms() {
		List rooms = new ArrayList<>();
		try {
			pageIndex = 0;
			pageIndex++;
			// Runs on CropTimeoutRunnable's worker thread, so the blocking fetch stays off the
			// handler's thread.
			rooms = KKLiveRepository.fetchList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rooms;
	}

	/** Cards of the rooms, one column wide. */
	static class SaveMosaicTask extends BaseAdapter {
		final KKLiveRoomListFragment fragment;

		SaveMosaicTask(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		public int getCount() {
			return fragment.rooms.size();
		}

		public Object getItem(int position) {
			return fragment.rooms.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.kklive_room_item, null);
			}
			KKLiveRoomItem room = (KKLiveRoomItem) fragment.rooms.get(position);
			View cover = convertView.findViewById(R.id.kklive_room_cover);
			// Convert views are reused, so the height is set on every bind; with columnWidth 330
			// the cover is 330 px tall.
			cover.getLayoutParams().height = fragment.columnWidth > 0 ? fragment.columnWidth : cover.getLayoutParams().height;
			((TextView) convertView.findViewById(R.id.kklive_room_name)).setText(room.getRoomName());
			return convertView;
		}
	}

	/** A fresh room list (obj) replaces the shown one. */
	static class RefreshHandler extends Handler {
		final KKLiveRoomListFragment fragment;

		RefreshHandler(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops results that arrive after the activity is gone or before the view exists.
			if (fragment.getActivity() == null || fragment.listView == null) {
				return;
			}
			fragment.refreshView.setHeaderHint("更新于：" + fragment.dateFormat.format(System.currentTimeMillis()));
			showRooms(fragment, (List) msg.obj);
		}
	}

	/** The bottom pull ended. */
	static class LoadHandler extends Handler {
		final KKLiveRoomListFragment fragment;

		LoadHandler(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			if (fragment.refreshView != null) {
				fragment.refreshView.resetFooter();
			}
		}
	}

	/** Fetches the rooms off the main thread and hands them to the refresh handler. */
	static class CropTimeoutRunnable implements Runnable {
		final KKLiveRoomListFragment fragment;

		CropTimeoutRunnable(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		public void run() {
			List list = fragment.loadRooms();
			// The list travels as the message's obj; the handler does not check what.
			fragment.refreshHandler.sendMessage(fragment.refreshHandler.obtainMessage(0, list));
		}
	}

	/** Pull at the top: reload. */
	static class BackClickListener implements PullToRefreshView.BackClickListener {
		final KKLiveRoomListFragment fragment;

		BackClickListener(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		public void onRefresh() {
			new Thread(new CropTimeoutRunnable(fragment)).start();
		}
	}

	/** While pulling, the footer that offers a reload goes away. */
	static class PlatformListener implements PullToRefreshView.DoneTask {
		final KKLiveRoomListFragment fragment;

		PlatformListener(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		public void onMove(int distance) {
			// Any pull movement hides the footer, whatever the distance.
			fragment.footerLayout.setVisibility(View.GONE);
		}
	}

	/** Pull at the bottom: the whole list comes in one page, so there is nothing more. */
	static class LoadListener implements PullToRefreshView.InitTask {
		final KKLiveRoomListFragment fragment;

		LoadListener(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		public void onLoad() {
			// Only ends the footer's loading state; no data is fetched.
			fragment.loadHandler.sendEmptyMessage(0);
		}
	}

	/** At the end of the list the footer offers a reload. */
	static class CropCancelListener implements PLA_AbsListView.OnScrollListener {
		final KKLiveRoomListFragment fragment;

		CropCancelListener(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		}

		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// For example, first 4, visible 6 and total 10 give 4 + 6 ≥ 10, so the footer shows;
			// an empty list never shows it.
			boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
			fragment.footerLayout.setVisibility(atEnd ? View.VISIBLE : View.GONE);
		}
	}

	/** A room card enters the room. */
	static class CropConfirmListener implements AdapterView.OnItemClickListener {
		final KKLiveRoomListFragment fragment;

		CropConfirmListener(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			KKLiveRepository.enterRoom(fragment.getActivity(), (KKLiveRoomItem) fragment.rooms.get(position));
			EventTracker.onEvent(fragment.getActivity(), "kk_show_intoroom_fragment");
		}
	}

	/** The empty hint reloads. */
	static class CropLoadCallback implements View.OnClickListener {
		final KKLiveRoomListFragment fragment;

		CropLoadCallback(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			new Thread(new CropTimeoutRunnable(fragment)).start();
		}
	}

	/** The footer reloads. */
	static class FooterClickListener implements View.OnClickListener {
		final KKLiveRoomListFragment fragment;

		FooterClickListener(KKLiveRoomListFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// The footer hides first, and CropCancelListener shows it again when the reloaded list
			// is scrolled to its end.
			fragment.footerLayout.setVisibility(View.GONE);
			new Thread(new CropTimeoutRunnable(fragment)).start();
		}
	}
}
