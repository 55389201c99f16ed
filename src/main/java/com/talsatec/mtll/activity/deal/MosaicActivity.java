/*
 * Lets the user paint a mosaic over the picture named by the "image_path" extra and hands back a
 * saved copy. onCreate binds the toolbar views, shows a loading dialog the user cannot cancel and
 * starts LoadMosaicTask. That task builds the fitted picture and its pixelated copy on a worker
 * thread and passes both to MosaicView. The toolbar handlers then switch between brush and eraser,
 * pick a tiled pattern brush or set a stroke size. done starts SaveMosaicTask, which writes the
 * view's output to a new file and finishes with RESULT_OK and that path; both tasks share the one
 * dialog, showing it before they start and dismissing it in onPostExecute.
 */
package com.talsatec.mtll.activity.deal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.view.mosaic.MosaicView;

public class MosaicActivity extends SuperActivity {


	MosaicView mosaicView;

	/**
	 * Both are written by LoadMosaicTask on its worker thread and stay null until it runs; clean()
	 * passes this same pair back to the view.
	 */
	Bitmap originalBitmap;
	Bitmap mosaicBitmap;

	int brushMode;

	int brushStrength;

	String imagePath;

	LoadingDialog progressDialog;

	private RadioButton brushRadio;
	private RadioButton eraserRadio;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mosaic);

		// Read only by LoadMosaicTask, on its worker thread.
		imagePath = getIntent().getStringExtra("image_path");

		mosaicView = (MosaicView) findViewById(R.id.mosaicView);
		
		//画笔、橡皮擦
		brushRadio=(RadioButton) findViewById(R.id.brush);
		eraserRadio=(RadioButton) findViewById(R.id.eraser);
		//画笔尺寸
		brushSize1Radio=(RadioButton) findViewById(R.id.brush_size_1);
		brushSize2Radio=(RadioButton) findViewById(R.id.brush_size_2);
		brushSize3Radio=(RadioButton) findViewById(R.id.brush_size_3);
		brushSize4Radio=(RadioButton) findViewById(R.id.brush_size_4);
		brushSize5Radio=(RadioButton) findViewById(R.id.brush_size_5);
		
		// The dialog is shown before loading starts so no toolbar tap reaches MosaicView before it
		// has its bitmaps.
		progressDialog = new LoadingDialog(this);
		progressDialog.show();
		progressDialog.setCancelable(false);

		new LoadMosaicTask(this).execute();

	}

	/**
	 * 返回，放弃编辑
	 * 
	 * @param view
	 */
	public void back(View view) {
		// No result is set, so the caller receives the default RESULT_CANCELED.
		this.finish();
		EventTracker.onEvent(this, "mosaic_cancel", null);
	}

	/**
	 * 完成
	 * 
	 * @param view
	 */
	public void done(View view) {
		// 是否有存储卡
		if (!FileUtils.isSdCardAvailable()) {
			// Without storage nothing is saved and the activity stays open.
			Toast.makeText(this, "存储卡已拔出，功能不能使用！", Toast.LENGTH_SHORT).show();
		} else {
			// Reuses the dialog from onCreate. SaveMosaicTask's constructor captures the view's
			// output on the main thread before execute() is called.
			progressDialog.show();
			new SaveMosaicTask(this).execute();
			
			EventTracker.onEvent(this, "mosaic_sure", null);
		}
	}

	/**
	 * 清空
	 * 
	 * @param view
	 */
	public void clean(View view) {
		
		// Gives the view the loaded pair again, then forces brush mode and the default brush, the
		// same state the screen has after loading.
		mosaicView.setBitmaps(originalBitmap, mosaicBitmap);
		
		brush(null);
		
		mosaicView.commit();
		//选中默认画笔
		selectBrush(R.id.brush_0);
		
		EventTracker.onEvent(this, "mosaic_clean", null);
	}

	/**
	 * 打马赛克画笔
	 * 
	 * @param view
	 */
	public void brush(View view) {
		// Both radios are set explicitly so exactly one of brush and eraser shows as checked.
		brushRadio.setChecked(true);
		eraserRadio.setChecked(false);
		
		mosaicView.setShowMosaic(true);
	}

	/**
	 * 橡皮擦
	 * 
	 * @param view
	 */
	public void eraser(View view) {

		brushRadio.setChecked(false);
		eraserRadio.setChecked(true);
		
		mosaicView.setShowMosaic(false);
		
		EventTracker.onEvent(this, "mosaic_eraser", null);
	}

	
	/**
	 * Pattern choices apply only in brush mode; in eraser mode the tap is ignored and the
	 * highlight does not move. The default brush uses commit() rather than a tiled drawable, the
	 * same call clean() makes.
	 */
	public void brush0(View view){
		if(brushRadio.isChecked()){
			//默认画笔
			mosaicView.commit();

			selectBrush(R.id.brush_0);
		}
	}
	
	public void brush1(View view) {
		if(brushRadio.isChecked()){
			// brush1 to brush17 each differ only in the drawable passed here and the view id
			// highlighted.
			mosaicView.setTiledBackground(R.drawable.brush_1);

			selectBrush(R.id.brush_1);
		}
	}
	
	public void brush2(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_2);
			
			selectBrush(R.id.brush_2);
		}
	}

	public void brush3(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_3);
			
			selectBrush(R.id.brush_3);
		}
	}

	public void brush4(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_4);
			
			selectBrush(R.id.brush_4);
		}
	}

	public void brush5(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_5);
			
			selectBrush(R.id.brush_5);
		}
	}

	public void brush6(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_6);
			
			selectBrush(R.id.brush_6);
		}
	}
	
	public void brush7(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_7);
			
			selectBrush(R.id.brush_7);
		}
	}
	
	public void brush8(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_8);
			
			selectBrush(R.id.brush_8);
		}
	}
	
	public void brush9(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_9);
			
			selectBrush(R.id.brush_9);
		}
	}
	
	public void brush10(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_10);
			
			selectBrush(R.id.brush_10);
		}
	}
	
	public void brush11(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_11);
			
			selectBrush(R.id.brush_11);
		}
	}
	
	public void brush12(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_12);
			
			selectBrush(R.id.brush_12);
		}
	}
	
	public void brush13(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_13);
			
			selectBrush(R.id.brush_13);
		}
	}
	
	
	public void brush14(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_14);
			
			selectBrush(R.id.brush_14);
		}
	}
	
	public void brush15(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_15);
			
			selectBrush(R.id.brush_15);
		}
	}
	
	public void brush16(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_16);
			
			selectBrush(R.id.brush_16);
		}
	}
	
	public void brush17(View view) {
		if(brushRadio.isChecked()){
			mosaicView.setTiledBackground(R.drawable.brush_17);
			
			selectBrush(R.id.brush_17);
		}
	}
	
	//画笔尺寸
	private RadioButton brushSize1Radio;
	private RadioButton brushSize2Radio;
	private RadioButton brushSize3Radio;
	private RadioButton brushSize4Radio;
	private RadioButton brushSize5Radio;
	
	public void brushSize1(View view){
		// Sizes grow 10, 30, 50, 75, 100 from the first button to the fifth; their unit is
		// whatever MosaicView.setBrushSize expects.
		mosaicView.setBrushSize(10);
		
		brushSize1Radio.setChecked(true);
		brushSize2Radio.setChecked(false);
		brushSize3Radio.setChecked(false);
		brushSize4Radio.setChecked(false);
		brushSize5Radio.setChecked(false);
	}
	
	public void brushSize2(View view){
		mosaicView.setBrushSize(30);
		
		brushSize1Radio.setChecked(false);
		brushSize2Radio.setChecked(true);
		brushSize3Radio.setChecked(false);
		brushSize4Radio.setChecked(false);
		brushSize5Radio.setChecked(false);
	}
	
	public void brushSize3(View view){
		mosaicView.setBrushSize(50);
		
		brushSize1Radio.setChecked(false);
		brushSize2Radio.setChecked(false);
		brushSize3Radio.setChecked(true);
		brushSize4Radio.setChecked(false);
		brushSize5Radio.setChecked(false);
	}
	
	public void brushSize4(View view){
		mosaicView.setBrushSize(75);
		
		brushSize1Radio.setChecked(false);
		brushSize2Radio.setChecked(false);
		brushSize3Radio.setChecked(false);
		brushSize4Radio.setChecked(true);
		brushSize5Radio.setChecked(false);
	}
	
	public void brushSize5(View view){
		mosaicView.setBrushSize(100);
		
		brushSize1Radio.setChecked(false);
		brushSize2Radio.setChecked(false);
		brushSize3Radio.setChecked(false);
		brushSize4Radio.setChecked(false);
		brushSize5Radio.setChecked(true);
	}
	
	/**
	 * 选择某个画笔
	 * @param id
	 */
	private void selectBrush(int id){
		// Clears the highlight on all eighteen pattern views, brush_0 to brush_17, before marking
		// the chosen one. The id must name one of them; every call shown passes one.
		findViewById(R.id.brush_0).setBackgroundDrawable(null);
		findViewById(R.id.brush_1).setBackgroundDrawable(null);
		findViewById(R.id.brush_2).setBackgroundDrawable(null);
		findViewById(R.id.brush_3).setBackgroundDrawable(null);
		findViewById(R.id.brush_4).setBackgroundDrawable(null);
		findViewById(R.id.brush_5).setBackgroundDrawable(null);
		findViewById(R.id.brush_6).setBackgroundDrawable(null);
		findViewById(R.id.brush_7).setBackgroundDrawable(null);
		findViewById(R.id.brush_8).setBackgroundDrawable(null);
		findViewById(R.id.brush_9).setBackgroundDrawable(null);
		findViewById(R.id.brush_10).setBackgroundDrawable(null);
		findViewById(R.id.brush_11).setBackgroundDrawable(null);
		findViewById(R.id.brush_12).setBackgroundDrawable(null);
		findViewById(R.id.brush_13).setBackgroundDrawable(null);
		findViewById(R.id.brush_14).setBackgroundDrawable(null);
		findViewById(R.id.brush_15).setBackgroundDrawable(null);
		findViewById(R.id.brush_16).setBackgroundDrawable(null);
		findViewById(R.id.brush_17).setBackgroundDrawable(null);
		
		findViewById(id).setBackgroundResource(R.drawable.bg_brush_select);
		
		// Logged on every selection, including the reset done by clean().
		EventTracker.onEvent(this, "mosaic_brush_change", null);
	}

	/**
	 * Decodes the picture fitted to the screen (the view is sized to it, as MosaicView needs pixel
	 * sizes in its layout params) and its 20-px mosaic, then hands both to the view.
	 */
	static class LoadMosaicTask extends AsyncTask<Void, Void, Boolean> {
		private final MosaicActivity activity;
		private final float maxWidth;
		private final float maxHeight;

		LoadMosaicTask(MosaicActivity activity) {
			this.activity = activity;
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			// Bounds are the full screen width and two thirds of its height; a 1080x1920 screen
			// gives 1080 x 1280.
			maxWidth = metrics.widthPixels;
			maxHeight = metrics.heightPixels * 2 / 3F;
		}

		protected Boolean doInBackground(Void... params) {
			// The file is decoded at reduced size first and then scaled to fit the bounds. Success
			// is judged only by whether the pixelated copy was produced.
			Bitmap bitmap = BitmapUtils.decodeScaledFile(activity.imagePath, maxWidth, maxHeight);
			activity.originalBitmap = BitmapUtils.scale(bitmap, maxWidth, maxHeight);
			activity.mosaicBitmap = MosaicView.pixelate(activity.originalBitmap);
			return activity.mosaicBitmap != null;
		}

		protected void onPostExecute(Boolean loaded) {
			// Dismissed before the branch so the dialog closes on both failure and success.
			activity.progressDialog.dismiss();
			if (!loaded) {
				Toast.makeText(activity, "无法加载该图片!", Toast.LENGTH_SHORT).show();
				activity.finish();
				return;
			}
			// The view is sized to the bitmap's exact pixel size.
			ViewGroup.LayoutParams params = activity.mosaicView.getLayoutParams();
			params.width = activity.originalBitmap.getWidth();
			params.height = activity.originalBitmap.getHeight();
			activity.mosaicView.setLayoutParams(params);
			activity.mosaicView.setBitmaps(activity.originalBitmap, activity.mosaicBitmap);
		}
	}

	/** Writes the mosaicked picture to a new image file and returns its path as "image_path". */
	static class SaveMosaicTask extends AsyncTask<Void, Void, String> {
		private final MosaicActivity activity;
		private Bitmap result;

		SaveMosaicTask(MosaicActivity activity) {
			this.activity = activity;
			// save() runs here on the main thread, where the task is built; only the file write
			// happens in the background.
			result = activity.mosaicView.save();
		}

		protected String doInBackground(Void... params) {
			String path = PathUtils.createImagePath(null);
			// A null path tells onPostExecute that the write failed.
			return BitmapUtils.saveBitmap(result, path) ? path : null;
		}

		protected void onPostExecute(String path) {
			activity.progressDialog.dismiss();
			// On failure the activity stays open, so the user can press done again.
			if (path == null) {
				Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			// The saved path goes back under the same "image_path" key the input arrived with.
			intent.putExtra("image_path", path);
			activity.setResult(RESULT_OK, intent);
			activity.finish();
		}
	}
}
