/*
 * Changes the password of a signed-in user. onClick reads the old and new passwords and rejects
 * empty input or a new password shorter than six characters. It then passes both, with the token
 * that LoginActivity saved through SharedPreferencesHelper, to changePswd. That method encodes
 * both passwords with Base64Util.getBase64 and calls the changePswd service; state 0 closes the
 * screen, and any other state shows a failure toast.
 */
package com.talsatec.mtll.views.login;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.net.RetrofitHelper;
import com.talsatec.mtll.utils.Base64Util;
import com.talsatec.mtll.utils.SharedPreferencesHelper;
import com.talsatec.mtll.utils.StringUtils;
import com.talsatec.mtll.views.base.BaseActivity;
import com.talsatec.mtll.views.model.BaseBean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FindBackActivity extends BaseActivity {
    private EditText oldEt;
    private EditText newEt;
    @Override
    protected int createView() {
        return R.layout.activity_find_back;
    }

    @Override
    protected void initView() {
        findViewById(R.id.title_back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("修改密码");
        findViewById(R.id.complete_btn).setOnClickListener(this);
        oldEt = (EditText) findViewById(R.id.old_psd_edit);
        newEt = (EditText) findViewById(R.id.new_psd_edit);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                this.finish();
                break;
            case R.id.complete_btn:
                String oldPsd = oldEt.getText().toString();
                String newPsd = newEt.getText().toString();
                // The token is read before validation and is whatever LoginActivity last stored;
                // this screen does not check that one exists.
                String token =  SharedPreferencesHelper.getUserToken();
                if(!StringUtils.isNotEmpty(oldPsd) || !StringUtils.isNotEmpty(newPsd) ){
                    showToast("密码不能为空！");
                    return;
                }
                // A length of 5 or less is rejected with the same message as empty input, so 6
                // characters is the shortest new password accepted; the old password has no length
                // check.
                if(newPsd.length()<=5){
                    showToast("密码不能为空！");
                    return;
                }
                changePswd(token,oldPsd,newPsd);
                break;
            default:break;
        }
    }

    private void changePswd(String token,String oldpsd,String newpsd){
        String oldPs = Base64Util.getBase64(oldpsd);
        String newPs = Base64Util.getBase64(newpsd);
        RetrofitHelper.getService().changePswd(token,oldPs,newPs).enqueue(new Callback<BaseBean>() {
            @Override
            public void onResponse(Call<BaseBean> call, Response<BaseBean> response) {
                // A null body, as Retrofit returns for unsuccessful HTTP responses, and a
                // transport failure in onFailure both leave the screen unchanged and show no
                // toast.
                BaseBean bean = response.body();
                if(bean!=null){
                    int state = bean.getState();
                    if(state ==0){
                        showToast("修改成功！");
                        finish();
                    }else {
                        showToast("修改失败");
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseBean> call, Throwable t) {

            }
        });
    }
}
