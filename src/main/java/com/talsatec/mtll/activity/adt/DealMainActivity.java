package com.talsatec.mtll.activity.adt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.deal.ChartletActivity;
import com.talsatec.mtll.activity.deal.CropActivity;
import com.talsatec.mtll.activity.deal.MosaicActivity;
import com.talsatec.mtll.activity.deal.WordsActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.util.StatusBarUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.view.SearchPopupWindow;
import com.talsatec.mtll.view.DealImage.PaletteView;
import com.talsatec.mtll.view.DragImageView;

/**
 * Editing screen for one picture and the effect images derived from it. Each image is stored in
 * the settings list, and currentIndex selects the one shown and edited.
 */
public class DealMainActivity extends SuperActivity {
	DragImageView imageView;
	Bitmap currentBitmap;
	/**
	 * Starts at 0, so onCreate stores the incoming picture at index 0.
	 */
	int currentIndex;

	PaletteView paletteView;
	private Button doneButton;
	private Button shareButton;

	private SearchPopupWindow palettePopup;
	private boolean showShare;
	LoadingDialog loadingDialog;
	private ProgressBar progressBar;
	private LinearLayout paletteAnchor;
	private LinearLayout paletteContainer;

	private RadioButton wordsRadio;
	private RadioButton shapeRadio;
	private RadioButton effectsRadio;
	Bitmap cachedBitmap;
	private LinearLayout effectsPanel;
	private LinearLayout shapePanel;
	private LinearLayout wordsPanel;
	private RelativeLayout topLayout;
	private LinearLayout topBar;
	private LinearLayout bottomBar;
	private LinearLayout secondaryBar;
	private LayoutInflater inflater;
	/**
	 * Starts true, so the first toggleBars call takes the branch that closes the panels and
	 * unchecks the radios.
	 */
	private boolean panelCollapsed = true;

	Handler handler = new LoadTask(this);

	private SeekBar.OnSeekBarChangeListener seekBarListener = new ChartletHandlerCallback(this);

	public void back(View paramView) {
		finish();
	}

	private void setPreviewBitmap(Bitmap paramBitmap) {
		int i;
		// A count of 1 means only the picture added in onCreate exists, with no effect images yet.
		if (MTApplication.getInfoManager().getSettings().getCount() == 1) {
			i = 8;
		} else {
			i = 0;
		}
		secondaryBar.setVisibility(i); // hide the secondary bar when only one image exists
		displayBitmap(paramBitmap);
	}

	// Toggles the top and bottom bars with an animation.
	public final void toggleBars() {
		if (panelCollapsed) {
			wordsPanel.setVisibility(8);
			shapePanel.setVisibility(8);
			effectsPanel.setVisibility(8);

			wordsRadio.setChecked(false);
			shapeRadio.setChecked(false);
			effectsRadio.setChecked(false);
			Animation topAnimation = AnimationUtils.loadAnimation(this, 2130968596);
			topAnimation.setFillAfter(true);
			topBar.startAnimation(topAnimation);
			Animation bottomAnimation = AnimationUtils.loadAnimation(this, 2130968597);
			bottomAnimation.setFillAfter(true);
			bottomBar.startAnimation(bottomAnimation);
		} else {
			Animation topAnimation = AnimationUtils.loadAnimation(this, 2130968595);
			topAnimation.setFillAfter(true);
			topBar.startAnimation(topAnimation);
			Animation bottomAnimation = AnimationUtils.loadAnimation(this, 2130968594);
			bottomAnimation.setFillAfter(true);
			bottomBar.startAnimation(bottomAnimation);
		}
		// The flag flips after the animations start. setFillAfter keeps each bar at its end
		// position until the next toggle.
		panelCollapsed = !panelCollapsed;
	}

