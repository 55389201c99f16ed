/*
 * Shows the splash screen, sets up statistics, sharing, feedback and channel data, then moves to
 * the main screen after 2000 ms. The background is a cached splash image: first one whose time
 * window contains now, otherwise one with no window. On the first start, or when the version name
 * differs from the stored one, the launcher shortcut is removed if present and added again. The
 * start count and version name are then stored, two services are started, and onDestroy cancels
 * the pending jump.
 */
package com.talsatec.mtll.activity;

import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.model.SplashAd;
import com.talsatec.mtll.service.CacheService;
import com.talsatec.mtll.service.UpdateConfigService;
import com.talsatec.mtll.util.AdRepository;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.wxapi.WxApiFactory;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.text.SimpleDateFormat;
import java.util.List;

public class StartLoadingActivity extends SuperActivity
{
	
	
	/**
	 * 开始启动时间
	 */
	private long startTime=0;
	/**
	 * 是否已载入
	 */
	boolean loadDone=false;
	/**
	 * The 14-digit form puts year first, so numeric order of the parsed values matches time order,
	 * which the window checks rely on.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Runs the delayed jump to MainActivity.
	 */
	private final Handler jumpHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_startloading);
		startTime=System.currentTimeMillis();

		//优先使用当前时段内已缓存的启动图，否则使用不限时段的启动图
		long nTime = Long.parseLong(timeFormat.format(System.currentTimeMillis()));
		String filePath = "";
		List<SplashAd> adas =AdRepository.getSplashAds();
		for(SplashAd ad:adas)
		{
			String path=PathUtils.getCachePath(ad.getImageUrl());
			// The window is half-open: a start equal to now counts, an end equal to now does not.
			if(nTime<ad.getStartTime() || nTime>=ad.getEndTime())
				continue;
			// Only images already in the cache are used; nothing is downloaded here.
			if(!FileUtils.exists(path))
				continue;
			filePath=path;
			break;
		}

		if(TextUtils.isEmpty(filePath))
		{
			for(SplashAd ad:adas)
			{
				String path=PathUtils.getCachePath(ad.getImageUrl());
				// Ads with start and end both 0 have no time window and serve as the fallback.
				if(ad.getStartTime()!=0 || ad.getEndTime()!=0)
					continue;
				if(!FileUtils.exists(path))
					continue;
				filePath=path;
				break;
			}
		}
		// With no matching cached image the layout's own background stays.
		if(!TextUtils.isEmpty(filePath))
		{
			Drawable drawable = new BitmapDrawable(BitmapUtils.decodeFile(filePath));
			findViewById(R.id.ll_loading).setBackgroundDrawable(drawable);
		}
		
		
		//统计分析
		try{
			// Each setup block has its own catch, so a failure in statistics does not stop the
			// later steps.
			StatService.startStatService(this, StatConfig.getAppKey(this), "2.0.2");
		}catch(Exception e){
		}

		try{
			//启动微信分享
	    	WxApiFactory.getApi((Context) this).registerApp("YOUR_WECHAT_APP_ID");
	    	//友盟在线参数
			MobclickAgent.updateOnlineConfig(this);
			// 启动友盟意见反馈
			new FeedbackAgent(this).sync();
			// 获取渠道号
	    	ChannelUtils.init(this);
	    	
	    	//启动参数
			long nCount=MTApplication.getUserManager().getStartCount();

			//创建桌面快捷方式
			String sVersionName = ChannelUtils.getVersionName(this);
			String oldVersionName = MTApplication.getUserManager().getVersionName();
			// nCount is read before the increment below, so 0 means this is the first start.
			if(nCount==0 || !sVersionName.equals(oldVersionName)){
				try{
					String sShortCutName = getString(R.string.app_name);
					
					// An existing shortcut is removed first so the add below does not leave two.
					if(DensityUtil.hasShortcut(this, sShortCutName)){
						//移除快捷键
						Intent shortCutDelIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
						shortCutDelIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,sShortCutName);							
						Intent shortCutIntent = new Intent();
						shortCutIntent.setClass(StartLoadingActivity.this, StartPageActivity.class);
						shortCutIntent.setAction(Intent.ACTION_MAIN);
						shortCutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						shortCutDelIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
						sendBroadcast(shortCutDelIntent);
					}
					
					//创建桌面快捷键
					Intent shortCutIntent = new Intent();
					shortCutIntent.setClass(StartLoadingActivity.this, StartPageActivity.class);
					shortCutIntent.setAction(Intent.ACTION_MAIN);
					shortCutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					Intent addShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		    		addShortcut.putExtra("duplicate", false);//不允许重复创建
		    		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,sShortCutName);					
		    		//快捷方式图标
		            ShortcutIconResource scResource = ShortcutIconResource.fromContext(getApplicationContext(),R.drawable.icon_launcher);
		    		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,scResource);
		    		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortCutIntent);
		    		sendBroadcast(addShortcut);
				}catch(Exception e){
				}
			}
			
			// Stored on every start, also when the shortcut step failed, so the next start
			// compares against this version.
			MTApplication.getUserManager().getEditor().putLong("start_count", nCount+1).commit();
			MTApplication.getUserManager().getEditor().putString("version_name", sVersionName).commit();
			
			if(ChannelUtils.isPromotionChannel(this) || ChannelUtils.isPartnerChannel(this))
			{
				AdStats.reportStart(this,ChannelUtils.getChannel(this));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Intent service = new Intent(this,CacheService.class);
		startService(service);
    	//自动下载
		Intent intent = new Intent("com.talsatec.mtll.action.DOWNLOADFILE");
		intent.setClass(this,UpdateConfigService.class);
		startService(intent);
		
		// The jump is posted to jumpHandler so onDestroy can cancel it; finishing keeps the splash
		// out of the back stack.
		jumpHandler.postDelayed(new Runnable(){

			@Override
			public void run()
			{
				Intent intent=new Intent(StartLoadingActivity.this, MainActivity.class);
				startActivity(intent);
				StartLoadingActivity.this.finish();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy()
	{
		jumpHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
