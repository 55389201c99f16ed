/*
 * Builds a gallery of the files in the favorite directory and keeps it in step with later changes.
 * onPrepare fills the inherited items list, newest file first, and deletes from disk any file
 * whose name lacks one of the known prefixes. onIntentResult applies a path-to-code map taken from
 * an intent's extras to the list. onSend deletes every selected item's file and drops the item.
 * Both of these refresh the adapter and show the empty view once nothing is left.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.view.LocalGalleryActivity;
import com.talsatec.mtll.activity.view.LocalImageItem;
import com.talsatec.mtll.activity.view.LoadLocalFilesTask;
import com.talsatec.mtll.util.ActivityHelper;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FavoritesActivity extends LocalGalleryActivity {

	@Override
	public final void onPrepare() {

		// Cleared first so that a repeated call rebuilds the list instead of appending duplicates.
		items.clear();

		dataHelper = new ActivityHelper(this);

		// The directory is created if missing, so listFiles on a first run sees an existing, empty
		// directory.
		File dir = new File(PathUtils.FAVORITE_DIR);
		if (!dir.exists())
			dir.mkdirs();

		File[] files = dir.listFiles();
		// listFiles returns null on an I/O error or when the path is not a directory; an empty
		// array makes the loops below run zero times.
		if (files == null)
			files = new File[0];

		// 按最后修改时间降序排序
		for (int i = 0; i < files.length - 1; i++) {
			// Each outer pass moves the oldest remaining file to the end. For example, times 5,9,7
			// become 9,5,7 and then 9,7,5 in the first pass, and the second pass swaps nothing.
			for (int j = 0; j < files.length - i - 1; j++) {
				if (files[j].lastModified() < files[j + 1].lastModified()) {
					File tmp = files[j];
					files[j] = files[j + 1];
					files[j + 1] = tmp;

				}
			}

		}

		for (int i = 0; i < files.length; i++) {
			String path = files[i].getAbsolutePath();
			String name = FileUtils.getFileName(path);

			// Only names starting with one of these five prefixes are listed; any other file in
			// the directory is deleted from disk, not merely hidden.
			if (name.startsWith("local_") || name.startsWith("chat_")
					|| name.startsWith("gif_") || name.startsWith("effects_")
					|| name.startsWith("mtr_")) {
				LocalImageItem item = new LocalImageItem(this);
				item.path = files[i].getAbsolutePath();
				items.add(item);
			} else {
				files[i].delete();
			}
		}
	}

	@Override
	public final void onIntentResult(Intent intent) {
		// Records whether the list changed, so the adapter is only notified when needed.
		boolean action = false;

		// Extras are copied into a map keyed by file path. A value that is not a string reads back
		// as null, so it matches neither code below.
		Map<String, String> map = new HashMap<String, String>();
		Bundle bundle = intent.getExtras();
		Set<String> keys = bundle.keySet();
		for (String k : keys) {
			map.put(k, bundle.getString(k));
		}

		for (String key : keys) {
			boolean contains = false;
			for (int i = 0; i < items.size(); i++) {
				// For a path already listed, the value "2" removes that entry; any other value
				// leaves it in place.
				if (((LocalImageItem) items.get(i)).path.equals(key)) {
					contains = true;
					if ("2".equals(map.get(key))) {
						items.remove(i);
						action = true;
						break;
					}
				}

			}
			// For a path not yet listed, the value "1" inserts it at the top to keep the
			// newest-first order, but only while the file exists.
			if (!contains) {
				if ("1".equals(map.get(key))) {
					// 文件存在才处理
					if (new File(key).exists()) {
						LocalImageItem item = new LocalImageItem(this);
						item.path = key;
						items.add(0, item);
						action = true;
					}
				}
			}
		}

		if (action) {
			adapter.notifyDataSetChanged();

			if (items.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		System.gc();
	}

	@Override
	public final void onSend() {
		boolean action = false;

		for (int i = 0; i < items.size(); i++) {
			LocalImageItem item = (LocalImageItem) items.get(i);
			if (item.selected) {
				String path = item.path;
				File file = new File(path);
				// The file itself is deleted, so removing a favorite here cannot be undone.
				file.delete();
				items.remove(i);
				// Stepping back after a removal makes the next pass check the item that moved into
				// slot i. For example, selected items at 2 and 3 are both removed.
				i--;
				action = true;
			}
		}

		if (action) {
			adapter.notifyDataSetChanged();
			if (items.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.initViews();
		editIcon.setBackgroundResource(R.drawable.btn_icon_favorites_normal);
		index = 2;
		new LoadLocalFilesTask(this).execute();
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
