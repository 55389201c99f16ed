/*
 * Shows the followed live rooms (database list 2) as cards, with an edit mode in which
 * KKLiveFavoritesActivity can select and delete them. Each time the fragment becomes visible, a
 * FavoritesLoader thread reads the rooms and posts them to FavoritesHandler. The handler dismisses
 * the loading dialog and calls showItems, which replaces items and binds or refreshes the adapter.
 * edit, all, cancel and del change the items' selected flags and the checkboxes of the cards
 * currently attached to the list. getView redraws recycled cards from editMode and each room's
 * flag. The loader thread never touches items; it hands its own list over in the message.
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
import com.talsatec.mtll.kklive.KKLiveFavoritesActivity;
import com.talsatec.mtll.kklive.KKLiveRoomItem;
import com.talsatec.mtll.kklive.KKLiveRepository;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * KK直播-页面
 */
public class KKLiveFavoritesFragment extends SuperFragment {

	LayoutInflater inflater;
	/** 下拉刷新组件 **/
	private PullToRefreshView refreshView;
	/** 瀑布流组件 **/
	MultiColumnListView listView;
	/** 数据适配器 **/
	FavoritesAdapter adapter;
	/** 异步加载数据任务 **/
	AsyncTask loadTask;
	/** 进度对话框 **/
	LoadingDialog progressDialog;
	/** 对话框构造 **/
	AlertDialog.Builder dialogBuilder;
	/** 判断用户是否可见当前Fragment**/
	boolean visible = false;
	/** 是否在编辑状态 **/
	boolean editMode = false;

	/** 数据 **/
	List items = new ArrayList();
	/** 每列的宽度 **/
	int columnWidth = 0;

	boolean initialized = false;

	/**
	 * The Handler is built with the fragment, so it runs on the looper of the constructing thread.
	 * The loader posts here to get back onto that thread.
	 */
	Handler handler = new FavoritesHandler(this);

