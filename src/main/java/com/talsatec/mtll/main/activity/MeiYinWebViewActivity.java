/*
 * Shows a product page in a WebView and serves the page's file uploads and file links. onCreate
 * builds a signed request (timestamp, MD5 token and the session user's details as JSON) and loads
 * it. When the page asks for a file, ChromeClientCallback stores the page's callback and
 * launchCamera opens a camera-or-gallery pop-up. The picker's answer comes back through
 * onActivityResult, which hands a Uri or Uri array to the stored callback; pickerStarted tells the
 * dismiss listener whether the request must instead be answered empty. Image and package links are
 * downloaded by background tasks that report progress through the handler and then open the file.
 */
package com.talsatec.mtll.main.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.lib.meiyin.CallBackListener;
import com.talsatec.lib.meiyin.MyWebChromeClient;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.main.dialog.PhotoSourcePopup;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.utils.MD5Util;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;

import org.json.JSONObject;

public class MeiYinWebViewActivity extends SuperActivity{
	public WebView webView;
	private TextView titleView;
	ProgressBar progressBar;
	ProgressBar downloadProgressBar;
	/**
	 * Base address of the page; shouldOverrideUrlLoading also compares link hosts against it.
	 */
	private String url = "http://weixin.meiyintutu.com/front/prodetail/info";
	private String prodetailId = "107a8c6b850242d89fe254f9e3c9b6ee";
	/**
	 * Recomputed from requestTime each time onCreate builds the request.
	 */
	public static String token = "";
	public long requestTime;
	/**
	 * Path of the photo file that the camera writes to, set fresh by each launchCamera call and
	 * read again after the camera returns.
	 */
	private String tempPath = "";
	private Uri tempUri = null;
	
