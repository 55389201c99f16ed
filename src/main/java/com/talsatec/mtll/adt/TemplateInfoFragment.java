/*
 * Shows one template picture in an animated panel and lets the user render it with another text,
 * render it with no text, go back to the first text, or share it. showTemplate (a list entry, by
 * index) or showLocalImage (a file on disk) fills the fragment's fields and starts
 * GetTemplateInfoTask. That task gets a picture path off the UI thread and hands it through
 * ImageLoader and TemplateImageLoadListener to onImageLoaded. onImageLoaded decodes and sizes the
 * picture and, using the shared fields downloading, prevTitle and lastPath, decides the title and
 * whether the clean or the restore button shows. The replace, clean and restore buttons all go
 * through render, which sets pendingName before it starts a new task; hide clears the picture and
 * resets the fields.
 */
package com.talsatec.mtll.adt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.loader.TemplateCacheLoader;

import java.io.File;
import java.util.Properties;

/**
 * Views are bound in onCreateView; until then the show methods only set fields, and a finished
 * task drops its result.
 */
public class TemplateInfoFragment extends SuperFragment{
	
	/**
	 * Taken from getActivity() in onCreateView; hide, share and the toasts use it, so they need
	 * the view to have been created.
	 */
	MainActivity activity;
	
	private View rootView;

	private LinearLayout container;		//显示的模板UI主体
	private RelativeLayout imageContainer;	// 显示的模板图片UI主体
	
	private TextView backButton;//标题栏后退按钮
	Button replaceButton;//替换图片按钮
	Button cleanButton;//清除图片
	private Button restoreButton;//恢复图片
	private Button sendButton;//发送按钮

	ProgressBar progressBar;
	ImageView imageView;
	
	TextView titleView;

	ImageLoader imageLoader;

	/**
	 * True when the picture being loaded or shown was rendered on request by replace or clean, and
	 * false for the first picture and after restore; onImageLoaded shows the restore button when
	 * true and the clean button when false.
	 */
	boolean downloading;
	
	/**
	 * Text that restore renders again; onImageLoaded sets it to the name of each picture loaded
	 * with downloading false.
	 */
	String prevTitle;
	/**
	 * Path of the last picture accepted with downloading false; title changes only when a new such
	 * picture has a different path. The task's onPreExecute turns null into an empty string.
	 */
	String lastPath;
	
	/**
	 * 模板的标题
	 */
	String title;

	/**
	 * 模板图片的本地路径
	 */
	String imagePath;
	
	/**
	 * 模板的ID
	 */
	int templateId;
	
	/**
	 * 模板的格式
	 */
	int format;
	
	/**
	 * 模板的style
	 */
	int styleId;
	
	/**
	 * 模板所在列表中的序号
	 */
	int index;
	
	/**
	 * Name the current picture was rendered with, set from the task's name in onImageLoaded; share
	 * falls back to it when shareName is empty.
	 */
	String sourceName;
	
	/**
	 * Text the next GetTemplateInfoTask renders with; the task copies it in its constructor, so it
	 * must be set before the task is created.
	 */
	String pendingName;
	/**
	 * Text chosen through replace, clean or restore (render sets it); share prefers it for the
	 * file name and passes it to the activity.
	 */
	String shareName;
	
	String shareText;
	
	/**
	 * Passed unchanged to the activity's share call, like shareText and shareFlag.
	 */
	int shareType;
	
	int shareFlag;
	
	/**
	 * Instance constants, not static; GetTemplateInfoTask reads MODE_FILE through the fragment
	 * reference. mode stays -1 until a show method runs, and in that state hide refreshes no other
	 * fragment.
	 */
	private final int MODE_LIST = 1;
	private final int MODE_FILE = 2;
	
	/**
	 * 工作模式： 1：列表    2：本地文件
	 */
	int mode = -1;
	
	/**
	 * 替换按钮的事件
	 */
	private View.OnClickListener replaceListener = new TemplateReplaceClickListener(this);
	
	/**
	 * 清除按钮的事件
	 */
	private View.OnClickListener cleanListener = new TemplateCleanClickListener(this);
	
	/**
	 * 恢复按钮的事件
	 */
	private View.OnClickListener restoreListener = new TemplateRestoreClickListener(this);
	
