/*
 * Lists recently shared pictures in a waterfall grid and lets the user open, share again or delete
 * them. refresh clears items and runs LoadItemsTask, which reads the "#"-separated index in
 * SHARE_DIR on a worker thread and then sets the adapter. Outside edit mode a tap opens a picture
 * through ImageOpenListener and a double tap shares it. In edit mode taps toggle check boxes,
 * SelectionListener is told the counts, and deleteChecked removes the checked files and rewrites
 * the index. openItem and shareItem parse ids out of file names into the shared fields templateId,
 * format, itemId and subItemId.
 */
package com.talsatec.mtll.adt;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LatelyShareFragment extends SuperFragment {

	MainActivity activity;
	private View rootView;
	ImageView noPicView;
	private PullToRefreshView pullToRefreshView;
	MultiColumnListView waterfallView;
	ShareAdapter adapter;
	private LinearLayout shadeLayout;
	private ImageView tipView;
	ImageOpenListener imageOpenListener;
	SelectionListener selectionListener;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	int currentIndex = 0;
	/**
	 * Holds ShareItem objects and is filled only by loadItems. The adapter and listeners index it
	 * by list position, so its order must match the rows shown.
	 */
	List items = new ArrayList<>();
	boolean editMode = false;
	/**
	 * These four are reset and filled from the file name on every openItem or shareItem call.
	 * openItem sets format to 0, 1 or 3 for chat_, effects_ or mtr_ names.
	 */
	int templateId = 0;
	int format = 0;
	int itemId = 0;
	int subItemId = 0;

	// 切换单张图片的选中状态
	static void toggleChecked(LatelyShareFragment fragment, View view,
			ShareItem item) {
		ImageView checkbox = (ImageView) view.findViewById(ResourceHelper
				.getInstance(fragment.activity).getId("mtll_img_view_ckb"));
		if (item.checked) {
			checkbox.setBackgroundResource(ResourceHelper.getInstance(
					fragment.activity).getDrawable("mtll_adt_checkbox_unselected"));
			item.checked = false;
		} else {
			checkbox.setBackgroundResource(ResourceHelper.getInstance(
					fragment.activity).getDrawable("mtll_adt_checkbox_selected"));
			item.checked = true;
		}
		// The count is taken again over all items each time rather than kept, so it always matches
		// the flags.
		int checkedCount = 0;
		for (int i = 0; i < fragment.items.size(); i++) {
			if (((ShareItem) fragment.items.get(i)).checked) {
				checkedCount++;
			}
		}
		if (fragment.selectionListener != null) {
			fragment.selectionListener.onSelectionChanged(
					fragment.items.size(), checkedCount);
		}
	}

	/**
	 * The listener gets a copy made at PathUtils.createImagePath, not the listed file. The prefix
	 * picks format and type: chat_ gives 0 and 10, effects_ 1 and 11, mtr_ 3 and 13, and any other
	 * name gives type 0 with all ids 0. For example, chat_12_3_jpg leaves ids "12_3", giving
	 * templateId 12, itemId 3 and subItemId 0.
	 */
	static void openItem(LatelyShareFragment fragment, ShareItem item) {
		String fileName = FileUtils.getFileName(item.path);
		String workPath = PathUtils.createImagePath(fileName);
		FileUtils.copyFile(item.path, workPath);
		String ids = "";
		int type;
		fragment.format = 0;
		fragment.templateId = 0;
		fragment.itemId = 0;
		fragment.subItemId = 0;
		if (fileName.startsWith("chat_")) {
			ids = fileName.replace("chat_", "").replace("_jpg", "");
			fragment.format = 0;
			type = 10;
		} else if (fileName.startsWith("effects_")) {
			ids = fileName.replace("effects_", "").replace("_jpg", "");
			fragment.format = 1;
			type = 11;
		} else if (fileName.startsWith("mtr_")) {
			ids = fileName.replace("mtr_", "").replace("_jpg", "");
			fragment.format = 3;
			type = 13;
		} else {
			type = 0;
		}
		try {
			String[] parts = ids.split("_");
			// A part that is not a number throws, which keeps the ids parsed before it and zeros
			// after it. An empty ids string splits into one empty part, which also throws and
			// leaves all ids at 0.
			fragment.templateId = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
			fragment.itemId = parts.length >= 2 ? Integer.parseInt(parts[1]) : 0;
			fragment.subItemId = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
		} catch (Exception e) {
		}
		if (fragment.imageOpenListener != null) {
			fragment.imageOpenListener.onOpen(workPath, fragment.templateId,
					fragment.format, fragment.itemId, type, "torig",
					fragment.items.indexOf(item) + 1);
		}
	}

	/**
	 * Only the rows currently present as children are changed; rows bound later take their state
	 * from ShareAdapter.getView. Every box is drawn unchecked, whatever the items' flags.
	 */
	private void resetCheckboxes(boolean hidden) {
		for (int i = 0; waterfallView != null && i < waterfallView.getChildCount(); i++) {
			ImageView checkbox = (ImageView) waterfallView.getChildAt(i)
					.findViewById(ResourceHelper.getInstance(activity).getId("mtll_img_view_ckb"));
			if (hidden) {
				checkbox.setVisibility(View.INVISIBLE);
			} else {
				checkbox.setVisibility(View.VISIBLE);
			}
			checkbox.setBackgroundResource(ResourceHelper.getInstance(activity)
					.getDrawable("mtll_adt_checkbox_unselected"));
		}
	}

	/**
	 * Parses names as openItem does, except that mtr_ names are not recognised and keep format 0
	 * and ids of 0. The work copy is copied to the one share path and handed to
	 * MainActivity.share, and then a single analytics event is logged for the current ShareState
	 * target.
	 */
	static void shareItem(LatelyShareFragment fragment, ShareItem item) {
		String fileName = FileUtils.getFileName(item.path);
		String workPath = PathUtils.createImagePath(fileName);
		FileUtils.copyFile(item.path, workPath);
		String ids = "";
		fragment.format = 0;
		fragment.templateId = 0;
		fragment.itemId = 0;
		fragment.subItemId = 0;
		if (fileName.startsWith("chat_")) {
			ids = fileName.replace("chat_", "").replace("_jpg", "");
			fragment.format = 0;
		} else if (fileName.startsWith("effects_")) {
			ids = fileName.replace("effects_", "").replace("_jpg", "");
			fragment.format = 1;
		}
		try {
			String[] parts = ids.split("_");
			fragment.templateId = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
			fragment.itemId = parts.length >= 2 ? Integer.parseInt(parts[1]) : 0;
			fragment.subItemId = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
		} catch (Exception e) {
		}
		String sharePath = PathUtils.getSharePath();
		if (sharePath != null && sharePath.length() != 0) {
			if (workPath != null && workPath.length() > 0) {
				if (!new File(workPath).exists()) {
					Toast.makeText(fragment.activity, "\u56fe\u7247\u8bfb\u53d6\u9519\u8bef!", 0).show();
				} else {
					FileUtils.copyFile(workPath, sharePath);
					String shareName = FileUtils.getFileName(workPath);
					// A name without the prefix for its format is replaced by one rebuilt from the
					// parsed ids.
					if (fragment.format == 0) {
						if (!shareName.startsWith("local_") && !shareName.startsWith("chat_")) {
							shareName = PathUtils.getChatFileName(fragment.templateId,
									fragment.itemId, fragment.subItemId);
						}
					} else if (fragment.format == 1) {
						if (!shareName.startsWith("local_") && !shareName.startsWith("effects_")) {
							shareName = PathUtils.getEffectsFileName(fragment.templateId,
									fragment.itemId, fragment.subItemId);
						}
					} else {
						shareName = "";
					}
					fragment.activity.share(sharePath, shareName, "torig",
							fragment.templateId, fragment.format, "torig",
							fragment.items.indexOf(item) + 1);
					Properties properties = new Properties();
					properties.put("tem_id", fragment.templateId);
					properties.put("format", fragment.format);
					// Only one event is sent. WeChat app or plugin is checked first, then any
					// third-party target, then QQ, Baihe, Sogou and Qzone in that order; any other
					// target logs nothing.
					if (!ShareState.isWeixinApp() && !ShareState.isWeixinPlugin()) {
						if (!ShareState.isThirdApp() && !ShareState.isThirdPlugin()) {
							if (ShareState.isQq()) {
								EventTracker.onEvent(fragment.activity, "im_share_qq", properties);
							} else if (ShareState.isBaihe()) {
								EventTracker.onEvent(fragment.activity, "im_share_baihe", properties);
							} else if (ShareState.isSogou()) {
								EventTracker.onEvent(fragment.activity, "im_share_sogou", properties);
							} else if (ShareState.isQzone()) {
								EventTracker.onEvent(fragment.activity, "im_share_qzone", properties);
							}
						} else {
							EventTracker.onEvent(fragment.activity, "im_share_thrid", properties);
						}
					} else {
						EventTracker.onEvent(fragment.activity, "im_share_wx", properties);
					}
				}
			} else {
				Toast.makeText(fragment.activity, "\u56fe\u7247\u8bfb\u53d6\u9519\u8bef!", 0).show();
			}
		} else {
			// An empty or null share path gets its own message, separate from the missing-file
			// one.
			Toast.makeText(fragment.activity,
					"\u5b58\u50a8\u5361\u5df2\u62d4\u51fa\uff0c\u56fe\u7247\u8bfb\u53d6\u9519\u8bef!", 0).show();
		}
	}

	static boolean startEditMode(LatelyShareFragment fragment) {
		// Only the flag changes here. Check boxes show as getView binds rows again, and taps
		// toggle rows from then on.
		fragment.editMode = true;
		return true;
	}

	public final void refresh() {
		// The adapter is detached before the worker thread refills items, so the list never binds
		// rows from a list that is being rebuilt.
		items.clear();
		if (waterfallView != null) {
			waterfallView.setAdapter((ListAdapter) null);
		}
		new LoadItemsTask(this).execute(new Boolean[0]);
	}

	public final void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public final void setImageOpenListener(ImageOpenListener imageOpenListener) {
		this.imageOpenListener = imageOpenListener;
	}

	// 读取最近分享列表，删除无法识别的文件
	public final void loadItems() {
		// Runs on LoadItemsTask's worker thread. A name without one of the five known prefixes has
		// its file deleted. A known name whose file is gone is skipped. The index itself is not
		// rewritten here.
		String list = FileUtils.readString(PathUtils.getIndexPath(PathUtils.SHARE_DIR));
		if (list.length() != 0) {
			for (String name : list.split("#")) {
				File file = new File(PathUtils.SHARE_DIR + name);
				if (!name.startsWith("local_") && !name.startsWith("chat_") && !name.startsWith("gif_")
						&& !name.startsWith("effects_") && !name.startsWith("mtr_")) {
					file.delete();
				} else if (file.exists()) {
					ShareItem item = new ShareItem(this, (byte) 0);
					item.path = file.getAbsolutePath();
					items.add(item);
				}
			}
		}
	}

	public final void exitEditMode() {
		// Clears every flag and hides the visible boxes; SelectionListener is not told.
		editMode = false;
		for (int i = 0; i < items.size(); i++) {
			((ShareItem) items.get(i)).checked = false;
		}
		resetCheckboxes(true);
	}

	public final void deleteChecked() {
		StringBuilder builder = new StringBuilder();
		boolean deleted = false;
		// After each removal i steps back, so the item that moved into slot i is not skipped.
		// Unchecked names are rebuilt into the index: items a, b, c with b checked give "a#c" once
		// the trailing '#' is dropped, and if all were checked the index becomes empty.
		for (int i = 0; i < items.size(); i++) {
			ShareItem item = (ShareItem) items.get(i);
			String path = item.path;
			String name = FileUtils.getFileName(path);
			if (item.checked) {
				new File(path).delete();
				items.remove(i);
				i--;
				deleted = true;
			} else {
				builder.append(name).append("#");
			}
		}
		if (deleted) {
			if (builder.toString().endsWith("#")) {
				builder.setLength(builder.length() - 1);
			}
			// The index is written only if something was deleted; refresh then reloads the list
			// from it.
			FileUtils.writeBytes(builder.toString().getBytes(), PathUtils.getIndexPath(PathUtils.SHARE_DIR));
		}
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(items.size(), 0);
		}
		refresh();
	}

	// 全部选中时取消全选，否则全选
	public final void toggleCheckAll() {
		int selectedCount = 0;
		int checkedCount = 0;
		for (int i = 0; i < items.size(); i++) {
			if (((ShareItem) items.get(i)).checked) {
				checkedCount++;
			}
		}
		// An empty list gives 0 == 0, so this branch runs and reports 0 of 0.
		if (checkedCount == items.size()) {
			for (int i = 0; i < items.size(); i++) {
				((ShareItem) items.get(i)).checked = false;
			}
			// The boxes stay visible but are drawn unchecked, and selectedCount stays 0.
			resetCheckboxes(false);
		} else {
			for (int i = 0; i < items.size(); i++) {
				((ShareItem) items.get(i)).checked = true;
			}
			for (int i = 0; waterfallView != null && i < waterfallView.getChildCount(); i++) {
				ImageView checkbox = (ImageView) waterfallView.getChildAt(i)
						.findViewById(ResourceHelper.getInstance(activity).getId("mtll_img_view_ckb"));
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setBackgroundResource(ResourceHelper.getInstance(activity)
						.getDrawable("mtll_adt_checkbox_selected"));
			}
			selectedCount = items.size();
		}
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(items.size(), selectedCount);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast throws unless the host is MainActivity, whose share method shareItem needs.
		activity = (MainActivity) getActivity();
		rootView = inflater.inflate(ResourceHelper.getInstance(activity)
				.getLayout("mtll_refresh_waterfall"), container, false);
		noPicView = (ImageView) rootView.findViewById(ResourceHelper
				.getInstance(activity).getId("mtll_img_no_pic"));
		noPicView.setImageResource(ResourceHelper.getInstance(activity)
				.getDrawable("mtll_adt_no_share_img"));
		rootView.findViewById(ResourceHelper.getInstance(activity)
				.getId("mtll_search_layout")).setVisibility(View.GONE);
		pullToRefreshView = (PullToRefreshView) rootView.findViewById(ResourceHelper
				.getInstance(activity).getId("main_pull_refresh_view"));
		// With both pulls off, the list reloads only through refresh.
		pullToRefreshView.disableTopPull();
		pullToRefreshView.disableBottomPull();
		waterfallView = (MultiColumnListView) rootView.findViewById(ResourceHelper
				.getInstance(activity).getId("water_fall"));
		waterfallView.setOnItemClickListener(new WaterfallListener(this));
		shadeLayout = (LinearLayout) rootView.findViewById(ResourceHelper
				.getInstance(activity).getId("refresh_waterfall_shade"));
		shadeLayout.setOnClickListener(new ShadeClickListener(this));
		// The adapter is created here but attached only by LoadItemsTask once items are loaded.
		adapter = new ShareAdapter(this, (byte) 0);
		rootView.setOnClickListener(new RootClickListener(this));
		tipView = (ImageView) rootView.findViewById(ResourceHelper
				.getInstance(activity).getId("mtll_tip_doubleclick"));
		tipView.setOnClickListener(new TipClickListener(this));
		// The delete tip shows only when the user manager allows it; TipClickListener hides it on
		// tap.
		if (MTApplication.getUserManager().shouldShowDeleteTip()) {
			tipView.setImageResource(ResourceHelper.getInstance(activity)
					.getDrawable("mtll_adt_lately_share_fragment_tip_delete"));
			tipView.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		ViewRecycler.recycle(rootView);
		super.onDestroy();
	}

	/** A picture of the list was opened: its work copy, ids and where it was opened from. */
	public interface ImageOpenListener {
		void onOpen(String path, int templateId, int format, int itemId, int type, String from, int pos);
	}

	/** The number of pictures and how many of them are checked. */
	public interface SelectionListener {
		void onSelectionChanged(int all, int checked);
	}

	/** One recently shared picture. */
	static class ShareItem {
		String path;
		boolean checked;

		ShareItem(LatelyShareFragment fragment, byte unused) {
		}
	}

	/**
	 * The pictures, each with its check box (shown in edit mode). A tap is the list's item
	 * click; a double tap sends the picture at once.
	 */
	static class ShareAdapter extends BaseAdapter implements GridViewItemTouchView.ChartletHandlerCallback {
		private final LatelyShareFragment fragment;

		ShareAdapter(LatelyShareFragment fragment, byte unused) {
			this.fragment = fragment;
		}

		public int getCount() {
			return fragment.items.size();
		}

		public Object getItem(int position) {
			return fragment.items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are GridViewItemTouchView objects with the picture at child 0 and the check box
			// at child 1. Recycled rows are rebound through those positions. The tag carries the
			// ShareItem so the tap callbacks can find it. The picture is decoded again with
			// decodeScaledFile at 300 by 300 on every bind.
			GridViewItemTouchView view = (GridViewItemTouchView) convertView;
			if (view == null) {
				view = new GridViewItemTouchView(fragment.activity);
				view.setListener(this);
				int padding = DensityUtil.dip2px(fragment.activity, 4);
				ImageView image = new ImageView(fragment.activity);
				image.setAdjustViewBounds(true);
				image.setPadding(padding, padding, padding, padding);
				view.addView(image);
				ImageView checkbox = new ImageView(fragment.activity);
				// This is the same id that toggleChecked, resetCheckboxes and toggleCheckAll look
				// up.
				checkbox.setId(ResourceHelper.getInstance(fragment.activity).getId("mtll_img_view_ckb"));
				view.addView(checkbox, new FrameLayout.LayoutParams(DensityUtil.dip2px(fragment.activity, 24),
						DensityUtil.dip2px(fragment.activity, 24)));
			}
			ShareItem item = (ShareItem) fragment.items.get(position);
			view.setTag(item);
			((ImageView) view.getChildAt(0)).setImageBitmap(BitmapUtils.decodeScaledFile(item.path, 300, 300));
			ImageView checkbox = (ImageView) view.getChildAt(1);
			checkbox.setVisibility(fragment.editMode ? View.VISIBLE : View.INVISIBLE);
			checkbox.setBackgroundResource(ResourceHelper.getInstance(fragment.activity).getDrawable(
					item.checked ? "mtll_adt_checkbox_selected" : "mtll_adt_checkbox_unselected"));
			return view;
		}

		public void onSingleTap(View view) {
			// Turns the gesture back into the list's item click, so WaterfallListener handles
			// single taps in both modes.
			int position = fragment.items.indexOf(view.getTag());
			fragment.waterfallView.performItemClick(view, position, position);
		}

		public void onDoubleTap(View view) {
			// Double taps do nothing in edit mode.
			if (!fragment.editMode)
				shareItem(fragment, (ShareItem) view.getTag());
		}
	}

	/** Reads the list off the main thread, then shows it, or the no-picture image when empty. */
	static class LoadItemsTask extends AsyncTask<Boolean, Void, Void> {
		private final LatelyShareFragment fragment;

		LoadItemsTask(LatelyShareFragment fragment) {
			this.fragment = fragment;
		}

		protected Void doInBackground(Boolean... params) {
			fragment.loadItems();
			return null;
		}

		protected void onPostExecute(Void result) {
			// Skipped when the view was never created.
			if (fragment.waterfallView == null)
				return;
			fragment.noPicView.setVisibility(fragment.items.isEmpty() ? View.VISIBLE : View.GONE);
			fragment.waterfallView.setAdapter(fragment.adapter);
		}
	}

	/** In edit mode a tap checks or unchecks the picture; otherwise it opens it. */
	static class WaterfallListener implements AdapterView.OnItemClickListener {
		private final LatelyShareFragment fragment;

		WaterfallListener(LatelyShareFragment fragment) {
			this.fragment = fragment;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes items directly, because ShareAdapter shows one row per item in list
			// order.
			ShareItem item = (ShareItem) fragment.items.get(position);
			if (fragment.editMode)
				toggleChecked(fragment, view, item);
			else
				openItem(fragment, item);
		}
	}

	static class ShadeClickListener implements View.OnClickListener {
		private final LatelyShareFragment fragment;

		ShadeClickListener(LatelyShareFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// Any tap on the shade hides it.
			fragment.shadeLayout.setVisibility(View.GONE);
		}
	}

	static class TipClickListener implements View.OnClickListener {
		TipClickListener(LatelyShareFragment fragment) {
		}

		public void onClick(View v) {
			// This listener is set only on tipView, so the tapped view is the tip.
			v.setVisibility(View.GONE);
		}
	}

	/** Keeps touches on the page from reaching the panel behind it. */
	static class RootClickListener implements View.OnClickListener {
		RootClickListener(LatelyShareFragment fragment) {
		}

		public void onClick(View v) {
		}
	}
}
