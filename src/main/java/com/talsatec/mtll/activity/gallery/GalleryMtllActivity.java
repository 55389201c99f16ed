/*
 * Base screen for albums of ImageItem pictures. AlbumLoadTask calls load on a background thread
 * and then setupAdapter on the main thread, which binds a new GalleryMtllAdapter over the shared
 * items list. load, refresh and del do nothing here; the shown subclass overrides them to rebuild
 * items and to remove checked pictures. Edit mode and pick mode (selectCount > 0) both drive the
 * check marks through each item's checked flag. Returning from the editor either forwards a
 * share-finished flag to the caller or calls refresh.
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
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.util.ArrayList;
import java.util.List;

public class GalleryMtllActivity extends SuperActivity {
	/**
	 * Recreated by every setupAdapter call. It reads items directly, so list changes show after
	 * notifyDataSetChanged.
	 */
	public GalleryMtllAdapter adapter;
	/**
	 * Shared by the adapter, the click listener and subclasses. load fills it off the main thread
	 * before the adapter is created.
	 */
	public List items = new ArrayList();//存放Image数据对象的集合
	public TextView titleText;
	public Button selectAllButton;
	public Button deleteButton;
	MultiColumnListView gridView;
	private ImageView backImage;
	private Button editButton;
	private Button doneButton;
	boolean editMode = false;;
	private LinearLayout bottomBar;
	/**
	 * Only whether it is above zero is used: that turns on pick mode.
	 */
	int selectCount;
	int count = 0;
	
	/**
	 * Shown by setupAdapter when items is empty and hidden otherwise.
	 */
	public ImageView emptyView;
	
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
	 * True hides the marks on attached rows and false shows them; both reset the mark to the
	 * unchecked image.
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
	 * Empty here. onActivityResult calls it after the editor returns, so a subclass overrides it
	 * to reload.
	 */
	public void refresh() {}

	
	/**
	 * No-op here. AlbumLoadTask calls it off the main thread, so an override must not touch views.
	 */
	public void load() {
		return;
	}

	/**
	 * Toggle. When every item is checked, all are unchecked; an empty list counts as all checked,
	 * since 0 equals 0. Otherwise all are checked. Attached rows and the button label are updated
	 * directly.
	 */
	public void all() {
		int n = 0;
		for (int i = 0; i < items.size(); i++) {
			if (((ImageItem) items.get(i)).checked) {
				n++;
			}
		}
		if (n == items.size()) {
			for (int i = 0; i < items.size(); i++) {
				((ImageItem) items.get(i)).checked = false;
			}
			setChecksVisible(false);
			selectAllButton.setText("全选");
		} else {
			for (int i = 0; i < items.size(); i++) {
				((ImageItem) items.get(i)).checked = true;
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

	/**
	 * Variant that takes a View, ignores it and calls all().
	 */
	public void all(View v) {
		all();
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Must run on the main thread after items is filled; it sets the empty hint and binds a new
	 * adapter. It is final, so subclasses cannot replace this step.
	 */
	public final void setupAdapter() {
		if (items.size() == 0)
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.GONE);
		adapter = new GalleryMtllAdapter(this);//新的拥有items对象的adapter对象
		gridView.setAdapter(adapter);//给gridview设置这个adapter。
	}

	/**
	 * Empty here. DeleteConfirmListener calls it after confirmation, so the actual removal comes
	 * from a subclass override.
	 */
	public void del() {}

	/**
	 * Opens the confirm dialog only if some item is checked; otherwise a toast is shown.
	 */
	public void del(View v) {
		boolean check = false;
		for (int i = 0; i < items.size(); i++) {
			if (((ImageItem) items.get(i)).checked) {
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
			yesLabel.setOnClickListener(new DeleteConfirmListener(this, dialog));

			View noLabel = dialog.findViewById(R.id.noLabel);
			noLabel.setOnClickListener(new AlbumDeleteCancelListener(this, dialog));
			dialog.show();
		} else {
			Toast.makeText(this, "您还没有选择图片呢！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Resets the mode and all checked flags and hides the marks, without touching the header or
	 * bottom bar; done(View) adds those changes.
	 */
	public void done() {
		editMode = false;
		
		for (int i = 0; i < items.size(); i++) {
			((ImageItem) items.get(i)).checked = false;
		}
		setChecksVisible(true);
	}

	public void done(View v) {
		doneButton.setVisibility(View.GONE);
		selectAllButton.setText("全选");
		selectAllButton.setVisibility(View.GONE);
		editButton.setVisibility(View.VISIBLE);

		backImage.setVisibility(View.VISIBLE);
		toggleBottomBar();
		done();
	}

	/**
	 * Turns on edit mode and reveals marks on attached rows, leaving the checked flags as they
	 * are; edit(View) adds the header and bar changes.
	 */
	public void edit() {
		editMode = true;
		for (int i = 0; i < gridView.getChildCount(); i++) {
			View view = gridView.getChildAt(i);
			ImageView checkButton = (ImageView) view.findViewById(R.id.check_button);
			checkButton.setVisibility(View.VISIBLE);
		}
	}

	public void edit(View v) {
		editButton.setVisibility(View.GONE);
		selectAllButton.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		backImage.setVisibility(View.GONE);
		toggleBottomBar();
		edit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Proceeds when data is present and either the result is OK or the request code equals
		// RESULT_FIRST_USER (1), the code the click listener uses for the editor. So a non-OK
		// return from the editor that carries data still reaches refresh.
		if ((Activity.RESULT_OK == resultCode || Activity.RESULT_FIRST_USER == requestCode) && data != null) {
			if(data != null && data.getBooleanExtra("is_share_finish", false)){
				Intent retData = new Intent();
				retData.putExtra("is_share_finish", true);
				setResult(Activity.RESULT_OK,retData);
				finish();
			}else{
				refresh();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_album);

		// Initialised before any row binds, because getView reads and stores thumbnails through
		// it.
		MTApplication.getHelper().init();
		selectCount = getIntent().getIntExtra("select_count", 0);
		emptyView = (ImageView) findViewById(R.id.empty_text);
		titleText = (TextView) findViewById(R.id.title_text);
		backImage = (ImageView) findViewById(R.id.back_button);
		editButton = (Button) findViewById(R.id.album_edit_button);
		doneButton = (Button) findViewById(R.id.album_done_button);

		bottomBar = (LinearLayout) findViewById(R.id.album_selecttools);
		selectAllButton = (Button) findViewById(R.id.album_all_button);
		deleteButton = (Button) findViewById(R.id.delete_button);
		gridView = (MultiColumnListView) findViewById(R.id.gridview);
		gridView.setOnScrollListener(new AlbumInitTask(this));
		gridView.setOnItemClickListener(new AlbumBackClickListener(this));
		// In pick mode the delete button is shown and the edit button is hidden.
		if (selectCount > 0) {
			deleteButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
		}		
		// No adapter exists until this task's onPostExecute calls setupAdapter.
		new AlbumLoadTask(this).execute();
	}

	/**
	 * Returns the first checked item's path with RESULT_OK; if nothing is checked, a toast is
	 * shown and the screen stays open.
	 */
	public void selectDone(View v) {
		String path = "";
		for (int i = 0; i < items.size(); i++) {
			ImageItem temp = (ImageItem) items.get(i);
			if (temp.checked) {
				path = temp.getPath();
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
	 * The pictures of GalleryMtllActivity: each fills half the list's width at its own height; the check
	 * mark shows in edit and pick mode.
	 */
	static class GalleryMtllAdapter extends BaseAdapter {
		final GalleryMtllActivity activity;

		GalleryMtllAdapter(GalleryMtllActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			return activity.items.size();
		}

		public ImageItem getImage(int position) {
			return (ImageItem) activity.items.get(position);
		}

		public Object getItem(int position) {
			return getImage(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows get every field set again. The thumbnail is looked up by path, decoded
		 * with 240 and 240 on a miss, and stored only if decoding succeeded.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: LayoutInflater.from(activity).inflate(R.layout.gallery_image_item, parent, false);
			ImageItem item = getImage(position);
			Bitmap thumb = MTApplication.getHelper().get(item.getPath());
			if (thumb == null) {
				thumb = BitmapUtils.decodeScaledFile(item.getPath(), 240F, 240F);
				if (thumb != null) {
					MTApplication.getHelper().put(item.getPath(), thumb);
				}
			}
			((ImageView) view.findViewById(R.id.gallery_item_image)).setImageBitmap(thumb);
			ImageView checkButton = (ImageView) view.findViewById(R.id.check_button);
			// Marks show in edit or pick mode, in the image that matches the item's checked flag.
			checkButton.setVisibility(activity.editMode || activity.selectCount > 0 ? View.VISIBLE : View.GONE);
			checkButton.setBackgroundResource(item.checked ? R.drawable.check_true : R.drawable.check_false);
			return view;
		}
	}

	/**
	 * A tap on a picture: in edit mode it is checked or unchecked; in pick mode it becomes the one
	 * chosen; otherwise the pictures open in the editor at that one.
	 */
	static class AlbumBackClickListener implements AdapterView.OnItemClickListener {
		final GalleryMtllActivity activity;

		AlbumBackClickListener(GalleryMtllActivity activity) {
			this.activity = activity;
		}

		/**
		 * In pick mode all other items are unchecked before the toggle, leaving at most one
		 * checked; in edit mode taps toggle freely.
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
			// A fresh list of items goes to the info manager. Request code 1 routes the editor's
			// result to onActivityResult, whose condition also accepts that code.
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
	static class AlbumInitTask implements PLA_AbsListView.OnScrollListener {
		final GalleryMtllActivity activity;

		AlbumInitTask(GalleryMtllActivity activity) {
			this.activity = activity;
		}

		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		}

		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	static class DeleteConfirmListener implements View.OnClickListener {
		final GalleryMtllActivity activity;
		final Dialog dialog;

		DeleteConfirmListener(GalleryMtllActivity activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		/**
		 * Dismisses the dialog first and then runs the subclass's del.
		 */
		public void onClick(View v) {
			dialog.dismiss();
			activity.del();
		}
	}

	static class AlbumDeleteCancelListener implements View.OnClickListener {
		final GalleryMtllActivity activity;
		final Dialog dialog;

		AlbumDeleteCancelListener(GalleryMtllActivity activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	/** Fills items through the subclass's load, then shows them. */
	static class AlbumLoadTask extends AsyncTask<Void, Void, Void> {
		final GalleryMtllActivity activity;

		AlbumLoadTask(GalleryMtllActivity activity) {
			this.activity = activity;
		}

		/**
		 * Runs on a background thread, so load must not touch views.
		 */
		protected Void doInBackground(Void... params) {
			activity.load();
			return null;
		}

		/**
		 * Runs on the main thread after load returns, binding the adapter and setting the empty
		 * hint.
		 */
		protected void onPostExecute(Void result) {
			activity.setupAdapter();
		}
	}
}
