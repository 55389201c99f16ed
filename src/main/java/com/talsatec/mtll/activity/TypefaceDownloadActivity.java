/*
 * Screen for downloading typefaces. BitmapUtils.typefaceUrls and typefaceButtonIds are parallel
 * arrays that pair each font URL with its button. onCreate marks fonts whose file already exists
 * as done and registers a receiver for the download result action. A tap starts DownloadService
 * with the URL, the local path and that result action, and the receiver matches the broadcast's
 * URL back to the button to update it. Leaving goes through closeWithResult, which unregisters the
 * receiver and finishes with RESULT_OK.
 */
package com.talsatec.mtll.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;

import java.io.File;

public class TypefaceDownloadActivity extends SuperActivity
  implements View.OnClickListener
{
  private TypefaceDownloadReceiver downloadReceiver;

  /**
   * Unregisters the receiver registered in onCreate and closes with RESULT_OK. The field is
   * cleared, so a second call (a repeated back key) does nothing.
   */
  final void closeWithResult()
  {
    if (this.downloadReceiver == null)
      return;
    unregisterReceiver(this.downloadReceiver);
    this.downloadReceiver = null;
    setResult(RESULT_OK);
    finish();
  }

  public void onClick(View v)
  {
    // The button stops accepting taps at once, so a second tap cannot start a second download. It
    // accepts taps again only if no path is available or the download fails.
    v.setClickable(false);
    for (int i = 0; i < BitmapUtils.typefaceButtonIds.length; i++)
    {
      if (BitmapUtils.typefaceButtonIds[i] != v.getId())
        continue;
      String url = BitmapUtils.typefaceUrls[i];
      // A null path is treated as the storage card being unavailable, and the button is re-enabled
      // so the user can retry.
      String localPath = PathUtils.getTypefacePath(url);
      if (localPath == null)
      {
        Toast.makeText(this, "存储卡已拔出，字体不能下载！", Toast.LENGTH_SHORT).show();
        v.setClickable(true);
        return;
      }
      Toast.makeText(this, "开始下载字体...", Toast.LENGTH_SHORT).show();
      v.setBackgroundResource(2130837639);
      Intent intent = new Intent("gt.action.DOWNLOADFILE");
      intent.setClass(this, DownloadService.class);
      intent.putExtra("download_url", url);
      intent.putExtra("download_local", localPath);
      // When the download ends, the service broadcasts on this action, which the receiver
      // registered in onCreate listens for.
      intent.putExtra("result_action", "gt.action.DOWNLOAD_TYPEFACE");
      startService(intent);
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_typeface_download);
    findViewById(R.id.back).setOnClickListener(new TypefaceBackListener(this));
    // Disable the buttons of typefaces that are already downloaded
    for (int i = 0; i < BitmapUtils.typefaceUrls.length; i++)
    {
      String path = PathUtils.getTypefacePath(BitmapUtils.typefaceUrls[i]);
      // A font with no path, or whose file is not on disk yet, keeps its button clickable.
      if ((path == null) || (!new File(path).exists()))
        continue;
      Button button = (Button)findViewById(BitmapUtils.typefaceButtonIds[i]);
      button.setBackgroundResource(2130837638);
      button.setClickable(false);
    }
    // This registration is paired with the unregister call in closeWithResult.
    this.downloadReceiver = new TypefaceDownloadReceiver(this);
    IntentFilter filter = new IntentFilter("gt.action.DOWNLOAD_TYPEFACE");
    registerReceiver(this.downloadReceiver, filter);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The key still reaches the default handling after closing.
    if (keyCode == KeyEvent.KEYCODE_BACK)
      closeWithResult();
    return super.onKeyDown(keyCode, event);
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
  /** The download's answer: the font's button shows it downloaded, or can be tapped again. */
  static class TypefaceDownloadReceiver extends BroadcastReceiver
  {
    private final TypefaceDownloadActivity activity;

    TypefaceDownloadReceiver(TypefaceDownloadActivity activity)
    {
      this.activity = activity;
    }

    public void onReceive(Context context, Intent intent)
    {
      // A missing success extra counts as a failure.
      boolean success = intent.getBooleanExtra("success", false);
      for (int i = 0; i < BitmapUtils.typefaceUrls.length; i++)
      {
        if (!BitmapUtils.typefaceUrls[i].equals(intent.getStringExtra("download_url")))
          continue;
        View button = activity.findViewById(BitmapUtils.typefaceButtonIds[i]);
        // On success the button keeps the done background and stays disabled. On failure its
        // background is cleared and it accepts taps again, so the user can retry.
        button.setBackgroundResource(success ? 2130837638 : 0);
        button.setClickable(!success);
        Toast.makeText(activity, success ? "字体下载完成" : "字体下载失败", Toast.LENGTH_SHORT).show();
      }
    }
  }

  static class TypefaceBackListener implements View.OnClickListener
  {
    private final TypefaceDownloadActivity activity;

    TypefaceBackListener(TypefaceDownloadActivity activity)
    {
      this.activity = activity;
    }

    public void onClick(View v)
    {
      activity.closeWithResult();
    }
  }
}
