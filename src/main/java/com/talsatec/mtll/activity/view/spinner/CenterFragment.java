/*
 * Shows the user's scene categories as a paged grid of six per page, with a row of numbered page
 * thumbnails, and applies the results of the activities it launches. loadScenes merges the scene
 * JSON from settings with SceneStore and ElementStore records into activity.app.categories.
 * buildPages then splits that list into activity.app.pageItems and builds one PageGridView per
 * page into activity.app.pageViews and the pager. Removals and activity results re-split the list,
 * update or add or drop page views, and finish with updateThumbSelection. All of this state lives
 * on the shared GTApplication, so onCreateView must run first to set activity, the stores, the
 * pager and the thumb views.
 */
package com.talsatec.mtll.activity.view.spinner;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.DealMainActivity;
import com.talsatec.mtll.activity.MainActivity;
import com.talsatec.mtll.activity.view.ConfigSource;
import com.talsatec.mtll.activity.view.laucher.PageAdapter;
import com.talsatec.mtll.activity.view.laucher.PageGridView;
import com.talsatec.mtll.activity.view.laucher.ScrollLayout;
import com.talsatec.mtll.application.GTApplication;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.data.ElementStore;
import com.talsatec.mtll.data.SceneStore;
import com.talsatec.mtll.data.model.ClassifyCategory;
import com.talsatec.mtll.data.model.ClassifyItem;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.service.VersionCheckService;
import com.talsatec.mtll.service.VersionDownloadService;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CenterFragment extends Fragment {
	/**
	 * Set only in onCreateView; every method reaches the shared page state through activity.app,
	 * so no method works before onCreateView has run.
	 */
	public MainActivity activity;

	ConfigSource config;
	ScrollLayout pager;
	PageGridView pageGrid;
	LinearLayoutPanel panel;
	private Button deleteButton, promoButton, moreButton, sortButton, addButton, editButton;
	int index;
	boolean active = false;
	/**
	 * Each listener object takes this fragment so it can call back into its package-private
	 * members.
	 */
	View.OnClickListener itemClickListener = new ItemClickListener(this), pageClickListener = new PageClickListener(this);
	private View.OnClickListener thumbClickListener = new ThumbClickListener(this);
	AlertDialog.Builder optionDialog, deleteDialog, addDialog;
	/**
	 * Created in buildPages and used by addPage for every page, so pages must not be added before
	 * buildPages has run once.
	 */
	LinearLayout.LayoutParams pageParams;
	private HorizontalScrollView thumbScroll;
	private LinearLayout thumbContainer, pageContainer;
	SceneStore sceneStore;
	private ElementStore elementStore;
	private CheckUpdateReceiver updateReceiver;
	private InstallReceiver installReceiver;
	/**
	 * downloadUrl is the value startVersionDownload passes to the download service.
	 */
	String downloadUrl, storedText;
	/**
	 * imagePath is the image handed to the editor when request code 1 returns.
	 */
	String imagePath;
	Uri imageUri;

	/**
	 * Builds one page from activity.app.pageItems.get(index), so that sublist must already exist.
	 * The grid is appended to activity.app.pageViews and then read back with get(index), so
	 * pageViews must hold exactly index entries beforehand; for example, building page 2 needs two
	 * existing views.
	 */
	private void addPage(int index) {
		pageContainer = new LinearLayout(activity);
		pageGrid = new PageGridView(activity);
		PageAdapter adapter = new PageAdapter(activity, (List) activity.app.pageItems.get(index), index);
		adapter.setApplication(activity.app);
		adapter.setItemListener(new AdapterListener(this));
		pageGrid.setApplication(activity.app);
		pageGrid.setAdapter(adapter);
		// Two columns with six items per page gives three rows.
		pageGrid.setNumColumns(2);
		pageGrid.setHorizontalSpacing(10);
		pageGrid.setVerticalSpacing(10);
		pageGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		pageGrid.setOnItemClickListener(new GridItemClickListener(this));
		pageGrid.setGridScrollListener(new GridScrollListener(this));
		pageGrid.setGridTouchListener(new GridTouchListener(this));
		pageGrid.setGridLayoutListener(new GridLayoutListener(this));
		pageGrid.setGridResizeListener(new GridResizeListener(this));
		// The pageGrid field is left pointing at the last page built; buildPages reads a non-null
		// value as a sign that earlier pages exist.
		activity.app.pageViews.add(pageGrid);
		pageContainer.addView((View) activity.app.pageViews.get(index), pageParams);
		pager.addView(pageContainer);
	}

	/**
	 * Maps the category's origin to element types: origin "1" uses type "0", "2" tries "1" then
	 * "2", and "3" tries "3" then "4". Any other origin, including "0" for configured scenes,
	 * finds nothing and changes nothing. A match is unselected in the store and in the in-memory
	 * parent category.
	 */
	private void clearSelection(ClassifyCategory category) {
		ClassifyItem item = null;
		ClassifyCategory parent = null;
		if ("1".equals(category.origin)) {
			item = elementStore.find(category.title, "0");
		} else if ("2".equals(category.origin)) {
			item = elementStore.find(category.title, "1");
			if (item == null) {
				item = elementStore.find(category.title, "2");
			}
		} else if ("3".equals(category.origin)) {
			item = elementStore.find(category.title, "3");
			if (item == null) {
				item = elementStore.find(category.title, "4");
			}
		}
		if (null != item) {
			item.selected = false;
			elementStore.updateSelected(item);
			// The parent is the first category whose mode matches the origin: "1" to "0", "2" to
			// "2", "3" to "4".
			for (int i = 0; i < activity.app.categories.size(); i++) {
				if ("1".equals(category.origin) && "0".equals(((ClassifyCategory) activity.app.categories.get(i)).mode)) {
					parent = (ClassifyCategory) activity.app.categories.get(i);
					break;
				} else if ("2".equals(category.origin) && "2".equals(((ClassifyCategory) activity.app.categories.get(i)).mode)) {
					parent = (ClassifyCategory) activity.app.categories.get(i);
					break;
				} else if ("3".equals(category.origin) && "4".equals(((ClassifyCategory) activity.app.categories.get(i)).mode)) {
					parent = (ClassifyCategory) activity.app.categories.get(i);
					break;
				}
			}
			if (null != parent) {
				// Only the first item with the same title is unselected.
				for (int i = 0; i < parent.items.size(); i++) {
					if (((ClassifyItem) parent.items.get(i)).title.equals(item.title)) {
						((ClassifyItem) parent.items.get(i)).selected = false;
						break;
					}
				}
			}
		}
	}

	private void handleShareIntent(String action) {
		// A null action or any other action does nothing.
		if (null != action && "com.talsatec.mtll.action.SHARE_TO_GET_CONTENT".equals(action)) {
			new ShareTask(this).execute();
		}
	}

	final void rebuildThumbs() {
		// Clears the row first so that rebuilding does not duplicate thumbs; it then adds one
		// thumb for each page from 0 to pageCount - 1.
		thumbContainer.removeAllViews();
		for (int i = 0; i < activity.app.pageCount; i++) {
			addThumb(i);
		}
	}

	//添加缩略图
	private void addThumb(int index) {
		View thumb = LayoutInflater.from(activity).inflate(R.layout.item_thumb, null);
		TextView titleView = (TextView)thumb.findViewById(R.id.title_view);
		// The label is 1-based, while the view id is the 0-based page index.
		titleView.setText(String.valueOf(index + 1));
		thumb.setId(index);
		TextView thumbView = (TextView)thumb.findViewById(R.id.thumb_view);
		// Only the current page's thumb gets its number and the selected background; the others
		// keep the layout's default look.
		if (activity.app.currentPage == index) { //选中了
			thumbView.setText(String.valueOf(index + 1));
			thumbView.setBackgroundResource(R.drawable.thumb_selected);
		}
		thumbView.setOnClickListener(thumbClickListener);
		thumbView.setOnLongClickListener(new LongClickListener(this, titleView));
		thumbView.setOnTouchListener(new TouchListener(this, titleView));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.leftMargin = 5;
		params.rightMargin = 5;
		thumb.setLayoutParams(params);
		thumbContainer.addView(thumb);
	}

	// Removes the item at the given position of the current page and re-pages the rest
	static void removeItemAt(CenterFragment fragment, int position) {
		// The flat index is currentPage * 6 + position; for example, page 2 at position 3 gives
		// index 15.
		GTApplication app = fragment.activity.app;
		int itemIndex = app.currentPage * 6 + position;
		ClassifyCategory category = (ClassifyCategory) app.categories.get(itemIndex);
		// The category is deleted from the store, then removed from the list, then its element
		// selection is cleared. clearSelection reads only the category's own fields, so it still
		// works after the removal.
		fragment.sceneStore.delete(category);
		app.categories.remove(itemIndex);
		fragment.clearSelection(category);
		int oldPageCount = app.pageCount;
		// Rounds up: 13 categories give 3 pages, 12 give 2, and 0 give 0.
		app.pageCount = (int)Math.ceil(app.categories.size() / 6.0F);
		app.pageItems.clear();
		// Renumbers positions 0..n-1 and persists them before the pages are rebuilt.
		fragment.updateIndexes();
		for (int i = 0; i < app.pageCount; i++) {
			List sublist = new ArrayList();
			// The end bound is the smaller of (i + 1) * 6 and the list size; with 13 categories,
			// page 2 takes only index 12.
			for (int j = i * 6; j < ((i + 1) * 6 > app.categories.size() ? app.categories.size() : (i + 1) * 6); j++) {
				sublist.add(app.categories.get(j));
			}
			app.pageItems.add(sublist);
			// Existing page views are reused. The page count can only fall here, so view i exists
			// for every remaining page.
			PageAdapter adapter = (PageAdapter)((PageGridView)app.pageViews.get(i)).getAdapter();
			adapter.setItems((List) app.pageItems.get(i));
			adapter.notifyDataSetChanged();
		}
		// One removal can drop the count by at most one, so only the last page view is removed
		// before snapping to the new last page.
		if (oldPageCount > app.pageCount) {
			app.pageViews.remove(oldPageCount - 1);
			fragment.pager.removeViewAt(oldPageCount - 1);
			fragment.pager.snapToPage(app.pageCount - 1);
		}
		// Trims the thumb row to the new count and restyles the selection.
		fragment.updateThumbSelection();
	}

	private void openImageEditor(String imagePath) {
		Intent scanIntent = new Intent(activity, DealMainActivity.class);
		scanIntent.putExtra("image_path", imagePath);
		// Request code 3 is one of the codes for which onActivityResult ends by calling
		// activity.refresh.
		activity.startActivityForResult(scanIntent, 3);
	}

	//刷新缩略图
	final void updateThumbSelection() {
		// First brings the thumb count to pageCount, either by removing extras from the end or by
		// appending new thumbs; for example, 5 thumbs and 3 pages removes 2 starting at index 3.
		if (thumbContainer.getChildCount() > activity.app.pageCount) {
			thumbContainer.removeViews(activity.app.pageCount, thumbContainer.getChildCount() - activity.app.pageCount);
		} else if (thumbContainer.getChildCount() < activity.app.pageCount) {
			for (int i = thumbContainer.getChildCount(); i < activity.app.pageCount; i++) {
				addThumb(i);
			}
		}
		// Every thumb is restyled, so the page that was selected before loses its number and
		// selected background.
		for (int i = 0; i < thumbContainer.getChildCount(); i++) {
			View thumb = thumbContainer.getChildAt(i);
			TextView thumbView = (TextView)thumb.findViewById(R.id.thumb_view);
			if (i == activity.app.currentPage) { //当前选中的页图标背景设置为列表选择框的背景 
				thumbView.setText(String.valueOf(i + 1));
				thumbView.setBackgroundResource(R.drawable.thumb_selected);
				
				// If the thumb's right edge is past the visible right edge, the row scrolls so the
				// two edges line up. For example, left 300, width 60, view width 200 and scrollX 0
				// give 160 > 0, so it scrolls to 160. If the thumb starts left of the visible
				// area, the row scrolls to the thumb's left edge.
				if (thumb.getLeft() + thumb.getWidth() - thumbScroll.getWidth() - thumbScroll.getScrollX() > 0) { //偏右
					thumbScroll.scrollTo(Math.abs(thumb.getLeft() - thumbScroll.getWidth() + thumb.getWidth()), 0);
				} else if (thumbScroll.getScrollX() - thumb.getLeft() > 0) { //偏左
					thumbScroll.scrollTo(thumb.getLeft(), 0);
				}
			} else {
				thumbView.setText("");
				thumbView.setBackgroundResource(R.drawable.thumb_normal);
			}
		}
	}

	//更新索引
	final void updateIndexes() {
		// Writes each category's list index as its position and makes one store update per
		// category, so stored order follows the in-memory list.
		for (int i = 0; i < activity.app.categories.size(); i++) {
			((ClassifyCategory) activity.app.categories.get(i)).position = i;
			sceneStore.updatePosition((ClassifyCategory) activity.app.categories.get(i));
		}
	}

	static void installApk(CenterFragment fragment) {
		// Opens mtll.apk from the app's private files directory with the package-archive MIME type
		// in a new task, then finishes the activity.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(fragment.activity.getFileStreamPath("mtll.apk")),
				"application/vnd.android.package-archive");
		fragment.activity.startActivity(intent);
		fragment.activity.finish();
	}

	static void startVersionDownload(CenterFragment fragment) {
		// The receiverAction "gt.action.INSTALLAPK" matches the filter that onCreateView registers
		// for installReceiver.
		Intent intent = new Intent(fragment.activity, VersionDownloadService.class);
		intent.setAction("com.talsatec.mtll.action.action_version_update_service");
		intent.putExtra("downloadUrl", fragment.downloadUrl);
		intent.putExtra("receiverAction", "gt.action.INSTALLAPK");
		fragment.activity.startService(intent);
	}

	// Merges the scene configuration with the stored scenes and elements
	static void loadScenes(CenterFragment fragment) throws JSONException {
		// The merged list is assigned to activity.app.categories only at the end, so a
		// JSONException leaves the previous categories in place.
		List scenes = new ArrayList();
		SceneStore store = new SceneStore(fragment.activity);
		List savedScenes = store.queryAll();
		ElementStore elements = new ElementStore(fragment.activity);
		JSONObject root = new JSONObject(fragment.activity.settings.getSceneJson());
		// Reads the "scene1s" array and an optional "baseurl" prefix that is prepended to every
		// icon and download path.
		JSONArray sceneArray = root.optJSONArray("scene1s");
		String baseUrl = root.optString("baseurl", "");
		fragment.activity.app.sceneCount = sceneArray.length();
		for (int i = 0; i < sceneArray.length(); i++) {
			JSONObject sceneJson = sceneArray.getJSONObject(i);
			ClassifyCategory category = new ClassifyCategory();
			category.iconUrl = baseUrl + sceneJson.optString("i", "");
			category.title = sceneJson.optString("t", "");
			category.mode = sceneJson.optString("m", "");
			category.total = sceneJson.optInt("s", 0);
			category.limit = sceneJson.optInt("c", 0);
			category.downloadUrl = baseUrl + sceneJson.optString("d", "");
			// Configured scenes get origin "0", and only saved records with origin "0" are matched
			// against them by title.
			category.origin = "0";
			category.position = i;
			boolean found = false;
			Iterator iterator = savedScenes.iterator();
			while (iterator.hasNext()) {
				ClassifyCategory saved = (ClassifyCategory) iterator.next();
				if ("0".equals(saved.origin) && saved.title.equals(category.title)) {
					// A matched record is removed from savedScenes, so after the loop that list
					// holds only the records that no configured scene matched.
					savedScenes.remove(saved);
					store.update(category);
					// newCount is the smaller of (total - saved total) and limit; total 50, saved
					// 40 and limit 5 give 5, while saved 48 gives 2.
					category.newCount = category.total - saved.total > category.limit ? category.limit : category.total - saved.total;
					found = true;
					break;
				}
			}
			// A scene not seen before is stored with total and limit 0, and its newCount is the
			// full limit.
			if (!found) {
				ClassifyCategory record = new ClassifyCategory();
				record.iconUrl = category.iconUrl;
				record.title = category.title;
				record.mode = category.mode;
				record.total = 0;
				record.limit = 0;
				record.downloadUrl = category.downloadUrl;
				record.origin = category.origin;
				record.position = category.position;
				store.insert(record);
				category.newCount = category.limit;
			}
			JSONArray itemArray = sceneJson.optJSONArray("k");
			if (itemArray != null && itemArray.length() > 0) {
				// In mode "0", items are stored as type "0" and matched by title and type. They
				// keep their saved selection and compute newCount the same way as scenes.
				if ("0".equals(category.mode)) {
					for (int j = 0; j < itemArray.length(); j++) {
						JSONObject itemJson = itemArray.getJSONObject(j);
						ClassifyItem item = new ClassifyItem();
						item.iconUrl = baseUrl + itemJson.optString("i", "");
						item.title = itemJson.optString("t", "");
						item.total = itemJson.optInt("s", 0);
						item.limit = itemJson.optInt("c", 0);
						item.downloadUrl = baseUrl + itemJson.optString("d", "");
						item.type = "0";
						item.selected = false;
						ClassifyItem saved = elements.find(item.title, item.type);
						int newCount;
						if (saved == null) {
							ClassifyItem record = new ClassifyItem();
							record.iconUrl = item.iconUrl;
							record.title = item.title;
							record.total = 0;
							record.limit = 0;
							record.downloadUrl = item.downloadUrl;
							record.type = item.type;
							record.selected = item.selected;
							elements.insert(record);
							newCount = item.limit;
						} else {
							item.selected = saved.selected;
							elements.update(item);
							if (item.total - saved.total > item.limit) {
								newCount = item.limit;
							} else {
								newCount = item.total - saved.total;
							}
						}
						item.newCount = newCount;
						category.items.add(item);
					}
				} else if ("1".equals(category.mode)) {
					for (int j = 0; j < itemArray.length(); j++) {
						JSONObject itemJson = itemArray.getJSONObject(j);
						ClassifyItem item = new ClassifyItem();
						item.iconUrl = baseUrl + itemJson.optString("i", "");
						item.linkUrl = itemJson.optString("u", "");
						item.sourceUrl = baseUrl + itemJson.optString("s", "");
						item.imageUrl = baseUrl + itemJson.optString("b", "");
						item.title = itemJson.optString("t", "");
						item.content = itemJson.optString("c", "");
						String sourceLocal = PathUtils.getCachePath(item.sourceUrl);
						Intent intent = new Intent("gt.action.DOWNLOADFILE");
						intent.setClass(fragment.activity, DownloadService.class);
						if (sourceLocal != null && !new File(sourceLocal).exists()) {
							intent.putExtra("download_url", item.sourceUrl);
							intent.putExtra("download_local", sourceLocal);
							fragment.activity.startService(intent);
						}
						String imageLocal = PathUtils.getCachePath(item.imageUrl);
						if (imageLocal != null && !new File(imageLocal).exists()) {
							intent.putExtra("download_url", item.imageUrl);
							intent.putExtra("download_local", imageLocal);
							fragment.activity.startService(intent);
						}
						category.items.add(item);
					}
				} else if ("2".equals(category.mode)) {
					List savedItems = elements.queryAll();
					for (int j = 0; j < itemArray.length(); j++) {
						JSONObject itemJson = itemArray.getJSONObject(j);
						ClassifyItem item = new ClassifyItem();
						item.iconUrl = baseUrl + itemJson.optString("i", "");
						item.title = itemJson.optString("t", "");
						item.type = "1";
						item.selected = false;
						boolean exists = false;
						Iterator itemIterator = savedItems.iterator();
						while (itemIterator.hasNext()) {
							ClassifyItem saved = (ClassifyItem) itemIterator.next();
							if ("1".equals(saved.type) && saved.title.equals(item.title)) {
								savedItems.remove(saved);
								item.selected = saved.selected;
								elements.update(item);
								exists = true;
								break;
							}
						}
						if (!exists) {
							elements.insert(item);
						}
						category.items.add(item);
					}
					for (ClassifyItem item : (List<ClassifyItem>) savedItems) {
						if ("2".equals(item.type)) {
							category.items.add(item);
						}
					}
				} else if ("4".equals(category.mode)) {
					List savedItems = elements.queryAll();
					for (int j = 0; j < itemArray.length(); j++) {
						JSONObject itemJson = itemArray.getJSONObject(j);
						ClassifyItem item = new ClassifyItem();
						item.iconUrl = baseUrl + itemJson.optString("i", "");
						item.title = itemJson.optString("t", "");
						item.type = "3";
						item.selected = false;
						boolean exists = false;
						Iterator itemIterator = savedItems.iterator();
						while (itemIterator.hasNext()) {
							ClassifyItem saved = (ClassifyItem) itemIterator.next();
							if ("3".equals(saved.type) && saved.title.equals(item.title)) {
								savedItems.remove(saved);
								item.selected = saved.selected;
								elements.update(item);
								exists = true;
								break;
							}
						}
						if (!exists) {
							elements.insert(item);
						}
						category.items.add(item);
					}
					for (ClassifyItem item : (List<ClassifyItem>) savedItems) {
						if ("4".equals(item.type)) {
							category.items.add(item);
						}
					}
				} else if (!"3".equals(category.mode)) {
					continue;
				}
			}
			scenes.add(category);
		}
		// Leftover origin "0" records are gone from the configuration and are deleted from the
		// store. Records with other origins are appended after the configured scenes in stored
		// order.
		for (ClassifyCategory category : (List<ClassifyCategory>) savedScenes) {
			if ("0".equals(category.origin)) {
				store.delete(category);
				continue;
			}
			scenes.add(category);
		}
		fragment.activity.app.categories = scenes;
	}

	// Splits the categories into pages of six and builds the page views
	static void buildPages(CenterFragment fragment) {
		GTApplication app = fragment.activity.app;
		// Screen density and pager size are cached on the app and read again only when one of them
		// is zero; the pager's size is zero until it has been laid out.
		if (app.density == 0.0F || app.pagerWidth == 0 || app.pagerHeight == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			fragment.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			app.density = metrics.density;
			app.pagerHeight = fragment.pager.getHeight();
			app.pagerWidth = fragment.pager.getWidth();
		}
		// A rebuild always starts on the first page.
		app.currentPage = 0;
		app.pageCount = 0;
		fragment.pageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		fragment.pageParams.rightMargin = 20;
		fragment.pageParams.leftMargin = 20;
		app.pageCount = (int)Math.ceil(app.categories.size() / 6.0F);
		// pageGrid is non-null only after an earlier build, in which case the old page views are
		// taken out of the pager.
		if (fragment.pageGrid != null) {
			fragment.pager.removeAllViews();
		}
		app.pageViews.clear();
		app.pageItems.clear();
		// For example, 13 categories give pages of 6, 6 and 1 items.
		for (int i = 0; i < app.pageCount; i++) {
			List sublist = new ArrayList();
			for (int j = i * 6; j < ((i + 1) * 6 > app.categories.size() ? app.categories.size() : (i + 1) * 6); j++) {
				sublist.add(app.categories.get(j));
			}
			app.pageItems.add(sublist);
			fragment.addPage(i);
		}
		fragment.pager.setPageSwitchListener(new PageSwitchListener(fragment));
		// Thumbs are rebuilt for the new page count, with page 0 selected.
		fragment.rebuildThumbs();
	}

	public final void unregisterReceivers() { //解注册接收器
		// Each receiver is nulled after it is unregistered, so a second call does not unregister
		// it again, which Android would reject with an exception.
		if (null != updateReceiver) {
			activity.unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		if (null != installReceiver) {
			activity.unregisterReceiver(installReceiver);
			installReceiver = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must come first, because every other step here and every other method reads activity.
		activity = (MainActivity)getActivity();
		View view = inflater.inflate(R.layout.button_layout, null);
		sceneStore = new SceneStore(activity);
		elementStore = new ElementStore(activity);
		panel = (LinearLayoutPanel)view.findViewById(R.id.panel);
		addButton = (Button)view.findViewById(R.id.add_button);
		addButton.setOnClickListener(new AddButtonListener(this));
		deleteButton = (Button)view.findViewById(R.id.help_button);
		deleteButton.setOnClickListener(new ButtonClickListener(this));
		
		promoButton = (Button)view.findViewById(R.id.promo_button);
		promoButton.setOnClickListener(new ShareButtonListener(this));
		// The promo button is made visible only when ShareState is not active; otherwise it keeps
		// the layout's visibility.
		if (!ShareState.isActive()) {
			promoButton.setVisibility(View.VISIBLE);
		}
		
		moreButton = (Button)view.findViewById(R.id.more_button);
		moreButton.setOnClickListener(new DeleteButtonListener(this));
		editButton = (Button)view.findViewById(R.id.edit_button);
		editButton.setOnClickListener(new EditButtonListener(this));
		sortButton = (Button)view.findViewById(R.id.sort_button);
		sortButton.setOnClickListener(new SortButtonListener(this));
		pager = (ScrollLayout)view.findViewById(R.id.pager);
		pager.setApplication(activity.app);
		// The pager's size is known only after layout, so layout-dependent work is attached here.
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));
		thumbScroll = (HorizontalScrollView)view.findViewById(R.id.thumbs);
		thumbContainer = (LinearLayout)view.findViewById(R.id.thumb_panel);
		panel.setListener(new PanelListener(this));
		pager.setOnClickListener(new ScrollClickListener(this));
		pager.setPageChangeListener(new PageChangeListener(this));

		// Receiver objects are created only once but registered on every view creation.
		// "gt.action.INSTALLAPK" is the action that startVersionDownload asks the download service
		// to send.
		if (null == updateReceiver) {
			updateReceiver = new CheckUpdateReceiver(this);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("gt.action.CHECKUPDATE");
		activity.registerReceiver(updateReceiver, filter);
		if (null == installReceiver) {
			installReceiver = new InstallReceiver(this);
		}
		filter = new IntentFilter();
		filter.addAction("gt.action.INSTALLAPK");
		activity.registerReceiver(installReceiver, filter);
		// Starts a version check on every view creation.
		Intent intent = new Intent(activity, VersionCheckService.class);
		intent.setAction("com.talsatec.mtll.action.action_index_service");
		activity.startService(intent);
		optionDialog = new AlertDialog.Builder(activity);
		optionDialog.setTitle(2131230763);
		// A single listener instance is attached to all three buttons of the option dialog.
		DialogClickListener listener = new DialogClickListener(this);
		optionDialog.setPositiveButton(R.string.ok, listener);
		optionDialog.setNegativeButton(R.string.add_page, listener);
		optionDialog.setNeutralButton(R.string.cancel, listener);

		addDialog = new AlertDialog.Builder(activity);
		addDialog.setTitle(2131230767);
		AddDialogListener addDialogListener = new AddDialogListener(this);
		addDialog.setPositiveButton(R.string.ok, addDialogListener);
		addDialog.setNegativeButton(R.string.cancel, addDialogListener);
		deleteDialog = new AlertDialog.Builder(activity);
		deleteDialog.setTitle(2131230763);
		ConfirmDialogListener deleteDialogListener = new ConfirmDialogListener(this);
		deleteDialog.setPositiveButton(R.string.ok, deleteDialogListener);
		deleteDialog.setNegativeButton(R.string.cancel, deleteDialogListener);
		// A ShareTask runs on every view creation, as well as when a result carries the share
		// action.
		new ShareTask(this).execute();

		return view;
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK; any other result is ignored entirely.
		if (-1 == resultCode) {
			// Request 1 opens the stored imagePath in the editor even when data is null. The
			// editor is skipped only when data has "is_back" set to true.
			if (1 == requestCode) {
				String action = null;
				boolean isBack = false;
				if (null != data) {
					action = data.getAction();
					isBack = data.getBooleanExtra("is_back", false);
					handleShareIntent(action);
					if (isBack) {
						return;
					}
				}
				openImageEditor(imagePath);
			} else if (2 == requestCode) {
				handleShareIntent(data.getAction());
				if (!data.getBooleanExtra("is_back", false)) {
					Uri uri = data.getData();
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
						if (null == cursor) {
							Toast.makeText(activity, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
						} else {
							// Only the first row of the cursor is read.
							cursor.moveToFirst();
							String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
							openImageEditor(imgPath);
						}
					} else {
						openImageEditor(uri.getPath());
					}
				}
			} else {
				// For requests 12 and 27, removals are applied first, but only for categories
				// still in the list. An added category that also appears in removedCategories is
				// not re-added, so one both added and removed stays out.
				if (12 == requestCode || 27 == requestCode) {
					boolean remove = data.getBooleanExtra("remove", false);
					boolean add = data.getBooleanExtra("add", false);
					if (remove) {
						ClassifyCategory element = null;
						for (int i = 0; i < activity.app.removedCategories.size(); i++) {
							element = (ClassifyCategory) activity.app.removedCategories.get(i);
							if (activity.app.categories.contains(element)) {
								sceneStore.delete(element);
								activity.app.categories.remove(element);
								clearSelection(element);
							}
						}
					}
					if (add) {
						boolean exists = false;
						for (int i = 0; i < activity.app.addedCategories.size(); i++) {
							if (!activity.app.categories.contains(activity.app.addedCategories.get(i))) {
								// exists is reset for each candidate before removedCategories is
								// searched.
								exists = false;
								for (int j = 0; j < activity.app.removedCategories.size(); j++) {
									if (((ClassifyCategory) activity.app.removedCategories.get(j)).equals(activity.app.addedCategories.get(i))) {
										exists = true;
										break;
									}
								}
								if (!exists) {
									sceneStore.insert((ClassifyCategory) activity.app.addedCategories.get(i));
									activity.app.categories.add(activity.app.addedCategories.get(i));
								}
							}
						}
					}
					// Positions are renumbered, then the list is re-split. Existing pages get
					// their new items; pages beyond the old count are built with addPage, which
					// grows pageViews in step, and the pager snaps to the last new page.
					updateIndexes();
					int oldPageCount = activity.app.pageCount;
					activity.app.pageCount = (int)Math.ceil(activity.app.categories.size() / 6.0F);
					activity.app.pageItems.clear();
					for (int i = 0; i < activity.app.pageCount; i++) {
						List sublist = new ArrayList();
						for (int j = i * 6; j < ((i + 1) * 6 > activity.app.categories.size() ? activity.app.categories.size() : (i + 1) * 6); j++) {
							sublist.add(activity.app.categories.get(j));
						}
						activity.app.pageItems.add(sublist);
						if (i >= oldPageCount) {
							addPage(i);
							if (i == activity.app.pageCount - 1) {
								pager.snapToPage(activity.app.pageCount - 1);
							}
						} else {
							PageAdapter adapter = ((PageAdapter)((PageGridView)activity.app.pageViews.get(i)).getAdapter());
							adapter.setItems((List) activity.app.pageItems.get(i));
							adapter.notifyDataSetChanged();
						}
					}
					if (oldPageCount > activity.app.pageCount) {
						// remove the surplus pages from the last one backwards
						for (int i = 0; i < oldPageCount - activity.app.pageCount; i++) {
							activity.app.pageViews.remove(oldPageCount - 1 - i);
							pager.removeViewAt(oldPageCount - 1 - i);
						}
					}
					// The pager snaps to the last page whenever anything was added or removed.
					if (activity.app.removedCategories.size() > 0 || activity.app.addedCategories.size() > 0) {
						pager.snapToPage(activity.app.pageCount - 1);
					}
					// Both lists are cleared so the next result starts empty.
					activity.app.removedCategories.clear();
					activity.app.addedCategories.clear();
					updateThumbSelection();
				} else if (13 == requestCode) {
					// Request 13 only adds categories and then re-splits the pages the same way.
					// updateThumbSelection runs even when nothing was added.
					if (data.getBooleanExtra("add", false)) {
						for (int i = 0; i < activity.app.addedCategories.size(); i++) {
							if (!activity.app.categories.contains(activity.app.addedCategories.get(i))) {
								((ClassifyCategory) activity.app.addedCategories.get(i)).position = activity.app.categories.size() - 1;
								sceneStore.insert((ClassifyCategory) activity.app.addedCategories.get(i));
								activity.app.categories.add(activity.app.addedCategories.get(i));
							}
						}
						int oldPageCount = activity.app.pageCount;
						activity.app.pageCount = (int)Math.ceil(activity.app.categories.size() / 6.0F);
						activity.app.pageItems.clear();
						for (int i = 0; i < activity.app.pageCount; i++) {
							List sublist = new ArrayList();
							for (int j = i * 6; j < ((i + 1) * 6 > activity.app.categories.size() ? activity.app.categories.size() : (i + 1) * 6); j++) {
								sublist.add(activity.app.categories.get(j));
							}
							activity.app.pageItems.add(sublist);
							if (i >= oldPageCount) {
								addPage(i);
								if (i == activity.app.pageCount - 1) {
									pager.snapToPage(activity.app.pageCount - 1);
								}
							} else {
								PageAdapter adapter = ((PageAdapter)((PageGridView)activity.app.pageViews.get(i)).getAdapter());
								adapter.setItems((List) activity.app.pageItems.get(i));
								adapter.notifyDataSetChanged();
							}
						}
						activity.app.addedCategories.clear();
						pager.snapToPage(activity.app.pageCount - 1);
					}
					updateThumbSelection();
				} else if (16 != requestCode && 20 != requestCode && 26 != requestCode && 30 != requestCode
						&& 32 != requestCode && 33 != requestCode && 3 != requestCode && 35 != requestCode) {
					return;
				}
				activity.refresh();
			}
		}
	}
}
