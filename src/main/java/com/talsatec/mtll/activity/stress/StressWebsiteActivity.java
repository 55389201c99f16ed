/*
 * Shows the page from the intent's "url" extra in a WebView with JavaScript on and caching off. A
 * WebChromeClient sends the page title to the title bar and the load progress to the progress bar,
 * and a WebViewClient keeps links loading in the same WebView. The back key steps back through the
 * WebView history while there is history, and otherwise gets the default handling.
 */
package com.talsatec.mtll.activity.stress;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.activity.parent.SuperActivity;

public class StressWebsiteActivity extends SuperActivity {
    
    /**
     * Closes the page without setting a result.
     */
    public void back(View view) {
        this.finish();
    }
    
    private String url;
    
    TextView titleView;
    ProgressBar progressBar;
    private WebView webView;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903257);
        this.url = this.getIntent().getStringExtra("url");
        titleView = (TextView)findViewById(2131231852);
        progressBar = (ProgressBar)findViewById(2131231853);
        webView = (WebView)findViewById(2131231854);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);// 支持js
        // With caching off, every load, including going back, fetches the page again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 关闭缓存
        settings.setSupportMultipleWindows(false);// 多窗口
        settings.setDefaultTextEncodingName("UTF-8");
        // The wide viewport together with overview mode lays the page out at its own viewport
        // width, then zooms out to fit the screen.
        settings.setUseWideViewPort(true);// 使用宽视口
        settings.setLoadWithOverviewMode(true);// 页面缩放至屏幕宽度
        webView.setWebChromeClient(new StressWebChromeClient(this));
        webView.setWebViewClient(new ReplaceTextWatcher(this));
        webView.loadUrl(this.url);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Going back consumes the key; with no history left, super handles it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /** The page's title goes to the title bar; the bar shows the loading progress. */
    static class StressWebChromeClient extends WebChromeClient {
        final StressWebsiteActivity activity;

        StressWebChromeClient(StressWebsiteActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            activity.titleView.setText(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            activity.progressBar.setProgress(newProgress);
            // The bar is shown while loading and hidden once progress reaches 100; for example, 40
            // shows it and 100 hides it.
            activity.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    /** Links open in this WebView. */
    static class ReplaceTextWatcher extends WebViewClient {
        final StressWebsiteActivity activity;

        ReplaceTextWatcher(StressWebsiteActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every link in this WebView and returns true, so the system does not open
            // another app for it.
            view.loadUrl(url);
            return true;
        }
    }
}
