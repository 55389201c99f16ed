/*
 * Shows the share templates for the current keyword as pages in a ViewPager with one indicator dot
 * per page. Items live in activity.shareCache, with a per-item map from activity.getItemMap, and
 * each page holds getTabCount() items. setKeyword clears the cache, maps and pager, then starts
 * LoadListTask. loadItemImage works out a local path and URL for an item, queues the image load
 * and writes the path and text back into the item's map. shareItem later reads those values to
 * copy the image into the share directory, mark it shared and log an event for the share target.
 * onPause reports the keyword, current page and page count.
 */
package com.talsatec.mtll.activity.adt;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.model.ShareTemplate;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.ActivityHelper;
import com.talsatec.mtll.util.ImageRequest;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.TemplateUtils;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class TuliaoListFragment extends SuperFragment {
	ViewPager pager;
	ListPagerAdapter pagerAdapter;
	LinearLayout indicatorLayout;
	LinearLayout.LayoutParams dotParams;
	private ImageView vipButton;
	MainActivity activity;
	LinearLayout dotsContainer;
	/**
	 * Starts at 1 and is reset to 1 by setKeyword; reported by onPause.
	 */
	int currentPage = 1;
	String keyword;
	ImageView prevButton;
	ListListener listener;

	/**
	 * The float cast avoids integer division: 10 items at 4 per page gives ceil(2.5) = 3 pages,
	 * and an empty list gives 0.
	 */
	final int getPageCount() {
		return (int) Math.ceil((float) activity.shareCache.getList().size()
				/ activity.getTabCount());
	}

	/**
	 * Resolves which file and URL show the item at position: a path already in its map is reused
	 * with an empty URL; otherwise the text comes from the map or the fragment keyword, and the
	 * template format chooses the image helpers (0) or the effect-image helpers (1).
	 */
	static void loadItemImage(TuliaoListFragment fragment, int position,
			View view) {
		Map map = fragment.activity.getItemMap(position);
		String path;
		String url;
		if (map.containsKey("key_image_path")) {
			path = (String) map.get("key_image_path");
			url = "";
		} else {
			String text;
			if (map.containsKey("key_text")) {
				text = (String) map.get("key_text");
			} else {
				text = fragment.keyword;
			}
			ShareTemplate template = (ShareTemplate) fragment.activity.shareCache
					.getList().get(position);
			if (template.getFormat() == 0) {
				int templateId = template.getTemplateId();
				int styleId = template.getStyleId();
				// The text hash is part of the path, so different text gives a different file;
				// shareItem uses the same hash of key_text when marking an image shared.
				int textHash = text.hashCode();
				String inputType;
				// A per-item input type in the map overrides the activity-wide inputType.
				if (map.containsKey("key_input_type")) {
					inputType = (String) map.get("key_input_type");
				} else {
					inputType = fragment.activity.inputType;
				}
				path = TemplateUtils.getImagePath(templateId, styleId,
						textHash, inputType);
				MainActivity context = fragment.activity;
				int urlTemplateId = template.getTemplateId();
				template.getStyleId();
				String urlInputType;
				if (map.containsKey("key_input_type")) {
					urlInputType = (String) map.get("key_input_type");
				} else {
					urlInputType = fragment.activity.inputType;
				}
				url = TemplateUtils.getImageUrl(context, urlTemplateId, text,
						urlInputType);
			} else if (template.getFormat() == 1) {
				int templateId = template.getTemplateId();
				int styleId = template.getStyleId();
				int textHash = text.hashCode();
				String inputType;
				if (map.containsKey("key_input_type")) {
					inputType = (String) map.get("key_input_type");
				} else {
					inputType = fragment.activity.inputType;
				}
				path = TemplateUtils.getEffectImagePath(templateId, styleId,
						textHash, inputType);
				MainActivity context = fragment.activity;
				int urlTemplateId = template.getTemplateId();
				template.getStyleId();
				String urlInputType;
				if (map.containsKey("key_input_type")) {
					urlInputType = (String) map.get("key_input_type");
				} else {
					urlInputType = fragment.activity.inputType;
				}
				url = TemplateUtils.getEffectImageUrl(context, urlTemplateId,
						text, urlInputType);
			} else {
				// Any other format gets an empty path and URL, but a request is still queued
				// below.
				url = "";
				path = "";
			}
		}
		// requireNonNull fails here with a NullPointerException if the image loader is null.
		ImageRequest request = new ImageRequest(
				Objects.requireNonNull(MTApplication.getImageLoader()));
		request.width = 100;
		request.height = 100;
		request.filePath = path;
		request.url = url;
		request.callback = new ItemImageCallback(fragment, view);
		ActivityHelper loader = MTApplication.getImageLoader();
		loader.load(request, 24);
		// Storing the path and text means later calls for this item take the cached-path branch
		// above, and shareItem can find the file.
		map.put("key_image_path", request.filePath);
		String savedText;
		if (map.containsKey("key_text")) {
			savedText = (String) map.get("key_text");
		} else {
			savedText = fragment.keyword;
		}
		map.put("key_text", savedText);
	}

	/**
	 * Copies an item's image to the share directory and logs a share event, or shows an error
	 * toast when the share directory or stored path is empty or the file does not exist.
	 */
	static void shareItem(TuliaoListFragment fragment, ShareTemplate template) {
		Map map = fragment.activity.getItemMap(template.getPosition());
		String imagePath = (String) map.get("key_image_path");
		String shareDir = TemplateUtils.getShareDir();
		// An empty or null share directory shows a different toast from a missing image.
		if (shareDir != null && shareDir.length() != 0) {
			if (imagePath != null && imagePath.length() > 0) {
				if (!new File(imagePath).exists()) {
					Toast.makeText(fragment.activity, "图片读取错误!",
							Toast.LENGTH_SHORT).show();
				} else {
					FileUtils.copyFile(imagePath, shareDir);
					String fileName = FileUtils.getFileName((String) map
							.get("key_image_path"));
					// Format 0 files named with "local_" or "chat_" are not marked shared; for
					// format 1 the skipped prefixes are "local_" and "effects_".
					if (template.getFormat() == 0) {
						if (!fileName.startsWith("local_")
								&& !fileName.startsWith("chat_")) {
							TemplateUtils.markImageShared(
									template.getTemplateId(),
									template.getStyleId(),
									((String) map.get("key_text")).hashCode());
						}
					} else if (template.getFormat() == 1
							&& !fileName.startsWith("local_")
							&& !fileName.startsWith("effects_")) {
						TemplateUtils.markEffectShared(
								template.getTemplateId(),
								template.getStyleId(),
								((String) map.get("key_text")).hashCode());
					}
					if ("0".equals(fragment.activity.inputType)) {
						new StringBuilder("s").append(fragment.keyword);
					} else {
						new StringBuilder("h").append(fragment.keyword);
					}
					Properties properties = new Properties();
					properties.put("tem_id",
							String.valueOf(template.getTemplateId()));
					properties.put("format",
							String.valueOf(template.getFormat()));
					// The checks run in a fixed order: the isWeixin checks first, then the
					// third-party checks, then four single targets; the first match picks the
					// event name, and if none matches, no event is logged.
					if (!ShareState.isWeixinApp()
							&& !ShareState.isWeixinPlugin()) {
						if (!ShareState.isThirdApp()
								&& !ShareState.isThirdPlugin()) {
							if (ShareState.isQq()) {
								EventTracker.onEvent(fragment.activity,
										"im_share_qq", properties);
							} else if (ShareState.isBaihe()) {
								EventTracker.onEvent(fragment.activity,
										"im_share_baihe", properties);
							} else if (ShareState.isSogou()) {
								EventTracker.onEvent(fragment.activity,
										"im_share_sogou", properties);
							} else if (ShareState.isQzone()) {
								EventTracker.onEvent(fragment.activity,
										"im_share_qzone", properties);
							}
						} else {
							EventTracker.onEvent(fragment.activity,
									"im_share_thrid", properties);
						}
					} else {
						EventTracker.onEvent(fragment.activity,
								"im_share_wx", properties);
					}
				}
			} else {
				Toast.makeText(fragment.activity, "图片读取错误!",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(fragment.activity, "存储卡已拔出，图片读取错误!",
					Toast.LENGTH_SHORT).show();
		}
	}

	static void buildKeywordTag(TuliaoListFragment fragment) {
		if (fragment.listener != null) {
			if ("0".equals(fragment.activity.inputType)) {
				new StringBuilder("s").append(fragment.keyword);
			} else {
				new StringBuilder("h").append(fragment.keyword);
			}
		}
	}

	/**
	 * Rebuilds the dots from scratch, one per page, so it must run again whenever the item count
	 * or tab count changes.
	 */
	static void updateIndicators(TuliaoListFragment fragment) {
		fragment.indicatorLayout.removeAllViews();
		for (int i = 0; i < fragment.getPageCount(); i++) {
			ImageView dot = new ImageView(fragment.activity);
			dot.setLayoutParams(fragment.dotParams);
			// first page starts highlighted
			if (i == 0) {
				dot.setBackgroundResource(2130837590);
			} else {
				dot.setBackgroundResource(2130837591);
			}
			fragment.indicatorLayout.addView(dot);
		}
	}

	public final void scrollToItem(int i) {
		// i is a zero-based item index: with 4 items per page, i = 3 gives ceil(1) = 1 and page 0,
		// while i = 4 gives ceil(1.25) = 2 and page 1.
		int pid = (int) Math.ceil((float) (i + 1) / activity.getTabCount());
		pager.setCurrentItem(pid - 1);
		// The runnable is posted 200 ms after the page switch rather than run at once.
		new Handler().postDelayed(new ScrollRunnable(this), 200);
	}

	public final void setListener(ListListener lr) {
		listener = lr;
	}

	/**
	 * Can be called before onCreateView, so each view is null-checked; the cache and maps are
	 * cleared before LoadListTask starts, so loading begins from an empty list.
	 */
	public final void setKeyword(String k) {
		keyword = k;
		currentPage = 1;
		if (activity != null) {
			activity.shareCache.getList().clear(); // 清空分享数据
			activity.mapsByType.clear();
		}
		if (pager != null) {
			pager.removeAllViews();
			// Detaching the adapter drops the previous keyword's pages.
			pager.setAdapter(null);
		}
		if (prevButton != null) {
			prevButton.setVisibility(View.GONE);
		}
		if (dotsContainer != null) {
			dotsContainer.setVisibility(View.VISIBLE);
		}
		new LoadListTask(this).execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.pageName = "TuliaoListFragment";
		activity = (MainActivity) getActivity();
		View rootView = inflater.inflate(R.layout.activity_main_content,
				container, false);
		prevButton = (ImageView) rootView.findViewById(R.id.mainprevbtn);
		prevButton.setOnClickListener(new PrevClickListener(this));
		dotsContainer = (LinearLayout) rootView.findViewById(R.id.mtll_share_list_dot_container);
		pager = (ViewPager) rootView.findViewById(R.id.mtll_share_viewpager);
		pager.setOnPageChangeListener(new ListPageChangeListener(this));
		pagerAdapter = new ListPagerAdapter(this);
		indicatorLayout = (LinearLayout) rootView
				.findViewById(R.id.mainmenu_indicatorlayout);
		// One LayoutParams object is shared by every dot; leftMargin is in pixels.
		dotParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dotParams.leftMargin = 10;
		vipButton = (ImageView) rootView
				.findViewById(R.id.mainvipupdate);
		vipButton.setOnClickListener(new VipUpdateClickListener(this));
		// Shown only when an update is flagged; otherwise the layout's own visibility stays.
		if (MTApplication.getUserManager().hasVipUpdate()) {
			vipButton.setVisibility(View.VISIBLE);
		}
		rootView.setOnClickListener(new ListRootClickListener(this));
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Logs the browse on every pause, using the page count computed at that moment.
		AdStats.logBrowse(activity, keyword, currentPage, getPageCount());
	}

}
