/*
 * Shows the picture section's channel tabs over a pager of channel pages, with an ad banner that
 * moves on by itself. populateTabs rebuilds the tab row and the pager from the image loader's
 * channel list. It then picks a tab by the remembered channel name through SelectTabTask, and the
 * pager listener and tab clicks keep selectedChannel, selectedIndex and the tab highlight in step.
 * onActivityCreated must run first, because it binds every view the other methods use. It also
 * starts the ad load, whose result is shown through adHandler, and a background check for new
 * channels, while results from the channel manager (code 19) and an app-wide tag read in onResume
 * both rebuild the tabs.
 */
package com.talsatec.mtll.main.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.ClassesActivity;
import com.talsatec.mtll.activity.MainPic.MainFragmentPagerAdapter;
import com.talsatec.mtll.activity.MainPic.PullRefreshViewFragment;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.model.ChannelInfo;
import com.talsatec.mtll.main.adapter.AdCyclePageAdapter;
import com.talsatec.mtll.nativecode.ADLiaoLiaoList;
import com.talsatec.mtll.util.AdRepository;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class BeautifulJpgFragment extends SuperFragment {

    HorizontalScrollView tabScrollView;
    LinearLayout tabContainer;
    ViewPager contentPager;

    private ImageView classesButton;
    private LinearLayout headerLayout;
    private LayoutInflater layoutInflater;
    ADLiaoLiaoList mainAdData;
    ADLiaoLiaoList secondAdData;

    AdCyclePageAdapter adAdapter;
    ViewPager adPager;
    RelativeLayout adContainer;
    LinearLayout adIndicator;
    private ImageView searchButton;

    List channelList = new ArrayList();
    /**
     * Channel to select after the tabs are rebuilt; it is matched against ChannelInfo names, so a
     * name that no longer exists falls back to selectedIndex.
     */
    private String selectedChannel = "推荐";
    /**
     * Last page index shown; populateTabs uses it only as the fallback when selectedChannel
     * matches no channel.
     */
    int selectedIndex = 0;
    /**
     * Both the posted adRunnable and the delayed message 1 go through this handler, so they run on
     * the thread that created the fragment, and onDestroy can cancel a pending advance.
     */
    Handler adHandler = new AdHandler(this);

	Runnable adRunnable = new TabSelectTask(this);
	private OnPageChangeListener pageChangeListener = new VoiceResultListener(this);
	private PullRefreshViewFragment pullRefreshFragment;

	/**
	 * Highlights the tab at the given index and scrolls it into view.
	 */
	static void highlightTab(BeautifulJpgFragment fragment, int index) {
		// Every tab is restyled on each call: the chosen one gets the selected color and size 20,
		// and all others go back to size 16, so only one tab looks selected.
		for (int i = 0; i < fragment.tabContainer.getChildCount(); i++) {
			View tabView = fragment.tabContainer.getChildAt(i);
			TextView tabTitle = (TextView) tabView.findViewById(2131231568);
			tabTitle.getTag();
			if (i == index) {
				tabTitle.setTextColor(fragment.getResources().getColor(2131099657));
				tabTitle.setTextSize(20.0F);
				// Scrolls only when the chosen tab is cut off. The test is true when the tab's
				// right edge lies past the visible right edge: left 400, width 100, view width 360
				// and scrollX 0 give 500 - 360 - 0 = 140, so the view scrolls to |100 + 400 - 360|
				// = 140 and the tab's right edge lines up with the view's right edge.
				if (tabView.getLeft() + tabView.getWidth() - fragment.tabScrollView.getWidth() - fragment.tabScrollView.getScrollX() > 0) {
					HorizontalScrollView scrollView = fragment.tabScrollView;
					int offset = tabView.getLeft() - fragment.tabScrollView.getWidth();
					scrollView.scrollTo(Math.abs(tabView.getWidth() + offset), 0);
				} else if (fragment.tabScrollView.getScrollX() - tabView.getLeft() > 0) {
					fragment.tabScrollView.scrollTo(tabView.getLeft(), 0);
				}
			} else {
				tabTitle.setTextColor(fragment.getResources().getColor(2131099655));
				tabTitle.setTextSize(16.0F);
			}
		}
	}

	/**
	 * Static entry that ShowKeyboardDelayTask uses to reach the private refresh.
	 */
	static void requestRefresh(BeautifulJpgFragment fragment, boolean force) {
		fragment.refreshContent(force);
	}

	/**
	 * Marks the classes button whenever there are new channels, and rebuilds the tabs when forced
	 * or when there are new channels; with force false and nothing new, it does nothing.
	 */
	private void refreshContent(boolean force) {
		if (MTApplication.getUserManager().hasNewClasses()) {
			classesButton.setImageResource(2130838301);
		}
		if ((force) || (MTApplication.getUserManager().hasNewClasses())) {
			populateTabs();
		}
	}

	private void populateTabs() {
		// Old tabs are dropped first so that repeated calls never stack a second row; the pager
		// adapter is replaced below for the same reason.
		tabContainer.removeAllViews();
		channelList = MTApplication.getImageLoader().getChannelList();
		new ChannelInfo();
		for (int i=0;i<channelList.size();i++) {
			ChannelInfo channelInfo = (ChannelInfo) channelList.get(i);
			View tabView = this.layoutInflater.inflate(2130903179, null);
			TextView tabTitle = (TextView) tabView.findViewById(2131231568);
			tabTitle.setTag(channelInfo);
			// Only the first tab starts large; SelectTabTask later calls highlightTab, which
			// restyles the tabs by the actual target.
			if (i == 0) {
				tabTitle.setTextSize(20.0F);
			} else {
				tabTitle.setTextSize(16.0F);
			}
			tabTitle.setText(channelInfo.getName());
			// Each listener keeps its tab's position, so a click selects the pager page with the
			// same index as the channel in channelList.
			tabView.setOnClickListener(new TabItemClickListener(this, i));
			tabContainer.addView(tabView);
		}
		MainFragmentPagerAdapter adapter = new MainFragmentPagerAdapter(getChildFragmentManager(), this, channelList);

		contentPager.setAdapter(adapter);
		// The listener is set after the adapter, so page changes from here on update
		// selectedChannel and the highlight.
		contentPager.setOnPageChangeListener(this.pageChangeListener);
		// The tab is chosen first by name, else by the old index clamped to the last tab. With 5
		// channels, an unknown name and selectedIndex 7, the target is 4; with no channels, 0 < 0
		// is false, so the target is -1, which SelectTabTask ignores.
		int targetIndex = -1;
		for (int i=0;i<channelList.size();i++)
		{
			if (((ChannelInfo)channelList.get(i)).getName().equals(this.selectedChannel))
			{
				targetIndex = i;
				break;
			}
		}

		if (targetIndex == -1)
		{
			if(selectedIndex<channelList.size())
				targetIndex = selectedIndex;
			else
				targetIndex = channelList.size()-1;
		}

		// The selection is applied after a short background pause rather than here, so that the
		// newly added tab views have positions for highlightTab's scroll math.
		new SelectTabTask(this).execute(targetIndex);
	}

	/**
	 * Shows the main ads in the ad pager, or hides the ad area when there are none or ads are disabled.
	 */
	static void showMainAds(BeautifulJpgFragment fragment) {
		// The banner stays only when the main ad list is non-empty and ads are enabled; every
		// other case, including null data from a failed load, ends in the GONE call at the bottom.
		if (fragment.mainAdData != null && fragment.mainAdData.getMain() != null && fragment.mainAdData.getMain().size() > 0) {
			fragment.adContainer.setVisibility(View.VISIBLE);
			fragment.adAdapter.setAds(fragment.mainAdData.getMain());
			fragment.adPager.setAdapter(fragment.adAdapter);
			int size = fragment.mainAdData.getMain().size();
			fragment.adIndicator.removeAllViews();
			// A single ad gets no indicator; for two or more, one dot is added per ad and the
			// first gets the other image to mark the current page.
			if (size < 2) {
				fragment.adIndicator.setVisibility(View.GONE);
			} else {
				for (int i = 0; i < size; i++) {
					ImageView dot = new ImageView(fragment.getActivity());
					dot.setImageResource(2130838274);
					dot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
					dot.setPadding(DensityUtil.dip2px(fragment.getActivity(), 3.0F), 0, 0, 0);
					dot.setScaleType(ImageView.ScaleType.CENTER);
					fragment.adIndicator.addView(dot);
				}
				fragment.adIndicator.setVisibility(View.VISIBLE);
				((ImageView) fragment.adIndicator.getChildAt(0)).setImageResource(2130838275);
			}
			// Auto-advance is scheduled only for more than one ad; the first move comes 5000 ms
			// later through AdHandler.
			if (fragment.mainAdData.getMain().size() > 1) {
				fragment.adHandler.sendEmptyMessageDelayed(1, 5000L);
			}
			// With ads enabled the method stops here and the container stays visible; otherwise it
			// falls through and the container is hidden again.
			if (MTApplication.enabled) {
				return;
			}
		}
		fragment.adContainer.setVisibility(View.GONE);
	}

	public static void noop() {
	}

	/**
	 * Calls made while the fragment is not added are dropped, so a reference is kept only for an
	 * attached fragment.
	 */
	public final void setPullRefreshFragment(PullRefreshViewFragment pullRefreshViewFragment) {
		if (isAdded()) {
			this.pullRefreshFragment = pullRefreshViewFragment;
		}
	}

	/**
	 * Dropped when the fragment is not added; otherwise the name takes effect at the next
	 * populateTabs.
	 */
	public final void setSelectedChannel(String channelName) {
		if (isAdded()) {
			this.selectedChannel = channelName;
		}
	}

	/**
	 * Click handler of the classes button. It swaps the button image when new channels exist,
	 * starts the channel manager from the hosting activity with request code 19, and clears the
	 * user manager's classes-changed flag.
	 */
	public void mainClasses(View v)
	{
		if (MTApplication.getUserManager().hasNewClasses()) {
			classesButton.setImageResource(2130838302);
		}
		getActivity().startActivityForResult(new Intent(getActivity(), ClassesActivity.class), 19);
		MTApplication.getUserManager().setClassesChanged(false);
		EventTracker.onEvent(getActivity(), "resource_classes_manage");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// All view lookups happen here, after onCreateView's layout exists; the static helpers and
		// listeners assume these fields are set.
		headerLayout = (LinearLayout)getView().findViewById(R.id.main_header_layout);
		tabScrollView = (HorizontalScrollView)getView().findViewById(R.id.tabScrollView);
		tabContainer = (LinearLayout)getView().findViewById(R.id.tabContainer);
		classesButton = (ImageView)getView().findViewById(R.id.main_open_classes);
		classesButton.setOnClickListener(new ClassesClickListener(this));
		contentPager = (ViewPager)getView().findViewById(R.id.contentPager);
		adPager = (ViewPager)getView().findViewById(R.id.ad_pager);
		// The ad pager is full width and fixed at 65 dp high.
		adPager.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DensityUtil.dip2px(getActivity(), 65.0f)));
		adContainer = (RelativeLayout)getView().findViewById(R.id.ad_pager_container);
		adIndicator = (LinearLayout)getView().findViewById(R.id.ad_indicator);
		// The adapter gets adHandler, the same handler that receives the advance message.
		adAdapter = new AdCyclePageAdapter(getActivity(), adPager, adIndicator, adHandler, 0);
		searchButton = (ImageView)getView().findViewById(R.id.main_search);
		searchButton.setOnClickListener(new SearchClickListener(this));
		// Forces a tab build when the image loader already has channels; otherwise tabs are built
		// only if there are new channels.
		refreshContent(MTApplication.getImageLoader().getChannelList().size()>0);
		// Starts the ad load and the background new-channel check; both report back through
		// onPostExecute.
		new TabClickListener(this).execute(new String[0]);
		new ShowKeyboardDelayTask(this).execute(new String[0]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. Code 19 rebuilds the tabs when the select_change
		// extra is true, selecting the channel named by the text extra if one was given and
		// otherwise keeping the current name.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
				case 19: //频道管理界面返回
					boolean selectChanged = data.getBooleanExtra("select_change", false);
					if (selectChanged) {
						String channelName = data.getStringExtra("text");
						if (channelName != null) {
							selectedChannel = data.getStringExtra("text");
						}
						populateTabs();
					}
					break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutInflater = inflater;
		// The inflater is kept because populateTabs inflates one view per tab with it.
		return inflater.inflate(2130903156, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending banner advance so that AdHandler does not act after destruction.
		this.adHandler.removeMessages(1);
	}

	@Override
	public void onResume() {
		super.onResume();
       // A tag set elsewhere in the app picks the channel once: it becomes selectedChannel, the
       // tabs are rebuilt to select it, and it is cleared so that later resumes keep the user's
       // choice.
       if(MTApplication.appTag!=null)
       {
    	   selectedChannel = MTApplication.appTag;
    	   populateTabs();
    	   MTApplication.appTag = null;
       }
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		// adContainer is null until onActivityCreated, so early calls skip the hiding.
		if(!MTApplication.enabled && this.adContainer!=null)
		{
			adContainer.setVisibility(View.GONE);
		}
	}

	/** Message 1: the ad banner moves on one page. */
	static class AdHandler extends Handler {
		final BeautifulJpgFragment fragment;

		AdHandler(BeautifulJpgFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only message 1 is handled; the null check covers a message that arrives before the
			// views are bound.
			if (msg.what == 1 && fragment.adPager != null) {
				fragment.adPager.setCurrentItem(fragment.adPager.getCurrentItem() + 1);
			}
		}
	}

	/** Puts the loaded ads into the banner. */
	static class TabSelectTask implements Runnable {
		final BeautifulJpgFragment fragment;

		TabSelectTask(BeautifulJpgFragment fragment) {
			this.fragment = fragment;
		}

		public void run() {
			// Skipped when the view is gone, since showMainAds touches the bound views.
			if (fragment.getView() != null) {
				showMainAds(fragment);
			}
		}
	}

	/** The channel page shown marks its tab and becomes the selected channel. */
	static class VoiceResultListener implements OnPageChangeListener {
		final BeautifulJpgFragment fragment;

		VoiceResultListener(BeautifulJpgFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Runs for swipes and for setCurrentItem calls alike; selectedIndex is always updated, but
		 * the name is taken only when the position lies inside channelList.
		 */
		public void onPageSelected(int position) {
			fragment.selectedIndex = position;
			if (position < fragment.channelList.size()) {
				fragment.selectedChannel = ((ChannelInfo) fragment.channelList.get(position)).getName();
			}
			highlightTab(fragment, position);
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	static class TabItemClickListener implements View.OnClickListener {
		final BeautifulJpgFragment fragment;
		final int index;

		TabItemClickListener(BeautifulJpgFragment fragment, int index) {
			this.fragment = fragment;
			this.index = index;
		}

		public void onClick(View v) {
			// The direct highlight also covers a click on the tab that is already current, where
			// changing the page would not fire the page listener.
			fragment.contentPager.setCurrentItem(index);
			highlightTab(fragment, index);
		}
	}

	/** Selects a channel once the tab row has been laid out, so it can scroll to it. */
	static class SelectTabTask extends AsyncTask<Integer, Void, Integer> {
		final BeautifulJpgFragment fragment;

		SelectTabTask(BeautifulJpgFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// The 100 ms pause happens off the main thread; an interruption just ends it
				// early.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer index) {
			// A destroyed view, or a negative index such as the -1 from an empty channel list,
			// ends the task without touching the pager.
			if (fragment.getView() == null || index < 0) {
				return;
			}
			fragment.selectedIndex = index;
			fragment.contentPager.setCurrentItem(index);
			highlightTab(fragment, index);
		}
	}

	static class ClassesClickListener implements View.OnClickListener {
		final BeautifulJpgFragment fragment;

		ClassesClickListener(BeautifulJpgFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			fragment.mainClasses(v);
		}
	}

	/** Opens the search popup of the picture tab. */
	static class SearchClickListener implements View.OnClickListener {
		final BeautifulJpgFragment fragment;

		SearchClickListener(BeautifulJpgFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// Search is handed to the parent fragment only when it is a BeautifulFragment;
			// otherwise the click does nothing.
			if (fragment.getParentFragment() instanceof BeautifulFragment) {
				((BeautifulFragment) fragment.getParentFragment()).search(v);
			}
		}
	}

	/** Loads the ads of the main page, then shows them in the banner. */
	static class TabClickListener extends AsyncTask<String, Void, ADLiaoLiaoList> {
		final BeautifulJpgFragment fragment;

		TabClickListener(BeautifulJpgFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected ADLiaoLiaoList doInBackground(String... params) {
			Activity activity = fragment.getActivity();
			// A detached fragment yields null, which showMainAds treats as no ads.
			return activity == null ? null : AdRepository.loadAdList(activity);
		}

		@Override
		protected void onPostExecute(ADLiaoLiaoList ads) {
			fragment.mainAdData = ads;
			// The result is shown by posting adRunnable rather than by calling showMainAds
			// directly; TabSelectTask then checks that the view still exists.
			fragment.adHandler.post(fragment.adRunnable);
		}
	}

	/** Marks the channel button when new channels came, and refreshes the tabs then. */
	static class ShowKeyboardDelayTask extends AsyncTask<String, Void, Boolean> {
		final BeautifulJpgFragment fragment;

		ShowKeyboardDelayTask(BeautifulJpgFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The check runs in the background; a true result with a live view rebuilds the tabs
			// through requestRefresh without forcing.
			return MTApplication.getUserManager().hasNewClasses();
		}

		@Override
		protected void onPostExecute(Boolean hasNew) {
			if (hasNew && fragment.getView() != null) {
				requestRefresh(fragment, false);
			}
		}
	}
}
