/*
 * Hosts a panel of fragments for picking, sharing and opening pictures, sized as a share of the
 * screen height. onCreate starts a worker thread (LoadTask), puts the tab bar and the material
 * page in their containers, and restores the saved panel height. The nested listener classes hold
 * the activity and switch pages through showContent. A clicked picture goes from CropInitRunnable
 * to LoadTask on the worker thread, then to LoadTaskCallback on the main thread, which picks an
 * overlay by format. Camera and gallery results open the image editor, and its result ends in
 * share, which finishes the activity.
 */
package com.talsatec.mtll.adt;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.adt.helper.ApkInstallHelper;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.activity.StartLoadingActivity;
import com.talsatec.mtll.activity.adt.DealMainActivity;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.data.ItemCache;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperFragmentActivity;
import com.talsatec.mtll.share.FileSaver;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.SearchPopupWindow;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class MainActivity extends SuperFragmentActivity {

	// 页卡内容
	public TuliaoFragment tuliaoFragment;
	public LatelyShareFragment latelyShareFragment;
	TabFragment tabFragment;
	TemplateInfoFragment templateInfoFragment;
	TabLatelyShareEditFragment tabLatelyShareEditFragment;
	public TuliaoListFragment tuliaoListFragment;
	ApkDownloadFragment apkDownloadFragment;
	WebpageFragment webpageFragment;
	private CustomHeightLinearLayout parentLayout;
	private int screenHeight;

	FrameLayout rootLayout;

	private LoadTask loader;

	/**
	 * Stores the panel's current height together with the screen height, then closes and clears
	 * the share state; both the back key and a touch outside the panel end here.
	 */
	final void back() {
		ApkInstallHelper.savePanelHeight(this, parentLayout.getHeight(),
				screenHeight);
		finish();
		// 清空分享状态
		ShareState.clear();
	}

	/**
	 * Opens the editor on the given file with sharing shown; its result comes back with request
	 * code 4, which onActivityResult passes on to share.
	 */
	private void openImageEditor(String fileName) {
		Intent intent = new Intent(MainActivity.this,
				DealMainActivity.class);
		intent.putExtra("image_path", fileName);
		intent.putExtra("is_show_share", true);
		startActivityForResult(intent, 4);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled, so a cancelled camera or gallery does nothing. The
		// template and material fragments see each result first, whatever its code, before the
		// code-specific branch below runs.
		if (Activity.RESULT_OK == resultCode) {

			if (null != templateInfoFragment) {
				templateInfoFragment.onActivityResult(requestCode, resultCode,
						data);
			}

			if (null != tuliaoFragment) {
				tuliaoFragment.onActivityResult(requestCode, resultCode, data);
			}

			// 返回的是拍照
			if (cameraRequestCode == requestCode) {

				// 打开图片编辑
				openImageEditor(tempImagePath);

			} else if (galleryRequestCode == requestCode) {
				// 返回的是系统图库

				// 获取图片路径的Uri
				Uri captureUri = data.getData();
				// 是不是文件路径
				if (!TextUtils.isEmpty(captureUri.getAuthority())) {
					// 来自于内容提供者，需要查询真实路径
					Cursor cursor = getContentResolver().query(captureUri,
							new String[] { MediaStore.Images.Media.DATA }, null,
							null, null);
					// A null cursor, or one with no row, means the content URI named no readable
					// picture; the user gets a toast and the editor is not opened.
					if (null == cursor) {
						Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					String imgeFilePath;
					// The finally block closes the cursor on every path, including the early
					// return for an empty result.
					try {
						if (!cursor.moveToFirst()) {
							Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						// 图片的路径
						imgeFilePath = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
					} finally {
						cursor.close();
					}

					// 打开图片编辑
					openImageEditor(imgeFilePath);

				} else {
					// 来自于文件管理之类，直接获取路径
					String paths = captureUri.getPath();

					// 打开图片编辑
					openImageEditor(paths);

				}
			} else if (4 == requestCode) {
				// 来自修改图片后分享
				String file_name = data.getStringExtra("result_path");
				// An edited picture is shared with template id and format both 0, while code 1
				// below carries the template id and format from the result.
				share(file_name, data.getStringExtra("result_name"), "", 0, 0,
						"", 0);
			} else if (1 == requestCode) {
				// 带模版和打包格式id分享
				String file_name = data.getStringExtra("result_path");
				share(file_name, data.getStringExtra("result_name"), "",
						data.getIntExtra("tem_id", 0),
						data.getIntExtra("format", 0), "", 0);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layouts and view ids are resolved by name through ResourceHelper, which onDestroy
		// cleans.
		setContentView(ResourceHelper.getInstance(this).getLayout("mtll_adt_main"));

		EventTracker.onEvent(this, "im_boot", null);

		// The worker thread has to be started before any click reaches loader.load, which needs
		// its looper; the callback set here runs on the main thread.
		loader = new LoadTask(this);
		loader.setCallback(new LoadTaskCallback(this));
		loader.start();

		// 初始化素材fragment
		tuliaoFragment = new TuliaoFragment();
		// Two separate CropInitRunnable instances serve search and item clicks; both only forward
		// into this activity.
		tuliaoFragment.searchListener = new CropInitRunnable(MainActivity.this);
		tuliaoFragment.itemListener = new CropInitRunnable(MainActivity.this);

		// 初始化tabfragment
		tabFragment = new TabFragment();
		// 设置页卡切换监听器
		tabFragment.setTabListener(new TabSwitchListener(MainActivity.this));

		// 替换fragment内容
		FragmentManager fragmentManager = MainActivity.this
				.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		// 设置页卡
		transaction.add(ResourceHelper.getInstance(this).getId("mtll_tab_fragment"),
				tabFragment);
		// 设置页卡内容
		transaction.add(
				ResourceHelper.getInstance(this).getId("mtll_content_fragment"),
				tuliaoFragment);
		// commitAllowingStateLoss lets the commit go through even after state was saved, at the
		// cost of the change not being kept in that saved state.
		transaction.commitAllowingStateLoss();

		parentLayout = (CustomHeightLinearLayout) findViewById(ResourceHelper.getInstance(this).getId("mtll_parent"));

		rootLayout = (FrameLayout) findViewById(ResourceHelper.getInstance(this)
				.getId("mtll_root_layout"));
		rootLayout.setOnClickListener(new RootClickListener(MainActivity.this));
		// 获取当前屏幕的尺寸
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		int panelHeight = MTApplication.getUserManager().getPanelHeight();
		// Zero is treated as no saved height, so the panel takes three fifths of the screen: a
		// 1280-pixel screen gives 1280 * 3 / 5 = 768.
		if (0 == panelHeight) {
			// 设置当前面板的高度
			panelHeight = screenHeight * 3 / 5;
		}
		// The chosen height is written to the panel's layout params and then saved again with the
		// screen height.
		FrameLayout.LayoutParams parentLayoutParams = (FrameLayout.LayoutParams) parentLayout
				.getLayoutParams();
		parentLayoutParams.height = panelHeight;
		parentLayout.setLayoutParams(parentLayoutParams);
		// 设置面板的高度
		ApkInstallHelper.savePanelHeight(this, panelHeight, screenHeight);
	}

	@Override
	protected void onDestroy() {
		// Everything sits in one try, so a failure in any step still reaches super.onDestroy; the
		// exception itself is dropped.
		try{
			// Releasing the loader first drops its callback, so a load still in flight does not
			// reach the fragments removed below, and stops its thread.
			loader.release();
			
			FragmentManager fragmentManager = MainActivity.this
					.getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			// Each fragment that was ever created is removed and its field cleared; fields never
			// set are skipped.
			if (tabFragment != null) {
				transaction.remove(tabFragment);
				tabFragment = null;
			}
			if (tabLatelyShareEditFragment != null) {
				transaction.remove(tabLatelyShareEditFragment);
				tabLatelyShareEditFragment = null;
			}
			if (tuliaoFragment != null) {
				transaction.remove(tuliaoFragment);
				tuliaoFragment = null;
			}
			if (latelyShareFragment != null) {
				transaction.remove(latelyShareFragment);
				latelyShareFragment = null;
			}
			if (tuliaoListFragment != null) {
				transaction.remove(tuliaoListFragment);
				tuliaoListFragment = null;
			}
			if (templateInfoFragment != null) {
				transaction.remove(templateInfoFragment);
				templateInfoFragment = null;
			}
	
			if (apkDownloadFragment != null) {
				transaction.remove(apkDownloadFragment);
				apkDownloadFragment = null;
			}
			if (webpageFragment != null) {
				transaction.remove(webpageFragment);
				webpageFragment = null;
			}
			transaction.commitAllowingStateLoss();

			ResourceHelper.getInstance(this).clean();
			
			// On SDK levels below 19 only, the collector runs at most four times (i from 0 to 3)
			// and stops as soon as one run frees less than 1024 bytes: 5000 bytes freed, then 800
			// freed, means two runs.
			if(DensityUtil.getSdkVersion() < 19){
				// 反复回收内存，直到回收量不足1KB
				Runtime runtime = Runtime.getRuntime();
				for (int i = 0; i <= 3; i++) {
				  long usedBefore = runtime.totalMemory()-runtime.freeMemory();
				  runtime.gc();
				  long diff = usedBefore - (
				      runtime.totalMemory()-runtime.freeMemory()
					  );
				  
				  if(1024 > diff) {
					  break;
				  }
				}
			}
		}catch(Exception ex){
			
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the first shown overlay it finds, in the order template, app download,
		// web page, and is consumed; only when none is shown does it leave the panel through back.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 如有显示中的页面，先将其隐藏
			if ((null != templateInfoFragment && templateInfoFragment
					.hideIfShown())
					|| (null != apkDownloadFragment && apkDownloadFragment
							.hideIfVisible())
					|| (null != webpageFragment && webpageFragment
							.handleBack())) {
				return true;
			}
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	// ---------------------------拍照，打开图库------------------------

	// 激活拍照
	public final int cameraRequestCode = 2;
	// 激活图库
	public final int galleryRequestCode = 3;
	public final int lastRequestCode = 6;

	// 拍照存储路径
	private String tempImagePath;
	private Uri captureUri;

	/**
	 * Pop-up with gallery, camera and cancel, created on demand by TabSwitchListener.onShare; the
	 * three methods below call dismiss on it.
	 */
	SearchPopupWindow dialog;

	/**
	 * 系统图库
	 * 
	 * @param v
	 */
	public void gallery(View v) {
		dialog.dismiss();
		List<String> finalList = DensityUtil.getGalleryPackages(this);
		boolean hasError = true;
		int i = 0;
		// Tries each gallery app from getGalleryPackages in turn, moving on when starting one
		// throws. Once the index passes the list, the intent goes out without a package, and a
		// failure there ends the loop: two packages give up to three attempts.
		do {
			try {
				// 打开系统图库
				Intent intentFromGallery = new Intent(
						Intent.ACTION_GET_CONTENT);
				// 指定要使用的应用，失败时换下一个
				if (i < finalList.size()
						&& !TextUtils.isEmpty(finalList.get(i))) {
					intentFromGallery.setPackage(finalList.get(i));
				}
				intentFromGallery.setType("image/*");
				startActivityForResult(intentFromGallery, galleryRequestCode);
				hasError = false;
			} catch (Exception e) {
				if (i >= finalList.size()) {
					break;
				}
				i = i + 1;
			}
		} while (hasError);

		System.gc();
	}

	/**
	 * 照相
	 * 
	 * @param v
	 */
	public void camera(View v) {
		dialog.dismiss();
		// 获取当前手机的默认路径
		tempImagePath = PathUtils.createImagePath(null);
		// A null path from createImagePath is taken as no usable storage, so no camera is started.
		if (null == tempImagePath) {
			// 存储卡不可能拍照，提示用户
			Toast.makeText(this, "存储卡已拔出，功能不能使用！", Toast.LENGTH_SHORT).show();
			return;
		}
		// The camera writes into this file, and the same tempImagePath is what onActivityResult
		// opens in the editor for code 2.
		captureUri = Uri.fromFile(new File(tempImagePath));

		List<String> picks = DensityUtil.getCameraPackages(this);
		// 依次尝试可用的相机应用
		boolean hasError = true;
		int i = 0;
		// Same fallback as in gallery: each camera app in turn, then one attempt without a
		// package.
		do {
			try {
				// 激活系统相机
				Intent intentFromCapture = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// 指定要使用的应用，失败时换下一个
				if (i < picks.size() && !TextUtils.isEmpty(picks.get(i))) {
					intentFromCapture.setPackage(picks.get(i));
				}
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
				// 增加图片清晰度
				intentFromCapture
						.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

				startActivityForResult(intentFromCapture, cameraRequestCode);
				hasError = false;
			} catch (Exception e) {
				if (i >= picks.size()) {
					break;
				}
				i = i + 1;
			}
		} while (hasError);
		
		System.gc();
	}

	public void cancel(View v) {
		dialog.dismiss();
	}

	/**
	 * Keeps the chosen name only when one is given, hands the file to FileSaver for sharing,
	 * reports the template id and format as strings, then closes the panel and clears the share
	 * state.
	 */
	public void share(String filePath, String fileName, String fileUrl,
			int TemplateId, int TemplateFormat, String activityShareNum,
			int activityShareNewNum) {
		// 记录选择的名称
		if (!TextUtils.isEmpty(fileName)) {
			FileSaver.setImage(filePath, fileName);
		}
		// 分享
		FileSaver.share(this);
		// 记录分享数
		Properties props = new Properties();
		// 记录模版和打包id
		props.put("tem_id", String.valueOf(TemplateId));
		props.put("format", String.valueOf(TemplateFormat));
		EventTracker.onEvent(this, "im_share_count", props);
		// 退出
		this.finish();
		// 清空分享状态
		ShareState.clear();
	}

	/** Adds fragment to the content area the first time, then shows it above the pages hidden. */
	static void showContent(MainActivity activity, Fragment fragment, Fragment... hidden) {
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		for (Fragment other : hidden) {
			// The shown fragment itself and fragments never created are skipped, so callers can
			// pass every page without checking.
			if (other != null && other != fragment)
				transaction.hide(other);
		}
		// A fragment is added to the content container only on first use; after that it is only
		// shown, keeping its state.
		if (!fragment.isAdded())
			transaction.add(ResourceHelper.getInstance(activity).getId("mtll_content_fragment"), fragment);
		transaction.show(fragment).commitAllowingStateLoss();
		// Running the transaction now means the fragment is added and shown before the caller's
		// next call on it, such as load or showTemplate.
		activity.getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Reads the list a clicked picture belongs to (kept under its key by the list screens) on a
	 * worker thread and hands it to the callback on the main thread.
	 */
	static class LoadTask extends HandlerThread {
		private final MainActivity activity;
		/**
		 * Results are posted through the main looper, so fragments are only touched on the UI
		 * thread.
		 */
		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		/**
		 * Created on the first load, because the thread's looper exists only after start has run.
		 */
		private Handler handler;
		LoadTaskCallback callback;

		LoadTask(MainActivity activity) {
			super("adt-load");
			this.activity = activity;
		}

		void setCallback(LoadTaskCallback callback) {
			this.callback = callback;
		}

		void load(final String key, final int index, final int type, final String from, final int pos) {
			if (handler == null)
				handler = new Handler(getLooper());
			handler.post(new Runnable() {
				public void run() {
					// The list is read by key and type from ItemCache on this worker thread; both
					// runnables capture the same list object.
					final List items = ItemCache.loadCached(activity, key, String.valueOf(type)).getItems();
					// a web picture (no template) is shown from its file, fetched here if the list has not yet
					if (index >= 0 && index < items.size() && ((ImageItem) items.get(index)).getTemplateId() == 0) {
						String url = ((ImageItem) items.get(index)).getPath();
						// A missing cache file is downloaded here, before the callback, so
						// showLocalImage later finds it at getCachePath(url).
						if (!FileUtils.exists(PathUtils.getCachePath(url)))
							BitmapUtils.download(url, PathUtils.getCachePath(url));
					}
					mainHandler.post(new Runnable() {
						public void run() {
							// The callback field is read when this runs on the main thread, so a
							// release in between turns a finished load into nothing.
							if (callback != null)
								callback.onLoaded(items, index, key, type, from, pos);
						}
					});
				}
			});
		}

		void release() {
			// Clears the callback before quitting; quit also drops loads that have not started
			// yet.
			callback = null;
			quit();
		}
	}

	/**
	 * Opens the picture clicked in a list: a web page ad (format 3) or an app ad (format 4) in
	 * their overlays, any other picture in the template overlay.
	 */
	static class LoadTaskCallback {
		private final MainActivity activity;

		LoadTaskCallback(MainActivity activity) {
			this.activity = activity;
		}

		void onLoaded(List items, int index, String key, int type, String from, int pos) {
			// A finishing activity, or an index outside the list such as -1 or items.size(), ends
			// here without opening anything.
			if (activity.isFinishing() || index < 0 || index >= items.size())
				return;
			// The whole loaded list is stored in the info manager before any overlay opens.
			MTApplication.getInfoManager().setItems(items);
			ImageItem item = (ImageItem) items.get(index);
			if (item.getFormat() == 3) {
				// Each overlay is created once and reused; it is shown before load or start, so it
				// is attached when they run.
				if (activity.webpageFragment == null)
					activity.webpageFragment = new WebpageFragment();
				showContent(activity, activity.webpageFragment);
				activity.webpageFragment.load(item.getId(), System.currentTimeMillis());
			} else if (item.getFormat() == 4) {
				if (activity.apkDownloadFragment == null)
					activity.apkDownloadFragment = new ApkDownloadFragment();
				showContent(activity, activity.apkDownloadFragment);
				activity.apkDownloadFragment.start(item.getId(), System.currentTimeMillis(), 0);
			} else {
				if (activity.templateInfoFragment == null)
					activity.templateInfoFragment = new TemplateInfoFragment();
				showContent(activity, activity.templateInfoFragment);
				// Template id 0 marks a picture without a template, opened from the file LoadTask
				// cached; otherwise the template is opened by list index and key.
				if (item.getTemplateId() == 0)
					activity.templateInfoFragment.showLocalImage(PathUtils.getCachePath(item.getPath()),
							item.getTemplateId(), item.getFormat(), item.getStyleId(), type, from, pos);
				else
					activity.templateInfoFragment.showTemplate(index, key, type, from, pos);
			}
		}
	}

	/** Searches go to the result list; a picture clicked in a page or the result list is opened. */
	static class CropInitRunnable implements TuliaoFragment.OnSearchListener, TuliaoFragment.ItemListener,
			TuliaoListFragment.ShareListener {
		private final MainActivity activity;

		CropInitRunnable(MainActivity activity) {
			this.activity = activity;
		}

		/**
		 * Creates the result list once with this object as its listener, then shows it over the
		 * material and recent-share pages before starting the search.
		 */
		public void onSearch(String keyword) {
			if (activity.tuliaoListFragment == null) {
				activity.tuliaoListFragment = new TuliaoListFragment();
				activity.tuliaoListFragment.setListener(this);
			}
			showContent(activity, activity.tuliaoListFragment, activity.tuliaoFragment, activity.latelyShareFragment);
			activity.tuliaoListFragment.startSearch(keyword);
		}

		public void onItemClick(int index, String key, int type, String from, int pos) {
			// load takes the key before the index, the reverse of this method's parameters; the
			// result arrives in LoadTaskCallback.onLoaded.
			activity.loader.load(key, index, type, from, pos);
		}

		public void onItemSelected(int index, String key, int type, String from, int pos) {
			activity.loader.load(key, index, type, from, pos);
		}
	}

	/**
	 * The tab bar, the recently shared list and its edit bar: switches the pages, opens a shared
	 * picture, offers the gallery and camera, and runs the edit bar on the list.
	 */
	static class TabSwitchListener implements TabFragment.TabListener, LatelyShareFragment.ImageOpenListener,
			LatelyShareFragment.SelectionListener, TabLatelyShareEditFragment.EditListener {
		private final MainActivity activity;

		TabSwitchListener(MainActivity activity) {
			this.activity = activity;
		}

		/**
		 * The material page exists from onCreate on; the other two pages are hidden when present.
		 */
		public void onTuliaoTab() {
			showContent(activity, activity.tuliaoFragment, activity.latelyShareFragment, activity.tuliaoListFragment);
		}

		public void onLatelyShareTab() {
			// The recent list is built on the first visit, with this object as its open and
			// selection listener, and refreshed only then; later visits just show it.
			if (activity.latelyShareFragment == null) {
				activity.latelyShareFragment = new LatelyShareFragment();
				activity.latelyShareFragment.setImageOpenListener(this);
				activity.latelyShareFragment.setSelectionListener(this);
				showContent(activity, activity.latelyShareFragment, activity.tuliaoFragment, activity.tuliaoListFragment);
				activity.latelyShareFragment.refresh();
			} else {
				showContent(activity, activity.latelyShareFragment, activity.tuliaoFragment, activity.tuliaoListFragment);
			}
		}

		/** Offers a picture from the gallery or the camera (gallery/camera/cancel of the pop-up). */
		public void onShare() {
			// The pop-up is inflated once and reused, and shown at the bottom of the root layout.
			if (activity.dialog == null) {
				View content = activity.getLayoutInflater().inflate(
						ResourceHelper.getInstance(activity).getLayout("mtll_adt_pick_popup"), null);
				activity.dialog = new SearchPopupWindow(activity, content, FrameLayout.LayoutParams.MATCH_PARENT);
			}
			activity.dialog.showAtLocation(activity.rootLayout, android.view.Gravity.BOTTOM, 0, 0);
		}

		/** The recently shared list gets its check boxes, and the edit bar replaces the tab bar. */
		public void onEdit() {
			// Switching to the recent tab first makes sure the list exists and is visible before
			// edit mode starts on it.
			onLatelyShareTab();
			if (activity.tabLatelyShareEditFragment == null) {
				activity.tabLatelyShareEditFragment = new TabLatelyShareEditFragment();
				activity.tabLatelyShareEditFragment.setListener(this);
			}
			// The edit bar takes over the tab bar's container: the tab bar is hidden, and the edit
			// bar is added there on first use.
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction().hide(activity.tabFragment);
			if (!activity.tabLatelyShareEditFragment.isAdded())
				transaction.add(ResourceHelper.getInstance(activity).getId("mtll_tab_fragment"),
						activity.tabLatelyShareEditFragment);
			transaction.show(activity.tabLatelyShareEditFragment).commitAllowingStateLoss();
			// Executed now so the edit bar is attached before resetButtons runs on it.
			activity.getSupportFragmentManager().executePendingTransactions();
			activity.tabLatelyShareEditFragment.resetButtons();
			LatelyShareFragment.startEditMode(activity.latelyShareFragment);
			// The adapter is refreshed only when the list has one, so its rows redraw with their
			// check boxes.
			if (activity.latelyShareFragment.adapter != null)
				activity.latelyShareFragment.adapter.notifyDataSetChanged();
		}

		/** The whole app, for more than the panel offers. */
		public void onMore() {
			activity.startActivity(new Intent(activity, StartLoadingActivity.class));
		}

		public void onOpen(String path, int templateId, int format, int styleId, int type, String from, int pos) {
			if (activity.templateInfoFragment == null)
				activity.templateInfoFragment = new TemplateInfoFragment();
			showContent(activity, activity.templateInfoFragment);
			// The template overlay is created once, shown, then given the shared file's path and
			// its template data.
			activity.templateInfoFragment.showLocalImage(path, templateId, format, styleId, type, from, pos);
		}

		public void onSelectionChanged(int all, int selected) {
			// Counts are passed on only while the edit bar is added; before onEdit there is
			// nothing to update.
			if (activity.tabLatelyShareEditFragment != null && activity.tabLatelyShareEditFragment.isAdded())
				activity.tabLatelyShareEditFragment.updateButtons(all, selected);
		}

		public void onCancelEdit() {
			activity.latelyShareFragment.exitEditMode();
			activity.getSupportFragmentManager().beginTransaction().hide(activity.tabLatelyShareEditFragment)
					.show(activity.tabFragment).commitAllowingStateLoss();
			// The tab bar is told to check its recent-share button, or is given null when its view
			// does not exist yet.
			activity.tabFragment.checkTab(activity.tabFragment.getView() == null ? null
					: activity.tabFragment.getView().findViewById(
							ResourceHelper.getInstance(activity).getId("mtll_btn_lately_share")));
		}

		public void onDelete() {
			activity.latelyShareFragment.deleteChecked();
		}

		public void onSelectAll() {
			activity.latelyShareFragment.toggleCheckAll();
		}
	}

	/** A touch outside the panel closes it, keeping its height. */
	static class RootClickListener implements View.OnClickListener {
		private final MainActivity activity;

		RootClickListener(MainActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.back();
		}
	}
}