	/**
	 * Registers the file at tempPath in the media store by its path, so this only fits the latest
	 * launchCamera call.
	 */
	private void addImageToGallery() {
		File file = new File(tempPath);
		
		// 将其添加到系统相册
        ContentValues values = new ContentValues();  
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());  
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        ContentResolver cr = getContentResolver();  
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	public final void launchCamera() {
		boolean isSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		// Without mounted storage there is nowhere to put the photo, so the pending page request
		// is answered empty at once.
		if (!isSDCardExist) {
			Toast.makeText(this, "请插入手机存储卡再使用本功能",
					Toast.LENGTH_SHORT).show();
			cancelFileRequest();
		}

		if (isSDCardExist) {
			// The name comes from the current time in milliseconds, giving ROOT/temp/<millis>.jpg
			// and a new name on each call.
			tempPath = PathUtils.ROOT + File.separator + "temp" + File.separator + System.currentTimeMillis() + ".jpg";
			File file = new File(tempPath);
	
			// Creates the temp folder when the file is new; a leftover file of the same name is
			// deleted so the camera writes into an empty path.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
			} else {
				if (file.exists()) {
					file.delete();
				}
			}
			
			tempUri = Uri.fromFile(file);
			// Cleared before the pop-up opens, so that afterwards it shows whether the pop-up
			// started a picker.
			pickerStarted = false;
			new PhotoSourcePopup(this, webView, tempPath).setOnDismissListener(new PhotoSourceDismissListener(this));
		}

	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// The photo pop-up starts the camera or the gallery through here
		pickerStarted = true;
		super.startActivityForResult(intent, requestCode);
	}

	/** Answers the page's file request with nothing, so that the page can ask again. */
	void cancelFileRequest() {
		if (filePathCallback != null) {
			filePathCallback.onReceiveValue(null);
		}
		if (filePathCallbackLollipop != null) {
			filePathCallbackLollipop.onReceiveValue(null);
		}
		filePathCallback = null;
		filePathCallbackLollipop = null;
	}
	
	
	/**
	 * Callback from older WebViews, answered with a single Uri; whichever callback is set is
	 * answered and then cleared.
	 */
	public ValueCallback filePathCallback;
	/**
	 * Callback from newer WebViews, answered with a Uri array.
	 */
	public ValueCallback filePathCallbackLollipop;
	boolean pickerStarted;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK, such as backing out of the camera, answers the page with
		// nothing.
		if (resultCode == RESULT_OK) {
			// Below API 21 the page waits on a single Uri; from 21 on it waits on an array.
			if (DensityUtil.getSdkVersion() < 21) {
				Uri uri = null;
				// Default answer taken from the returned intent, kept only for request codes other
				// than 1 to 3.
				if (data != null && resultCode == RESULT_OK) {
					uri = data.getData();
				}
				if (filePathCallback != null) {
					// 1: 拍照, 2: 相册, 3: 取消
					if (requestCode == 1) {
						// The camera writes to tempUri and returns no useful data, so the photo's
						// own Uri is sent.
						uri = tempUri;
						addImageToGallery();
					} else if (requestCode == 2) {
						uri = (data != null && data.getData() != null) ? Uri.parse(data.getDataString()) : null;
					} else if (requestCode == 3) {
						// Code 3 drops the callback without answering it.
						filePathCallback = null;
						return;
					}
		
					if (filePathCallback != null) {
						filePathCallback.onReceiveValue(uri);
					}
					filePathCallback = null;
				}
			} else {
				// Codes other than 1 to 3 leave this null, and null is passed to the page.
				Uri[] results = null;
				if (requestCode == 1) {
					// With no callback waiting, this returns before registering the photo in the
					// gallery.
					if (filePathCallbackLollipop == null) {
						return;
					}
					results = new Uri[] { tempUri };
					addImageToGallery();
				} else if (requestCode == 2) {
					results = new Uri[] { Uri.parse(data.getDataString()) };
				} else if (requestCode == 3) {
					filePathCallbackLollipop = null;
					return;
				}
		
				if (filePathCallbackLollipop != null) {
					filePathCallbackLollipop.onReceiveValue(results);
				}
				filePathCallbackLollipop = null;
			}
		} else {
			cancelFileRequest();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before the content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meiyin_info);
		findViewById(R.id.back).setOnClickListener(new BackClickListener(this));
		titleView = (TextView) findViewById(R.id.title);
		progressBar = (ProgressBar) findViewById(R.id.pb);
		downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);

		webView = (WebView) findViewById(R.id.web_view);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultTextEncodingName("UTF-8");
		
        /**获取屏幕密度*/
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mDensity = dm.densityDpi;
        // Known densities map to a default zoom: 120 gives CLOSE, 160 MEDIUM, and 213, 240 and 320
        // FAR; any other density keeps the WebView default.
        if(mDensity == 240) {
            settings.setDefaultZoom(ZoomDensity.FAR);
        }
        else if(mDensity == 160) {
            settings.setDefaultZoom(ZoomDensity.MEDIUM);
        }
        else if(mDensity == 120) {
            settings.setDefaultZoom(ZoomDensity.CLOSE);
        }
        else if(mDensity == 320){
            settings.setDefaultZoom(ZoomDensity.FAR);
        }
        else if(mDensity == 213){
            settings.setDefaultZoom(ZoomDensity.FAR);
        }
		webView.setWebChromeClient(new MyWebChromeClient(new ChromeClientCallback(this)));
		webView.setWebViewClient(new WebViewCallback(this));
		
    	String requestAddress = url;
		String prodetailId = this.prodetailId;
		try {
			// One timestamp feeds both the timestamp parameter and the token, so the two always
			// match.
			requestTime = System.currentTimeMillis();
			JSONObject jsonData1 = new JSONObject();
			jsonData1.put("uid",String.valueOf(UserSession.getInstance().getUserId()));
			jsonData1.put("userName", UserSession.getInstance().getUsername());
			jsonData1.put("nickName", UserSession.getInstance().getNickName());
			// A sex value of 1 stays 1; every other value, including unknown, becomes 2.
			jsonData1.put("sex",String.valueOf((UserSession.getInstance().getSex()==1)?1:2));
			jsonData1.put("info","");
			
			// The token is the MD5 of the decimal timestamp followed by a fixed suffix.
			token = MD5Util.encrypt32(""+requestTime+"meituliaoliaoYOUR_APP_SECRET");
			if (!TextUtils.isEmpty(prodetailId)) {
				
				// The JSON is added to the query as is, giving
				// ...info?prodetailId=<id>&_INFO={"uid":"5",...}&mySysPartnerId=...&timestamp=<ms>&token=<md5>.
				String url1 = requestAddress+"?prodetailId="+prodetailId+"&_INFO="+jsonData1.toString()+"&mySysPartnerId="+"YOUR_PARTNER_ID"+"&timestamp="+requestTime+"&token="+token;
				webView.loadUrl(url1);
			}
		} catch (Exception e) {
		}
		
		
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void download(String url) {
    	// The cache path is derived from the url, so a url that was fetched before reuses its file
    	// and skips the download.
    	String filePath = PathUtils.getCachePath(url);
    	
    	downloadProgressBar.setProgress(0);
    	downloadProgressBar.setVisibility(View.VISIBLE);
    	
    	if (FileUtils.exists(filePath)) {
    		new LocalFileOpenTask(MeiYinWebViewActivity.this, filePath).execute();
    	} else {
    		new RemoteDownloadTask(MeiYinWebViewActivity.this, url, filePath).execute();
    	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key follows the same path as the on-screen back button, walking page history
		// before closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBackOrFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
 

	final void goBackOrFinish() {
		if (webView != null) {
			if (webView.canGoBack())
				webView.goBack();
			else
				finish();
		} else
			finish();
	}

    /**
     * Created while the activity is built, so its messages run on that thread's looper and may
     * touch the progress bar.
     */
    Handler handler = new WebViewHandler(this);

	static class BackClickListener implements View.OnClickListener {
		final MeiYinWebViewActivity activity;

		BackClickListener(MeiYinWebViewActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.goBackOrFinish();
		}
	}

	/** The pop-up closed; when it started no picker (cancel, a tap outside, back) the page's request is answered empty. */
	static class PhotoSourceDismissListener implements PopupWindow.OnDismissListener, Runnable {
		final MeiYinWebViewActivity activity;

		PhotoSourceDismissListener(MeiYinWebViewActivity activity) {
			this.activity = activity;
		}

		public void onDismiss() {
			// A picker starts right after the pop-up closes, so this looks once that has happened
			activity.webView.post(this);
		}

		public void run() {
			// Still false means the pop-up closed through cancel, a tap outside or back, so the
			// page gets an empty answer and can ask again.
			if (!activity.pickerStarted) {
				activity.cancelFileRequest();
			}
		}
	}

	/** The page asks for a file: keep its callback and offer camera or gallery. */
	static class ChromeClientCallback implements CallBackListener {
		final MeiYinWebViewActivity activity;

		ChromeClientCallback(MeiYinWebViewActivity activity) {
			this.activity = activity;
		}

		/**
		 * Newer WebViews deliver their file request here.
		 */
		public void callBackFilePathCallback(ValueCallback filePathCallback) {
			activity.filePathCallbackLollipop = filePathCallback;
			activity.launchCamera();
		}

		/**
		 * Older WebViews deliver their file request here.
		 */
		public void callBackUploadMsg(ValueCallback uploadMsg) {
			activity.filePathCallback = uploadMsg;
			activity.launchCamera();
		}
	}

	/** Pages stay in the view; files (pictures, packages from the page's own host) are downloaded and opened. */
	static class WebViewCallback extends WebViewClient {
		final MeiYinWebViewActivity activity;

		WebViewCallback(MeiYinWebViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String lower = url.toLowerCase();
			// A package link from another host than the page's own is swallowed: returning true
			// with no action means nothing loads.
			if (lower.endsWith(".apk") && !Uri.parse(activity.url).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
				return true;
			}
			if (lower.endsWith(".apk") || lower.endsWith(".jpg") || lower.endsWith(".png") || lower.endsWith(".gif")) {
				activity.download(url);
				return true;
			}
			// Every other link is loaded in this same view, so it stays inside the activity.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			activity.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The page's title replaces the header text once loading ends, and only when the page
			// has one.
			activity.progressBar.setVisibility(View.GONE);
			if (activity.titleView != null && view.getTitle() != null) {
				activity.titleView.setText(view.getTitle());
			}
		}
	}

	/** Opens a downloaded file with the app that shows its type. */
	static class LocalFileOpenTask extends AsyncTask<Void, Void, Intent> {
		final MeiYinWebViewActivity activity;
		final String path;

		LocalFileOpenTask(MeiYinWebViewActivity activity, String path) {
			this.activity = activity;
			this.path = path;
		}

		@Override
		protected Intent doInBackground(Void... params) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(path);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)), type != null ? type : "*/*");
			// Added because the intent is started from a background task's callback.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}

		@Override
		protected void onPostExecute(Intent intent) {
			activity.downloadProgressBar.setVisibility(View.GONE);
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				// When no app can open the file, the user is only told where it was saved.
				Toast.makeText(activity, "文件已保存：" + path, Toast.LENGTH_SHORT).show();
			}
		}
	}

	static class RemoteDownloadTask extends AsyncTask<Void, Void, Boolean> {
		final MeiYinWebViewActivity activity;
		final String url;
		final String path;

		RemoteDownloadTask(MeiYinWebViewActivity activity, String url, String path) {
			this.activity = activity;
			this.url = url;
			this.path = path;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Creates the cache folder first so that the download can write the file.
			new File(path).getParentFile().mkdirs();
			// The handler is passed on so the download can post its percentage to the bar while it
			// runs.
			return FileUtils.download(url, path, activity.handler);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			// Sets the bar to 100 on both outcomes before it is hidden or the file opens.
			activity.handler.sendMessage(activity.handler.obtainMessage(0, 100, 0));
			if (ok) {
				new LocalFileOpenTask(activity, path).execute();
			} else {
				activity.downloadProgressBar.setVisibility(View.GONE);
				Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Download progress (arg1, percent) onto the bar. */
	static class WebViewHandler extends Handler {
		final MeiYinWebViewActivity activity;

		WebViewHandler(MeiYinWebViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// arg1 holds the percent, from 0 to 100.
			activity.downloadProgressBar.setProgress(msg.arg1);
		}
	}
}
