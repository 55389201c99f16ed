/*
 * Shows the pictures in the favourites folder as a three-column grid and lets the user pick some
 * to send. LoadImagesTask reads the folder off the main thread into allImages, and
 * SearchHintAdapter draws that list. Taps go to onImageClick, which flips an item's checked flag
 * and keeps selectedImages, selectedCount and the toolbar in step. The preview button opens
 * ChatPageSelectImgLookActivity with request code 3; with MY_COLLECTOR set, so does a tap on a
 * picture. onActivityResult merges that activity's answer back, and the send button returns
 * selectedImages as the "Gallery" extra with RESULT_OK.
 */
package com.talsatec.mtll.privatechat.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import java.util.ArrayList;
import java.util.List;

public class ChatPageSelectImgActivity extends SuperActivity implements
		android.view.View.OnClickListener {

	/**
	 * 顶部标题栏相关控件
	 */
	private RelativeLayout toolbarLayout;
	private TextView backView;
	private TextView cancelButton;
	TextView previewButton;
	TextView sendButton;
	TextView titleView;
	
	
	LayoutInflater inflater;
	GridView gridView;
	SearchHintAdapter adapter; // 作为gridView的adapter
	LinearLayout.LayoutParams itemLayoutParams; // gridView 中每一项的布局参数

	/**
	 * Every ImageItem on screen, in grid order. LoadImagesTask gives each one an index equal to
	 * its position here, and onActivityResult relies on that to map returned items back.
	 */
	List allImages = new ArrayList(); // 用于传递的数据
	/**
	 * The picked items and their count. Both are rebuilt from the checked flags after a preview
	 * returns, and reset to empty after a load.
	 */
	List selectedImages = new ArrayList();
	int selectedCount = 0;

	/**
	 * Side in pixels of each square grid cell. It is set in onCreate before any cell is bound.
	 */
	int itemSize = 0;
	/**
	 * True when the MY_COLLECTOR extra asks for browse mode: the toolbar is hidden and a tap opens
	 * the preview instead of picking.
	 */
	boolean myCollector = false;





	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3 is the request code for every preview this activity starts.
		if (requestCode == 3) {
			if (data != null && data.getExtras() != null) {
				List returnedImages = (List) data.getExtras()
						.getSerializable("Gallery");
				// Type 0 means the preview was given the whole list, so its answer replaces
				// allImages outright. Otherwise it returns only picked items, and each one's index
				// points back at its entry here, so only the checked flag is copied. Example:
				// returned items with indexes 2 and 5 update allImages[2] and allImages[5] and
				// leave the rest alone.
				if (data.getIntExtra("type", -1) == 0) {
					allImages
							.clear();
					allImages.addAll(returnedImages);
				} else {
					
					int count = returnedImages.size();
					for (int i = 0; i < count; i++) {
						
						((ImageItem) allImages.get(((ImageItem) returnedImages.get(i)).getIndex()))
								.checked = ((ImageItem) returnedImages.get(i)).checked;
					}
				}
				// Recount from scratch rather than adjusting, because either branch can change any
				// number of flags.
				int size = allImages.size();
				selectedCount = 0;
				selectedImages.clear();
				for (int i = 0; i < size; i++) {
					if (((ImageItem) allImages.get(i)).checked) {
						selectedCount++;
						selectedImages.add(allImages.get(i));
					}

				}
				// One color resource when nothing is picked, the other once at least one is;
				// onImageClick applies the same rule.
				previewButton.setTextColor(selectedCount == 0 ? getResources()
						.getColor(2131099699) : getResources().getColor(
						2131099700));
				sendButton.setTextColor(selectedCount == 0 ? getResources()
						.getColor(2131099699) : getResources().getColor(
						2131099700));
				sendButton.setText(String.format("发送(%s)",selectedCount));
			}
			// A new adapter makes the grid rebind every cell with the updated flags. This runs
			// even when no data came back.
			adapter = new SearchHintAdapter(ChatPageSelectImgActivity.this);
			gridView.setAdapter(adapter);
		}

		// Request code 1 reloads the folder from disk, which also clears the selection.
		if (requestCode == 1)
			new LoadImagesTask().execute();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_back_button:

			finish();
			break;
		case R.id.toolbar_cancel_button:
			finish();
			break;
		case R.id.toolbar_checkout_button:

			// The preview gets the full list with type 1 and filters it down to the picked items
			// itself.
			if (selectedCount > 0) {
				Intent mintent = new Intent(ChatPageSelectImgActivity.this,
						ChatPageSelectImgLookActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Gallery", (ArrayList) allImages);
				mintent.putExtras(mBundle);
				mintent.putExtra("type", 1);
				startActivityForResult(mintent, 3);
			} else {
				Toast.makeText(ChatPageSelectImgActivity.this, "您还未选择图片!",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.toolbar_send_button:
			if (selectedCount > 0) {
				// The result reuses the Intent that started this activity, with the picked items
				// added as the Gallery extra.
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("Gallery", (ArrayList) selectedImages);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent); // 设置用于传递的结果
				ChatPageSelectImgActivity.this.finish();
			} else {
				Toast.makeText(ChatPageSelectImgActivity.this, "您还未选择图片!",
						Toast.LENGTH_SHORT).show();
			}
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android throws if this feature is requested after setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(2130903053);
		Intent _intent = getIntent();
		myCollector = _intent.getBooleanExtra("MY_COLLECTOR", false);
		
		inflater = LayoutInflater.from(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Three cells share the screen width minus a 20-dip margin. On a 1080-pixel screen where
		// dip2px returns 60, each cell is (1080 - 60) / 3 = 340 pixels square.
		itemSize = (dm.widthPixels - DensityUtil.dip2px(
				ChatPageSelectImgActivity.this, 20.0F)) / 3;
		itemLayoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
		adapter = new SearchHintAdapter(this); // 设置适配器

		toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
		backView = (TextView) findViewById(R.id.toolbar_back_button);
		cancelButton = (TextView) findViewById(R.id.toolbar_cancel_button);
		previewButton = (TextView) findViewById(R.id.toolbar_checkout_button);
		sendButton = (TextView) findViewById(R.id.toolbar_send_button);
		titleView = (TextView) findViewById(R.id.toolbar_title_text);
		gridView = (GridView) findViewById(R.id.selectableGridView);
		if(myCollector){
			cancelButton.setVisibility(View.GONE);
			toolbarLayout.setVisibility(View.GONE);
		}
		backView.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		previewButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		// The grid stays empty until onPostExecute fills allImages.
		new LoadImagesTask().execute();

	}
	/** Taps a picture: picks or unpicks it, or in "my collection" opens it in the preview. */
	final void onImageClick(int position) {
		ImageItem item = (ImageItem) allImages.get(position);
		if (myCollector) {
			Intent intent = new Intent(this, ChatPageSelectImgLookActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("Gallery", (ArrayList) allImages);
			intent.putExtras(bundle);
			intent.putExtra("type", 0);
			intent.putExtra("position", position);
			startActivityForResult(intent, 3);
			return;
		}
		// Flipping the flag first lets one branch keep selectedImages and selectedCount in step
		// with it. remove finds the same item object that add stored.
		item.checked = !item.checked;
		if (item.checked) {
			selectedCount++;
			selectedImages.add(item);
		} else {
			selectedCount--;
			selectedImages.remove(item);
		}
		int color = getResources().getColor(selectedCount == 0 ? 2131099699 : 2131099700);
		previewButton.setTextColor(color);
		sendButton.setTextColor(color);
		sendButton.setText(String.format("发送(%s)", selectedCount));
		// Redraws the grid so the tapped cell's tick follows its flag.
		adapter.notifyDataSetChanged();
	}

	/** The 3-column grid over allImages; a picked picture shows a tick. */
	static class SearchHintAdapter extends BaseAdapter {
		private final ChatPageSelectImgActivity activity;

		SearchHintAdapter(ChatPageSelectImgActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.allImages.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.allImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: activity.inflater.inflate(R.layout.chat_item_select_img, parent, false);
			ImageItem item = (ImageItem) activity.allImages.get(position);
			ImageView image = (ImageView) view.findViewById(R.id.chat_select_img_image);
			image.setLayoutParams(new android.widget.FrameLayout.LayoutParams(activity.itemSize, activity.itemSize));
			// The file is decoded again on each bind, asking BitmapUtils for an itemSize by
			// itemSize result.
			image.setImageBitmap(BitmapUtils.decodeScaledFile(item.getPath(), activity.itemSize, activity.itemSize));
			view.findViewById(R.id.chat_select_img_check).setVisibility(item.checked ? View.VISIBLE : View.GONE);
			// The listener is set on every bind, not only on inflate. A recycled convertView still
			// carries the listener for the position it showed before.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onImageClick(position);
				}
			});
			return view;
		}
	}

	/** Reads the favourite pictures (newest first) into allImages, then shows the grid. */
	class LoadImagesTask extends AsyncTask<Void, Void, List> {

		@Override
		protected List doInBackground(Void... params) {
			List list = new ArrayList();
			// listFiles returns null when the path is missing or is not a folder; the task then
			// yields an empty list and the grid shows nothing.
			File[] files = new File(PathUtils.getFavoritePath("")).listFiles();
			if (files == null) {
				return list;
			}
			// Sorting by modification time, newest first, fixes the grid order before any indexes
			// are given out.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(b.lastModified(), a.lastModified());
				}
			});
			for (File file : files) {
				// Keeps only regular files whose lower-cased name ends in one of these extensions;
				// e.g. "A.JPG" passes, while "a.txt" and folders are skipped.
				if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|webp)")) {
					ImageItem item = new ImageItem();
					// The index is the item's position in the filtered list, so it matches the
					// item's place in allImages once loaded.
					item.setIndex(list.size());
					item.setPath(file.getAbsolutePath());
					list.add(item);
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(List list) {
			// Runs on the main thread, so the shared lists are only touched there. Earlier picks
			// are dropped because the items are new objects.
			allImages.clear();
			allImages.addAll(list);
			selectedImages.clear();
			selectedCount = 0;
			sendButton.setText(String.format("发送(%s)", selectedCount));
			adapter = new SearchHintAdapter(ChatPageSelectImgActivity.this);
			gridView.setAdapter(adapter);
		}
	}
}
