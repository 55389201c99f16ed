/*
 * Hosts the chat tab: a two-page switcher whose pages come from PrivateChatFragmentAdapter, a
 * notice bar, shortcut buttons and an auto-scrolling ad banner. onActivityCreated binds the views,
 * shows page 0 and starts LoadNoticeTask, whose result is stored in adList and drawn by
 * showAdBanner. autoScrollHandler is also handed to AdCyclePageAdapter; it advances the pager on
 * message 1, which showAdBanner schedules and which onDestroy and the dismiss button cancel.
 * Screens that need an account go through openSignedIn, which swaps in LoginActivity when nobody
 * is signed in.
 */
package com.talsatec.mtll.main.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.AdRepository;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.main.activity.LoginActivity;
import com.talsatec.mtll.main.activity.MtllApp;
import com.talsatec.mtll.main.adapter.AdCyclePageAdapter;
import com.talsatec.mtll.main.adapter.PrivateChatFragmentAdapter;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.nativecode.ADLiaoLiaoList;
import com.talsatec.mtll.privatechat.activity.AddFriendActivity;
import com.talsatec.mtll.privatechat.activity.CreateGroupTalkActivity;
import com.talsatec.mtll.privatechat.activity.MessagesActivity;
import com.talsatec.mtll.privatechat.activity.TempSessionsActivity;

public class PrivateChatFragment extends SuperFragment implements View.OnClickListener {

    /**
     * The frame the tab adapter instantiates its two pages into; switching is done by hand in
     * onClick.
     */
    private FrameLayout tabContainer;

    private RelativeLayout chatListTab;

    private RelativeLayout closeFriendsTab;

    private TextView chatListLabel;

    private TextView closeFriendsLabel;

    /**
     * The two indicators' visibility is the selected-tab state; onClick reads it to avoid
     * re-selecting the current tab.
     */
    private View chatListIndicator;

    private View closeFriendsIndicator;

    private PrivateChatFragmentAdapter tabAdapter;

    /**
     * Shown in onResume only while MtllApp reports a signed-in user.
     */
    LinearLayout noticeLayout;

    /**
     * Its tag holds the fold state that AdToggleClickListener reads; onActivityCreated sets it to
     * 0, meaning shown.
     */
    ImageView closeAdButton;

    ViewPager adPager;

    RelativeLayout adContainer;

    LinearLayout adIndicatorLayout;

    AdCyclePageAdapter adAdapter;

    /**
     * Set by LoadNoticeTask; null until then, or when the task found no activity.
     */
    ADLiaoLiaoList adList;

    ADLiaoLiaoList friendAdList;

    /**
     * Created together with the fragment, before any view exists, which is why handleMessage
     * checks adPager for null.
     */
    Handler autoScrollHandler = new AutoScrollHandler(PrivateChatFragment.this);

    /**
     * 关闭广告的按钮
     */
    private ImageView adDismissButton;

