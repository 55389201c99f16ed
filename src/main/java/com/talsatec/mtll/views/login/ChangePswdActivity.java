/*
 * Lets a user who has passed SMS verification in ForgetPswdActivity choose a new password.
 * initView reads the phone number and session handed over in the launching intent's extras.
 * onClick checks that both entered passwords are filled in, at least six characters long and
 * identical. changePswd then encodes the password with Base64Util.getBase64 and sends it with the
 * phone and session through the findPswd service call, and a reply state of 0 closes the screen.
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

public class ChangePswdActivity extends BaseActivity {
    private EditText oldEt;
    private EditText newEt;

    /**
     * Filled from the "phone" and "session" extras that ForgetPswdActivity puts in its bundle; the
     * empty defaults apply only when a key is missing.
     */
    private String phoneNum="";
    private String sessionId="";

    @Override
    protected int createView() {
        return R.layout.activity_change_pswd;
    }

    @Override
    protected void initView() {
        findViewById(R.id.title_back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("忘记密码");
        findViewById(R.id.complete_btn).setOnClickListener(this);
        oldEt = (EditText) findViewById(R.id.old_psd_edit);
        newEt = (EditText) findViewById(R.id.new_psd_edit);
        // getExtras() returns null when the intent carries no extras, so this screen must be
        // started with a bundle, as ForgetPswdActivity does.
        Bundle bundle = getIntent().getExtras();
        phoneNum = bundle.getString("phone","");
        sessionId = bundle.getString("session","");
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
                String oldPsd = oldEt.getText().toString();
                String newPsd = newEt.getText().toString();
                // Only a minimum length is enforced: a 5-character password is rejected and a
                // 6-character one passes. Checking newPsd alone is enough because the next step
                // requires both fields to be equal.
                if(!StringUtils.isNotEmpty(oldPsd) || !StringUtils.isNotEmpty(newPsd)||newPsd.length()<=5){
                    showToast("请您输入6～16位密码");
                    return;
                }
                if(oldPsd.equals(newPsd)){
                    //调用接口
                    changePswd(newPsd,phoneNum,sessionId);
                }else {
                    showToast("两次输入不一致");
                }
                break;
            default:break;
        }
    }

    private void changePswd(String newpswd,String phone,String session){
        String pswd = Base64Util.getBase64(newpswd);
        RetrofitHelper.getService().findPswd(pswd,phone,session).enqueue(new Callback<BaseBean>() {
            @Override
            public void onResponse(Call<BaseBean> call, Response<BaseBean> response) {
                // Retrofit gives a null body for unsuccessful HTTP responses, so only a parsed
                // reply reaches the state check; a non-zero state leaves the screen open without a
                // message.
                BaseBean bean = response.body();
                if(bean!=null){
                    int state = bean.getState();
                    if(state==0){
                        showToast("修改成功");
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseBean> call, Throwable t) {

            }
        });
    }
}
