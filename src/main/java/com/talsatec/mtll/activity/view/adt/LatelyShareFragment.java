/*
 * Lists recently shared images in a ViewPager of grid pages, six items per page, with one
 * indicator dot per page, and lets the user select, delete, browse or share them. The item list
 * comes from a '#'-separated index file in the share directory; reload clears the list and the
 * pager, then starts a LoadTask. Each item's checked flag holds the selection, and every change
 * reports a (total, checked) pair to the selection listener. browse and share copy the chosen file
 * to a work path and read templateId, variant and index back out of its name. The static helpers
 * take the fragment as an argument so the listener classes of the package can call them.
 */
package com.talsatec.mtll.activity.view.adt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.DealMainActivity;
import com.talsatec.mtll.activity.MainADTActivity;
import com.talsatec.mtll.util.ActivityHelper;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LatelyShareFragment extends Fragment {
    
    ViewPager viewPager;
    ImageView indicatorView;
    PageAdapter pageAdapter;
    MainADTActivity activity;
    ActivityHelper helper;
    /**
     * Holds ShareItem objects in index-file order; each item's checked flag is the only record of
     * the selection.
     */
    List items = new ArrayList();
    private ImageView shareButton;
    boolean allSelected = false;
    private Handler handler = new Handler();
    private long delayMillis = 300;
    /**
     * These four fields are overwritten by each browse or share call with values parsed from the
     * chosen file name, and are then passed to the listener, the activity and the analytics
     * events.
     */
    int templateId = 0;
    int format = 0;
    int variant = 0;
    int index = 0;
    LinearLayout dotsContainer;
    LinearLayout.LayoutParams dotParams;
    BrowseListener browseListener;
    
    SelectionListener selectionListener;
    
    /**
     * Flips the item's checked flag and its checkbox background, then recounts every item, so the
     * listener always receives the full count. For example, with 8 items of which 3 are checked,
     * checking one more reports (8, 4).
     */
    static void toggleChecked(LatelyShareFragment fragment, View view, ShareItem shareItem)
    {
        ImageView checkBox = (ImageView) view.findViewById(R.id.share_checkbox);
        if (shareItem.checked)
        {
            checkBox.setBackgroundResource(2130837515);
            shareItem.checked = false;
        }
        else
        {
            checkBox.setBackgroundResource(2130837514);
            shareItem.checked = true;
        }
        int checkCount = 0;
        for (int i = 0; i < fragment.items.size(); i++)
        {
            if (((ShareItem) fragment.items.get(i)).checked)
            {
                checkCount++;
            }
        }
        if (fragment.selectionListener != null)
        {
            fragment.selectionListener.onSelectionChanged(fragment.items.size(), checkCount);
        }
    }
    
    static void browse(LatelyShareFragment fragment, ShareItem shareItem)
    {
        // The file is first copied to an image path named after it, and every later step works on
        // that copy rather than on the original.
        String fileName = FileUtils.getFileName(shareItem.path);
        String workPath = PathUtils.createImagePath(fileName);
        FileUtils.copyFile(shareItem.path, workPath);
        String ids = "";
        if (fileName.startsWith("chat_"))
        {
            // For example, the name "chat_12_3_5_jpg" gives ids "12_3_5", and the parsing below
            // yields templateId 12, variant 3 and index 5.
            ids = fileName.replace("chat_", "").replace("_jpg", "");
            fragment.format = 0;
        }
        else if (fileName.startsWith("effects_"))
        {
            ids = fileName.replace("effects_", "").replace("_jpg", "");
            fragment.format = 1;
        }
        // the file name carries templateId_variant_index
        try
        {
            String[] parts = ids.split("_");
            // Missing parts become 0. A part that is not a number throws, which ends parsing, and
            // the fields not yet assigned keep their earlier values.
            fragment.templateId = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
            fragment.variant = parts.length >= 2 ? Integer.parseInt(parts[1]) : 0;
            fragment.index = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
        }
        catch (Exception e)
        {
        }
        // Without a browse listener nothing is opened, not even for local_ files.
        if (fragment.browseListener != null)
        {
            // A local_ image opens DealMainActivity with the copied path under request code 3, and
            // the result goes back to the activity. Names with gif_ or mtr_ prefixes match neither
            // branch and are not opened.
            if (fileName.startsWith("local_"))
            {
                Intent intent = new Intent(fragment.activity, DealMainActivity.class);
                intent.putExtra("image_path", workPath);
                intent.putExtra("is_from_adt", true);
                fragment.activity.startActivityForResult(intent, 3);
            }
            else if (fileName.startsWith("chat_") || fileName.startsWith("effects_"))
            {
                // After the listener is told, the browse is counted twice, once by each analytics
                // call, both keyed by tem_id and format.
                fragment.browseListener.onBrowse(workPath, fragment.templateId, fragment.format, fragment.variant, fragment.index);
                Map map = new HashMap();
                map.put("tem_id", String.valueOf(fragment.templateId));
                map.put("format", String.valueOf(fragment.format));
                com.umeng.a.a.a(fragment.activity, "count_browse", map);
                Properties properties = new Properties();
                properties.put("tem_id", String.valueOf(fragment.templateId));
                properties.put("format", String.valueOf(fragment.format));
                StatService.trackCustomKVEvent(fragment.activity, "count_browse", properties);
            }
        }
    }
    
    /**
     * Touches only the grid cells that currently exist as ViewPager children, and leaves the
     * items' checked flags alone. true hides the checkboxes and false shows them; both reset the
     * checkbox background.
     */
    private void updateCheckboxes(boolean deselectAll)
    {
        for (int pageIndex = 0; viewPager != null && pageIndex < viewPager.getChildCount(); pageIndex++)
        {
            GridView gridView = (GridView) viewPager.getChildAt(pageIndex);
            for (int cellIndex = 0; cellIndex < gridView.getChildCount(); cellIndex++)
            {
                ImageView checkBox = (ImageView) (gridView.getChildAt(cellIndex)).findViewById(R.id.share_checkbox);
                if (deselectAll)
                {
                    checkBox.setVisibility(View.INVISIBLE);
                }
                else
                {
                    checkBox.setVisibility(View.VISIBLE);
                }
                checkBox.setBackgroundResource(2130837515);
            }
        }
    }
    
    /**
     * Parses the name the same way as browse, but first resets the four fields to 0, so parts that
     * are absent or fail to parse are shared as 0.
     */
    static void share(LatelyShareFragment fragment, ShareItem shareItem)
    {
        String fileName = FileUtils.getFileName(shareItem.path);
        String workPath = PathUtils.createImagePath(fileName);
        FileUtils.copyFile(shareItem.path, workPath);
        String ids = "";
        fragment.format = 0;
        fragment.templateId = 0;
        fragment.variant = 0;
        fragment.index = 0;
        if (fileName.startsWith("chat_"))
        {
            ids = fileName.replace("chat_", "").replace("_jpg", "");
            fragment.format = 0;
        }
        else if (fileName.startsWith("effects_"))
        {
            ids = fileName.replace("effects_", "").replace("_jpg", "");
            fragment.format = 1;
        }
        // the file name carries templateId_variant_index
        try
        {
            String[] parts = ids.split("_");
            fragment.templateId = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
            fragment.variant = parts.length >= 2 ? Integer.parseInt(parts[1]) : 0;
            fragment.index = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
        }
        catch (Exception e)
        {
        }
        String outputPath = PathUtils.getSharePath();
        // A null or empty share path produces the storage-card toast, and a missing work file
        // produces the read-error toast. Only when both exist is the copy handed to the activity's
        // shareImage.
        if (outputPath != null && outputPath.length() != 0)
        {
            if (workPath != null && workPath.length() > 0)
            {
                if (!new File(workPath).exists())
                {
                    Toast.makeText(fragment.activity, "图片读取错误!", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    FileUtils.copyFile(workPath, outputPath);
                    String shareName = FileUtils.getFileName(workPath);
                    // A name that already carries the prefix for its format, or local_, is shared
                    // as is; otherwise a name is rebuilt from the parsed ids.
                    if (fragment.format == 0)
                    {
                        if (!shareName.startsWith("local_") && !shareName.startsWith("chat_"))
                        {
                            shareName = PathUtils.getChatFileName(fragment.templateId, fragment.variant, fragment.index);
                        }
                    }
                    else if (fragment.format == 1)
                    {
                        if (!shareName.startsWith("local_") && !shareName.startsWith("effects_"))
                        {
                            shareName = PathUtils.getEffectsFileName(fragment.templateId, fragment.variant, fragment.index);
                        }
                    }
                    else
                    {
                        shareName = "";
                    }
                    fragment.activity.shareImage(outputPath, shareName, fragment.templateId, fragment.format);
                    Map map = new HashMap();
                    map.put("tem_id", String.valueOf(fragment.templateId));
                    map.put("format", String.valueOf(fragment.format));
                    com.umeng.a.a.a(fragment.activity, "count_share", map);
                    Properties properties = new Properties();
                    properties.put("tem_id", String.valueOf(fragment.templateId));
                    properties.put("format", String.valueOf(fragment.format));
                    StatService.trackCustomKVEvent(fragment.activity, "count_share", properties);
                    com.umeng.a.a.a(fragment.activity, "sharepath_im_latelyshare");
                }
            }
            else
            {
                Toast.makeText(fragment.activity, "图片读取错误!", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(fragment.activity, "存储卡已拔出，图片读取错误!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rounds up at six items per page: 13 items give ceil(2.17) = 3 pages, and an empty list gives
     * 0.
     */
    final int getPageCount() {
        return (int) Math.ceil(items.size() / 6F);
    }
    
    /**
     * Static so the package's listener classes can set the flag; the return value is always true.
     */
    static boolean setAllSelected(LatelyShareFragment fragment) {
        fragment.allSelected = true;
        return true;
    }
    
    /**
     * Rebuilds the dots from scratch, one per page, giving the first dot one background and every
     * other dot another.
     */
    static void updateDots(LatelyShareFragment fragment) {
        fragment.dotsContainer.removeAllViews();
        for (int i = 0; i < fragment.getPageCount(); i++) {
            ImageView dot = new ImageView(fragment.activity);
            dot.setLayoutParams(fragment.dotParams);
            if (i == 0) {
                dot.setBackgroundResource(2130837512);
            } else {
                dot.setBackgroundResource(2130837513);
            }
            fragment.dotsContainer.addView(dot);
        }
    }

    /**
     * The pages and the adapter are detached before the items are reloaded, so no grid is left
     * showing items from the list that was just emptied.
     */
    public final void reload() {
        items.clear();
        
        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager.setAdapter(null);
        }
        
        new LoadTask(this).execute(new Boolean[0]);
        
    }
    
    public final void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public final void setBrowseListener(BrowseListener listener) {
        browseListener = listener;
    }

    /**
     * Appends to items without clearing them, which reload does first. An empty index adds
     * nothing. Names with a known prefix become items only if the file exists. Files under any
     * other name are deleted, but the index file itself is not rewritten here.
     */
    public final void loadFiles() {
        
        String text = FileUtils.readString(PathUtils.getIndexPath(PathUtils.SHARE_DIR));
        if (text.length() != 0) {
            
            for (String fileName : text.split("#")) {
                File file = new File(PathUtils.SHARE_DIR + fileName);
                if (fileName.startsWith("local_") || fileName.startsWith("chat_") || fileName.startsWith("gif_")
                        || fileName.startsWith("effects_") || fileName.startsWith("mtr_")) {
                    if (file.exists()) {
                        ShareItem shareItem = new ShareItem(this, (byte) 0);
                        shareItem.path = file.getAbsolutePath();
                        items.add(shareItem);
                    }
                } else {
                    file.delete();
                }
            }
        }
    }
    
    /**
     * Clears every flag and hides the checkboxes, but does not notify the selection listener.
     */
    public final void deselectAll() {
        
        allSelected = false;
        
        for (int i = 0; i < items.size(); i++) {
            ((ShareItem) items.get(i)).checked = false;
        }
        updateCheckboxes(true);
    }
    
    public final void deleteSelected() {
        
        // Deletes each checked file and removes its item; i-- rechecks the element that shifts
        // into the freed slot. The unchecked names are joined into a new index: with items a, b, c
        // and only b checked, the index becomes "a#c".
        boolean removed = false;  
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            ShareItem shareItem = ((ShareItem) items.get(i));
            String path = shareItem.path;
            String filename = FileUtils.getFileName(path);
            if (shareItem.checked) {
                new File(path).delete();
                items.remove(i--);
                removed = true;
            } else {
                str.append(filename).append("#");
            }
        }
        
        if (removed) {
            // The trailing '#' is trimmed. If every item was removed, the index is written empty,
            // which loadFiles reads as no items.
            if (str.toString().endsWith("#")) {
                str.setLength(str.length() - 1);
            }
            FileUtils.writeBytes(str.toString().getBytes(), PathUtils.getIndexPath(PathUtils.SHARE_DIR));
        }
        
        // Nothing stays selected after a delete, so zero is reported before the list is rebuilt.
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(items.size(), 0);
        }
        reload();
    }
    
    /**
     * If every item is already checked, all are cleared. An empty list counts as all checked,
     * since 0 equals 0. Otherwise every item is checked, so 5 items with 2 checked become 5
     * checked and the report is (5, 5).
     */
    public final void toggleSelectAll() {
        int checkCount = 0;
        
        for (int i = 0; i < items.size(); i++) {
            ShareItem shareItem = ((ShareItem) items.get(i));
            if (shareItem.checked) {
                checkCount++;
            }
        }
        
        if (checkCount == items.size()) {
            for (int j = 0; j < items.size(); j++) {
                ((ShareItem) items.get(j)).checked = false;
            }
            updateCheckboxes(false);
            checkCount = 0;
        } else {
            
            for (int i = 0; i < items.size(); i++) {
                ((ShareItem) items.get(i)).checked = true;
            }
            
            for (int pageIndex = 0; viewPager != null && pageIndex < viewPager.getChildCount(); pageIndex++) {
                GridView gridView = ((GridView) viewPager.getChildAt(pageIndex));
                for (int cellIndex = 0; cellIndex < gridView.getChildCount(); cellIndex++) {
                    
                    ImageView checkBox = ((ImageView) (gridView.getChildAt(cellIndex)).findViewById(R.id.share_checkbox));
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setBackgroundResource(2130837514);
                }
            }
            
            checkCount = items.size();
        }
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(items.size(), checkCount);
        }
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		// The host activity must be a MainADTActivity, or this cast throws.
		this.activity = (MainADTActivity) getActivity();
        helper = new ActivityHelper(activity);
        
		View rootView = inflater.inflate(2130903041, parent, false);
		indicatorView = (ImageView) rootView.findViewById(R.id.home_info);
		viewPager = (ViewPager) rootView.findViewById(R.id.share_view_pager);
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
		
		// The adapter is created here but is not set on the pager in this method.
		pageAdapter = new PageAdapter(this, (byte) 0);
        
        dotsContainer = (LinearLayout) rootView.findViewById(R.id.dots_container);
        // -2 is WRAP_CONTENT for both width and height; each dot gets 10 pixels of margin on each
        // side.
        dotParams = new LinearLayout.LayoutParams(-2, -2);
        dotParams.leftMargin = 10;
        dotParams.rightMargin = 10;
        
        rootView.setOnClickListener(new ContainerClickListener(this));
        
        shareButton = (ImageView) rootView.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new ShareClickListener(this));
        
        // The button is made visible (0) only when the preference allows sharing; otherwise it
        // keeps the visibility set in the layout.
        if (activity.appPreferences.isShareEnabled()) {
            shareButton.setVisibility(0);
        }
		return rootView;
	}
    
}
