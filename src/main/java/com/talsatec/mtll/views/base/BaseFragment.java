/*
 * Inflates the layout from createView in onCreateView, keeps it in main, then calls initView and
 * initData. It carries the same page, isLoading and hasMore paging helpers as the activity base.
 * refresh restarts paging and reloads through initData. changeTab forwards a tab index to a
 * BottomTabManager shared statically across all fragments.
 */
package com.talsatec.mtll.views.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatec.mtll.utils.BottomTabManager;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected View main;

    /**
     * Resets page and hasMore but leaves isLoading alone, so a load still flagged as running keeps
     * canLoadMoreData and canLoadTopData returning false.
     */
    public void refresh() {
        page = 1;
        hasMore = true;
        initData();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        main = inflater.inflate(createView(), container, false);
        initView();
        initData();
        return main;
    }


    @LayoutRes
    protected abstract int createView();

    protected abstract void initView();

    protected abstract void initData();

    protected boolean isLoading = false;
    protected boolean hasMore = true;
    protected int page = 1;

    /**
     * Moves to the next page only when no load is running and hasMore is true; for example, page 3
     * becomes 4 and isLoading becomes true. The caller must clear isLoading after the load
     * finishes.
     */
    protected boolean canLoadMoreData(){
        if (isLoading)
            return false;
        if (hasMore){
            page++;
            isLoading = true;
        }
        return hasMore;
    }

    protected boolean canLoadTopData(){
        if (isLoading){
            return false;
        }else {
            page  = 1;
            isLoading = true;
            return true;
        }
    }

    private int showLoadingTimes = 0;
    private long minLoadingDuration = 600;
    private long startShowTime;
    private static final int MSG_CLOSE_DIALOG = 0x2ab4;


    private static BottomTabManager _bottomMgrInstacne = null;
    /**
     * Static, so the manager set here serves every fragment, and changeTab needs it to have been
     * set first.
     */
    public static void setBottomMgrInstacne(BottomTabManager _instance_) {
        _bottomMgrInstacne = _instance_;
    }

    public void changeTab(int tabIndex) {
        _bottomMgrInstacne.setCheckPosition(tabIndex);
    }

}
