/*
 * Shows an ad page in a WebView inside a panel that zooms in and out. load stores the ad position
 * and runs LoadTask, which fetches the title and address from the ad server and then, on the main
 * thread, fills in the title, starts loading the page and opens the panel. Links containing .apk
 * on the same host as pageUrl go to download, which installs the cached file through LocalFileTask
 * or first fetches it through DownloadTask. Progress reaches the bar through PageHandler. pageUrl,
 * set by LoadTask, is what the view client compares hosts against.
 */
package com.talsatec.mtll.adt;

import android.os.AsyncTask;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.PathUtils;

import org.json.JSONObject;

public class WebpageFragment extends SuperFragment
{
  private View rootView;

  LinearLayout rootLayout;

  TextView titleView;

  WebView webView;

  ProgressBar downloadBar;

  ProgressBar loadingBar;

  String pageTitle;

  String pageUrl;

  /**
   * Ad position, sent to the server as the "id" query value.
   */
  int position;

  public long itemId;

  /**
   * When set by setFinishOnClose, closing finishes the whole activity instead of hiding the panel.
   */
  private boolean finishActivity = false;

  /**
   * Receives download progress from the downloading thread and passes it to the bar.
   */
  Handler handler = new PageHandler(this);

  /**
   * Hides the panel as INVISIBLE (4), so it keeps its space, then plays the zoom-out animation; if
   * the animation fails to load, the panel just stays hidden.
   */
  final void close()
  {
    if (finishActivity) {
      getActivity().finish();
    } else {
      rootLayout.setVisibility(4);
      try {
        rootLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(),
            ResourceHelper.getInstance(getActivity()).getAnim("mtll_adt_template_info_zoom_out")));
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Makes the panel VISIBLE (0) and plays the zoom-in animation; LoadTask calls it once the page
   * starts loading.
   */
  static void open(WebpageFragment fragment)
  {
    fragment.rootLayout.setVisibility(0);
    try {
      fragment.rootLayout.startAnimation(AnimationUtils.loadAnimation(fragment.getActivity(),
          ResourceHelper.getInstance(fragment.getActivity()).getAnim("mtll_adt_template_info_zoom_in")));
    }
    catch (Exception e) {
    }
  }

  public final void setFinishOnClose()
  {
    finishActivity = true;
  }

  public final void load(int position, long itemId)
  {
    this.position = position;
    this.itemId = itemId;
    new LoadTask(this, (byte) 0).execute(new String[0]);
  }

  /**
   * For the host's back key: closes the panel and returns true only when it is visible, otherwise
   * returns false so the host handles back itself.
   */
  public final boolean handleBack()
  {
    boolean handled;
    if (rootLayout.getVisibility() == 0) {
      close();
      handled = true;
    } else {
      handled = false;
    }
    return handled;
  }

  /**
   * Resets and shows the download bar, then either installs the cached file for the URL or
   * downloads it to that path first.
   */
  public void download(String url)
  {
    String path = PathUtils.getCachePath(url);
    downloadBar.setProgress(0);
    downloadBar.setVisibility(0);

    // An already downloaded file is used directly
    if (FileUtils.exists(path))
      new LocalFileTask(this, path).execute(new String[0]);
    else
      new DownloadTask(this, url, path).execute(new String[0]);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(ResourceHelper.getInstance(getActivity()).getLayout("mtll_ad_web_page"), container, false);

    rootLayout = ((LinearLayout)rootView.findViewById(ResourceHelper.getInstance(getActivity()).getId("mtll_root_layout")));

    rootView.findViewById(ResourceHelper.getInstance(getActivity()).getId("mtll_btn_back")).setOnClickListener(new BackClickListener(this));

    titleView = ((TextView)rootView.findViewById(ResourceHelper.getInstance(getActivity()).getId("mtll_tv_title_text")));

    loadingBar = ((ProgressBar)rootView.findViewById(ResourceHelper.getInstance(getActivity()).getId("mtll_progress_loading")));

    downloadBar = ((ProgressBar)rootView.findViewById(ResourceHelper.getInstance(getActivity()).getId("mtll_progress_download")));

    webView = ((WebView)rootView.findViewById(ResourceHelper.getInstance(getActivity()).getId("mtll_guide_page_web_view")));

    webView.setHorizontalScrollBarEnabled(true);
    webView.setVerticalScrollBarEnabled(true);

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Mode 2 is LOAD_NO_CACHE, so the ad page is always fetched from the network.
    webSettings.setCacheMode(2);
    webSettings.setSupportMultipleWindows(false);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setDefaultTextEncodingName("UTF-8");

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int mDensity = metrics.densityDpi;

    // Screens of 213, 240 and 320 dpi get FAR zoom, 160 gets MEDIUM and 120 gets CLOSE; any other
    // density keeps the WebView default.
    if (mDensity == 240)
      webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    else if (mDensity == 160)
      webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
    else if (mDensity == 120)
      webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
    else if (mDensity == 320)
      webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    else if (mDensity == 213) {
      webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    }
    webView.setWebViewClient(new WebpageViewClient(this));

    return rootView;
  }

  @Override
  public void onDestroy() {
    ViewRecycler.recycle(rootView);

    super.onDestroy();
  }

  /** Asks the ad server for the page of ad position (title and address), then shows it. */
  static class LoadTask extends AsyncTask<String, Void, JSONObject> {
    private final WebpageFragment fragment;

    LoadTask(WebpageFragment fragment, byte unused) {
      this.fragment = fragment;
    }

    /**
     * Any network or JSON error yields null, and onPostExecute then does nothing, leaving the
     * panel closed.
     */
    protected JSONObject doInBackground(String... params) {
      try {
        Bundle query = new Bundle();
        query.putString("id", String.valueOf(fragment.position));
        return new JSONObject(HttpHelper.request(AD_INFO_URL, "GET", query));
      } catch (Exception e) {
        return null;
      }
    }

    protected void onPostExecute(JSONObject json) {
      // Without a view to fill, the reply is dropped.
      if (json == null || fragment.webView == null)
        return;
      // optString gives an empty string for a missing key instead of throwing.
      fragment.pageTitle = json.optString("title");
      fragment.pageUrl = json.optString("url");
      fragment.titleView.setText(fragment.pageTitle);
      fragment.loadingBar.setVisibility(View.VISIBLE);
      fragment.webView.loadUrl(fragment.pageUrl);
      open(fragment);
    }
  }

  static final String AD_INFO_URL = "http://f.app.example/jctj/ad";

  /** Download progress: 0 the length, 1 the bytes so far. */
  static class PageHandler extends Handler {
    private final WebpageFragment fragment;

    PageHandler(WebpageFragment fragment) {
      this.fragment = fragment;
    }

    /**
     * msg.obj must be an Integer; any other what value is ignored.
     */
    public void handleMessage(Message msg) {
      if (msg.what == 0)
        fragment.downloadBar.setMax((Integer) msg.obj);
      else if (msg.what == 1)
        fragment.downloadBar.setProgress((Integer) msg.obj);
    }
  }

  /** Fetches the file a page links to, then installs it. */
  static class DownloadTask extends AsyncTask<String, Void, Boolean> {
    private final WebpageFragment fragment;
    private final String url;
    private final String path;

    DownloadTask(WebpageFragment fragment, String url, String path) {
      this.fragment = fragment;
      this.url = url;
      this.path = path;
    }

    protected Boolean doInBackground(String... params) {
      // Runs on the worker thread and reports progress through the fragment's handler.
      return ApkDownloadFragment.downloadFile(url, path, fragment.handler);
    }

    protected void onPostExecute(Boolean done) {
      // Only a completed download is installed; a failure just hides the bar.
      if (done)
        new LocalFileTask(fragment, path).execute();
      else
        fragment.downloadBar.setVisibility(View.GONE);
    }
  }

  /** Installs a file already fetched. */
  static class LocalFileTask extends AsyncTask<String, Void, String> {
    private final WebpageFragment fragment;
    private final String path;

    LocalFileTask(WebpageFragment fragment, String path) {
      this.fragment = fragment;
      this.path = path;
    }

    /**
     * Nothing is done off the main thread; the task only moves installing into onPostExecute.
     */
    protected String doInBackground(String... params) {
      return path;
    }

    protected void onPostExecute(String file) {
      fragment.downloadBar.setVisibility(View.GONE);
      // Skipped when the fragment is detached, since installing needs an activity.
      if (fragment.getActivity() != null)
        FileUtils.installApk(fragment.getActivity(), file, FileUtils.getFileName(file));
    }
  }

  static class BackClickListener implements View.OnClickListener {
    private final WebpageFragment fragment;

    BackClickListener(WebpageFragment fragment) {
      this.fragment = fragment;
    }

    public void onClick(View v) {
      fragment.close();
    }
  }

  /** Links to packages on the ad page's own host are fetched and installed; other links open in the page. */
  static class WebpageViewClient extends WebViewClient {
    private final WebpageFragment fragment;

    WebpageViewClient(WebpageFragment fragment) {
      this.fragment = fragment;
    }

    /**
     * Returning true stops the WebView from following the link. Every URL containing .apk is
     * blocked, but only one whose host matches pageUrl's host, ignoring case, is downloaded; a
     * package link on another host does nothing.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url.contains(".apk")) {
        if (Uri.parse(fragment.pageUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost()))
          fragment.download(url);
        return true;
      }
      return false;
    }

    public void onPageFinished(WebView view, String url) {
      // Hides the spinner that LoadTask showed, once any page finishes.
      fragment.loadingBar.setVisibility(View.GONE);
    }
  }
}
