/*
 * A fragment with three tabs, whose kind is kept in searchType as "jpg", "gif" or "gallery". It
 * swaps child fragments into one container through BeautifulFragmentAdapter and adds a search
 * popup that is built on first use. onActivityCreated wires the top bar and shows page 0, and
 * onClick switches tabs. search() fills the popup's history and suggestions, then raises the
 * keyboard. startSearch launches the results activity chosen by searchType and closes the popup
 * shortly after. A camera shot started by the add button comes back as request 21 and is passed to
 * TemplateInfoActivity as a single item.
 */
package com.talsatec.mtll.main.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.SearchListActivity;
import com.talsatec.mtll.activity.info.TemplateInfoActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.beautiful.activity.GalleryActivity;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.main.adapter.BeautifulFragmentAdapter;
import com.talsatec.mtll.view.SearchPopupWindow;
import com.talsatec.mtll.view.VoiceDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BeautifulFragment extends SuperFragment implements View.OnClickListener
{
  /**
   * When non-null, it also receives this fragment's activity results and menu visibility.
   */
  public BeautifulJpgFragment jpgFragment;
  public BeautifulGifFragment gifFragment;
  public BeautifulGalleryFragment galleryFragment;
  private FrameLayout pagerContainer;
  private RelativeLayout jpgTab;
  private RelativeLayout gifTab;
  private RelativeLayout galleryTab;
  private TextView jpgLabel;
  private TextView gifLabel;
  private TextView galleryLabel;
  private View jpgIndicator;
  private View gifIndicator;
  private View galleryIndicator;
  /**
   * Kind of the tab shown. It picks the results activity in startSearch and the history grid's
   * visibility in search.
   */
  String searchType = "jpg";
  int pageIndex = 0;
  long lastClickTime = 0L;
  long lastSearchTime = 0L;

  SearchPopupWindow searchPopup;

  private LinearLayout anchorLayout;
  private BeautifulFragmentAdapter pagerAdapter;

  /**
   * Holds the camera output path set by the add button. A new instance starts with null, and
   * onActivityResult then reads the path stored in preferences.
   */
  String templateId;

  LayoutInflater inflater;
  View searchView;
  private GridView historyGrid;
  AutoCompleteTextView searchInput;
  InputMethodManager inputMethodManager;
  /**
   * Words shown in the history grid. refreshHistory rebuilds it, and HistoryAdapter and the
   * history click read it by position.
   */
  List historyList = new ArrayList();
  VoiceDialog voiceDialog;
  private RelativeLayout searchButton;
  /**
   * Top of the visible window frame, measured on the first search and reused as the popup's y
   * offset.
   */
  private int statusBarHeight;

  final void refreshHistory()
  {
    // Needs searchInput and historyGrid, which exist only after search() has built the popup.
    searchInput.setHint(MTApplication.getUserManager().getSearchHint());
    historyList.clear();
    String[] keywords = MTApplication.getUserManager().getSearchKeywords().split(",");
    if ((keywords != null) && (keywords.length > 0))
    {
      for (int i = 0; i < keywords.length; ++i)
      {
        // Keywords are stored as one comma-separated string. Empty pieces are skipped, so "a,,b"
        // gives "a" and "b".
        if (keywords[i].length() == 0)
          continue;
        historyList.add(keywords[i]);
      }
    }
    // A new adapter each time; it reads historyList through the fragment.
    historyGrid.setAdapter(new HistoryAdapter(this));
  }

  /**
   * inputType tells the results activity where the text came from: "0" typed, "1" from history,
   * "2" from voice.
   */
  final void startSearch(String text, String inputType)
  {
    // Empty or null text starts nothing and only shows a toast.
    if (!(TextUtils.isEmpty(text)))
    {
      Object intent = new Intent();
      // gif goes to the gif results activity. jpg and gallery both use SearchListActivity, and jpg
      // also makes the history grid visible.
      if (searchType.equals("jpg"))
      {
        ((Intent) intent).setClass(getActivity(), SearchListActivity.class);
        ((View) searchView.findViewById(R.id.history_grid)).setVisibility(View.VISIBLE);
      }
      else if (searchType.equals("gif"))
      {	
        ((Intent) intent).setClass(getActivity(), com.talsatec.mtll.activity.gif.SearchListActivity.class);
      }
      else
      {
        ((Intent) intent).setClass(getActivity(), SearchListActivity.class);
      }
      ((Intent) intent).putExtra("text", text);
      ((Intent) intent).putExtra("inputType", inputType);
      ((Intent) intent).putExtra("searchType", "mt|bd");
      // Started from the fragment, so request code 2 comes back to this fragment's
      // onActivityResult.
      startActivityForResult((Intent) intent, 2);
      // The popup and keyboard close 50 ms later on the main thread, after the results activity
      // has been started.
      new Handler().postDelayed(new PlatformListener(this), 50);
      Properties properties = new Properties();
      // The event records one of two labels, on or off, for the user manager's switch.
      properties.put("type", MTApplication.getUserManager().isSwitchOn() ? "开" : "关");
      EventTracker.onEvent(getActivity(), "resource_search_submit", properties);
    }
    else
    {
      Toast.makeText(getActivity(),"不知道搜什么？可以试试我们的推荐词哦☺" , Toast.LENGTH_SHORT).show();
    }
  }

  final void doSearch()
  {
    // The text is trimmed, so a query of only spaces counts as empty.
    String query = searchInput.getText().toString().trim();
    if ((query != null) && (query.length() > 0))
    {
      startSearch(query, "0");
      // The box is cleared after the search starts, so the popup opens empty next time.
      searchInput.setText("");
    }
    else
    {
      query = searchInput.getHint().toString();
      Toast.makeText(getActivity(), "请输入搜索内容!", Toast.LENGTH_SHORT).show();
    }
  }

  public void clear(View v)
  {
    searchInput.setText("");
    EventTracker.onEvent(getActivity(), "resource_search_clean", null);
  }

  public void doSearch(View v)
  {
    doSearch();
    EventTracker.onEvent(getActivity(), "resource_search_submit_btn", null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The input method service is kept for showing and hiding the keyboard around the popup.
    inputMethodManager = ((InputMethodManager) getActivity().getSystemService("input_method"));
    anchorLayout = ((LinearLayout) getView().findViewById(R.id.beautiful_top));
    searchButton = ((RelativeLayout) getView().findViewById(R.id.search_btn));
    // Top bar: search opens the popup, add takes a photo, and the view with the numeric id starts
    // GalleryActivity.
    searchButton.setOnClickListener(new InitTask(this));
    getView().findViewById(R.id.add_btn).setOnClickListener(new ChartletHandlerCallback(this));
    getView().findViewById(2131231463).setOnClickListener(new LoadTask(this));
    pagerContainer = (FrameLayout) getView().findViewById(R.id.main_content);
    jpgTab = (RelativeLayout) getView().findViewById(R.id.static_picture_layout);
    gifTab = ((RelativeLayout) getView().findViewById(R.id.move_picture_layout));
    galleryTab = ((RelativeLayout) getView().findViewById(R.id.gallery_picture_layout));
    jpgLabel = ((TextView) getView().findViewById(R.id.static_picture_title));
    gifLabel = ((TextView) getView().findViewById(R.id.move_picture_title));
    galleryLabel = ((TextView) getView().findViewById(R.id.gallery_picture_title));
    gifIndicator = getView().findViewById(R.id.move_picture_line);
    jpgIndicator = getView().findViewById(R.id.static_picture_line);
    galleryIndicator = getView().findViewById(R.id.gallery_picture_line);
    // Page 0 is attached by hand in the order a PagerAdapter expects: instantiate, set as primary,
    // then finishUpdate to complete the pending changes.
    pagerAdapter = new BeautifulFragmentAdapter(this, getChildFragmentManager());
    Fragment jpgPage = (Fragment) pagerAdapter.instantiateItem(pagerContainer, 0);
    pagerAdapter.setPrimaryItem(pagerContainer, 0, jpgPage);
    pagerAdapter.finishUpdate(pagerContainer);
    jpgTab.setOnClickListener(this);
    gifTab.setOnClickListener(this);
    galleryTab.setOnClickListener(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The jpg child sees every result first, whatever the request or result code.
    if (jpgFragment != null)
      jpgFragment.onActivityResult(requestCode, resultCode, data);
    if (Activity.RESULT_OK == resultCode)
    {
      // A result marked as a finished share ends an active share. The callback runs once and is
      // cleared, the flag is reset and the host activity closes.
      if ((data != null) && (data.getBooleanExtra("is_share_finish", false)))
      {
        if (ShareState.isSharing)
        {
          if (ShareState.shareCallback != null)
          {
            ShareState.shareCallback.onShareFinish();
            ShareState.shareCallback = null;
          }
          ShareState.isSharing = false;
          getActivity().finish();
        }
      }
      else
      {
        switch (requestCode)
        {
          // Request 21 matches the camera intent started by the add button.
          case 21:
            // After a recreate the field is null, so the path saved to preferences before the shot
            // is used. A failing read leaves it null.
            if (templateId == null)
            {
              try
              {
                templateId = MTApplication.getUserManager().getCameraPhotoPath();
              }
              catch (Exception e)
              {
              }
            }
            String photoPath = templateId;
            Intent intent = new Intent(getActivity(), TemplateInfoActivity.class);
            List items = new ArrayList();
            ImageItem item = new ImageItem();
            item.setPath(photoPath);
            // The same type the gallery tab sets for the pictures it passes on.
            item.setType(3);
            items.add(item);
            // The item reaches the editor through the info manager; the intent carries no extras.
            MTApplication.getInfoManager().setItems(items);
            // Started on the activity with request 22, as the gallery tab does.
            getActivity().startActivityForResult(intent, 22);
            EventTracker.onEvent(getActivity(), "gallery_camera_done");
            break;
        }
      }
    }
  }

  @Override
  public void onClick(View v)
  {
    // Each branch acts only when its tab is not already shown.
    switch (v.getId())
    {
      // gif tab: shows the add button, marks its own line and title colour, and swaps page 1 into
      // the container.
      case R.id.move_picture_layout:
        if (this.gifIndicator.getVisibility() != View.VISIBLE)
        {
          this.getView().findViewById(R.id.add_btn).setVisibility(View.VISIBLE);
          searchType = "gif";
          jpgIndicator.setVisibility(View.INVISIBLE);
          gifIndicator.setVisibility(View.VISIBLE);
          galleryIndicator.setVisibility(View.INVISIBLE);
          gifLabel.setTextColor(getActivity().getResources().getColor(2131099713));
          jpgLabel.setTextColor(getActivity().getResources().getColor(2131099698));
          galleryLabel.setTextColor(getActivity().getResources().getColor(2131099698));
          Fragment gifPage = (Fragment) pagerAdapter.instantiateItem(pagerContainer, 1);
          pagerAdapter.setPrimaryItem(pagerContainer, 1, gifPage);
          pagerAdapter.finishUpdate(pagerContainer);
          EventTracker.onEvent(getActivity(), "beautiful_activity_move_picture_bt", null);
        }

        break;
      case R.id.static_picture_layout:
        // jpg tab: the same steps as the gif branch, for page 0.
        if (this.jpgIndicator.getVisibility() != View.VISIBLE)
        {
          this.getView().findViewById(R.id.add_btn).setVisibility(View.VISIBLE);
          searchType = "jpg";
          jpgIndicator.setVisibility(View.VISIBLE);
          gifIndicator.setVisibility(View.INVISIBLE);
          galleryIndicator.setVisibility(View.INVISIBLE);
          gifLabel.setTextColor(getActivity().getResources().getColor(2131099698));
          jpgLabel.setTextColor(getActivity().getResources().getColor(2131099713));
          galleryLabel.setTextColor(getActivity().getResources().getColor(2131099698));
          Fragment jpgPage = (Fragment) pagerAdapter.instantiateItem(pagerContainer, 0);
          pagerAdapter.setPrimaryItem(pagerContainer, 0, jpgPage);
          pagerAdapter.finishUpdate(pagerContainer);
          EventTracker.onEvent(getActivity(), "beautiful_activity_static_picture_bt", null);
        }
        break;
      case R.id.gallery_picture_layout:
        if (this.galleryIndicator.getVisibility() != View.VISIBLE)
        {
          // The add button is hidden only on the gallery tab.
          this.getView().findViewById(R.id.add_btn).setVisibility(View.GONE);
          // With "gallery", startSearch takes its default branch, and search leaves the history
          // grid as it was.
          searchType = "gallery";
          jpgIndicator.setVisibility(View.INVISIBLE);
          gifIndicator.setVisibility(View.INVISIBLE);
          galleryIndicator.setVisibility(View.VISIBLE);
          gifLabel.setTextColor(getActivity().getResources().getColor(2131099698));
          jpgLabel.setTextColor(getActivity().getResources().getColor(2131099698));
          galleryLabel.setTextColor(getActivity().getResources().getColor(2131099713));
          Fragment galleryPage = (Fragment) pagerAdapter.instantiateItem(pagerContainer, 2);
          pagerAdapter.setPrimaryItem(pagerContainer, 2, galleryPage);
          pagerAdapter.finishUpdate(pagerContainer);
          EventTracker.onEvent(getActivity(), "beautiful_activity_gallery_picture_bt", null);
        }
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    this.inflater = inflater;
    return inflater.inflate(2130903153, null);
  }

  public void search(View v)
  {
    // The popup and its listeners are built once and reused. Later calls only refresh the history
    // and suggestions and show the popup again.
    if (searchPopup == null)
    {
      searchView = inflater.inflate(2130903180, null);
      searchInput = ((AutoCompleteTextView) searchView.findViewById(R.id.search_inputBox));
      searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
      searchInput.addTextChangedListener(new SearchTextWatcher(this));
      historyGrid = ((GridView) searchView.findViewById(R.id.history_grid));
      historyGrid.setOnItemClickListener(new HistoryItemClickListener(this));
      searchView.findViewById(R.id.clear).setOnClickListener(new ClearClickListener(this));
      searchView.findViewById(R.id.search).setOnClickListener(new SearchClickListener(this));
      searchView.findViewById(R.id.voice_btn).setOnClickListener(new VoiceClickListener(this));
      searchView.findViewById(R.id.back).setOnClickListener(new BackClickListener(this));
      searchPopup = new SearchPopupWindow(getActivity(), searchView, -1);
    }
    // For the gallery tab, the grid keeps whatever state it had.
    if (searchType.equals("jpg"))
      ((View) searchView.findViewById(R.id.history_grid)).setVisibility(View.VISIBLE);
    else if (searchType.equals("gif"))
      ((View) searchView.findViewById(R.id.history_grid)).setVisibility(View.GONE);
    // Runs after the views exist, because it fills searchInput and historyGrid.
    refreshHistory();
    // Suggestions are gathered on a background thread and set when done.
    new DoneTask(this).execute(new String[0]);
    // The keyboard is requested 200 ms later, after the popup is shown.
    new Handler().postDelayed(new ShowKeyboardRunnable(this), 200);
    // Measured once and cached. A result of 0 is measured again on the next search.
    if (statusBarHeight == 0)
    {
      Rect frame = new Rect();
      getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
      statusBarHeight = frame.top;
    }
    // The y offset places the popup below the status bar.
    searchPopup.showAtLocation(anchorLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 10, this.statusBarHeight);
    EventTracker.onEvent(getActivity(), "resource_search_btn");
  }

  @Override
  public void setMenuVisibility(boolean isVisibleToUser)
  {
    // Only the jpg child is told; the other tab fragments are not.
    super.setMenuVisibility(isVisibleToUser);
    if (jpgFragment != null)
      jpgFragment.setMenuVisibility(isVisibleToUser);
  }

  public void voice(View v)
  {
    // The box is emptied before recognition. The result writes the spoken text back and searches
    // it.
    searchInput.setText("");
    if (voiceDialog == null)
      voiceDialog = new VoiceDialog(getActivity());
    // The listener is set on every call, so a reused dialog always reports to this fragment.
    voiceDialog.setResultListener(new VoiceResultCallback(this));
    voiceDialog.show();
    EventTracker.onEvent(getActivity(), "resource_search_voice", null);
  }

  /** Search button of the top bar: opens the search popup. */
  static class InitTask implements View.OnClickListener
  {
    final BeautifulFragment fragment;

    InitTask(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onClick(View v)
    {
      fragment.search(v);
    }
  }

  /** Add button: takes a photo; request 21 comes back through the activity and opens the editor. */
  static class ChartletHandlerCallback implements View.OnClickListener
  {
    final BeautifulFragment fragment;

    ChartletHandlerCallback(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onClick(View v)
    {
      // A null path means there is nowhere to save. A toast shows and no camera starts.
      String path = PathUtils.createImagePath(null);
      if (path == null)
      {
        Toast.makeText(fragment.getActivity(), "存储卡已拔出，功能不能使用！", Toast.LENGTH_SHORT).show();
        return;
      }
      // The parent folder is created first so the camera app can write the file.
      new File(path).getParentFile().mkdirs();
      // The path is kept in the field and in preferences, so request 21 can find it even after the
      // fragment is recreated.
      fragment.templateId = path;
      MTApplication.getUserManager().getEditor().putString(AppPreferences.KEY_CAMERA_PHOTO, path).commit();
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
      fragment.getActivity().startActivityForResult(intent, 21);
      EventTracker.onEvent(fragment.getActivity(), "gallery_camera");
    }
  }

  /** Load button: picks a picture of the phone's album. */
  static class LoadTask implements View.OnClickListener
  {
    final BeautifulFragment fragment;

    LoadTask(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onClick(View v)
    {
      fragment.startActivity(new Intent(fragment.getActivity(), GalleryActivity.class));
    }
  }

  static class SearchEditorActionListener implements TextView.OnEditorActionListener
  {
    final BeautifulFragment fragment;

    SearchEditorActionListener(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
      // Search or Done on the soft keyboard, or an Enter key event, submits the query. Returning
      // true consumes the action.
      if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
          || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
      {
        fragment.doSearch();
        return true;
      }
      return false;
    }
  }

  /** The clear button shows only while there is text. */
  static class SearchTextWatcher implements TextWatcher
  {
    final BeautifulFragment fragment;

    SearchTextWatcher(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public void afterTextChanged(Editable s)
    {
      fragment.searchView.findViewById(R.id.clear).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
  }

  static class HistoryItemClickListener implements AdapterView.OnItemClickListener
  {
    final BeautifulFragment fragment;

    HistoryItemClickListener(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      // Positions map straight into historyList, in the grid order refreshHistory built.
      fragment.startSearch((String) fragment.historyList.get(position), "1");
      EventTracker.onEvent(fragment.getActivity(), "resource_search_history");
    }
  }

  static class ClearClickListener implements View.OnClickListener
  {
    final BeautifulFragment fragment;

    ClearClickListener(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onClick(View v)
    {
      fragment.clear(v);
    }
  }

  static class SearchClickListener implements View.OnClickListener
  {
    final BeautifulFragment fragment;

    SearchClickListener(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onClick(View v)
    {
      fragment.doSearch(v);
    }
  }

  static class VoiceClickListener implements View.OnClickListener
  {
    final BeautifulFragment fragment;

    VoiceClickListener(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onClick(View v)
    {
      fragment.voice(v);
    }
  }

  /** Closes the search popup and the keyboard. */
  static class BackClickListener implements View.OnClickListener
  {
    final BeautifulFragment fragment;

    BackClickListener(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onClick(View v)
    {
      fragment.inputMethodManager.hideSoftInputFromWindow(fragment.searchInput.getWindowToken(), 0);
      fragment.searchPopup.dismiss();
    }
  }

  /** The searched words, one cell each. */
  static class HistoryAdapter extends BaseAdapter
  {
    final BeautifulFragment fragment;

    HistoryAdapter(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public int getCount()
    {
      return fragment.historyList.size();
    }

    public Object getItem(int position)
    {
      return fragment.historyList.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Recycled cells keep their layout; only the text changes.
      TextView view = (TextView) convertView;
      if (view == null)
      {
        view = new TextView(parent.getContext());
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setPadding(8, 16, 8, 16);
      }
      view.setText((String) fragment.historyList.get(position));
      return view;
    }
  }

  /** Runs just after a search started: the popup and the keyboard go away. */
  static class PlatformListener implements Runnable
  {
    final BeautifulFragment fragment;

    PlatformListener(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void run()
    {
      // Does nothing if the popup was never built or is already closed.
      if (fragment.searchPopup != null && fragment.searchPopup.isShowing())
      {
        fragment.inputMethodManager.hideSoftInputFromWindow(fragment.searchInput.getWindowToken(), 0);
        fragment.searchPopup.dismiss();
      }
    }
  }

  static class ShowKeyboardRunnable implements Runnable
  {
    final BeautifulFragment fragment;

    ShowKeyboardRunnable(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void run()
    {
      // Focus is requested first because the soft keyboard attaches to the focused view.
      fragment.searchInput.requestFocus();
      fragment.inputMethodManager.showSoftInput(fragment.searchInput, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  /** Fills the input's suggestions with the words searched before and the hot words. */
  static class DoneTask extends AsyncTask<String, Void, List<String>>
  {
    final BeautifulFragment fragment;

    DoneTask(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    protected List<String> doInBackground(String... params)
    {
      // The user's own hot words come first, then the comma-separated general ones not yet
      // present. User words [b] with general "a,b,a" give [b, a].
      List<String> words = new ArrayList<String>(MTApplication.getUserManager().getUserHotwords());
      for (String word : MTApplication.getUserManager().getHotWords().split(","))
      {
        if (word.length() > 0 && !words.contains(word))
          words.add(word);
      }
      return words;
    }

    @Override
    protected void onPostExecute(List<String> words)
    {
      // Skipped if the fragment has left its activity by the time the load finishes.
      if (fragment.getActivity() != null)
        fragment.searchInput.setAdapter(new ArrayAdapter<String>(fragment.getActivity(),
            android.R.layout.simple_dropdown_item_1line, words));
    }
  }

  /** The spoken words are searched for. */
  static class VoiceResultCallback implements VoiceDialog.ResultListener
  {
    final BeautifulFragment fragment;

    VoiceResultCallback(BeautifulFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onResult(String text)
    {
      // The text is shown in the box and searched with inputType "2". Empty text only shows the
      // toast.
      fragment.searchInput.setText(text);
      fragment.startSearch(text, "2");
    }
  }
}
