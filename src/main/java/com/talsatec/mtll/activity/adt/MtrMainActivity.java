/*
 * Hosts a tabbed screen: a horizontally scrolling strip of tab views above a ViewPager, plus a
 * panel that can slide open or shut. onCreate binds the views and starts LoadTabsTask. setupTabs
 * inflates one tab view per entry in tabs, gives each a click listener that carries its index, and
 * gives the pager an adapter built from the same list, so tab view i and page i stay paired.
 * selectTab keeps the highlight and scroll position in step with the chosen index. A
 * share-finished result from a child activity is passed back to this activity's caller.
 */
package com.talsatec.mtll.activity.adt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperFragmentActivity;
import com.talsatec.mtll.model.TabInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * the main activity for mtr client
 *
 */
public class MtrMainActivity extends SuperFragmentActivity {

    private LinearLayout panel;
    private HorizontalScrollView tabScroll;
    /**
     * These fields are package-private, so other classes in this package can read and set them.
     */
    LinearLayout tabContainer;
    LinearLayout footer;
    ViewPager viewPager;
    LayoutInflater inflater;
    /**
     * Raw list whose entries are cast to TabInfo in setupTabs; it must be filled before setupTabs
     * runs, because both the tab views and the pager adapter are built from it.
     */
    List tabs = new ArrayList();

    ViewPager.OnPageChangeListener pageChangeListener = new TabPageChangeListener(this);

    /**
     * shows or hides the panel with an animation.
     *
     * @param isVisible
     * whether the panel should be visible.
     */
    public final void setPanelVisible(boolean isVisible) {
        // Each branch runs only when the panel is not already in the requested state, so repeated
        // calls do not replay the animation; setFillAfter keeps the animation's last frame on
        // screen after it ends.
        if (!isVisible && panel.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.close_down_to_up);
            animation.setFillAfter(true);
            panel.startAnimation(animation);
            panel.setVisibility(View.GONE);
        } else if (isVisible && panel.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.open_up_to_down);
            animation.setFillAfter(true);
            panel.startAnimation(animation);
            panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives the selected colour and a visible indicator only to the tab at position, and scrolls
     * the strip so that tab is fully in view.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View view = tabContainer.getChildAt(i);
            TextView text = (TextView) view.findViewById(R.id.text_tab);
            View indicator = (View) view.findViewById(R.id.linear_indicator);
            if (i == position) {
                text.setTextColor(this.getResources().getColor(R.color.color_tab_text_selected));
                indicator.setVisibility(View.VISIBLE);
                // Example: tab left 400, width 100, strip width 300, scrollX 0 gives 400 + 100 -
                // 300 - 0 = 200 > 0, so the tab's right edge lies past the visible area; the strip
                // scrolls to 200, showing 200..500 with the tab flush right.
                if (view.getLeft() + view.getWidth()
                        - tabScroll.getWidth() - tabScroll.getScrollX() > 0) {
                    tabScroll.scrollTo(Math.abs(view.getLeft() - tabScroll.getWidth() + view.getWidth()), 0);
                } else if (tabScroll.getScrollX() - view.getLeft() > 0) {
                    tabScroll.scrollTo(view.getLeft(), 0);
                }
            } else {
                text.setTextColor(this.getResources().getColor(R.color.color_tab_text_unselected));
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * rebuilds the tab views from the tab list and binds the pager to it.
     */
    private void setupTabs() {
        // Clearing first keeps repeated calls from appending duplicate tab views.
        tabContainer.removeAllViews();
        for (int i = 0; i < tabs.size(); i++) {
            TabInfo tab = (TabInfo) tabs.get(i);
            View view = inflater.inflate(R.layout.mtr_item_tab, null);
            ((TextView) view.findViewById(R.id.text_tab)).setText(tab.name);
            view.setOnClickListener(new TabClickListener(this, i));
            tabContainer.addView(view);
        }
        // The first tab starts highlighted, matching the pager's first page.
        selectTab(0);
        MtrFragmentPagerAdapter adapter = new MtrFragmentPagerAdapter(getSupportFragmentManager(), tabs);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * on click handler that closes this activity
     * @param button
     * the clicked view
     */
    public void back(View button) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with the is_share_finish flag set is acted on, and every other result
        // is ignored. All extras are copied into the reply, the flag is set again, and the
        // activity finishes so the flag reaches whoever started this one.
        if (Activity.RESULT_OK == resultCode && data != null
                && data.getBooleanExtra("is_share_finish", false)) {
            Intent intent = new Intent();
            intent.putExtras(data);
            intent.putExtra("is_share_finish", true);
            this.setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mtr_activity_main);
        inflater = LayoutInflater.from(this);

        // Views are bound before the task starts because setupTabs and selectTab dereference them.
        panel = (LinearLayout) this.findViewById(R.id.linear_panel);
        tabScroll = (HorizontalScrollView) this.findViewById(R.id.scroll_tab);
        tabContainer = (LinearLayout) this.findViewById(R.id.linear_tab);
        viewPager = (ViewPager) this.findViewById(R.id.viewPager);
        footer = (LinearLayout) this.findViewById(R.id.linear);

        new LoadTabsTask(this).execute();
    }

}
