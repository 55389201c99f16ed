/*
 * Shows the templates found for a keyword as a swipeable pager of rendered pictures. onCreate
 * builds the views and starts LoadPagesTask, which fetches the template list into pages and loads
 * page 0. loadPage renders a page's picture and fetches its extra info on a worker thread, then
 * posts both to UiHandler, which calls showImage and showExtInfo on the UI thread. Per-position
 * state lives in three SparseArrays keyed by position: pages, pageViews and pageMaps, and search
 * clears all three before a new query. The page buttons, the replace and edit round trips through
 * onActivityResult, and the share tabs all read and update the current page's map.
 */
package com.talsatec.mtll.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.support.v4.view.ViewPager;

import com.sina.weibo.sdk.api.BaseRequest;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.ContentHolder;
import com.talsatec.mtll.activity.view.PageLoader;
import com.talsatec.mtll.activity.view.PagerListener;
import com.talsatec.mtll.activity.view.SaveDialog;
import com.talsatec.mtll.activity.view.TabItem;
import com.talsatec.mtll.activity.view.SwipeListener;
import com.talsatec.mtll.activity.view.TuLiaoViewPager;
import com.talsatec.mtll.data.GifSearcher;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.loader.TemplateCacheLoader;
import com.talsatec.mtll.data.model.TemplateItem;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.share.FileSaver;
import com.talsatec.mtll.wxapi.WxApiFactory;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.stat.StatService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class TuLiaoBlendSlideActivity extends SuperActivity implements
		View.OnClickListener, IWeiboHandler.Request
{
	/**
	 * Index of the page on screen; PageChangeListener sets it, and the page buttons,
	 * onActivityResult and onClick all act on it.
	 */
	public int currentPosition = 0;
	private final String keyText = "key_text";
	private final String keyExtInfo = "key_ext_info";

	private Button shareButton;
	PagerListener pagerListener = new PageChangeAdapterListener(this);
	ProgressDialog progressDialog;
	/**
	 * One listener is shared by the buttons of every page. It tells them apart by view id and acts
	 * on currentPosition, not on the page that owns the tapped button.
	 */
	View.OnClickListener actionClickListener = new ActionClickListener(this);
	TuLiaoViewPager viewPager;
	LinearLayout contentLayout;
	public SlideAdapter adapter;
	private LinearLayout tabContainer;
	PageLoader pageLoader;
	public String savePath;
	AutoCompleteTextView searchInput;
	private Button searchButton;
	ContentHolder contentHolder;
	Button confirmButton;
	int offsetX;
	int offsetY;
	/**
	 * Templates keyed by page position 0..n-1. Only LoadPagesTask.onPostExecute fills it and only
	 * search clears it.
	 */
	SparseArray<TemplateItem> pages = new SparseArray();
	/**
	 * Inflated page views keyed by position, created on demand by getPageView and kept until
	 * search clears them.
	 */
	SparseArray<View> pageViews = new SparseArray();
	/**
	 * Per-page state: key_image_path (picture shown), key_text (text it was rendered with) and
	 * key_ext_info (downloaded extra info, possibly null). The loader thread and the UI thread
	 * both use it, so getPageData and the clear in search hold the activity's lock.
	 */
	SparseArray<Map<String, String>> pageMaps = new SparseArray();
	/**
	 * Built during field initialisation on the UI thread, so messages posted from loadPage's
	 * thread are handled on the UI thread.
	 */
	public Handler uiHandler = new UiHandler(this);
	IWXAPI wxApi;
	/**
	 * The text the current page list was searched with. search compares the box against it to tell
	 * a new query from a request for the next page.
	 */
	String keyword;
	AppPreferences helper;

	/**
	 * Renders the template at position with the given text and returns the picture's path. Format
	 * 0 goes through the chat loader and format 1 through the effects loader; any other format
	 * gives an empty string. Runs on SaveImageTask's worker thread.
	 */
	static String loadTemplateImage(TuLiaoBlendSlideActivity activity,
			String text, int position)
	{
		TemplateItem templateItem = activity.adapter.getItem(position);
		if (templateItem.getFormat() == 0)
			return TemplateCacheLoader.loadChatImage(activity,
					templateItem.getId(), text, templateItem.getVersion(),
					activity.uiHandler);
		if (templateItem.getFormat() == 1)
			return TemplateCacheLoader.loadEffectsImage(activity,
					templateItem.getId(), text, templateItem.getVersion(),
					activity.uiHandler);
		return "";
	}

	/**
	 * Sizes the page's frame for the picture, then shows it. Format 0 fits the file's size to 70%
	 * of the container width through FileUtils.getScaledSize and edits the frame's existing layout
	 * params. Format 1 stretches to the full container width, keeping the aspect ratio. Other
	 * formats leave the page untouched. Both branches clear the image's background so the fallback
	 * image set on failure goes away.
	 */
	private static void setPageImage(Bitmap bitmap,
			TemplateItem templateItem, View pageView,
			String path)
	{
		RelativeLayout container = (RelativeLayout) pageView
				.findViewById(2131165265);
		LinearLayout frame = (LinearLayout) pageView
				.findViewById(2131165266);

		ImageView imageView = (ImageView) pageView
				.findViewById(2131165267);
		if (templateItem.getFormat() == 0)
		{
			int[] scaledSize = FileUtils.getScaledSize(
					path,
					(float) (0.7D * container.getWidth()));
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frame
					.getLayoutParams();
			layoutParams.width = scaledSize[0];
			layoutParams.height = scaledSize[1];
			imageView.setBackgroundDrawable(null);
			imageView.setImageBitmap(bitmap);
		} else if (templateItem.getFormat() == 1)
		{
			// Keeps the aspect ratio at full width: a 400x300 bitmap in a 720-wide container gives
			// 300*720/400 = 540. Multiplying before dividing keeps integer division from losing
			// precision. A container width of 0 gives a 0 by 0 frame.
			int height = bitmap.getHeight()
					* container.getWidth()
					/ bitmap.getWidth();
			frame.setLayoutParams(new RelativeLayout.LayoutParams(
					container.getWidth(), height));

			imageView.setBackgroundDrawable(null);
			imageView.setImageBitmap(bitmap);
		}
	}

	// Fills the extra info panel of a page from the template's JSON description
	static void showExtInfo(TuLiaoBlendSlideActivity activity, int position,
			String extInfo)
	{
		View view = activity.getPageView(position);
		LinearLayout extLayout = (LinearLayout) view.findViewById(2131165527);
		TextView titleView = (TextView) view.findViewById(2131165528);
		TextView contentView = (TextView) view.findViewById(2131165529);
		TextView urlTitleView = (TextView) view.findViewById(2131165530);
		TextView urlView = (TextView) view.findViewById(2131165531);
		LinearLayout atlasLayout = (LinearLayout) view.findViewById(2131165532);
		LinearLayout atlasList = (LinearLayout) view.findViewById(2131165533);
		contentView.setOnTouchListener(new ExtContentTouchListener(activity));
		contentView.setOnLongClickListener(new ExtContentLongClickListener(
				activity, contentView));
		JSONArray atlas;
		try
		{
			// Malformed JSON, or any failure before the atlas loop, ends the method quietly;
			// fields already filled stay shown.
			JSONObject object = new JSONObject(extInfo);
			String title = object.optString("contentTitle", "");
			// Each of the four fields is shown only when non-empty, and any one of them makes the
			// whole panel visible. optString with a default of "" gives "" for a missing key, so a
			// missing field just stays hidden.
			if (title != null && title.length() > 0)
			{
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
				extLayout.setVisibility(View.VISIBLE);
			}
			String content = object.optString("extContent", "");
			if (content != null && content.length() > 0)
			{
				contentView.setText(content);
				contentView.setVisibility(View.VISIBLE);
				extLayout.setVisibility(View.VISIBLE);
			}
			String urlTitle = object.optString("urlTitle", "");
			if (urlTitle != null && urlTitle.length() > 0)
			{
				urlTitleView.setText(urlTitle);
				urlTitleView.setVisibility(View.VISIBLE);
				extLayout.setVisibility(View.VISIBLE);
			}
			String url = object.optString("extUrl", "");
			if (url != null && url.length() > 0 && !url.startsWith("http://")
					&& !url.startsWith("https://"))
				url = "http://" + url;
			if (url != null && url.length() > 0)
			{
				urlView.setText(Html.fromHtml("<u>" + url + "</u>"));
				Uri uri = Uri.parse(url);
				urlView.setOnClickListener(new OpenUrlClickListener(activity,
						uri));
				urlView.setVisibility(View.VISIBLE);
				extLayout.setVisibility(View.VISIBLE);
			}
			// Without atlas entries the method stops after the fields above.
			atlas = object.optJSONArray("ext_atlas");
			if (atlas == null || atlas.length() <= 0)
				return;
		} catch (Exception e)
		{
			return;
		}
		// Each atlas entry needs all four keys, and an entry missing one is skipped. A JSON error
		// stops the loop, and entries added before it stay listed.
		for (int i = 0; i < atlas.length(); i++)
		{
			JSONObject item;
			String itemTitle;
			String image;
			String previewImage;
			try
			{
				item = atlas.getJSONObject(i);
				itemTitle = item.optString("title", null);
				String itemUrl = item.optString("url", null);
				image = item.optString("image", null);
				previewImage = item.optString("preview_image", null);
				if (itemTitle == null || itemUrl == null || image == null
						|| previewImage == null)
					continue;
			} catch (Exception e)
			{
				return;
			}
			try
			{
				// Caches the entry's images under file names taken from their URLs. An entry is
				// skipped when a file is absent and its download reports failure; an exception
				// while caching does not skip it.
				String imagePath = PathUtils.getAtlasImagePath(FileUtils
						.getFileName(image));
				if (!new File(imagePath).exists()
						&& !FileUtils.download(image, imagePath, null))
					continue;
				String previewPath = PathUtils.getAtlasPreviewPath(FileUtils
						.getFileName(previewImage));
				if (!new File(previewPath).exists()
						&& !FileUtils.download(image, previewPath, null))
					continue;
			} catch (Exception e)
			{
				// the entry is still listed when caching its images fails
			}
			try
			{
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row spans the list's width
				// and wraps its text height.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						-1, -2);
				params.topMargin = 15;
				TextView itemView = new TextView(activity);
				itemView.setText(Html.fromHtml("<u>" + itemTitle + "</u>"));
				itemView.setTextSize(14.0F);
				itemView.setTextColor(activity.getResources().getColor(
						2131034160));
				itemView.setLayoutParams(params);
				itemView.setBackgroundResource(2130838039);
				// The row carries its JSON entry as its tag, which AtlasItemClickListener reads
				// back to build its intent.
				itemView.setTag(item);
				itemView.setOnClickListener(new AtlasItemClickListener(activity));
				atlasList.addView(itemView);
				atlasLayout.setVisibility(View.VISIBLE);
			} catch (Exception e)
			{
				return;
			}
		}
	}

	/**
	 * Inflates one clickable tab per share target from SaveDialog.getShareTabs and uses the tab's
	 * icon resource as both background and view id. Gravity 16 is Gravity.CENTER_VERTICAL.
	 */
	private void addTabs()
	{
		SparseArray tabs = SaveDialog
				.getShareTabs(this.helper);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				-2, -2);
		layoutParams.gravity = 16;
		layoutParams.leftMargin = 15;
		layoutParams.topMargin = 15;
		layoutParams.bottomMargin = 15;
		layoutParams.rightMargin = 0;
		// The loop has no condition; the return ends it once i reaches the tab count, so an empty
		// tab list adds nothing.
		for (int i = 0;; i++)
		{
			if (i >= tabs.size())
				return;
			TabItem tab = (TabItem) tabs.get(i);
			View tabView = getLayoutInflater().inflate(
					R.layout.dialog_save_tab_item, null);
			tabView.setBackgroundResource(tab.iconRes);
			// Using the icon resource as the id keeps tab ids distinct as long as no two tabs
			// share an icon.
			tabView.setId(tab.iconRes);
			tabView
					.setOnClickListener(new TabClickListener(this,
							tab));
			if (i == -1 + tabs.size())
				layoutParams.rightMargin = 15;
			tabContainer.addView(tabView);
		}
	}

	/**
	 * Inflates the page layout the first time a position is asked for and returns that same view
	 * afterwards. The adapter, UiHandler, the buttons and the result handlers therefore all work
	 * on one view per position until search clears pageViews.
	 */
	final View getPageView(int position)
	{
		if (pageViews.indexOfKey(position) < 0)
			pageViews.put(position, LayoutInflater.from(this).inflate(
					2130903101, null));
		return (View) pageViews.get(position);
	}

	// Downloads the extra info of a template once and keeps it with the page data
	static String fetchExtInfo(TuLiaoBlendSlideActivity activity, int position)
	{
		String extInfo = null;
		TemplateItem templateItem = activity.adapter.getItem(position);
		// A template whose ext flag is 0 has no extra info and gives null without a request.
		if (templateItem.getExtFlag() != 0)
		{
			Map<String, String> map = activity.getPageData(position);
			// Whatever the first request returned, null included, is stored and reused, because
			// containsKey counts a null value as fetched. The page is not asked for again until
			// search clears the maps.
			if (map.containsKey("key_ext_info"))
			{
				extInfo = (String) map.get("key_ext_info");
			} else
			{
				// The request path depends on the format; any other format stores null without a
				// request. Runs on loadPage's worker thread.
				if (templateItem.getFormat() == 0)
					extInfo = HttpHelper.request(
							"http://f.templates.example/temext/"
									+ templateItem.getId(), "GET", null);
				else if (templateItem.getFormat() == 1)
					extInfo = HttpHelper.request(
							"http://f.templates.example/temext/jpg/"
									+ templateItem.getId(), "GET", null);
				map.put("key_ext_info", extInfo);
			}
		}
		return extInfo;
	}

	/**
	 * Full path of the page's picture: the name from buildImagePath placed in the cache directory
	 * by PathUtils.getCachePath.
	 */
	static String getFilePath(TemplateItem templateItem,
			Map<String, String> map)
	{
		return PathUtils.getCachePath(buildImagePath(templateItem, map));
	}

	/**
	 * Gives the page's picture a stable file name. A name that already starts with local_ or with
	 * the format's own prefix (chat_ for 0, effects_ for 1) is kept. Any other name is replaced by
	 * one built from the template id, version and the hash of key_text, so the same template and
	 * text always map to the same name. Other formats give an empty name. The map needs
	 * key_image_path, and key_text whenever the name is rebuilt.
	 */
	static String buildImagePath(
			TemplateItem templateItem,
			Map<String, String> map)
	{
		String fileName = FileUtils.getFileName((String) map
				.get("key_image_path"));

		if (templateItem.getFormat() == 0)
		{
			if ((!fileName.startsWith("local_"))
					&& (!fileName.startsWith("chat_")))
				fileName = PathUtils.getChatFileName(templateItem.getId(),
						templateItem.getVersion(), ((String) map
								.get("key_text")).hashCode());
		} else if (templateItem.getFormat() == 1)
		{
			if ((!fileName.startsWith("local_"))
					&& (!fileName.startsWith("effects_")))
				fileName = PathUtils.getEffectsFileName(templateItem.getId(),
						templateItem.getVersion(), ((String) map
								.get("key_text")).hashCode());
		} else
		{
			fileName = "";
		}
		return fileName;
	}

	/**
	 * Creates an empty synchronized map the first time a position is asked for. The method holds
	 * the activity's lock, so the loader thread and the UI thread cannot each create a map for one
	 * position and lose one. search clears pageMaps under the same lock.
	 */
	final synchronized Map<String, String> getPageData(int position)
	{
		if (pageMaps.indexOfKey(position) < 0)
		{
			Map map = Collections.synchronizedMap(new HashMap());
			pageMaps.put(position, map);
		}
		return (Map) pageMaps.get(position);
	}

	// Runs a new search, or moves to the next page when the text is unchanged
	static void search(TuLiaoBlendSlideActivity activity)
	{
		((InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(
						activity.searchInput.getWindowToken(), 0);
		// An empty box falls back to the hint, so searching with nothing typed searches the hint
		// text.
		String text = activity.searchInput.getText().toString().trim();
		if (text == null || text.length() <= 0)
			text = activity.searchInput.getHint().toString();
		// A text over 30 characters is refused with a toast and nothing else changes.
		if (text.length() > 30)
		{
			Toast.makeText(activity, "最多允许输入" + 30 + "个字符", Toast.LENGTH_SHORT).show();
		} else if (text.equals(activity.keyword)
				&& activity.pages.size() != 0)
		{
			if (activity.currentPosition < activity.pages.size() - 1)
				activity.viewPager.setCurrentItem(activity.currentPosition + 1);
			else
				Toast.makeText(activity, "已经是最后一张了:)", Toast.LENGTH_SHORT).show();
		} else
		{
			// Views, pages and page state are cleared before the new query. An old loader message
			// that arrives before new pages load finds neither a view nor a template at its
			// position, and UiHandler drops it.
			activity.viewPager.removeAllViews();
			activity.pages.clear();
			// Tells the pager that the count is now 0 before the new list arrives.
			activity.adapter.notifyDataSetChanged();
			synchronized (activity)
			{
				activity.pageMaps.clear();
			}
			activity.pageViews.clear();
			// The keyword is set before LoadPagesTask is created because the task's constructor
			// copies it.
			activity.currentPosition = 0;
			activity.keyword = text;
			new LoadPagesTask(activity).execute(new Boolean[0]);
		}
	}

	public final void close()
	{
		finish();
	}

	/**
	 * Sets the background of the button that ActionClickListener's favourite case toggles,
	 * choosing by whether the page's cached picture file exists. A page without key_image_path is
	 * left as it is.
	 */
	public final void refreshPageState(int position)
	{
		View pageView = getPageView(position);
		TemplateItem templateItem = adapter
				.getItem(position);
		Map map = getPageData(position);
		if (map.containsKey("key_image_path"))
		{
			File file = new File(getFilePath(templateItem,
					map));
			if (file.exists())
			{
				pageView.findViewById(2131165520)
						.setBackgroundResource(2130837809);

			} else
			{
				pageView.findViewById(2131165520)
						.setBackgroundResource(2130837808);
			}
		}
	}

	/**
	 * Called by UiHandler with the path resolvePagePath produced. The progress bar is hidden and
	 * the frame shown in every case. A null or empty path, or a file that fails to decode, gives a
	 * failure toast and a fallback background, and a file that fails to decode is deleted. On
	 * success the page records the path, refreshes its button state and logs a browse event with
	 * the template id and format.
	 */
	public final void showImage(int position, String path)
	{
		View pageView = getPageView(position);
		TemplateItem templateItem = adapter
				.getItem(position);
		Map map = getPageData(position);
		ProgressBar progressBar = (ProgressBar) pageView
				.findViewById(2131165268);
		progressBar.setVisibility(View.GONE);
		((LinearLayout) pageView
				.findViewById(2131165266)).setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView) pageView
				.findViewById(2131165267);
		imageView.setVisibility(View.VISIBLE);
		if ((path == null) || (path.length() == 0))
		{
			Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
			imageView.setBackgroundResource(2130838050);
		} else
		{
			Bitmap bitmap = BitmapUtils.decodeFile(path);
			if (bitmap == null)
			{
				new File(path).delete();
				Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
				imageView.setBackgroundResource(2130838050);
			} else
			{
				setPageImage(bitmap, templateItem,
						pageView, path);
				map.put("key_image_path", path);
				// A text set by a replace stays; otherwise the keyword is recorded, so
				// buildImagePath can rebuild the page's file name.
				if (map.containsKey("key_text"))
					map.put("key_text",
							(String) map.get("key_text"));
				else
					map.put("key_text", this.keyword);

				refreshPageState(position);
				HashMap eventMap = new HashMap();
				eventMap.put("tem_id",
						String.valueOf(templateItem.getId()));
				eventMap.put("format",
						String.valueOf(templateItem.getFormat()));
				com.umeng.a.a.a(this, "count_browse", eventMap);
				Properties properties = new Properties();
				properties.put("tem_id",
						String.valueOf(templateItem.getId()));
				properties.put("format",
						String.valueOf(templateItem.getFormat()));
				// The same event also goes to StatService as key-value properties.
				StatService.trackCustomKVEvent(this,
						"count_browse", properties);
			}

		}
	}

	/**
	 * Shows the result of SaveImageTask rendering the current page with new text. A null path
	 * gives a storage toast and an empty path a toast from a string resource. A file that fails to
	 * decode is deleted with a failure toast. On success the new path and text replace the page's
	 * entries, so later shares, favourites and edits use them.
	 */
	public final void showResult(String text,
			String path, int position)
	{
		View pageView = getPageView(position);
		TemplateItem templateItem = adapter
				.getItem(position);

		Map map = getPageData(position);

		pageView.findViewById(2131165268).setVisibility(View.GONE);

		pageView.findViewById(2131165267).setVisibility(View.VISIBLE);
		if (path == null)
		{
			Toast.makeText(this, "存储卡已拔出，图片接收错误.", Toast.LENGTH_SHORT).show();
		} else if (path.length() != 0)
		{

			Bitmap bitmap = BitmapUtils.decodeFile(path);
			if (bitmap == null)
			{
				new File(path).delete();
				Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
			} else
			{
				setPageImage(bitmap, templateItem, pageView,
						path);
				map.put("key_image_path", path);
				map.put("key_text", text);
				refreshPageState(position);

			}

		} else
		{
			Toast.makeText(this, 2131230782, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on loadPage's worker thread. Returns the recorded picture path when the page already
	 * has one. Otherwise it renders the template with the page's text, or with the keyword when
	 * there is none, through the loader that matches the format. Other formats return "", which
	 * showImage treats as a failure.
	 */
	public final String resolvePagePath(int position)
	{
		Map map = getPageData(position);
		if (map.containsKey("key_image_path"))
			return (String) map.get("key_image_path");
		String text;
		if (map.containsKey("key_text"))
		{
			text = (String) map.get("key_text");
		} else
		{
			text = this.keyword;
		}

		TemplateItem templateItem = adapter
				.getItem(position);

		if (templateItem.getFormat() == 0)
			return TemplateCacheLoader.loadChatImage(this,
					templateItem.getId(), text, templateItem.getVersion(),
					uiHandler);
		if (templateItem.getFormat() == 1)
			return TemplateCacheLoader.loadEffectsImage(this,
					templateItem.getId(), text, templateItem.getVersion(),
					uiHandler);
		return "";
	}

	/**
	 * Only RESULT_OK results act, and always on the page at currentPosition, so this relies on the
	 * pager not having moved while the other screen was open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		if (RESULT_OK == resultCode)
		{
			View pageView = getPageView(currentPosition);
			TemplateItem templateItem = adapter
					.getItem(currentPosition);
			Map map = getPageData(currentPosition);
			switch (requestCode)
			{
			// 23 comes back from the replace-text screen. The page is rendered again with the
			// returned text on SaveImageTask, and its progress bar shows until onPostExecute hides
			// it.
			case 23:
				String repalceText = data
						.getStringExtra("repalceText");
				ProgressBar progress = (ProgressBar) pageView.findViewById(
						R.id.pb_save_image);
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(0);
				new SaveImageTask(this).execute(
						repalceText,
						String.valueOf(currentPosition));
				break;

			// 24 comes back from the editor. The page's replace and edit buttons lose their
			// listeners and clickability, and the edited file then becomes the page's
			// key_image_path.
			case 24:
				Button replaceButton = (Button) pageView
						.findViewById(2131165252);
				replaceButton.setClickable(false);
				replaceButton.setOnClickListener(null);
				replaceButton.setBackgroundResource(2130837851);
				Button editButton = (Button) pageView
						.findViewById(2131165525);
				editButton.setClickable(false);
				editButton.setOnClickListener(null);
				editButton.setBackgroundResource(2130837843);

				String resultPath = data.getStringExtra("result_path");
				if ((resultPath != null) && (resultPath.length() != 0))
				{
					Bitmap bitmap = BitmapUtils.decodeFile(resultPath);
					if (bitmap == null)
					{
						new File(resultPath).delete();
						Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
					} else
					{
						setPageImage(bitmap,
								templateItem, pageView,
								resultPath);
						map.put("key_image_path", resultPath);
						refreshPageState(currentPosition);
					}
				}
				break;
			// 25 passes RESULT_OK up to the caller and closes this screen.
			case 25:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}

	/**
	 * Shares the current page. It stops with a toast while the page's image has no bitmap yet.
	 */
	@Override
	public void onClick(View view)
	{
		View pageView = getPageView(currentPosition);
		TemplateItem templateItem = adapter
				.getItem(currentPosition);
		Map map = getPageData(currentPosition);
		ImageView shareImage = (ImageView) pageView
				.findViewById(2131165267);

		if (shareImage.getDrawable() == null
				|| ((BitmapDrawable) shareImage.getDrawable()).getBitmap() == null)
		{
			Toast.makeText(this, "图片正在加载中---", Toast.LENGTH_SHORT).show();
			return;
		}

		String imagePath = (String) map.get("key_image_path");

		switch (view.getId())
		{
		case R.id.sn_share:
		{
			// When FileSaver asks for the share dialog, that screen opens instead and nothing is
			// shared.
			if (FileSaver.needsShareDialog(this))
			{
				startActivity(new Intent(this,
						DialogShareKGActivity.class));
				return;
			}
			// The button stays unclickable until the copy and hand-off below are done.
			view.setClickable(false);
			savePath = PathUtils.getSharePath();
			if ((savePath == null) || (savePath.length() == 0))
			{
				Toast.makeText(getApplicationContext(), "存储卡已拔出，图片读取错误!",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (imagePath == null || imagePath.length() <= 0
					|| !new File(imagePath).exists())
			{
				Toast.makeText(getApplicationContext(), "图片读取错误",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The picture is copied to the share path and handed to FileSaver under the stable
			// name from buildImagePath.
			FileUtils.copyFile(imagePath, savePath);
			String fileName = buildImagePath(templateItem,
					map);
			FileSaver.setImage(savePath, fileName);
			FileSaver.share(this);

			// FileSaver.share above hands the file on (FileSharer).
			view.setClickable(true);
			// The reported text is the page's key_text joined to ShareState.tag with "##".
			AdStats.reportShare(this,
					map.get("key_text") + "##"
							+ com.talsatec.mtll.share.ShareState.tag,
					String.valueOf(templateItem.getId()),
					String.valueOf(templateItem.getFormat()),
					"0");

			ActivityStack.shareSent = true;

			setResult(RESULT_OK);
		}
			// After a share this screen and the screens held by ActivityStack are closed.
			finish();
			ActivityStack.finishAll();
			return;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(2130903104);
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.show();
		progressDialog.getWindow().setContentView(R.layout.progress_bar);
		helper = new AppPreferences(this);
		wxApi = WxApiFactory.getApi(this);
		// The adapter exists from here on, but LoadPagesTask sets it on the pager only once the
		// list is in.
		adapter = new SlideAdapter(this);

		// The starting keyword comes from the launching intent's text extra and is also put in the
		// search box.
		String keyword = getIntent().getStringExtra("text");
		this.keyword = keyword;
		contentLayout = (LinearLayout) findViewById(R.id.ll_content);
		findViewById(2131165249).setOnClickListener(
				new BackClickListener3(this));
		findViewById(R.id.bn_share_kg).setOnClickListener(
				new ShareClickListener2(this));
		findViewById(R.id.bn_toolbar).setOnClickListener(
				new ToolbarClickListener(this));
		searchButton = (Button) findViewById(2131165255);
		searchButton.setOnClickListener(new SearchClickListener2(this));
		searchInput = (AutoCompleteTextView) findViewById(R.id.et_search);
		searchInput.setHint(new AppPreferences(this)
				.getSearchHint());
		searchInput.setText(keyword);
		confirmButton = ((Button) findViewById(2131165257));
		confirmButton.setOnClickListener(new SearchButtonListener(this));
		// The watcher is added after setText, so filling the box above does not trigger it.
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		searchInput
				.setOnEditorActionListener(new SearchEditorListener(this));

		viewPager = ((TuLiaoViewPager) findViewById(2131165263));
		// The swipe listener refuses swipes past either end; the page change listener tracks the
		// current page and loads pages not yet shown.
		viewPager.swipeListener = new PageSelectListener(this);
		viewPager.setOnPageChangeListener(new PageChangeListener(this));

		tabContainer = (LinearLayout) findViewById(2131165519);
		addTabs();
		shareButton = (Button) findViewById(R.id.sn_share);
		shareButton.setOnClickListener(this);
		// In send or pick mode the single share button replaces the share bar; onResume makes the
		// same choice again.
		if ((ActivityStack.isSendMode())
				|| (ActivityStack.isPickMode()))
		{
			shareButton.setVisibility(View.VISIBLE);
			findViewById(R.id.ll_share).setVisibility(View.GONE);
		}
		// The first search runs on LoadPagesTask, which treats a null keyword as an empty string.
		new LoadPagesTask(this).execute(new Boolean[0]);

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
		com.umeng.a.a.a(this);
	}

	@Override
	public void onRequest(BaseRequest baseRequest)
	{
	}

	/**
	 * The visibility choice is redone on every resume, in both directions, so a mode change made
	 * while this screen was away shows on return.
	 */
	@Override
	protected void onResume()
	{
		if ((ActivityStack.isSendMode())
				|| (ActivityStack.isPickMode()))
		{
			shareButton.setVisibility(View.VISIBLE);
			findViewById(R.id.ll_share).setVisibility(View.GONE);
		} else
		{
			shareButton.setVisibility(View.GONE);
			findViewById(R.id.ll_share).setVisibility(View.VISIBLE);
		}

		super.onResume();
		StatService.onResume(this);
		com.umeng.a.a.b(this);
	}

	/** The chat (0) and effects (1) templates the keyword is blended into, in the server's order. */
	static final String BLEND_URL = "http://f.picchat.example/search/blend?keyword=";

	/** Loads a page's picture and extra info off the UI thread; UiHandler shows them. */
	final void loadPage(final int position)
	{
		// A position with no template, as after search clears pages, starts no thread.
		if (pages.get(position) == null)
			return;
		// Each call starts its own thread. The picture message is posted before the extra-info
		// request runs, so the picture shows without waiting for it. Null extra info posts
		// nothing.
		new Thread(new Runnable() {
			public void run()
			{
				String path = resolvePagePath(position);
				uiHandler.obtainMessage(1, position, 0, path).sendToTarget();
				String extInfo = fetchExtInfo(TuLiaoBlendSlideActivity.this, position);
				if (extInfo != null)
					uiHandler.obtainMessage(2, position, 0, extInfo).sendToTarget();
			}
		}).start();
	}

	/** 1: a page's picture (obj the path); 2: a page's extra info (obj the JSON). */
	static class UiHandler extends Handler
	{
		private final TuLiaoBlendSlideActivity activity;

		UiHandler(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Drops a message for a position that has neither a view nor a template, as happens
			// once search has cleared both for a new query.
			if (activity.pageViews.indexOfKey(msg.arg1) < 0 && activity.pages.get(msg.arg1) == null)
				return;
			if (msg.what == 1)
				activity.showImage(msg.arg1, (String) msg.obj);
			else if (msg.what == 2)
				showExtInfo(activity, msg.arg1, (String) msg.obj);
		}
	}

	/** The keyword's templates: pages 0..n-1 in the order found; the first page is loaded. */
	static class LoadPagesTask extends AsyncTask<Boolean, Void, SparseArray<TemplateItem>>
	{
		private final TuLiaoBlendSlideActivity activity;
		private final String keyword;

		LoadPagesTask(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
			// Copied now, on the UI thread, so a later search cannot change what this task
			// queries.
			this.keyword = activity.keyword == null ? "" : activity.keyword;
		}

		@Override
		protected SparseArray<TemplateItem> doInBackground(Boolean... params)
		{
			// The keyword is URL-encoded before it is appended to the query.
			return GifSearcher.loadList(BLEND_URL + Uri.encode(keyword));
		}

		@Override
		protected void onPostExecute(SparseArray<TemplateItem> result)
		{
			if (activity.progressDialog != null && activity.progressDialog.isShowing())
				activity.progressDialog.dismiss();
			// Pages are numbered 0..n-1 by index, whatever keys the returned array used.
			for (int i = 0; i < result.size(); i++)
				activity.pages.put(i, result.valueAt(i));
			// The pager gets its adapter only here, so it first asks for page views once pages
			// exist.
			activity.viewPager.setAdapter(activity.adapter);
			activity.adapter.notifyDataSetChanged();
			if (activity.pages.size() == 0)
				Toast.makeText(activity, "没有找到图片", Toast.LENGTH_SHORT).show();
			else
				activity.loadPage(0);
		}
	}

	/** Renders the current page again with a new text (params: text, position). */
	static class SaveImageTask extends AsyncTask<String, Void, String>
	{
		private final TuLiaoBlendSlideActivity activity;
		private String text;
		private int position;

		SaveImageTask(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params)
		{
			// The position arrives as a string because the task's params are strings. Text and
			// position are kept in fields for onPostExecute.
			text = params[0];
			position = Integer.parseInt(params[1]);
			return loadTemplateImage(activity, text, position);
		}

		@Override
		protected void onPostExecute(String path)
		{
			activity.getPageView(position).findViewById(R.id.pb_save_image).setVisibility(View.GONE);
			// A null render result becomes "", which showResult answers with its resource toast
			// rather than the storage one.
			activity.showResult(text, path == null ? "" : path, position);
		}
	}

	/**
	 * The page buttons: favourite (keep/remove a copy), previous, next, replace text (request 23),
	 * edit (request 24) and the list mode.
	 */
	static class ActionClickListener implements View.OnClickListener
	{
		private final TuLiaoBlendSlideActivity activity;

		ActionClickListener(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		public void onClick(View v)
		{
			int position = activity.currentPosition;
			Map<String, String> map = activity.getPageData(position);
			String path = map.get("key_image_path");
			switch (v.getId())
			{
			case 2131165520:
				// Favourite and edit need a picture and do nothing while the page has no
				// key_image_path.
				if (path == null)
					return;
				// The favourite file is named by buildImagePath. A tap adds a copy when none
				// exists and removes it otherwise, and the background then follows whether the
				// file exists after the toggle.
				File fav = new File(PathUtils.getFavoritePath(buildImagePath(activity.adapter.getItem(position), map)));
				if (fav.exists())
					fav.delete();
				else
					FileUtils.copyFile(path, fav.getPath());
				v.setBackgroundResource(fav.exists() ? 2130837809 : 2130837808);
				break;
			// Previous and next stay within 0..size-1, so taps at either end do nothing.
			case 2131165521:
				if (position > 0)
					activity.viewPager.setCurrentItem(position - 1);
				break;
			case 2131165522:
				if (position < activity.pages.size() - 1)
					activity.viewPager.setCurrentItem(position + 1);
				break;
			case 2131165252:
				Intent replace = new Intent(activity, ReplaceTextActivity.class);
				// The replace screen starts with the page's text, or the keyword when there is
				// none, and gets 30 as inputMax, the same limit search enforces.
				replace.putExtra("text", map.containsKey("key_text") ? map.get("key_text") : activity.keyword);
				replace.putExtra("inputMax", 30);
				activity.startActivityForResult(replace, 23);
				break;
			case 2131165525:
				if (path == null)
					return;
				Intent edit = new Intent(activity, DealMainActivity.class);
				edit.putExtra("image_path", path);
				edit.putExtra("is_from_tempate_info", true);
				edit.putExtra("temId", activity.adapter.getItem(position).getId());
				activity.startActivityForResult(edit, 24);
				break;
			case 2131165526:
				// Returns RESULT_OK with is_change_mode set to true and closes this screen.
				activity.setResult(RESULT_OK, new Intent().putExtra("is_change_mode", true));
				activity.finish();
				break;
			}
		}
	}

	/** Lets the extra text scroll inside the pager. */
	static class ExtContentTouchListener implements View.OnTouchListener
	{
		ExtContentTouchListener(TuLiaoBlendSlideActivity activity)
		{
		}

		public boolean onTouch(View v, MotionEvent event)
		{
			// Keeps the parent from taking the touch stream; returning false still lets the text
			// view handle the touch itself.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			return false;
		}
	}

	/** A long press copies the extra text. */
	static class ExtContentLongClickListener implements View.OnLongClickListener
	{
		private final TuLiaoBlendSlideActivity activity;
		private final TextView textView;

		ExtContentLongClickListener(TuLiaoBlendSlideActivity activity, TextView textView)
		{
			this.activity = activity;
			this.textView = textView;
		}

		public boolean onLongClick(View v)
		{
			((android.content.ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE))
					.setPrimaryClip(android.content.ClipData.newPlainText(null, textView.getText()));
			Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}

	static class OpenUrlClickListener implements View.OnClickListener
	{
		private final TuLiaoBlendSlideActivity activity;
		private final Uri uri;

		OpenUrlClickListener(TuLiaoBlendSlideActivity activity, Uri uri)
		{
			this.activity = activity;
			this.uri = uri;
		}

		public void onClick(View v)
		{
			// Opens the link in whichever app handles ACTION_VIEW for it.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	/** An atlas entry (the view's tag) opens its page in WebPageInfoActivity. */
	static class AtlasItemClickListener implements View.OnClickListener
	{
		private final TuLiaoBlendSlideActivity activity;

		AtlasItemClickListener(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		public void onClick(View v)
		{
			JSONObject item = (JSONObject) v.getTag();
			Intent intent = new Intent(activity, WebPageInfoActivity.class);
			intent.putExtra("title", item.optString("title"));
			intent.putExtra("url", item.optString("url"));
			// The current keyword goes along as the content extra.
			intent.putExtra("content", activity.keyword);
			intent.putExtra("small_image", item.optString("preview_image"));
			intent.putExtra("big_image", item.optString("image"));
			activity.startActivity(intent);
		}
	}

	/** A share tab: that target becomes the share's, then the current page is shared. */
	static class TabClickListener implements View.OnClickListener
	{
		private final TuLiaoBlendSlideActivity activity;
		private final TabItem tab;

		TabClickListener(TuLiaoBlendSlideActivity activity, TabItem tab)
		{
			this.activity = activity;
			this.tab = tab;
		}

		public void onClick(View v)
		{
			// Tab names are matched by suffix, and qzone is checked before qq. A name that matches
			// none falls through to fromFloatWX.
			if (tab.name.endsWith("qzone"))
				ShareState.fromFloatQZone(activity);
			else if (tab.name.endsWith("qq"))
				ShareState.fromFloatQQ(activity);
			else if (tab.name.endsWith("baihe"))
				ShareState.fromBaihe(activity);
			else if (tab.name.endsWith("sogou"))
				ShareState.fromSdkBeautify(activity);
			else
				ShareState.fromFloatWX(activity);
			// The share then runs through the activity's onClick as if the share button had been
			// tapped.
			activity.onClick(activity.shareButton);
		}
	}

	static class BackClickListener3 implements View.OnClickListener
	{
		private final TuLiaoBlendSlideActivity activity;

		BackClickListener3(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		public void onClick(View v)
		{
			activity.close();
		}
	}

	/** Shares the app itself. */
	static class ShareClickListener2 implements View.OnClickListener
	{
		private final TuLiaoBlendSlideActivity activity;

		ShareClickListener2(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		public void onClick(View v)
		{
			activity.startActivity(new Intent(activity, DialogShareKGActivity.class));
		}
	}

	/** Shows or hides the share tabs. */
	static class ToolbarClickListener implements View.OnClickListener
	{
		private final TuLiaoBlendSlideActivity activity;

		ToolbarClickListener(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		public void onClick(View v)
		{
			// The toggle acts on the tab container's parent, so the whole tab bar shows or hides.
			View tabs = (View) activity.tabContainer.getParent();
			tabs.setVisibility(tabs.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	static class SearchClickListener2 implements View.OnClickListener
	{
		private final TuLiaoBlendSlideActivity activity;

		SearchClickListener2(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		public void onClick(View v)
		{
			search(activity);
		}
	}

	static class SearchButtonListener implements View.OnClickListener
	{
		private final TuLiaoBlendSlideActivity activity;

		SearchButtonListener(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		public void onClick(View v)
		{
			search(activity);
		}
	}

	/** The confirm button shows only while the text differs from the keyword shown. */
	static class SearchTextWatcher implements TextWatcher
	{
		private final TuLiaoBlendSlideActivity activity;

		SearchTextWatcher(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		public void afterTextChanged(Editable s)
		{
			// Compared after trimming, as search trims its input; with a null keyword the button
			// always shows.
			activity.confirmButton.setVisibility(s.toString().trim().equals(activity.keyword) ? View.GONE : View.VISIBLE);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	static class SearchEditorListener implements OnEditorActionListener
	{
		private final TuLiaoBlendSlideActivity activity;

		SearchEditorListener(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Any editor action runs search, and returning true consumes it.
			search(activity);
			return true;
		}
	}

	/** Swiping past either end says so instead of moving. */
	static class PageSelectListener implements SwipeListener
	{
		private final TuLiaoBlendSlideActivity activity;

		PageSelectListener(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		public boolean onSwipeLeft()
		{
			// Returning false lets the pager move; returning true consumes the swipe with a toast.
			// An empty list counts as being at the end in both directions.
			if (activity.currentPosition < activity.pages.size() - 1)
				return false;
			Toast.makeText(activity, "已经是最后一张了:)", Toast.LENGTH_SHORT).show();
			return true;
		}

		public boolean onSwipeRight()
		{
			if (activity.currentPosition > 0)
				return false;
			Toast.makeText(activity, "已经是第一张了:)", Toast.LENGTH_SHORT).show();
			return true;
		}
	}

	static class PageChangeListener extends ViewPager.SimpleOnPageChangeListener
	{
		private final TuLiaoBlendSlideActivity activity;

		PageChangeListener(TuLiaoBlendSlideActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position)
		{
			activity.currentPosition = position;
			// A page that already has a picture is not loaded again. Any other page starts
			// loadPage each time it is selected until its picture arrives.
			if (!activity.getPageData(position).containsKey("key_image_path"))
				activity.loadPage(position);
		}
	}

	static class PageChangeAdapterListener implements PagerListener
	{
		PageChangeAdapterListener(TuLiaoBlendSlideActivity activity)
		{
		}
	}
}
