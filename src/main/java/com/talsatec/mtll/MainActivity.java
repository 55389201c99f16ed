/*
 * Sets up the main screen. Four tab fragments are built in a fixed order and handed, with the
 * RadioGroup and the container id, to BottomTabManager. An app-init request is then queued, and
 * its answer supplies the app and sp ids for Billing.init. The callback uses the billing field, so
 * initView must have run before initData's request can answer. The storage-permission check starts
 * right after the request is queued and does not wait for its answer.
 */
package com.talsatec.mtll;

import android.Manifest;
import android.view.View;
import android.widget.RadioGroup;

import com.billing.main.Billing;
import com.talsatec.mtll.net.RetrofitHelper;
import com.talsatec.mtll.utils.BottomTabManager;
import com.talsatec.mtll.views.Img.ImgFragment;
import com.talsatec.mtll.views.PermissionActivity;
import com.talsatec.mtll.views.base.BaseActivity;
import com.talsatec.mtll.views.base.BaseFragment;
import com.talsatec.mtll.views.gif.GifFragment;
import com.talsatec.mtll.views.mine.MineFragment;
import com.talsatec.mtll.views.model.InitAppBean;
import com.talsatec.mtll.views.vip.VipFragment;

import java.util.ArrayList;
import java.util.List;

import qiu.niorgai.StatusBarCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

    /**
     * Selector drawables for the four tabs, listed in the same order as the fragments added in
     * initView.
     */
    private int[] arrImg = new int[]{
            R.drawable.controller_one_selector,
            R.drawable.controller_two_selector,
            R.drawable.controller_three_selector,
            R.drawable.controller_four_selector
    };
    private List<BaseFragment> baseFragmentLists = new ArrayList<>();

    @Override
    protected int createView() {
        return R.layout.activity_main_paid;
    }

    @Override
    protected void initView() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.mainColor));
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.controller);
        // The add order is the tab order handed to BottomTabManager: index 0 is VipFragment and
        // index 3 is MineFragment.
        baseFragmentLists.add(new VipFragment());
        baseFragmentLists.add(new GifFragment());
        baseFragmentLists.add(new ImgFragment());
        baseFragmentLists.add(new MineFragment());
        new BottomTabManager(baseFragmentLists, radioGroup, getSupportFragmentManager(), R.id.container);
        // Assigned here so that the initData callback finds billing already set.
        billing = Billing.getInstance();
    }

    @Override
    protected void initData() {
        RetrofitHelper.getService().initAPP().enqueue(new Callback<InitAppBean>() {
            @Override
            public void onResponse(Call<InitAppBean> call, Response<InitAppBean> response) {
                InitAppBean initBean = response.body();
                // A missing body leaves billing uninitialised, as does any state other than 0.
                // Retrofit's body() is null for a non-2xx answer, so that case is skipped too.
                if (initBean != null && initBean.getState() == 0) {
                    billing.init(mContext, initBean.getAppid(), initBean.getSpid(), "702501");
                }
            }

            @Override
            public void onFailure(Call<InitAppBean> call, Throwable throwable) {

            }
        });
        // Runs as soon as the request is queued, not after its answer; the callback for a granted
        // permission does nothing here.
        checkPermission(new PermissionActivity.CheckPermListener() {
            @Override
            public void superPermission() {

            }
        }, R.string.write, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Assigned in initView and read only from the init-request callback.
     */
    private Billing billing;

}
