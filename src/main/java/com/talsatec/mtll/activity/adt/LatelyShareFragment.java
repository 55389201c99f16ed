/*
 * Shows previously shared images as pages in a ViewPager, with a row of page-indicator dots, lets
 * the user check items for deletion, and shares a chosen image again. loadItems reads a
 * '#'-separated index of file names into items, and reloadItems clears items and the pager before
 * starting a LoadItemsTask. The checked flag on each ShareItem is the selection state:
 * toggleItemChecked, toggleSelectAll, clearSelection and deleteSelected change it and report
 * counts to selectionListener. sendItem and shareItem parse template, style and variant ids from a
 * file name into fields that carry over between calls, then pass them to shareListener or to
 * activity.share.
 */
package com.talsatec.mtll.activity.adt;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LatelyShareFragment extends SuperFragment {
    boolean loaded = false;
    /**
     * Holds ShareItem objects in index-file order; every cast in this class assumes nothing else
     * is added.
     */
    List items = new ArrayList();
    ViewPager viewPager = null;
    PageIndicatorAdapter pageIndicatorAdapter = null;
    LinearLayout indicatorLayout = null;
    LinearLayout.LayoutParams indicatorParams = null;
    private ImageView adminButton;
    ImageView shareIcon = null;

    /**
     * These ids come from the last file name handled by sendItem or shareItem and persist between
     * calls, so a name that fails to parse reuses earlier values.
     */
    int templateId = 0;
    int formatType = 0;
    int styleId = 0;
    int variantId = 0;

    SelectionListener selectionListener = null;
    ShareListener shareListener = null;
    MainActivity activity;

    /**
     * Flips item.checked and the matching check image in the given cell view, then recounts
     * checked items over the whole list, so the listener gets the total and the selected count,
     * for example 8 and 3.
     */
    void toggleItemChecked(View view, ShareItem item) {
        ImageView checkView = (ImageView) view.findViewById(R.id.imageview_checked);
        if (item.checked) {
            checkView.setBackgroundResource(R.drawable.checkbox_unselected);
            item.checked = false;
        } else {
            checkView.setBackgroundResource(R.drawable.checkbox_selected);
            item.checked = true;
        }

        int selectedCount = 0;
        for (int i = 0; i < items.size(); i++) {
            if (((ShareItem) items.get(i)).checked)
                selectedCount++;
        }

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(items.size(), selectedCount);
        }
    }

    /**
     * Copies the image to a new image path, derives ids from its file name and forwards the copy
     * to shareListener without calling the activity. The prefix picks formatType and shareType:
     * chat_ gives 0 and 10, effects_ gives 1 and 11, mtr_ gives 3 and 13, and any other prefix
     * gives shareType 0 and leaves formatType as it was.
     */
    void sendItem(ShareItem item) {
        String fileName = FileUtils.getFileName(item.path);
        String newPath = PathUtils.createImagePath(fileName);
        FileUtils.copyFile(item.path, newPath);

        String idPart = "";
        int shareType;
        if (fileName.startsWith("chat_")) {
            // For example chat_12_3_1_jpg becomes 12_3_1.
            idPart = fileName.replace("chat_", "").replace("_jpg", "");
            formatType = 0;
            shareType = 10;
        } else if (fileName.startsWith("effects_")) {
            idPart = fileName.replace("effects_", "").replace("_jpg", "");
            formatType = 1;
            shareType = 11;
        } else if (fileName.startsWith("mtr_")) {
            idPart = fileName.replace("mtr_", "").replace("_jpg", "");
            formatType = 3;
            shareType = 13;
        } else {
            shareType = 0;
        }

        try {
            // 12_3_1 gives templateId 12, styleId 3 and variantId 1, and fewer parts set the
            // missing ids to 0. With an unknown prefix idPart is empty, split yields one empty
            // string and parseInt throws, so no id changes. A failure partway through keeps the
            // ids already assigned before it.
            String[] ids = idPart.split("_");
            templateId = ids.length > 0 ? Integer.parseInt(ids[0]) : 0;
            styleId = ids.length >= 2 ? Integer.parseInt(ids[1]) : 0;
            variantId = ids.length >= 3 ? Integer.parseInt(ids[2]) : 0;
        } catch (Exception e) {
            // file name without numeric ids, keep the previous values
        }

        if (shareListener != null) {
            shareListener.onShare(newPath, templateId, formatType, styleId, shareType, "");
        }
    }

    /**
     * Walks only the pages and grid cells that currently exist and resets each check image to
     * unselected; passing true makes the check images invisible and false makes them visible.
     */
    private void setCheckboxesVisible(boolean visible) {
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            // Assumes every pager child is a GridView whose cells contain imageview_checked.
            GridView grid = (GridView) viewPager.getChildAt(i);
            for (int j = 0; j < grid.getChildCount(); j++) {
                View view = grid.getChildAt(j);
                ImageView checkView = (ImageView) view.findViewById(R.id.imageview_checked);
                if (visible == true) {
                    checkView.setVisibility(View.INVISIBLE);
                } else {
                    checkView.setVisibility(View.VISIBLE);
                }
                checkView.setBackgroundResource(R.drawable.checkbox_unselected);
            }
        }
    }

    /**
     * chat_ sets formatType to 0 and effects_ sets 1. Other prefixes leave formatType and the id
     * fields as an earlier call set them.
     */
    void shareItem(ShareItem item) {
        // Unlike sendItem, this also copies the new image to the share path and hands it to
        // activity.share instead of shareListener.
        String fileName = FileUtils.getFileName(item.path);
        String imagePath = PathUtils.createImagePath(fileName);
        FileUtils.copyFile(item.path, imagePath);

        String idPart = "";
        if (fileName.startsWith("chat_")) {
            idPart = fileName.replace("chat_", "").replace("_jpg", "");
            formatType = 0;
        } else if (fileName.startsWith("effects_")) {
            idPart = fileName.replace("effects_", "").replace("_jpg", "");
            formatType = 1;
        }

        try {
            String[] ids = idPart.split("_");
            templateId = ids.length > 0 ? Integer.parseInt(ids[0]) : 0;
            styleId = ids.length >= 2 ? Integer.parseInt(ids[1]) : 0;
            variantId = ids.length >= 3 ? Integer.parseInt(ids[2]) : 0;
        } catch (Exception e) {
            // file name without numeric ids, keep the previous values
        }

        // A null or empty share path, an empty image path or a missing copied file each stops the
        // share with a toast, after the ids have already been updated.
        String sharePath = PathUtils.getSharePath();
        if (sharePath == null || sharePath.length() == 0) {
            Toast.makeText(activity, "存储卡已拔出，图片读取错误!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (imagePath == null || imagePath.length() == 0) {
            Toast.makeText(activity, "图片读取错误!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (new File(imagePath).exists() == false) {
            Toast.makeText(activity, "图片读取错误!", Toast.LENGTH_SHORT).show();
            return;
        }

        // A file name that is local_ or has the prefix matching formatType is passed on unchanged;
        // otherwise PathUtils rebuilds it from the ids, and a formatType other than 0 or 1 sends
        // an empty name.
        FileUtils.copyFile(imagePath, sharePath);
        String shareName = FileUtils.getFileName(imagePath);
        if (formatType == 0) {
            if (!shareName.startsWith("local_") && !shareName.startsWith("chat_")) {
                shareName = PathUtils.getChatFileName(templateId, styleId, variantId);
            }
        } else if (formatType == 1) {
            if (!shareName.startsWith("local_") && !shareName.startsWith("effects_")) {
                shareName = PathUtils.getEffectsFileName(templateId, styleId, variantId);
            }
        } else {
            shareName = "";
        }

        activity.share(sharePath, shareName, "", templateId, formatType, "", 0);

        // Sends one tracking event with tem_id and format; the first ShareState check that matches
        // picks the event name, and if none matches no event is sent.
        Properties properties = new Properties();
        properties.put("tem_id", templateId);
        properties.put("format", formatType);
        if (ShareState.isWeixinApp() || ShareState.isWeixinPlugin()) {
            EventTracker.onEvent(activity, "im_share_wx", properties);
        } else if (ShareState.isThirdApp() || ShareState.isThirdPlugin()) {
            EventTracker.onEvent(activity, "im_share_thrid", properties);
        } else if (ShareState.isQq()) {
            EventTracker.onEvent(activity, "im_share_qq", properties);
        } else if (ShareState.isBaihe()) {
            EventTracker.onEvent(activity, "im_share_baihe", properties);
        } else if (ShareState.isSogou()) {
            EventTracker.onEvent(activity, "im_share_sogou", properties);
        } else if (ShareState.isQzone()) {
            EventTracker.onEvent(activity, "im_share_qzone", properties);
        }
    }

    /**
     * Rounds up so a partial page counts: 13 items at 6 per page give ceil(2.17) = 3 pages, and an
     * empty list gives 0. This needs activity, which onCreateView sets.
     */
    final int getPageCount() {
        return (int) Math.ceil(items.size() / (float) activity.itemsPerPage);
    }

    /**
     * Rebuilds one dot per page with the shared margins; the first dot gets a different background
     * from the rest, and no items means no dots.
     */
    void updateIndicators() {
        indicatorLayout.removeAllViews();
        for (int i = 0; i < getPageCount(); i++) {
            ImageView dot = new ImageView(activity);
            dot.setLayoutParams(indicatorParams);
            if (i == 0) {
                dot.setBackgroundResource(2130837590);
            } else {
                dot.setBackgroundResource(2130837591);
            }
            indicatorLayout.addView(dot);
        }
    }

    /**
     * Empties items and detaches the pager's views and adapter before the task runs, so the old
     * list is not shown in the meantime.
     */
    public final void reloadItems() {
        items.clear();

        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager.setAdapter(null);
        }

        LoadItemsTask loadItemsTask = new LoadItemsTask(this);
        loadItemsTask.execute();
    }

    public final void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public final void setShareListener(ShareListener listener) {
        this.shareListener = listener;
    }

    /**
     * Adds a ShareItem with an absolute path for each indexed name that has a known prefix and
     * whose file exists. It does not clear items itself; reloadItems is the method here that
     * clears it.
     */
    public final void loadItems() {
        final String HISTORY_DIR = PathUtils.SHARE_DIR;

        String imagePathTxt = FileUtils.readString(PathUtils.getIndexPath(PathUtils.SHARE_DIR));
        // An empty index adds nothing; the string from readString must not be null.
        if (imagePathTxt.length() != 0) {
            String imagePaths[] = imagePathTxt.split("#");
            for (int i = 0; i < imagePaths.length; i++) {
                File file = new File(HISTORY_DIR + imagePaths[i]);
                String fileName = imagePaths[i];

                // Names without one of the five accepted prefixes are deleted from disk and
                // skipped, but the index file is not rewritten here.
                if (fileName.startsWith("local_") == false &&
                    fileName.startsWith("chat_") == false &&
                    fileName.startsWith("gif_") == false &&
                    fileName.startsWith("effects_") == false &&
                    fileName.startsWith("mtr_") == false) {
                    // unknown file name prefix, remove the file
                    file.delete();
                    continue;
                }

                // Listed files that no longer exist are skipped without removing them from the
                // index.
                if (file.exists() == false)
                    continue;

                ShareItem shareItem = new ShareItem(this);
                shareItem.path = file.getAbsolutePath();
                items.add(shareItem);
            }
        }
    }

    /**
     * Unchecks every item and calls setCheckboxesVisible(true), which hides the check images; no
     * listener is notified.
     */
    public final void clearSelection() {
        loaded = false;
        for (int i = 0; i < items.size(); i++) {
            ShareItem item = (ShareItem) items.get(i);
            item.checked = false;
        }
        setCheckboxesVisible(true);
    }

    /**
     * Deletes the file of each checked item, removes it from items and rewrites the index from the
     * names of the unchecked items. It then reports zero selected to the listener and reloads.
     */
    public final void deleteSelected() {
        boolean modified = false;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < items.size(); i++) {
            ShareItem item = (ShareItem) items.get(i);
            String key = FileUtils.getFileName(item.path);

            if (item.checked) {
                File file = new File(item.path);
                file.delete();
                // Stepping i back after remove keeps the element that shifted into slot i from
                // being skipped.
                items.remove(i);
                i--;
                modified = true;
            } else {
                // Kept names are joined as a#b#, and the trailing separator is trimmed to a#b
                // before writing.
                sb.append(key).append("#");
            }
        }

        // The index is rewritten only when something was deleted; if every item was deleted, it is
        // written empty.
        if (modified) {
            if (sb.toString().endsWith("#"))
                sb.setLength(sb.length() - 1);
            FileUtils.writeBytes(sb.toString().getBytes(), PathUtils.getIndexPath(PathUtils.SHARE_DIR));
        }

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(items.size(), 0);
        }

        reloadItems();
    }

    /**
     * If every item is already checked, which includes an empty list where 0 equals 0, all items
     * are unchecked and the check images are shown unselected. Otherwise all items are checked and
     * each existing cell shows a visible selected check.
     */
    public final void toggleSelectAll() {
        int selectedCount = 0;
        for (int i = 0; i < items.size(); i++) {
            ShareItem item = (ShareItem) items.get(i);
            if (item.checked)
                selectedCount++;
        }

        if (selectedCount == items.size()) {
            for (int i = 0; i < items.size(); i++) {
                ShareItem item = (ShareItem) items.get(i);
                item.checked = false;
            }

            setCheckboxesVisible(false);
            selectedCount = 0;
        } else {
            for (int i = 0; i < items.size(); i++) {
                ShareItem item = (ShareItem) items.get(i);
                item.checked = true;
            }

            // The null test in the loop condition skips the cell update when no pager exists yet.
            for (int i = 0; viewPager != null && i < viewPager.getChildCount(); i++) {
                GridView grid = (GridView) viewPager.getChildAt(i);
                for (int j = 0; j < grid.getChildCount(); j++) {
                    View view = grid.getChildAt(j);
                    ImageView checkView = (ImageView) view.findViewById(R.id.imageview_checked);
                    checkView.setVisibility(View.VISIBLE);
                    checkView.setBackgroundResource(R.drawable.checkbox_selected);
                }
            }

            selectedCount = items.size();
        }

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(items.size(), selectedCount);
        }
    }

    /**
     * Binds views and listeners and sets activity, which getPageCount, updateIndicators and the
     * toasts in shareItem depend on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "LatelyShareFragment";
        this.activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.tab_fragment_lately_share, container, false);

        shareIcon = (ImageView) view.findViewById(R.id.imageview_share_icon);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(new PageChangeListener(this));

        pageIndicatorAdapter = new PageIndicatorAdapter(this);
        indicatorLayout = (LinearLayout) view.findViewById(R.id.layout_page_indicator);
        indicatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Gives 10 px on each side of every indicator dot.
        indicatorParams.leftMargin = 10;
        indicatorParams.rightMargin = 10;

        view.setOnClickListener(new RootClickListener(this));

        adminButton = (ImageView) view.findViewById(R.id.button_admin);
        adminButton.setOnClickListener(new AdminClickListener(this));

        // Only admin users get the button shown; for everyone else it keeps the visibility set in
        // the layout.
        if (MTApplication.getUserManager().isAdmin() == true) {
            adminButton.setVisibility(View.VISIBLE);
        }
        return view;
    }

}
