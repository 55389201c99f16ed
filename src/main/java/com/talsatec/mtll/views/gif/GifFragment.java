/*
 * Shows a two-column grid of images under category tabs and opens an image editor for a tapped
 * image. initData fetches the category tree and builds the tabs from the second top-level
 * category. It stores the first tab's id and fee in ID2 and fee. getImageList then loads images
 * for ID2 into the adapter, and swiping or switching tabs reloads them. A tap asks Billing for a
 * phone number and uses it to request a billing record, then passes the record, image URL and
 * current fee to EditImageActivity.
 */
package com.talsatec.mtll.views.gif;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

public class GifFragment extends BaseFragment {


    /**
     * Request code given to startActivityForResult when the editor opens, and returned with its
     * result.
     */
    public static final int ACTION_REQUEST_EDITIMAGE = 0X09;

    @Override
    protected int createView() {
        return R.layout.fragment_gif;
    }

    @Override
    protected void initView() {
        ((TextView) main.findViewById(R.id.title_bar_title)).setText("动图");

        titleTab = (XTabLayout) main.findViewById(R.id.title_tab);

        recyclerView = (RecyclerView) main.findViewById(R.id.vip_list);
        swipeRefreshLayout = (SwipeRefreshLayout) main.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.mainColor));

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Each row loads its image with Glide from the item's URL and starts the billing flow when
        // tapped.
        mAdapter = new QuickRecyclerViewAdapter<ListItemBean.ImglistBean>(getContext(), R.layout.img_item) {
            @Override
            protected void bindData(SuperViewHolder holder, final int position, final List<ListItemBean.ImglistBean> list) {

                ImageView imageView = (ImageView) holder.getView(R.id.show_img);
                // 设置点击事件
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position and list are captured when the row is bound; list is the
                        // adapter's own list, so the item read here is whatever sits at that
                        // position at click time.
                        final ListItemBean.ImglistBean listBen = list.get(position);
                        getPhone(listBen);
                    }
                });
                //加载图片
                Glide.with(getContext()).load(list.get(position).getUrl()).into(imageView);

            }
        };

        recyclerView.setAdapter(mAdapter);
        //当顶部刷新的时候的监听
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current tab's images; the refresh spinner is stopped by
                // getImageList's callbacks.
                getImageList();
            }
        });

        //titlebar的监听
        titleTab.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                // Tabs were added in the same order as the class2 list, so the tab position
                // indexes straight into it. bean is non-null here, because tabs exist only after
                // it was received.
                ID2 = bean.getClass1().get(1).getClass2().get(tab.getPosition()).getId2() + "";
                fee = bean.getClass1().get(1).getClass2().get(tab.getPosition()).getFee();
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
        // Starts the chain: categories first, then images for the first tab.
        getImageUrl();
    }

    @Override
    public void onClick(View view) {

    }


    private QuickRecyclerViewAdapter<ListItemBean.ImglistBean> mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private XTabLayout titleTab;
    /**
     * Category id sent with getImageList; empty until the categories arrive.
     */
    private String ID2 = "";
    /**
     * Category tree kept so that tab selection can look up ids and fees.
     */
    private ImageBaseBean bean;
    /**
     * Fee of the selected tab; it is read when a billing response arrives, not when the image is
     * tapped.
     */
    private String fee;

    private void getImageUrl() {
        RetrofitHelper.getService().getImageUrl().enqueue(new Callback<ImageBaseBean>() {
            @Override
            public void onResponse(Call<ImageBaseBean> call, Response<ImageBaseBean> response) {
                // Retrofit gives a null body for an unsuccessful response, which leaves the tabs
                // empty, and no images load.
                bean = response.body();
                if (bean != null) {
                    //titlebar的赋值
                    for (int i = 0; i < bean.getClass1().get(1).getClass2().size(); i++) {
                        titleTab.addTab(titleTab.newTab().setText(bean.getClass1().get(1).getClass2().get(i).getName2()));
                    }
                    ID2 = bean.getClass1().get(1).getClass2().get(0).getId2() + "";
                    fee = bean.getClass1().get(1).getClass2().get(0).getFee();
                    Log.i("-->", "onResponse: " + bean.getClass1().get(1).getClass2().get(0).getId2());
                    // Loads images for the first tab, whose id was just stored.
                    getImageList();
                }
            }

            @Override
            public void onFailure(Call<ImageBaseBean> call, Throwable t) {

            }
        });
    }

    //加载数据
    private void getImageList() {
        RetrofitHelper.getService().getImageList(ID2).enqueue(new Callback<ListItemBean>() {
            @Override
            public void onResponse(Call<ListItemBean> call, Response<ListItemBean> response) {
                // This local shadows the category field, which stays untouched.
                ListItemBean bean = response.body();
                if (bean != null) {
                    mAdapter.setData(bean.getImglist());
                }
                // Cleared in both callbacks so the spinner stops whether or not the request
                // succeeded.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ListItemBean> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void getPhone(final ListItemBean.ImglistBean bean) {
        // The listener is set before the request so that the result reaches it. On failure the
        // flow continues with an empty phone number instead of stopping.
        Billing.getInstance().setPhoneNumListener(new PhoneNumListener() {
            @Override
            public void success(String phoneNum) {
                getBillingId(bean, phoneNum);
            }

            @Override
            public void faile(String msg) {
                getBillingId(bean, "");
            }
        });
        Billing.getInstance().GETPhoneNum(getContext());

    }

    private void getBillingId(ListItemBean.ImglistBean bean, String phoneNum) {
        bean.getName();
        String id = bean.getImgid() + "";
        final String path = bean.getUrl();
        // Sends the image id and phone number; the editor opens only if a response body arrives.
        RetrofitHelper.getService().getBillingId("", id, phoneNum).enqueue(new Callback<BilingBean>() {
            @Override
            public void onResponse(Call<BilingBean> call, Response<BilingBean> response) {
                BilingBean b = response.body();
                if (b == null) {
                    return;
                }
                Intent it = new Intent(getContext(), EditImageActivity.class);
                // The editor gets the image URL plus the product name, product id and billing id
                // from the response.
                it.putExtra("file_path", path);
                it.putExtra("image_name", b.getProduct());
                it.putExtra("image_id", b.getProductid());
                it.putExtra("billing_id", b.getBillingid());
                it.putExtra("fee", fee);
                it.putExtra("isGif", true);
                // A new output file name, built from the current time in milliseconds, is made for
                // each tap.
                it.putExtra("extra_output",
                        FileUtils.getEmptyFile("tietu" + System.currentTimeMillis() + ".jpg").getAbsolutePath());

                // Started from the fragment, so the result comes back to this fragment with
                // ACTION_REQUEST_EDITIMAGE.
                startActivityForResult(it, ACTION_REQUEST_EDITIMAGE);
            }

            @Override
            public void onFailure(Call<BilingBean> call, Throwable t) {

            }
        });
    }
}
