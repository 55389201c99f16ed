/*
 * Favourites screen built on GalleryMtllActivity. load rebuilds items from the data cache,
 * deleting table rows whose image file is gone and deleting files in the favourites folder that
 * the cache does not list. del removes checked pictures from the cache, the disk and the list. The
 * base class runs load on a background task at start and calls refresh after returning from the
 * editor.
 */
package com.talsatec.mtll.activity.gallery;

import android.os.Bundle;
import android.view.View;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.data.DataCache;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.FileUtils;

import java.io.File;
import java.util.List;

public class FavoritesActivity extends GalleryMtllActivity {
	
	@Override
	public final void refresh() {
		load();// 先清理收藏表中无效的数据
		adapter.notifyDataSetChanged();//通知数据已经改变
		if (items.size() == 0)//如果没有图片
			emptyView.setVisibility(View.VISIBLE);//显示空提示
		System.gc();
	}
	
	@Override
	public final void load() {//去掉数据库中没有图片文件的数据，及目录中不在收藏表里的图片。
		// Cleared first, because refresh calls load again on an already filled list.
		items.clear();//清除装有图片对象的集合
		List<ImageItem> imgs = MTApplication.getDataCache().getImages();//获取收藏表的数据对象
		for (ImageItem imageItem : imgs) {
			if (!FileUtils.exists(imageItem.getPath())) {
				//图片文件不存在时，删除收藏表中的这条数据。
				DataCache dataCache = MTApplication.getDataCache();
				int id = imageItem.getId();
				// Deletes the row by its id in the favorites table, so a missing file drops
				// exactly that record and the item is not added to the list.
				dataCache.db.delete("favorites", " id=? ", new String[]{String.valueOf(id)});
			} else {
				items.add(imageItem);
			}
		}
		// listFiles returns null when this path is not an existing directory; then there is
		// nothing to delete.
		File myDir = new File(PathUtils.getFavoritePath(""));
		File[] files = myDir.listFiles();//从myDir这个路径下获取文件对象到数组中
		if (files == null)
			files = new File[0];
		for (File file : files) {//开始遍历文件
			// Runs after the table has been pruned; a file is deleted when the cache has no entry
			// for its absolute path.
			if (!MTApplication.getDataCache().contains(file.getAbsolutePath())) {
				//如果文件夹下有文件不在收藏表中，删除该文件。
				FileUtils.delete(file.getAbsolutePath());
			}
		}
	}
	
	@Override
	public void del() {
		boolean found = false;
		// The index steps back after each removal because later items shift down. For example,
		// with A and B checked at 0 and 1, removing A moves B to 0, and i-- makes the loop test 0
		// again.
		for (int i = 0; i < items.size(); i++) {
			ImageItem it = (ImageItem) items.get(i);
			if (it.checked) {
				// Each checked picture is removed from the cache before its file is deleted and it
				// leaves the list.
				MTApplication.getDataCache().remove(it.getPath());
				FileUtils.delete(it.getPath());
				items.remove(i);
				found = true;
				i--;
			}
		}
		if (found) {
			adapter.notifyDataSetChanged();
			if (items.size() == 0)
				emptyView.setVisibility(View.VISIBLE);
		}
		// Leaves edit mode and resets the toolbar whether or not anything was removed.
		done(null);
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Set after super.onCreate, which is where titleText is looked up.
		titleText.setText("我的收藏");
	}
	
}
