/*
 * Shows image search results for a keyword in a two-column waterfall list, with pull-down refresh
 * and pull-up paging. startSearch records the keyword, bumps searchGeneration and runs SearchTask.
 * Its worker thread calls loadList for the first page merged with cached items, and its
 * main-thread callback passes that list to showItems. Pull-up paging runs LoadMoreListener on a
 * plain thread and returns through UiHandler, which appends only pages stamped with the current
 * generation. The adapter reads itemHolder's list directly, so that list is the state every path
 * shares; a single tap hands an item to the ShareListener and a double tap shares it at once.
 */
package com.talsatec.mtll.adt;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.model.ItemHolder;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.data.ItemCache;
import com.talsatec.mtll.util.data.PageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TuliaoListFragment extends SuperFragment
{
  EditText searchInput;

  ImageButton clearButton;

  ImageButton submitButton;

  MainActivity activity;

  PullToRefreshView refreshView;

  MultiColumnListView waterfallList;

  LinearLayout loadingLayout;

  LinearLayout shadeLayout;

  ImageView noPicView;

  WaterfallAdapter adapter;

  /**
   * Formats the "updated at" hint under the pull-down header as month-day hour:minute.
   */
  SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

  private View rootView;

  /**
   * Pixel width of one column, computed on the first showItems and passed to the picture loader;
   * zero means not yet computed.
   */
  int columnWidth = 0;

  /**
   * Holds the list the adapter shows; loadList replaces the holder, while showItems, UiHandler and
   * startSearch change its list in place.
   */
  ItemHolder itemHolder = new ItemHolder();

  /**
   * Number of pages already requested for the current keyword; loadList resets it and leaves it at
   * 1, and each pull-up takes the next value.
   */
  int pageIndex = 0;

  /**
   * Incremented by every startSearch; pull-up pages carry the value from when they were requested,
   * so UiHandler can drop pages of an older search.
   */
  int searchGeneration = 0;

  String keyword;

  ShareListener listener;

  Handler handler = new UiHandler(this);

  private ImageView tipView;

  /**
   * Text to search, set by SubmitClickListener right before search() reads it.
   */
  String inputText;

  /**
   * Runs on SearchTask's worker thread. It resets paging, loads the cached holder for the keyword
   * under "0", fetches the first page at offset 0 (pageIndex then becomes 1) and merges it with
   * the cached items. Any exception gives an empty list, which showItems turns into the no-picture
   * view.
   */
  public List loadList()
  {
    try
    {
      pageIndex = 0;
      itemHolder = ItemCache.loadCached(activity, keyword, "0");
      List list = itemHolder.getItems();
      getActivity();
      String mbId = "0";
      List list2 = PageLoader.merge(mbId, list, PageLoader.fetchPage(keyword, (pageIndex++) * 30));
      return list2;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return new ArrayList();
  }

  /**
   * Saves the shown list in the search cache under the keyword, then gives the listener the item's
   * index and its 1-based position (index 3 gives position 4), with source "s" plus the keyword.
   * When no listener is set nothing happens, the keyboard included.
   */
  static void selectItem(TuliaoListFragment fragment, ImageItem item)
  {
    if (fragment.listener != null) {
      String source = "s" + fragment.keyword;
      MTApplication.getSearchCache().save(fragment.itemHolder.getItems(), fragment.keyword);
      fragment.listener.onItemSelected(fragment.itemHolder.getItems().indexOf(item), fragment.keyword, item.getFormat(), source, fragment.itemHolder.getItems().indexOf(item) + 1);
      fragment.searchInput.clearFocus();

      // Focus is cleared and the soft keyboard hidden so it does not stay up after a pick.
      InputMethodManager imm = (InputMethodManager) fragment.activity.getSystemService("input_method");

      imm.hideSoftInputFromWindow(fragment.activity.getWindow().getDecorView().getWindowToken(), 0);
    }
  }

  /**
   * Called on the main thread by SearchTask with a freshly loaded list; it copies the list into
   * itemHolder and either attaches the adapter or shows the no-picture view. It does nothing once
   * the fragment is no longer added, since its views and activity may be gone.
   */
  static void showItems(TuliaoListFragment fragment, List list)
  {
    if (fragment.isAdded()) {
      // For example, with a 720px screen on which 15dp is 30px, each column is 720 / 2 - 30 =
      // 330px; later calls keep that value.
      if (fragment.columnWidth == 0) {
        // Before layout the list has no width yet, so the screen width is used instead
        if (fragment.waterfallList.getMeasuredWidth() == 0) {
          fragment.columnWidth = fragment.getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2
              - DensityUtil.dip2px(fragment.getActivity(), 15.0F);
        } else {
          fragment.columnWidth = fragment.waterfallList.getMeasuredWidth() / 2
              - DensityUtil.dip2px(fragment.getActivity(), 10.0F);
        }
      }

      // Contents are copied into the existing list rather than swapping in a new one, because the
      // adapter reads itemHolder's list on every call.
      fragment.itemHolder.getItems().clear();
      fragment.itemHolder.getItems().addAll(list);

      try {
        fragment.noPicView.setVisibility(8);

        // Without a storage card the method returns here, before the loading layout is hidden and
        // before the adapter is attached.
        if (!FileUtils.isSdCardAvailable()) {
          Toast.makeText(fragment.activity, "存储卡已拔出，功能不能使用！", 0).show();
          return;
        }

        if (fragment.itemHolder.getItems() != null && fragment.itemHolder.getItems().size() > 0) {
          // Attaching the adapter again (startSearch set it to null) makes the list draw from the
          // first item.
          fragment.waterfallList.setAdapter(fragment.adapter);
        } else {
          // An empty result resets the pull-down header and shows the no-picture image, which
          // searches again when tapped; the network toast only adds a hint.
          fragment.refreshView.resetHeader();
          fragment.noPicView.setVisibility(0);

          if (!DensityUtil.isNetworkAvailable(fragment.activity)) {
            Toast.makeText(fragment.activity, "~(>_<)~网络失踪了，等TA回来再试吧！", 0).show();
          }
        }
      }
      catch (Exception e) {
      }

      fragment.loadingLayout.setVisibility(8);
    }
  }

  /**
   * Double-tap path: checks the share directory, the cached image path and that the cached file
   * exists, and stops with a toast at the first failure. The file is then copied into the share
   * directory and handed to the activity's share with a name chosen by format. An analytics event
   * is logged for the first matching share target; when none matches, nothing is logged.
   */
  static void shareItem(TuliaoListFragment fragment, ImageItem item)
  {
    String imagePath = PathUtils.getCachePath(item.getPath());
    String shareDir = PathUtils.getSharePath();

    if (shareDir == null || shareDir.length() == 0) {
      Toast.makeText(fragment.activity, "存储卡已拔出，图片读取错误!", 0).show();
      return;
    }

    if (imagePath == null || imagePath.length() <= 0) {
      Toast.makeText(fragment.activity, "图片读取错误!", 0).show();
      return;
    }

    if (!new File(imagePath).exists()) {
      Toast.makeText(fragment.activity, "图片读取错误!", 0).show();
      return;
    }

    FileUtils.copyFile(imagePath, shareDir);
    String fileName = FileUtils.getFileName(item.getPath());

    // Files without a known prefix get a generated name for their format
    if (item.getFormat() == 0) {
      // Format 0 keeps names starting with local_ or chat_; any other name is replaced by one
      // built from template, source and the keyword's hash.
      if (!fileName.startsWith("local_") && !fileName.startsWith("chat_")) {
        fileName = PathUtils.getChatFileName(item.getTemplateId(), item.getSourceId(), fragment.keyword.hashCode());
      }
    } else if (item.getFormat() == 1) {
      // Format 1 does the same, keeping names starting with local_ or effects_.
      if (!fileName.startsWith("local_") && !fileName.startsWith("effects_")) {
        fileName = PathUtils.getEffectsFileName(item.getTemplateId(), item.getSourceId(), fragment.keyword.hashCode());
      }
    } else {
      // Any other format passes an empty file name to share.
      fileName = "";
    }

    // The rank passed along is 1-based, as in selectItem.
    String source = "s" + fragment.keyword;
    fragment.activity.share(shareDir, fileName, fragment.keyword, item.getTemplateId(), item.getFormat(), source, fragment.itemHolder.getItems().indexOf(item) + 1);

    Properties properties = new Properties();
    properties.put("tem_id", String.valueOf(item.getTemplateId()));
    properties.put("format", String.valueOf(item.getFormat()));

    if (ShareState.isWeixinApp() || ShareState.isWeixinPlugin()) {
      EventTracker.onEvent(fragment.activity, "im_share_wx", properties);
    } else if (ShareState.isThirdApp() || ShareState.isThirdPlugin()) {
      EventTracker.onEvent(fragment.activity, "im_share_thrid", properties);
    } else if (ShareState.isQq()) {
      EventTracker.onEvent(fragment.activity, "im_share_qq", properties);
    } else if (ShareState.isBaihe()) {
      EventTracker.onEvent(fragment.activity, "im_share_baihe", properties);
    } else if (ShareState.isSogou()) {
      EventTracker.onEvent(fragment.activity, "im_share_sogou", properties);
    } else if (ShareState.isQzone()) {
      EventTracker.onEvent(fragment.activity, "im_share_qzone", properties);
    }
  }

  /**
   * Requires inputText to be set beforehand. Text over 30 characters is refused with a toast;
   * otherwise the field is emptied, the keyboard hidden, and startSearch writes the keyword back
   * into the field.
   */
  final void search()
  {
    if (inputText.length() > 30) {
      Toast.makeText(activity, "最多允许输入30个字符", 0).show();
      return;
    }

    searchInput.setText("");

    InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");

    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);

    startSearch(inputText);
  }

  public final void refreshAdapter()
  {
    adapter.notifyDataSetChanged();
  }

  public final void setListener(ShareListener listener) {
    this.listener = listener;
  }

  /**
   * Each view is null-checked, so this may run before onCreateView; the keyword and generation are
   * updated either way and a SearchTask is always started.
   */
  public final void startSearch(String keyWord)
  {
    keyword = keyWord;
    // Bumping the generation makes UiHandler ignore pull-up pages still in flight for the previous
    // keyword.
    searchGeneration++;

    if (activity != null) {
      itemHolder.getItems().clear();
    }

    if (waterfallList != null) {
      // Detaching the adapter hides the old results until showItems attaches it again.
      waterfallList.setAdapter((ListAdapter) null);
    }

    if (noPicView != null) {
      noPicView.setVisibility(8);
    }

    if (searchInput != null) {
      searchInput.setText(keyword);
      // Puts the caret at the end of the restored keyword.
      searchInput.setSelection(searchInput.getText().length());
    }

    if (loadingLayout != null) {
      loadingLayout.setVisibility(0);
    }

    // The byte argument is not used by the task.
    new SearchTask(this, (byte) 0).execute(new String[0]);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The host must be a MainActivity or the cast fails; the share and keyboard code rely on this
    // field.
    activity = ((MainActivity)getActivity());

    // Layout and view ids are looked up by name through ResourceHelper.
    rootView = inflater.inflate(ResourceHelper.getInstance(activity).getLayout("mtll_refresh_waterfall"), container, false);

    noPicView = ((ImageView)rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_img_no_pic")));

    noPicView.setOnClickListener(new NoPicClickListener(this));

    submitButton = ((ImageButton)rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_submit")));

    submitButton.setOnClickListener(new SubmitClickListener(this));

    searchInput = ((EditText)rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_input")));

    searchInput.setHint(MTApplication.getUserManager().getSearchHint());

    searchInput.addTextChangedListener(new InputTextWatcher(this));

    searchInput.setOnEditorActionListener(new EditorActionListener(this));

    clearButton = ((ImageButton)rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_id_search_clear")));

    clearButton.setOnClickListener(new ClearClickListener(this));

    refreshView = ((PullToRefreshView)rootView.findViewById(ResourceHelper.getInstance(activity).getId("main_pull_refresh_view")));

    refreshView.resetHeader();

    refreshView.setRefreshListener(new RefreshListener(this));

    refreshView.setLoadListener(new LoadMoreListener(this));

    refreshView.setHeaderHint("更新于：" + dateFormat.format(Long.valueOf(System.currentTimeMillis())));

    waterfallList = ((MultiColumnListView)rootView.findViewById(ResourceHelper.getInstance(activity).getId("water_fall")));

    waterfallList.setOnScrollListener(new ScrollListener(this));

    loadingLayout = ((LinearLayout)rootView.findViewById(ResourceHelper.getInstance(activity).getId("refresh_waterfall_loading")));

    // The loading layout stays visible until showItems hides it.
    loadingLayout.setVisibility(0);

    shadeLayout = ((LinearLayout)rootView.findViewById(ResourceHelper.getInstance(activity).getId("refresh_waterfall_shade")));

    shadeLayout.setOnClickListener(new ShadeClickListener(this));

    // The adapter is created here but only attached by showItems once results exist.
    adapter = new WaterfallAdapter(this, (byte) 0);

    tipView = ((ImageView)rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_tip_doubleclick")));

    tipView.setOnClickListener(new TipClickListener(this));

    // The double-tap hint appears only when the user manager asks for it; tapping it hides it.
    if (MTApplication.getUserManager().shouldShowDoubleClickTip()) {
      tipView.setImageResource(ResourceHelper.getInstance(activity).getDrawable("mtll_adt_tuliao_list_fragment_tip_doubleclick"));

      tipView.setVisibility(0);
    }

    rootView.setOnClickListener(new RootClickListener(this));

    return rootView; }

  @Override
  public void onDestroy() {
    // Releases the inflated view tree through ViewRecycler before the fragment is destroyed.
    ViewRecycler.recycle(rootView);

    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /** A result was chosen: its index in the list kept under key, its format, where it came from. */
  public interface ShareListener {
    void onItemSelected(int index, String key, int format, String from, int pos);
  }

  /** The results; a tap opens one, a double tap sends it at once. */
  static class WaterfallAdapter extends BaseAdapter implements GridViewItemTouchView.ChartletHandlerCallback {
    private final TuliaoListFragment fragment;

    WaterfallAdapter(TuliaoListFragment fragment, byte unused) {
      this.fragment = fragment;
    }

    /**
     * Reads the fragment's shared list on every call, so changes made by showItems and UiHandler
     * appear after notifyDataSetChanged.
     */
    public int getCount() {
      return fragment.itemHolder.getItems().size();
    }

    public Object getItem(int position) {
      return fragment.itemHolder.getItems().get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses a recycled touch view when one is given; a new one gets a single ImageView as child
     * 0, which the picture call below expects. The item is stored as the tag so the tap callbacks
     * can find it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      GridViewItemTouchView view = (GridViewItemTouchView) convertView;
      if (view == null) {
        view = new GridViewItemTouchView(fragment.activity);
        view.setListener(this);
        ImageView image = new ImageView(fragment.activity);
        image.setAdjustViewBounds(true);
        view.addView(image);
      }
      ImageItem item = (ImageItem) getItem(position);
      view.setTag(item);
      PullRefreshViewFragment.showPicture(this, (ImageView) view.getChildAt(0), item.getPath(), fragment.columnWidth);
      return view;
    }

    public void onSingleTap(View view) {
      selectItem(fragment, (ImageItem) view.getTag());
    }

    public void onDoubleTap(View view) {
      shareItem(fragment, (ImageItem) view.getTag());
    }
  }

  /** Searches the keyword (first page, merged with what was kept) and shows the result. */
  static class SearchTask extends AsyncTask<String, Void, List> {
    private final TuliaoListFragment fragment;

    SearchTask(TuliaoListFragment fragment, byte unused) {
      this.fragment = fragment;
    }

    /**
     * loadList runs here off the main thread; onPostExecute then runs on the main thread.
     */
    protected List doInBackground(String... params) {
      return fragment.loadList();
    }

    protected void onPostExecute(List list) {
      showItems(fragment, list);
      // The header is reset and restamped with the current time after every search, pull-down
      // refresh included.
      if (fragment.refreshView != null) {
        fragment.refreshView.resetHeader();
        fragment.refreshView.setHeaderHint("更新于：" + fragment.dateFormat.format(System.currentTimeMillis()));
      }
    }
  }

  /** Adds a further page of results (msg.obj) to the list. */
  static class UiHandler extends Handler {
    private final TuliaoListFragment fragment;

    UiHandler(TuliaoListFragment fragment) {
      this.fragment = fragment;
    }

    /**
     * A page whose arg1 differs from searchGeneration is dropped, but the footer is reset either
     * way so the pull-up indicator stops. Example: a pull-up during search 2 sends arg1 2; if
     * search 3 starts before it arrives, that page is discarded.
     */
    public void handleMessage(Message msg) {
      if (fragment.refreshView == null)
        return;
      if (msg.arg1 == fragment.searchGeneration) {
        fragment.itemHolder.getItems().addAll((List) msg.obj);
        fragment.adapter.notifyDataSetChanged();
      }
      fragment.refreshView.resetFooter();
    }
  }

  static class ClearClickListener implements View.OnClickListener {
    private final TuliaoListFragment fragment;

    ClearClickListener(TuliaoListFragment fragment) {
      this.fragment = fragment;
    }

    public void onClick(View v) {
      fragment.searchInput.setText("");
    }
  }

  /** The typed text, or the hint when nothing was typed, is searched. */
  static class SubmitClickListener implements View.OnClickListener {
    private final TuliaoListFragment fragment;

    SubmitClickListener(TuliaoListFragment fragment) {
      this.fragment = fragment;
    }

    /**
     * Blank or whitespace-only input falls back to the hint text as the keyword.
     */
    public void onClick(View v) {
      String text = fragment.searchInput.getText().toString().trim();
      fragment.inputText = text.length() > 0 ? text : fragment.searchInput.getHint().toString();
      fragment.search();
    }
  }

  /** A tap on the no-picture image searches again. */
  static class NoPicClickListener implements View.OnClickListener {
    private final TuliaoListFragment fragment;

    NoPicClickListener(TuliaoListFragment fragment) {
      this.fragment = fragment;
    }

    public void onClick(View v) {
      fragment.startSearch(fragment.keyword);
    }
  }

  static class ShadeClickListener implements View.OnClickListener {
    private final TuliaoListFragment fragment;

    ShadeClickListener(TuliaoListFragment fragment) {
      this.fragment = fragment;
    }

    public void onClick(View v) {
      fragment.shadeLayout.setVisibility(View.GONE);
    }
  }

  static class TipClickListener implements View.OnClickListener {
    TipClickListener(TuliaoListFragment fragment) {
    }

    public void onClick(View v) {
      v.setVisibility(View.GONE);
    }
  }

  /** Keeps touches on the page from reaching the panel behind it. */
  static class RootClickListener implements View.OnClickListener {
    RootClickListener(TuliaoListFragment fragment) {
    }

    public void onClick(View v) {
    }
  }

  /** The clear button shows only while there is text. */
  static class InputTextWatcher implements TextWatcher {
    private final TuliaoListFragment fragment;

    InputTextWatcher(TuliaoListFragment fragment) {
      this.fragment = fragment;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
      fragment.clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
  }

  static class EditorActionListener implements TextView.OnEditorActionListener {
    private final TuliaoListFragment fragment;

    EditorActionListener(TuliaoListFragment fragment) {
      this.fragment = fragment;
    }

    /**
     * Every editor action, whatever its id, clicks the submit button and is reported as handled.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      fragment.submitButton.performClick();
      return true;
    }
  }

  /** Pulling down searches the keyword again. */
  static class RefreshListener implements PullToRefreshView.BackClickListener {
    private final TuliaoListFragment fragment;

    RefreshListener(TuliaoListFragment fragment) {
      this.fragment = fragment;
    }

    public void onRefresh() {
      fragment.startSearch(fragment.keyword);
    }
  }

  /** Pulling up fetches the next page of pictures off the main thread. */
  static class LoadMoreListener implements PullToRefreshView.InitTask {
    private final TuliaoListFragment fragment;

    LoadMoreListener(TuliaoListFragment fragment) {
      this.fragment = fragment;
    }

    /**
     * Keyword, generation and offset are read on the main thread before the thread starts, so a
     * later search cannot change what this request fetches or how it is stamped. After loadList
     * pageIndex is 1, so the first pull-up asks for offset 1 * PAGE_SIZE and leaves pageIndex at
     * 2.
     */
    public void onLoad() {
      final String keyword = fragment.keyword;
      final int generation = fragment.searchGeneration;
      final int offset = (fragment.pageIndex++) * PageLoader.PAGE_SIZE;
      new Thread() {
        public void run() {
          // The fetch runs on this plain thread, and its result is posted to UiHandler with the
          // generation in arg1.
          fragment.handler.obtainMessage(0, generation, 0, PageLoader.fetchPage(keyword, offset)).sendToTarget();
        }
      }.start();
    }
  }

  /** Scrolling puts the keyboard away. */
  static class ScrollListener implements PLA_AbsListView.OnScrollListener {
    private final TuliaoListFragment fragment;

    ScrollListener(TuliaoListFragment fragment) {
      this.fragment = fragment;
    }

    public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
      // Any scroll state other than idle clears focus and hides the keyboard.
      if (scrollState != SCROLL_STATE_IDLE) {
        fragment.searchInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) fragment.activity.getSystemService("input_method");
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }

    public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
  }
}
