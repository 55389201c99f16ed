package com.talsatec.mtll.kklive;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class KKLiveRoomListFragment extends SuperFragment {
	PullToRefreshView refreshView;
	LinearLayout footerLayout;
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	MultiColumnListView listView;
	TextView emptyView;
	SaveMosaicTask listAdapter;
	List rooms = new ArrayList<>();
	int pageIndex = 0;
	int columnWidth = 0;
	boolean isVisibleToUser = false;

	Handler refreshHandler = new RefreshHandler(KKLiveRoomListFragment.this);
	Handler loadHandler = new LoadHandler(KKLiveRoomListFragment.this);

	// Appends loaded rooms and shows the list, or the empty hint when there are none
	static void showRooms(KKLiveRoomListFragment fragment, List list) {
		if (fragment.isVisibleToUser) {
			if (fragment.columnWidth == 0) {
				// Before layout the measured width is 0, so half the display width minus 15dp is
				// used. For example, 720px at density 2 gives 360 - 30 = 330.
				if (fragment.listView.getMeasuredWidth() == 0) {
					fragment.columnWidth = fragment.getActivity().getWindowManager()
							.getDefaultDisplay().getWidth() / 2
							- DensityUtil.dip2px(fragment.getActivity(), 15.0F);
				} else {
					fragment.columnWidth = fragment.listView.getMeasuredWidth() / 2
							- DensityUtil.dip2px(fragment.getActivity(), 10.0F);
				}
			}
			// Appends to the current rooms. A full reload relies on loadRooms having cleared them
			// first.
			fragment.rooms.addAll(list);
			if (fragment.rooms.size() > 0) {
				fragment.refreshView.resetHeader();
				fragment.emptyView.setVisibility(View.GONE);
				fragment.listView.setAdapter(fragment.listAdapter);
			} else {
				fragment.refreshView.resetHeader();
				fragment.emptyView.setVisibility(View.VISIBLE);
				if (!DensityUtil.isNetworkAvailable(fragment.getActivity())) {
					Toast.makeText(fragment.getActivity(), 2131296432,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		this.isVisibleToUser = isVisibleToUser;
		if (isVisibleToUser) {
			new Thread(new CropTimeoutRunnable(this)).start();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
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
	 * Clears the current rooms and restarts paging at 1. If fetching fails, an empty list is
	 * returned, so showRooms shows the empty hint.
	 */
	public final List loadRooms() {
		List rooms = new ArrayList<>();
		try {
			this.rooms.clear();
			pageIndex = 0;
			pageIndex++;
			rooms = CancelClickListener2.fetchRooms();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rooms;
	}

}