	/**
	 * 页面可见时追加数据项，首次计算列宽，并绑定或刷新适配器
	 */
	static void showItems(KKLiveFavoritesFragment fragment, List list) {
		if (fragment.visible) {
			// The width is computed once. After layout it is half the list's measured width minus
			// 10dp; before layout it is half the screen width minus 15dp. For example, a 1080 px
			// list at density 3 gives 540 − 30 = 510 px. getView sets each cover's height to this
			// value.
			if (fragment.columnWidth == 0) {
				if (fragment.listView.getMeasuredWidth() == 0) {
					fragment.columnWidth = fragment.getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2
							- DensityUtil.dip2px(fragment.getActivity(), 15.0F);
				} else {
					fragment.columnWidth = fragment.listView.getMeasuredWidth() / 2
							- DensityUtil.dip2px(fragment.getActivity(), 10.0F);
				}
			}
			// The loaded rooms replace the previous items.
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
	public final List getFavorites() {
		List rooms = null;
		try {
			// On any database error the stack trace is printed and an empty list is returned, so
			// the page shows no cards instead of failing.
			rooms = MTApplication.getDatabase().getRooms(2);
		} catch (Exception ex) {
			ex.printStackTrace();
			rooms = new ArrayList();
		}
		return rooms;
	}
	
	/**
	 * true hides and false shows each checkbox; both reset its image to the unselected one. Only
	 * cards attached to the list are touched. Cards bound later take their state from getView.
	 */
	private void updateCheckboxes(boolean gone) {
		ImageView checkbox;
		for (int i = 0; i < listView.getChildCount(); i++) {
			checkbox = (ImageView) listView.getChildAt(i).findViewById(
					R.id.mtll_checkbox);
			if(gone) {
				checkbox.setVisibility(View.GONE);
			} else {
				checkbox.setVisibility(View.VISIBLE);
			}
			checkbox.setBackgroundResource(2130837741);
		}
	}
	
	public void all() {
		
		KKLiveRoomItem item;
		int selectedNum = 0;
		// Counts the selected rooms. If every room is selected, including an empty list where 0
		// equals 0, all selections are cleared; otherwise every room is selected. For example,
		// with 3 rooms and 2 selected, all 3 become selected and the label switches to
		// cancel-select-all.
		for (int i = 0; i < items.size(); i++) {
			item = (KKLiveRoomItem) items.get(i);

			if (item.isSelected()) {
				selectedNum++;
			}

		}
		
		if(selectedNum == items.size()) {
			for (int i = 0; i < items.size(); i++) {
				item = (KKLiveRoomItem) items.get(i);
				item.setSelected(false);

			}
			updateCheckboxes(false);
			((KKLiveFavoritesActivity) getActivity())
			.setSelectAllText(true);
		} else {
			for (int i = 0; i < items.size(); i++) {
				item = (KKLiveRoomItem) items.get(i);
				item.setSelected(true);

			}
			ImageView checkbox;
			for (int i = 0; i < listView.getChildCount(); i++) {
				checkbox = (ImageView) listView.getChildAt(i).findViewById(
						R.id.mtll_checkbox);
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setBackgroundResource(2130837742);
			}
			((KKLiveFavoritesActivity) getActivity())
			.setSelectAllText(false);
		}
	}
	
	/**
	 * Leaves edit mode. Flags and visible checkboxes are cleared here; recycled cards hide theirs
	 * in getView because editMode is now false.
	 */
	public void cancel() {
		editMode = false;
		
		KKLiveRoomItem item;
		for (int i = 0; i < items.size(); i++) {
			item = (KKLiveRoomItem) items.get(i);
			item.setSelected(false);
		}
		updateCheckboxes(true);
	}

	public void del() {
		boolean delete = false;
		KKLiveRoomItem item;
		// Each selected room's row is deleted from kklive_rooms by id and the room is removed from
		// items. The i-- undoes the shift from remove. For example, with [A, B, C] and A and B
		// selected: A goes at i=0, i returns to 0, B is now at 0 and goes, then C is checked at 0.
		for (int i = 0; i < items.size(); i++) {
			item = (KKLiveRoomItem) items.get(i);

			if (item.isSelected()) {
				MTApplication.getDatabase().database
						.delete("kklive_rooms", " id=?", new String[]{String.valueOf(item.getId())});
				items.remove(i);
				delete = true;
				i--;
			}

		}

		// The list is refreshed only if something was removed. The activity then falls through to
		// cancel, which leaves edit mode.
		if(delete) {
			adapter.notifyDataSetChanged();
		}

	}

	public void edit() {
		this.editMode = true;
		
		// 每个关注的直播间都是可以被删除的
		ImageView checkbox;
		// Only attached cards are shown here. Cards bound later show their checkbox because
		// editMode is true.
		for (int i = 0; i < listView.getChildCount(); i++) {
			checkbox = (ImageView) listView.getChildAt(i).findViewById(R.id.mtll_checkbox);
			checkbox.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.inflater = inflater;

		progressDialog = new LoadingDialog(getActivity());
		// If a loadTask is set, dismissing the loading dialog cancels it.
		progressDialog.setOnDismissListener(new FavoritesDismissListener(this));

		View v = inflater.inflate(2130903266, null);

		refreshView = (PullToRefreshView) v.findViewById(R.id.mtll_pull_refresh);
		// Both pulls are disabled, so the list changes only on reloads triggered by visibility.
		refreshView.disableTopPull();
		refreshView.disableBottomPull();

		listView = (MultiColumnListView) v.findViewById(R.id.mtll_waterfall_livelistview);
		listView.init();
		listView.setOnScrollListener(new FavoritesScrollListener(this));

		listView.setOnItemClickListener(new FavoritesItemClickListener(this));

		adapter = new FavoritesAdapter(this);

		// setUserVisibleHint(true) can run before this view exists. Its load then reaches the
		// handler while listView is null and is dropped, so a second load is started once the view
		// is built.
		if (visible) {
			new Thread(new FavoritesLoader(this)).start();
		}

		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		visible = isVisibleToUser;

		// Every switch to visible starts a new thread, so returning to the tab always rereads the
		// database.
		if (visible) {
			Thread t = new Thread(new FavoritesLoader(this));
			t.start();

		}

		super.setUserVisibleHint(isVisibleToUser);
	}

	/** Cards of the stored rooms, one column wide. */
	static class FavoritesAdapter extends BaseAdapter {
		final KKLiveFavoritesFragment fragment;

		FavoritesAdapter(KKLiveFavoritesFragment fragment) {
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
			// Cover height is set only once showItems has computed a column width.
			if (fragment.columnWidth > 0) {
				cover.getLayoutParams().height = fragment.columnWidth;
			}
			((TextView) convertView.findViewById(R.id.kklive_room_name)).setText(room.getRoomName());
			ImageView checkbox = (ImageView) convertView.findViewById(R.id.mtll_checkbox);
			// Checkbox visibility and image are set from editMode and the room's own flag, so a
			// recycled card never carries another room's state.
			checkbox.setVisibility(fragment.editMode ? View.VISIBLE : View.GONE);
			checkbox.setBackgroundResource(room.isSelected() ? 2130837742 : 2130837741);
			return convertView;
		}
	}

	/** The stored rooms (obj) are shown. */
	static class FavoritesHandler extends Handler {
		final KKLiveFavoritesFragment fragment;

		FavoritesHandler(KKLiveFavoritesFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			// A result that arrives after the fragment is detached, or before its view is built,
			// is dropped.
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
	static class FavoritesDismissListener implements DialogInterface.OnDismissListener {
		final KKLiveFavoritesFragment fragment;

		FavoritesDismissListener(KKLiveFavoritesFragment fragment) {
			this.fragment = fragment;
		}

		public void onDismiss(DialogInterface dialog) {
			if (fragment.loadTask != null) {
				fragment.loadTask.cancel(true);
				fragment.loadTask = null;
			}
		}
	}

	/** Flinging pauses the picture loading of the cards. */
	static class FavoritesScrollListener implements PLA_AbsListView.OnScrollListener {
		final KKLiveFavoritesFragment fragment;

		FavoritesScrollListener(KKLiveFavoritesFragment fragment) {
			this.fragment = fragment;
		}

		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_FLING) {
				ImageLoader.getInstance().pause();
			} else {
				ImageLoader.getInstance().resume();
			}
		}

		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	/** A card enters its room, or in edit mode marks it. */
	static class FavoritesItemClickListener implements AdapterView.OnItemClickListener {
		final KKLiveFavoritesFragment fragment;

		FavoritesItemClickListener(KKLiveFavoritesFragment fragment) {
			this.fragment = fragment;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			KKLiveRoomItem room = (KKLiveRoomItem) fragment.items.get(position);
			// In edit mode a tap only toggles this room's selection and redraws its checkbox; it
			// does not enter the room.
			if (fragment.editMode) {
				room.setSelected(!room.isSelected());
				ImageView checkbox = (ImageView) view.findViewById(R.id.mtll_checkbox);
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setBackgroundResource(room.isSelected() ? 2130837742 : 2130837741);
				return;
			}
			KKLiveRepository.enterRoom(fragment.getActivity(), room);
		}
	}

	/** Reads the stored rooms off the main thread. */
	static class FavoritesLoader implements Runnable {
		final KKLiveFavoritesFragment fragment;

		FavoritesLoader(KKLiveFavoritesFragment fragment) {
			this.fragment = fragment;
		}

		public void run() {
			List rooms = fragment.getFavorites();
			// The message's what value is 0, and the handler ignores it; only obj carries the
			// list.
			fragment.handler.sendMessage(fragment.handler.obtainMessage(0, rooms));
		}
	}
}
