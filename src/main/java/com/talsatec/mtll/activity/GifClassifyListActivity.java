/*
 * Shows one GIF category's items in a grid. The user can check or uncheck items, add own items of
 * type "4" through GifClassifyCustomActivity, and, in edit mode, remove own items. The items live
 * in the application's shared classifyGroups at categoryIndex, which LoadClassifyTask fills
 * through MoreClassifyListActivity.loadCategories. Additions and removals are tracked in
 * app.addedItems and app.removedItems, cleared in onCreate. Edit mode is a static flag, read by
 * the adapter when drawing and reapplied by the layout listener. A long press sets it, and a blank
 * tap or Back clears it. finishWithResult reports through "add" and "remove" extras whether either
 * list is non-empty.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.layout.ClassifyGridView;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.data.ElementStore;
import com.talsatec.mtll.data.model.ClassifyGroup;
import com.talsatec.mtll.data.model.ClassifyItem;
import com.talsatec.mtll.util.ActivityHelper;
import com.tencent.stat.StatService;

import java.util.List;

public class GifClassifyListActivity extends SuperActivity {

	ClassifyGridView gridView;
	ClassifyListAdapter adapter;
	/**
	 * Set to the category's item count after loading and after each added item.
	 */
	int addedCount = 0;
	/**
	 * Read from the "index" extra, default 5. It selects the group in app.classifyGroups, and
	 * LoadClassifyTask checks that it is in range before binding.
	 */
	int categoryIndex;
	MTApplication app;
	int unusedCounter = 0;
	private LinearLayout bottomBar;
	ActivityHelper fileHelper;

	/**
	 * Static, so it outlives a single screen; finishWithResult resets it before leaving so the
	 * next visit starts outside edit mode.
	 */
	static boolean editMode;

	ElementStore gifStore;

	/**
	 * Returns true so that the result can be passed straight to gridView.setEditMode.
	 */
	static boolean enterEditMode() {
		editMode = true;
		return true;
	}

	/**
	 * Clears the flag, then hides the marks on the visible own items directly; rows that scroll in
	 * later are drawn by the adapter with the new flag.
	 */
	final void hideAddButtons() {
		if (editMode) {
			editMode = false;

			gridView.setEditMode(editMode);
			for (int i = gridView.getFirstVisiblePosition(); i <= gridView
					.getLastVisiblePosition(); i++) {
				// An adapter position is turned into a child index by subtracting the first
				// visible position. For example, if the first visible position is 6, position 8 is
				// child 2.
				ViewGroup vg = (ViewGroup) gridView.getChildAt(i
						- gridView.getFirstVisiblePosition());
				ImageView addButton = (ImageView) vg
						.findViewById(R.id.frameItemMask);
				ClassifyItem fInfo = (ClassifyItem) vg.getTag();
				// Only rows of type "4" have their marks hidden; other rows are left as drawn.
				if ("4".equals(fInfo.type)) {
					addButton.setVisibility(View.INVISIBLE);
					vg.findViewById(R.id.id_damico).setVisibility(View.INVISIBLE);
					vg.findViewById(R.id.id_selection_mark_bg).setVisibility(
							View.INVISIBLE);
					vg.findViewById(R.id.frameItemThumb).setVisibility(
							View.INVISIBLE);
				}
			}
		}
	}

	// 返回前复位编辑状态，并回传是否有增删
	final void finishWithResult() {
		editMode = false;
		Intent intent = new Intent();
		// An own item added and then removed in the same visit is dropped from addedItems and put
		// in removedItems, so only "remove" is sent.
		if (app.addedItems.size() > 0) {
			intent.putExtra("add", true);
		}
		if (app.removedItems.size() > 0) {
			intent.putExtra("remove", true);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	// 接收子activity数据返回
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			// The title comes from GifClassifyCustomActivity. The item is stored through gifStore
			// before the adapter check, so it is saved even if the grid is not yet bound, though
			// it is then not added to the shared list in memory.
			if (31 == requestCode) {// 新增分类项
				String title = data.getStringExtra("title");
				ClassifyItem item = new ClassifyItem();
				item.checked = false;
				item.title = title;
				item.type = "4";
				gifStore.insert(item);
				if (gridView.getAdapter() == null) {
					return;
				}
				((ClassifyGroup) app.classifyGroups.get(categoryIndex)).items
						.add(item);
				addedCount = ((ClassifyGroup) app.classifyGroups.get(
						categoryIndex)).items.size();
				adapter.notifyDataSetChanged();
			} else if (34 == requestCode || 29 == requestCode) {
				finishWithResult();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.page_gif_classify_list);

		app = (MTApplication) this.getApplication();

		fileHelper = new ActivityHelper(this);

		Intent intent = this.getIntent();
		categoryIndex = intent.getIntExtra("index", 5);

		// Emptied at the start so the result reflects only changes made on this visit.
		app.addedItems.clear();
		app.removedItems.clear();

		gifStore = new ElementStore(this);

		bottomBar = (LinearLayout) findViewById(R.id.fm_history_bottomBar);
		bottomBar.setOnClickListener(new ClassifyBottomBarClickListener(this));

		findViewById(R.id.activity_selector_back_button).setOnClickListener(
				new ClassifyBackClickListener(this));

		findViewById(R.id.gif_classify_search_button).setBackgroundResource(
				R.drawable.btn_icon_classify_edit_selector);

		findViewById(R.id.gif_main_more_button).setOnClickListener(
				new ClassifyMoreClickListener(this));
		gridView = (ClassifyGridView) findViewById(R.id.frameGrid);

		gridView.setOnScrollListener(new ClassifyScrollListener(this));

		gridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ClassifyGlobalLayoutListener(this));

		gridView.setGridListener(new ClassifyAddClickListener(this));

		gridView.setOnItemClickListener(new ClassifyItemClickListener(this));

		gridView.setOnItemLongClickListener(new ClassifyItemLongClickListener(this));

		adapter = new ClassifyListAdapter(this);

		new LoadClassifyTask(this).execute();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// In edit mode, Back only leaves edit mode and returns false. Outside it, the result
			// is set and the screen finishes before the default key handling runs.
			if (editMode) {
				hideAddButtons();
				return false;
			} else {
				finishWithResult();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		com.umeng.a.a.a(this);
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		com.umeng.a.a.b(this);
	}

	/** The items of the GIF category shown. */
	static class ClassifyListAdapter extends BaseAdapter {
		final GifClassifyListActivity activity;

		ClassifyListAdapter(GifClassifyListActivity activity) {
			this.activity = activity;
		}

		/**
		 * Reads the shared group list on every call, so removals and additions made elsewhere show
		 * up after notifyDataSetChanged.
		 */
		List items() {
			return ((ClassifyGroup) activity.app.classifyGroups.get(activity.categoryIndex)).items;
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
			return MoreClassifyListActivity.classifyView(activity, (ClassifyItem) getItem(position), convertView,
					editMode, "4");
		}
	}

	static class ClassifyBottomBarClickListener implements View.OnClickListener {
		final GifClassifyListActivity activity;

		ClassifyBottomBarClickListener(GifClassifyListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finishWithResult();
		}
	}

	/**
	 * The back button behaves exactly like the bottom bar: it returns the add and remove result.
	 */
	static class ClassifyBackClickListener extends ClassifyBottomBarClickListener {
		ClassifyBackClickListener(GifClassifyListActivity activity) {
			super(activity);
		}
	}

	/** "More": an own item made on the custom GIF search screen, which returns its title (request 31). */
	static class ClassifyMoreClickListener implements View.OnClickListener {
		final GifClassifyListActivity activity;

		ClassifyMoreClickListener(GifClassifyListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// The title this screen returns is handled in onActivityResult under request 31.
			activity.startActivityForResult(new Intent(activity, GifClassifyCustomActivity.class), 31);
		}
	}

	/** Nothing to do while scrolling: the adapter draws the marks of rows coming into view. */
	static class ClassifyScrollListener implements AbsListView.OnScrollListener {
		ClassifyScrollListener(GifClassifyListActivity activity) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	/** After a layout the grid's edit mode follows the screen's. */
	static class ClassifyGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		final GifClassifyListActivity activity;

		ClassifyGlobalLayoutListener(GifClassifyListActivity activity) {
			this.activity = activity;
		}

		public void onGlobalLayout() {
			// Runs after every layout pass, so the grid's flag keeps matching the static one after
			// the adapter redraws.
			activity.gridView.setEditMode(editMode);
		}
	}

	/** A tap on the grid's empty space leaves edit mode. */
	static class ClassifyAddClickListener implements ClassifyGridView.GridListener {
		final GifClassifyListActivity activity;

		ClassifyAddClickListener(GifClassifyListActivity activity) {
			this.activity = activity;
		}

		public void onBlankClick() {
			activity.hideAddButtons();
		}
	}

	/** A tap checks or unchecks the item; in edit mode it takes an own item away. */
	static class ClassifyItemClickListener implements AdapterView.OnItemClickListener {
		final GifClassifyListActivity activity;

		ClassifyItemClickListener(GifClassifyListActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ClassifyItem item = (ClassifyItem) view.getTag();
			if (editMode) {
				// In edit mode only own items react to a tap; others are ignored, though the grid
				// is still redrawn.
				if ("4".equals(item.type)) {
					// The item is removed from the shared list and moved from addedItems to
					// removedItems, so finishWithResult reports it.
					activity.adapter.items().remove(item);
					activity.app.addedItems.remove(item);
					activity.app.removedItems.add(item);
				}
			} else {
				// Outside edit mode the check state is toggled through MoreClassifyListActivity
				// with this screen's gifStore.
				MoreClassifyListActivity.toggle(activity.app, activity.gifStore, item);
			}
			activity.adapter.notifyDataSetChanged();
		}
	}

	/** A long press enters edit mode, showing the marks of the own items. */
	static class ClassifyItemLongClickListener implements AdapterView.OnItemLongClickListener {
		final GifClassifyListActivity activity;

		ClassifyItemLongClickListener(GifClassifyListActivity activity) {
			this.activity = activity;
		}

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// A long press on any item enters edit mode. Returning true consumes the press, so no
			// item click follows.
			activity.gridView.setEditMode(enterEditMode());
			activity.adapter.notifyDataSetChanged();
			return true;
		}
	}

	/** Loads the GIF categories (once per run) in the background, then shows the category's items. */
	static class LoadClassifyTask extends AsyncTask<Void, Void, Void> {
		final GifClassifyListActivity activity;

		LoadClassifyTask(GifClassifyListActivity activity) {
			this.activity = activity;
		}

		protected Void doInBackground(Void... params) {
			MoreClassifyListActivity.loadCategories(activity.app.classifyGroups, true, activity.gifStore, "4");
			return null;
		}

		protected void onPostExecute(Void result) {
			// The index must fall inside the loaded groups. For example, with 5 groups and the
			// default index 5 the toast is shown and the grid stays unbound.
			if (activity.app.classifyGroups.size() > activity.categoryIndex) {
				activity.addedCount = activity.adapter.getCount();
				activity.gridView.setAdapter(activity.adapter);
			} else {
				Toast.makeText(activity, "分类读取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
