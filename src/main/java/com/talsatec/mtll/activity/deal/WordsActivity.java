/*
 * Lets the user lay styled words over a picture named by the "image_path" extra, then returns the
 * path of a new image file. onCreate shows a loading dialog and starts LoadWordsTask. That task
 * reads the extras and fetches the font list off the UI thread, then binds the views, adds font
 * thumbnails and opens WordsInputActivity with request code 1. Each accepted text, and each later
 * style, colour or font click, re-renders the words through dealImageView from the shared fields
 * inputWords, textColor, wordLayoutId, alignType and fontPath. The image view hands its words view
 * to the popup through DealWordsListener; wordsDone snapshots the popup and commits the style,
 * while wordsCancel restores the last snapshot and style. Save locks the controls and runs
 * SaveWordsTask, which draws the words onto the source picture and finishes with the saved path.
 */
package com.talsatec.mtll.activity.deal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.fonts.FontRepository;
import com.talsatec.mtll.model.FontInfo;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.DealImage.DealWordsImageView;
import com.talsatec.mtll.view.DealImage.DealWordsImageView.PullListener;

import java.util.List;

/**
 * Acts as the click listener for the back and save buttons, the four tabs and the style, colour
 * and font choices; the thumbnail listeners and async tasks are static nested classes holding a
 * reference back to it.
 */
public class WordsActivity extends SuperActivity implements OnClickListener {
	
	/**
	 * Both are locked while a save runs. The storage check unlocks them again, and so does a
	 * failed SaveWordsTask.
	 */
	Button backButton, saveButton;

	/**
	 * The words tab is unclickable from initViews until a result comes back. The other three tabs
	 * get their click listener only in onActivityResult, once the first words are accepted.
	 */
	RadioButton wordsTabRadio, styleTabRadio, colorTabRadio, fontTabRadio;

	/**
	 * Holds exactly one child, the words view passed in by showPanel; wordsDone renders this
	 * container into doneBitmap.
	 */
	LinearLayout contentContainer;
	/**
	 * Made visible by showPanel and hidden again by wordsDone and wordsCancel.
	 */
	FrameLayout popupLayout;
	DealWordsImageView dealImageView;
	RelativeLayout rootLayout;

	/**
	 * Shown both while LoadWordsTask prepares the screen and while SaveWordsTask writes the file;
	 * each task's onPostExecute dismisses it.
	 */
	LoadingDialog loadingDialog;
	/**
	 * inputWords starts empty and is replaced by each accepted input; initText is read from the
	 * "init_text" extra and passed on unchanged to the input screen.
	 */
	String inputWords = "", initText;
	/**
	 * textColor starts as textColor1 in initData. alignType starts as Gravity.CENTER and is
	 * replaced by each accepted input.
	 */
	int textColor, alignType;

	/**
	 * One shared parameter object for every font thumbnail: wrap_content in both directions with a
	 * 16dp left margin converted to pixels.
	 */
	LayoutParams thumbnailParams;
	LinearLayout thumbnailContainer;
	/**
	 * Created in onCreate, before LoadWordsTask runs, so addFontThumbnails always finds them set.
	 */
	View.OnClickListener thumbClickListener, thumbNoImageClickListener;
	
	/**
	 * wordLayoutId is the layout in use now. savedWordLayoutId is the layout last confirmed by
	 * wordsDone (the default style until then) and is the value cancel goes back to.
	 */
	int wordLayoutId = 0;
	int savedWordLayoutId = 0;
	/**
	 * Set in initData and used by addFontThumbnails to inflate each font_thumb_item.
	 */
	LayoutInflater inflater;
	
	/**
	 * Null means the default face (the noSelectedFont choice). Otherwise it is a cache path:
	 * either the copied CenturyGothic asset or a downloaded font file.
	 */
	String fontPath;
	
	// 传入的原图
	Bitmap srcBitmap;
	
	// 已完成的bitmap
	Bitmap doneBitmap;
	
	// 初次加载时被调用
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view must be set before initViews calls findViewById later, in
		// LoadWordsTask.onPostExecute.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_words);
		
		// Used only if showView or tryShowView runs before the first input returns; an accepted
		// input overwrites it.
		alignType = Gravity.CENTER;

		thumbClickListener = new ThumbClickListener( this);

		thumbNoImageClickListener = new ThumbNoImageClickListener(this);

		// The dialog cannot be dismissed by the user, so the screen stays blocked until
		// onPostExecute either binds the views or finishes the activity.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		loadingDialog.setCancelable(false);
		
