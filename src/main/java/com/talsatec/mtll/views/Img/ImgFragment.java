/*
 * Shows still images in a two-column grid, grouped under tabs. On load it fetches the category
 * tree and adds one tab for each subcategory of the third top-level entry, then lists the first
 * one. Selecting a tab or pulling to refresh lists images again for the current ID2. Tapping an
 * image first asks Billing for the phone number, then requests a billing id, then opens
 * EditImageActivity with the image path, product data, fee and a new output file. The fields ID2
 * and fee are written when a tab is chosen and read by these later requests.
 */
package com.talsatec.mtll.views.Img;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidkun.xtablayout.XTabLayout;
import com.billing.main.Billing;
import com.billing.main.PhoneNumListener;
import com.bumptech.glide.Glide;
import com.talsatec.mtll.R;
import com.talsatec.mtll.net.RetrofitHelper;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.views.base.BaseFragment;
import com.talsatec.mtll.views.base.QuickRecyclerViewAdapter;
import com.talsatec.mtll.views.base.SuperViewHolder;
import com.talsatec.mtll.views.model.BilingBean;
import com.talsatec.mtll.views.model.ImageBaseBean;
import com.talsatec.mtll.views.model.ListItemBean;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImgFragment extends BaseFragment {


    private XTabLayout titleTab;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private QuickRecyclerViewAdapter<ListItemBean.ImglistBean> mAdapter;

    /**
     * Request code the image editor's result comes back with.
     */
    public static final int ACTION_REQUEST_EDITIMAGE = 9;
    /**
     * Category response, kept so the tab listener can find a subcategory by tab position. It is
     * null until the first response arrives.
     */
    private ImageBaseBean bean;
    /**
     * Empty until the categories load. Every list request sends it.
     */
    private String ID2 = "";
    private String fee;

    @Override
    protected int createView() {
        return R.layout.fragment_img;
    }

    @Override
    protected void initView() {
        ((TextView) main.findViewById(R.id.title_bar_title)).setText("静图");
        titleTab = (XTabLayout) main.findViewById(R.id.title_tab);
        recyclerView = (RecyclerView) main.findViewById(R.id.vip_list);

        swipeRefreshLayout = (SwipeRefreshLayout) main.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.mainColor));

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mAdapter = new QuickRecyclerViewAdapter<ListItemBean.ImglistBean>(getContext(), R.layout.img_item) {

            @Override
            protected void bindData(SuperViewHolder holder, final int position, final List<ListItemBean.ImglistBean> list) {
                ImageView img = (ImageView) holder.getView(R.id.show_img);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the item by the position captured at bind time.
                        final ListItemBean.ImglistBean bean = list.get(position);
                        getPhone(bean);
                    }
                });
                Glide.with(ImgFragment.this.getContext()).load(list.get(position).getUrl()).into(img);
            }
        };
        recyclerView.setAdapter(mAdapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getImageList();
            }
        });

        // Reads bean without a null check. Tabs are only added in getImageUrl's callback, after
        // bean is set.
        titleTab.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                // Tab positions match the class2 list order, because the tabs were built from that
                // list in order.
                ID2 = "" + bean.getClass1().get(2).getClass2().get(tab.getPosition()).getId2();
                fee = bean.getClass1().get(2).getClass2().get(tab.getPosition()).getFee();
                getImageList();
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(XTabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void initData() {
        // The image list waits until the category request has finished.
        getImageUrl();
    }

    @Override
    public void onClick(View v) {

    }

    private void getImageUrl() {
        RetrofitHelper.getService().getImageUrl().enqueue(new Callback<ImageBaseBean>() {
            @Override
            public void onResponse(Call<ImageBaseBean> call, Response<ImageBaseBean> response) {
                bean = response.body();
                if (bean != null) {

                    // Only top-level index 2 is used. The code requires at least three class1
                    // entries.
                    for (int i = 0; i < bean.getClass1().get(2).getClass2().size(); i++) {
                        titleTab.addTab(titleTab.newTab().setText(bean.getClass1().get(2).getClass2().get(i).getName2()));
                    }
                    // Defaults to the first subcategory, so class2 must not be empty.
                    ID2 = "" + bean.getClass1().get(2).getClass2().get(0).getId2();
                    fee = bean.getClass1().get(2).getClass2().get(0).getFee();
                    getImageList();
                }
            }

            @Override
            public void onFailure(Call<ImageBaseBean> call, Throwable t) {

            }
        });
    }

    private void getImageList() {
        RetrofitHelper.getService().getImageList(ID2).enqueue(new Callback<ListItemBean>() {
            @Override
            public void onResponse(Call<ListItemBean> call, Response<ListItemBean> response) {
                ListItemBean bean = response.body();
                if (bean != null) {
                    // A null body leaves the grid showing its previous data.
                    mAdapter.setData(bean.getImglist());
                }
                // The spinner is stopped on both success and failure so pull-to-refresh does not
                // stay spinning.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ListItemBean> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void getPhone(final ListItemBean.ImglistBean bean) {
        // Each tap replaces the listener on the shared Billing instance, so only the latest tap's
        // image receives the phone result.
        Billing.getInstance().setPhoneNumListener(new PhoneNumListener() {
            @Override
            public void success(String phone) {
                getBillingId(bean,phone);
            }

            @Override
            public void faile(String resultCode) {
                // If the phone lookup fails, it continues with an empty phone number so the editor
                // can still open.
                getBillingId(bean,"");
            }
        });
        Billing.getInstance().GETPhoneNum(getContext());
    }

    private void getBillingId(ListItemBean.ImglistBean bean, String phone) {
        bean.getName();
        String imageId = "" + bean.getImgid();
        final String path = bean.getUrl();
        // The first argument is sent as an empty string.
        RetrofitHelper.getService().getBillingId("",imageId,phone).enqueue(new Callback<BilingBean>() {
            @Override
            public void onResponse(Call<BilingBean> call, Response<BilingBean> response) {
                BilingBean b = response.body();
                // A null billing response means the editor does not open.
                if (b == null) {
                    return;
                }

                Intent it = new Intent(getContext(), EditImageActivity.class);

                //图片地址
                it.putExtra("file_path", path);
                //获取素材名字
                it.putExtra("image_name", b.getProduct());
                //获取素材id
                it.putExtra("image_id", b.getProductid());
                //获取订购id
                it.putExtra("billing_id", b.getBillingid());
                // Reads fee when this response arrives, so it reflects the tab selected at that
                // moment, not at the time of the tap.
                it.putExtra("fee", fee);

                // Each launch gets its own output file, named with a "tietu" prefix plus the
                // current milliseconds.
                it.putExtra("extra_output", FileUtils.getEmptyFile("tietu" + System.currentTimeMillis() + ".jpg").getAbsolutePath());
                startActivityForResult(it, ACTION_REQUEST_EDITIMAGE);
            }

            @Override
            public void onFailure(Call<BilingBean> call, Throwable t) {

            }
        });
    }
}
