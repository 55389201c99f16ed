/*
 * Shows recently shared pictures. Their file names are kept, in display order, in the share
 * directory's index file as a list separated by '#'. onPrepare rebuilds the inherited items from
 * that index, and onIntentResult simply reruns it and refreshes the grid. onSend deletes the
 * selected files and rewrites the index with the names left.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.view.LoadLocalFilesTask;
import com.talsatec.mtll.activity.view.LocalGalleryActivity;
import com.talsatec.mtll.activity.view.LocalImageItem;
import com.talsatec.mtll.util.ActivityHelper;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;

import java.io.File;

public class LatelyShareActivity extends LocalGalleryActivity {

	@Override
	public final void onPrepare() {

		items.clear();

		dataHelper = new ActivityHelper(this);

		String s = FileUtils.readString(PathUtils
				.getIndexPath(PathUtils.SHARE_DIR));
		// An empty index gives an empty list. For example, "gif_a.gif#local_b.png" gives two items
		// if both files exist.
		if (s.length() != 0) {
			String[] words = s.split("#");
			for (int i = 0; i < words.length; i++) {

				File file = new File(PathUtils.SHARE_DIR + words[i]);

				if (words[i].startsWith("local_") || words[i].startsWith("chat_")
						|| words[i].startsWith("gif_") || words[i].startsWith("effects_")
						|| words[i].startsWith("mtr_")) {
					// A listed name whose file is gone is skipped; it stays in the index until
					// onSend rewrites it.
					if (file.exists()) {
						LocalImageItem item = new LocalImageItem(this);
						item.path = file.getAbsolutePath();
						items.add(item);
					}

				} else {
					// Names without a known prefix have their file deleted from the share
					// directory.
					file.delete();
				}
			}
		}
	}

	@Override
	public final void onIntentResult(Intent intent) {
		onPrepare();
		refreshGrid();
		System.gc();
	}

	@Override
	public final void onSend() {
		boolean action = false;

		// 创建字符串，及时同步历史记录文件内容
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < items.size(); i++) {
			LocalImageItem item = (LocalImageItem) items.get(i);

			String path = item.path;
			String fileName = FileUtils.getFileName(path);
			if (item.selected) {
				File file = new File(path);
				file.delete();
				items.remove(i);
				i--;
				action = true;
			} else {
				// Names of unselected items are collected in list order, each followed by '#'. For
				// example, "a#b#" is trimmed below to "a#b".
				builder.append(fileName).append("#");
			}

		}

		if (action) {
			adapter.notifyDataSetChanged();

			if (items.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			}

			String tmp = builder.toString();
			// If every item was deleted, the builder is empty and the index is written empty, so
			// the next onPrepare lists nothing.
			if (tmp.endsWith("#")) {
				builder.setLength(builder.length() - 1);
			}

			// The index is rewritten only when something was deleted, so it always matches the
			// list just shown.
			FileUtils.writeBytes(builder.toString().getBytes(),
					PathUtils.getIndexPath(PathUtils.SHARE_DIR));

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.initViews();
		editIcon.setBackgroundResource(R.drawable.btn_icon_recent_normal);
		emptyView.setBackgroundResource(R.drawable.tips_icon_empty);
		index = 1;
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
