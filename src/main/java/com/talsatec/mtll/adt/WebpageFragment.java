package com.talsatec.mtll.adt;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

/**
 * Overlay that shows a web page and animates in and out. After setFinishOnClose, closing finishes
 * the host activity instead.
 */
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

  int position;

  public long itemId;

  private boolean finishActivity = false;

  Handler handler = new PageHandler(this);

  /**
   * Animation errors are ignored. The layout is hidden before the animation starts, so it stays
   * hidden even if the animation fails.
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
   * Made visible before animating, so it shows even if the animation resource fails to load.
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

  /**
   * One-way switch; nothing here resets it.
   */
  public final void setFinishOnClose()
  {
    finishActivity = true;
  }

  /**
   * Fields are set before the task starts so the task sees the new position and itemId.
   */
  public final void load(int position, long itemId)
  {
    this.position = position;
    this.itemId = itemId;
    new LoadTask(this, (byte) 0).execute(new String[0]);
  }

  /**
   * Consumes Back only while the overlay is visible (0 is View.VISIBLE).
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
   * The progress bar is reset and shown before either task starts.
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
    // 2 is LOAD_NO_CACHE, so pages are always fetched from the network.
    webSettings.setCacheMode(2);
    webSettings.setSupportMultipleWindows(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setDefaultTextEncodingName("UTF-8");

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int mDensity = metrics.densityDpi;

    // 120 maps to CLOSE, 160 to MEDIUM, and 213, 240 and 320 to FAR. Any other density keeps the
    // WebView default zoom.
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
}
