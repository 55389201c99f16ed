/*
 * Shows the items of one category, chosen by the "index" extra (default 5), in a grid where a tap
 * checks or unchecks an item. The user can add own items (type "2") through the custom search
 * screen and, in a selection mode entered by long press, remove them. Categories are fetched once
 * into the application-wide app.categories. Check states persist in ElementStore. app.addedItems
 * and app.removedItems are cleared on create and record this visit's changes, and finishWithResult
 * turns them into "add" and "remove" flags for the caller. selectionMode is static, so the
 * adapter, listeners and later instances all read the same flag.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.layout.ClassifyGridView;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.data.ElementStore;
import com.talsatec.mtll.data.model.ClassifyCategory;
import com.talsatec.mtll.data.model.ClassifyGroup;
import com.talsatec.mtll.data.model.ClassifyItem;
import com.talsatec.mtll.util.ActivityHelper;
import com.talsatec.mtll.util.HttpHelper;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONArray;

public class MoreClassifyListActivity extends SuperActivity {
	ClassifyGridView gridView;
	int selectedCount = 0;
	/**
	 * Static, so it outlives the activity. finishWithResult and hideSelectionMarks reset it.
	 */
	static boolean selectionMode;
	ActivityHelper dataHelper;
	public MTApplication app;
	private LinearLayout bottomBar;
	/**
	 * lastItemIndex tracks the item count of the shown category. It is set on load and on adding,
	 * and lowered on each removal.
	 */
	int lastItemIndex = 0, classifyIndex;
	ElementStore templateStore;

	/**
	 * Returns true so the call can feed setEditMode directly.
	 */
	static boolean enableSelectionMode() {
		selectionMode = true;
		return true;
	}

	final void hideSelectionMarks() {
		if (selectionMode) {
			selectionMode = false;
			gridView.setEditMode(selectionMode);
			int start = gridView.getFirstVisiblePosition();
			int end = gridView.getLastVisiblePosition();
			// A last visible position equal to the item count is left out of the loop. For
			// example, first 0, last 10 and lastItemIndex 10 give a loop over positions 0 to 9.
			if (end == lastItemIndex) {
				end--;
			}
			for (int index = start; index <= end; index++) {
				// Adapter positions are turned into child indexes by subtracting the first visible
				// position.
				ViewGroup group = (ViewGroup) gridView.getChildAt(index
						- gridView.getFirstVisiblePosition());
				ImageView markView = (ImageView) group
						.findViewById(R.id.id_damico);
				ClassifyItem item = (ClassifyItem) group.getTag();
				// Only own items carry marks, so only their mark views are hidden.
				if ("2".equals(item.type)) {
					markView.setVisibility(View.INVISIBLE);
					group.findViewById(R.id.id_selection_mark_bg)
							.setVisibility(View.INVISIBLE);
					group.findViewById(R.id.frameItemMask)
							.setVisibility(View.INVISIBLE);
					group.findViewById(R.id.frameItemThumb)
							.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	final void finishWithResult() {
		// Reset so the next visit opens outside selection mode.
		selectionMode = false;
		Intent intent = new Intent();
		// Each flag is present only if something changed. The result code is RESULT_OK either way.
		if (app.addedItems.size() > 0) {
			intent.putExtra("add", true);
		}
		if (app.removedItems.size() > 0) {
			intent.putExtra("remove", true);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			// Request 13 comes from the make button. The returned keyword becomes an unchecked own
			// item, which is first stored.
			if (13 == requestCode) {
				String customText = data.getStringExtra("title");
				ClassifyItem ci = new ClassifyItem();
				ci.checked = false;
				ci.title = customText;
				ci.type = "2";
				templateStore.insert(ci);
				// The grid is updated only when it is showing and the category exists. The stored
				// item still joins the last category on a later fresh load.
				if (gridView.getAdapter() != null
						&& app.categories.size() > classifyIndex) {
					ClassifyCategory cat = (ClassifyCategory) app.categories
							.get(classifyIndex);
					cat.items.add(ci);
					lastItemIndex = ((ClassifyCategory) app.categories
							.get(classifyIndex)).items.size();
					((ClassifyAdapter) gridView.getAdapter())
							.notifyDataSetChanged();
				}
			} else if (15 == requestCode || 28 == requestCode) {
				finishWithResult();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_more_list);
		app = (MTApplication) this.getApplication();
		dataHelper = new ActivityHelper(this);
		classifyIndex = getIntent().getIntExtra("index", 5);
		// The lists live on the application, so they are emptied so that each visit reports only
		// its own changes.
		app.addedItems.clear();
		app.removedItems.clear();
		templateStore = new ElementStore(this);
		bottomBar = (LinearLayout) findViewById(R.id.id_ok_btn);
		bottomBar.setOnClickListener(new ClassifyOkClickListener(this));

		View backButton = this.findViewById(R.id.id_back_btn);
		backButton.setOnClickListener(new ClassifyBackClickListener(this));

		findViewById(R.id.id_make_btn).setOnClickListener(
				new ClassifyMakeClickListener(this));
		gridView = (ClassifyGridView) this.findViewById(R.id.id_category_grid);
		gridView.setOnScrollListener(new ClassifyScrollListener(this));

		// Runs after every layout, keeping the grid's edit mode equal to the static flag.
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ClassifyLayoutListener(this));
		gridView.setGridListener(new ClassifyGridListener(this));
		gridView.setOnItemClickListener(new ClassifyItemClickListener(this));
		gridView.setOnItemLongClickListener(new ClassifyItemLongClickListener(
				this));
		new ClassifyLoadTask(this).execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In selection mode, back only leaves that mode; returning false without calling super
			// keeps the screen open.
			if (selectionMode) {
				hideSelectionMarks();
				return false;
			} else {
				finishWithResult();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	static final String CLASSIFY_URL = "http://f.picchat.example/classify";

	/** The address of the templates of one class (a class is a key word). */
	static String classListUrl(String name) {
		// The name is URI-encoded, so "cat dog" gives CLASSIFY_URL + "/list?class=cat%20dog".
		return CLASSIFY_URL + "/list?class=" + Uri.encode(name);
	}

	/**
	 * Fills an empty list with the server's categories (ClassifyGroup when groups), each item checked
	 * as the user last chose it; the user's own items of ownType (kept in store) join the last category.
	 */
	static void loadCategories(List list, boolean groups, ElementStore store, String ownType) {
		// Because the list is app.categories, a non-empty list means it was already loaded, and
		// the request is skipped.
		if (list.size() > 0)
			return;
		try {
			JSONArray array = new JSONArray(HttpHelper.request(CLASSIFY_URL, "GET", null));
			for (int i = 0; i < array.length(); i++) {
				ClassifyCategory category = groups ? new ClassifyGroup() : new ClassifyCategory();
				category.title = array.getJSONObject(i).optString("title");
				JSONArray items = array.getJSONObject(i).optJSONArray("items");
				for (int j = 0; items != null && j < items.length(); j++) {
					ClassifyItem item = new ClassifyItem();
					item.title = items.getJSONObject(j).optString("title");
					// Items without a type get "0".
					item.type = items.getJSONObject(j).optString("type", "0");
					ClassifyItem stored = store.find(item.title, item.type);
					// Items never stored start unchecked.
					item.checked = stored != null && stored.checked;
					category.items.add(item);
				}
				list.add(category);
			}
		} catch (Exception e) {
			// A failure keeps the categories added before it and skips the own items. Since the
			// list is then non-empty, later calls do not retry.
			return;
		}
		for (ClassifyItem own : store.queryAll()) {
			// Own items go to the last category; with no categories they are not shown.
			if (ownType.equals(own.type) && list.size() > 0) {
				((ClassifyCategory) list.get(list.size() - 1)).items.add(own);
			}
		}
	}

	/** Checks or unchecks an item (kept in store); the visit's added and removed lists follow. */
	static void toggle(MTApplication app, ElementStore store, ClassifyItem item) {
		// Checking moves the item from removedItems to addedItems, and unchecking does the
		// reverse. Each list holds it at most once. Example: check then uncheck in one visit
		// leaves it only in removedItems.
		item.checked = !item.checked;
		(item.checked ? app.removedItems : app.addedItems).remove(item);
		if (!(item.checked ? app.addedItems : app.removedItems).contains(item))
			(item.checked ? app.addedItems : app.removedItems).add(item);
		// The first toggle inserts the item; later toggles update its stored state.
		if (store.find(item.title, item.type) == null)
			store.insert(item);
		else
			store.updateSelected(item);
	}

	/** One grid cell: the item's title, checked or not, with the remove mark of the user's own items in selection mode. */
	static View classifyView(Context context, ClassifyItem item, View convertView, boolean marks, String ownType) {
		// Recycled views are reused. The tag set below is what the click listener and
		// hideSelectionMarks read back.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.tpl_classify_item, null);
		TextView title = (TextView) view.findViewById(R.id.tpl_classify_title);
		title.setText(item.title);
		title.setSelected(item.checked);
		// The four mark views show only in selection mode and only for items of ownType.
		int mark = marks && ownType.equals(item.type) ? View.VISIBLE : View.INVISIBLE;
		for (int id : new int[] { R.id.id_damico, R.id.id_selection_mark_bg, R.id.frameItemMask, R.id.frameItemThumb })
			view.findViewById(id).setVisibility(mark);
		view.setTag(item);
		return view;
	}

	/** The items of the category shown. */
	static class ClassifyAdapter extends BaseAdapter {
		final MoreClassifyListActivity activity;

		ClassifyAdapter(MoreClassifyListActivity activity) {
			this.activity = activity;
		}

		/**
		 * The live category list is read on every call, so additions and removals show after
		 * notifyDataSetChanged.
		 */
		List items() {
			return ((ClassifyCategory) activity.app.categories.get(activity.classifyIndex)).items;
		}

		public int getCount() {
			return items().size();
		}

		public Object getItem(int position) {
			return items().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return classifyView(activity, (ClassifyItem) getItem(position), convertView, selectionMode, "2");
		}
	}

	static class ClassifyOkClickListener implements View.OnClickListener {
		final MoreClassifyListActivity activity;

		ClassifyOkClickListener(MoreClassifyListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finishWithResult();
		}
	}

	/**
	 * The back button reports the visit's result just like the OK bar.
	 */
	static class ClassifyBackClickListener extends ClassifyOkClickListener {
		ClassifyBackClickListener(MoreClassifyListActivity activity) {
			super(activity);
		}
	}

	/** Making an own item: the custom search screen returns its title (request 13). */
	static class ClassifyMakeClickListener implements View.OnClickListener {
		final MoreClassifyListActivity activity;

		ClassifyMakeClickListener(MoreClassifyListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// The result returns to onActivityResult under request 13.
			activity.startActivityForResult(new Intent(activity, MoreClassifyCustomActivity.class), 13);
		}
	}

	/** Nothing to do while scrolling: the adapter draws the marks of rows coming into view. */
	static class ClassifyScrollListener implements AbsListView.OnScrollListener {
		ClassifyScrollListener(MoreClassifyListActivity activity) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	/** After a layout the grid's edit mode follows the selection mode. */
	static class ClassifyLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		final MoreClassifyListActivity activity;

		ClassifyLayoutListener(MoreClassifyListActivity activity) {
			this.activity = activity;
		}

		public void onGlobalLayout() {
			activity.gridView.setEditMode(selectionMode);
		}
	}

	/** A tap on the grid's empty space leaves selection mode. */
	static class ClassifyGridListener implements ClassifyGridView.GridListener {
		final MoreClassifyListActivity activity;

		ClassifyGridListener(MoreClassifyListActivity activity) {
			this.activity = activity;
		}

		public void onBlankClick() {
			activity.hideSelectionMarks();
		}
	}

	/** A tap checks or unchecks the item; in selection mode it takes an own item away. */
	static class ClassifyItemClickListener implements AdapterView.OnItemClickListener {
		final MoreClassifyListActivity activity;

		ClassifyItemClickListener(MoreClassifyListActivity activity) {
			this.activity = activity;
		}

		/**
		 * The item comes from the view's tag set by classifyView, not from the position.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ClassifyItem item = (ClassifyItem) view.getTag();
			if (selectionMode) {
				// In selection mode taps on non-own items change nothing. An own item leaves the
				// category and addedItems and is recorded as removed.
				if ("2".equals(item.type)) {
					((ClassifyCategory) activity.app.categories.get(activity.classifyIndex)).items.remove(item);
					activity.app.addedItems.remove(item);
					activity.app.removedItems.add(item);
					activity.lastItemIndex--;
				}
			} else {
				toggle(activity.app, activity.templateStore, item);
			}
			((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
		}
	}

	/** A long press enters selection mode, showing the marks of the own items. */
	static class ClassifyItemLongClickListener implements AdapterView.OnItemLongClickListener {
		final MoreClassifyListActivity activity;

		ClassifyItemLongClickListener(MoreClassifyListActivity activity) {
			this.activity = activity;
		}

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Sets the static flag and the grid's edit mode in one step. Returning true consumes
			// the press so no tap follows.
			activity.gridView.setEditMode(enableSelectionMode());
			((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
			return true;
		}
	}

	/** Loads the categories (once per run) in the background, then shows the category's items. */
	static class ClassifyLoadTask extends AsyncTask<Void, Void, Void> {
		final MoreClassifyListActivity activity;

		ClassifyLoadTask(MoreClassifyListActivity activity) {
			this.activity = activity;
		}

		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and returns early when the categories are already loaded.
			loadCategories(activity.app.categories, false, activity.templateStore, "2");
			return null;
		}

		protected void onPostExecute(Void result) {
			// An index past the loaded categories, including after a failed load, shows a toast
			// and leaves the grid without an adapter.
			if (activity.app.categories.size() > activity.classifyIndex) {
				activity.lastItemIndex = ((ClassifyCategory) activity.app.categories.get(activity.classifyIndex)).items.size();
				activity.gridView.setAdapter(new ClassifyAdapter(activity));
			} else {
				Toast.makeText(activity, "分类读取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
