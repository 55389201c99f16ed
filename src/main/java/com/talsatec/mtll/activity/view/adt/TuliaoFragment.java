/*
 * Shows a search box with a button, a cancel control and a grid of hot words read from
 * preferences, and turns a typed keyword into a search request. onCreateView binds the views and
 * listeners, then loadHistory rebuilds the word list and attaches the grid adapter, and loadData
 * starts a background task. performSearch works on the shared keyword field: it enforces a
 * 30-character limit, clears the box, hides the keyboard, passes the keyword to the callback if
 * one is set and records two statistics events.
 */
package com.talsatec.mtll.activity.view.adt;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.MainADTActivity;
import com.talsatec.mtll.activity.view.ContentHolder;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

public class TuliaoFragment extends Fragment{

    MainADTActivity activity;
    List historyList = new ArrayList();
    AutoCompleteTextView searchInput;
    Button searchButton;
    String keyword;
    ContentHolder historyView;
    private ClearRowClickListener gridAdapter;
    private GridView gridView;

    public TuliaoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainADTActivity; its preferences supply the hint and the hot words.
        activity=(MainADTActivity)getActivity();
        View view = inflater.inflate(R.layout.fragment_tuliao, container, false);
       //setting action
        view.findViewById(R.id.tuliao_setting).setOnClickListener(new SettingsRowClickListener(this));
        searchInput=(AutoCompleteTextView)view.findViewById(R.id.tuliao_search_input);
        searchInput.setHint(activity.appPreferences.getSearchHint());
        searchInput.addTextChangedListener(new AccountRowClickListener(this));
        searchButton=(Button)view.findViewById(R.id.tuliao_search_button);
        searchButton.setOnClickListener(new NightToggleClickListener(this));
        searchInput.setOnEditorActionListener(new AboutRowClickListener(this));
        view.findViewById(R.id.tuliao_search_cancel_search).setOnClickListener(new FeedbackRowClickListener(this));
        gridView = (GridView) view.findViewById(R.id.tuliao_search_history_content);
        gridView.setOnItemClickListener(new HelpRowClickListener(this));
        // gridView and gridAdapter must both be set before loadHistory, which attaches the adapter
        // to the grid.
        gridAdapter=new ClearRowClickListener(this);
        loadHistory();
        loadData();
        view.setOnClickListener(new CacheRowClickListener(this));
       return view;
    }


    /**
     * Null until setCallback is called; performSearch then skips the hand-off but still clears the
     * box and records the events.
     */
    public ExitRowClickListener callback;

    final void loadHistory(){
        String defaultText=activity.appPreferences.getSearchHint();
        searchInput.setHint(defaultText);
        // Cleared first so repeated calls do not duplicate words.
        historyList.clear();
        String text=activity.appPreferences.getHotWords();
        // Hot words are stored comma-separated and empty pieces are dropped, so "a,,b" yields a
        // and b, and an empty setting yields no words.
        String[] strs = text.split(",");
        if(strs!=null&&strs.length>0){
            for(int i=0;i<strs.length;i++){
                if(strs[i].length()!=0){
                    historyList.add(strs[i]);
                }
            }
        }
        gridView.setAdapter(gridAdapter);
    }

    // Rejects keywords longer than 30 characters, otherwise hides the keyboard and passes the keyword on
    static void performSearch(TuliaoFragment fragment) {
        // keyword must be non-null here; a 31-character keyword shows the toast, while a
        // 30-character one goes through.
        if (fragment.keyword.length() > 30) {
            Toast.makeText(fragment.activity, "\u6700\u591a\u5141\u8bb8\u8f93\u5165" + 30 + "\u4e2a\u5b57\u7b26", Toast.LENGTH_SHORT).show();
        } else {
            // Only the box is cleared; the keyword field keeps its value for the callback below.
            fragment.searchInput.setText("");
            ((InputMethodManager) fragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(fragment.activity.getWindow().getDecorView().getWindowToken(), 0);
            if (fragment.callback != null) {
                fragment.callback.onSearch(fragment.keyword);
            }
            StatService.trackCustomEvent(fragment.activity, "adt_tuliao_search_count_300");
            StatService.trackCustomEvent(fragment.activity, "adt_tuliao_search_300");
        }
    }


    public final void loadData() {
        // Runs again each time the view is created.
        new LoadDataTask(this, (byte)0).execute(new String[0]);
    }

    public final void setCallback(ExitRowClickListener callback) {
        this.callback = callback;
    }



}
