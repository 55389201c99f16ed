/*
 * Edits the user's list of entries in two grids, a selected grid and an unselected grid, backed by
 * two adapters. A click in either grid copies the cell as a bitmap snapshot and adds the entry to
 * the other grid with its last cell hidden. After 50 ms the snapshot flies to that grid's last
 * cell while the entry leaves its source grid. The animating flag, set when the flight starts and
 * cleared when it ends, makes clicks during a flight do nothing. New entries come from
 * ClassesAddActivity and are saved at once. Leaving by back or the title button saves the database
 * if the selected adapter reports a change, and returns the change flag and last chosen name.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.model.ChannelInfo;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.view.ClassesGrid.SelectGridView;
import com.talsatec.mtll.view.ClassesGrid.SelectedClassAdapter;
import com.talsatec.mtll.view.ClassesGrid.UnSelectGridView;
import com.talsatec.mtll.view.ClassesGrid.UnselectedClassAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ClassesActivity extends SuperActivity implements AdapterView.OnItemClickListener {
	private TextView titleView;
	private TextView editButton;
	private TextView addButton;
	SelectGridView selectedGrid;
	UnSelectGridView unselectedGrid;
	SelectedClassAdapter selectedAdapter;
	UnselectedClassAdapter unselectedAdapter;
	/**
	 * Non-fixed entries from getSelectedClasses; the selected grid's adapter is built on this
	 * list.
	 */
	private List unselectedClasses = new ArrayList();
	/**
	 * Fixed entries; no grid here shows them, but saveClasses writes them first, ahead of the
	 * selected grid's entries.
	 */
	private List selectedClasses = new ArrayList();
	/**
	 * Source of the unselected grid, loaded from getUnselectedClasses.
	 */
	private List allClasses = new ArrayList();
	/**
	 * Names moved into the selected grid during this visit, minus those moved out; its last
	 * element is returned as the text extra. It starts empty, so entries loaded from the database
	 * are not in it.
	 */
	private List selectedNames = new ArrayList();
	/**
	 * True from the start of a move animation to its end; onItemClick returns at once meanwhile.
	 */
	boolean animating = false;

	/**
	 * Destroying and re-enabling the drawing cache forces a fresh render of the cell; the bitmap
	 * is copied with createBitmap before the cache is disabled, since disabling it can release the
	 * cached bitmap.
	 */
	private ImageView snapshotView(View v) {
		v.destroyDrawingCache();
		v.setDrawingCacheEnabled(true);
		Bitmap cache = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);
		ImageView snapShot = new ImageView(this);
		snapShot.setImageBitmap(cache);

		return snapShot;
	}

	private void saveAndExit() {
		// When nothing changed, nothing is written, but the result is still sent.
		if (selectedAdapter.isChanged()) {
			saveClasses();
		}

		Intent data = new Intent();
		data.putExtra("select_change", selectedAdapter.isChanged());
		// With selectedNames empty no text extra is set, so the caller has to treat it as
		// optional.
		if (selectedNames.size() > 0) {
			data.putExtra("text", (String) selectedNames.get(selectedNames.size() - 1));
		}
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	// 把快照放到顶层布局中，从起点平移到终点
	static void startMoveAnimation(ClassesActivity activity, View moveView,
			int[] startLocation, int[] endLocation, GridView grid) {
		// The snapshot is placed in a full-screen LinearLayout added to the decor view, so it is
		// drawn above both grids; its window position becomes its margins.
		int[] location = new int[2];
		moveView.getLocationInWindow(location);
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		LinearLayout moveLayout = new LinearLayout(activity);
		moveLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		decorView.addView(moveLayout);
		int x = location[0];
		int y = location[1];
		moveLayout.addView(moveView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = x;
		params.topMargin = y;
		moveView.setLayoutParams(params);

		// Start and end are window coordinates used as the X and Y values of a 300 ms translation;
		// with fillAfter false the snapshot does not stay at the end, and the listener removes it
		// anyway.
		TranslateAnimation moveAnimation = new TranslateAnimation(
				startLocation[0], endLocation[0], startLocation[1], endLocation[1]);
		moveAnimation.setDuration(300L);
		AnimationSet set = new AnimationSet(true);
		set.setFillAfter(false);
		set.addAnimation(moveAnimation);
		moveView.startAnimation(set);
		// The listener flips animating and, at the end, removes the overlay and shows the target
		// grid's last cell again.
		set.setAnimationListener(new MoveAnimationListener(activity, moveLayout,
				moveView, grid));
	}

	private void saveClasses() {
		// The classes table is rewritten in full: cleared, then filled with the fixed entries
		// followed by the selected grid's entries in display order, then refresh() is called.
		MTApplication.getImageLoader().clearTable("classes");

		List classes = new ArrayList();
		classes.addAll(selectedClasses);
		classes.addAll(selectedAdapter.items);

		MTApplication.getImageLoader().insertClasses(classes);
		MTApplication.getImageLoader().refresh();
	}

	public void add(View v) {
		// Request code 1 is the one onActivityResult handles; the add screen returns the typed
		// name as the text extra.
		startActivityForResult(new Intent(this, ClassesAddActivity.class), 1);
		EventTracker.onEvent(this, "classes_add_btn");
	}

	public void back(View v) {
		saveAndExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancel, are ignored.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case 1:
				// The new entry is made selected and placed right after the adapter's last index,
				// then saved at once instead of on exit.
				ChannelInfo classInfo = new ChannelInfo();
				classInfo.setName(data.getStringExtra("text"));
				classInfo.setSelected(true);
				classInfo.setType(2);
				classInfo.setSource("mt|bd");

				int pos = selectedAdapter.getLastIndex() + 1;
				selectedAdapter.insertItem(pos, classInfo);

				selectedNames.add(classInfo.getName());
				selectedAdapter.notifyDataSetChanged();

				saveClasses();

				Properties properties = new Properties();
				properties.put("class", classInfo.getName());
				EventTracker.onEvent(this, "classes_add_done", properties);

				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_classes);

		titleView = (TextView) findViewById(R.id.TxtView);
		titleView.setText("我的词条");

		editButton = (TextView) findViewById(R.id.EditView);
		editButton.setOnClickListener(new EditClickListener(this));
		editButton.setVisibility(View.VISIBLE);

		addButton = (TextView) findViewById(R.id.OkView);
		addButton.setText("添加");
		addButton.setOnClickListener(new AddClickListener(this));
		addButton.setVisibility(View.VISIBLE);

		selectedGrid = (SelectGridView) findViewById(R.id.selectedGrid);

		// Entries are split by isFixed: fixed ones go to selectedClasses and the rest to
		// unselectedClasses, which feeds the selected grid.
		List sharedClasses = MTApplication.getImageLoader().getSelectedClasses();
		for (int i = 0; i < sharedClasses.size(); i++) {
			ChannelInfo c = (ChannelInfo) sharedClasses.get(i);
			if (c.isFixed()) {
				selectedClasses.add(c);
			} else {
				unselectedClasses.add(c);
			}
		}

		selectedAdapter = new SelectedClassAdapter(this, unselectedClasses);
		selectedGrid.setAdapter(selectedAdapter);
		selectedGrid.setOnItemClickListener(this);

		unselectedGrid = (UnSelectGridView) findViewById(R.id.unselectedGrid);
		allClasses = MTApplication.getImageLoader().getUnselectedClasses();

		unselectedAdapter = new UnselectedClassAdapter(this, allClasses);
		unselectedGrid.setAdapter(unselectedAdapter);
		unselectedGrid.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (animating)
			return;
		switch (arg0.getId()) {
		case R.id.selectedGrid:
			try {
				SelectedClassAdapter adapter = (SelectedClassAdapter) arg0
						.getAdapter();
				final ChannelInfo now = adapter.getClassItem(arg2);
				// Fixed entries stay where they are; the click does nothing.
				if (now.isFixed()) {
					break;
				}
				// The snapshot is taken before any adapter change so it shows the cell as it was
				// clicked.
				final ImageView snapShot = snapshotView(arg1);

				TextView text = (TextView) arg1
						.findViewById(R.id.ItemText);
				// The item text's window position is the start point of the flight, measured on
				// the same inner view as lastCellLocation.
				final int[] xy = new int[2];
				text.getLocationInWindow(xy);

				// The entry joins the unselected grid at once; setLastVisible(false) here and
				// setLastVisible(true) in MoveAnimationListener bracket the flight.
				unselectedAdapter.setLastVisible(false);
				unselectedAdapter.items.add(now);
				unselectedAdapter.notifyDataSetChanged();
				selectedNames.remove(now.getName());

				// The delay runs the move after the grid has had time to redraw with the added
				// entry, whose cell lastCellLocation then reads as the last child.
				new Handler().postDelayed(new SelectAnimationRunnable(
						this, snapShot, xy, now, arg2), 50);
			} catch (Exception e) {
			}
			break;

		case R.id.unselectedGrid:
			final ImageView snapView = snapshotView(arg1);

			TextView txt = (TextView) arg1
					.findViewById(R.id.ItemText);
			final int[] xyCoord = new int[2];
			txt.getLocationInWindow(xyCoord);

			UnselectedClassAdapter adapter = (UnselectedClassAdapter) arg0
					.getAdapter();
			ChannelInfo sel = adapter.getClassItem(arg2);

			// The clicked entry joins the selected grid and its name is recorded for the returned
			// text.
			selectedAdapter.setLastVisible(false);
			selectedAdapter.addItem(sel);
			selectedNames.add(sel.getName());

			new Handler().postDelayed(new UnselectAnimationRunnable(this,
					snapView, xyCoord, sel, arg2), 50);

			Properties properties = new Properties();
			properties.put("class", sel.getName());
			EventTracker.onEvent(this, "classes_select", properties);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press, with repeat count 0, saves and sets the result; the event is still
		// passed on to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			saveAndExit();
		}
		return super.onKeyDown(keyCode, event);
	}

	// Ends a move: the overlay goes, the target grid shows its last cell again and clicks are
	// taken again.
	static class MoveAnimationListener implements Animation.AnimationListener {
		final ClassesActivity activity;
		final LinearLayout moveLayout;
		final View moveView;
		final GridView grid;

		MoveAnimationListener(ClassesActivity activity, LinearLayout moveLayout, View moveView, GridView grid) {
			this.activity = activity;
			this.moveLayout = moveLayout;
			this.moveView = moveView;
			this.grid = grid;
		}

		public void onAnimationStart(Animation animation) {
			activity.animating = true;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			moveLayout.removeView(moveView);
			((ViewGroup) activity.getWindow().getDecorView()).removeView(moveLayout);
			// The grid passed in decides which adapter shows its last cell again.
			if (grid == activity.unselectedGrid) {
				activity.unselectedAdapter.setLastVisible(true);
				activity.unselectedAdapter.notifyDataSetChanged();
			} else {
				activity.selectedAdapter.setLastVisible(true);
				activity.selectedAdapter.notifyDataSetChanged();
			}
			activity.animating = false;
		}
	}

	// The title bar's left button leaves the screen with the result, like back.
	static class EditClickListener implements View.OnClickListener {
		final ClassesActivity activity;

		EditClickListener(ClassesActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.saveAndExit();
		}
	}

	static class AddClickListener implements View.OnClickListener {
		final ClassesActivity activity;

		AddClickListener(ClassesActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.add(v);
		}
	}

	// Start and end of a move, in window coordinates of the item texts.
	static int[] lastCellLocation(GridView grid) {
		int[] end = new int[2];
		// An empty grid has no last child, so the end stays at (0, 0); the item text is preferred
		// so start and end measure the same kind of view.
		View last = grid.getChildAt(grid.getChildCount() - 1);
		if (last != null) {
			View text = last.findViewById(R.id.ItemText);
			(text != null ? text : last).getLocationInWindow(end);
		}
		return end;
	}

	// A selected entry flies to the end of the unselected grid and leaves the selected one.
	static class SelectAnimationRunnable implements Runnable {
		final ClassesActivity activity;
		final ImageView snapShot;
		final int[] start;
		final ChannelInfo item;
		final int position;

		SelectAnimationRunnable(ClassesActivity activity, ImageView snapShot, int[] start, ChannelInfo item, int position) {
			this.activity = activity;
			this.snapShot = snapShot;
			this.start = start;
			this.item = item;
			this.position = position;
		}

		/**
		 * The end point is read now, once the target grid holds the added entry, and the entry
		 * leaves the selected adapter after the flight has started.
		 */
		public void run() {
			int[] end = lastCellLocation(activity.unselectedGrid);
			startMoveAnimation(activity, snapShot, start, end, activity.unselectedGrid);
			activity.selectedAdapter.items.remove(item);
			activity.selectedAdapter.notifyDataSetChanged();
		}
	}

	// An unselected entry flies to the end of the selected grid and leaves the unselected one.
	static class UnselectAnimationRunnable implements Runnable {
		final ClassesActivity activity;
		final ImageView snapShot;
		final int[] start;
		final ChannelInfo item;
		final int position;

		UnselectAnimationRunnable(ClassesActivity activity, ImageView snapShot, int[] start, ChannelInfo item, int position) {
			this.activity = activity;
			this.snapShot = snapShot;
			this.start = start;
			this.item = item;
			this.position = position;
		}

		/**
		 * Same steps as SelectAnimationRunnable in the other direction: the end is read from the
		 * selected grid, then the entry leaves the unselected adapter.
		 */
		public void run() {
			int[] end = lastCellLocation(activity.selectedGrid);
			startMoveAnimation(activity, snapShot, start, end, activity.selectedGrid);
			activity.unselectedAdapter.items.remove(item);
			activity.unselectedAdapter.notifyDataSetChanged();
		}
	}
}
