/*
 * Shows the templates found for a search text as a paged grid, six per page, with indicator dots,
 * a preview image and an optional share button. search stores the text in defaultText, clears the
 * activity's listCache and mapCache, resets the pager and starts TemplateLoadTask. Each position's
 * state is a map from activity.getMap holding "key_image_path" and "key_text": loadItemImage fills
 * it while requesting a thumbnail, and shareTemplate reads it to copy and share the image.
 * getPageCount and scrollToItem both assume six items per page.
 */
package com.talsatec.mtll.activity.view.adt;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.MainADTActivity;
import com.talsatec.mtll.data.model.TemplateItem;
import com.talsatec.mtll.util.ActivityHelper;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.ImageRequest;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TuliaoListFragment extends Fragment{


    MainADTActivity activity;

    ViewPager pager;
    TuliaoPageAdapter pageAdapter;
    LinearLayout dotContainer;

    TuliaoListener listener;

    ImageView previewImage;

    private ImageView shareButton;

    LinearLayout.LayoutParams indicatorParams;
    LinearLayout indicatorLayout;

    String defaultText;


    public TuliaoListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity=(MainADTActivity)getActivity();
        // Created here, so loadItemImage, which uses it, can only run after the view exists.
        imageLoader=new ActivityHelper(activity);
        View view = inflater.inflate(R.layout.fragment_tuliao_list, container, false);
        previewImage=(ImageView)view.findViewById(R.id.tuliao_list_preview_image);
        previewImage.setOnClickListener(new PreviewClickListener(this));
        dotContainer=(LinearLayout)view.findViewById(R.id.tuliao_list_indicator_container);
        pager=(ViewPager)view.findViewById(R.id.tuliao_list_content);
        pager.setOnPageChangeListener(new PageChangeListener(this));
        pageAdapter=new TuliaoPageAdapter(this,(byte)0);
        indicatorLayout=(LinearLayout)view.findViewById(R.id.tuliao_list_indicator);


        // One params object is shared by every dot, giving each a 10 px margin on both sides.
        indicatorParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        indicatorParams.leftMargin=10;
        indicatorParams.rightMargin=10;

        shareButton=(ImageView)view.findViewById(R.id.tuliao_list_share);
        shareButton.setOnClickListener(new AvatarClickListener(this));

        // The button is made visible only when preferences allow sharing; otherwise it keeps the
        // visibility set by the layout.
        if(activity.appPreferences.isShareEnabled()){
            shareButton.setVisibility(View.VISIBLE);
        }
        view.setOnClickListener(new DownloadBroadcastReceiver(this));
        return view;
    }

    // Loads the thumbnail of the template at the position into the given view and remembers its path and text
    static void loadItemImage(TuliaoListFragment fragment, int position, View view) {
        Map map = fragment.activity.getMap(position);
        String imagePath;
        String url;
        // A stored path is reused as is, with an empty url.
        if (map.containsKey("key_image_path")) {
            imagePath = (String) map.get("key_image_path");
            url = "";
        } else {
            String text;
            // The text falls back to defaultText, the current search text.
            if (map.containsKey("key_text")) {
                text = (String) map.get("key_text");
            } else {
                text = fragment.defaultText;
            }
            TemplateItem item = (TemplateItem) fragment.activity.listCache.get(position);
            // Format 0 uses the chat naming and url helpers and format 1 the effects ones; both
            // names take text.hashCode(), so a different text for the same template and variant
            // normally gives a different cache file. Other formats get an empty path and url.
            if (item.getFormat() == 0) {
                imagePath = PathUtils.getCachePath(PathUtils.getChatFileName(item.getTemplateId(), item.getVariant(), text.hashCode()));
                int templateId = item.getTemplateId();
                item.getVariant();
                url = PathUtils.getChatImageUrl(fragment.activity, templateId, text);
            } else if (item.getFormat() == 1) {
                imagePath = PathUtils.getCachePath(PathUtils.getEffectsFileName(item.getTemplateId(), item.getVariant(), text.hashCode()));
                int templateId = item.getTemplateId();
                item.getVariant();
                url = PathUtils.getEffectsImageUrl(fragment.activity, templateId, text);
            } else {
                url = "";
                imagePath = "";
            }
        }
        ImageRequest request = new ImageRequest(fragment.imageLoader);
        // The thumbnail is requested at 100 by 100 and cached to the file path.
        request.width = 100;
        request.height = 100;
        request.filePath = imagePath;
        request.url = url;
        request.cacheToFile = true;
        request.callback = new ThumbnailLoadCallback(fragment, view);
        fragment.imageLoader.load(request, 6);
        // Storing the path lets later calls for this position reuse it instead of building a new
        // name, and lets shareTemplate find the file.
        map.put("key_image_path", request.filePath);
        String text;
        // An existing text is kept, otherwise defaultText is recorded, so the stored text matches
        // the one the path was built from.
        if (map.containsKey("key_text")) {
            text = (String) map.get("key_text");
        } else {
            text = fragment.defaultText;
        }
        map.put("key_text", text);
    }

    // Notifies the listener about the chosen template and records the browse statistics
    static void onTemplateClicked(TuliaoListFragment fragment, TemplateItem item) {
        // Without a listener there is no hand-off, but the statistics are still sent.
        if (fragment.listener != null) {
            fragment.listener.onTemplateSelected(item.getPosition(), fragment.defaultText);
        }
        // Template id and format are sent as strings under the same keys to both statistics calls.
        Map map = new HashMap<>();
        map.put("tem_id", String.valueOf(item.getTemplateId()));
        map.put("format", String.valueOf(item.getFormat()));
        com.umeng.a.a.a(fragment.activity, "count_browse", map);
        Properties properties = new Properties();
        properties.put("tem_id", String.valueOf(item.getTemplateId()));
        properties.put("format", String.valueOf(item.getFormat()));
        StatService.trackCustomKVEvent(fragment.activity, "count_browse", properties);
    }

    // Copies the template image to the share directory and shares it
    static void shareTemplate(TuliaoListFragment fragment, TemplateItem item) {
        Map map = fragment.activity.getMap(item.getPosition());
        String imagePath = (String) map.get("key_image_path");
        String shareDir = PathUtils.getSharePath();
        // Checks run in order: a missing share directory, then an empty stored path, then a
        // missing file; each stops with a toast before anything is copied.
        if (shareDir != null && shareDir.length() != 0) {
            if (imagePath != null && imagePath.length() > 0) {
                if (!new File(imagePath).exists()) {
                    Toast.makeText(fragment.activity, "\u56fe\u7247\u8bfb\u53d6\u9519\u8bef!", Toast.LENGTH_SHORT).show();
                } else {
                    FileUtils.copyFile(imagePath, shareDir);
                    // The share name is taken from the stored path and kept when it starts with
                    // "local_" or the format's own prefix; otherwise it is rebuilt from template
                    // id, variant and the hash of key_text, which must then be present in the map.
                    // Formats other than 0 and 1 get an empty name.
                    String fileName = FileUtils.getFileName((String) map.get("key_image_path"));
                    if (item.getFormat() == 0) {
                        if (!fileName.startsWith("local_") && !fileName.startsWith("chat_")) {
                            int templateId = item.getTemplateId();
                            int variant = item.getVariant();
                            fileName = PathUtils.getChatFileName(templateId, variant, ((String) map.get("key_text")).hashCode());
                        }
                    } else if (item.getFormat() == 1) {
                        if (!fileName.startsWith("local_") && !fileName.startsWith("effects_")) {
                            int templateId = item.getTemplateId();
                            int variant = item.getVariant();
                            fileName = PathUtils.getEffectsFileName(templateId, variant, ((String) map.get("key_text")).hashCode());
                        }
                    } else {
                        fileName = "";
                    }
                    fragment.activity.shareImage(shareDir, fileName, item.getTemplateId(), item.getFormat());
                    Map eventMap = new HashMap<>();
                    eventMap.put("tem_id", String.valueOf(item.getTemplateId()));
                    eventMap.put("format", String.valueOf(item.getFormat()));
                    com.umeng.a.a.a(fragment.activity, "count_share", eventMap);
                    Properties properties = new Properties();
                    properties.put("tem_id", String.valueOf(item.getTemplateId()));
                    properties.put("format", String.valueOf(item.getFormat()));
                    StatService.trackCustomKVEvent(fragment.activity, "count_share", properties);
                    com.umeng.a.a.a(fragment.activity, "sharepath_im_search");
                }
            } else {
                Toast.makeText(fragment.activity, "\u56fe\u7247\u8bfb\u53d6\u9519\u8bef!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(fragment.activity,
                    "\u5b58\u50a8\u5361\u5df2\u62d4\u51fa\uff0c\u56fe\u7247\u8bfb\u53d6\u9519\u8bef!", Toast.LENGTH_SHORT).show();
        }
    }

    // Rebuilds the page indicator dots, the first one marked as selected
    static void initIndicators(TuliaoListFragment fragment) {
        // Old dots are removed so repeated calls do not stack them; the count follows
        // getPageCount, so 13 templates give 3 dots.
        fragment.indicatorLayout.removeAllViews();
        for (int i = 0; i < fragment.getPageCount(); i++) {
            ImageView dot = new ImageView(fragment.activity);
            dot.setLayoutParams(fragment.indicatorParams);
            if (i == 0) {
                dot.setBackgroundResource(2130837512);
            } else {
                dot.setBackgroundResource(2130837513);
            }
            fragment.indicatorLayout.addView(dot);
        }
    }

    public final void scrollToItem(int position)
    {
        // position is zero-based and the page is ceil((position + 1) / 6) - 1: position 5 gives
        // 6/6 = 1 and page 0, while position 6 gives ceil(7/6) = 2 and page 1.
        float f = (position + 1) / 6.0F;
        int i = (int)Math.ceil(f);
       this.pager.setCurrentItem(i - 1);
        // The follow-up runnable is posted 200 ms later, after the page change has been requested.
        new Handler().postDelayed(new ScrollRunnable(this), 200L);
    }


    public final void setListener(TuliaoListener listener) {
        this.listener=listener;
    }

    public final void search(String text)
    {
        // The text is kept even when the view does not exist yet; the null checks below let search
        // run before onCreateView.
        this.defaultText = text;
        if (this.activity != null)
        {
            this.activity.listCache.clear();
            this.activity.mapCache.clear();
        }
        if (this.pager != null)
        {
            this.pager.removeAllViews();
            // Detaching the adapter drops the old pages before the new results are loaded.
            this.pager.setAdapter(null);
        }
        if (this.previewImage != null) {
            this.previewImage.setVisibility(View.GONE);
        }
        if (this.dotContainer != null) {
            this.dotContainer.setVisibility(View.VISIBLE);
        }
        new TemplateLoadTask(this, (byte) 0).execute(new Boolean[0]);
    }

    final int getPageCount()
    {
        // Float division rounded up: 0 templates give 0 pages, 6 give 1 and 7 give 2.
        float f = this.activity.listCache.size();
        return (int)Math.ceil(f / 6.0F);
    }

    private Handler handler=new Handler();
    private long delayMillis = 300L;

    /**
     * Thumbnail loader, set in onCreateView.
     */
    ActivityHelper imageLoader;


}
