/*
 * Shows one template per page in a swipeable pager, with previous, next, edit and save buttons,
 * and draws each page's image for a search text. setPageData stores the keyword and start page,
 * drops cached page views and starts PageLoadTask. A page's image path comes from its map in
 * activity.getMap, or, when none is stored, from renderTemplate, which renders by format and is
 * given this fragment's handler. onImageLoaded and showImage then decode the file, size the
 * content with showBitmap and record "key_image_path" and "key_text". Page views are inflated
 * lazily and kept per position in viewCache.
 */
package com.talsatec.mtll.activity.view.adt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.MainADTActivity;
import com.talsatec.mtll.activity.view.TuLiaoViewPager;
import com.talsatec.mtll.data.model.TemplateItem;
import com.talsatec.mtll.render.TemplateRenderer;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;
import java.util.Map;

public class TuliaoSlideBlendFragment extends Fragment{
    MainADTActivity activity;

    TuLiaoViewPager pager;
    /**
     * Supplies the TemplateItem for a page position through getItem.
     */
    public SlideDataSource dataSource;
    ImageView previewImage;

    Button prevButton;
    Button nextButton;
    Button editButton;
    private Button saveButton;

    SlideListener listener;

    String keyword;

    /**
     * The page the fragment works on; set by setPageData and read by onActivityResult.
     */
    public int currentPosition = 0;


    /**
     * Maps a page position to its inflated item view; cleared by setPageData so new data gets
     * fresh views.
     */
    private SparseArray viewCache = new SparseArray();

