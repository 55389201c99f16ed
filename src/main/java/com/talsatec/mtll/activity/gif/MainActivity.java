/*
 * Hosts the GIF categories as a row of tabs above a ViewPager, with one FragmentPullRefreshView
 * per category, plus a search popup. onCreate only finds the views and starts PageChangeListener,
 * which fetches the categories off the main thread, then builds the tabs and sets the pager
 * adapter; tabs and pages match by index into categories. Tapping a tab moves the pager, and a
 * page change highlights its tab. Typed, suggested or spoken searches open SearchListActivity, and
 * a child result flagged is_share_finish is passed up, closing this screen too.
 */
package com.talsatec.mtll.activity.gif;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.gallery.FavoritesActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperFragmentActivity;
import com.talsatec.mtll.model.CategoryItem;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.view.SearchPopupWindow;
import com.talsatec.mtll.view.VoiceDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends SuperFragmentActivity
{
    LayoutInflater inflater;
    LinearLayout tabContainer;
    /**
     * One list shared by the tabs and the pager adapter, which keeps this same list; tab index i
     * and page i both refer to entry i.
     */
    List categories = new ArrayList();
    ViewPager viewPager;
    private LinearLayout tabsLayout;
    private HorizontalScrollView tabScrollView;
    View searchView;
    private ImageView searchIcon;
    private SearchPopupWindow searchPopup;
    AutoCompleteTextView searchInput;
    LinearLayout bottomLayout;
    InputMethodManager inputMethodManager;
    VoiceDialog voiceDialog;
    /**
     * Attached to the pager only after the adapter, in PageChangeListener.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new TabClickListener(this);

    /**
     * Read once from the window's visible frame at a search, and used as the popup's top offset.
     */
    private int statusBarHeight;

    final void updateSearchHint()
    {
        this.searchInput.setHint(MTApplication.getUserManager().getSearchHint());
    }

    final void highlightTab(int position)
    {
        // Colours the chosen tab and scrolls the strip when that tab lies partly outside the
        // visible area.
        for (int i = 0; i < this.tabContainer.getChildCount(); i++)
        {
            View tabItem = this.tabContainer.getChildAt(i);
            TextView tabNameTextView = (TextView)tabItem.findViewById(R.id.tab_name);
            if (i == position)
            {
                tabNameTextView.setTextColor(getResources().getColor(R.color.tab_title_selected));
                // If the right edge lies past the visible area, the strip scrolls so the tab ends
                // at the right edge. For example, left 900, width 200, strip 1000 and scroll 0
                // give 100 > 0, so the strip scrolls to |900 - 1000 + 200| = 100. If instead the
                // left edge lies before the scroll position, the strip scrolls to the tab's left.
                if (tabItem.getLeft() + tabItem.getWidth() - this.tabScrollView.getWidth() - this.tabScrollView.getScrollX() > 0)
                    this.tabScrollView.scrollTo(Math.abs(tabItem.getLeft() - this.tabScrollView.getWidth() + tabItem.getWidth()), 0);
                else if (this.tabScrollView.getScrollX() - tabItem.getLeft() > 0)
                    this.tabScrollView.scrollTo(tabItem.getLeft(), 0);
            }
            else
            {
                tabNameTextView.setTextColor(getResources().getColor(R.color.tab_title_un_selected));
            }
        }
    }

    // Rebuilds the category tabs and selects the first one
    static void buildTabs(MainActivity activity)
    {
        // Old tabs are removed first, so a rebuild does not duplicate them.
        activity.tabContainer.removeAllViews();
        for (int i = 0; i < activity.categories.size(); i++)
        {
            CategoryItem categoryItem = (CategoryItem)activity.categories.get(i);
            View tabItem = activity.inflater.inflate(R.layout.gif_home_tab_item, null);
            ((TextView)tabItem.findViewById(R.id.tab_name)).setText(categoryItem.name);
            // Each listener keeps its index, which must be the pager page of the same category.
            tabItem.setOnClickListener(new TabItemClickListener(activity, i));
            activity.tabContainer.addView(tabItem);
        }
        // The page listener is not yet attached, and a new adapter starts on page 0, so the first
        // tab is marked here.
        activity.highlightTab(0);
    }

    public void back(View view)
    {
        finish();
    }

    public void doSearch(View view)
    {
        String searchStr = this.searchInput.getText().toString().trim();
        // An empty input falls back to the hint, the suggested word that updateSearchHint set.
        if ((searchStr == null) || (searchStr.length() <= 0)) searchStr = this.searchInput.getHint().toString();
        if (TextUtils.isEmpty(searchStr))
        {
            Toast.makeText(this, "不知道搜什么？可以试试我们的推荐词哦☺", 0).show();
        }
        else
        {
            this.searchPopup.dismiss();

            Intent searchIntent = new Intent(this, SearchListActivity.class);
            searchIntent.putExtra("text", searchStr);
            searchIntent.putExtra("inputType", "0");
            // Request code 2. onActivityResult reads only the is_share_finish flag of the result,
            // as it does for the favourites screen and the GIF pages.
            startActivityForResult(searchIntent, 2);
        }
        // The input is cleared in both cases, so the next popup starts empty.
        this.searchInput.setText("");
    }

    public void favorites(View v)
    {
        Intent intent = new Intent(this, FavoritesActivity.class);
        startActivityForResult(intent, 3);
        EventTracker.onEvent(this, "resource_favorites");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // -1 is RESULT_OK. When a child screen reports a finished share, the same flag is returned
        // to this screen's caller, and this screen closes, so the chain unwinds to the screen that
        // started it.
        if ((-1 == resultCode) && (data != null) && (data.getBooleanExtra("is_share_finish", false)))
        {
            Intent info = new Intent();
            info.putExtra("is_share_finish", true);
            setResult(-1, info);
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_activity_main);
        this.inflater = LayoutInflater.from(this);
        this.inputMethodManager = ((InputMethodManager)getSystemService("input_method"));

        this.searchIcon = ((ImageView)findViewById(R.id.search_icon));
        this.tabsLayout = ((LinearLayout)findViewById(R.id.tabs_layout));
        this.tabScrollView = ((HorizontalScrollView)findViewById(R.id.tabs_scroll));
        this.tabContainer = ((LinearLayout)findViewById(R.id.tab_container));
        this.viewPager = ((ViewPager)findViewById(2131231472));
        this.bottomLayout = ((LinearLayout)findViewById(R.id.bottom_layout));

        // Until this task finishes, the pager has no adapter and the tab strip is empty.
        new PageChangeListener(this).execute(new String[0]);
    }

    public void search(View view)
    {
        // The popup and its input are built on the first search only; later calls reuse them, so
        // their listeners are attached once.
        if (this.searchPopup == null)
        {
            this.searchView = this.inflater.inflate(R.layout.layout_search_input, null);
            this.searchInput = ((AutoCompleteTextView)this.searchView.findViewById(R.id.input));
            this.searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
            this.searchInput.addTextChangedListener(new SearchTextWatcher(this));
            // The search button starts hidden; SearchTextWatcher shows it once text is typed.
            this.searchView.findViewById(R.id.search).setVisibility(8);
            this.searchPopup = new SearchPopupWindow(this, this.searchView, -1);
        }

        updateSearchHint();
        // The suggestions are rebuilt each time the popup opens.
        new TabSelectTask(this).execute(new String[0]);
        // Focus and keyboard come 200 ms later, after the popup has been shown below.
        new Handler().postDelayed(new VoiceResultListener(this), 200);
        // frame.top of the visible frame is taken as the status bar height. While it reads 0, it
        // is read again at the next search.
        if (this.statusBarHeight == 0)
        {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            this.statusBarHeight = frame.top;
        }

        this.searchPopup.showAtLocation(this.tabsLayout, 49, 10, this.statusBarHeight);

    }

    public void voice(View view)
    {
        // searchInput exists only after search() has run once; this method assumes it.
        this.searchInput.setText("");
        if (this.voiceDialog == null) this.voiceDialog = new VoiceDialog(this);

        // The dialog is kept between calls, and the listener is set on each one.
        this.voiceDialog.setResultListener(new ShowKeyboardDelayTask(this));
        this.voiceDialog.show();
    }

    /** The GIF categories, each a tab and a page, from the GIF server. */
    static final String CLASSES_URL = "http://f.picchat.example/gif/classes";

    /** The page shown marks its tab. */
    static class TabClickListener implements ViewPager.OnPageChangeListener
    {
        final MainActivity activity;

        TabClickListener(MainActivity activity)
        {
            this.activity = activity;
        }

        public void onPageSelected(int position)
        {
            this.activity.highlightTab(position);
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        public void onPageScrollStateChanged(int state)
        {
        }
    }

    /** Loads the categories; then the tabs are built and the pager gets one page per category. */
    static class PageChangeListener extends AsyncTask<String, Void, List>
    {
        final MainActivity activity;

        PageChangeListener(MainActivity activity)
        {
            this.activity = activity;
        }

        protected List doInBackground(String... params)
        {
            List list = new ArrayList();
            try
            {
                String json = HttpHelper.request(CLASSES_URL, "GET", null);
                // A null answer leaves the list empty. A malformed answer throws inside Gson and
                // is caught, which also leaves it empty, so no tabs and no pages appear.
                if (json != null) list.addAll(Arrays.asList(new Gson().fromJson(json, CategoryItem[].class)));
            }
            catch (RuntimeException e)
            {
                list.clear();
            }
            return list;
        }

        protected void onPostExecute(List list)
        {
            // The screen may have been left during the request; then nothing is built.
            if (this.activity.isFinishing()) return;
            this.activity.categories.clear();
            this.activity.categories.addAll(list);
            buildTabs(this.activity);
            // The adapter keeps the categories list itself and gets no gif fragment, so the pages'
            // pull callbacks record nothing.
            this.activity.viewPager.setAdapter(new FragmentPagerAdapter(this.activity.getSupportFragmentManager(), null, this.activity.categories));
            this.activity.viewPager.setOnPageChangeListener(this.activity.pageChangeListener);
        }
    }

    static class TabItemClickListener implements View.OnClickListener
    {
        final MainActivity activity;
        final int index;

        TabItemClickListener(MainActivity activity, int index)
        {
            this.activity = activity;
            this.index = index;
        }

        public void onClick(View v)
        {
            // highlightTab is also called directly, because setCurrentItem on the page already
            // shown reports no page change.
            this.activity.viewPager.setCurrentItem(this.index);
            this.activity.highlightTab(this.index);
        }
    }

    /** The keyboard's search key searches. */
    static class SearchEditorActionListener implements TextView.OnEditorActionListener
    {
        final MainActivity activity;

        SearchEditorActionListener(MainActivity activity)
        {
            this.activity = activity;
        }

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Every editor action searches, whatever its actionId, and returning true consumes it.
            this.activity.doSearch(v);
            return true;
        }
    }

    /** The search button of the popup shows only while there is text. */
    static class SearchTextWatcher implements TextWatcher
    {
        final MainActivity activity;

        SearchTextWatcher(MainActivity activity)
        {
            this.activity = activity;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        public void afterTextChanged(Editable s)
        {
            this.activity.searchView.findViewById(R.id.search).setVisibility(s.length() > 0 ? 0 : 8);
        }
    }

    /** Offers the hot words as suggestions of the search input. */
    static class TabSelectTask extends AsyncTask<String, Void, List>
    {
        final MainActivity activity;

        TabSelectTask(MainActivity activity)
        {
            this.activity = activity;
        }

        protected List doInBackground(String... params)
        {
            List words = new ArrayList();
            // The hot words come as one comma-separated string; each entry is trimmed and empty
            // entries are dropped, so "cat, ,dog" gives cat and dog.
            for (String word : MTApplication.getUserManager().getHotWords().split(","))
            {
                if (word.trim().length() > 0) words.add(word.trim());
            }
            return words;
        }

        protected void onPostExecute(List words)
        {
            // onPostExecute runs on the main thread. searchInput exists here because only search()
            // starts this task.
            this.activity.searchInput.setAdapter(new ArrayAdapter(this.activity, android.R.layout.simple_dropdown_item_1line, words));
        }
    }

    /** Puts the cursor into the search input and opens the keyboard. */
    static class VoiceResultListener implements Runnable
    {
        final MainActivity activity;

        VoiceResultListener(MainActivity activity)
        {
            this.activity = activity;
        }

        public void run()
        {
            this.activity.searchInput.requestFocus();
            this.activity.inputMethodManager.showSoftInput(this.activity.searchInput, 0);
        }
    }

    /** A recognised phrase is searched. */
    static class ShowKeyboardDelayTask implements VoiceDialog.ResultListener
    {
        final MainActivity activity;

        ShowKeyboardDelayTask(MainActivity activity)
        {
            this.activity = activity;
        }

        public void onResult(String text)
        {
            this.activity.searchInput.setText(text);
            // doSearch does not use its view argument, so null is fine here.
            this.activity.doSearch(null);
        }
    }
}
