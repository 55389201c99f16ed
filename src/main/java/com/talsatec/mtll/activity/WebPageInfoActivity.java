/*
 * Shows a web page described by intent extras (title, content, url, small_image, big_image) and
 * offers to save or share its picture. onCreate works out cache paths for both images, starts
 * DownloadService for any image not yet on disk, and loads the url in a WebView whose client keeps
 * navigation inside it. The share dialog's listener reads the shared fields. For btn_save it
 * copies the cached image to a new image path; for any other button it builds a send intent from
 * the title, finalUrl and the image if one is present. Back, from the key or the button, blanks
 * the page and finishes.
 */
package com.talsatec.mtll.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.BaseRequest;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.OnDialogListener;
import com.talsatec.mtll.activity.view.SaveDialog;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.wxapi.WxApiFactory;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.FileUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.stat.StatService;

import java.io.File;

public class WebPageInfoActivity extends SuperActivity
  implements IWeiboHandler.Request
{
  private Button backButton;
  private String bigImage;
  String bigImagePath;
  String content;
  com.talsatec.mtll.util.AppPreferences prefs;
  ProgressBar progressBar;
  private Button shareButton;
  SaveDialog shareDialog;
  String smallImage;
  String smallImagePath;
  String title;
  private TextView titleView;
  private String url;
  String finalUrl;
  WebView webView;
  IWXAPI wxApi;
  private OnDialogListener shareListener = new WebPageShareListener(this);

  public void onRequest(BaseRequest request)
  {
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_page_info);
    this.prefs = new com.talsatec.mtll.util.AppPreferences(this);
    this.wxApi = WxApiFactory.getApi((Context) this);
    this.title = getIntent().getStringExtra("title");
    this.content = getIntent().getStringExtra("content");
    this.url = getIntent().getStringExtra("url");
    // finalUrl is the link that gets shared: client_from=kg_client becomes an empty client_from.
    // For example, ...?client_from=kg_client&a=1 becomes ...?client_from=&a=1. The page itself
    // loads the unmodified url.
    this.finalUrl = this.url.replace("client_from=kg_client", "client_from=");
    this.smallImage = getIntent().getStringExtra("small_image");
    // Each cache path is derived from the file name of the image URL. A null path skips that
    // image's download below.
    this.smallImagePath = PathUtils.getCachePath(FileUtils.getFileName(this.smallImage));
    this.bigImage = getIntent().getStringExtra("big_image");
    this.bigImagePath = PathUtils.getCachePath(FileUtils.getFileName(this.bigImage));
    this.backButton = ((Button)findViewById(R.id.back));
    this.backButton.setOnClickListener(new WebPageBackListener(this));
    this.titleView = ((TextView)findViewById(R.id.title));
    String shownTitle = this.title;
    // Titles over 10 characters are cut to their first 10 plus an ellipsis. For example, a
    // 12-character title shows 10 characters and "…".
    if (this.title.length() > 10)
      shownTitle = this.title.substring(0, 10) + "…";
    this.titleView.setText(shownTitle);
    this.progressBar = ((ProgressBar)findViewById(R.id.progressBar));
    this.shareDialog = new SaveDialog(this);
    // The QQ button is added only when ActivityStack reports it enabled. The other three buttons
    // are added unconditionally.
    if (ActivityStack.isQqShareEnabled())
      this.shareDialog.addButton("btn_share_to_qq");
    this.shareDialog.addButton("btn_share_to_qzone");
    this.shareDialog.addButton("btn_share_to_baihe");
    this.shareDialog.addButton("btn_share_to_sogou");
    this.shareDialog.setListener(this.shareListener);
    this.shareButton = ((Button)findViewById(R.id.share));
    this.shareButton.setOnClickListener(new WebPageShareClickListener(this));
    this.webView = ((WebView)findViewById(R.id.web));
    this.webView.setHorizontalScrollBarEnabled(false);
    this.webView.setVerticalScrollBarEnabled(false);
    WebSettings settings = this.webView.getSettings();
    settings.setJavaScriptEnabled(true);
    // The page is fetched from the network every time.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setSupportMultipleWindows(false);
    settings.setDefaultTextEncodingName("UTF-8");
    this.webView.setWebViewClient(new WebPageViewClient(this));
    // Download the share images that are not cached yet
    Intent intent = new Intent("gt.action.DOWNLOADFILE");
    intent.setClass(this, DownloadService.class);
    if ((this.smallImagePath != null) && (!new File(this.smallImagePath).exists()))
    {
      intent.putExtra("download_url", this.smallImage);
      intent.putExtra("download_local", this.smallImagePath);
      startService(intent);
    }
    if ((this.bigImagePath != null) && (!new File(this.bigImagePath).exists()))
    {
      intent.putExtra("download_url", this.bigImage);
      intent.putExtra("download_local", this.bigImagePath);
      startService(intent);
    }
    // The page starts loading while the service fetches any missing images.
    this.webView.loadUrl(this.url);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean result;
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      // The page is replaced with empty markup before finishing, so the current content stops
      // showing. Returning true consumes the key.
      this.webView.loadData("<a></a>", "text/html", "utf-8");
      finish();
      result = true;
    }
    else
    {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  protected void onPause()
  {
    super.onPause();
    StatService.onPause(this);
    com.umeng.analytics.MobclickAgent.onPause(this);
  }

  protected void onResume()
  {
    super.onResume();
    StatService.onResume(this);
    com.umeng.analytics.MobclickAgent.onResume(this);
  }
  /** "btn_save" keeps the page's picture in the album; a share target gets the title, link and picture. */
  static class WebPageShareListener implements OnDialogListener
  {
    private final WebPageInfoActivity activity;

    WebPageShareListener(WebPageInfoActivity activity)
    {
      this.activity = activity;
    }

    public void onDialogClick(String button)
    {
      // The big image is used when its file exists; otherwise the small image's path is used even
      // if that file is missing.
      String image = new File(activity.bigImagePath).isFile() ? activity.bigImagePath : activity.smallImagePath;
      if ("btn_save".equals(button))
      {
        String path = PathUtils.createImagePath(null);
        // On a successful copy the toast shows the new path; otherwise it shows the
        // not-yet-downloaded message.
        Toast.makeText(activity, FileUtils.copyFile(image, path) ? path : "图片尚未下载", Toast.LENGTH_SHORT).show();
        return;
      }
      // By default this is a text share: the title as subject, and the title plus finalUrl as
      // text.
      Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_SUBJECT, activity.title)
          .putExtra(Intent.EXTRA_TEXT, activity.title + " " + activity.finalUrl);
      if (new File(image).isFile())
        send.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image)));
      // The system chooser lets the user pick the receiving app, whichever share button was
      // pressed.
      activity.startActivity(Intent.createChooser(send, null));
    }
  }

  static class WebPageBackListener implements View.OnClickListener
  {
    private final WebPageInfoActivity activity;

    WebPageBackListener(WebPageInfoActivity activity)
    {
      this.activity = activity;
    }

    public void onClick(View v)
    {
      // The on-screen back button goes through the same path as the hardware back key.
      activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
  }

  static class WebPageShareClickListener implements View.OnClickListener
  {
    private final WebPageInfoActivity activity;

    WebPageShareClickListener(WebPageInfoActivity activity)
    {
      this.activity = activity;
    }

    public void onClick(View v)
    {
      activity.shareDialog.show();
    }
  }

  /** Links open in the page itself; the bar shows while a page loads. */
  static class WebPageViewClient extends WebViewClient
  {
    private final WebPageInfoActivity activity;

    WebPageViewClient(WebPageInfoActivity activity)
    {
      this.activity = activity;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Every link loads inside this WebView. Returning true means the URL is not handed
      // elsewhere.
      view.loadUrl(url);
      return true;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      activity.progressBar.setVisibility(View.VISIBLE);
    }

    public void onPageFinished(WebView view, String url)
    {
      activity.progressBar.setVisibility(View.GONE);
    }
  }
}