	/**
	 * Handler对象
	 */
	Handler handler = new TemplateInfoHandler(this);
	
	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay.
	 */
	public TemplateInfoFragment() {
	}

	/**
	 * Scales the bitmap to fit inside imageContainer while keeping its aspect ratio, by taking the
	 * smaller of the width and height ratios, and centers it. Example: a 600 by 800 container and
	 * a 300 by 200 bitmap give ratios 2.0 and 4.0, so the scale is 2.0 and the view is 600 by 400.
	 * It uses measured sizes, so before layout both are 0 and the view gets 0 by 0.
	 */
	final void fitBitmap(Bitmap b){
		//缩放图片        		
		float scale1 = (float) (imageContainer.getMeasuredWidth() * 1.0/ b.getWidth());
		float scale2 = (float) (imageContainer.getMeasuredHeight() * 1.0 / b.getHeight());
		float scale;
		scale = scale1 > scale2 ? scale2 : scale1;
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				(int) (b.getWidth() * scale),
				(int) (scale * b.getHeight()));
		// -1 is RelativeLayout.TRUE, which turns the centering rule on.
		p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		imageView.setLayoutParams(p);
		// Clears any background so only the fitted bitmap shows.
		imageView.setBackgroundDrawable(null);
		imageView.setImageBitmap(b);
	}

	/**
	 * 显示载入完成的图片，失败时提示
	 */
	static void showBitmap(TemplateInfoFragment fragment, Bitmap bitmap) {
		fragment.progressBar.setVisibility(View.GONE);
		fragment.imageView.setVisibility(View.VISIBLE);
		// The old image is dropped before the new one is fitted; on a null bitmap the view stays
		// empty and the title is left as it was.
		fragment.imageView.setImageBitmap(null);
		if (bitmap == null) {
			Toast.makeText(fragment.activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
		} else {
			fragment.fitBitmap(bitmap);
			fragment.titleView.setText(fragment.title != null ? fragment.title : "");
		}
	}

	/**
	 * 隐藏窗体
	 */
	final void hide() {
		// An exception at any step is caught and ignored, and the remaining steps are then
		// skipped.
		try{
			container.setVisibility(View.INVISIBLE);
			Animation anim = AnimationUtils.loadAnimation(activity, 
					ResourceHelper.getInstance(activity).getAnim("mtll_adt_template_info_zoom_out"));			
			container.startAnimation(anim);
			// List mode asks the list and its parent to refresh; file mode refreshes the
			// recent-shares fragment.
			if(mode == MODE_LIST){
				if(activity.tuliaoListFragment != null){
					activity.tuliaoListFragment.refreshAdapter();
				}
				if(activity.tuliaoFragment != null){
					activity.tuliaoFragment.refreshParent();
				}
			}else if(mode == MODE_FILE){
				activity.latelyShareFragment.refresh();
			}
			//清空资源
			final Drawable d = imageView.getDrawable();
			if (d != null) {
				d.setCallback(null);
				if(((BitmapDrawable) d).getBitmap() != null && !((BitmapDrawable) d).getBitmap().isRecycled()){
					((BitmapDrawable) d).getBitmap().recycle();
				}
			}
			imageView.setImageDrawable(null);
			imageView.setImageBitmap(null);
			
			// The buttons go back to what a first picture shows.
			cleanButton.setVisibility(View.VISIBLE);
			restoreButton.setVisibility(View.GONE);
			
			// Identifiers go to -1 and names to null; mode is kept, and the next task's
			// onPreExecute turns the null lastPath into an empty string.
			index = -1;
			sourceName = null;
			pendingName = null;
			prevTitle = null;
			title = null;
			downloading = false;
			imagePath = null;
			lastPath = null;
			templateId = -1;
			format = -1;
			styleId = -1;
			shareName = null;
		}catch(Exception e){
			
		}
	}

	/**
	 * 分享当前显示的模板图片并记录统计
	 */
	static void share(TemplateInfoFragment fragment) {
		// Each failed check shows its own toast: no picture in the view yet, no share directory,
		// or an empty or missing imagePath.
		if (fragment.imageView.getDrawable() != null
				&& ((BitmapDrawable) fragment.imageView.getDrawable()).getBitmap() != null) {
			String shareDir = PathUtils.getSharePath();
			if (shareDir != null && shareDir.length() != 0) {
				if (fragment.imagePath != null && fragment.imagePath.length() > 0) {
					if (!new File(fragment.imagePath).exists()) {
						Toast.makeText(fragment.activity, "图片读取错误!", Toast.LENGTH_SHORT).show();
					} else {
						// The image is copied into the share directory under its own file name;
						// fileName below is what the activity is told.
						FileUtils.copyFile(fragment.imagePath, shareDir);
						String fileName = FileUtils.getFileName(fragment.imagePath);
						// shareName wins when it is not empty, else sourceName is used; the chosen
						// name's hashCode goes into a generated file name.
						String name;
						if (!TextUtils.isEmpty(fragment.shareName)) {
							name = fragment.shareName;
						} else {
							name = fragment.sourceName;
						}
						// Format 0 uses the chat naming and 1 the effects naming, unless the file
						// name already starts with "local_" or with that format's own prefix; any
						// other format sends an empty file name. Example: with format 1,
						// "effects_7.png" stays as it is, while "abc.png" becomes
						// getEffectsFileName(templateId, styleId, name.hashCode()).
						if (fragment.format == 0) {
							if (!fileName.startsWith("local_") && !fileName.startsWith("chat_")) {
								fileName = PathUtils.getChatFileName(fragment.templateId, fragment.styleId, name.hashCode());
							}
						} else if (fragment.format == 1) {
							if (!fileName.startsWith("local_") && !fileName.startsWith("effects_")) {
								fileName = PathUtils.getEffectsFileName(fragment.templateId, fragment.styleId, name.hashCode());
							}
						} else {
							fileName = "";
						}
						fragment.activity.share(shareDir, fileName, fragment.shareName, fragment.templateId,
								fragment.shareType, fragment.shareText, fragment.shareFlag);
						// One event per share, chosen in this order: Weixin app or plugin, then a
						// third-party app or plugin, then QQ, Baihe, Sogou and Qzone; if none of
						// these holds, no event is sent.
						Properties properties = new Properties();
						properties.put("tem_id", String.valueOf(fragment.templateId));
						properties.put("format", String.valueOf(fragment.format));
						if (!ShareState.isWeixinApp() && !ShareState.isWeixinPlugin()) {
							if (!ShareState.isThirdApp() && !ShareState.isThirdPlugin()) {
								if (ShareState.isQq()) {
									EventTracker.onEvent(fragment.activity, "im_share_qq", properties);
								} else if (ShareState.isBaihe()) {
									EventTracker.onEvent(fragment.activity, "im_share_baihe", properties);
								} else if (ShareState.isSogou()) {
									EventTracker.onEvent(fragment.activity, "im_share_sogou", properties);
								} else if (ShareState.isQzone()) {
									EventTracker.onEvent(fragment.activity, "im_share_qzone", properties);
								}
							} else {
								EventTracker.onEvent(fragment.activity, "im_share_thrid", properties);
							}
						} else {
							EventTracker.onEvent(fragment.activity, "im_share_wx", properties);
						}
					}
				} else {
					Toast.makeText(fragment.activity, "图片读取错误!", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(fragment.activity, "存储卡已拔出，图片读取错误!", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(fragment.activity, "图片正在加载中---", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 按模板格式获取模板图片，返回图片路径
	 */
	static String downloadImage(TemplateInfoFragment fragment, String name) {
		// Called from doInBackground, so it runs off the UI thread; format 0 uses the chat loader
		// and 1 the effects loader, and any other format returns an empty string, which
		// onImageLoaded reports as bad data.
		String path;
		if (fragment.format == 0) {
			path = TemplateCacheLoader.loadChatImage(fragment.activity, fragment.templateId, name,
					fragment.styleId, fragment.handler, "3");
		} else if (fragment.format == 1) {
			path = TemplateCacheLoader.loadEffectsImage(fragment.activity, fragment.templateId, name,
					fragment.styleId, fragment.handler, "3");
		} else {
			path = "";
		}
		return path;
	}

	/**
	 * List mode takes the template's id, format and style from the info manager by index.
	 * sourceName seeds every name field, so the first picture is rendered with it and becomes both
	 * the title and the restore text.
	 */
	public final void showTemplate(int index, String sourceName, int shareType,
			String text, int shareFlag) {		

		mode = MODE_LIST;
		this.index = index;
		this.sourceName = sourceName;
		pendingName = sourceName;
		prevTitle = sourceName;
		title = sourceName;
		downloading = false;
		templateId = MTApplication.getInfoManager().getTemplateId(index);
		format = MTApplication.getInfoManager().getFormat(index);
		styleId = MTApplication.getInfoManager().getStyleId(index);
		this.shareType = shareType;
		this.shareText = text;
		this.shareFlag = shareFlag;
		// When this is called before onCreateView the view steps are skipped, but the task still
		// starts.
		if(container != null){
			container.setVisibility(View.VISIBLE);
			final Animation anim = AnimationUtils.loadAnimation(activity, ResourceHelper.getInstance(activity).getAnim("mtll_adt_template_info_zoom_in"));
			container.startAnimation(anim);
		}
		if(cleanButton != null && restoreButton != null){
			cleanButton.setVisibility(View.VISIBLE);
			restoreButton.setVisibility(View.GONE);
		}
		// An empty argument array means no forced render, but in list mode the task renders
		// anyway.
		new GetTemplateInfoTask(this).execute(new Boolean[0]);
	}

	/**
	 * 显示本地图片分享窗体
	 * @param path
	 */
	public final void showLocalImage(String path, int templateId, int format, int styleId, int shareType, String shareText, int shareFlag){
		// File mode gives the path to both imagePath and lastPath, so the first load sees an
		// unchanged path and keeps title as it was; no name field is set here.
		mode = MODE_FILE;
		imagePath = path;
		lastPath = path;
		downloading = false;
		
		this.templateId = templateId;
		this.format = format;
		this.styleId = styleId;
		this.shareType = shareType;
		this.shareText = shareText;
		this.shareFlag = shareFlag;
				
		// The report is made before the view checks below.
		AdStats.report(activity, templateId, format, "2", shareText);
		if(container != null && activity != null){
			container.setVisibility(View.VISIBLE);
			final Animation anim = AnimationUtils.loadAnimation(activity, ResourceHelper.getInstance(activity).getAnim("mtll_adt_template_info_zoom_in"));
			container.startAnimation(anim);
		}
		if(cleanButton != null && restoreButton != null){
			cleanButton.setVisibility(View.VISIBLE);
			restoreButton.setVisibility(View.GONE);
		}
		// With no true argument, the task returns imagePath as it is instead of rendering.
		new GetTemplateInfoTask(this).execute(new Boolean[0]);
		
	}

	/**
	 * 模板图片获取完成后刷新模板的主体图片
	 * @param id
	 * @param imageBitmap
	 */
	public final void onImageLoaded(String id, String imageBitmap) {
		// A null path is reported as missing storage and an empty one as bad data; in both cases
		// the previous picture stays.
		progressBar.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);		
		if (imageBitmap == null) {
			Toast.makeText(activity, "存储卡已拔出，图片接收错误.", Toast.LENGTH_SHORT).show();
		} else if(imageBitmap.length() == 0){
			Toast.makeText(activity, "(⊙o⊙)数据异常，再试一次吧b(~▽~)d", Toast.LENGTH_SHORT).show();
		} else {
			// A file that cannot be decoded is deleted before the toast, in file mode too, and no
			// field changes.
			Bitmap bitmap = BitmapUtils.decodeFile(imageBitmap);
			if(bitmap == null){
				File f = new File(imageBitmap);
				f.delete();
				Toast.makeText(activity, "图片打开失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			// id is the name the task rendered with, so sourceName and imagePath now describe the
			// picture being shown.
			sourceName = id;
			imagePath = imageBitmap;
			String text = "";
			// Example: showTemplate with "cat" loads with downloading false, and lastPath is ""
			// from onPreExecute, so title, prevTitle and lastPath all follow and the clean button
			// shows. A replace with "dog" sets downloading, leaves those fields alone, blanks the
			// title view and shows restore. Restore then renders "cat" with downloading false, and
			// title changes only if the loader returns a different path.
			if(!downloading){
				prevTitle = id;
				// lastPath may be null here if the panel was hidden while the task ran.
				if(!imagePath.equals(lastPath)){
					title = id;
				}
				lastPath = imagePath;
				cleanButton.setVisibility(View.VISIBLE);
				restoreButton.setVisibility(View.GONE);
				text = title;
			}else{
				cleanButton.setVisibility(View.GONE);
				restoreButton.setVisibility(View.VISIBLE);
			}
			fitBitmap(bitmap);
			// For a replaced picture, text stays empty.
			titleView.setText(text);
		}
	}

	/**
	 * Returns whether the panel was visible and so was hidden.
	 */
	public final boolean hideIfShown() {
		boolean flag = false;
		if(container.getVisibility() == View.VISIBLE){
			hide();
			flag = true;
		}
		return flag;
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {		
	}

	/**
	 * Views are found by resource name through ResourceHelper; the panel starts visible with the
	 * zoom-in animation on every creation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		rootView =  inflater.inflate(ResourceHelper.getInstance(activity).getLayout("mtll_adt_template_info_fragment"), container, false);
		
		this.container = (LinearLayout) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_rl_template_info"));
		this.container.setOnClickListener(new TemplateContainerClickListener(this));
		this.container.setVisibility(View.VISIBLE);
		
		final Animation anim = AnimationUtils.loadAnimation(activity, 
				ResourceHelper.getInstance(activity).getAnim("mtll_adt_template_info_zoom_in"));			
		this.container.startAnimation(anim);
		
		imageContainer = (RelativeLayout) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_rl_img_deal"));
		progressBar = (ProgressBar) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_progress_download"));
		imageView = (ImageView) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_iv_img_deal"));				
		imageView.setOnClickListener(new TemplateImageClickListener(this));
		
		backButton = (TextView) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_back"));
		backButton.setOnClickListener(new TemplateBackClickListener(this));
		
		titleView  = (TextView) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_title"));
		
		replaceButton = (Button) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_adt_replace"));
		replaceButton.setOnClickListener(replaceListener);
		
		cleanButton = (Button) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_adt_clean"));
		cleanButton.setOnClickListener(cleanListener);
		
		restoreButton = (Button) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_adt_restore"));
		restoreButton.setOnClickListener(restoreListener);
		
		sendButton = (Button)  rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_adt_send"));
		sendButton.setOnClickListener(new TemplateSendClickListener(this));
		
		// ImageLoader and its listener carry each task result to onImageLoaded.
		imageLoader = new ImageLoader(activity);
		imageLoader.setListener(new TemplateImageLoadListener(this));

		rootView.setOnClickListener(new TemplateRootClickListener(this));

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Views are recycled before the superclass tears the fragment down.
		ViewRecycler.recycle(rootView);
		super.onDestroy();
	}

	/**
	 * Gets the picture to show: a list template rendered with pendingName, or in file mode the
	 * file itself unless asked (true) to render it anew; the result goes to the image loader.
	 */
	static class GetTemplateInfoTask extends AsyncTask<Boolean, Void, String> {
		private final TemplateInfoFragment fragment;
		private final String name;

		GetTemplateInfoTask(TemplateInfoFragment fragment) {
			this.fragment = fragment;
			// The name is copied now, so a later change to pendingName does not affect a task
			// already made; null becomes an empty string.
			this.name = fragment.pendingName != null ? fragment.pendingName : "";
		}

		/**
		 * Runs on the UI thread before doInBackground.
		 */
		protected void onPreExecute() {
			// no picture accepted yet in list mode
			if (fragment.lastPath == null)
				fragment.lastPath = "";
			if (fragment.progressBar != null)
				fragment.progressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Only render passes true. Example: after showLocalImage the task returns imagePath
		 * unchanged, while clean in file mode passes true and renders the template with an empty
		 * name.
		 */
		protected String doInBackground(Boolean... render) {
			if (fragment.mode == fragment.MODE_FILE && (render.length == 0 || !render[0]))
				return fragment.imagePath;
			return downloadImage(fragment, name);
		}

		/**
		 * Back on the UI thread; if the view was never built, the result is dropped.
		 */
		protected void onPostExecute(String path) {
			if (fragment.imageView != null)
				fragment.imageLoader.loaded(name, path);
		}
	}

	/** Hands loaded pictures to its listener. */
	static class ImageLoader {
		private TemplateImageLoadListener listener;

		ImageLoader(Context context) {
		}

		void setListener(TemplateImageLoadListener listener) {
			this.listener = listener;
		}

		/**
		 * Without a listener, the result is dropped.
		 */
		void loaded(String id, String path) {
			if (listener != null)
				listener.onLoaded(id, path);
		}
	}

	static class TemplateImageLoadListener {
		private final TemplateInfoFragment fragment;

		TemplateImageLoadListener(TemplateInfoFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Reached from the task's onPostExecute, so onImageLoaded runs on the UI thread.
		 */
		void onLoaded(String id, String path) {
			fragment.onImageLoaded(id, path);
		}
	}

	/** The handler the template loader is given. */
	static class TemplateInfoHandler extends Handler {
		TemplateInfoHandler(TemplateInfoFragment fragment) {
		}
	}

	/** Asks for another text and renders the template with it (restore brings the old one back). */
	static class TemplateReplaceClickListener implements View.OnClickListener {
		private final TemplateInfoFragment fragment;

		TemplateReplaceClickListener(TemplateInfoFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * The dialog starts with the current title; text that is empty after trimming renders
		 * nothing.
		 */
		public void onClick(View v) {
			final EditText input = new EditText(fragment.activity);
			input.setText(fragment.title);
			new AlertDialog.Builder(fragment.activity).setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String text = input.getText().toString().trim();
							if (text.length() > 0)
								render(fragment, text, true);
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	/**
	 * pendingName is set before the task is created because the task copies it in its constructor;
	 * replaced becomes downloading, which picks the button state in onImageLoaded.
	 */
	static void render(TemplateInfoFragment fragment, String text, boolean replaced) {
		fragment.pendingName = text;
		fragment.shareName = text;
		fragment.downloading = replaced;
		new GetTemplateInfoTask(fragment).execute(true);
	}

	/** Renders the template without a text. */
	static class TemplateCleanClickListener implements View.OnClickListener {
		private final TemplateInfoFragment fragment;

		TemplateCleanClickListener(TemplateInfoFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// Counts as a replacement, so the restore button appears once the picture is loaded.
			render(fragment, "", true);
		}
	}

	/** Back to the template as it was shown first. */
	static class TemplateRestoreClickListener implements View.OnClickListener {
		private final TemplateInfoFragment fragment;

		TemplateRestoreClickListener(TemplateInfoFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// With downloading false, the loaded picture is taken as a first one again and the
			// clean button returns; shareName also becomes prevTitle.
			render(fragment, fragment.prevTitle != null ? fragment.prevTitle : "", false);
		}
	}

	/** Keeps touches on the panel from closing it. */
	static class TemplateContainerClickListener implements View.OnClickListener {
		TemplateContainerClickListener(TemplateInfoFragment fragment) {
		}

		public void onClick(View v) {
		}
	}

	static class TemplateImageClickListener implements View.OnClickListener {
		TemplateImageClickListener(TemplateInfoFragment fragment) {
		}

		/**
		 * Clicks on the picture are consumed and do nothing.
		 */
		public void onClick(View v) {
		}
	}

	static class TemplateBackClickListener implements View.OnClickListener {
		private final TemplateInfoFragment fragment;

		TemplateBackClickListener(TemplateInfoFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// Hides without checking visibility, unlike hideIfShown.
			fragment.hide();
		}
	}

	static class TemplateSendClickListener implements View.OnClickListener {
		private final TemplateInfoFragment fragment;

		TemplateSendClickListener(TemplateInfoFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// share runs here on the UI thread, including its file copy.
			share(fragment);
		}
	}

	/** A touch beside the panel closes it. */
	static class TemplateRootClickListener implements View.OnClickListener {
		private final TemplateInfoFragment fragment;

		TemplateRootClickListener(TemplateInfoFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			fragment.hideIfShown();
		}
	}
}
