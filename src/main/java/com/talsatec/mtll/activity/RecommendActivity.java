package com.talsatec.mtll.activity;

import android.os.Bundle;
import android.view.View;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.view.ShareDialog;
import com.talsatec.mtll.view.ShareListener;

public class RecommendActivity extends SuperActivity {

	public ShareDialog shareDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		// shareListener is a field initializer, so it is already set when onCreate attaches it.
		// Platforms are added in this order.
		shareDialog = new ShareDialog(this);
		shareDialog.addPlatform("QQ");
		shareDialog.addPlatform("Baihe");
		shareDialog.addPlatform("Sogou");
		shareDialog.addPlatform("WechatFavorite");
		shareDialog.addPlatform("Download");
		shareDialog.setShareListener(shareListener);
	}
	
	public void back(View view){
		finish();
	}
	private ShareListener shareListener = new ShareListenerImpl(this);
	public void share(View view){
		shareDialog.show();
	}
}
