/*
 * Runs an image-editing screen over an edit history shared through MTApplication's info manager,
 * where currentIndex picks the entry on screen. Opening adds the incoming image as entry 0 and
 * decodes it off the main thread. Colour effects, mirroring and turning run on worker threads and
 * post their result to the handler, which saves it to a file and inserts it after the current
 * entry through saveAndShow. ChartletActivity, CropActivity, MosaicActivity and WordsActivity are
 * opened with the current path, and their results come back through onActivityResult to the same
 * saveAndShow. Done or share then hand a path back to the caller.
 */
package com.talsatec.mtll.activity.adt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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

public class DealMainActivity extends SuperActivity {
	DragImageView imageView;
	/**
	 * The picture on screen and the source that every effect, mirror, turn and palette preview
	 * reads; it changes in displayBitmap and in the effect methods' step back.
	 */
	Bitmap currentBitmap;
	/**
	 * Position in the shared history of the entry on screen; it starts at 0, moves with next and
	 * previous, drops by one before an effect replaces another, and rises by one in saveAndShow.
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
	/**
	 * Latest palette preview, waiting for the palette popup to close; PlatformListener saves it
	 * and clears it.
	 */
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
	 * Starts true, so the first tap on the picture runs toggleBars' first branch, which also
	 * closes the panels.
	 */
	private boolean panelCollapsed = true;

	/**
	 * Built while the activity is constructed on the main thread, so messages that worker threads
	 * post here are handled on the UI thread.
	 */
	Handler handler = new LoadTask(this);

