/*
 * Completes registration: the user types a password twice plus a nickname, and the account is
 * created. onClick requires both passwords to match and be at least six characters. It then takes
 * the session and phone from the extras that RegisterActivity passed and calls register. register
 * encodes the password with Base64Util.getBase64 and sends the phone, encoded password, a fixed
 * logid, nickname and session to the register service. State 0 closes the screen; otherwise the
 * server's text is shown.
 */
package com.talsatec.mtll.views.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.net.RetrofitHelper;
import com.talsatec.mtll.utils.Base64Util;
import com.talsatec.mtll.utils.StringUtils;
import com.talsatec.mtll.views.base.BaseActivity;
import com.talsatec.mtll.views.model.BaseBean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetPswdActivity extends BaseActivity {
    private EditText pswdOneEt;
    private EditText pswdTwoEt;
    private EditText nickNameEt;
    @Override
    protected int createView() {
        return R.layout.activity_set_pswd;
    }

    @Override
    protected void initView() {
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("注册");
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.complete_btn).setOnClickListener(this);
        pswdOneEt = (EditText) findViewById(R.id.pswd_one);
        pswdTwoEt = (EditText) findViewById(R.id.pswd_two);
        nickNameEt = (EditText) findViewById(R.id.nick_name_edit);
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
            case R.id.complete_btn:
                // Extras are read only when the button is pressed; getExtras() is null if this
                // screen is opened without a bundle.
                Bundle bundle = getIntent().getExtras();
                String psOne = pswdOneEt.getText().toString();
                String psTwo = pswdTwoEt.getText().toString();
                // The nickname comes from this screen's own field, not from the "name" extra that
                // RegisterActivity wrote.
                String nickname = nickNameEt.getText().toString();
                // Equality is tested before length, so input where only one field is empty gets
                // the mismatch message. Matching input of 5 characters fails the length check, and
                // 6 characters passes.
                if(psOne.equals(psTwo)) {
                    if (!StringUtils.isNotEmpty(psOne) || psOne.length() <= 5) {
                        showToast("请您输入6～16位密码");
                        return;
                    }else {
                        //注册
                        String session = bundle.getString("session","");
                        // Despite its name, this variable holds the "phone" extra, which becomes
                        // register's phone argument.
                        String name = bundle.getString("phone","");
                        register(name, nickname, psOne, session, "001");
                    }
                }else {
                    showToast("请您两次输入一致");
                }
                break;
            default:break;
        }
    }

    private void register(String phone, String nickname, String pswd, String session, String logid){
        String password = Base64Util.getBase64(pswd);
        RetrofitHelper.getService().register(phone,password,logid,nickname,session).enqueue(new Callback<BaseBean>() {
            @Override
            public void onResponse(Call<BaseBean> call, Response<BaseBean> response) {
                // A null body, as Retrofit returns for unsuccessful HTTP responses, ends handling
                // with no message.
                if(response.body()==null){
                    return;
                }
                if(response.body().getState()==0){
                    showToast("注册成功！");
                    finish();
                }else {
                    showToast(response.body().getText());
                }
            }

            @Override
            public void onFailure(Call<BaseBean> call, Throwable t) {

            }
        });
    }
}
