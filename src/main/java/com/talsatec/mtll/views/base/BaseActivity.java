/*
 * Registers each activity with the application and sets its layout and status-bar color in
 * onCreate. It then hands off to the subclass's initView and initData, in that order. It also
 * throttles toasts. It keeps paging state (page, isLoading, hasMore), which canLoadMoreData and
 * canLoadTopData update before a subclass starts a load request.
 */
package com.talsatec.mtll.views.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.Toast;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.R;
import com.talsatec.mtll.utils.AppFileUtils;
import com.talsatec.mtll.views.PermissionActivity;

import qiu.niorgai.StatusBarCompat;

public abstract class BaseActivity extends PermissionActivity implements View.OnClickListener{

    protected static final int TAKE_PHOTO = 101;
    protected static final int SELECT_PHOTO = 201;
    protected static final String pic_name = "tempHeadImage";
    /**
     * Computed once when the class is loaded, so every subclass shares the same directory string.
     */
    protected static final String dic = AppFileUtils.getMyDefaultCacheAbsolute_dir("temp/");
    protected String randomFileName;

    private Dialog mDialog;
    protected Context mContext = this;

    protected boolean isLoading = false;
    protected boolean hasMore = true;
    protected int page = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MTApplication.getInstance().addActivity(this);
        // The layout is set before initView runs, so subclasses can look up their views there.
        setContentView(createView());
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.mainColor));
        initView();
        initData();
    }

//显示一个吐司
private long tostTime;
    /**
     * Drops, rather than queues, any toast requested within 2000 ms of the last one shown;
     * tostTime starts at 0, so the first call always shows. Example: a toast shown at 10,000 ms
     * blocks a request at 11,500 ms but allows one at 12,001 ms.
     */
    protected void showToast(String toastString){
        if((System.currentTimeMillis() - tostTime) > 2000 ){
            Toast.makeText(this, toastString,Toast.LENGTH_SHORT).show();
            tostTime = System.currentTimeMillis();
        }
    }




    @LayoutRes
    protected abstract int createView();

    protected abstract void initView();

    protected abstract void initData();


    public interface OnDeleteListener{
        void onDelete();
    }
    private OnDeleteListener onDeleteListener;

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    /**
     * Called before a next-page load. Example: with page 1, isLoading false and hasMore true, it
     * moves page to 2, sets isLoading and returns true. Nothing here clears isLoading, so the
     * caller must reset it when the load ends, or every later call returns false.
     */
    protected boolean canLoadMoreData(){
        if (isLoading)
            return false;
        if (hasMore){
            isLoading = true;
            page++;
        }
        return hasMore;
    }

    /**
     * Restarts paging at page 1 for a pull-to-refresh, but only when no load is flagged as
     * running; the caller must clear isLoading afterwards.
     */
    protected boolean canLoadTopData(){
        if (isLoading){
            return false;
        }else {
            page  = 1;
            isLoading = true;
            return true;
        }
    }



}
