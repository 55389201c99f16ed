/*
 * Shows the image files of one folder, named by the "folder_name" extra, as a multi-column list
 * and lets the user open, pick or delete them. LoadTask lists and sorts the folder off the main
 * thread and then binds ImageListAdapter. That adapter's images list holds the ImageItem objects
 * whose checked flags every mode reads and writes. Edit mode and pick mode (selectCount > 0) both
 * show check marks. Edit mode allows many checks and deletion through a confirm dialog; pick mode
 * keeps one check and returns its path from selectDone. A plain tap hands the whole list to
 * TemplateInfoActivity, and a share-finished result is passed on to the caller.
 */
package com.talsatec.mtll.activity.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.info.TemplateInfoActivity;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GalleryListActivity extends SuperActivity {

	ImageListAdapter adapter;
	MultiColumnListView gridView;
	LoadingDialog loadingDialog;
	private ImageView backImage;
	private Button editButton;
	public Button selectAllButton;
	public Button selectDoneButton;
	private Button doneButton;
	private LinearLayout bottomBar;
	private TextView titleText;
	/**
	 * Used both as the title text and as the directory that LoadTask lists; a null value gives an
	 * empty list.
	 */
	String folderName;

	/**
	 * Read by the adapter and the click listener to decide whether taps toggle checks and whether
	 * marks show.
	 */
	boolean editMode = false;
	
	int pageIndex;

	/**
	 * Only its sign matters in this class: a value above zero turns on single-pick mode.
	 */
	int selectCount;
	
	/**
	 * Flips the bottom toolbar between shown and hidden, with the matching slide animation. edit
	 * and done each call it once, so they must stay paired or the bar ends up inverted.
	 */
	private void toggleBottomBar() {
		if (bottomBar.getVisibility() == View.VISIBLE) {
			bottomBar.setVisibility(View.GONE);
			bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
		} else {
			bottomBar.setVisibility(View.VISIBLE);
			bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
		}
	}

	/**
	 * With gone true, each attached row's check mark is hidden, otherwise it is shown; either way
	 * it is reset to the unchecked image. Rows bound later take their look from getView.
	 */
	private void setChecksVisible(boolean gone) {
		for (int i = 0; i < gridView.getChildCount(); i++) {
			View v = gridView.getChildAt(i);
			ImageView checkButton = (ImageView) v.findViewById(R.id.check_button);
			if (gone)
				checkButton.setVisibility(View.GONE);
			else
				checkButton.setVisibility(View.VISIBLE);
			checkButton.setBackgroundResource(R.drawable.check_false);
		}
	}

	/**
	 * Acts as a toggle. If every picture is already checked, all are unchecked; an empty list
	 * counts as all checked, since 0 equals 0. Otherwise all are checked, and the attached rows
	 * and the button label are updated directly.
	 */
	public void all(View v) {
		int n = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getImage(i).checked) {
				n++;
			}
		}
		if (n == adapter.getCount()) {
			for (int i = 0; i < adapter.getCount(); i++) {
				adapter.getImage(i).checked = false;
			}
			// Shows the marks again, but in their unchecked image, because the screen is still in
			// edit mode.
			setChecksVisible(false);
			selectAllButton.setText("全选");
		} else {
			for (int i = 0; i < adapter.getCount(); i++) {
				adapter.getImage(i).checked = true;
			}
			for (int i = 0; i < gridView.getChildCount(); i++) {
				View view = gridView.getChildAt(i);
				ImageView checkButton = (ImageView) view.findViewById(R.id.check_button);
				checkButton.setVisibility(View.VISIBLE);
				checkButton.setBackgroundResource(R.drawable.check_true);
			}
			selectAllButton.setText("取消全选");
		}
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Called by DoneTask after the user confirms. runOnUiThread runs RefreshRunnable at once when
	 * already on the main thread.
	 */
	public void del() {
		runOnUiThread(new RefreshRunnable(this));
	}

	/**
	 * Opens the confirm dialog only when at least one picture is checked; otherwise a short toast
	 * is shown.
	 */
	public void del(View v) {
		boolean check = false;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getImage(i).checked) {
				check = true;
				break;
			}
		}
		if (check) {

			Dialog dialog = new Dialog(this, R.style.dialogWindowAnim);

			dialog.setContentView(R.layout.dialog);
			TextView textLabel = (TextView) dialog.findViewById(R.id.textLabel);
			textLabel.setText("确认删除当前选中图片？");
			View yesLabel = dialog.findViewById(R.id.yesLabel);
			// Yes dismisses the dialog and deletes; no only dismisses it.
			yesLabel.setOnClickListener(new DoneTask(this, dialog));

			View noLabel = dialog.findViewById(R.id.noLabel);
			noLabel.setOnClickListener(new DeleteCancelListener(this, dialog));
			dialog.show();
		} else {
			Toast.makeText(this, "您还没有选择图片呢！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Leaves edit mode. It restores the header buttons, resets the select-all label, hides the
	 * bottom bar, clears every checked flag and hides the marks on attached rows.
	 */
	public void done(View v) {
		doneButton.setVisibility(View.GONE);
		selectAllButton.setText("全选");
		selectAllButton.setVisibility(View.GONE);
		editButton.setVisibility(View.VISIBLE);

		backImage.setVisibility(View.VISIBLE);
		toggleBottomBar();
		editMode = false;
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.getImage(i).checked = false;
		}
		setChecksVisible(true);
	}

	/**
	 * Enters edit mode. It swaps the header buttons, shows the bottom bar and reveals marks on
	 * attached rows without changing any checked flag.
	 */
	public void edit(View v) {
		editButton.setVisibility(View.GONE);
		selectAllButton.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		backImage.setVisibility(View.GONE);
		toggleBottomBar();
		editMode = true;
		for (int i = 0; i < gridView.getChildCount(); i++) {
			View view = gridView.getChildAt(i);
			ImageView checkButton = (ImageView) view.findViewById(R.id.check_button);
			checkButton.setVisibility(View.VISIBLE);
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			if(data != null && data.getBooleanExtra("is_share_finish", false)){
				Intent retData = new Intent();
				retData.putExtra("is_share_finish", true);
				setResult(Activity.RESULT_OK,retData);
				finish();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_list);
		// Set up before any row binds, because getView reads and stores thumbnails through this
		// helper.
		MTApplication.getHelper().init();
		selectCount = getIntent().getIntExtra("select_count", 0);
		folderName = getIntent().getStringExtra("folder_name");
		adapter = new ImageListAdapter(this);
		backImage = (ImageView) findViewById(R.id.back_button);
		editButton = (Button) findViewById(R.id.edit_button);
		doneButton = (Button) findViewById(R.id.done_button);
		bottomBar = (LinearLayout) findViewById(R.id.selecttools);
		selectAllButton = (Button) findViewById(R.id.all_button);
		selectDoneButton = (Button) findViewById(R.id.select_done_button);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(folderName);
		gridView = (MultiColumnListView) findViewById(R.id.gridview);
		gridView.init();
		gridView.setOnScrollListener(new InitTask(this));
		gridView.setOnItemClickListener(new BackClickListener(this));
		loadingDialog = new LoadingDialog(this);
		// In pick mode the confirm-selection button replaces the edit button, so edit mode cannot
		// be entered from the header.
		if (selectCount > 0) {
			selectDoneButton.setVisibility(View.VISIBLE); 
			editButton.setVisibility(View.GONE);
		}
		// The dialog stays up until LoadTask.onPostExecute dismisses it after binding the adapter.
		loadingDialog.show();
		new LoadTask(this).execute();
	}
	
	@Override
	protected void onDestroy() {
		MTApplication.getGalleryManager().release();
		super.onDestroy();
	}

	/**
	 * Returns the first checked picture's path; in pick mode the click listener keeps at most one
	 * checked. An empty path means nothing was chosen, and the screen stays open.
	 */
	public void selectDone(View v) {
		String path = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getImage(i).checked) {
				path = adapter.getImage(i).getPath();
				break;
			}
		}
		if (TextUtils.isEmpty(path)) {
			Toast.makeText(getApplicationContext(), "您还没有选择图片呢！", Toast.LENGTH_SHORT).show();
		} else {
			Intent data = new Intent();
			data.putExtra("image_path", path);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	/**
	 * The pictures of GalleryListActivity: each fills half the list's width at its own height; the check
	 * mark shows in edit and pick mode.
	 */
	static class ImageListAdapter extends BaseAdapter {
		final GalleryListActivity activity;
		/**
		 * Raw list of ImageItem, filled by LoadTask.onPostExecute and shrunk by RefreshRunnable.
		 */
		final List images = new ArrayList();

		ImageListAdapter(GalleryListActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			return images.size();
		}

		public ImageItem getImage(int position) {
			return (ImageItem) images.get(position);
		}

		public Object getItem(int position) {
			return getImage(position);
		}

		/**
		 * The position doubles as the id, so ids shift after a deletion.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given. Every field is set again below so that
			// state from its previous picture does not linger.
			View view = convertView != null ? convertView
					: LayoutInflater.from(activity).inflate(R.layout.gallery_image_item, parent, false);
			ImageItem item = getImage(position);
			// The thumbnail is looked up by path first. On a miss, the file is decoded with 240
			// and 240 as size arguments and stored under the same path, so later binds skip
			// decoding. A failed decode is not stored, and the image is set to null.
			Bitmap thumb = MTApplication.getHelper().get(item.getPath());
			if (thumb == null) {
				thumb = BitmapUtils.decodeScaledFile(item.getPath(), 240F, 240F);
				if (thumb != null) {
					MTApplication.getHelper().put(item.getPath(), thumb);
				}
			}
			((ImageView) view.findViewById(R.id.gallery_item_image)).setImageBitmap(thumb);
			ImageView checkButton = (ImageView) view.findViewById(R.id.check_button);
			// Marks show in edit mode or in pick mode, and take their image from the item's
			// checked flag.
			checkButton.setVisibility(activity.editMode || activity.selectCount > 0 ? View.VISIBLE : View.GONE);
			checkButton.setBackgroundResource(item.checked ? R.drawable.check_true : R.drawable.check_false);
			return view;
		}
	}

	/**
	 * A tap on a picture: in edit mode it is checked or unchecked; in pick mode it becomes the one
	 * chosen; otherwise the pictures open in the editor at that one.
	 */
	static class BackClickListener implements AdapterView.OnItemClickListener {
		final GalleryListActivity activity;

		BackClickListener(GalleryListActivity activity) {
			this.activity = activity;
		}

		/**
		 * In pick mode every other item is unchecked first, so at most one stays checked, and
		 * tapping the checked one again unchecks it. notifyDataSetChanged redraws all marks.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ImageItem item = activity.adapter.getImage(position);
			if (activity.editMode || activity.selectCount > 0) {
				if (!activity.editMode) {
					for (int i = 0; i < activity.adapter.getCount(); i++) {
						if (i != position) {
							activity.adapter.getImage(i).checked = false;
						}
					}
				}
				item.checked = !item.checked;
				activity.adapter.notifyDataSetChanged();
				return;
			}
			// A fresh list of the current items goes to the info manager so the editor can start
			// at position. Request code 1 brings its result back to onActivityResult.
			List<ImageItem> list = new ArrayList<ImageItem>();
			for (int i = 0; i < activity.adapter.getCount(); i++) {
				list.add(activity.adapter.getImage(i));
			}
			MTApplication.getInfoManager().setImageList(list);
			Intent intent = new Intent(activity, TemplateInfoActivity.class);
			intent.putExtra("position", position);
			activity.startActivityForResult(intent, 1);
		}
	}

	/** Thumbnails are decoded as rows are bound, so scrolling needs nothing more. */
	static class InitTask implements PLA_AbsListView.OnScrollListener {
		final GalleryListActivity activity;

		InitTask(GalleryListActivity activity) {
			this.activity = activity;
		}

		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		}

		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	static class DoneTask implements View.OnClickListener {
		final GalleryListActivity activity;
		final Dialog dialog;

		DoneTask(GalleryListActivity activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		/**
		 * Dismisses the dialog before deleting, so it is gone when done(null) redraws the screen.
		 */
		public void onClick(View v) {
			dialog.dismiss();
			activity.del();
		}
	}

	static class DeleteCancelListener implements View.OnClickListener {
		final GalleryListActivity activity;
		final Dialog dialog;

		DeleteCancelListener(GalleryListActivity activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	/** Deletes the checked pictures' files and drops them from the list, then leaves edit mode. */
	static class RefreshRunnable implements Runnable {
		final GalleryListActivity activity;

		RefreshRunnable(GalleryListActivity activity) {
			this.activity = activity;
		}

		/**
		 * Deletes each checked file and drops it from the list, stepping i back after a removal so
		 * the item that slid into that slot is tested. It then redraws and leaves edit mode.
		 */
		public void run() {
			for (int i = 0; i < activity.adapter.getCount(); i++) {
				ImageItem item = activity.adapter.getImage(i);
				if (item.checked) {
					FileUtils.delete(item.getPath());
					activity.adapter.images.remove(i);
					i--;
				}
			}
			activity.adapter.notifyDataSetChanged();
			activity.done(null);
		}
	}

	/** The pictures (jpg, png, gif) of the folder, newest first. */
	static class LoadTask extends AsyncTask<Void, Void, List<ImageItem>> {
		final GalleryListActivity activity;

		LoadTask(GalleryListActivity activity) {
			this.activity = activity;
		}

		/**
		 * Runs off the main thread. A null folder name, or a path that listFiles cannot list,
		 * gives an empty list.
		 */
		protected List<ImageItem> doInBackground(Void... params) {
			List<ImageItem> list = new ArrayList<ImageItem>();
			File[] files = activity.folderName == null ? null : new File(activity.folderName).listFiles();
			if (files == null) {
				return list;
			}
			// Sorts newest first by last-modified time: b is compared with a, so a file modified
			// at 200 goes ahead of one modified at 100.
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) {
					return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
				}
			});
			for (File file : files) {
				// Lowercased so that upper-case extensions match too; directories and other names
				// are skipped.
				String name = file.getName().toLowerCase();
				if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
						|| name.endsWith(".gif") || name.endsWith("_jpg"))) {
					ImageItem item = new ImageItem();
					item.setPath(file.getAbsolutePath());
					item.setType(3);
					list.add(item);
				}
			}
			return list;
		}

		/**
		 * Runs on the main thread. The adapter's list is replaced and bound only now, so the
		 * screen shows nothing until loading ends.
		 */
		protected void onPostExecute(List<ImageItem> list) {
			activity.adapter.images.clear();
			activity.adapter.images.addAll(list);
			activity.gridView.setAdapter(activity.adapter);
			activity.loadingDialog.dismiss();
		}
	}
}
