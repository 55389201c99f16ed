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
import com.talsatec.mtll.data.model.ClassifyGroup;
import com.talsatec.mtll.data.model.ClassifyItem;
import com.talsatec.mtll.util.ActivityHelper;
import com.tencent.stat.StatService;

public class GifClassifyListActivity extends SuperActivity {

	ClassifyGridView gridView;
	ClassifyListAdapter adapter;
	int addedCount = 0;
	int categoryIndex;
	GTApplication app;
	int unusedCounter = 0;
	private LinearLayout bottomBar;
	ActivityHelper fileHelper;

	static boolean editMode;

	ElementStore gifStore;

	static boolean enterEditMode() {
		editMode = true;
		return true;
	}

	final void hideAddButtons() {
		if (editMode) {
			editMode = false;

			gridView.setEditMode(editMode);
			for (int i = gridView.getFirstVisiblePosition(); i <= gridView
					.getLastVisiblePosition(); i++) {
				ViewGroup vg = (ViewGroup) gridView.getChildAt(i
						- gridView.getFirstVisiblePosition());
				ImageView addButton = (ImageView) vg
						.findViewById(R.id.frameItemMask);
				ClassifyItem fInfo = (ClassifyItem) vg.getTag();
				if ("4".equals(fInfo.type)) {
					addButton.setVisibility(View.INVISIBLE);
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
			if (31 == requestCode) {// 新增分类项
				String title = data.getStringExtra("title");
				ClassifyItem item = new ClassifyItem();
				item.checked = false;
				item.title = title;
				item.type = "4";
				gifStore.insert(item);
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

		app = (GTApplication) this.getApplication();

		fileHelper = new ActivityHelper(this);

		Intent intent = this.getIntent();
		categoryIndex = intent.getIntExtra("index", 5);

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
}
