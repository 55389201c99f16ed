/*
 * Base detail screen for one template picture. It reads the template's id, picture path, text
 * limit and flags from the launching intent, builds the buttons and the row of share targets, and
 * can fill an extra-info panel from JSON. Buttons lead to text replacement, editing, sharing,
 * saving, favoriting and an effect request. Replacement runs in TextReplaceTask, and edits come
 * back through onActivityResult. Rendering, saving and keying go through hooks such as
 * getFilteredText, onPairResult, onSave and getFileKey, which return empty strings or do nothing
 * here. initViews must run before showExtInfo or any click, since both use the views it assigns.
 */
package com.talsatec.mtll.activity.view;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.BaseRequest;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.DealMainActivity;
import com.talsatec.mtll.activity.DialogShareKGActivity;
import com.talsatec.mtll.activity.ReplaceTextActivity;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.share.FileSaver;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.wxapi.WxApiFactory;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.stat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateInfoActivity extends SuperActivity implements
		View.OnClickListener, IWeiboHandler.Request {

	/**
	 * Upper bound on replacement text length, passed to ReplaceTextActivity. A value of 0 makes
	 * the replace button do nothing.
	 */
	public int inputMax;
	/**
	 * showExtInfo fills the extra-info panel only when this is exactly 1.
	 */
	public int extFlag;
	/**
	 * Taken from the intent, but replaced by text.hashCode() whenever a non-empty text extra is
	 * present.
	 */
	public int textHashCode;
	/**
	 * Current template text. It starts as the intent's text and is compared against it before the
	 * replacement screen is prefilled.
	 */
	public String text;
	public int templateId;
	/**
	 * Picture file on disk. Every image action first checks that this is non-empty and that the
	 * file exists.
	 */
	public String imagePath;
	/**
	 * Destination the picture is copied to before FileSaver is given it for sharing.
	 */
	public String sharePath;
	public int sharePathFrom = 0;
	public int historyId;
	/**
	 * Raw map whose keys and values are cast to String in finishWithResult. Any other type here
	 * throws ClassCastException when a favorites caller gets its result.
	 */
	public Map extras = new HashMap();
	public ProgressBar progressBar;
	public RelativeLayout contentLayout;
	public LinearLayout loadingLayout;
	public ImageView previewImage;
	public WebView webView;
	public Button replaceTextButton;
	public Button clearTextButton;
	public Button dealButton;
	public Button shareButton;
	private LinearLayout shareTargetContainer;
	public Button favoriteButton;
	public Button effectButton;
	private Button saveButton;

	private TemplateInfoLinearLayout touchLayout;

	LinearLayout extContainer;
	TextView titleView;
	TextView contentView;
	int imageWidth;
	int imageHeight;
	TemplateInfoHelper helper;
	String extInfo;
	TextView urlTitleView;
	TextView urlView;
	LinearLayout atlasContainer;
	LinearLayout atlasList;

	/**
	 * Decides whether results carry the is_send flag and the extras bundle.
	 */
	boolean isFromFav = false;
	/**
	 * While true, onClick and TabClickListener refuse to act and show a toast instead.
	 */
	boolean imageLoading = false;
	/**
	 * Private, and only ever set to true in this class, so the effect button calls onEffect at
	 * most once per screen.
	 */
	private boolean isProcessing = false;
	public boolean isBusy = false;

	AppPreferences shareHelper;
	IWXAPI wxApi;

	// Fills the extra content area (title, text, link and atlas entries)
	// from the template's JSON data.
	static void showExtInfo(TemplateInfoActivity activity, String extJson) {
		// Any value other than 1 returns at once. No listeners are attached and every extra view
		// keeps its layout state.
		if (1 != activity.extFlag) {
			return;
		}
		// Listeners are attached before parsing, so they are in place even if the JSON turns out
		// to be invalid.
		activity.contentView.setOnTouchListener(new ContentTouchListener(
				activity));
		activity.contentView
				.setOnLongClickListener(new ContentLongClickListener(activity));
		try {
			// A parse error or a later JSON exception jumps to the outer catch and ends the method
			// silently. Views already made visible stay visible, and the remaining atlas entries
			// are dropped.
			JSONObject object = new JSONObject(extJson);
			String contentTitle = object.optString("contentTitle", "");
			// Each non-empty field shows its own view and also the shared extContainer. The
			// container therefore appears if at least one of title, content or link is present.
			if ((contentTitle != null) && (contentTitle.length() > 0)) {
				activity.titleView.setText(contentTitle);
				activity.titleView.setVisibility(View.VISIBLE);
				activity.extContainer.setVisibility(View.VISIBLE);
			}
			String extContent = object.optString("extContent", "");
			if ((extContent != null) && (extContent.length() > 0)) {
				activity.contentView.setText(extContent);
				activity.contentView.setVisibility(View.VISIBLE);
				activity.extContainer.setVisibility(View.VISIBLE);
			}
			String urlTitle = object.optString("urlTitle", "");
			if ((urlTitle != null) && (urlTitle.length() > 0)) {
				activity.urlTitleView.setText(urlTitle);
				activity.urlTitleView.setVisibility(View.VISIBLE);
				activity.extContainer.setVisibility(View.VISIBLE);
			}
			String extUrl = object.optString("extUrl", "");
			if ((extUrl != null) && (extUrl.length() > 0)
					&& (!extUrl.startsWith("http://"))
					&& (!extUrl.startsWith("https://"))) {
				extUrl = "http://" + extUrl;
			}
			if ((extUrl != null) && (extUrl.length() > 0)) {
				// The link is displayed underlined through HTML markup. The click listener uses
				// the parsed Uri, not the displayed text.
				activity.urlView.setText(Html.fromHtml("<u>" + extUrl + "</u>"));
				Uri uri = Uri.parse(extUrl);
				activity.urlView.setOnClickListener(new UrlClickListener(
						activity, uri));
				activity.urlView.setVisibility(View.VISIBLE);
				activity.extContainer.setVisibility(View.VISIBLE);
			}
			JSONArray atlas = object.optJSONArray("ext_atlas");
			// Without an ext_atlas array the method stops here, with the earlier fields already
			// applied.
			if (atlas == null) {
				return;
			}
			for (int i = 0; i < atlas.length(); i++) {
				JSONObject item = atlas.getJSONObject(i);
				String title = item.optString("title", null);
				String url = item.optString("url", null);
				String image = item.optString("image", null);
				String previewImage = item.optString("preview_image", null);
				// optString with a null fallback returns null only for a missing key. An entry
				// lacking any of the four keys is skipped.
				if ((title == null) || (url == null) || (image == null)
						|| (previewImage == null)) {
					continue;
				}
				// The full image and its preview are cached under local atlas paths named after
				// each URL's file name. An existing file is reused and a failed download skips the
				// entry. Downloads run synchronously on the calling thread. An exception inside
				// this block is swallowed and the entry is still added.
				try {
					String atlasImagePath = PathUtils
							.getAtlasImagePath(FileUtils.getFileName(image));
					if (!new File(atlasImagePath).exists()
							&& !FileUtils.download(image, atlasImagePath, null)) {
						continue;
					}
					String atlasPreviewPath = PathUtils
							.getAtlasPreviewPath(FileUtils
									.getFileName(previewImage));
					if (!new File(atlasPreviewPath).exists()
							&& !FileUtils.download(previewImage,
									atlasPreviewPath, null)) {
						continue;
					}
				} catch (Exception e) {
				}
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Each entry spans the list's width
				// with a 15px gap above it.
				LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
						-1, -2);
				itemParams.topMargin = 15;
				TextView atlasItem = new TextView(activity);
				atlasItem.setText(Html.fromHtml("<u>" + title + "</u>"));
				atlasItem.setTextSize(14.0F);
				atlasItem.setTextColor(activity.getResources().getColor(
						R.color.atlas_item_text));
				atlasItem.setLayoutParams(itemParams);
				atlasItem.setBackgroundResource(R.drawable.atlas_item_background);
				// The whole JSON entry is kept as the view's tag, and AtlasClickListener reads its
				// url from there.
				atlasItem.setTag(item);
				atlasItem.setOnClickListener(new AtlasClickListener(activity));
				activity.atlasList.addView(atlasItem);
				activity.atlasContainer.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}

	public final void initViews() {
		setContentView(R.layout.view_template_info);
		// shareHelper is created before the share-target row because SaveDialog.getShareTabs reads
		// from it.
		shareHelper = new AppPreferences(this);
		wxApi = WxApiFactory.getApi(this);
		findViewById(R.id.back_layout).setOnClickListener(
				new BackClickListener(this));

		// The root layout is given this activity so a rightward swipe on it can call
		// finishWithResult.
		touchLayout = (TemplateInfoLinearLayout) findViewById(R.id.template_info_content_layout);
		touchLayout.setActivity(this);
		favoriteButton = (Button) findViewById(R.id.favorite_button);
		favoriteButton.setOnClickListener(this);
		effectButton = (Button) findViewById(R.id.effect_button);
		effectButton.setOnClickListener(this);
		saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(this);

		contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		previewImage = (ImageView) findViewById(R.id.preview_image);
		webView = (WebView) findViewById(R.id.text_webview);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		WebSettings webSettings = webView.getSettings();
		// Cache mode 2 is WebSettings.LOAD_NO_CACHE, so content is never served from the WebView
		// cache. File access is enabled for file: URLs.
		webSettings.setCacheMode(2);
		webSettings.setAllowFileAccess(true);
		webView.setOnTouchListener(new WebTouchListener(this));
		replaceTextButton = (Button) findViewById(R.id.replace_text_button);
		replaceTextButton.setOnClickListener(this);
		clearTextButton = (Button) findViewById(R.id.clear_text_button);
		clearTextButton.setOnClickListener(this);
		dealButton = (Button) findViewById(R.id.deal_button);
		dealButton.setOnClickListener(this);

		extContainer = (LinearLayout) findViewById(R.id.ext_container);
		titleView = (TextView) findViewById(R.id.title_view);
		contentView = (TextView) findViewById(R.id.content_view);
		urlTitleView = (TextView) findViewById(R.id.url_title_view);
		urlView = (TextView) findViewById(R.id.url_view);
		atlasContainer = (LinearLayout) findViewById(R.id.atlas_container);
		atlasList = (LinearLayout) findViewById(R.id.atlas_list);

		shareTargetContainer = (LinearLayout) findViewById(R.id.share_target_container);
		// Targets are read with get(i) for i from 0 to size-1, which looks up by key. The keys
		// must run from 0 without gaps, or a missing key yields null and fails at iconRes.
		SparseArray shareTargets = SaveDialog.getShareTabs(shareHelper);
		LinearLayout.LayoutParams targetParams = new LinearLayout.LayoutParams(
				-2, -2);
		targetParams.gravity = 16;
		targetParams.leftMargin = 15;
		targetParams.topMargin = 15;
		targetParams.bottomMargin = 15;
		targetParams.rightMargin = 0;
		for (int i = 0; i < shareTargets.size(); i++) {
			TabItem shareTarget = (TabItem) shareTargets.get(i);
			View tabItem = getLayoutInflater().inflate(
					R.layout.dialog_save_tab_item, null);
			tabItem.setBackgroundResource(shareTarget.iconRes);
			// The icon resource doubles as the view id, so target ids are distinct only if their
			// icons are.
			tabItem.setId(shareTarget.iconRes);
			tabItem.setOnClickListener(new TabClickListener(this, shareTarget));
			if (i == shareTargets.size() - 1) {
				targetParams.rightMargin = 15;
			}
			shareTargetContainer.addView(tabItem);
		}

		shareButton = (Button) findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);

		// In send or pick mode the single share button replaces the row of share targets.
		if ((ActivityStack.isSendMode() == true)
				|| (ActivityStack.isPickMode() == true)) {
			shareButton.setVisibility(View.VISIBLE);
			findViewById(R.id.share_target_outer_container).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Copies the launch extras into fields. Absent ints default to 0 and absent strings to null.
	 */
	public final void readIntentData() {
		imagePath = getIntent().getStringExtra("image_path");
		templateId = getIntent().getIntExtra("tem_id", 0);
		historyId = getIntent().getIntExtra("hid", 0);
		inputMax = getIntent().getIntExtra("input_max", 0);
		extFlag = getIntent().getIntExtra("ext_flag", 0);
		textHashCode = getIntent().getIntExtra("text_hash_code", 0);
		text = getIntent().getStringExtra("text");
		sharePathFrom = getIntent().getIntExtra("share_path_from", 0);
		// A non-empty text overrides the passed hash. For example, text "abc" gives 96354 whatever
		// text_hash_code held.
		if ((text != null) && (text.length() > 0))
			textHashCode = text.hashCode();
		isFromFav = getIntent().getBooleanExtra("is_from_fav", false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is RESULT_OK. Cancelled results are ignored for every request code.
		if (-1 == resultCode) {
			switch (requestCode) {
			case 10:
				// Request 10 carries the new text from ReplaceTextActivity. The progress bar is
				// shown and reset to 0 before the background rendering starts.
				String repalceText = data.getStringExtra("repalceText");
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				String[] newParams = new String[1];
				newParams[0] = repalceText;
				new TextReplaceTask(this).execute(newParams);
				break;
			case 11:

				// Request 11 is the DealMainActivity result. The replace and clear buttons lose
				// their listeners and are drawn as unavailable, and result_path is handed to
				// onPathChanged.
				replaceTextButton.setClickable(false);
				replaceTextButton.setOnClickListener(null);
				replaceTextButton
						.setBackgroundResource(R.drawable.replace_text_unable_button);

				clearTextButton.setClickable(false);
				clearTextButton.setOnClickListener(null);
				clearTextButton
						.setBackgroundResource(R.drawable.clear_text_unable_button);

				String path = data.getStringExtra("result_path");
				onPathChanged(path);

				break;
			case 9:
				// Request 9 passes success back to the caller and closes the screen. When the
				// screen was opened from favorites, the result also carries is_send=true.
				if (isFromFav) {
					Intent newIntent = new Intent();
					newIntent.putExtra("is_send", true);
					setResult(-1, newIntent);
				} else {
					setResult(-1);
				}
				finish();
			default:
				break;
			}
		}

	}

	@Override
	public void onClick(View view) {
		// While the image is loading, every button only shows a wait toast; duration 0 is
		// LENGTH_SHORT.
		if (imageLoading) {
			Toast.makeText(this, "图片正在加载中，请稍候...", 0).show();
		} else {
			switch (view.getId()) {
			case R.id.replace_text_button:
				// Replacement needs a non-zero template id and a non-zero text limit. If either is
				// 0, the tap does nothing.
				if ((templateId == 0) || (inputMax == 0)) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(this, ReplaceTextActivity.class);
				intent.putExtra("inputMax", inputMax);
				// The current text is sent to the replacement screen only when it differs from the
				// intent's original text.
				if ((text != null) && (text.length() > 0)
						&& (!text.equals(getIntent().getStringExtra("text")))) {
					intent.putExtra("text", text);
				}
				startActivityForResult(intent, 10);
				StatService.trackCustomEvent(this,
						"template_info_word_replace_300");
				break;
			case R.id.clear_text_button:
				// Clearing is a replacement with the empty string, run through the same background
				// task as request 10.
				this.progressBar.setVisibility(View.VISIBLE);
				this.progressBar.setProgress(0);
				String[] params = new String[1];
				params[0] = "";
				new TextReplaceTask(this).execute(params);
				StatService.trackCustomEvent(this,
						"template_info_word_clear_300");
				break;
			case R.id.deal_button:
				// The picture is copied to the editing path, and that copy is what
				// DealMainActivity receives. Its result arrives as request 11.
				String dealPath = PathUtils.getDealPath();
				if ((imagePath == null) || (imagePath.length() <= 0)
						|| (!new File(imagePath).exists())) {
					Toast.makeText(getApplicationContext(), "图片读取错误", 0).show();
					break;
				}
				FileUtils.copyFile(imagePath, dealPath);
				Intent dealIntent = new Intent(this, DealMainActivity.class);
				dealIntent.putExtra("image_path", dealPath);
				dealIntent.putExtra("temId", templateId);
				dealIntent.putExtra("hid", historyId);
				dealIntent.putExtra("is_from_tempate_info", true);
				startActivityForResult(dealIntent, 11);
				StatService.trackCustomEvent(this,
						"template_info_word_deal_300");
				break;
			case R.id.share_button:
				// When FileSaver reports that a share dialog is needed, that dialog is opened
				// instead and nothing is copied or sent.
				boolean isExist = FileSaver.needsShareDialog(this);
				if (isExist == true) {
					Intent wxShareIntent = new Intent(this,
							DialogShareKGActivity.class);
					startActivity(wxShareIntent);
					break;
				} else {
					// The button is made unclickable while the copy and share run, and is
					// re-enabled after FileSaver.share returns.
					view.setClickable(false);
					sharePath = PathUtils.getSharePath();
					// An empty share path is reported as a storage error and nothing is shared.
					if ((sharePath == null) || (sharePath.length() == 0)) {
						Toast.makeText(getApplicationContext(),
								"存储卡已拔出，图片读取错误!", 0).show();
						break;
					}
					if ((imagePath == null) || (imagePath.length() <= 0)
							|| (!new File(imagePath).exists())) {
						Toast.makeText(getApplicationContext(), "图片读取错误", 0)
								.show();
						break;
					}
					FileUtils.copyFile(imagePath, sharePath);

					// The copied picture is registered with FileSaver under getFileKey() before
					// share is called.
					String fileKey = getFileKey();
					FileSaver.setImage(sharePath, fileKey);
					FileSaver.share(this);
					view.setClickable(true);
					// The share report labels the event with the text and ShareState.tag joined by
					// "##". It also sends the template and history ids as strings.
					AdStats.reportShare(this, this.text
							+ "##"
							+ com.talsatec.mtll.share.ShareState.tag, String.valueOf(this.templateId),
							String.valueOf(this.historyId), "0");
					StatService.trackCustomEvent(this,
							"template_info_share_count_300");
					// After a share, shareSent is set and the result is recorded (with is_send for
					// favorites callers). The screen then finishes and ActivityStack.finishAll is
					// called.
					ActivityStack.shareSent = true;
					if (isFromFav) {
						Intent newIntent = new Intent();
						newIntent.putExtra("is_send", true);
						setResult(-1, newIntent);
					} else {
						setResult(-1);
					}
					finish();

					ActivityStack.finishAll();
					break;
				}
			case R.id.favorite_button:
				if ((imagePath == null) || (imagePath.length() <= 0)
						|| (!new File(imagePath).exists())) {
					Toast.makeText(getApplicationContext(), "图片读取错误", 0).show();
					break;
				}
				onSave();
				break;
			case R.id.effect_button:
				if ((imagePath == null) || (imagePath.length() <= 0)
						|| (!new File(imagePath).exists())) {
					Toast.makeText(getApplicationContext(), "图片读取错误", 0).show();
					break;
				}
				// The first valid tap sets isProcessing, calls onEffect and marks the button as
				// done. Later taps only show a toast.
				if (this.isProcessing) {
					Toast.makeText(this,
							R.string.toast_filter_request_submitted, 0).show();
				} else {
					isProcessing = true;
					onEffect();
					effectButton
							.setBackgroundResource(R.drawable.effect_done_button);
				}
				break;
			case R.id.save_button:
				if ((imagePath == null) || (imagePath.length() <= 0)
						|| (!new File(imagePath).exists())) {
					Toast.makeText(getApplicationContext(), "图片读取错误", 0).show();
					break;
				}
				// imagePath is handed to DensityUtil.saveToAlbum, and the success toast is shown
				// without checking any result.
				DensityUtil.saveToAlbum(this, imagePath);
				Toast.makeText(this, R.string.toast_saved, 0).show();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * The favorite state is derived from whether a file exists at the favorite path for
	 * getFileKey().
	 */
	public final void updateFavoriteIcon() {
		String fileKey = getFileKey();
		File imageFile = new File(PathUtils.getFavoritePath(fileKey));
		if (imageFile.exists())
			favoriteButton.setBackgroundResource(R.drawable.favorite_done);
		else
			favoriteButton.setBackgroundResource(R.drawable.favorite_button);
	}

	/**
	 * Only a screen opened from favorites sets a result here: RESULT_OK with every extras entry as
	 * a String extra. Otherwise any earlier setResult stands, or the default cancelled result.
	 */
	public final void finishWithResult() {
		if (isFromFav) {
			Intent intent = new Intent();
			Bundle data = new Bundle();
			Iterator keyIterator = extras.keySet().iterator();
			// Each key is copied into the bundle, and the bundle is attached once the iterator is
			// exhausted. An empty map gives an intent with an empty bundle.
			while (true) {
				if (keyIterator.hasNext()) {
					String key = (String) keyIterator.next();
					data.putString(key, (String) extras.get(key));
					continue;
				}
				intent.putExtras(data);
				setResult(-1, intent);
				break;
			}
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is KEYCODE_BACK. Only the initial press, not auto-repeats, runs
		// finishWithResult, and the event still goes to the superclass.
		if ((keyCode == 4) && (event.getRepeatCount() == 0)) {
			finishWithResult();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Default hooks for the template kinds. The String hooks return empty strings and the void
	 * ones do nothing, so this class alone renders, saves and keys nothing.
	 */
	public String getTitleText() {
		return "";
	}

	public String getCaption() {
		return "";
	}

	public String getFileKey() {
		return "";
	}

	/**
	 * Runs on TextReplaceTask's background thread, so an implementation must not touch views. Its
	 * return value reaches onPairResult on the UI thread.
	 */
	public String getFilteredText(String text) {
		return "";
	}

	public void onReset() {
	}

	/**
	 * Receives result_path from the editing screen through request 11.
	 */
	public void onPathChanged(String path) {
	}

	public void onPairResult(String dstPath, String filteId) {
	}

	public void onEffect() {
	}

	public void onSelected(String savePath) {
	}

	/**
	 * Called by the favorite button only after the image file has been checked to exist.
	 */
	public void onSave() {
	}

	@Override
	public void onRequest(BaseRequest baseRequest) {
	}

	/**
	 * Dialog button callback that routes to the save button or to a share tab.
	 */
	OnDialogListener callback = new DialogCallbackListener(this);

	/**
	 * Progress handler. A message's arg1 becomes the progress bar value, so background work can
	 * post progress to it.
	 */
	public Handler handler = new SettingsRowClickListener(this);

	/** The detail helper the screen keeps a field of; nothing is called on it. */
	static class TemplateInfoHelper {
	}

	static class BackClickListener implements View.OnClickListener {
		final TemplateInfoActivity activity;

		BackClickListener(TemplateInfoActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// The back arrow uses finishWithResult so a favorites caller still gets its extras.
			activity.finishWithResult();
		}
	}

	/** Lets the extra text scroll by itself inside the page. */
	static class ContentTouchListener implements View.OnTouchListener {
		ContentTouchListener(TemplateInfoActivity activity) {
		}

		public boolean onTouch(View v, MotionEvent event) {
			// The disallow request travels up through every ancestor ViewGroup for the current
			// gesture. Returning false leaves the touch to the TextView, so its scrolling and long
			// press still work.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			return false;
		}
	}

	/** A long press copies the extra text. */
	static class ContentLongClickListener implements View.OnLongClickListener {
		final TemplateInfoActivity activity;

		ContentLongClickListener(TemplateInfoActivity activity) {
			this.activity = activity;
		}

		/**
		 * The view must be a TextView. Returning true consumes the long press so no click follows.
		 */
		public boolean onLongClick(View v) {
			((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
					.setPrimaryClip(ClipData.newPlainText("text", ((TextView) v).getText()));
			Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
			return true;
		}
	}

	/** Opens the link in the browser. */
	static class UrlClickListener implements View.OnClickListener {
		final TemplateInfoActivity activity;
		final Uri uri;

		UrlClickListener(TemplateInfoActivity activity, Uri uri) {
			this.activity = activity;
			this.uri = uri;
		}

		public void onClick(View v) {
			// On a device with no app for the link, a toast is shown instead of letting the
			// exception escape.
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, "没有可以打开链接的应用", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** An atlas entry (its JSON object is the view's tag) opens its link. */
	static class AtlasClickListener implements View.OnClickListener {
		final TemplateInfoActivity activity;

		AtlasClickListener(TemplateInfoActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			String url = ((JSONObject) v.getTag()).optString("url", "");
			new UrlClickListener(activity, Uri.parse(url.startsWith("http") ? url : "http://" + url)).onClick(v);
		}
	}

	/** The picture in the WebView (a GIF) stays put: moves are swallowed. */
	static class WebTouchListener implements View.OnTouchListener {
		WebTouchListener(TemplateInfoActivity activity) {
		}

		public boolean onTouch(View v, MotionEvent event) {
			// Moves are consumed so the WebView cannot scroll. Down and up events still reach it,
			// so taps work.
			return event.getAction() == MotionEvent.ACTION_MOVE;
		}
	}

	/** Shares the picture to the tab's app (WeChat or QQ); it is kept in the lately-shared list too. */
	static class TabClickListener implements View.OnClickListener {
		final TemplateInfoActivity activity;
		final TabItem tab;

		TabClickListener(TemplateInfoActivity activity, TabItem tab) {
			this.activity = activity;
			this.tab = tab;
		}

		public void onClick(View v) {
			String path = PathUtils.getSharePath();
			// imageLoading is checked first, so no copy is attempted while the picture loads. A
			// failed copy shows the same error toast.
			if (activity.imageLoading || !FileUtils.copyFile(activity.imagePath, path)) {
				Toast.makeText(activity, "图片读取错误", Toast.LENGTH_SHORT).show();
				return;
			}
			FileSaver.setImage(path, activity.getFileKey());
			Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			// The target package is picked from substrings of the tab name, with the first pair
			// checked first. A name matching neither leaves the package null, so any app accepting
			// images can handle the intent.
			send.setPackage(tab.name.contains("wechat") || tab.name.contains("moments") ? "com.tencent.mm"
					: tab.name.contains("qq") || tab.name.contains("qzone") ? "com.tencent.mobileqq" : null);
			try {
				activity.startActivity(send);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, "没有安装该应用", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** A save-dialog button: "btn_save" saves to the album, a share target shares as its tab does. */
	static class DialogCallbackListener implements OnDialogListener {
		final TemplateInfoActivity activity;

		DialogCallbackListener(TemplateInfoActivity activity) {
			this.activity = activity;
		}

		public void onDialogClick(String button) {
			// "btn_save" reuses the save button's click, so its existence check and toast apply
			// too.
			if ("btn_save".equals(button)) {
				activity.findViewById(R.id.save_button).performClick();
				return;
			}
			SparseArray<TabItem> tabs = SaveDialog.getShareTabs(activity.shareHelper);
			// Tabs are rebuilt from shareHelper on each call. Every tab whose name equals the
			// button is shared, and null is passed as the view because TabClickListener.onClick
			// never reads it.
			for (int i = 0; i < tabs.size(); i++) {
				if (tabs.get(i).name.equals(button))
					new TabClickListener(activity, tabs.get(i)).onClick(null);
			}
		}
	}

	/** Shows the progress of a download or rendering (arg1: percent). */
	static class SettingsRowClickListener extends Handler {
		final TemplateInfoActivity activity;

		SettingsRowClickListener(TemplateInfoActivity activity) {
			// Bound to the main looper, so messages sent from background threads are handled on
			// the UI thread.
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		public void handleMessage(Message msg) {
			// A message arriving before initViews has set progressBar is ignored.
			if (activity.progressBar != null)
				activity.progressBar.setProgress(msg.arg1);
		}
	}

	/** Renders the picture with the new text (getFilteredText) in the background, then hands it to onPairResult. */
	static class TextReplaceTask extends AsyncTask<String, Void, String> {
		final TemplateInfoActivity activity;
		String text;

		TextReplaceTask(TemplateInfoActivity activity) {
			this.activity = activity;
		}

		protected String doInBackground(String... params) {
			// The text is kept in a field so onPostExecute, on the UI thread, can pass it on with
			// the rendered result. params must hold at least one element.
			text = params[0];
			return activity.getFilteredText(text);
		}

		protected void onPostExecute(String path) {
			// onPairResult gets the replacement text first and getFilteredText's result second.
			activity.onPairResult(text, path);
		}
	}
}
