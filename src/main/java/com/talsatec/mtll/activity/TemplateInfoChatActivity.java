/*
 * Shows a chat template's preview image with optional user text, toggles it as a favourite, and
 * reports its use. It overrides hooks of TemplateInfoActivity, and onCreate reads the Intent,
 * builds the views and starts TemplateInfoLoadTask and TemplateInfoPreloadTask. The hooks fetch
 * title text over HTTP, render text onto the template through TemplateCacheLoader, and resolve a
 * local image path. imagePath is the shared state: getCaption fills it once, onPairResult and
 * onPathChanged replace it, and onSelected, onSave and getFileKey read it.
 */
package com.talsatec.mtll.activity;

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
 * 发图详情，预览图文界面
 * 
 */
public class TemplateInfoChatActivity extends TemplateInfoActivity {
    
    @Override
    public final String getTitleText() {
        // The title text comes from a GET request to a fixed path with the template id appended.
        return HttpHelper.request("http://f.picchat.example/temext/" + templateId, "GET", null);
    }
    
    @Override
    public final String getFilteredText(String text) {
        // Renders text onto the chat template with the input limit inputMax and returns the
        // resulting path.
        return TemplateCacheLoader.loadChatImage(this, templateId, text, inputMax, handler);
    }
    
    @Override
    public final void onPairResult(String input, String path) {
        progressBar.setVisibility(View.GONE);
        previewImage.setVisibility(View.VISIBLE);
        
        // Only a non-empty path replaces text, its hash and imagePath. getFileKey later uses the
        // hash to name the favourite.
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
        
        // imagePath is computed only while it is empty. With text, the image rendered by
        // TemplateCacheLoader is used. Without text, the plain template image is used from its
        // local path if present, otherwise it is downloaded there; if the download fails,
        // imagePath stays unset.
        if (text != null)
            imagePath = TemplateCacheLoader.loadChatImage(this, templateId, text, inputMax, handler);
        else {
            /* 没有文字的时候，显示原图 */
            String path = PathUtils.getChatImagePath(templateId, inputMax);
            // A null local path is accepted as is, so the method then returns null.
            if (path == null || new File(path).exists()) {
                imagePath = path;
            } else {
                String key = PathUtils.getChatImageUrl(templateId);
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
        
        if(imagePath != null && imagePath.length() != 0) {
            onSelected(imagePath);
            updateFavoriteIcon();
        } else {
            Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
            previewImage.setBackgroundResource(2130838050);
        }
    }
    
    @Override
    public final void onSelected(String path) {
        // The image is scaled to fit 70 percent of the content width; for example, a
        // 600-pixel-wide content layout gives a 420 bound.
        int [] s = FileUtils.getScaledSize(path, (float) (contentLayout.getWidth() * 0.7));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadingLayout.getLayoutParams();
        params.width = s[0];
        params.height = s[1];
        previewImage.setBackgroundDrawable(null);
        previewImage.setImageBitmap(BitmapUtils.decodeFile(path));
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
        // Reported with type 0. The effects screen reports 1.
        com.talsatec.mtll.util.AdStats.report( this, String.valueOf(templateId), "0");
    }
    
    @Override
    public final String getFileKey() {
        // Names that already start with local_ or chat_ are kept. Otherwise a rendered image is
        // keyed by template, input limit and text hash, and a plain one by template and limit; for
        // example, template 12 with limit 20 gives chat_12_20_jpg.
        String path = FileUtils.getFileName(imagePath);
        
        if(path.startsWith("local_")) {
            // 本地文件名保持不变
        } else if (path.startsWith("chat_")) {
            // 已带前缀的文件名保持不变
        } else if (text != null) {
            path = PathUtils.getChatFileName(templateId, inputMax, textHashCode);
        } else {
            path = "chat_" + templateId + "_" + inputMax + "_jpg";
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
