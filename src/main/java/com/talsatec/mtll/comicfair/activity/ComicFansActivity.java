/*
 * Shows a paged list of a writer's fans. The writer comes from the intent's user_detail extra, or
 * the logged-in user is used when none is passed. onCreate fills the adapter from the cached list,
 * then loads page 1 from the network. Pull-down reloads page 1, and pull-up asks for the page
 * after the last non-empty one. FansListCallback replaces the list on page 1 and appends later
 * pages, and both the back key and the back button finish with RESULT_OK.
 */
package com.talsatec.mtll.comicfair.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.nativecode.ComicArticleOwnerVo;
import com.talsatec.mtll.nativecode.FansVo;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SimpleDateFormat", "SdCardPath", "HandlerLeak"})
public class ComicFansActivity extends BaseActivity implements
        View.OnClickListener {
    public LoadingDialog presenter;

    PullToRefreshView refreshView;
    private ListView listView;
    // Null when no user_detail extra was passed. The logged-in user's username then keys both the
    // cache and the requests.
    private ComicArticleOwnerVo writerInfo;
    com.talsatec.mtll.comicfair.adapter.ComicZanAdapter adapter;

    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "MM-dd HH:mm");
    // Last page that returned fans. An empty reply leaves it unchanged, so the next pull-up asks
    // for the same page again.
    int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_fans);
        presenter = new LoadingDialog(this);
        writerInfo = (ComicArticleOwnerVo) getIntent().getSerializableExtra("user_detail");

        refreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        refreshView.setHeaderHint("更新于："
                + dateFormat.format(System.currentTimeMillis()));
        rightButton.setVisibility(View.INVISIBLE);

        listView = (ListView) findViewById(R.id.list_view);
        adapter = new com.talsatec.mtll.comicfair.adapter.ComicZanAdapter(this);
        listView.setAdapter(adapter);

        titleView.setText("粉丝");

        // A missing or unreadable cache is ignored, and the network load below fills the list.
        try {
            List<FansVo> list = parseFansList(DataLoader.getCachedFansList(writerInfo == null ? UserSession
                    .getInstance().getUsername() : writerInfo.getWriter_username()));
            adapter.setList(list);
        } catch (Exception e) {

        }

        backButton.setOnClickListener(new FansBackClickListener(this));
        refreshView.setRefreshListener(new FansHeaderRefreshListener(this));
        refreshView.setLoadListener(new FansFooterRefreshListener(this));

        // Runs even when the cache filled the list, and page 1 then replaces it.
        loadFans(1);
    }

    // Returns the new value so a refresh can pass it straight to requestFans.
    static int resetPage(ComicFansActivity activity) {
        activity.page = 1;
        return 1;
    }

    // Offline, it shows a toast and resets the header and footer, so the pull gesture ends without
    // a request.
    private void loadFans(final int pageIndex) {
        if (DataLoader.isNetworkUnavailable(this)) {
            Toast.makeText(this, "请检测网络",
                    Toast.LENGTH_SHORT).show();
            refreshView.resetHeader();
            refreshView.resetFooter();
            return;
        }

        String username = (writerInfo == null ? UserSession.getInstance()
                .getUsername() : writerInfo.getWriter_username());
        DataLoader.loadFansList(UserSession.getInstance()
                        .getUserId(), username, pageIndex,
                new FansListCallback(this, pageIndex));
    }

    static void requestFans(ComicFansActivity activity, int pageIndex) {
        activity.loadFans(pageIndex);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            default:
                break;
        }
    }

    // A missing listData array throws JSONException. Missing fields default to 0 or an empty
    // string, and newlines are removed from nicknames.
    static List<FansVo> parseFansList(String jsonText)
            throws JSONException {
        List<FansVo> scenes = new ArrayList<FansVo>();
        JSONArray jsonArray = new JSONObject(jsonText)
                .getJSONArray("listData");

        for (int i = 0; i < jsonArray.length(); i++) {
            FansVo imageTextVo = new FansVo();
            imageTextVo.setMlid(jsonArray.getJSONObject(i).optInt("mlid",
                    0));
            imageTextVo.setNickname(jsonArray.getJSONObject(i).optString(
                    "nickname", "").replace("\n", ""));
            imageTextVo.setHead_pic(jsonArray.getJSONObject(i).optString(
                    "head_pic", ""));

            scenes.add(imageTextVo);
        }

        return scenes;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_OK with no data before finishing, and the key still goes on to the
        // superclass.
        if (keyCode == event.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Results other than RESULT_OK return before reaching the superclass.
        if (resultCode != RESULT_OK) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** The title's back button. */
    static class FansBackClickListener implements View.OnClickListener {
        final ComicFansActivity activity;

        FansBackClickListener(ComicFansActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.setResult(RESULT_OK);
            activity.finish();
        }
    }

    /** Pull down: page 1 again. */
    static class FansHeaderRefreshListener implements PullToRefreshView.BackClickListener {
        final ComicFansActivity activity;

        FansHeaderRefreshListener(ComicFansActivity activity) {
            this.activity = activity;
        }

        public void onRefresh() {
            requestFans(activity, resetPage(activity));
        }
    }

    /** Pull up: the next page. */
    static class FansFooterRefreshListener implements PullToRefreshView.InitTask {
        final ComicFansActivity activity;

        FansFooterRefreshListener(ComicFansActivity activity) {
            this.activity = activity;
        }

        public void onLoad() {
            // For example, after pages 1 and 2 page is 2 and this asks for 3.
            requestFans(activity, activity.page + 1);
        }
    }

    /** One page of fans: page 1 replaces the list, later pages are appended. */
    static class FansListCallback implements DataLoader.Callback {
        final ComicFansActivity activity;
        final int pageIndex;

        FansListCallback(ComicFansActivity activity, int pageIndex) {
            this.activity = activity;
            this.pageIndex = pageIndex;
        }

        public void onSuccess(String json) {
            activity.refreshView.resetHeader();
            activity.refreshView.resetFooter();
            try {
                List<FansVo> fans = parseFansList(json);
                if (pageIndex == 1) {
                    activity.adapter.setList(fans);
                    // The header hint is updated only when page 1 arrives.
                    activity.refreshView.setHeaderHint("更新于：" + activity.dateFormat.format(System.currentTimeMillis()));
                } else if (fans.isEmpty()) {
                    Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
                } else {
                    activity.adapter.getList().addAll(fans);
                    activity.adapter.notifyDataSetChanged();
                }
                // Only a non-empty reply moves page forward, so after an empty page 3 the next
                // pull-up asks for 3 again.
                if (!fans.isEmpty()) {
                    activity.page = pageIndex;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onFailure(String message) {
            activity.refreshView.resetHeader();
            activity.refreshView.resetFooter();
            Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
        }
    }
}
