/*
 * Previews a template image in a panel and lets the user share it, replace its text or replace the
 * picture. A share session starts through loadTemplate, which runs LoadTemplateTask; in edit mode
 * the session is tied to the list item at itemIndex, whose type map from MainActivity.getTypeMap
 * is shared with the activity and updated with the latest path and text. The fields templateId,
 * format, width, text and imagePath describe the current image, and hidePanel clears them. The
 * image path comes from the imagePath field, then the type map, then TemplateCacheLoader: format 0
 * uses its chat loader and format 1 its effects loader. Child-activity results, request 7 for new
 * text and request 8 for a new image, refresh the preview.
 */
package com.talsatec.mtll.activity.adt;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.common.ShareSource;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.loader.TemplateCacheLoader;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * the fragment for the template info
 */
public class TemplateInfoFragment extends SuperFragment {
    /**
     * action holds one of these two values, or -1 before the first load. It decides whether
     * hidePanel refreshes a list item or resets the share bar, and whether loaded images are
     * written back to the type map.
     */
    private final int actionEdit = 1;
    private final int actionShare = 2;

    private RelativeLayout imageContainer;
    private Button saveButton;
    private Button changeTextButton;

    /**
     * Package-private session state that other classes of this package can read and set; hidePanel
     * resets itemIndex, templateId, format and width to -1 and the strings to null.
     */
    int action = -1;
    int templateId;
    int format;
    int width;
    int itemIndex;
    String shareUrl;
    LinearLayout shareButtons;
    RelativeLayout panel;
    ProgressBar progressBar;
    MainActivity activity;
    ImageView imageView;
    private Button moreButton;
    Button replaceImageButton;
    Button qqButton;
    Button backButton;
    String imagePath;
    String text;
    String textInputType;

    int shareType;
    int shareFlag;

    View.OnClickListener shareClickListener = new ShareClickListener(this);

    View.OnClickListener saveClickListener = new SaveImageClickListener(this);

    /**
     * Passed as the handler to every TemplateCacheLoader call in this fragment.
     */
    Handler downloadHandler = new DownloadHandler(this);
    View.OnClickListener appShareClickListener = new AppShareClickListener(this);

    /**
     * Returns a file name for the shared image. If the current file's name already carries a
     * prefix matching the format ("local_" or "chat_" for format 0, "local_" or "effects_" for
     * format 1), that name is kept; otherwise PathUtils builds one from templateId, width and the
     * hash of the text. Any other format gives "". The text comes from key_text in the map,
     * falling back to the text field.
     */
    private String getShareText(Map typeMap) {
        String temp = FileUtils.getFileName(imagePath);
        String text;
        if (typeMap.containsKey("key_text")) {
            text = (String) typeMap.get("key_text");
        } else {
            text = this.text;
        }
        if (format == 0) {
            if (temp.startsWith("local_") || temp.startsWith("chat_")) {
                return temp;
            }
            return PathUtils.getChatFileName(templateId, width, text.hashCode());
        }
        if (format == 1) {
            if (temp.startsWith("local_") || temp.startsWith("effects_")) {
                return temp;
            }
            return PathUtils.getEffectsFileName(templateId, width, text.hashCode());
        }
        return "";
    }