	public void chartlet(View paramView) {
		wordsPanel.setVisibility(8);
		shapePanel.setVisibility(8);
		effectsPanel.setVisibility(8);

		wordsRadio.setChecked(false);
		shapeRadio.setChecked(false);
		effectsRadio.setChecked(false);
		Intent localIntent = new Intent(this, ChartletActivity.class);
		localIntent.putExtra("image_path", MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		// Every child editor uses request code 1, so onActivityResult handles all of their results
		// in one case.
		startActivityForResult(localIntent, 1);
	}

	public void done(View paramView) {
		// The result is a copy under a "local_" name; the working file is left in place.
		String str = PathUtils.createImagePath("local_" + FileUtils.getFileName(MTApplication.getInfoManager().getSettings().getImagePath(currentIndex)));
		FileUtils.copyFile(MTApplication.getInfoManager().getSettings().getImagePath(currentIndex), str);

		Intent localIntent = new Intent();
		localIntent.putExtra("result_path", str);
		// -1 is Activity.RESULT_OK.
		setResult(-1, localIntent);
		finish();
	}

	public void effects(View paramView) {
		wordsPanel.setVisibility(8);
		shapePanel.setVisibility(8);
		effectsPanel.setVisibility(0);

		wordsRadio.setChecked(false);
		shapeRadio.setChecked(false);
		effectsRadio.setChecked(true);
	}

	public void mosaic(View paramView) {
		wordsPanel.setVisibility(8);
		shapePanel.setVisibility(8);
		effectsPanel.setVisibility(8);

		wordsRadio.setChecked(false);
		shapeRadio.setChecked(false);
		effectsRadio.setChecked(false);
		Intent localIntent = new Intent(this, MosaicActivity.class);
		localIntent.putExtra("image_path", MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		startActivityForResult(localIntent, 1);
	}

	public void next(View paramView) {
		// Stops at the last index; previous() stops at 0.
		if (this.currentIndex == MTApplication.getInfoManager().getSettings().getCount() - 1)
			return;
		this.currentIndex += 1;
		setPreviewBitmap(BitmapUtils.decodeFile(MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex)));
	}

	@Override
	protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
		// Only RESULT_OK results are used. A returned image is inserted right after the current
		// one with effect type 0.
		if (-1 == paramInt2) {
			switch (paramInt1) {
			case 1:
				String path = paramIntent.getStringExtra("image_path");
				saveAndShow(BitmapUtils.decodeFile(path), path, 0);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal);
		StatusBarUtils.init(this);
		inflater = LayoutInflater.from(this);

		// The picture must be in settings before LoadImageTask runs, since the task reads it from
		// there.
		MTApplication.getInfoManager().getSettings().addImage(currentIndex, "", getIntent().getStringExtra("image_path"), "", "", "");

		showShare = getIntent().getBooleanExtra("is_show_share", false);

		topLayout = (RelativeLayout) findViewById(R.id.deal_top_layout);
		imageView = (DragImageView) findViewById(R.id.deal_imageview);
		imageView.setOnSingleTapListener(new ImageTouchListener(this));
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new CropCancelListener(this));
		progressBar = (ProgressBar) findViewById(R.id.progress);
		topBar = (LinearLayout) findViewById(R.id.deal_top_more_bar);
		shareButton = (Button) findViewById(R.id.top_share_btn);
		doneButton = (Button) findViewById(R.id.top_done_btn);
		secondaryBar = (LinearLayout) findViewById(R.id.deal_secondary_bar);
		bottomBar = (LinearLayout) findViewById(R.id.deal_bottom_bar);
		paletteAnchor = (LinearLayout) findViewById(R.id.deal_palette_anchor);
		wordsRadio = (RadioButton) findViewById(R.id.deal_words_radio);
		shapeRadio = (RadioButton) findViewById(R.id.deal_shape_radio);
		effectsRadio = (RadioButton) findViewById(R.id.deal_effects_radio);
		wordsPanel = (LinearLayout) findViewById(R.id.deal_effects_words_panel);
		shapePanel = (LinearLayout) findViewById(R.id.deal_effects_shape_panel);
		effectsPanel = (LinearLayout) findViewById(R.id.deal_effects_panel);
		paletteContainer = (LinearLayout) inflater.inflate(R.layout.deal_adjust_palette, null);

		loadingDialog = new LoadingDialog(DealMainActivity.this);
		// Exactly one of share and done is visible, chosen by the caller's extra.
		if (showShare) {
			shareButton.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.GONE);
		} else {
			shareButton.setVisibility(View.GONE);
			doneButton.setVisibility(View.VISIBLE);
		}
		new LoadImageTask(this, (byte) 0).execute(new Integer[0]);
	}

	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		// 4 is KEYCODE_BACK. Checking for a repeat count of 0 skips the auto-repeat events of a
		// held key, so back() runs once per press.
		if ((paramInt == 4) && (paramKeyEvent.getRepeatCount() == 0)) {
			back(null);
		}
		return super.onKeyDown(paramInt, paramKeyEvent);
	}

	public void previous(View paramView) {
		if (this.currentIndex == 0)
			return;
		this.currentIndex -= 1;
		setPreviewBitmap(BitmapUtils.decodeFile(MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex)));
	}

	public void share(View paramView) {
		Intent localIntent = new Intent();
		// Unlike done(), this returns the working path and only a "local_" name, without copying
		// the file.
		localIntent.putExtra("result_path", MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		localIntent.putExtra("result_name", "local_" + FileUtils.getFileName(MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex)));
		setResult(-1, localIntent);
		finish();
	}

	public void shape(View paramView) {
		wordsPanel.setVisibility(8);
		shapePanel.setVisibility(0);
		effectsPanel.setVisibility(8);

		wordsRadio.setChecked(false);
		shapeRadio.setChecked(true);
		effectsRadio.setChecked(false);
	}

	public void words(View paramView) {
		wordsPanel.setVisibility(View.VISIBLE);
		shapePanel.setVisibility(View.GONE);
		effectsPanel.setVisibility(View.GONE);

		wordsRadio.setChecked(true);
		shapeRadio.setChecked(false);
		effectsRadio.setChecked(false);
	}

	public void toolbarSecondEffectsOriginal(View paramView) {
		// Index 0 is already the original picture, and type 1 means the current image is the
		// original effect, so neither case needs work.
		if ((this.currentIndex == 0)
				|| (1 == MTApplication.getInfoManager().getSettings().getEffectType(this.currentIndex)))
			return;
		// An effect image is never stacked on. The index steps back one and the preceding image is
		// decoded, so the effect applies to that image instead. Otherwise currentBitmap is
		// whatever displayBitmap last showed.
		if (MTApplication.getInfoManager().getSettings().isEffectImage(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", 0).show();
		} else {
			// Downscales so that neither side exceeds 800 before the effect runs off the UI
			// thread. For example, 1600x1200 becomes at most 800 wide.
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			// The dialog is shown before the worker starts, so the worker can dismiss it when it
			// finishes.
			loadingDialog.show();
			new Thread(new OriginalRunnable(this)).start();
		}
	}

	public void toolbarSecondEffectsFurbish(View paramView) {
		// Effect types: 1 original, 2 sketch, 3 watercolor, 4 ink, 5 furbish, 6 reminiscence, 7
		// relievo. Choosing the effect already applied does nothing.
		if (5 == MTApplication.getInfoManager().getSettings().getEffectType(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getSettings().isEffectImage(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", 0).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new LoadMosaicTask(this)).start();
			EventTracker.onEvent(this, "info_effects_furbish");
		}
	}

	public void toolbarSecondEffectsInk(View paramView) {
		if (4 == MTApplication.getInfoManager().getSettings().getEffectType(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getSettings().isEffectImage(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", 0).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new SaveMosaicTask(this)).start();
			EventTracker.onEvent(this, "info_effects_ink");
		}
	}

	public void toolbarSecondEffectsRelievo(View paramView) {
		if (7 == MTApplication.getInfoManager().getSettings().getEffectType(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getSettings().isEffectImage(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", 0).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new RelievoRunnable(this)).start();
			EventTracker.onEvent(this, "info_effects_relievo");
		}
	}

	public void toolbarSecondEffectsReminiscence(View paramView) {
		if (6 == MTApplication.getInfoManager().getSettings().getEffectType(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getSettings().isEffectImage(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", 0).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new ReminiscenceRunnable(this)).start();
			EventTracker.onEvent(this, "info_effects_reminiscence");
		}
	}

	public void toolbarSecondEffectsSketch(View paramView) {
		if (2 == MTApplication.getInfoManager().getSettings().getEffectType(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getSettings().isEffectImage(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", 0).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new CropTimeoutRunnable(this)).start();
			EventTracker.onEvent(this, "info_effects_sketch");
		}
	}

	public void toolbarSecondEffectsPalette(View paramView) {
		effectsPanel.setVisibility(View.GONE);
		effectsRadio.setChecked(false);
		// The popup is built once and reused. Its content is rebuilt on every call, so each
		// PaletteView starts fresh.
		if (palettePopup == null) {
			palettePopup = new SearchPopupWindow(this, paletteContainer, -1);
			this.palettePopup.setOnDismissListener(new PlatformListener(this));
		}

		this.paletteContainer.removeAllViews();
		paletteView = new PaletteView(this);
		this.paletteContainer.addView(this.paletteView.getView());
		// All seek bars share one listener, so it must tell the bars apart itself.
		for (SeekBar seekBar : paletteView.getSeekBars()) {
			seekBar.setOnSeekBarChangeListener(seekBarListener);
		}
		// Gravity 81 is BOTTOM | CENTER_HORIZONTAL. The y offset lifts the popup by the anchor's
		// measured height, which is 0 if the anchor has not been laid out yet.
		this.palettePopup.showAtLocation(this.topLayout, 81, 0, this.paletteAnchor.getMeasuredHeight());
	}

	public void toolbarSecondEffectsWatercolor(View paramView) {
		if (3 == MTApplication.getInfoManager().getSettings().getEffectType(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getSettings().isEffectImage(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", 0).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new WatercolorRunnable(this)).start();
			EventTracker.onEvent(this, "info_effects_watercolor");
		}
	}

	public void toolbarSecondShapeCrop(View paramView) {
		shapePanel.setVisibility(View.GONE);
		shapeRadio.setChecked(false);
		Intent localIntent = new Intent(this, CropActivity.class);
		localIntent.putExtra("return-data", true);
		localIntent.putExtra("image_path", MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		startActivityForResult(localIntent, 1);
	}

	public void toolbarSecondShapeReversal(View paramView) {
		// Runs off the UI thread behind the loading dialog, like the effect actions.
		loadingDialog.show();
		new Thread(new CropConfirmListener(this)).start();
	}

	public void toolbarSecondShapeRotate(View paramView) {
		loadingDialog.show();
		new Thread(new CropLoadCallback(this)).start();
	}

	public void toolbarSecondWordsAdd(View paramView) {
		wordsPanel.setVisibility(View.GONE);
		wordsRadio.setChecked(false);
		Intent localIntent = new Intent(this, WordsActivity.class);
		localIntent.putExtra("image_path", MTApplication.getInfoManager().getSettings().getImagePath(this.currentIndex));
		localIntent.putExtra("init_text", "");
		startActivityForResult(localIntent, 1);
	}

	/**
	 * On a null bitmap this only shows a toast; the view and currentBitmap keep their old state.
	 */
	final void displayBitmap(Bitmap paramBitmap) {
		if (paramBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", 0).show();
		} else {
			currentBitmap = paramBitmap;
			progressBar.setVisibility(8);
			imageView.setImageBitmap(currentBitmap);
			imageView.invalidate();

			// All seven effect markers are cleared first, so at most one is visible after the
			// switch.
			findViewById(R.id.third_furbish).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_ink).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_original).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_reminiscence).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_relievo).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_watercolor).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_sketch).setVisibility(View.INVISIBLE);

			// Plain images and types outside 1–7 show no marker.
			if (MTApplication.getInfoManager().getSettings().isEffectImage(this.currentIndex)) {
				switch (MTApplication.getInfoManager().getSettings().getEffectType(this.currentIndex)) {
				case 1:
					findViewById(R.id.third_original).setVisibility(View.VISIBLE);
					break;
				case 2:
					findViewById(R.id.third_sketch).setVisibility(View.VISIBLE);
					break;
				case 3:
					View localView68 = findViewById(R.id.third_watercolor);
					localView68.setVisibility(View.VISIBLE);
					break;
				case 4:
					View localView67 = findViewById(R.id.third_ink);
					localView67.setVisibility(View.VISIBLE);
					break;
				case 5:
					View localView66 = findViewById(R.id.third_furbish);
					localView66.setVisibility(View.VISIBLE);
					break;
				case 6:
					View localView65 = findViewById(R.id.third_reminiscence);
					localView65.setVisibility(View.VISIBLE);
					break;
				case 7:
					View localView64 = findViewById(R.id.third_relievo);
					localView64.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

	/**
	 * With no storage card mounted, nothing is saved, recorded or shown.
	 */
	final void saveAndShow(final Bitmap bitmap, String paramString, int paramInt) {
		if (!FileUtils.isSdCardAvailable()) {
			Toast.makeText(this, "存储卡已拔出，功能不能使用！", 0).show();
		} else {
			if (bitmap != null) {
				String path;
				// When no path is given, the bitmap is first written to a generated file so that
				// the settings entry has a file behind it.
				if (TextUtils.isEmpty(paramString)) {
					path = PathUtils.createImagePath(null);
					BitmapUtils.saveBitmap(bitmap, path);
				} else {
					path = paramString;
				}
				// The pre-increment inserts the new entry after the current one and makes it
				// current. For example, at index 0 the entry goes in at 1 and currentIndex becomes
				// 1.
				MTApplication.getInfoManager().getSettings().addEffectImage(++this.currentIndex, "", path, "", paramInt, "", "");
			}
			// Also reached with a null bitmap. No entry is added, and displayBitmap shows the
			// load-failure toast.
			setPreviewBitmap(bitmap);
		}
	}

}
