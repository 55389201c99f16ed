/*
 * Signs a user in with a user name and password, and opens the forgot-password and register flows.
 * onClick checks that both fields are filled and builds a 14-digit timestamp in the yyyyMMddHHmmss
 * pattern. It replaces the password with MD5Util.encrypt32 of the user name, password and
 * timestamp joined in that order, and login sends the user name, timestamp and that value. On
 * state 0 the token, user name and score are saved through SharedPreferencesHelper, where
 * FindBackActivity later reads the token, and the screen returns result code 200.
 */
package com.talsatec.mtll.views.login;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.net.RetrofitHelper;
import com.talsatec.mtll.utils.ActivityTools;
import com.talsatec.mtll.utils.MD5Util;
import com.talsatec.mtll.utils.SharedPreferencesHelper;
import com.talsatec.mtll.utils.StringUtils;
import com.talsatec.mtll.views.base.BaseActivity;
import com.talsatec.mtll.views.model.LoginBean;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {
    private EditText userEt;
    private EditText pswdEt;

    @Override
    protected int createView() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("登录");
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.forget_btn).setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
        findViewById(R.id.login_btn).setOnClickListener(this);
        userEt = (EditText) findViewById(R.id.phone_edit);
        pswdEt = (EditText) findViewById(R.id.pswd_edit);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                this.finish();
                break;
            case R.id.forget_btn:
                ActivityTools.goNextActivity(mContext, ForgetPswdActivity.class);
                break;
            case R.id.register_btn:
                ActivityTools.goNextActivity(mContext, RegisterActivity.class);
                break;
            case R.id.login_btn:
                String username = userEt.getText().toString();
                String pswd = pswdEt.getText().toString();
                if(!StringUtils.isNotEmpty(username)){
                    showToast("请您输入用户名");
                    return;
                }
                if(!StringUtils.isNotEmpty(pswd)){
                    showToast("请您输入密码");
                    return;
                }
                // The same datetime string is hashed in and also sent as its own argument, so the
                // two always match. For example, user "u" with password "p" gives the input "up"
                // followed by the 14 digits.
                Date date = new Date();
                // SimpleDateFormat with this pattern uses the device's default time zone and a
                // 24-hour clock.
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
                String datetime = f.format(date).toString();
                // pswd is overwritten here, so login receives the digest and not the typed
                // password.
                pswd = MD5Util.encrypt32(username+pswd+datetime);
                login(username,datetime,pswd);
                break;
            default:
                break;
        }
    }

    private void login(final String username,String datetime,String psw){
        RetrofitHelper.getService().login(username, datetime, psw).enqueue(new Callback<LoginBean>() {
            @Override
            public void onResponse(Call<LoginBean> call, Response<LoginBean> response) {
                LoginBean bean = response.body();
                if(bean!=null){
                    int state = bean.getState();
                    if(state==0){
                        // setUserToken is called statically, while the user name and resource
                        // version go through the instance. The score is turned into a string by
                        // concatenating it with an empty string.
                        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance();
                        SharedPreferencesHelper.setUserToken(bean.getToken());
                        helper.setUserName(username);
                        helper.setResourceVersion(bean.getScore() + "");
                        //登录成功
                        Intent intent = getIntent();
                        intent.putExtra("login",true);
                        setResult(200,intent);
                        finish();
                    } else {
                        // Any non-zero state shows the server's own text message.
                        showToast(bean.getText());
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginBean> call, Throwable t) {

            }
        });
    }
}
