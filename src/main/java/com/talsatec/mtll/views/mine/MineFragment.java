/*
 * Shows the account screen, which has a logged-out panel with login and register buttons and a
 * logged-in panel shown after login. initView binds the views and sends clicks on the login,
 * register and change-password views to onClick. Login is started for a result so that
 * onActivityResult can swap the panels and fill them from SharedPreferencesHelper.
 */
package com.talsatec.mtll.views.mine;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.utils.ActivityTools;
import com.talsatec.mtll.utils.SharedPreferencesHelper;
import com.talsatec.mtll.views.base.BaseFragment;
import com.talsatec.mtll.views.login.FindBackActivity;
import com.talsatec.mtll.views.login.LoginActivity;
import com.talsatec.mtll.views.login.RegisterActivity;

public class MineFragment extends BaseFragment {
    /**
     * Request code used when starting LoginActivity; onActivityResult never compares against it.
     */
    public static final int LOGIN_CODE = 35;
    private LinearLayout loginView;
    private LinearLayout loginedView;
    private TextView scoreTv;
    private TextView appName;

    @Override
    protected int createView() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initView() {
        ((TextView) main.findViewById(R.id.title_bar_title)).setText("我的");
        main.findViewById(R.id.login_btn).setOnClickListener(this);
        main.findViewById(R.id.register_btn).setOnClickListener(this);
        loginView = main.findViewById(R.id.login_view);
        loginedView = main.findViewById(R.id.logined_view);
        scoreTv = main.findViewById(R.id.score_tv);
        main.findViewById(R.id.change_pswd_view).setOnClickListener(this);
        appName = main.findViewById(R.id.app_name);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.login_btn:
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // Only login is started for a result, because it is the only screen whose outcome
                // changes this one.
                startActivityForResult(intent, LOGIN_CODE);
                break;
            case R.id.register_btn:
                ActivityTools.goNextActivity(getContext(), RegisterActivity.class);
                break;
            case R.id.change_pswd_view:
                ActivityTools.goNextActivity(getContext(), FindBackActivity.class);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 200 switches to the logged-in panel. Any other code, including a
        // cancelled login, leaves the login panel showing, and the request code is not checked.
        if (resultCode == 200) {
            loginView.setVisibility(View.GONE);
            loginedView.setVisibility(View.VISIBLE);
            // Both values are read from the shared preferences singleton when the result arrives,
            // so they show whatever is stored there at that moment.
            scoreTv.setText(SharedPreferencesHelper.getInstance().getResourceVersion());
            appName.setText(SharedPreferencesHelper.getInstance().getUserName());
            appName.setTextColor(getResources().getColor(R.color.black));
        }
    }


}