		// All heavier setup, namely decoding the picture and fetching fonts, happens inside this
		// task rather than in onCreate.
		new LoadWordsTask(this).execute();
	}

	/**
	 * 读取传入参数并设置默认的颜色和样式
	 */
	static void initData(WordsActivity activity) {
		// Runs from LoadWordsTask.doInBackground and sets only plain fields, not views; the views
		// are bound later by initViews on the UI thread.
		activity.inflater = LayoutInflater.from(activity);
		activity.thumbnailParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		activity.thumbnailParams.leftMargin = DensityUtil.dip2px(activity, 16.0F);
		activity.initText = activity.getIntent().getStringExtra("init_text");
		// When the picture cannot be decoded and srcBitmap stays null, LoadWordsTask.onPostExecute
		// shows a toast and finishes the activity.
		activity.srcBitmap = BitmapUtils.decodeFile(activity.getIntent().getStringExtra("image_path"));
		activity.textColor = activity.getResources().getColor(R.color.textColor1);
		// Both fields start on style 1, so a cancel before any wordsDone reverts to style 1 and
		// marks ws_r_1.
		activity.wordLayoutId = R.layout.word_item_1;
		activity.savedWordLayoutId = R.layout.word_item_1;
	}

	/**
	 * Forwards a picked thumbnail's marker view from ThumbClickListener to highlightFontOption.
	 */
	static void selectFontOption(WordsActivity activity, View view) {
		activity.highlightFontOption(view);
	}

	/**
	 * 添加网络字体的缩略图，缺少的文件交给下载服务
	 */
	static void addFontThumbnails(WordsActivity activity, List<FontInfo> list) {
		// A null or empty font list adds no thumbnails; the built-in entries already in the
		// container stay as they are.
		if (list != null && list.size() != 0) {
			// 已下载的字体插在前两项之后，未下载的追加到末尾
			int index = 2;
			for (FontInfo font : list) {
				String thumbUrl = font.getThumbUrl();
				String downloadThumbUrl = font.getDownloadThumbUrl();
				String fontUrl = font.getFontUrl();
				// The cache paths come from the URLs through PathUtils.getCachePath, the same
				// mapping ThumbClickListener and ThumbNoImageClickListener use. The file checked
				// here is therefore the same file that is later picked or downloaded.
				String thumbPath = PathUtils.getCachePath(thumbUrl);
				String downloadThumbPath = PathUtils.getCachePath(downloadThumbUrl);
				String fontFilePath = PathUtils.getCachePath(fontUrl);
				boolean downloading = false;
				// A single intent is reused for both thumbnails. Its extras are overwritten before
				// the second startService, so each request carries its own URL and local path.
				Intent intent = new Intent("com.talsatec.mtll.action.DOWNLOADFILE");
				intent.setClass(activity, DownloadService.class);
				if (!FileUtils.exists(thumbPath)) {
					intent.putExtra("download_url", thumbUrl);
					intent.putExtra("download_local", thumbPath);
					activity.startService(intent);
					downloading = true;
				}
				if (!FileUtils.exists(downloadThumbPath)) {
					intent.putExtra("download_url", downloadThumbUrl);
					intent.putExtra("download_local", downloadThumbPath);
					activity.startService(intent);
					downloading = true;
				}
				// A font with either thumbnail missing gets no view in this pass, even if its font
				// file is present. addFontThumbnails runs only from LoadWordsTask, so such a font
				// appears the next time the screen is loaded.
				if (!downloading) {
					// Each view carries its FontInfo as its tag; both thumbnail listeners read the
					// tag back to find the font URL.
					View view = activity.inflater.inflate(R.layout.font_thumb_item, null);
					view.setTag(font);
					view.setLayoutParams(activity.thumbnailParams);
					View imageView = view.findViewById(R.id.f_font_image);
					// Font file present: the normal thumbnail is shown, the f_r_font marker area
					// is visible, the download badge is hidden, and a tap applies the font.
					if (FileUtils.exists(fontFilePath)) {
						imageView.setBackgroundDrawable(new BitmapDrawable(BitmapUtils.decodeFile(thumbPath)));
						view.setOnClickListener(activity.thumbClickListener);
						view.findViewById(R.id.f_download).setVisibility(View.GONE);
						view.findViewById(R.id.f_r_font).setVisibility(View.VISIBLE);
						activity.thumbnailContainer.addView(view, index);
						// Moving index forward keeps downloaded fonts in list order directly after
						// the first two children.
						index++;
						continue;
					}
					// Font file absent: the download-style thumbnail is shown with the f_download
					// badge, and a tap asks DownloadService for the font file.
					imageView.setBackgroundDrawable(new BitmapDrawable(BitmapUtils.decodeFile(downloadThumbPath)));
					view.setOnClickListener(activity.thumbNoImageClickListener);
					view.findViewById(R.id.f_download).setVisibility(View.VISIBLE);
					view.findViewById(R.id.f_r_font).setVisibility(View.GONE);
					activity.thumbnailContainer.addView(view);
				}
			}
		}
	}

	/**
	 * 初始化界面控件
	 */
	static void initViews(WordsActivity activity) {
		// Must run on the UI thread after setContentView, which is why LoadWordsTask calls it from
		// onPostExecute.
		activity.dealImageView = (DealWordsImageView) activity.findViewById(R.id.words_image_view);
		// The listener shows the words view in the popup and closes the panels when the picture is
		// touched.
		activity.dealImageView.setListener(new DealWordsListener(activity));
		DealWordsImageView imageView = activity.dealImageView;
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.words_icon);
		// Hands the drawable words_icon to the view's touch helper.
		imageView.touchHelper.setIconBitmap(bitmap);
		activity.rootLayout = (RelativeLayout) activity.findViewById(R.id.words_root_layout);
		activity.popupLayout = (FrameLayout) activity.findViewById(R.id.words_popup_layout);
		activity.contentContainer = (LinearLayout) activity.findViewById(R.id.words_popup_content);
		activity.backButton = (Button) activity.findViewById(R.id.back_button_id);
		activity.backButton.setOnClickListener(activity);
		activity.saveButton = (Button) activity.findViewById(R.id.save_button_id);
		activity.saveButton.setOnClickListener(activity);
		activity.wordsTabRadio = (RadioButton) activity.findViewById(R.id.word_edit_id);
		activity.wordsTabRadio.setOnClickListener(activity);
		// The words tab stays locked here because LoadWordsTask opens the input screen itself
		// right after this; onActivityResult unlocks it.
		activity.wordsTabRadio.setClickable(false);
		activity.styleTabRadio = (RadioButton) activity.findViewById(R.id.word_style_id);
		// These three tabs get no click listener here; onActivityResult attaches one after the
		// first accepted input.
		activity.colorTabRadio = (RadioButton) activity.findViewById(R.id.word_color_id);
		activity.fontTabRadio = (RadioButton) activity.findViewById(R.id.word_font_id);
		activity.thumbnailContainer = (LinearLayout) activity.findViewById(R.id.font_thumbnail_layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The words tab is unlocked on every return, whether the input was accepted or cancelled.
		wordsTabRadio.setClickable(true);
		if (Activity.RESULT_OK == resultCode) { // 输入
			// Request code 1 is the one openWordsInput uses. An OK result with any other code
			// changes nothing beyond unlocking the words tab.
			if (1 == requestCode) {
				inputWords = data.getStringExtra("input_words");
				// A result without "align_type" falls back to left alignment, centred vertically,
				// not to the CENTER set in onCreate.
				alignType = data.getIntExtra("align_type", Gravity.LEFT
						| Gravity.CENTER_VERTICAL);
				// A false return means the text did not fit; the toast reports it, and the tabs
				// below are still unlocked and restyled either way.
				boolean isSuc = dealImageView.tryShowView(inputWords, textColor,
						wordLayoutId, alignType, fontPath);
				if (!isSuc) {
					Toast.makeText(WordsActivity.this, "您输入到字太多了",
							Toast.LENGTH_SHORT).show();
				}

				wordsTabRadio.setBackgroundResource(R.drawable.zishu_1_1);
				
				styleTabRadio.setBackgroundResource(R.drawable.bj_1_1);
				// Attaching the listener again on later inputs just replaces the same listener.
				styleTabRadio.setOnClickListener(this);
				
				colorTabRadio.setBackgroundResource(R.drawable.yanse_1_1);
				colorTabRadio.setOnClickListener(this);
				
				fontTabRadio.setBackgroundResource(R.drawable.font_1_1);
				fontTabRadio.setOnClickListener(this);
				
				wordsTabRadio.setChecked(false);
			}
		} else { // 取消
			wordsTabRadio.setChecked(false);
							
			styleTabRadio.setChecked(false);

			colorTabRadio.setChecked(false);
			fontTabRadio.setChecked(false);
		}
	}
	
	/**
	 * Hides the style, colour and font panels and unchecks every tab. It runs on a touch on the
	 * picture and before the input screen is opened.
	 */
	public final void resetPanels() {
		findViewById(R.id.word_color_panel_layout_id).setVisibility(View.GONE);
		findViewById(R.id.word_panel_layout_id).setVisibility(View.GONE);
		findViewById(R.id.word_font_panel_layout_id).setVisibility(View.GONE);
		
		wordsTabRadio.setChecked(false);
		styleTabRadio.setChecked(false);
		colorTabRadio.setChecked(false);
		fontTabRadio.setChecked(false);
	}

	/**
	 * Clears the container before adding, so it never holds more than the latest words view.
	 */
	public final void showPanel(View panelView) {
		contentContainer.removeAllViews();
		contentContainer.addView(panelView);
		popupLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		// The style and colour cases all repeat one pattern: they set one field, redraw with all
		// five shared fields, and move the selection frame.
		switch (view.getId()) {

		case R.id.back_button_id:
			finish();
			break;

		case R.id.save_button_id:

			// Every control is locked before the storage check, so a second tap cannot start a
			// second save while the first one is still being set up.
			backButton.setClickable(false);
			saveButton.setClickable(false);
			wordsTabRadio.setClickable(false);
			styleTabRadio.setClickable(false);
			colorTabRadio.setClickable(false);
			fontTabRadio.setClickable(false);
			
			// When storage is unavailable, a toast is shown, all six controls are unlocked and
			// nothing is written.
			if (!FileUtils.isSdCardAvailable()) {
				Toast.makeText(this, "存储卡已拔出，功能不能使用！", Toast.LENGTH_SHORT).show();

				backButton.setClickable(true);
				saveButton.setClickable(true);
				wordsTabRadio.setClickable(true);
				styleTabRadio.setClickable(true);
				colorTabRadio.setClickable(true);
				fontTabRadio.setClickable(true);
				break;
			}
			
			loadingDialog.show();
			// SaveWordsTask copies the image matrix in its constructor, here on the UI thread,
			// before its background work starts.
			new SaveWordsTask(this).execute();
			break;

		case R.id.word_edit_id: // 编辑
			// Locked until onActivityResult, so the input screen cannot be opened twice from rapid
			// taps.
			wordsTabRadio.setClickable(false);
			resetPanels();
			wordsTabRadio.setChecked(true);
			openWordsInput();
			break;

		case R.id.word_style_id: // 样式
			// Each tab case checks only its own tab and shows only its own panel, so at most one
			// option panel is visible.
			wordsTabRadio.setChecked(false);
			
			styleTabRadio.setChecked(true);

			colorTabRadio.setChecked(false);
			fontTabRadio.setChecked(false);
			
			findViewById(R.id.word_color_panel_layout_id).setVisibility(View.GONE);
			findViewById(R.id.word_panel_layout_id).setVisibility(View.VISIBLE);
			findViewById(R.id.word_font_panel_layout_id).setVisibility(View.GONE);
			break;

		case R.id.word_color_id: // 颜色
			wordsTabRadio.setChecked(false);
			styleTabRadio.setChecked(false);
			
			colorTabRadio.setChecked(true);
			fontTabRadio.setChecked(false);
			
			findViewById(R.id.word_panel_layout_id).setVisibility(View.GONE);
			findViewById(R.id.word_color_panel_layout_id).setVisibility(View.VISIBLE);
			findViewById(R.id.word_font_panel_layout_id).setVisibility(View.GONE);
			break;
			
		case R.id.word_font_id: // 字体
			wordsTabRadio.setChecked(false);
			styleTabRadio.setChecked(false);
			
			colorTabRadio.setChecked(false);
			fontTabRadio.setChecked(true);
			
			findViewById(R.id.word_panel_layout_id).setVisibility(View.GONE);
			findViewById(R.id.word_color_panel_layout_id).setVisibility(View.GONE);
			findViewById(R.id.word_font_panel_layout_id).setVisibility(View.VISIBLE);
			break;
			
		/** 样式布局选择 **/
		case R.id.ws_1:
			wordLayoutId = R.layout.word_item_1;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_1);
			break;

		case R.id.ws_2:
			wordLayoutId = R.layout.word_item_2;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_2);
			break;

		case R.id.ws_3:
			wordLayoutId = R.layout.word_item_3;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_3);
			break;

		case R.id.ws_4:
			wordLayoutId = R.layout.word_item_4;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_4);
			break;

		case R.id.ws_5:
			wordLayoutId = R.layout.word_item_5;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_5);
			break;

		case R.id.ws_6:
			wordLayoutId = R.layout.word_item_6;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_6);
			break;

		case R.id.ws_7:
			wordLayoutId = R.layout.word_item_7;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_7);
			break;

		case R.id.ws_8:
			wordLayoutId = R.layout.word_item_8;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_8);
			break;

		case R.id.ws_9:
			wordLayoutId = R.layout.word_item_9;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_9);
			break;

		case R.id.ws_10:
			wordLayoutId = R.layout.word_item_10;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_10);
			break;

		case R.id.ws_11:
			wordLayoutId = R.layout.word_item_11;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_11);
			break;

		case R.id.ws_12:
			wordLayoutId = R.layout.word_item_12;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_12);
			break;

		case R.id.ws_13:
			wordLayoutId = R.layout.word_item_13;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_13);
			break;

		case R.id.ws_14:
			wordLayoutId = R.layout.word_item_14;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_14);
			break;

		case R.id.ws_15:
			wordLayoutId = R.layout.word_item_15;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_15);
			break;

		case R.id.ws_16:
			wordLayoutId = R.layout.word_item_16;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_16);
			break;

		case R.id.ws_17:
			wordLayoutId = R.layout.word_item_17;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_17);
			break;

		case R.id.ws_18:
			wordLayoutId = R.layout.word_item_18;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_18);
			break;

		case R.id.ws_19:
			wordLayoutId = R.layout.word_item_19;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_19);
			break;

		case R.id.ws_20:
			wordLayoutId = R.layout.word_item_20;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_20);
			break;

		case R.id.ws_21:
			wordLayoutId = R.layout.word_item_21;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_21);
			break;

		case R.id.ws_22:
			wordLayoutId = R.layout.word_item_22;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_22);
			break;

		case R.id.ws_23:
			wordLayoutId = R.layout.word_item_23;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_23);
			break;

		case R.id.ws_24:
			wordLayoutId = R.layout.word_item_24;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetWordSelection(R.id.ws_r_24);
			break;

		/** 字体颜色选择 **/
		case R.id.textColor1:
			textColor = getResources().getColor(R.color.textColor1);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor1);
			break;

		case R.id.textColor2:
			textColor = getResources().getColor(R.color.textColor2);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor2);
			break;

		case R.id.textColor3:
			textColor = getResources().getColor(R.color.textColor3);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor3);
			break;

		case R.id.textColor4:
			textColor = getResources().getColor(R.color.textColor4);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor4);
			break;

		case R.id.textColor5:
			textColor = getResources().getColor(R.color.textColor5);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor5);
			break;

		case R.id.textColor6:
			textColor = getResources().getColor(R.color.textColor6);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor6);
			break;

		case R.id.textColor7:
			textColor = getResources().getColor(R.color.textColor7);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor7);
			break;

		case R.id.textColor8:
			textColor = getResources().getColor(R.color.textColor8);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor8);
			break;

		case R.id.textColor9:
			textColor = getResources().getColor(R.color.textColor9);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor9);
			break;

		case R.id.textColor10:
			textColor = getResources().getColor(R.color.textColor10);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor10);
			break;

		case R.id.textColor11:
			textColor = getResources().getColor(R.color.textColor11);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor11);
			break;

		case R.id.textColor12:
			textColor = getResources().getColor(R.color.textColor12);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor12);
			break;

		case R.id.textColor13:
			textColor = getResources().getColor(R.color.textColor13);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor13);
			break;

		case R.id.textColor14:
			textColor = getResources().getColor(R.color.textColor14);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor14);
			break;

		case R.id.textColor15:
			textColor = getResources().getColor(R.color.textColor15);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor15);
			break;

		case R.id.textColor16:
			textColor = getResources().getColor(R.color.textColor16);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor16);
			break;

		case R.id.textColor17:
			textColor = getResources().getColor(R.color.textColor17);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor17);
			break;

		case R.id.textColor18:
			textColor = getResources().getColor(R.color.textColor18);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor18);
			break;

		case R.id.textColor19:
			textColor = getResources().getColor(R.color.textColor19);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor19);
			break;

		case R.id.textColor20:
			textColor = getResources().getColor(R.color.textColor20);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor20);
			break;
		
		case R.id.textColor21:
			textColor = getResources().getColor(R.color.textColor21);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor21);
			break;
			
		case R.id.textColor22:
			textColor = getResources().getColor(R.color.textColor22);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor22);
			break;
			
		case R.id.textColor23:
			textColor = getResources().getColor(R.color.textColor23);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor23);
			break;
			
		case R.id.textColor24:
			textColor = getResources().getColor(R.color.textColor24);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor24);
			break;
			
		case R.id.textColor25:
			textColor = getResources().getColor(R.color.textColor25);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor25);
			break;
			
		case R.id.textColor26:
			textColor = getResources().getColor(R.color.textColor26);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor26);
			break;
			
		case R.id.textColor27:
			textColor = getResources().getColor(R.color.textColor27);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor27);
			break;
			
		case R.id.textColor28:
			textColor = getResources().getColor(R.color.textColor28);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor28);
			break;
			
		case R.id.textColor29:
			textColor = getResources().getColor(R.color.textColor29);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor29);
			break;
			
		case R.id.textColor30:
			textColor = getResources().getColor(R.color.textColor30);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor30);
			break;
			
		case R.id.textColor31:
			textColor = getResources().getColor(R.color.textColor31);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor31);
			break;
		
		case R.id.textColor32:
			textColor = getResources().getColor(R.color.textColor32);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor32);
			break;
			
		case R.id.textColor33:
			textColor = getResources().getColor(R.color.textColor33);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor33);
			break;
			
		case R.id.textColor34:
			textColor = getResources().getColor(R.color.textColor34);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor34);
			break;
			
		case R.id.textColor35:
			textColor = getResources().getColor(R.color.textColor35);
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			resetColorSelection(R.id.r_textColor35);
			break;

		/** 字体选择 **/
		case R.id.noSelectedFont:
			// Clears the font so the next redraw, and every one after it, uses the view's default
			// face.
			fontPath = null;
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			highlightFontOption(findViewById(R.id.r_noSelectedFont));
			break;
		
		case R.id.font_0:
			// The bundled font is copied from assets into the cache the first time it is picked;
			// after that the existing copy is reused.
			fontPath = PathUtils.getCachePath("fonts/CenturyGothic.ttf");
			if (!FileUtils.exists(fontPath)) {
				FileUtils.copyAsset(this, "fonts/CenturyGothic.ttf", fontPath);
			}
			dealImageView.showView(inputWords, textColor, wordLayoutId, alignType, fontPath);
			highlightFontOption(findViewById(R.id.r_font_0));
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * 高亮字体选中选择项
	 */
	private void highlightFontOption(View v) {
		// Clears the markers on both built-in options and on every thumbnail before marking v.
		// Children that have no f_r_font view return null and are skipped.
		findViewById(R.id.r_noSelectedFont).setBackgroundDrawable(null);
		findViewById(R.id.r_font_0).setBackgroundDrawable(null);
		
		// 网络下载的字体的背景色清除
		for (int i = 0, len = thumbnailContainer.getChildCount(); i < len; i++) {
			View view = thumbnailContainer.getChildAt(i)
					.findViewById(R.id.f_r_font);
			if (view != null) {
				view.setBackgroundDrawable(null);
			}
		}
		
		// v must be one of the marker views, such as r_noSelectedFont, r_font_0 or a thumbnail's
		// f_r_font, not the clickable parent.
		v.setBackgroundResource(R.drawable.arraw_down);
	}

	private void resetWordSelection(int id) {
		
		// Clears all 24 style frames, then frames only the id passed in; the ids run from ws_r_1
		// to ws_r_24, matching word_item_1 to word_item_24.
		findViewById(R.id.ws_r_1).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_2).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_3).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_4).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_5).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_6).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_7).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_8).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_9).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_10).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_11).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_12).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_13).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_14).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_15).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_16).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_17).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_18).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_19).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_20).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_21).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_22).setBackgroundDrawable(null);
		
		findViewById(R.id.ws_r_23).setBackgroundDrawable(null);
		findViewById(R.id.ws_r_24).setBackgroundDrawable(null);
		
		findViewById(id).setBackgroundResource(R.drawable.btn_color_selected);
	}

	private void resetColorSelection(int id) { // 重置字体颜色

		// Same pattern for the 35 colour frames, r_textColor1 to r_textColor35.
		findViewById(R.id.r_textColor1).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor2).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor3).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor4).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor5).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor6).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor7).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor8).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor9).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor10).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor11).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor12).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor13).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor14).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor15).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor16).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor17).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor18).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor19).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor20).setBackgroundDrawable(null);
		
		findViewById(R.id.r_textColor21).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor22).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor23).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor24).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor25).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor26).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor27).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor28).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor29).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor30).setBackgroundDrawable(null);
		
		findViewById(R.id.r_textColor31).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor32).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor33).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor34).setBackgroundDrawable(null);
		findViewById(R.id.r_textColor35).setBackgroundDrawable(null);
		
		findViewById(id).setBackgroundResource(R.drawable.btn_color_selected);
	}

	final void openWordsInput() { // 打开文字输入面板

		// Sends the current words, alignment, initial text and style layout, so the input screen
		// opens with the current state.
		Intent intent = new Intent();
		intent.setClass(WordsActivity.this, WordsInputActivity.class);
		intent.putExtra("input_words", inputWords);
		intent.putExtra("align_type", alignType);
		intent.putExtra("init_text", initText);
		intent.putExtra("word_layoutid", wordLayoutId);
		// Request code 1 must match the check in onActivityResult, or the result would be ignored.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * 取消对文本的编辑，退出弹出框
	 */
	public void wordsCancel(View v) {
		// Puts back the snapshot taken by the last wordsDone, throwing away what the popup showed
		// since then.
		dealImageView.setBitmap(doneBitmap);
		popupLayout.setVisibility(View.GONE);
		
		// Only the style layout is reverted; textColor, fontPath and alignType keep whatever was
		// picked while the popup was open.
		wordLayoutId = savedWordLayoutId;
		int selectedId;
		// Maps the saved layout to its frame id. For example, saved word_item_5 gives ws_r_5,
		// which resetWordSelection then marks.
		switch (wordLayoutId) {
		case R.layout.word_item_1:
			selectedId = R.id.ws_r_1;
			break;
		case R.layout.word_item_2:
			selectedId = R.id.ws_r_2;
			break;
		case R.layout.word_item_3:
			selectedId = R.id.ws_r_3;
			break;
		case R.layout.word_item_4:
			selectedId = R.id.ws_r_4;
			break;
		case R.layout.word_item_5:
			selectedId = R.id.ws_r_5;
			break;
		case R.layout.word_item_6:
			selectedId = R.id.ws_r_6;
			break;
		case R.layout.word_item_7:
			selectedId = R.id.ws_r_7;
			break;
		case R.layout.word_item_8:
			selectedId = R.id.ws_r_8;
			break;
		case R.layout.word_item_9:
			selectedId = R.id.ws_r_9;
			break;
		case R.layout.word_item_10:
			selectedId = R.id.ws_r_10;
			break;
		case R.layout.word_item_11:
			selectedId = R.id.ws_r_11;
			break;
		case R.layout.word_item_12:
			selectedId = R.id.ws_r_12;
			break;
		case R.layout.word_item_13:
			selectedId = R.id.ws_r_13;
			break;
		case R.layout.word_item_14:
			selectedId = R.id.ws_r_14;
			break;
		case R.layout.word_item_15:
			selectedId = R.id.ws_r_15;
			break;
		case R.layout.word_item_16:
			selectedId = R.id.ws_r_16;
			break;
		case R.layout.word_item_17:
			selectedId = R.id.ws_r_17;
			break;
		case R.layout.word_item_18:
			selectedId = R.id.ws_r_18;
			break;
		case R.layout.word_item_19:
			selectedId = R.id.ws_r_19;
			break;
		case R.layout.word_item_20:
			selectedId = R.id.ws_r_20;
			break;
		case R.layout.word_item_21:
			selectedId = R.id.ws_r_21;
			break;
		case R.layout.word_item_22:
			selectedId = R.id.ws_r_22;
			break;
		case R.layout.word_item_23:
			selectedId = R.id.ws_r_23;
			break;
		case R.layout.word_item_24:
			selectedId = R.id.ws_r_24;
			break;
		default:
			selectedId = -1;
		}
		resetWordSelection(selectedId);
	}
	
	/**
	 * 确认对文本的编辑，退出弹出框
	 */
	public void wordsDone(View v) {
		// Renders the popup content (the current words view) through the view's drawing cache.
		contentContainer.setDrawingCacheEnabled(true);
		contentContainer.buildDrawingCache();
		// The copy is kept because the cache bitmap belongs to the view and is released by
		// destroyDrawingCache just below. ARGB_8888 with the mutable flag gives an independent
		// bitmap.
		doneBitmap = contentContainer.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
		
		contentContainer.destroyDrawingCache();
		
		dealImageView.setBitmap(doneBitmap);
		popupLayout.setVisibility(View.GONE);		

		// Commits the style, so a later wordsCancel returns to this layout instead of the previous
		// one.
		savedWordLayoutId = wordLayoutId;
	}

	/** A downloaded font was picked: the words are shown in it. */
	static class ThumbClickListener implements View.OnClickListener {
		private final WordsActivity activity;

		ThumbClickListener(WordsActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			// The tag is the FontInfo set in addFontThumbnails; only views with a downloaded font
			// file get this listener.
			FontInfo font = (FontInfo) view.getTag();
			activity.fontPath = PathUtils.getCachePath(font.getFontUrl());
			activity.dealImageView.showView(activity.inputWords, activity.textColor, activity.wordLayoutId,
					activity.alignType, activity.fontPath);
			// Highlights this thumbnail's f_r_font marker, clearing the built-in options and the
			// other thumbnails.
			selectFontOption(activity, view.findViewById(R.id.f_r_font));
		}
	}

	/** A font not downloaded yet was picked: its file is handed to the download service. */
	static class ThumbNoImageClickListener implements View.OnClickListener {
		private final WordsActivity activity;

		ThumbNoImageClickListener(WordsActivity activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			// Nothing here changes fontPath or swaps the listener. The thumbnail keeps starting
			// downloads until the screen is loaded again and addFontThumbnails finds the font
			// file.
			FontInfo font = (FontInfo) view.getTag();
			Intent intent = new Intent("com.talsatec.mtll.action.DOWNLOADFILE");
			intent.setClass(activity, DownloadService.class);
			intent.putExtra("download_url", font.getFontUrl());
			// The local path uses the same cache mapping that addFontThumbnails checks for the
			// font file.
			intent.putExtra("download_local", PathUtils.getCachePath(font.getFontUrl()));
			activity.startService(intent);
			Toast.makeText(activity, "字体下载中，请稍候...", Toast.LENGTH_SHORT).show();
		}
	}

	/** The words view goes into the popup; a touch on the picture closes the option panels. */
	static class DealWordsListener implements PullListener {
		private final WordsActivity activity;

		DealWordsListener(WordsActivity activity) {
			this.activity = activity;
		}

		/**
		 * Called with the words view; showPanel puts it in the popup and shows the popup.
		 */
		public void onLoaded(View view) {
			activity.showPanel(view);
		}

		/**
		 * A touch on the picture closes all option panels and unchecks the tabs.
		 */
		public void onTouch() {
			activity.resetPanels();
		}
	}

	/**
	 * Reads the extras and the picture, then binds the views, lists the fonts and opens the
	 * words input (the words tab stays locked until the first words come back).
	 */
	static class LoadWordsTask extends AsyncTask<Void, Void, List<FontInfo>> {
		private final WordsActivity activity;

		LoadWordsTask(WordsActivity activity) {
			this.activity = activity;
		}

		protected List<FontInfo> doInBackground(Void... params) {
			// initData runs here, so the picture decoding happens off the UI thread; the fields it
			// sets are read only in onPostExecute.
			initData(activity);
			return FontRepository.getFonts();
		}

		/**
		 * Runs on the UI thread after doInBackground and is the first place the views are bound.
		 */
		protected void onPostExecute(List<FontInfo> fonts) {
			activity.loadingDialog.dismiss();
			// Without a decoded picture there is nothing to edit, so the screen closes before any
			// view is bound.
			if (activity.srcBitmap == null) {
				Toast.makeText(activity, "无法加载该图片!", Toast.LENGTH_SHORT).show();
				activity.finish();
				return;
			}
			// initViews must come first: addFontThumbnails needs thumbnailContainer, and the
			// result of openWordsInput needs the tab radios.
			initViews(activity);
			activity.dealImageView.setImageBitmap(activity.srcBitmap);
			addFontThumbnails(activity, fonts);
			// The first input opens automatically, and it is that input's result which unlocks the
			// tabs.
			activity.openWordsInput();
		}
	}

	/**
	 * Draws the words where they stand on the picture into a copy of the picture at its own size,
	 * writes it to a new image file and returns that path as "image_path".
	 */
	static class SaveWordsTask extends AsyncTask<Void, Void, String> {
		private final WordsActivity activity;
		private final android.graphics.Matrix imageMatrix;

		SaveWordsTask(WordsActivity activity) {
			this.activity = activity;
			// The matrix is copied on the UI thread at construction, so the background drawing
			// uses a fixed snapshot of how the picture is shown.
			imageMatrix = new android.graphics.Matrix(activity.dealImageView.getImageMatrix());
		}

		protected String doInBackground(Void... params) {
			// drawOn receives the full-size source picture and the displayed matrix, so it can map
			// the on-screen words position back onto the picture.
			Bitmap result = activity.dealImageView.touchHelper.drawOn(activity.srcBitmap, imageMatrix);
			String path = PathUtils.createImagePath(null);
			// A failed save returns null, which onPostExecute treats as the failure case.
			return BitmapUtils.saveBitmap(result, path) ? path : null;
		}

		protected void onPostExecute(String path) {
			activity.loadingDialog.dismiss();
			// On failure only back and save are unlocked again; the four tabs locked in onClick
			// stay unclickable.
			if (path == null) {
				Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
				activity.backButton.setClickable(true);
				activity.saveButton.setClickable(true);
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("image_path", path);
			// The caller gets RESULT_OK with the new file under "image_path", the same key this
			// screen reads its own picture from.
			activity.setResult(RESULT_OK, intent);
			activity.finish();
		}
	}
}