    /**
     * 显示广告轮播及其指示点，没有广告时隐藏广告区域
     */
    static void showAdBanner(PrivateChatFragment fragment) {
        // The banner is filled only for a non-null list with at least one chat ad; every other
        // case falls through and hides it.
        if (fragment.adList != null && fragment.adList.getChat() != null && fragment.adList.getChat().size() > 0) {
            fragment.adAdapter.setAds(fragment.adList.getChat());
            fragment.adPager.setAdapter(fragment.adAdapter);
            int size = fragment.adList.getChat().size();
            fragment.adIndicatorLayout.removeAllViews();
            // A single ad gets no indicator points; with two or more, one point is added per ad.
            if (size < 2) {
                fragment.adIndicatorLayout.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < size; i++) {
                    ImageView point = new ImageView(fragment.getActivity());
                    point.setImageResource(2130838274);
                    point.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0F));
                    point.setPadding(DensityUtil.dip2px(fragment.getActivity(), 3.0F), 0, 0, 0);
                    point.setScaleType(ImageView.ScaleType.CENTER);
                    fragment.adIndicatorLayout.addView(point);
                }
                fragment.adIndicatorLayout.setVisibility(View.VISIBLE);
                ((ImageView) fragment.adIndicatorLayout.getChildAt(0)).setImageResource(2130838275);
            }
            fragment.adContainer.setVisibility(View.VISIBLE);
            // Auto-scroll is scheduled only with more than one ad, as message 1 after 5000 ms.
            if (fragment.adList.getChat().size() > 1) {
                fragment.autoScrollHandler.sendEmptyMessageDelayed(1, 5000L);
            }
            // With ads, the banner stays visible only when MTApplication.enabled is true;
            // otherwise control falls through and hides it, exactly as when there are no ads.
            if (MTApplication.enabled || fragment.adContainer == null) {
                return;
            }
        }
        fragment.adContainer.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getView().findViewById(R.id.barrage_search).setOnClickListener(new CancelClickListener(PrivateChatFragment.this));
        this.getView().findViewById(R.id.barrage_online).setOnClickListener(new ConfirmClickListener(PrivateChatFragment.this));
        noticeLayout = (LinearLayout) PrivateChatFragment.this.getView().findViewById(R.id.ll_notice_layout);
        closeAdButton = (ImageView) getView().findViewById(R.id.im_close_ad);
        TextView addFriend = (TextView) getView().findViewById(R.id.f_chat_menu);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set from
        // the drawable's own minimum size.
        Drawable menuDrawable = getActivity().getResources().getDrawable(2130837540);
        menuDrawable.setBounds(0, 0,
                menuDrawable.getMinimumWidth(), menuDrawable.getMinimumHeight());
        addFriend.setCompoundDrawables(menuDrawable, null, null, null);
        addFriend.setText("    ");
        addFriend.setOnClickListener(new MenuClickListener(this));
        closeAdButton.setTag(0);
        closeAdButton.setOnClickListener(new AdToggleClickListener(PrivateChatFragment.this));

        tabContainer = (FrameLayout) getView().findViewById(R.id.fl_tab_container);
        chatListTab = (RelativeLayout) getView().findViewById(R.id.rl_chat_list_button);
        closeFriendsTab = (RelativeLayout) getView().findViewById(R.id.rl_close_friends_button);

        chatListLabel = (TextView) getView().findViewById(R.id.tv_chat_list_button);
        closeFriendsLabel = (TextView) getView().findViewById(R.id.tv_close_friends_button);
        chatListIndicator = getView().findViewById(R.id.view_chat_list_indicator);
        closeFriendsIndicator = getView().findViewById(R.id.view_close_friends_indicator);

        // Page 0 is put in place by hand with the same three calls onClick repeats for each
        // switch.
        tabAdapter = new PrivateChatFragmentAdapter(getChildFragmentManager(), this);
        Fragment fragment = (Fragment) tabAdapter.instantiateItem(tabContainer, 0);
        tabAdapter.setPrimaryItem(tabContainer, 0, fragment);
        tabAdapter.finishUpdate(tabContainer);

        adPager = (ViewPager) getView().findViewById(R.id.adv_vp_container);
        // Fixed banner height of 65 dp, converted to pixels.
        adPager.setLayoutParams(new RelativeLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(), 65f)));
        adContainer = (RelativeLayout) getView().findViewById(R.id.adv_layout);
        adIndicatorLayout = (LinearLayout) getView().findViewById(R.id.ll_cycle_point_container);
        adAdapter = new AdCyclePageAdapter(getActivity(), adPager, adIndicatorLayout, autoScrollHandler, 1);

        adDismissButton = (ImageView) getView().findViewById(R.id.adv_dismiss_button);

        adDismissButton.setOnClickListener(new AdDismissClickListener(PrivateChatFragment.this));

        chatListTab.setOnClickListener(this);
        closeFriendsTab.setOnClickListener(this);

        // Started last, after adAdapter and the banner views exist, because its result is drawn
        // through them.
        new LoadNoticeTask(PrivateChatFragment.this).execute();
    }

    @Override
    public void onClick(View v) {
        Fragment fragment;
        switch (v.getId()) {
            case R.id.rl_chat_list_button:
                // Acts only when the tab is not already selected, so repeated taps neither rebuild
                // the page nor record another event.
                if (chatListIndicator.getVisibility() != View.VISIBLE) {
                    chatListIndicator.setVisibility(View.VISIBLE);
                    closeFriendsIndicator.setVisibility(View.INVISIBLE);
                    // Color 2131099713 marks the selected label and 2131099698 the other one; the
                    // second branch swaps them.
                    chatListLabel.setTextColor(getActivity().getResources().getColor(2131099713));
                    closeFriendsLabel.setTextColor(getActivity().getResources().getColor(2131099698));
                    fragment = (Fragment) tabAdapter.instantiateItem(tabContainer, 0);
                    tabAdapter.setPrimaryItem(tabContainer, 0, fragment);
                    tabAdapter.finishUpdate(tabContainer);
                    EventTracker.onEvent(getActivity(), "chat_chat_list_view_bt", null);
                }
                break;

            case R.id.rl_close_friends_button:
                if (closeFriendsIndicator.getVisibility() != View.VISIBLE) {
                    chatListIndicator.setVisibility(View.INVISIBLE);
                    closeFriendsIndicator.setVisibility(View.VISIBLE);
                    closeFriendsLabel.setTextColor(getActivity().getResources().getColor(2131099713));
                    chatListLabel.setTextColor(getActivity().getResources().getColor(2131099698));
                    fragment = (Fragment) tabAdapter.instantiateItem(tabContainer, 1);
                    tabAdapter.setPrimaryItem(tabContainer, 1, fragment);
                    tabAdapter.finishUpdate(tabContainer);
                    EventTracker.onEvent(getActivity(), "chat_close_friend_bt", null);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2130903159, null);
    }

    /**
     * 清除handler的延时
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        autoScrollHandler.removeMessages(1);
    }

    /**
     * if login success then show notice layout
     * otherwise hide show notice layout
     */
    @Override
    public void onResume() {
        super.onResume();
        if (MtllApp.getInstance().isLoggedIn() && noticeLayout != null){
            noticeLayout.setVisibility(View.VISIBLE);
        } else{
            noticeLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Whenever MTApplication.enabled is false, the banner is hidden on every visibility
        // change; the null check covers calls made before onActivityCreated.
        if (!MTApplication.enabled && adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /** Message 1: the ad banner moves on one page. */
    static class AutoScrollHandler extends Handler {
        final PrivateChatFragment fragment;

        AutoScrollHandler(PrivateChatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message moves one page forward from the current page; this handler does not
            // post the next message itself.
            if (msg.what == 1 && fragment.adPager != null) {
                fragment.adPager.setCurrentItem(fragment.adPager.getCurrentItem() + 1);
            }
        }
    }

    /** Opens a chat screen, or the sign-in first when nobody is signed in. */
    static void openSignedIn(PrivateChatFragment fragment, Class<?> screen) {
        // Started from the activity with request code 5, so any result goes to the activity.
        Intent intent = new Intent(fragment.getActivity(), UserManager.isLoggedIn() ? screen : LoginActivity.class);
        fragment.getActivity().startActivityForResult(intent, 5);
    }

    /** Search button: looks a user up to add. */
    static class CancelClickListener implements View.OnClickListener {
        final PrivateChatFragment fragment;

        CancelClickListener(PrivateChatFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            openSignedIn(fragment, AddFriendActivity.class);
            EventTracker.onEvent(fragment.getActivity(), "chat_barrage_search_bt");
        }
    }

    /** Online button: the temporary chats with people not yet friends. */
    static class ConfirmClickListener implements View.OnClickListener {
        final PrivateChatFragment fragment;

        ConfirmClickListener(PrivateChatFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            openSignedIn(fragment, TempSessionsActivity.class);
            EventTracker.onEvent(fragment.getActivity(), "chat_barrage_online_bt");
        }
    }

    /** The "+" menu: add a friend, start a group chat, the friend requests. */
    static class MenuClickListener implements View.OnClickListener {
        final PrivateChatFragment fragment;

        MenuClickListener(PrivateChatFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            PopupMenu menu = new PopupMenu(fragment.getActivity(), v);
            // Item ids 0, 1 and 2 double as indices into screens below, so adding or reordering
            // items must keep both in step; for example, 发起群聊 has id 1 and opens
            // CreateGroupTalkActivity.
            menu.getMenu().add(0, 0, 0, "添加好友");
            menu.getMenu().add(0, 1, 1, "发起群聊");
            menu.getMenu().add(0, 2, 2, "好友请求");
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Class<?>[] screens = { AddFriendActivity.class, CreateGroupTalkActivity.class, MessagesActivity.class };
                    openSignedIn(fragment, screens[item.getItemId()]);
                    return true;
                }
            });
            menu.show();
        }
    }

    /** The small button over the banner folds it away or back (tag 0 shown, 1 folded). */
    static class AdToggleClickListener implements View.OnClickListener {
        final PrivateChatFragment fragment;

        AdToggleClickListener(PrivateChatFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            // Any tag other than Integer 0, including null, counts as folded, so a tap shows the
            // pager and stores 0 again. Only the pager changes; adContainer keeps its visibility.
            boolean shown = Integer.valueOf(0).equals(v.getTag());
            fragment.adPager.setVisibility(shown ? View.GONE : View.VISIBLE);
            v.setTag(shown ? 1 : 0);
        }
    }

    /** Closes the banner for this run. */
    static class AdDismissClickListener implements View.OnClickListener {
        final PrivateChatFragment fragment;

        AdDismissClickListener(PrivateChatFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            // The pending scroll is removed first so a hidden banner does not keep paging; the
            // container is shown again only if showAdBanner runs again.
            fragment.autoScrollHandler.removeMessages(1);
            fragment.adContainer.setVisibility(View.GONE);
            EventTracker.onEvent(fragment.getActivity(), "chat_ad_dismiss_bt");
        }
    }

    /** Loads the ads of the chat page, then shows the banner. */
    static class LoadNoticeTask extends AsyncTask<Void, Void, ADLiaoLiaoList> {
        final PrivateChatFragment fragment;

        LoadNoticeTask(PrivateChatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected ADLiaoLiaoList doInBackground(Void... params) {
            // With no activity the result is null, which showAdBanner treats as no ads and hides
            // the banner.
            return fragment.getActivity() == null ? null : AdRepository.loadAdList(fragment.getActivity());
        }

        @Override
        protected void onPostExecute(ADLiaoLiaoList ads) {
            // adList is kept even when the view is gone; the banner is drawn only while a view
            // exists.
            fragment.adList = ads;
            if (fragment.getView() != null) {
                showAdBanner(fragment);
            }
        }
    }
}