    /**
     * One listener shared by the edit button and every page image.
     */
    private View.OnClickListener retryClickListener =new RetryClickListener(this);
    public TuliaoSlideBlendFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity=(MainADTActivity)getActivity();
        View view = inflater.inflate(R.layout.fragment_tuliao_detail, container, false);
        pager=(TuLiaoViewPager)view.findViewById(R.id.tuliao_detail_template_pager);
        pager.swipeListener = new SwipeListener(this);
        pager.setOnPageChangeListener(new SlidePageChangeListener(this,(byte)0));
        dataSource=new SlideDataSource(this,(byte)0);
        previewImage=(ImageView)view.findViewById(R.id.tuliao_detail_preview_image);
        prevButton=(Button)view.findViewById(R.id.tuliao_detail_prev_button);
        prevButton.setOnClickListener(new PrevClickListener(this));
        nextButton=(Button)view.findViewById(R.id.tuliao_detail_next_button);
        nextButton.setOnClickListener(new NextClickListener(this));
        editButton=(Button)view.findViewById(R.id.tuliao_detail_edit_button);
        editButton.setOnClickListener(retryClickListener);
        saveButton=(Button)view.findViewById(R.id.tuliao_detail_save_button);
        saveButton.setOnClickListener(new SaveClickListener(this));
        view.setOnClickListener(new BlendRootClickListener(this));
        return view;
    }


    private View getItemView(int index){
        // A position seen for the first time gets a new view inflated without a parent; later
        // calls return that same view.
        if (viewCache.indexOfKey(index) < 0){
            View view= LayoutInflater.from(activity).inflate(R.layout.activity_tuliao_item_slide,null);
            view.findViewById(R.id.tuliao_item_slide_image).setOnClickListener(retryClickListener);
            viewCache.put(index,view);
        }
        return (View) viewCache.get(index);
    }

    // File name under which the stored image of the template is shared
    static String buildShareName(TuliaoSlideBlendFragment fragment, TemplateItem item, Map map) {
        // Keeps the stored file name when it starts with "local_" or the format's prefix ("chat_"
        // for 0, "effects_" for 1); otherwise it rebuilds the name from template id, variant and
        // the hash of key_text, which must be in the map. Any other format gives an empty name.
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
        return fileName;
    }

    // Renders the template at the position with the given text, returns "" for unknown formats
    static String renderTemplate(TuliaoSlideBlendFragment fragment, String text, int position) {
        TemplateItem item = fragment.dataSource.getItem(position);
        // The renderer receives the text, the item's variant, this fragment's handler and the page
        // position.
        return item.getFormat() == 0 ? TemplateRenderer.renderChat(fragment.activity, item.getTemplateId(), text, item.getVariant(), fragment.handler, position)
                : item.getFormat() == 1 ? TemplateRenderer.renderEffects(fragment.activity, item.getTemplateId(), text, item.getVariant(), fragment.handler, position) : "";
    }

    // Shows the rendered image of the page, or an error image when it can not be decoded
    static void onImageLoaded(TuliaoSlideBlendFragment fragment, int position, String imagePath) {
        View itemView = fragment.getItemView(position);
        TemplateItem itemData = fragment.dataSource.getItem(position);
        Map map = fragment.activity.getMap(position);
        // Progress is hidden and the content and image are shown before the path is checked, so a
        // failure still takes the page out of its loading state.
        itemView.findViewById(R.id.tuliao_item_progress).setVisibility(View.GONE);
        itemView.findViewById(R.id.tuliao_item_slide_content).setVisibility(View.VISIBLE);
        ImageView slideImage = (ImageView) itemView.findViewById(R.id.tuliao_item_slide_image);
        slideImage.setVisibility(View.VISIBLE);
        if (imagePath != null && imagePath.length() != 0) {
            Bitmap bitmap = BitmapUtils.decodeFile(imagePath);
            if (bitmap == null) {
                // The undecodable file is deleted and the path is not stored, so a later
                // getImagePath for a page without a stored path renders again.
                new File(imagePath).delete();
                Toast.makeText(fragment.activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
                slideImage.setBackgroundResource(2130838117);
            } else {
                showBitmap(bitmap, itemData, itemView, imagePath);
                // Only a decoded image records its path; the text already in the map wins,
                // otherwise the fragment keyword is recorded.
                map.put("key_image_path", imagePath);
                String text;
                if (map.containsKey("key_text")) {
                    text = (String) map.get("key_text");
                } else {
                    text = fragment.keyword;
                }
                map.put("key_text", text);
            }
        } else {
            Toast.makeText(fragment.activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
            slideImage.setBackgroundResource(2130838117);
        }
    }

    // Returns the stored image path of the page, rendering the template when none is stored yet
    static String getImagePath(TuliaoSlideBlendFragment fragment, int position) {
        Map map = fragment.activity.getMap(position);
        String imagePath;
        // A stored path is returned without checking the file; only a missing entry triggers
        // rendering, with key_text or, failing that, the keyword.
        if (map.containsKey("key_image_path")) {
            imagePath = (String) map.get("key_image_path");
        } else {
            String text;
            if (map.containsKey("key_text")) {
                text = (String) map.get("key_text");
            } else {
                text = fragment.keyword;
            }
            // The rendered path is not stored here; onImageLoaded and showImage record it once the
            // image decodes.
            imagePath = renderTemplate(fragment, text, position);
        }
        return imagePath;
    }


    public final void setPageData(int pageNum,String keyword)
    {
        // Views are dropped before the load task runs, so pages for the old keyword are not
        // reused.
        this.keyword = keyword;
        this.viewCache.clear();
        this.currentPosition = pageNum;
        if (pager != null)
        {
            pager.removeAllViews();
        }
        new PageLoadTask(this, (byte) 0).execute(new Boolean[0]);
    }

    public final void setListener(SlideListener listener)
    {
        this.listener = listener;
    }

    public final void showImage(String maskStr,String bitImagePath,int position) {
        View itemView = getItemView(position);
        TemplateItem itemData = this.dataSource.getItem(position);
        Map map = this.activity.getMap(position);
        // Progress is hidden in every case, including the failures below, but unlike onImageLoaded
        // the content container is left as it is.
        itemView.findViewById(R.id.tuliao_item_progress).setVisibility(View.GONE);

        ImageView slideImage = (ImageView)itemView.findViewById(R.id.tuliao_item_slide_image);
        slideImage.setVisibility(View.VISIBLE);
        // A null path, an empty path and an undecodable file each end with a toast; only the last
        // deletes the file, and none of them updates the map.
        if (bitImagePath == null)
            Toast.makeText(activity, "存储卡已拔出，图片接收错误.", Toast.LENGTH_SHORT).show();
        else {
            if (bitImagePath.length() == 0) {
                Toast.makeText(activity, R.string.ADT_load_template_result_from_weixin_server, Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap bitMapImage = BitmapUtils.decodeFile(bitImagePath);
            if (bitMapImage == null) {
                File imageFile = new File(bitImagePath);
                imageFile.delete();
                //load error
                Toast.makeText(activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
                return;
            }
            //加载成功
            showBitmap(bitMapImage, itemData, itemView, bitImagePath);

            map.put("key_image_path", bitImagePath);
            // The text used for this image replaces any stored text, unlike onImageLoaded, which
            // keeps an existing one.
            map.put("key_text", maskStr);
        }
    }

    static void showBitmap(Bitmap bitmap, TemplateItem item, View itemView, String imagePath)
    {
        RelativeLayout container = (RelativeLayout)itemView.findViewById(R.id.tuliao_item_slide_container);
        LinearLayout content = (LinearLayout)itemView.findViewById(R.id.tuliao_item_slide_content);
        ImageView imageView = (ImageView)itemView.findViewById(R.id.tuliao_item_slide_image);
        int height;
        if (item.getFormat() == 0)
        {
            // Format 0 is fitted by FileUtils.getScaledSize to at most 70% of the container width,
            // such as 700 for a 1000-pixel container, and the existing layout params are changed
            // in place.
            int[] size = FileUtils.getScaledSize(imagePath, (float)(0.7D * container.getWidth()));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)content.getLayoutParams();
            layoutParams.width = size[0];
            layoutParams.height = size[1];
            layoutParams.addRule(13, -1);
            imageView.setBackgroundDrawable(null);
            imageView.setImageBitmap(bitmap);
        }
        else if (item.getFormat() == 1)
        {
            // Format 1 fills the container width, with the height scaled to keep the aspect ratio:
            // a 400x300 bitmap in an 800-wide container gets 300 * 800 / 400 = 600. Multiplying
            // first keeps integer precision. Other formats leave the views untouched.
            height = bitmap.getHeight() * container.getWidth() / bitmap.getWidth();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(container.getWidth(), height);
            layoutParams.addRule(13, -1);
            content.setLayoutParams(layoutParams);
            imageView.setBackgroundDrawable(null);
            imageView.setImageBitmap(bitmap);
        }
    }


    /**
     * Passed to the renderer through renderTemplate.
     */
    Handler handler=new SlideHandler(this);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fetched before the request code is checked, so it inflates the current page's view if
        // that view is not cached yet.
        View itemView=getItemView(currentPosition);

        switch (requestCode){
            case 23:
                // Request 23 proceeds only with RESULT_OK and returned data.
                if (resultCode != Activity.RESULT_OK || data == null)
                    break;
                String repalceText=data.getStringExtra("repalceText");
                ProgressBar progressBar=(ProgressBar)itemView.findViewById(R.id.tuliao_item_progress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                // The text from the "repalceText" extra and the current position, as a string, are
                // handed to the task while the progress bar restarts from 0.
                new ReplaceTextTask(this,(byte)0).execute(repalceText,String.valueOf(currentPosition));
                break;
        }
    }
}
