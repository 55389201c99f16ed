/*
 * Shows an effects template's preview image with optional user text, toggles it as a favourite,
 * and reports its use. It overrides hooks of TemplateInfoActivity, and onCreate reads the Intent,
 * builds the views and starts TemplateInfoLoadTask and TemplateInfoPreloadTask. Title text comes
 * over HTTP, and text is rendered through TemplateCacheLoader's effects loader. imagePath is the
 * shared state: getCaption fills it once, onPairResult and onPathChanged replace it, and
 * onSelected, onSave and getFileKey read it. Unlike the chat screen, it checks that the file
 * exists on reset and sizes the preview from the decoded bitmap.
 */
package com.talsatec.mtll.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.view.TemplateInfoActivity;
import com.talsatec.mtll.activity.view.TemplateInfoLoadTask;
import com.talsatec.mtll.activity.view.TemplateInfoPreloadTask;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.loader.TemplateCacheLoader;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;

import java.io.File;

/**
 * 发图详情，特效，预览图文界面
 * 
 */
public class TemplateInfoEffectsActivity extends TemplateInfoActivity{
    
    @Override
    public final String getTitleText() {
        // The title text comes from a GET request to the fixed jpg path with the template id
        // appended.
        return HttpHelper.request("http://f.picchat.example/temext/jpg/" + templateId, "GET", null);
    }
    
    @Override
    public final String getFilteredText(String text) {
        return TemplateCacheLoader.loadEffectsImage(this, templateId, text, inputMax, handler);
    }
    
    @Override
    public final void onPairResult(String input, String path) {
        progressBar.setVisibility(View.GONE);
        previewImage.setVisibility(View.VISIBLE);
        
        // Only a non-empty path replaces text, its hash and imagePath. A null path and an empty
        // path show different messages.
        if(path==null) {
            Toast.makeText(this, "存储卡已拔出，图片接收错误.", Toast.LENGTH_SHORT).show();
        } else if (path.length() == 0) {
            Toast.makeText(this, 2131230782, Toast.LENGTH_SHORT).show();
        } else {
            text = input;
            textHashCode = text.hashCode();
            imagePath = path;
            onSelected(imagePath);
            updateFavoriteIcon();
        }
    }
    
    @Override
    public final String getCaption() {
        /*
         * 存在两种情况：有文字、无文字
         */
        if (imagePath != null && imagePath.length() > 0)
            return imagePath;
        
        // imagePath is computed only while it is empty. With text, the rendered effects image is
        // used. Without text, the plain image is used from its local path if present, otherwise it
        // is downloaded there; if the download fails, imagePath stays unset. A null local path
        // makes the method return null.
        if (text != null)
            imagePath = TemplateCacheLoader.loadEffectsImage(this, templateId, text, inputMax, handler);
        else {
            /* 没有文字的时候，显示原图 */
            String path = PathUtils.getEffectsImagePath(templateId, inputMax);
            if (path == null || new File(path).exists()) {
                imagePath = path;
            } else {
                String key = PathUtils.getEffectsImageUrl(templateId);
                if (FileUtils.download(key, path, handler))
                    imagePath = path;
            }
        }
        
        return imagePath;
    }

    @Override
    public final void onPathChanged(String path) {
        if(path != null && path.length() != 0) {
            imagePath = path;
            onSelected(imagePath);
            updateFavoriteIcon();
        }
    }
    
    @Override
    public final void onReset() {
        progressBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        previewImage.setVisibility(View.VISIBLE);
        
        // A path counts only if its file still exists. A missing file shows the same failure toast
        // and background as an empty path.
        if(imagePath != null && imagePath.length() != 0) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                onSelected(imagePath);
                updateFavoriteIcon();
            } else {
                Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
                previewImage.setBackgroundResource(2130838050);
            }
        } else {
            Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
            previewImage.setBackgroundResource(2130838050);
        }
    }
    
    @Override
    public final void onSelected(String path) {
        // A file that cannot be decoded shows the failure toast and background, and the layout is
        // left unchanged.
        Bitmap bm = BitmapUtils.decodeFile(path);
        if (bm == null) {
            Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
            previewImage.setBackgroundResource(2130838050);
            return;
        }
        // The box takes the full content width and keeps the image's aspect ratio; for example, a
        // 480 by 320 bitmap in a 720-wide layout gets height 320 * 720 / 480 = 480.
        int height = bm.getHeight();
        
        // 按内容区宽度等比缩放
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(contentLayout.getWidth(), height * contentLayout.getWidth() / bm.getWidth());
        
        loadingLayout.setLayoutParams(params);
        previewImage.setBackgroundDrawable(null);
        previewImage.setImageBitmap(bm);
    }
    
    @Override
    public final void onSave() {
        // Toggles the favourite. An existing favourite file is deleted and recorded as 2 in
        // extras; otherwise imagePath is copied there and recorded as 1.
        String filePath = PathUtils.getFavoritePath(getFileKey());
        File saveFile = new File(filePath);
        if( saveFile.exists()) {
            saveFile.delete();
            extras.put(filePath, "2");
            favoriteButton.setBackgroundResource(2130837808);
            Toast.makeText(this, 2131230757, Toast.LENGTH_SHORT).show();
        } else {
            FileUtils.copyFile(imagePath, filePath);
            extras.put(filePath, "1");
            favoriteButton.setBackgroundResource(2130837809);
            Toast.makeText(this, 2131230758, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public final void onEffect() {
        // Reported with type 1. The chat screen reports 0.
        com.talsatec.mtll.util.AdStats.report( this, String.valueOf(templateId), "1");
    }
    
    @Override
    public final String getFileKey() {
        // Names that already start with local_ or effects_ are kept. Otherwise a rendered image is
        // keyed by template, input limit and text hash, and a plain one by template and limit; for
        // example, template 12 with limit 20 gives effects_12_20_jpg.
        String path = FileUtils.getFileName(imagePath);
        
        if(path.startsWith("local_")) {
            // 本地文件名保持不变
        } else if (path.startsWith("effects_")) {
            // 已带前缀的文件名保持不变
        } else if (text != null) {
            path = PathUtils.getEffectsFileName(templateId, inputMax, textHashCode);
        } else {
            path = "effects_" + templateId + "_" + inputMax + "_jpg";
        }
        
        return path;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        readIntentData();
        initViews();
        new TemplateInfoLoadTask(this).execute();
        new TemplateInfoPreloadTask(this).execute();
    }
    
    protected void onPause() {
        super.onPause();
        com.tencent.stat.StatService.onPause(this);
        com.umeng.a.a.a(this);
    }

    protected void onResume() {
        // On every resume, the global send or pick mode chooses between the share button and the
        // preview button, before super.onResume runs.
        if(ActivityStack.isSendMode() || ActivityStack.isPickMode()) {
            shareButton.setVisibility(View.VISIBLE);
            findViewById(R.id.previewButton).setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.GONE);
            findViewById(R.id.previewButton).setVisibility(View.VISIBLE);
        }
        super.onResume();
        com.tencent.stat.StatService.onResume(this);
        com.umeng.a.a.b(this);
    }
}
