/*
 * Shows a rendered chat (format 0) or effects (format 1) template image and supports replacing its
 * text and sharing it. loadTemplate stores the template's ids and starts a PanelListener task. A
 * text change returns through onActivityResult request 10 and starts a PanelClickListener task.
 * showImage and showResult display the decoded file through displayBitmap. imagePath, text and the
 * ids are shared with buildShareFileName.
 */
package com.talsatec.mtll.activity.view.adt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import com.talsatec.mtll.render.TemplateRenderer;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;

public class TemplateInfoFragment extends Fragment{
	
    MainADTActivity activity;
    private Button saveButton;
    ImageView imageView;
    ProgressBar progressBar;
    String text;
    LinearLayout imageContainer;
    private RelativeLayout rootLayout;
    int format;
    private View.OnClickListener clickListener = new ActionClickListener(this);
    String imagePath;
    int templateId;
    int variant;
    int fallbackId;
	Handler handler = new ResultHandler(this);
    private Button shareButton;

    UpdateRowClickListener listener;
    
    /**
     * Relies on rootLayout already being laid out. Format 0 sizes the container to the file's
     * scaled size at 70% of the root width. Format 1 fills the root width and keeps the aspect
     * ratio: a 400x600 bitmap in a 720-wide root gets height 600*720/400 = 1080. Both center the
     * container; rule 13 is CENTER_IN_PARENT with -1 meaning true. Other formats display nothing.
     */
    private void displayBitmap(Bitmap bitmap, String path) {
        if (format == 0)
        {
            int[] imageSize = FileUtils.getScaledSize(path, (float)(rootLayout.getWidth() * 0.70));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageContainer.getLayoutParams();
            params.width = imageSize[0];
            params.height = imageSize[1];
            params.addRule(13, -1);
            imageView.setBackgroundDrawable(null);
            imageView.setImageBitmap(bitmap);
        }
        else if (format == 1)
        {
            int i = ((bitmap.getHeight() * rootLayout.getWidth()) / (bitmap.getWidth()));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rootLayout.getWidth(), i);
            params.addRule(13, -1);
            imageContainer.setLayoutParams(params);
            imageView.setBackgroundDrawable(null);
            imageView.setImageBitmap(bitmap);
        }
    }
    
    /**
     * A file that cannot be decoded is deleted, a toast is shown and a fallback background is set;
     * an empty or null path shows the same toast and background.
     */
    static void showImage(TemplateInfoFragment fragment, String path)
    {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.imageContainer.setVisibility(View.VISIBLE);
        fragment.imageView.setVisibility(View.VISIBLE);
        if (path != null && path.length() != 0)
        {
            Bitmap bitmap = BitmapUtils.decodeFile(path);
            if (bitmap == null)
            {
                (new File(path)).delete();
                Toast.makeText(fragment.activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
                fragment.imageView.setBackgroundResource(2130838117);
            }
            else
            {
                fragment.displayBitmap(bitmap, path);
            }
        }
        else
        {
            Toast.makeText(fragment.activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
            fragment.imageView.setBackgroundResource(2130838117);
        }
    }
    
    /**
     * Static so a background task can call it. It dispatches on format, passes the fragment's
     * handler to the renderer and returns "" for any other format.
     */
    static String renderTemplate(TemplateInfoFragment fragment, String text)
    {
        return fragment.format == 0 ? TemplateRenderer.renderChat(fragment.activity, fragment.templateId, text, fragment.variant, fragment.handler)
                : fragment.format == 1 ? TemplateRenderer.renderEffects(fragment.activity, fragment.templateId, text, fragment.variant, fragment.handler) : "";
    }
    
    /**
     * Keeps a name that already starts with local_ or the format's own prefix. Otherwise it
     * rebuilds the name, using the text's hash when there is text: "hi" hashes to 104*31 + 105 =
     * 3329. Any other format yields "".
     */
    static String buildShareFileName(TemplateInfoFragment fragment)
    {
        String fileName = FileUtils.getFileName(fragment.imagePath);
        // a replaced text is encoded in the name by its hash instead of the fallback id
        if (fragment.format == 0)
        {
            if (!fileName.startsWith("local_") && !fileName.startsWith("chat_"))
            {
                fileName = PathUtils.getChatFileName(fragment.templateId, fragment.variant,
                        fragment.text != null && fragment.text.length() != 0 ? fragment.text.hashCode() : fragment.fallbackId);
            }
        }
        else if (fragment.format == 1)
        {
            if (!fileName.startsWith("local_") && !fileName.startsWith("effects_"))
            {
                fileName = PathUtils.getEffectsFileName(fragment.templateId, fragment.variant,
                        fragment.text != null && fragment.text.length() != 0 ? fragment.text.hashCode() : fragment.fallbackId);
            }
        }
        else
        {
            fileName = "";
        }
        return fileName;
    }
    
    public final void setListener(UpdateRowClickListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * The five values are stored before the background task starts, so they are in place when it
     * runs.
     */
    public final void loadTemplate(String imagePath, int templateId, int format, int variant, int fallbackId)
    {
        this.imagePath = imagePath;
        this.templateId = templateId;
        this.format = format;
        this.variant = variant;
        this.fallbackId = fallbackId;
        PanelListener task = new PanelListener(this, (byte) 0);
        task.execute(new Boolean[0]);
    }
    
    /**
     * A null path shows the storage-card toast, and an empty path shows a string-resource toast.
     * imagePath and text change only after a successful decode, so buildShareFileName always names
     * the last image actually shown.
     */
    public final void showResult(String text, String path)
    {
        this.progressBar.setVisibility(View.GONE);
        this.imageView.setVisibility(View.VISIBLE);
        if (path == null)
        {
            Toast.makeText(this.activity, "存储卡已拔出，图片接收错误.", Toast.LENGTH_SHORT).show();
        }
        else if (path.length() == 0)
        {
            Toast.makeText(this.activity, 2131230782, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Bitmap bitmap = BitmapUtils.decodeFile(path);
            if (bitmap == null)
            {
                (new File(path)).delete();
                Toast.makeText(this.activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
            }
            else
            {
                this.displayBitmap(bitmap, path);
                this.imagePath = path;
                this.text = text;
            }
        }
    }
    	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request 10 is handled; a cancel or missing data leaves the current image untouched.
        // The extra key must match the sender's spelling, "repalceText", exactly.
        switch (requestCode)
        {
	        case 10:
	        {
	            if (resultCode == Activity.RESULT_CANCELED || data == null)
	            {
	                break;
	            }
	            String text = data.getStringExtra("repalceText");
	            // The progress bar is shown and reset to 0 before the render task runs; showImage
	            // or showResult hides it again.
	            this.progressBar.setVisibility(View.VISIBLE);
	            this.progressBar.setProgress(0);
	            (new PanelClickListener(this, (byte) 0)).execute(new String[] { text });
	            break;
	        }
        }
    }
    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		
		activity = (MainADTActivity) getActivity();

		View rootView = inflater.inflate(2130903044, parent, false);
		
		saveButton = (Button) rootView.findViewById(R.id.btn_template_share);
		// The save button and the image view share one ActionClickListener instance.
		saveButton.setOnClickListener(this.clickListener);
		
		imageView = (ImageView) rootView.findViewById(R.id.view_template_image);
		imageView.setOnClickListener(this.clickListener);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_template_info_loading);
		
		imageContainer = (LinearLayout) rootView.findViewById(R.id.layer_template_preview_image);
       
	    rootLayout = (RelativeLayout) rootView.findViewById(R.id.container_template_view);
		
	    rootView.setOnClickListener(new RootClickListener(this));
	    // The share button is looked up by a raw resource id and has its own
	    // TemplateShareClickListener.
	    shareButton = (Button) rootView.findViewById(2131165249);
	    shareButton.setOnClickListener(new TemplateShareClickListener(this));
		return rootView;
	}
    
}