	/**
	 * One listener shared by every seek bar of each new PaletteView.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new ChartletHandlerCallback(this);

	public void back(View view) {
		finish();
	}

	/**
	 * Navigation, loading and saving all end here, so the secondary bar and the effect markers set
	 * in displayBitmap follow the history.
	 */
	private void setPreviewBitmap(Bitmap bitmap) {
		int visibility;
		if (MTApplication.getInfoManager().getHistory().size() == 1) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}
		secondaryBar.setVisibility(visibility); // hide the secondary bar when only one image exists
		displayBitmap(bitmap);
	}

	// Toggles the top and bottom bars with an animation.
	public final void toggleBars() {
		// Both branches run two animations with fill-after, so the bars stay where the animation
		// ends; only the first branch also closes all three panels and unchecks their radios.
		if (panelCollapsed) {
			wordsPanel.setVisibility(View.GONE);
			shapePanel.setVisibility(View.GONE);
			effectsPanel.setVisibility(View.GONE);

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
		panelCollapsed = !panelCollapsed;
	}

	/**
	 * Closes the panels, then opens ChartletActivity on the current entry's file; request code 1
	 * brings the result back through onActivityResult.
	 */
	public void chartlet(View view) {
		wordsPanel.setVisibility(View.GONE);
		shapePanel.setVisibility(View.GONE);
		effectsPanel.setVisibility(View.GONE);

		wordsRadio.setChecked(false);
		shapeRadio.setChecked(false);
		effectsRadio.setChecked(false);
		Intent intent = new Intent(this, ChartletActivity.class);
		intent.putExtra("image_path", MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		startActivityForResult(intent, 1);
	}

	public void done(View view) {
		// The caller gets a copy under a new path built from "local_" plus FileUtils.getFileName
		// of the current file, so the returned file is separate from the history's own file.
		String resultPath = PathUtils.createImagePath("local_" + FileUtils.getFileName(MTApplication.getInfoManager().getHistory().getImagePath(currentIndex)));
		FileUtils.copyFile(MTApplication.getInfoManager().getHistory().getImagePath(currentIndex), resultPath);

		Intent intent = new Intent();
		intent.putExtra("result_path", resultPath);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Opens the effects panel and checks its radio while closing the other two; shape and words
	 * below do the same for their own panel.
	 */
	public void effects(View view) {
		wordsPanel.setVisibility(View.GONE);
		shapePanel.setVisibility(View.GONE);
		effectsPanel.setVisibility(View.VISIBLE);

		wordsRadio.setChecked(false);
		shapeRadio.setChecked(false);
		effectsRadio.setChecked(true);
	}

	/**
	 * Same flow as chartlet but with MosaicActivity; all four sub-activities share request code 1.
	 */
	public void mosaic(View view) {
		wordsPanel.setVisibility(View.GONE);
		shapePanel.setVisibility(View.GONE);
		effectsPanel.setVisibility(View.GONE);

		wordsRadio.setChecked(false);
		shapeRadio.setChecked(false);
		effectsRadio.setChecked(false);
		Intent intent = new Intent(this, MosaicActivity.class);
		intent.putExtra("image_path", MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		startActivityForResult(intent, 1);
	}

	public void next(View view) {
		// Stops at the last entry; otherwise the next entry's file is decoded from disk again
		// instead of kept in memory.
		if (this.currentIndex == MTApplication.getInfoManager().getHistory().size() - 1)
			return;
		this.currentIndex += 1;
		setPreviewBitmap(BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every sub-activity returns the edited file's path under "image_path"; the file already
		// exists, so saveAndShow gets that path and only records it as a new entry with effect 0
		// after the current one.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case 1:
				String path = data.getStringExtra("image_path");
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

		// Records the incoming image as the first history entry at currentIndex, still 0 here,
		// with effect 0; LoadImageTask below decodes this entry.
		MTApplication.getInfoManager().getHistory().add(currentIndex, "", getIntent().getStringExtra("image_path"), "", 0, "", "");

		// The "is_show_share" extra decides which one of the share and done buttons is visible.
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
		// Inflated without a parent because it becomes the palette popup's content in
		// toolbarSecondEffectsPalette.
		paletteContainer = (LinearLayout) inflater.inflate(R.layout.deal_adjust_palette, null);

		loadingDialog = new LoadingDialog(DealMainActivity.this);
		if (showShare) {
			shareButton.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.GONE);
		} else {
			shareButton.setVisibility(View.GONE);
			doneButton.setVisibility(View.VISIBLE);
		}
		// Decoding runs off the main thread, and the picture appears through setPreviewBitmap in
		// onPostExecute.
		new LoadImageTask(this, (byte) 0).execute(new Integer[0]);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking for a repeat count of 0 skips the auto-repeat events of a
		// held key, so back() runs once per press.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			back(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void previous(View view) {
		// Stops at entry 0; otherwise the previous entry's file is decoded again.
		if (this.currentIndex == 0)
			return;
		this.currentIndex -= 1;
		setPreviewBitmap(BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex)));
	}

	/**
	 * Unlike done, no copy is made: the caller gets the current history file and a suggested name.
	 */
	public void share(View view) {
		Intent intent = new Intent();
		intent.putExtra("result_path", MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		intent.putExtra("result_name", "local_" + FileUtils.getFileName(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex)));
		setResult(RESULT_OK, intent);
		finish();
	}

	public void shape(View view) {
		wordsPanel.setVisibility(View.GONE);
		shapePanel.setVisibility(View.VISIBLE);
		effectsPanel.setVisibility(View.GONE);

		wordsRadio.setChecked(false);
		shapeRadio.setChecked(true);
		effectsRadio.setChecked(false);
	}

	public void words(View view) {
		wordsPanel.setVisibility(View.VISIBLE);
		shapePanel.setVisibility(View.GONE);
		effectsPanel.setVisibility(View.GONE);

		wordsRadio.setChecked(true);
		shapeRadio.setChecked(false);
		effectsRadio.setChecked(false);
	}

	public void toolbarSecondEffectsOriginal(View view) {
		// Entry 0 is already the original picture, and an entry already of type 1 needs nothing,
		// so both cases return at once.
		if ((this.currentIndex == 0)
				|| (1 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)))
			return;
		// When the shown entry carries an effect, step back to the entry before it and take that
		// picture, so the new effect replaces the old one instead of stacking; saveAndShow later
		// inserts the result right after that earlier entry.
		if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", Toast.LENGTH_SHORT).show();
		} else {
			// Pictures wider or taller than 800 go through BitmapUtils.scale with an 800 by 800
			// bound before the worker reads currentBitmap; for example 1024 by 600 qualifies and
			// 800 by 800 does not.
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			// The dialog stays up until LoadTask receives message 0 from the worker and dismisses
			// it.
			loadingDialog.show();
			// The runnable copies currentBitmap unchanged and reports type 1.
			new Thread(new OriginalRunnable(this)).start();
		}
	}

	public void toolbarSecondEffectsFurbish(View view) {
		// Same flow as toolbarSecondEffectsOriginal for type 5, without the entry-0 check, and it
		// logs "info_effects_furbish" through EventTracker once the thread is started.
		if (5 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", Toast.LENGTH_SHORT).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new LoadMosaicTask(this)).start();
			EventTracker.onEvent(this, "info_effects_furbish");
		}
	}

	public void toolbarSecondEffectsInk(View view) {
		// Same flow for type 4, the ink matrix.
		if (4 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", Toast.LENGTH_SHORT).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new SaveMosaicTask(this)).start();
			EventTracker.onEvent(this, "info_effects_ink");
		}
	}

	public void toolbarSecondEffectsRelievo(View view) {
		// Same flow for type 7, the relief variant of edges.
		if (7 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", Toast.LENGTH_SHORT).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new RelievoRunnable(this)).start();
			EventTracker.onEvent(this, "info_effects_relievo");
		}
	}

	public void toolbarSecondEffectsReminiscence(View view) {
		// Same flow for type 6, the fixed colour-mixing matrix.
		if (6 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", Toast.LENGTH_SHORT).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new ReminiscenceRunnable(this)).start();
			EventTracker.onEvent(this, "info_effects_reminiscence");
		}
	}

	public void toolbarSecondEffectsSketch(View view) {
		// Same flow for type 2, the sketch variant of edges.
		if (2 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", Toast.LENGTH_SHORT).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new CropTimeoutRunnable(this)).start();
			EventTracker.onEvent(this, "info_effects_sketch");
		}
	}

	public void toolbarSecondEffectsPalette(View view) {
		// The popup is built once and keeps its dismiss listener, while each opening swaps in a
		// fresh PaletteView and wires its seek bars to seekBarListener, so slider positions do not
		// carry over between openings.
		effectsPanel.setVisibility(View.GONE);
		effectsRadio.setChecked(false);
		if (palettePopup == null) {
			palettePopup = new SearchPopupWindow(this, paletteContainer, -1);
			this.palettePopup.setOnDismissListener(new PlatformListener(this));
		}

		this.paletteContainer.removeAllViews();
		paletteView = new PaletteView(this);
		this.paletteContainer.addView(this.paletteView.getView());
		for (SeekBar seekBar : paletteView.getSeekBars()) {
			seekBar.setOnSeekBarChangeListener(seekBarListener);
		}
		// The y offset lifts the popup by the anchor's
		// measured height, which is 0 if the anchor has not been laid out yet.
		this.palettePopup.showAtLocation(this.topLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, this.paletteAnchor.getMeasuredHeight());
	}

	public void toolbarSecondEffectsWatercolor(View view) {
		// Same flow for type 3, the saturation boost.
		if (3 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
			return;
		}
		if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
			currentIndex -= 1;
			currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		}
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", Toast.LENGTH_SHORT).show();
		} else {
			if ((currentBitmap.getWidth() > 800) || (currentBitmap.getHeight() > 800)) {
				currentBitmap = BitmapUtils.scale(currentBitmap, 800.0F, 800.0F);
			}
			loadingDialog.show();
			new Thread(new WatercolorRunnable(this)).start();
			EventTracker.onEvent(this, "info_effects_watercolor");
		}
	}

	public void toolbarSecondShapeCrop(View view) {
		shapePanel.setVisibility(View.GONE);
		shapeRadio.setChecked(false);
		Intent intent = new Intent(this, CropActivity.class);
		// Also passes "return-data" true; the cropped file comes back through onActivityResult
		// like the others.
		intent.putExtra("return-data", true);
		intent.putExtra("image_path", MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		startActivityForResult(intent, 1);
	}

	public void toolbarSecondShapeReversal(View view) {
		// Mirror and turn skip the effects' step back and size cap, so they act on whatever is
		// shown and stack; the result is stored with type 0.
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", Toast.LENGTH_SHORT).show();
			return;
		}
		loadingDialog.show();
		new Thread(new CropConfirmListener(this)).start();
	}

	public void toolbarSecondShapeRotate(View view) {
		if (currentBitmap == null) {
			Toast.makeText(this, "无法加载该图片!", Toast.LENGTH_SHORT).show();
			return;
		}
		loadingDialog.show();
		new Thread(new CropLoadCallback(this)).start();
	}

	public void toolbarSecondWordsAdd(View view) {
		wordsPanel.setVisibility(View.GONE);
		wordsRadio.setChecked(false);
		Intent intent = new Intent(this, WordsActivity.class);
		intent.putExtra("image_path", MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
		// WordsActivity starts with an empty "init_text".
		intent.putExtra("init_text", "");
		startActivityForResult(intent, 1);
	}

	final void displayBitmap(Bitmap bitmap) {
		// A null picture, such as a failed decode, only shows the toast and leaves currentBitmap
		// and the view as they were.
		if (bitmap == null) {
			Toast.makeText(this, "无法加载该图片!", Toast.LENGTH_SHORT).show();
		} else {
			currentBitmap = bitmap;
			progressBar.setVisibility(View.GONE);
			imageView.setImageBitmap(currentBitmap);
			imageView.invalidate();

			// All seven effect markers are hidden first, so at most one is shown below.
			findViewById(R.id.third_furbish).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_ink).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_original).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_reminiscence).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_relievo).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_watercolor).setVisibility(View.INVISIBLE);
			findViewById(R.id.third_sketch).setVisibility(View.INVISIBLE);

			if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
				// Each effect type shows its own marker; a value outside 1 to 7 leaves all of them
				// hidden.
				switch (MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
				case 1:
					findViewById(R.id.third_original).setVisibility(View.VISIBLE);
					break;
				case 2:
					findViewById(R.id.third_sketch).setVisibility(View.VISIBLE);
					break;
				case 3:
					View watercolorMarker = findViewById(R.id.third_watercolor);
					watercolorMarker.setVisibility(View.VISIBLE);
					break;
				case 4:
					View inkMarker = findViewById(R.id.third_ink);
					inkMarker.setVisibility(View.VISIBLE);
					break;
				case 5:
					View furbishMarker = findViewById(R.id.third_furbish);
					furbishMarker.setVisibility(View.VISIBLE);
					break;
				case 6:
					View reminiscenceMarker = findViewById(R.id.third_reminiscence);
					reminiscenceMarker.setVisibility(View.VISIBLE);
					break;
				case 7:
					View relievoMarker = findViewById(R.id.third_relievo);
					relievoMarker.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

	final void saveAndShow(final Bitmap bitmap, String imagePath, int effect) {
		// Without a storage card nothing is saved or shown.
		if (!FileUtils.isSdCardAvailable()) {
			Toast.makeText(this, "存储卡已拔出，功能不能使用！", Toast.LENGTH_SHORT).show();
		} else {
			if (bitmap != null) {
				String path;
				// An empty path means the bitmap came from a worker or the palette and has no file
				// yet, so it is written to a new path; a path from a sub-activity is used as it
				// is.
				if (TextUtils.isEmpty(imagePath)) {
					path = PathUtils.createImagePath(null);
					BitmapUtils.saveBitmap(bitmap, path);
				} else {
					path = imagePath;
				}
				// The pre-increment moves currentIndex to the slot after the current entry before
				// adding there; for example from entry 2 the new picture goes in as entry 3 and
				// becomes the one shown.
				MTApplication.getInfoManager().getHistory().add(++this.currentIndex, "", path, "", effect, "", "");
			}
			// Runs even for a null bitmap, so displayBitmap shows the load-failure toast after no
			// entry was added.
			setPreviewBitmap(bitmap);
		}
	}

	/** 0: an edit is done (obj the picture, arg1 its effect type); 1: a palette preview (obj). */
	static class LoadTask extends Handler {
		private final DealMainActivity activity;

		LoadTask(DealMainActivity activity) {
			this.activity = activity;
		}

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// An empty path is passed, so saveAndShow writes the worker's bitmap to a new file
				// before recording it with the effect type from arg1.
				activity.loadingDialog.dismiss();
				activity.saveAndShow((Bitmap) msg.obj, "", msg.arg1);
			} else {
				// A palette preview changes only the view and cachedBitmap; currentBitmap stays
				// the unfiltered source, so each new preview starts from it.
				activity.cachedBitmap = (Bitmap) msg.obj;
				activity.imageView.setImageBitmap(activity.cachedBitmap);
			}
		}
	}

	/** The picture drawn through a colour matrix. */
	static Bitmap filter(Bitmap source, ColorMatrix colorMatrix) {
		// Draws the source once through a ColorMatrixColorFilter onto a new ARGB_8888 bitmap of
		// the same size; channel results outside 0 to 255 are clamped by the filter.
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		new Canvas(result).drawBitmap(source, 0, 0, paint);
		return result;
	}

	/** Grey from each pixel and its right and lower neighbours: sketch lines or relief. */
	static Bitmap edges(Bitmap source, boolean relief) {
		int w = source.getWidth(), h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] gray = new int[w * h];
		// Weights of 30, 59 and 11 percent; for example (200, 100, 50) gives (6000 + 5900 + 550) /
		// 100 = 124.
		for (int i = 0; i < pixels.length; i++)
			gray[i] = (Color.red(pixels[i]) * 30 + Color.green(pixels[i]) * 59 + Color.blue(pixels[i]) * 11) / 100;
		for (int i = 0; i < pixels.length; i++) {
			// On the last column and the last row the missing neighbour is replaced by the pixel
			// itself, which makes that difference 0.
			int right = i % w + 1 < w ? gray[i + 1] : gray[i];
			int below = i + w < gray.length ? gray[i + w] : gray[i];
			// Relief is 128 plus the pixel's excess over both neighbours, and sketch is white
			// minus three times the total difference; with gray 124, right 120 and below 124,
			// relief gives 128 + 248 - 120 - 124 = 132 and sketch gives 255 - 3 * 4 = 243.
			int v = relief ? 128 + 2 * gray[i] - right - below
					: 255 - 3 * (Math.abs(gray[i] - right) + Math.abs(gray[i] - below));
			// Both formulas can leave 0 to 255, for example sketch differences summing to 100 give
			// -45, so the value is clamped.
			v = Math.max(0, Math.min(255, v));
			// Alpha is kept from the source pixel.
			pixels[i] = Color.argb(Color.alpha(pixels[i]), v, v, v);
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Effect types 1 original, 2 sketch, 3 watercolor, 4 ink, 5 furbish, 6 reminiscence, 7 relievo;
	 * 8 mirrors and 9 turns the picture (kept as type 0, no effect).
	 */
	static class EffectRunnable implements Runnable {
		private final DealMainActivity activity;
		private final int effect;

		EffectRunnable(DealMainActivity activity, int effect) {
			this.activity = activity;
			this.effect = effect;
		}

		/**
		 * Runs on a worker thread, reads the currentBitmap set on the UI thread before the thread
		 * started, and ends by posting message 0 with the result.
		 */
		public void run() {
			Bitmap source = activity.currentBitmap;
			Bitmap result;
			ColorMatrix matrix = new ColorMatrix();
			switch (effect) {
			case 2:
			case 7:
				result = edges(source, effect == 7);
				break;
			case 3:
				// Saturation 1.6 strengthens colours, whereas 1 would leave them unchanged.
				matrix.setSaturation(1.6f);
				result = filter(source, matrix);
				break;
			case 4:
				// Grey first, then each channel doubled minus 128: grey 100 becomes 72, and grey
				// 200 becomes 272 and is clamped to 255.
				matrix.setSaturation(0);
				matrix.postConcat(new ColorMatrix(new float[] { 2, 0, 0, 0, -128, 0, 2, 0, 0, -128, 0, 0, 2, 0, -128, 0, 0, 0, 1, 0 }));
				result = filter(source, matrix);
				break;
			case 5:
				// Saturation 1.3, then each channel scaled by 1.1 plus 15, so 100 becomes 125.
				matrix.setSaturation(1.3f);
				matrix.postConcat(new ColorMatrix(new float[] { 1.1f, 0, 0, 0, 15, 0, 1.1f, 0, 0, 15, 0, 0, 1.1f, 0, 15, 0, 0, 0, 1, 0 }));
				result = filter(source, matrix);
				break;
			case 6:
				// A fixed matrix builds each output channel from all three inputs; white maps to
				// red 1.351 * 255 and green 1.203 * 255, both clamped to 255, and blue 0.937 *
				// 255, about 239.
				result = filter(source, new ColorMatrix(new float[] { 0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0,
						0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0 }));
				break;
			case 8:
			case 9:
				// Type 8 flips x with scale (-1, 1) and type 9 rotates 90 degrees; createBitmap
				// applies the matrix with filtering, so a 400 by 300 picture turns into 300 by
				// 400.
				Matrix turn = new Matrix();
				if (effect == 8)
					turn.setScale(-1, 1);
				else
					turn.setRotate(90);
				result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), turn, true);
				break;
			default:
				// Type 1 and any unknown type copy the picture unchanged.
				result = source.copy(Bitmap.Config.ARGB_8888, false);
			}
			// Mirror and turn report type 0, so they are stored and shown as carrying no effect.
			activity.handler.obtainMessage(0, effect > 7 ? 0 : effect, 0, result).sendToTarget();
		}
	}

	static class OriginalRunnable extends EffectRunnable {
		OriginalRunnable(DealMainActivity activity) {
			super(activity, 1);
		}
	}

	/** Sketch. */
	static class CropTimeoutRunnable extends EffectRunnable {
		CropTimeoutRunnable(DealMainActivity activity) {
			super(activity, 2);
		}
	}

	static class WatercolorRunnable extends EffectRunnable {
		WatercolorRunnable(DealMainActivity activity) {
			super(activity, 3);
		}
	}

	/** Ink. */
	static class SaveMosaicTask extends EffectRunnable {
		SaveMosaicTask(DealMainActivity activity) {
			super(activity, 4);
		}
	}

	/** Furbish. */
	static class LoadMosaicTask extends EffectRunnable {
		LoadMosaicTask(DealMainActivity activity) {
			super(activity, 5);
		}
	}

	static class ReminiscenceRunnable extends EffectRunnable {
		ReminiscenceRunnable(DealMainActivity activity) {
			super(activity, 6);
		}
	}

	static class RelievoRunnable extends EffectRunnable {
		RelievoRunnable(DealMainActivity activity) {
			super(activity, 7);
		}
	}

	/** Reversal: mirrors the picture left to right. */
	static class CropConfirmListener extends EffectRunnable {
		CropConfirmListener(DealMainActivity activity) {
			super(activity, 8);
		}
	}

	/** Rotate: a quarter turn clockwise. */
	static class CropLoadCallback extends EffectRunnable {
		CropLoadCallback(DealMainActivity activity) {
			super(activity, 9);
		}
	}

	/** The palette's hue, saturation and lightness bars preview their colours on the picture. */
	static class ChartletHandlerCallback implements SeekBar.OnSeekBarChangeListener {
		private final DealMainActivity activity;

		ChartletHandlerCallback(DealMainActivity activity) {
			this.activity = activity;
		}

		/**
		 * Previews run only when a drag ends, not on every progress step.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Nothing is previewed before a picture is loaded or the palette has been opened.
			if (activity.currentBitmap == null || activity.paletteView == null)
				return;
			java.util.List<SeekBar> bars = activity.paletteView.getSeekBars();
			// Bar 0 centred at 127 gives hue degrees, so 127 gives 0, 254 gives 180 and 0 gives
			// -180; bars 1 and 2 divided by 127 give the saturation and lightness factors, each 1
			// at 127.
			float hue = (bars.get(0).getProgress() - 127) * 180f / 127f;
			float lightness = bars.get(2).getProgress() / 127f;
			ColorMatrix matrix = new ColorMatrix();
			// Rotate about axis 0 by the hue, then saturate, then scale RGB by lightness; each
			// postConcat makes its step apply after the previous one.
			matrix.setRotate(0, hue);
			ColorMatrix saturate = new ColorMatrix();
			saturate.setSaturation(bars.get(1).getProgress() / 127f);
			matrix.postConcat(saturate);
			ColorMatrix light = new ColorMatrix();
			light.setScale(lightness, lightness, lightness, 1);
			matrix.postConcat(light);
			// Filtering starts from currentBitmap and runs on the UI thread; the preview goes to
			// the handler as message 1.
			activity.handler.obtainMessage(1, filter(activity.currentBitmap, matrix)).sendToTarget();
		}
	}

	/** Closing the palette keeps its preview as a new picture. */
	static class PlatformListener implements PopupWindow.OnDismissListener {
		private final DealMainActivity activity;

		PlatformListener(DealMainActivity activity) {
			this.activity = activity;
		}

		public void onDismiss() {
			// A palette closed without a finished drag leaves cachedBitmap null and adds nothing;
			// otherwise the preview is cleared before saving, so a later dismiss cannot save it
			// twice.
			if (activity.cachedBitmap != null) {
				Bitmap result = activity.cachedBitmap;
				activity.cachedBitmap = null;
				activity.saveAndShow(result, "", 0);
			}
		}
	}

	/** A tap on the picture shows or hides the bars. */
	static class ImageTouchListener implements DragImageView.OnSingleTapListener {
		private final DealMainActivity activity;

		ImageTouchListener(DealMainActivity activity) {
			this.activity = activity;
		}

		public void onSingleTap(DragImageView view) {
			activity.toggleBars();
		}
	}

	/** Once the picture's view has its size, the picture is set again to fit it. */
	static class CropCancelListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final DealMainActivity activity;

		CropCancelListener(DealMainActivity activity) {
			this.activity = activity;
		}

		public void onGlobalLayout() {
			// Width 0 means the view is not laid out yet, and a null picture means loading has not
			// finished; in either case the listener stays for the next layout pass.
			if (activity.imageView.getWidth() == 0 || activity.currentBitmap == null)
				return;
			// Removed before setting the picture, so this runs only once.
			activity.imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			activity.imageView.setImageBitmap(activity.currentBitmap);
		}
	}

	/** Reads the current picture off the main thread and shows it. */
	static class LoadImageTask extends AsyncTask<Integer, Void, Bitmap> {
		private final DealMainActivity activity;

		LoadImageTask(DealMainActivity activity, byte unused) {
			this.activity = activity;
		}

		protected Bitmap doInBackground(Integer... params) {
			// Decodes the entry at currentIndex on the background thread; onPostExecute runs on
			// the UI thread, and a null result shows the load-failure toast through displayBitmap.
			return BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(activity.currentIndex));
		}

		protected void onPostExecute(Bitmap bitmap) {
			activity.setPreviewBitmap(bitmap);
		}
	}
}
