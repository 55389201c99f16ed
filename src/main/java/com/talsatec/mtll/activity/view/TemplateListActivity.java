/*
 * Waterfall list screen of templates. shareTargets holds the loaded TemplateItem entries, and
 * loadedCount says how many of them WaterfallAdapter shows; it grows by PAGE_SIZE each time the
 * list reaches its end. initViews must run before loadIntentData, which writes to the title view
 * and creates the adapter and image loader the cells use. Tapping a cell opens the detail screen
 * for the template's format with request 8. A RESULT_OK from it closes this screen with RESULT_OK
 * as well. templateImage, openTemplate and templateView are static and public.
 */
package com.talsatec.mtll.activity.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.util.ActivityHelper;
import com.talsatec.mtll.activity.TemplateInfoChatActivity;
import com.talsatec.mtll.activity.TemplateInfoEffectsActivity;
import com.talsatec.mtll.activity.TemplateInfoGifActivity;
import com.talsatec.mtll.activity.TemplateInfoMtrActivity;
import com.talsatec.mtll.data.model.TemplateItem;
import com.talsatec.mtll.util.ImageRequest;
import com.talsatec.mtll.util.PathUtils;

public class TemplateListActivity extends SuperActivity {

	WaterfallAdapter listAdapter;
	PullToRefreshView refreshView;
	MultiColumnListView waterfallList;
	ProgressDialog loadingDialog;
	ActivityHelper dataHelper;
	int pageSize = 2;
	int pageNumber;
	public String title;
	public String dataUrl;
	/**
	 * Loaded templates, read by position through valueAt, so cells follow key order.
	 */
	public SparseArray shareTargets;
	public int sourceType = 1;
	public Button leftButton;
	public Button rightButton;
	/**
	 * Number of shareTargets entries shown. The load-more listener keeps it at or below
	 * shareTargets.size().
	 */
	int loadedCount = 0;

	private TextView titleView;

	public int sharePathFrom = 0;

	public final void initViews() {
		setContentView(R.layout.activity_menu);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.show();
		// The dialog's custom layout is set on its window after show().
		loadingDialog.getWindow().setContentView(
				R.layout.activity_menu_loading_dialog_layout);

		titleView = (TextView) findViewById(R.id.list_title_view);

		findViewById(R.id.back_layout).setOnClickListener(
				new ExitRowClickListener(this));

		leftButton = (Button) findViewById(R.id.left_button);
		leftButton.setOnClickListener(new LeftButtonClickListener(this));

		rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setOnClickListener(new RightButtonClickListener(this));

		waterfallList = (MultiColumnListView) findViewById(R.id.list_view);
		waterfallList.setOnItemClickListener(new AvatarClickListener(this));
		waterfallList.setOnLoadMoreListener(new DownloadBroadcastReceiver(this));

		refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
		// Only the bottom pull is used; a refresh starts a new TemplateListLoadTask.
		refreshView.disableTopPull();
		refreshView.setRefreshListener(new RefreshListener(this));
	}

