/*
 * Shows live rooms as cards in a two-column waterfall that is fetched again whenever the fragment
 * becomes visible to the user or is refreshed. Fetching runs on a plain thread through
 * KKLiveFetchRunnable and fetchItems. The list is then passed as a message to uiHandler, which
 * resets the pull header and calls appendItems on the handler's thread. appendItems replaces the
 * shared items list, which WaterfallAdapter reads directly, and computes the card width once. The
 * bottom pull loads nothing more; loadHandler only closes it. The title buttons open a popup menu
 * or the favorites screen only while the main activity's tab group has one particular button
 * checked.
 */
package com.talsatec.mtll.main.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.kklive.KKLiveFavoritesActivity;
import com.talsatec.mtll.kklive.KKLiveRepository;
import com.talsatec.mtll.kklive.KKLiveRoomItem;
import com.talsatec.mtll.main.activity.MainActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.view.SearchPopupWindow;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class KKLiveFragment extends SuperFragment implements View.OnClickListener
{
  private View anchorView;
  PullToRefreshView refreshView;
  MultiColumnListView waterfallList;

  WaterfallAdapter waterfallAdapter;

  TextView emptyView;

  LinearLayout floatingEntry;

  private SearchPopupWindow popupMenu;

  /**
   * Cancelled and cleared by LoadingDismissListener when the loading dialog closes.
   */
  AsyncTask loadTask;

  LoadingDialog loadingDialog;
  AlertDialog.Builder dialogBuilder;

  LayoutInflater inflater;
  /**
   * Mirrors setUserVisibleHint; appendItems drops results that arrive while this is false.
   */
  boolean visibleToUser = false;

  /**
   * Shared with WaterfallAdapter and the item click listener, and changed only by appendItems on
   * the handler's thread.
   */
  List items = new ArrayList();
  /**
   * fetchItems sets this to 1 on every call.
   */
  int  pageIndex = 0;
  /**
   * Card width in pixels, 0 until the first visible result arrives; getView also uses it as the
   * cover height.
   */
  int  columnWidth = 0;

  SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

  boolean dataLoaded = false;

  /**
   * Both handlers bind to the looper of the thread that constructs the fragment, so their messages
   * run there rather than on the fetch thread.
   */
  Handler uiHandler = new KKLiveUiHandler(this);
  Handler loadHandler = new KKLiveLoadHandler(this);

  // Replaces the items with the loaded ones while visible; the column width is computed once
  static void appendItems(KKLiveFragment fragment, List list)
  {
    // Results that arrive while hidden are dropped without touching items, so the previous list
    // stays on screen.
    if (fragment.visibleToUser)
    {
      if (fragment.columnWidth == 0)
      {
        // Before layout the screen width is used, otherwise the list's measured width. On a 1080px
        // screen at density 3 the first gives 540 - 45 = 495px; a measured width of 1050 gives 525
        // - 30 = 495px.
        if (fragment.waterfallList.getMeasuredWidth() == 0)
          fragment.columnWidth = fragment.getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2
              - DensityUtil.dip2px(fragment.getActivity(), 15.0F);
        else
          fragment.columnWidth = fragment.waterfallList.getMeasuredWidth() / 2
              - DensityUtil.dip2px(fragment.getActivity(), 10.0F);
      }
      // The list is replaced, not extended, so each fetch shows only its own result.
      fragment.items.clear();
      fragment.items.addAll(list);
      fragment.waterfallAdapter.notifyDataSetChanged();
      if (fragment.items.size() > 0)
      {
        fragment.refreshView.enableBottomPull();
        fragment.emptyView.setVisibility(View.GONE);
        // The adapter is attached only once there are rows, and set again on each non-empty
        // result.
        fragment.waterfallList.setAdapter(fragment.waterfallAdapter);
      }
      else
      {
        // With no rows the bottom pull is turned off and the empty view offers a retry; the toast
        // is added only when there is no network.
        fragment.refreshView.disableBottomPull();
        fragment.emptyView.setVisibility(View.VISIBLE);
        if (!DensityUtil.isNetworkAvailable(fragment.getActivity()))
          Toast.makeText(fragment.getActivity(), 2131296432, Toast.LENGTH_SHORT).show();
      }
    }
  }

  public final List fetchItems()
  {
    List list;
    try {
      // Items are cleared on the UI thread when the result is appended, so a failed fetch still
      // leaves the list empty. The append replaces rather than extends.
      pageIndex = 0;
      // Reset and then incremented, so pageIndex is 1 after any call, whatever it was before.
      pageIndex += 1;
      list = KKLiveRepository.fetchList();
    }catch (Exception e) {
      e.printStackTrace();
      // Any fetch error becomes an empty list, which appendItems shows as the empty view.
      list = new ArrayList();
    }
    return list;
  }

  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    loadingDialog = new LoadingDialog(getActivity());
    // Closing the dialog, including a user cancel, also cancels any running loadTask.
    loadingDialog.setOnDismissListener(new LoadingDismissListener(this));
    anchorView = getView().findViewById(R.id.liveListTitleView);
    getView().findViewById(2131231636).setOnClickListener(this);
    getView().findViewById(2131231638).setOnClickListener(this);

    refreshView = ((PullToRefreshView)getView().findViewById(2131231085));
    // The footer starts reset; appendItems enables the bottom pull only when rows exist.
    refreshView.resetFooter();
    refreshView.setRefreshListener(new KKLiveRefreshListener(this));
    refreshView.setLoadListener(new KKLiveLoadMoreListener(this));
    refreshView.setHeaderHint("更新于：" + dateFormat.format(Long.valueOf(System.currentTimeMillis())));
    // Pull movement hides or shows the floating entry.
    refreshView.setPullListener(new KKLiveDateListener(this));

    waterfallList = ((MultiColumnListView)getView().findViewById(R.id.xlistview_view));
    waterfallList.init();
    waterfallList.setOnScrollListener(new WaterfallScrollListener(this));
    waterfallList.setOnItemClickListener(new WaterfallItemListener(this));
    waterfallAdapter = new WaterfallAdapter(this);

    emptyView = ((TextView)getView().findViewById(2131231125));
    emptyView.setOnClickListener(new KKLiveEmptyClickListener(this));
    floatingEntry = ((LinearLayout)getView().findViewById(2131231803));
    floatingEntry.setOnClickListener(new KKLiveEntryClickListener(this));
  }

  public void onClick(View v)
  {
    switch (v.getId())
    {
    default:
      return;
    case 2131231636:
      // These buttons act only when the main activity's tab group has this button id checked.
      if (((MainActivity)getActivity()).tabGroup.getCheckedRadioButtonId() == 2131231972)
      {
        // The popup is built once and reused; its two menu items send their clicks to this same
        // method.
        if (popupMenu == null)
        {
          View menuView = LayoutInflater.from(getActivity()).inflate(R.layout.liveinfo_list_popup_menu, null);
          menuView.findViewById(R.id.popupMenuSendReq).setOnClickListener(this);
          menuView.findViewById(R.id.popupMenuMyReq).setOnClickListener(this);
          // -2 is the platform's WRAP_CONTENT value.
          popupMenu = new SearchPopupWindow(getActivity(), menuView, -2);
        }
        popupMenu.showAsDropDown(this.anchorView, 0, 0);
        EventTracker.onEvent(getActivity(), "liaoliao_meinvzhubo_add", null);
      }
      return;
    case 2131231638:
      if (((MainActivity)getActivity()).tabGroup.getCheckedRadioButtonId() == 2131231972)
      {
        startActivity(new Intent(getActivity(), KKLiveFavoritesActivity.class));
        EventTracker.onEvent(getActivity(), "liaoliao_meinvzhubo_collection_icon");
      }
    }
  }

  public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
    inflater = layoutInflater;
    return inflater.inflate(R.layout.fragment_home_kklive, null);
  }

  public void onResume()
  {
    super.onResume();
    // Redraws the cards when coming back, without fetching again.
    if ((this.items != null) && (this.items.size() > 0))
      waterfallAdapter.notifyDataSetChanged();
  }

  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    visibleToUser = isVisibleToUser;
    if (visibleToUser) {
      // Each time the fragment becomes visible a new fetch thread starts, so repeated switches can
      // run several fetches; the last result handled is what stays shown.
      new Thread(new KKLiveFetchRunnable(this)).start();
    }
    super.setUserVisibleHint(isVisibleToUser);
  }

  /** Cards of the rooms, one column wide. */
  static class WaterfallAdapter extends BaseAdapter
  {
    final KKLiveFragment fragment;

    WaterfallAdapter(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    public int getCount()
    {
      return fragment.items.size();
    }

    public Object getItem(int position)
    {
      return fragment.items.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      if (convertView == null)
        convertView = fragment.inflater.inflate(R.layout.kklive_room_item, null);
      KKLiveRoomItem room = (KKLiveRoomItem) fragment.items.get(position);
      // The cover's height is set to the column width, so covers are as tall as the card is wide.
      if (fragment.columnWidth > 0)
        convertView.findViewById(R.id.kklive_room_cover).getLayoutParams().height = fragment.columnWidth;
      ((TextView) convertView.findViewById(R.id.kklive_room_name)).setText(room.getRoomName());
      return convertView;
    }
  }

  /** A fetched room list (obj) is shown. */
  static class KKLiveUiHandler extends Handler
  {
    final KKLiveFragment fragment;

    KKLiveUiHandler(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg)
    {
      // A result that arrives after detaching, or before onActivityCreated has built the views, is
      // dropped; because loadingDialog is created before refreshView there, it is non-null past
      // this check.
      if (fragment.getActivity() == null || fragment.refreshView == null)
        return;
      if (fragment.loadingDialog.isShowing())
        fragment.loadingDialog.dismiss();
      fragment.refreshView.resetHeader();
      fragment.refreshView.setHeaderHint("更新于：" + fragment.dateFormat.format(System.currentTimeMillis()));
      // The result list travels in msg.obj, placed there by KKLiveFetchRunnable.
      appendItems(fragment, (List) msg.obj);
    }
  }

  /** The bottom pull ended: the list comes in one page. */
  static class KKLiveLoadHandler extends Handler
  {
    final KKLiveFragment fragment;

    KKLiveLoadHandler(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg)
    {
      // The bottom pull only closes its footer; no further page is requested.
      if (fragment.refreshView != null)
        fragment.refreshView.resetFooter();
    }
  }

  static class LoadingDismissListener implements DialogInterface.OnDismissListener
  {
    final KKLiveFragment fragment;

    LoadingDismissListener(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onDismiss(DialogInterface dialog)
    {
      if (fragment.loadTask != null)
      {
        // cancel(true) lets the task be interrupted if it is running, and the field is cleared so
        // it is not cancelled twice.
        fragment.loadTask.cancel(true);
        fragment.loadTask = null;
      }
    }
  }

  static class KKLiveRefreshListener implements PullToRefreshView.BackClickListener
  {
    final KKLiveFragment fragment;

    KKLiveRefreshListener(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onRefresh()
    {
      // A pull-down runs the same fetch as becoming visible; uiHandler resets the header once the
      // result arrives.
      new Thread(new KKLiveFetchRunnable(fragment)).start();
    }
  }

  static class KKLiveLoadMoreListener implements PullToRefreshView.InitTask
  {
    final KKLiveFragment fragment;

    KKLiveLoadMoreListener(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onLoad()
    {
      // No data is fetched; the message only closes the footer.
      fragment.loadHandler.sendEmptyMessage(0);
    }
  }

  /** While pulling, the header tells when the list was last fetched. */
  static class KKLiveDateListener implements PullToRefreshView.DoneTask
  {
    final KKLiveFragment fragment;

    KKLiveDateListener(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onMove(int distance)
    {
      // The floating entry hides while the pull has moved down and comes back when the distance
      // returns to 0 or below.
      if (fragment.floatingEntry != null)
        fragment.floatingEntry.setVisibility(distance > 0 ? View.GONE : View.VISIBLE);
    }
  }

  /** Flinging pauses the picture loading of the cards. */
  static class WaterfallScrollListener implements PLA_AbsListView.OnScrollListener
  {
    final KKLiveFragment fragment;

    WaterfallScrollListener(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onScrollStateChanged(PLA_AbsListView view, int scrollState)
    {
      // Every state other than fling, idle or touch scrolling alike, resumes image loading.
      if (scrollState == SCROLL_STATE_FLING)
        ImageLoader.getInstance().pause();
      else
        ImageLoader.getInstance().resume();
    }

    public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }
  }

  static class WaterfallItemListener implements AdapterView.OnItemClickListener
  {
    final KKLiveFragment fragment;

    WaterfallItemListener(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      // The click position indexes items directly, since no header is added to this list.
      KKLiveRepository.enterRoom(fragment.getActivity(), (KKLiveRoomItem) fragment.items.get(position));
      EventTracker.onEvent(fragment.getActivity(), "kk_show_intoroom_fragment");
    }
  }

  /** The empty hint fetches again. */
  static class KKLiveEmptyClickListener implements View.OnClickListener
  {
    final KKLiveFragment fragment;

    KKLiveEmptyClickListener(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onClick(View v)
    {
      // The dialog stays up until uiHandler dismisses it when the result arrives.
      fragment.loadingDialog.show();
      new Thread(new KKLiveFetchRunnable(fragment)).start();
    }
  }

  /** The floating entry opens the recent and followed rooms. */
  static class KKLiveEntryClickListener implements View.OnClickListener
  {
    final KKLiveFragment fragment;

    KKLiveEntryClickListener(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onClick(View v)
    {
      fragment.startActivity(new Intent(fragment.getActivity(), KKLiveFavoritesActivity.class));
    }
  }

  static class KKLiveFetchRunnable implements Runnable
  {
    final KKLiveFragment fragment;

    KKLiveFetchRunnable(KKLiveFragment fragment)
    {
      this.fragment = fragment;
    }

    public void run()
    {
      // fetchItems runs on this background thread; only the message below reaches the UI.
      List list = fragment.fetchItems();
      // The result is handed over as msg.obj with what 0, which KKLiveUiHandler does not check.
      fragment.uiHandler.sendMessage(fragment.uiHandler.obtainMessage(0, list));
    }
  }
}
