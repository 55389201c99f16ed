/*
 * Shows a two-column grid of images grouped into tabs, and starts a paid edit flow when an image
 * is tapped. initData fetches the category tree, adds one tab for each entry in the class2 list of
 * the first class1 element, and loads the images of the first entry. Selecting a tab or pulling to
 * refresh reloads the grid for the ID2 held in a field. Tapping an image asks the Billing
 * singleton for a phone number, requests a billing record for the image, and opens
 * EditImageActivity with the image path, the billing data, the current fee and a new output file.
 */
package com.talsatec.mtll.views.vip;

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

public class VipFragment extends BaseFragment {
    public static final int ACTION_REQUEST_EDITIMAGE = 9;
    /**
     * Category tree returned by getImageUrl. It is null until that response arrives, and the tab
     * listener indexes into it.
     */
    private ImageBaseBean mainBean;
    private XTabLayout titleTab;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private QuickRecyclerViewAdapter<ListItemBean.ImglistBean> mAdapter;
    /**
     * Category id sent to getImageList. It stays empty until the first category response sets it
     * to the first entry.
     */
    private String ID2 = "";
    /**
     * Fee of the selected category. It is read when a billing response arrives, so it reflects the
     * tab selected at that moment rather than at the tap.
     */
    private String fee;

    @Override
    protected int createView() {
        return R.layout.fragment_vip;
    }

    @Override
    protected void initView() {
        ((TextView) main.findViewById(R.id.title_bar_title)).setText("VIP");
        titleTab = (XTabLayout) main.findViewById(R.id.title_tab);
        recyclerView = (RecyclerView) main.findViewById(R.id.vip_list);
        swipeRefreshLayout = (SwipeRefreshLayout) main.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.mainColor));
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mAdapter = new QuickRecyclerViewAdapter<ListItemBean.ImglistBean>(getContext(), R.layout.img_item) {
            @Override
            protected void bindData(SuperViewHolder holder, int position, List<ListItemBean.ImglistBean> list) {
                ImageView imageView = (ImageView) holder.getView(R.id.show_img);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured when the row is bound, and list is the data handed
                        // to bindData at that time.
                        ListItemBean.ImglistBean bean = list.get(position);
                        getPhone(bean);
                    }
                });
                Glide.with(VipFragment.this.getContext()).load(list.get(position).getUrl()).into(imageView);
            }
        };
        recyclerView.setAdapter(mAdapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getImageList();
            }
        });

        titleTab.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                // A tab index maps straight onto the class2 list, because the tabs were added in
                // that list's order and only from the first class1 element.
                ID2 = mainBean.getClass1().get(0).getClass2().get(tab.getPosition()).getId2() + "";
                fee = mainBean.getClass1().get(0).getClass2().get(tab.getPosition()).getFee();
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
        getImageUrl();
    }

    @Override
    public void onClick(View v) {

    }

    private void getImageUrl() {
        RetrofitHelper.getService().getImageUrl().enqueue(new Callback<ImageBaseBean>() {
            @Override
            public void onResponse(Call<ImageBaseBean> call, Response<ImageBaseBean> response) {
                mainBean = response.body();
                if (mainBean != null) {
                    // Every tab comes from the first class1 element, and its class2 list must be
                    // non-empty or the get(0) calls below throw.
                    for (int i = 0; i < mainBean.getClass1().get(0).getClass2().size(); i++) {
                        titleTab.addTab(titleTab.newTab().setText(mainBean.getClass1().get(0).getClass2().get(i).getName2()));
                    }
                    // Sets the first category directly so the grid loads without waiting for a tab
                    // selection.
                    ID2 = mainBean.getClass1().get(0).getClass2().get(0).getId2() + "";
                    fee = mainBean.getClass1().get(0).getClass2().get(0).getFee();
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
                    mAdapter.setData(bean.getImglist());
                }
                // The refresh spinner stops on success, on a null body and on failure alike; with
                // a null body the previous list stays on screen.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ListItemBean> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void getPhone(ListItemBean.ImglistBean bean) {
        // The listener is set on the shared Billing instance before the request, so a later tap
        // replaces it, and whichever listener is current decides which image gets billed.
        Billing.getInstance().setPhoneNumListener(new PhoneNumListener() {
            @Override
            public void success(String phone) {
                getBillingId(bean, phone);
            }

            @Override
            public void faile(String msg) {
                // A failed phone lookup still goes on, sending an empty phone to the billing
                // request.
                getBillingId(bean, "");
            }
        });
        Billing.getInstance().GETPhoneNum(getContext());
    }

    private void getBillingId(ListItemBean.ImglistBean bean, String phone) {
        bean.getName();
        String imgid = bean.getImgid() + "";
        String path = bean.getUrl();
        RetrofitHelper.getService().getBillingId("", imgid, phone).enqueue(new Callback<BilingBean>() {
            @Override
            public void onResponse(Call<BilingBean> call, Response<BilingBean> response) {
                BilingBean b = response.body();
                // Without a billing body nothing opens; network failures below are ignored the
                // same way.
                if (b == null) {
                    return;
                }
                Intent it = new Intent(getContext(), EditImageActivity.class);
                it.putExtra("file_path", path);
                it.putExtra("image_name", b.getProduct());
                it.putExtra("image_id", b.getProductid());
                it.putExtra("billing_id", b.getBillingid());
                it.putExtra("fee", fee);

                // The output file name includes the current time in milliseconds, so each edit
                // writes to a different file.
                it.putExtra("extra_output",
                        FileUtils.getEmptyFile("tietu" + System.currentTimeMillis() + ".jpg").getAbsolutePath());
                startActivityForResult(it, ACTION_REQUEST_EDITIMAGE);
            }

            @Override
            public void onFailure(Call<BilingBean> call, Throwable t) {

            }
        });
    }
}
