package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.layout.ClassifyGridView;
import com.talsatec.mtll.application.GTApplication;
import com.talsatec.mtll.data.ElementStore;
import com.talsatec.mtll.data.model.ClassifyCategory;
import com.talsatec.mtll.data.model.ClassifyItem;
import com.talsatec.mtll.util.ActivityHelper;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * Grid of classify items for one category. Additions and removals are tracked in the
 * application-wide lists and reported to the caller as result extras.
 */
public class MoreClassifyListActivity extends SuperActivity {
	ClassifyGridView gridView;
	int selectedCount = 0;
	/**
	 * Static, so the flag outlives this instance; finishWithResult and hideSelectionMarks reset
	 * it.
	 */
	static boolean selectionMode;
	ActivityHelper dataHelper;
	public GTApplication app;
	private LinearLayout bottomBar;
	int lastItemIndex = 0, classifyIndex;
	ElementStore templateStore;

	/**
	 * Sets the flag and always returns true.
	 */
	static boolean enableSelectionMode() {
		selectionMode = true;
		return true;
	}

	/**
	 * Only visible rows are touched, and a row's child index is its position minus the first
	 * visible position. The position equal to lastItemIndex is skipped. Example: 5 items,
	 * lastItemIndex 5, visible 0..5 walks 0..4. Marks are hidden only on type "2" items.
	 */
	final void hideSelectionMarks() {
		if (selectionMode) {
			selectionMode = false;
			gridView.setEditMode(selectionMode);
			int start = gridView.getFirstVisiblePosition();
			int end = gridView.getLastVisiblePosition();
			if (end == lastItemIndex) {
				end--;
			}
			for (int index = start; index <= end; index++) {
				ViewGroup group = (ViewGroup) gridView.getChildAt(index
						- gridView.getFirstVisiblePosition());
				ImageView markView = (ImageView) group
						.findViewById(R.id.id_damico);
				ClassifyItem item = (ClassifyItem) group.getTag();
				if ("2".equals(item.type)) {
					markView.setVisibility(View.INVISIBLE);
					group.findViewById(R.id.id_selection_mark_bg)
							.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Always returns RESULT_OK. "add" and "remove" are set only when the matching list is
	 * non-empty.
	 */
	final void finishWithResult() {
		selectionMode = false;
		Intent intent = new Intent();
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
			// A returned title becomes an unchecked type "2" item that is stored first. It joins
			// the category only when classifyIndex is in range, and lastItemIndex becomes the new
			// item count.
			if (13 == requestCode) {
				String customText = data.getStringExtra("title");
				ClassifyItem ci = new ClassifyItem();
				ci.checked = false;
				ci.title = customText;
				ci.type = "2";
				templateStore.insert(ci);
				if (app.categories.size() > classifyIndex) {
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
		app = (GTApplication) this.getApplication();
		dataHelper = new ActivityHelper(this);
		// Defaults to category index 5 when the extra is absent.
		classifyIndex = getIntent().getIntExtra("index", 5);
		// Cleared on entry so the result flags reflect only this visit.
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
			// In selection mode, back only clears the marks and skips super, so the screen stays
			// open.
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
}