	public final void loadIntentData() {
		listAdapter = new WaterfallAdapter(this);
		dataHelper = new ActivityHelper(this);
		title = getIntent().getStringExtra("text");
		dataUrl = getIntent().getStringExtra("data_url");
		// Titles over 5 characters are cut to their first 5 plus an ellipsis, so a 7-character
		// title loses its last 2. A missing text extra leaves title null and throws here.
		titleView.setText(title.length() > 5 ? title.substring(0, 5) + "…"
				: title);
		sharePathFrom = getIntent().getIntExtra("share_path_from", 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests 8 and 18 both pass RESULT_OK on to this screen's caller and close it. Other
		// codes and non-OK results are ignored.
		if (-1 == resultCode)
			switch (requestCode) {
			case 8:
				this.setResult(-1);
				finish();
				break;
			case 18:
				this.setResult(-1);
				finish();
				break;
			default:
				break;
			}
	}

	/**
	 * These hooks do nothing here; the left button calls onLoadMore.
	 */
	public void onRefresh() {

	}

	public void onLoadMore() {
	}


	/** Templates shown at first and added by each load-more. */
	static final int PAGE_SIZE = 12;

	/** A template's picture without text: its local file and its address, by format (0 chat, 1 effects, 2 GIF, 3 mtr). */
	public static String[] templateImage(TemplateItem item) {
		int id = item.getId();
		// Formats 0, 1 and 2 use the variant in the local path. Every other format, negatives
		// included, falls to the mtr path, which uses only the id.
		switch (item.getFormat()) {
		case 0:
			return new String[] { PathUtils.getChatImagePath(id, item.getVariant()), PathUtils.getChatImageUrl(id) };
		case 1:
			return new String[] { PathUtils.getEffectsImagePath(id, item.getVariant()), PathUtils.getEffectsImageUrl(id) };
		case 2:
			return new String[] { PathUtils.getGifPath(id, item.getVariant()), PathUtils.getGifUrl(id) };
		default:
			return new String[] { PathUtils.getMtrPath(id), PathUtils.getMtrUrl(id) };
		}
	}

	/** Opens the detail screen of the template's kind (request 8). */
	public static void openTemplate(Activity activity, TemplateItem item, int sharePathFrom) {
		Class[] screens = { TemplateInfoChatActivity.class, TemplateInfoEffectsActivity.class,
				TemplateInfoGifActivity.class, TemplateInfoMtrActivity.class };
		// The format is clamped to 0..3, so 5 opens the mtr screen and -1 the chat screen. The
		// variant is sent as input_max.
		Intent intent = new Intent(activity, screens[Math.max(0, Math.min(3, item.getFormat()))]);
		intent.putExtra("tem_id", item.getId());
		intent.putExtra("input_max", item.getVariant());
		intent.putExtra("ext_flag", item.getExtFlag());
		intent.putExtra("share_path_from", sharePathFrom);
		activity.startActivityForResult(intent, 8);
	}

	/** A list cell showing the template's picture, loaded (and kept in its file) by loader. */
	public static View templateView(Context context, ActivityHelper loader, TemplateItem item, View convertView) {
		// A recycled ImageView is reused, and the placeholder is set first so it never shows the
		// previous template's picture while loading.
		final ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		view.setAdjustViewBounds(true);
		view.setPadding(4, 4, 4, 4);
		view.setImageResource(R.drawable.tpl_item_placeholder);
		final String[] image = templateImage(item);
		// The tag records which file the cell currently wants. The callback sets the bitmap only
		// if the tag still matches, so a late load for a recycled cell is dropped.
		view.setTag(image[0]);
		ImageRequest request = new ImageRequest(loader);
		request.filePath = image[0];
		request.url = image[1];
		request.width = 240;
		request.height = 240;
		request.callback = new ImageRequest.Callback() {
			public void onImageLoaded(ImageRequest r, Bitmap bitmap) {
				if (bitmap != null && image[0].equals(view.getTag()))
					view.setImageBitmap(bitmap);
			}
		};
		loader.load(request, 30);
		return view;
	}

	static class ExitRowClickListener implements View.OnClickListener {
		final TemplateListActivity activity;

		ExitRowClickListener(TemplateListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Closes without setting a result.
			activity.finish();
		}
	}

	/** The left button runs the screen's onLoadMore (the recommend list: search). */
	static class LeftButtonClickListener implements View.OnClickListener {
		final TemplateListActivity activity;

		LeftButtonClickListener(TemplateListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.onLoadMore();
		}
	}

	/** The right button asks the caller to switch to the other (slide) mode. */
	static class RightButtonClickListener implements View.OnClickListener {
		final TemplateListActivity activity;

		RightButtonClickListener(TemplateListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.setResult(-1, new Intent().putExtra("is_change_mode", true));
			activity.finish();
		}
	}

	/** A tapped template opens its detail screen. */
	static class AvatarClickListener implements AdapterView.OnItemClickListener {
		final TemplateListActivity activity;

		AvatarClickListener(TemplateListActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes shareTargets by order through valueAt, matching
			// WaterfallAdapter.getItem.
			openTemplate(activity, (TemplateItem) activity.shareTargets.valueAt(position), activity.sharePathFrom);
		}
	}

	/** At the end of the list the next page of the loaded templates is shown. */
	static class DownloadBroadcastReceiver implements MultiColumnListView.OnLoadMoreListener {
		final TemplateListActivity activity;

		DownloadBroadcastReceiver(TemplateListActivity activity) {
			this.activity = activity;
		}

		public void onLoadMore() {
			// Shows up to PAGE_SIZE more of the loaded items. For example, 30 loaded with 24 shown
			// becomes 30. Once all are shown, or the list is null, nothing changes and no redraw
			// happens.
			int size = activity.shareTargets == null ? 0 : activity.shareTargets.size();
			if (activity.loadedCount < size) {
				activity.loadedCount = Math.min(size, activity.loadedCount + PAGE_SIZE);
				activity.listAdapter.notifyDataSetChanged();
			}
		}
	}

	/** A refresh loads the list again. */
	static class RefreshListener implements PullToRefreshView.BackClickListener {
		final TemplateListActivity activity;

		RefreshListener(TemplateListActivity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			new TemplateListLoadTask(activity).execute();
		}
	}

	/** The shown templates (loadedCount of shareTargets). */
	static class WaterfallAdapter extends BaseAdapter {
		final TemplateListActivity activity;

		WaterfallAdapter(TemplateListActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			// The count is loadedCount, not the array size, so items beyond it stay hidden until
			// load-more raises it.
			return activity.loadedCount;
		}

		public Object getItem(int position) {
			return activity.shareTargets.valueAt(position);
		}

		public long getItemId(int position) {
			// Ids are positions, so the same template can get a different id after a reload.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return templateView(activity, activity.dataHelper, (TemplateItem) getItem(position), convertView);
		}
	}
}