    /**
     * Scales the bitmap by the smaller of the two container-to-bitmap ratios, so it fits inside
     * the container without distortion, then centres it. Example: a 600x400 container and a
     * 300x300 bitmap give ratios 2.0 and about 1.33, so the bitmap is drawn at 400x400. The
     * container must already be measured; a measured size of 0 gives a zero-sized image.
     */
    private void showBitmap(Bitmap bitmap) {
        float ratioWidth = (float) (imageContainer.getMeasuredWidth() * 1.0
                / bitmap.getWidth());
        float ratioHeight = (float) (imageContainer.getMeasuredHeight() * 1.0
                / bitmap.getHeight());
        float ratio = ratioWidth;
        if (ratioWidth > ratioHeight) {
            ratio = ratioHeight;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio));
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setLayoutParams(params);
        // Clears any background so that only the bitmap shows.
        imageView.setBackgroundDrawable(null);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Picks the path in this order: the imagePath field if it is non-empty, then key_image_path in
     * the item's type map, then a TemplateCacheLoader call. That call uses the map's key_text or
     * the text field, and the map's key_input_type or activity.typeCode. Returns "" when no branch
     * assigns a path, for example when the format is neither 0 nor 1.
     */
    final String getImagePath() {
        String imagePath = "";
        if (this.imagePath != null && this.imagePath.length() > 0) {
            imagePath = this.imagePath;
        } else {
            Map typeMap = activity.getTypeMap(itemIndex);
            if (typeMap.containsKey("key_image_path")) {
                imagePath = (String) typeMap.get("key_image_path");
            } else {
                String text;
                if (typeMap.containsKey("key_text")) {
                    text = (String) typeMap.get("key_text");
                } else {
                    text = this.text;
                }
                if (format == 0) {
                    imagePath = TemplateCacheLoader.loadChatImage(activity, templateId, text, width, downloadHandler,
                            typeMap.containsKey("key_input_type") ?
                                    (String) typeMap.get("key_input_type")
                                    : activity.typeCode);
                } else if (format == 1) {
                    imagePath = TemplateCacheLoader.loadEffectsImage(activity, templateId, text, width,
                            downloadHandler, typeMap.containsKey("key_input_type") ?
                                    (String) typeMap.get("key_input_type")
                                    : activity.typeCode);
                }
            }
        }
        return imagePath;
    }

    /**
     * creates the image of the current template for the given text.
     */
    private String downloadImage(String text) {
        String imagePath;
        // Unlike getImagePath, this ignores cached paths and the type map, always passes input
        // type "3" to the loader, and returns "" for formats other than 0 and 1.
        if (format == 0) {
            imagePath = TemplateCacheLoader.loadChatImage(activity, templateId, text, width, downloadHandler, "3");
        } else if (format == 1) {
            imagePath = TemplateCacheLoader.loadEffectsImage(activity, templateId, text, width, downloadHandler, "3");
        } else {
            imagePath = "";
        }
        return imagePath;
    }

    /**
     * copies the shown image to the share path, shares it and records the share event.
     */
    private void shareImage() {
        // Each check below shows its own toast and stops: no bitmap shown yet, no share path, an
        // empty imagePath, or a missing file.
        Map typeMap = activity.getTypeMap(itemIndex);
        // The drawable is cast to BitmapDrawable, which holds when the view was filled through
        // setImageBitmap, as showBitmap does.
        if (imageView.getDrawable() != null && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
            String sharePath = PathUtils.getSharePath();
            if (sharePath != null && sharePath.length() != 0) {
                if (imagePath != null && imagePath.length() > 0) {
                    if (!new File(imagePath).exists()) {
                        Toast.makeText(activity, "图片读取错误!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The copy runs before activity.share, so the file at sharePath exists
                        // when it is handed on.
                        FileUtils.copyFile(imagePath, sharePath);
                        String shareText = getShareText(typeMap);
                        activity.share(sharePath, shareText, (String) typeMap.get("key_text"), templateId,
                                shareType, shareUrl, shareFlag);
                        // The event name depends on the first ShareSource check that matches, and
                        // nothing is recorded if none match; every event carries tem_id and format
                        // as strings.
                        Properties properties = new Properties();
                        properties.put("tem_id", String.valueOf(templateId));
                        properties.put("format", String.valueOf(format));
                        if (ShareSource.isWeixin() || ShareSource.isWeixinTimeline()) {
                            EventTracker.onEvent(activity, "im_share_wx", properties);
                        } else if (ShareSource.isThird() || ShareSource.isThirdApp()) {
                            EventTracker.onEvent(activity, "im_share_thrid", properties);
                        } else if (ShareSource.isQq()) {
                            EventTracker.onEvent(activity, "im_share_qq", properties);
                        } else if (ShareSource.isBaihe()) {
                            EventTracker.onEvent(activity, "im_share_baihe", properties);
                        } else if (ShareSource.isSogou()) {
                            EventTracker.onEvent(activity, "im_share_sogou", properties);
                        } else if (ShareSource.isQzone()) {
                            EventTracker.onEvent(activity, "im_share_qzone", properties);
                        }
                    }
                } else {
                    Toast.makeText(activity, "图片读取错误!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "存储卡已拔出，图片读取错误!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, "图片正在加载中---", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the panel with an animation, tells the owning screen how the session ended, then
     * clears the session state.
     */
    final void hidePanel() {
        shareButtons.setVisibility(View.INVISIBLE);
        backButton.setBackgroundResource(R.drawable.selector_btn_home);
        panel.setVisibility(View.INVISIBLE);
        panel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.close_right));
        // This must run before itemIndex is reset to -1 below, because updateItem receives it.
        if (action == actionEdit) {
            activity.listFragment.updateItem(itemIndex);
        } else if (action == actionShare) {
            activity.shareFragment.resetBackgrounds();
        }
        itemIndex = -1;
        text = null;
        textInputType = null;
        imagePath = null;
        templateId = -1;
        format = -1;
        width = -1;
    }

    /**
     * adds a share button for each supported installed app.
     */
    private void showShareApps() {
        // Rebuilds the bar from scratch so repeated calls do not duplicate buttons; the top margin
        // of 10 is in pixels, and all buttons share one params object.
        shareButtons.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 10;
        for (PackageInfo info : (List<PackageInfo>) DensityUtil.getInstalledPackages(activity)) {
            int resId;
            // Only these three package names get a button, matched ignoring case, and every other
            // installed package is skipped. The drawable id doubles as the view id, so each
            // button's id is distinct, and all the buttons share appShareClickListener.
            if ("com.tencent.mm".equalsIgnoreCase(info.packageName)) {
                resId = R.drawable.btn_share_weixin;
            } else if ("com.qzone".equalsIgnoreCase(info.packageName)) {
                resId = R.drawable.btn_share_qzone;
            } else if ("com.sina.weibo".equalsIgnoreCase(info.packageName)) {
                resId = R.drawable.btn_share_weibo;
            } else {
                continue;
            }
            Button button = new Button(activity);
            button.setLayoutParams(params);
            button.setId(resId);
            button.setBackgroundResource(resId);
            button.setOnClickListener(appShareClickListener);
            shareButtons.addView(button);
        }
    }

    /**
     * shows the image of the current template once it is available.
     */
    private void showImage() {
        // Clears the previous bitmap before loading, so a failure leaves an empty preview rather
        // than the old image.
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(null);
        String path = getImagePath();
        if (path != null && path.length() != 0) {
            Bitmap bitmap = BitmapUtils.decodeFile(path);
            if (bitmap == null) {
                // An undecodable file is deleted before the error toast is shown.
                new File(path).delete();
                Toast.makeText(activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
            } else {
                showBitmap(bitmap);
                // In edit mode the path and text are written to the type map, so the next
                // getImagePath for this item returns key_image_path directly.
                if (action == actionEdit) {
                    Map typeMap = activity.getTypeMap(itemIndex);
                    typeMap.put("key_image_path", path);
                    String text;
                    if (typeMap.containsKey("key_text")) {
                        text = (String) typeMap.get("key_text");
                    } else {
                        text = this.text;
                    }
                    typeMap.put("key_text", text);
                }
            }
        } else {
            Toast.makeText(activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a share-mode session: stores the template parameters, resets shareFlag to 0, calls
     * AdStats.report with code "2", then runs LoadTemplateTask. The fields are set before the task
     * is built around this fragment.
     */
    public final void loadTemplate(String imagePath, int templateId, int format, int width, int shareType, String shareUrl) {
        action = actionShare;
        this.imagePath = imagePath;
        this.templateId = templateId;
        this.format = format;
        this.width = width;
        this.shareType = shareType;
        this.shareUrl = shareUrl;
        this.shareFlag = 0;
        AdStats.report(activity, templateId, format, "2", null);
        new LoadTemplateTask(this, (byte) 0).execute();
    }

    /**
     * Receives a finished image. A null path and an empty path each show their own error toast. A
     * decodable file becomes the current text and imagePath and is shown; in edit mode it is also
     * stored in the type map with key_input_type "0".
     */
    public final void onImageLoaded(String text, String path) {
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        if (path == null) {
            Toast.makeText(activity, "存储卡已拔出，图片接收错误.", Toast.LENGTH_SHORT).show();
        } else if (path.length() == 0) {
            Toast.makeText(activity, R.string.message_download_temp_error, Toast.LENGTH_SHORT).show();
        } else {
            Bitmap bitmap = BitmapUtils.decodeFile(path);
            if (bitmap == null) {
                new File(path).delete();
                Toast.makeText(activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
            } else {
                this.text = text;
                imagePath = path;
                showBitmap(bitmap);
                if (action == actionEdit) {
                    Map typeMap = activity.getTypeMap(itemIndex);
                    typeMap.put("key_image_path", path);
                    typeMap.put("key_text", text);
                    typeMap.put("key_input_type", "0");
                }
            }
        }
    }

    /**
     * Returns true when the panel was open and has now been closed, so the caller can treat the
     * event as handled.
     */
    public final boolean hideIfVisible() {
        if (panel.getVisibility() == View.VISIBLE) {
            hidePanel();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that carry no data are ignored.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            // Request 7 returns replacement text under the extra "repalceText"; the progress bar
            // is reset and ReplaceTextTask is started with that text.
            case 7:
                String replaceText = data.getStringExtra("repalceText");
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                new ReplaceTextTask(this, (byte) 0).execute(replaceText);
                break;
            case 8:
                // Request 8 returns a new image path. qqButton and replaceImageButton are detached
                // and given their changing backgrounds before the file is decoded.
                qqButton.setOnClickListener(null);
                qqButton.setBackgroundResource(R.drawable.btn_share_changing);
                replaceImageButton.setOnClickListener(null);
                replaceImageButton.setBackgroundResource(R.drawable.btn_save_changing);
                String imagePath = data.getStringExtra("result_path");
                if (imagePath != null && imagePath.length() != 0) {
                    Bitmap replacedBitmap = BitmapUtils.decodeFile(imagePath);
                    if (replacedBitmap == null) {
                        Toast.makeText(activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // On success the new path becomes current and, in edit mode, is stored in the
                    // item's type map.
                    this.imagePath = imagePath;
                    showBitmap(replacedBitmap);
                    if (action == actionEdit) {
                        Map typeMap = activity.getTypeMap(itemIndex);
                        typeMap.put("key_image_path", imagePath);
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pageName = "TemplateInfoFragment";
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        activity = (MainActivity) this.getActivity();
        View view = inflater.inflate(R.layout.mtr_fragment_template_info, container, false);
        panel = (RelativeLayout) view.findViewById(R.id.relative_panel);
        panel.setOnClickListener(new PanelClickListener(this));
        imageContainer = (RelativeLayout) view.findViewById(R.id.relative_image_container);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_preview);
        imageView = (ImageView) view.findViewById(R.id.image_preview);
        imageView.setOnClickListener(new ImageClickListener(this));
        saveButton = (Button) view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new SaveButtonClickListener(this));
        backButton = (Button) view.findViewById(R.id.button_back);
        backButton.setOnClickListener(new BackClickListener(this));
        shareButtons = (LinearLayout) view.findViewById(R.id.linear_share_buttons);
        changeTextButton = (Button) view.findViewById(R.id.button_easy_share);
        changeTextButton.setOnClickListener(new ChangeTextClickListener(this));
        qqButton = (Button) view.findViewById(R.id.button_qq_share);
        // These two buttons use the listener objects held in fields rather than new instances.
        qqButton.setOnClickListener(shareClickListener);
        replaceImageButton = (Button) view.findViewById(R.id.button_replace_image);
        replaceImageButton.setOnClickListener(saveClickListener);
        moreButton = (Button) view.findViewById(R.id.button_more_share);
        moreButton.setOnClickListener(new MoreShareClickListener(this));
        view.setOnClickListener(new InfoRootClickListener(this));
        return view;
    }
}
