/*
 * Lets the user place a sticker ("chartlet") on a picture, pay for gated ones by sharing, and
 * return the merged image. onCreate shows a loading dialog and starts InitTask, which decodes the
 * "image_path" picture. InitTask then builds the views and starts ChartletLoadTask, which
 * dismisses the dialog or closes the screen if decoding failed. The bottom tabs (bootom) choose
 * which strip of stickers shows, and chartlet picks one and sets needsPurchase for the gated ones.
 * done either runs DoneTask to draw and save the result, or shows the share tip, whose share
 * outcome arrives through the handler and clears needsPurchase.
 */
package com.talsatec.mtll.activity.deal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.beautiful.activity.GalleryActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.DealImage.ChartletImageView;
import com.talsatec.mtll.view.ShareDialog;
import com.talsatec.mtll.view.ShareListener;

public class ChartletActivity extends SuperActivity {
	/**
	 * Tab buttons that bootom treats as one radio group: it unchecks all nine, then checks the one
	 * that was tapped. tabRadio8 is bound out of sequence, to 2131231093 rather than after
	 * tabRadio7.
	 */
	RadioButton tabRadio1;
	RadioButton tabRadio2;
	RadioButton tabRadio3;
	RadioButton tabRadio4;
	RadioButton tabRadio5;
	RadioButton tabRadio6;
	RadioButton tabRadio7;
	RadioButton tabRadio8;
	RadioButton tabRadio9;
	/**
	 * Sticker strips, one per group; bootom hides all of them and then shows at most one. Their
	 * numbering does not follow the tabs, e.g. tabRadio2 shows scrollView1.
	 */
	HorizontalScrollView scrollView1;
	HorizontalScrollView scrollView2;
	HorizontalScrollView scrollView3;
	HorizontalScrollView scrollView4;
	HorizontalScrollView scrollView5;
	HorizontalScrollView scrollView6;
	HorizontalScrollView scrollView7;
	/**
	 * Holds the seven inflated strip layouts; it is hidden only by the first tab, which places no
	 * sticker.
	 */
	LinearLayout chartletList;

	ChartletImageView chartletView;
	/**
	 * Picture decoded by InitTask, or null if it could not be read. ChartletLoadTask checks it,
	 * and DoneTask draws the sticker onto it.
	 */
	Bitmap bitmap;
	/**
	 * Prompt shown by done when a gated sticker is confirmed without VIP; tipShare and
	 * tipShareClose hide it.
	 */
	View tipView;
	RelativeLayout rootLayout;

	// true when the selected chartlet must be unlocked by sharing first
	private boolean needsPurchase;

	/**
	 * Moves the selection highlight. It first clears the background of each sticker item in the
	 * list, then sets the highlight drawable on id. An id of 0 only clears, which is how "no
	 * sticker" and gallery picks drop the highlight. The highlighted view is not the tapped
	 * button: chartlet passes a neighbouring id, e.g. a tap on 2131231100 highlights 2131231101.
	 */
	private void setSelectedItem(int id) {
		findViewById(2131231214).setBackgroundDrawable(null);
		findViewById(2131231216).setBackgroundDrawable(null);
		findViewById(2131231218).setBackgroundDrawable(null);
		findViewById(2131231220).setBackgroundDrawable(null);
		findViewById(2131231222).setBackgroundDrawable(null);
		findViewById(2131231224).setBackgroundDrawable(null);
		findViewById(2131231226).setBackgroundDrawable(null);
		findViewById(2131231228).setBackgroundDrawable(null);
		findViewById(2131231230).setBackgroundDrawable(null);
		findViewById(2131231232).setBackgroundDrawable(null);
		findViewById(2131231234).setBackgroundDrawable(null);
		findViewById(2131231236).setBackgroundDrawable(null);
		findViewById(2131231238).setBackgroundDrawable(null);
		findViewById(2131231240).setBackgroundDrawable(null);
		findViewById(2131231242).setBackgroundDrawable(null);
		findViewById(2131231244).setBackgroundDrawable(null);
		findViewById(2131231247).setBackgroundDrawable(null);
		findViewById(2131231249).setBackgroundDrawable(null);
		findViewById(2131231251).setBackgroundDrawable(null);
		findViewById(2131231253).setBackgroundDrawable(null);
		findViewById(2131231255).setBackgroundDrawable(null);
		findViewById(2131231257).setBackgroundDrawable(null);
		findViewById(2131231259).setBackgroundDrawable(null);
		findViewById(2131231261).setBackgroundDrawable(null);
		findViewById(2131231263).setBackgroundDrawable(null);
		findViewById(2131231265).setBackgroundDrawable(null);
		findViewById(2131231101).setBackgroundDrawable(null);
		findViewById(2131231103).setBackgroundDrawable(null);
		findViewById(2131231105).setBackgroundDrawable(null);
		findViewById(2131231107).setBackgroundDrawable(null);
		findViewById(2131231109).setBackgroundDrawable(null);
		findViewById(2131231111).setBackgroundDrawable(null);
		findViewById(2131231113).setBackgroundDrawable(null);
		findViewById(2131231115).setBackgroundDrawable(null);
		findViewById(2131231117).setBackgroundDrawable(null);
		findViewById(2131231119).setBackgroundDrawable(null);
		findViewById(2131231122).setBackgroundDrawable(null);
		findViewById(2131231124).setBackgroundDrawable(null);
		findViewById(2131231127).setBackgroundDrawable(null);
		findViewById(2131231130).setBackgroundDrawable(null);
		findViewById(2131231133).setBackgroundDrawable(null);
		findViewById(2131231136).setBackgroundDrawable(null);
		findViewById(2131231139).setBackgroundDrawable(null);
		findViewById(2131231142).setBackgroundDrawable(null);
		findViewById(2131231145).setBackgroundDrawable(null);
		findViewById(2131231147).setBackgroundDrawable(null);
		findViewById(2131231149).setBackgroundDrawable(null);
		findViewById(2131231151).setBackgroundDrawable(null);
		findViewById(2131231153).setBackgroundDrawable(null);
		findViewById(2131231155).setBackgroundDrawable(null);
		findViewById(2131231157).setBackgroundDrawable(null);
		findViewById(2131231159).setBackgroundDrawable(null);
		findViewById(2131231161).setBackgroundDrawable(null);
		findViewById(2131231164).setBackgroundDrawable(null);
		findViewById(2131231166).setBackgroundDrawable(null);
		findViewById(2131231168).setBackgroundDrawable(null);
		findViewById(2131231170).setBackgroundDrawable(null);
		findViewById(2131231172).setBackgroundDrawable(null);
		findViewById(2131231174).setBackgroundDrawable(null);
		findViewById(2131231176).setBackgroundDrawable(null);
		findViewById(2131231178).setBackgroundDrawable(null);
		findViewById(2131231180).setBackgroundDrawable(null);
		findViewById(2131231182).setBackgroundDrawable(null);
		findViewById(2131231184).setBackgroundDrawable(null);
		findViewById(2131231186).setBackgroundDrawable(null);
		findViewById(2131231188).setBackgroundDrawable(null);
		findViewById(2131231190).setBackgroundDrawable(null);
		findViewById(2131231193).setBackgroundDrawable(null);
		findViewById(2131231195).setBackgroundDrawable(null);
		findViewById(2131231197).setBackgroundDrawable(null);
		findViewById(2131231199).setBackgroundDrawable(null);
		findViewById(2131231201).setBackgroundDrawable(null);
		findViewById(2131231203).setBackgroundDrawable(null);
		findViewById(2131231205).setBackgroundDrawable(null);
		findViewById(2131231207).setBackgroundDrawable(null);
		findViewById(2131231209).setBackgroundDrawable(null);
		findViewById(2131231211).setBackgroundDrawable(null);
		if (id != 0)
			findViewById(id).setBackgroundResource(2130837889);
	}

	/**
	 * Must run before initViews, which inflates the strip layouts through activity.inflater.
	 */
	static void initInflater(ChartletActivity activity) {
		activity.inflater = LayoutInflater.from(activity);
	}

	/**
	 * Runs on the main thread from InitTask.onPostExecute, after the content view is set in
	 * onCreate. It registers the activity in ActivityStack and gives the sticker view's touch
	 * helper its icon bitmap. It then binds the tab buttons, adds the seven strip layouts to
	 * chartletList and builds the share dialog. shareCallback is a field initializer, so it
	 * already exists when it is handed to the dialog here.
	 */
	static void initViews(ChartletActivity activity) {
		ActivityStack.add(activity);
		activity.chartletView = (ChartletImageView) activity.findViewById(2131231036);
		ChartletImageView chartletView = activity.chartletView;
		Bitmap baseBitmap = BitmapFactory.decodeResource(activity.getResources(), 2130837895);
		chartletView.touchHelper.setIconBitmap(baseBitmap);
		activity.rootLayout = (RelativeLayout) activity.findViewById(2131231034);
		activity.tabRadio1 = (RadioButton) activity.findViewById(2131231090);
		activity.tabRadio2 = (RadioButton) activity.findViewById(2131231091);
		activity.tabRadio3 = (RadioButton) activity.findViewById(2131231092);
		activity.tabRadio4 = (RadioButton) activity.findViewById(2131231094);
		activity.tabRadio5 = (RadioButton) activity.findViewById(2131231095);
		activity.tabRadio6 = (RadioButton) activity.findViewById(2131231096);
		activity.tabRadio7 = (RadioButton) activity.findViewById(2131231097);
		activity.tabRadio8 = (RadioButton) activity.findViewById(2131231093);
		activity.tabRadio9 = (RadioButton) activity.findViewById(2131231098);
		activity.findViewById(2131230813).setOnClickListener(new ChartletClickListener(activity));
		activity.chartletList = (LinearLayout) activity.findViewById(2131231089);
		activity.chartletList.addView(activity.inflater.inflate(2130903113, null));
		activity.chartletList.addView(activity.inflater.inflate(2130903114, null));
		activity.chartletList.addView(activity.inflater.inflate(2130903108, null));
		activity.chartletList.addView(activity.inflater.inflate(2130903109, null));
		activity.chartletList.addView(activity.inflater.inflate(2130903110, null));
		activity.chartletList.addView(activity.inflater.inflate(2130903111, null));
		activity.chartletList.addView(activity.inflater.inflate(2130903112, null));
		// Looked up only after the layouts have been added, so views that come from them are
		// already in the window's hierarchy.
		activity.scrollView3 = (HorizontalScrollView) activity.findViewById(2131231212);
		activity.scrollView4 = (HorizontalScrollView) activity.findViewById(2131231245);
		activity.scrollView5 = (HorizontalScrollView) activity.findViewById(2131231099);
		activity.scrollView6 = (HorizontalScrollView) activity.findViewById(2131231120);
		activity.scrollView7 = (HorizontalScrollView) activity.findViewById(2131231143);
		activity.scrollView2 = (HorizontalScrollView) activity.findViewById(2131231162);
		activity.scrollView1 = (HorizontalScrollView) activity.findViewById(2131231191);
		activity.tipView = activity.findViewById(2131231088);
		activity.shareDialog = new ShareDialog(activity);
		activity.shareDialog.addPlatform("QZone");
		activity.shareDialog.addPlatform("QQ");
		activity.shareDialog.addPlatform("Baihe");
		activity.shareDialog.addPlatform("Sogou");
		activity.shareDialog.addPlatform("WechatFavorite");
		activity.shareDialog.addPlatform("Other");
		activity.shareDialog.addPlatform("Download");
		activity.shareDialog.setShareListener(activity.shareCallback);
	}

	/**
	 * Hides six views for a VIP user. Their ids sit between each gated button and its highlight
	 * id, e.g. 2131231126 lies between 2131231125 and 2131231127. It then starts ChartletLoadTask
	 * to end the loading phase; the byte argument is ignored by its constructor.
	 */
	static void loadChartlets(ChartletActivity activity) {
		if (MTApplication.getUserManager().isVip()) {
			activity.findViewById(2131231126).setVisibility(View.GONE);
			activity.findViewById(2131231129).setVisibility(View.GONE);
			activity.findViewById(2131231132).setVisibility(View.GONE);
			activity.findViewById(2131231135).setVisibility(View.GONE);
			activity.findViewById(2131231138).setVisibility(View.GONE);
			activity.findViewById(2131231141).setVisibility(View.GONE);
		}
		new ChartletLoadTask(activity, (byte) 0).execute(new String[0]);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Only request code 1 is handled: the gallery pick started from the last tab in bootom.
		if (Activity.RESULT_OK == result) {
			switch (request) {
			case 1:
				// A picked image becomes the sticker, decoded to fit 300 by 300. It is never
				// gated, so needsPurchase is cleared, and no strip item is highlighted.
				final String path = data.getStringExtra("image_path");
				needsPurchase = false;
				chartletView.setBitmap(BitmapUtils.decodeScaledFile(path, 300F, 300F));
				setSelectedItem(0);
				break;
			default:
				break;
			}
		}
	}

	ShareDialog shareDialog;
	ShareListener shareCallback = new ShareResultListener(this);
	PlatformActionListener platformListener = new PlatformListener(this);
	Handler handler = new Handler(new ChartletHandlerCallback(this));
	LayoutInflater inflater;
	LoadingDialog loadingDialog;
	int chartletIndex;
	int bottomSelectedIndex;

	/**
	 * Also called by ChartletClickListener for the title bar's back button; finishing here sets no
	 * result.
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * Click handler for the bottom tabs. It resets every tab and strip, shows the list, then
	 * applies the tapped tab. Any exception is swallowed, so a tap arriving before initViews has
	 * bound the fields does nothing.
	 */
	public void bootom(View view) {
		try {
			tabRadio1.setChecked(false);
			tabRadio4.setChecked(false);
			tabRadio5.setChecked(false);
			tabRadio6.setChecked(false);
			tabRadio7.setChecked(false);
			tabRadio8.setChecked(false);
			tabRadio9.setChecked(false);
			tabRadio3.setChecked(false);
			tabRadio2.setChecked(false);
			chartletList.setVisibility(View.VISIBLE);
			scrollView3.setVisibility(View.GONE);
			scrollView4.setVisibility(View.GONE);
			scrollView5.setVisibility(View.GONE);
			scrollView6.setVisibility(View.GONE);
			scrollView7.setVisibility(View.GONE);
			scrollView2.setVisibility(View.GONE);
			scrollView1.setVisibility(View.GONE);
			switch (view.getId()) {
			// First tab means no sticker: the list is hidden, the gate and highlight are cleared
			// and -1 is passed to the sticker view.
			case 2131231090:
				tabRadio1.setChecked(true);
				chartletList.setVisibility(View.GONE);
				needsPurchase = false;
				chartletView.setBitmapResource(-1);
				setSelectedItem(0);
				break;
			case 2131231091:
				tabRadio2.setChecked(true);
				scrollView1.setVisibility(View.VISIBLE);
				break;
			case 2131231092:
				tabRadio3.setChecked(true);
				scrollView2.setVisibility(View.VISIBLE);
				break;
			case 2131231093:
				tabRadio8.setChecked(true);
				scrollView7.setVisibility(View.VISIBLE);
				break;
			case 2131231094:
				tabRadio4.setChecked(true);
				scrollView3.setVisibility(View.VISIBLE);
				break;
			case 2131231095:
				tabRadio5.setChecked(true);
				scrollView4.setVisibility(View.VISIBLE);
				break;
			case 2131231096:
				tabRadio6.setChecked(true);
				scrollView5.setVisibility(View.VISIBLE);
				break;
			case 2131231097:
				tabRadio7.setChecked(true);
				scrollView6.setVisibility(View.VISIBLE);
				break;
			// The default label sits before the last case, but Java still matches 2131231098 by
			// value, so the gallery tab works.
			default:
				break;
			case 2131231098:
				tabRadio9.setChecked(true);
				// Opens the gallery for one image; the result comes back to onActivityResult under
				// request code 1.
				Intent intent = new Intent(this, GalleryActivity.class);
				intent.putExtra("select_count", 1);
				startActivityForResult(intent, 1);
				EventTracker.onEvent(this, "chartlet_gallery");
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Click handler for the sticker items: it loads the matching drawable into the sticker view
	 * and highlights its item. needsPurchase is cleared first, so only the six cases that set it
	 * again (2131231125 to 2131231140, in steps of 3) are gated. An unknown id keeps the current
	 * sticker but still clears the gate.
	 */
	public void chartlet(View view) {
		needsPurchase = false;
		switch (view.getId()) {
		case 2131231100:
			chartletView.setBitmapResource(2130837776);
			setSelectedItem(2131231101);
			break;
		case 2131231102:
			chartletView.setBitmapResource(2130837778);
			setSelectedItem(2131231103);
			break;
		case 2131231104:
			chartletView.setBitmapResource(2130837779);
			setSelectedItem(2131231105);
			break;
		case 2131231106:
			chartletView.setBitmapResource(2130837780);
			setSelectedItem(2131231107);
			break;
		case 2131231108:
			chartletView.setBitmapResource(2130837781);
			setSelectedItem(2131231109);
			break;
		case 2131231110:
			chartletView.setBitmapResource(2130837782);
			setSelectedItem(2131231111);
			break;
		case 2131231112:
			chartletView.setBitmapResource(2130837783);
			setSelectedItem(2131231113);
			break;
		case 2131231114:
			chartletView.setBitmapResource(2130837784);
			setSelectedItem(2131231115);
			break;
		case 2131231116:
			chartletView.setBitmapResource(2130837785);
			setSelectedItem(2131231117);
			break;
		case 2131231118:
			chartletView.setBitmapResource(2130837777);
			setSelectedItem(2131231119);
			break;
		case 2131231121:
			chartletView.setBitmapResource(2130837792);
			setSelectedItem(2131231122);
			break;
		case 2131231123:
			chartletView.setBitmapResource(2130837793);
			setSelectedItem(2131231124);
			break;
		case 2131231125:
			needsPurchase = true;
			chartletView.setBitmapResource(2130837794);
			setSelectedItem(2131231127);
			break;
		case 2131231128:
			needsPurchase = true;
			chartletView.setBitmapResource(2130837795);
			setSelectedItem(2131231130);
			break;
		case 2131231131:
			needsPurchase = true;
			chartletView.setBitmapResource(2130837796);
			setSelectedItem(2131231133);
			break;
		case 2131231134:
			needsPurchase = true;
			chartletView.setBitmapResource(2130837797);
			setSelectedItem(2131231136);
			break;
		case 2131231137:
			needsPurchase = true;
			chartletView.setBitmapResource(2130837798);
			setSelectedItem(2131231139);
			break;
		case 2131231140:
			needsPurchase = true;
			chartletView.setBitmapResource(2130837799);
			setSelectedItem(2131231142);
			break;
		case 2131231144:
			chartletView.setBitmapResource(2130837805);
			setSelectedItem(2131231145);
			break;
		case 2131231146:
			chartletView.setBitmapResource(2130837806);
			setSelectedItem(2131231147);
			break;
		case 2131231148:
			chartletView.setBitmapResource(2130837807);
			setSelectedItem(2131231149);
			break;
		case 2131231150:
			chartletView.setBitmapResource(2130837808);
			setSelectedItem(2131231151);
			break;
		case 2131231152:
			chartletView.setBitmapResource(2130837809);
			setSelectedItem(2131231153);
			break;
		case 2131231154:
			chartletView.setBitmapResource(2130837810);
			setSelectedItem(2131231155);
			break;
		case 2131231156:
			chartletView.setBitmapResource(2130837811);
			setSelectedItem(2131231157);
			break;
		case 2131231158:
			chartletView.setBitmapResource(2130837812);
			setSelectedItem(2131231159);
			break;
		case 2131231160:
			chartletView.setBitmapResource(2130837813);
			setSelectedItem(2131231161);
			break;
		case 2131231163:
			chartletView.setBitmapResource(2130837817);
			setSelectedItem(2131231164);
			break;
		case 2131231165:
			chartletView.setBitmapResource(2130837823);
			setSelectedItem(2131231166);
			break;
		case 2131231167:
			chartletView.setBitmapResource(2130837824);
			setSelectedItem(2131231168);
			break;
		case 2131231169:
			chartletView.setBitmapResource(2130837825);
			setSelectedItem(2131231170);
			break;
		case 2131231171:
			chartletView.setBitmapResource(2130837826);
			setSelectedItem(2131231172);
			break;
		case 2131231173:
			chartletView.setBitmapResource(2130837827);
			setSelectedItem(2131231174);
			break;
		case 2131231175:
			chartletView.setBitmapResource(2130837828);
			setSelectedItem(2131231176);
			break;
		case 2131231177:
			chartletView.setBitmapResource(2130837829);
			setSelectedItem(2131231178);
			break;
		case 2131231179:
			chartletView.setBitmapResource(2130837830);
			setSelectedItem(2131231180);
			break;
		case 2131231181:
			chartletView.setBitmapResource(2130837818);
			setSelectedItem(2131231182);
			break;
		case 2131231183:
			chartletView.setBitmapResource(2130837819);
			setSelectedItem(2131231184);
			break;
		case 2131231185:
			chartletView.setBitmapResource(2130837820);
			setSelectedItem(2131231186);
			break;
		case 2131231187:
			chartletView.setBitmapResource(2130837821);
			setSelectedItem(2131231188);
			break;
		case 2131231189:
			chartletView.setBitmapResource(2130837822);
			setSelectedItem(2131231190);
			break;
		case 2131231192:
			chartletView.setBitmapResource(2130837835);
			setSelectedItem(2131231193);
			break;
		case 2131231194:
			chartletView.setBitmapResource(2130837837);
			setSelectedItem(2131231195);
			break;
		case 2131231196:
			chartletView.setBitmapResource(2130837838);
			setSelectedItem(2131231197);
			break;
		case 2131231198:
			chartletView.setBitmapResource(2130837839);
			setSelectedItem(2131231199);
			break;
		case 2131231200:
			chartletView.setBitmapResource(2130837840);
			setSelectedItem(2131231201);
			break;
		case 2131231202:
			chartletView.setBitmapResource(2130837841);
			setSelectedItem(2131231203);
			break;
		case 2131231204:
			chartletView.setBitmapResource(2130837842);
			setSelectedItem(2131231205);
			break;
		case 2131231206:
			chartletView.setBitmapResource(2130837843);
			setSelectedItem(2131231207);
			break;
		case 2131231208:
			chartletView.setBitmapResource(2130837844);
			setSelectedItem(2131231209);
			break;
		case 2131231210:
			chartletView.setBitmapResource(2130837836);
			setSelectedItem(2131231211);
			break;
		case 2131231213:
			chartletView.setBitmapResource(2130837848);
			setSelectedItem(2131231214);
			break;
		case 2131231215:
			chartletView.setBitmapResource(2130837856);
			setSelectedItem(2131231216);
			break;
		case 2131231217:
			chartletView.setBitmapResource(2130837857);
			setSelectedItem(2131231218);
			break;
		case 2131231219:
			chartletView.setBitmapResource(2130837858);
			setSelectedItem(2131231220);
			break;
		case 2131231221:
			chartletView.setBitmapResource(2130837859);
			setSelectedItem(2131231222);
			break;
		case 2131231223:
			chartletView.setBitmapResource(2130837860);
			setSelectedItem(2131231224);
			break;
		case 2131231225:
			chartletView.setBitmapResource(2130837861);
			setSelectedItem(2131231226);
			break;
		case 2131231227:
			chartletView.setBitmapResource(2130837862);
			setSelectedItem(2131231228);
			break;
		case 2131231229:
			chartletView.setBitmapResource(2130837863);
			setSelectedItem(2131231230);
			break;
		case 2131231231:
			chartletView.setBitmapResource(2130837849);
			setSelectedItem(2131231232);
			break;
		case 2131231233:
			chartletView.setBitmapResource(2130837850);
			setSelectedItem(2131231234);
			break;
		case 2131231235:
			chartletView.setBitmapResource(2130837851);
			setSelectedItem(2131231236);
			break;
		case 2131231237:
			chartletView.setBitmapResource(2130837852);
			setSelectedItem(2131231238);
			break;
		case 2131231239:
			chartletView.setBitmapResource(2130837853);
			setSelectedItem(2131231240);
			break;
		case 2131231241:
			chartletView.setBitmapResource(2130837854);
			setSelectedItem(2131231242);
			break;
		case 2131231243:
			chartletView.setBitmapResource(2130837855);
			setSelectedItem(2131231244);
			break;
		case 2131231246:
			chartletView.setBitmapResource(2130837874);
			setSelectedItem(2131231247);
			break;
		case 2131231248:
			chartletView.setBitmapResource(2130837876);
			setSelectedItem(2131231249);
			break;
		case 2131231250:
			chartletView.setBitmapResource(2130837877);
			setSelectedItem(2131231251);
			break;
		case 2131231252:
			chartletView.setBitmapResource(2130837878);
			setSelectedItem(2131231253);
			break;
		case 2131231254:
			chartletView.setBitmapResource(2130837879);
			setSelectedItem(2131231255);
			break;
		case 2131231256:
			chartletView.setBitmapResource(2130837880);
			setSelectedItem(2131231257);
			break;
		case 2131231258:
			chartletView.setBitmapResource(2130837881);
			setSelectedItem(2131231259);
			break;
		case 2131231260:
			chartletView.setBitmapResource(2130837882);
			setSelectedItem(2131231261);
			break;
		case 2131231262:
			chartletView.setBitmapResource(2130837883);
			setSelectedItem(2131231263);
			break;
		case 2131231264:
			chartletView.setBitmapResource(2130837875);
			setSelectedItem(2131231265);
			break;
		default:
			break;
		}
	}

	/**
	 * Confirm button. A VIP user, or a sticker that is not gated, goes straight to saving.
	 * Otherwise the share tip appears and nothing is saved until a share clears needsPurchase.
	 */
	public void done(View view) {

		if (MTApplication.getUserManager().isVip() || !needsPurchase) {

			// Saving writes a new image file, so without the card only a toast is shown and the
			// dialog is not opened.
			boolean sdCardExist = FileUtils.isSdCardAvailable();
			if (sdCardExist) {
				// The dialog stays up until DoneTask.onPostExecute dismisses it.
				loadingDialog.show();
				DoneTask task = new DoneTask(this);
				task.execute(new String[0]);

			} else {
				Toast.makeText(this, "存储卡已拔出，功能不能使用！",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			tipView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Share button on the tip. The chosen platform's outcome reaches ChartletHandlerCallback,
	 * which unlocks the sticker on success; the user then taps done again.
	 */
	public void tipShare(View view) {
		tipView.setVisibility(View.GONE);
		shareDialog.show();
	}

	public void tipShareClose(View view) {
		tipView.setVisibility(View.GONE);
	}

	/**
	 * The views are not bound here. InitTask binds them once the picture is decoded, and the
	 * loading dialog covers that time.
	 */
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(2130903107);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		new InitTask(this).execute(new String[0]);
	}

	protected void onDestroy() {
		// Exceptions from cancel are dropped so that super.onDestroy still runs.
		try {
			loadingDialog.cancel();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/** Messages of handler: a share finished, failed or was cancelled. */
	static final int MSG_SHARE_COMPLETE = 1;
	static final int MSG_SHARE_ERROR = 2;
	static final int MSG_SHARE_CANCEL = 3;

	/**
	 * A platform was picked in the share dialog: the app is shared there (ShareSDK), or through
	 * the system's share for the names ShareSDK does not serve. A share unlocks the gated
	 * chartlets for this edit.
	 */
	static class ShareResultListener implements ShareListener {
		private final ChartletActivity activity;

		ShareResultListener(ChartletActivity activity) {
			this.activity = activity;
		}

		/**
		 * ShareSDK.getPlatform gives null for names it does not serve, such as the extra entries
		 * added to the dialog. Those go to the system share chooser. Success is reported as soon
		 * as the chooser is started, without waiting for what the user does in it.
		 */
		public void onShare(String name) {
			Platform platform = ShareSDK.getPlatform(activity, name);
			if (platform != null) {
				Platform.ShareParams params = new Platform.ShareParams();
				params.text = SHARE_TEXT;
				// Hooks platformListener to this platform, so the platform's complete, error or
				// cancel result reaches the handler.
				platform.setPlatformActionListener(activity.platformListener);
				platform.share(params);
			} else {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, SHARE_TEXT);
				activity.startActivity(Intent.createChooser(intent, "分享"));
				activity.handler.sendEmptyMessage(MSG_SHARE_COMPLETE);
			}
		}

		/**
		 * Entry point that reports success with no platform chosen; it unlocks the sticker the
		 * same way a finished share does.
		 */
		public void onShare() {
			activity.handler.sendEmptyMessage(MSG_SHARE_COMPLETE);
		}
	}

	static final String SHARE_TEXT = "我在用美聊聊给图片加贴图，快来试试吧！";

	/** ShareSDK's answer, handed to the main thread. */
	static class PlatformListener implements PlatformActionListener {
		private final ChartletActivity activity;

		PlatformListener(ChartletActivity activity) {
			this.activity = activity;
		}

		/**
		 * Each callback only posts a message. The handler was created with the activity on the
		 * main thread, so toasts and needsPurchase are touched only there.
		 */
		public void onComplete(Platform platform, int action, java.util.HashMap<String, Object> res) {
			activity.handler.sendEmptyMessage(MSG_SHARE_COMPLETE);
		}

		public void onError(Platform platform, int action, Throwable t) {
			activity.handler.sendEmptyMessage(MSG_SHARE_ERROR);
		}

		public void onCancel(Platform platform, int action) {
			activity.handler.sendEmptyMessage(MSG_SHARE_CANCEL);
		}
	}

	static class ChartletHandlerCallback implements Handler.Callback {
		private final ChartletActivity activity;

		ChartletHandlerCallback(ChartletActivity activity) {
			this.activity = activity;
		}

		/**
		 * Returns true for the three share messages. Any other what returns false, which passes
		 * the message on to the Handler's own handleMessage.
		 */
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHARE_COMPLETE:
				// Clearing the flag is the whole unlock: the next done call for the same sticker
				// saves instead of showing the tip. Choosing another sticker resets the flag in
				// chartlet.
				activity.needsPurchase = false;
				Toast.makeText(activity, "分享成功，贴图已解锁", Toast.LENGTH_SHORT).show();
				EventTracker.onEvent(activity, "chartlet_share_success");
				return true;
			case MSG_SHARE_ERROR:
				Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
				return true;
			case MSG_SHARE_CANCEL:
				Toast.makeText(activity, "分享已取消", Toast.LENGTH_SHORT).show();
				return true;
			default:
				return false;
			}
		}
	}

	/** The title bar's back button. */
	static class ChartletClickListener implements View.OnClickListener {
		private final ChartletActivity activity;

		ChartletClickListener(ChartletActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.back(v);
		}
	}

	/** Decodes the picture ("image_path") fitted to the screen, then sets the screen up. */
	static class InitTask extends AsyncTask<String, Void, Bitmap> {
		private final ChartletActivity activity;

		InitTask(ChartletActivity activity) {
			this.activity = activity;
		}

		/**
		 * Runs off the main thread and reads the intent and display metrics there. The picture is
		 * fitted to the screen's pixel size, e.g. a 1080 by 1920 screen bounds it to 1080 by 1920.
		 */
		protected Bitmap doInBackground(String... params) {
			float width = activity.getResources().getDisplayMetrics().widthPixels;
			float height = activity.getResources().getDisplayMetrics().heightPixels;
			return BitmapUtils.decodeScaledFile(activity.getIntent().getStringExtra("image_path"), width, height);
		}

		/**
		 * Runs even when result is null. Setup still happens, and ChartletLoadTask, started by
		 * loadChartlets, then closes the screen.
		 */
		protected void onPostExecute(Bitmap result) {
			activity.bitmap = result;
			// Order matters: initViews needs the inflater and binds chartletView, which is used on
			// the next line.
			initInflater(activity);
			initViews(activity);
			activity.chartletView.setImageBitmap(result);
			loadChartlets(activity);
		}
	}

	/** Ends the loading: a picture that could not be read closes the screen. */
	static class ChartletLoadTask extends AsyncTask<String, Void, Boolean> {
		private final ChartletActivity activity;

		ChartletLoadTask(ChartletActivity activity, byte unused) {
			this.activity = activity;
		}

		/**
		 * Only reports whether InitTask produced a bitmap. By the time this runs, bitmap was set
		 * on the main thread in InitTask.onPostExecute.
		 */
		protected Boolean doInBackground(String... params) {
			return activity.bitmap != null;
		}

		protected void onPostExecute(Boolean loaded) {
			activity.loadingDialog.dismiss();
			if (!loaded) {
				Toast.makeText(activity, "无法加载该图片!", Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		}
	}

	/**
	 * Draws the chartlet where it stands onto the picture, writes the result to a new image file
	 * and returns its path as "image_path".
	 */
	static class DoneTask extends AsyncTask<String, Void, String> {
		private final ChartletActivity activity;
		private final android.graphics.Matrix imageMatrix;

		/**
		 * The view's matrix is copied here, on the main thread, before the task starts. The
		 * background step then uses a fixed snapshot even if the view changes meanwhile.
		 */
		DoneTask(ChartletActivity activity) {
			this.activity = activity;
			imageMatrix = new android.graphics.Matrix(activity.chartletView.getImageMatrix());
		}

		protected String doInBackground(String... params) {
			// The touch helper maps the sticker through the snapshot matrix onto the full picture.
			// This is the bitmap InitTask decoded, not the displayed view.
			Bitmap result = activity.chartletView.touchHelper.drawOn(activity.bitmap, imageMatrix);
			String path = PathUtils.createImagePath(null);
			return BitmapUtils.saveBitmap(result, path) ? path : null;
		}

		/**
		 * On a failed save, a toast is shown and the screen stays open so the user can retry. On
		 * success the new path goes back to the caller under RESULT_OK.
		 */
		protected void onPostExecute(String path) {
			activity.loadingDialog.dismiss();
			if (path == null) {
				Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			EventTracker.onEvent(activity, "chartlet_done");
			Intent intent = new Intent();
			intent.putExtra("image_path", path);
			activity.setResult(RESULT_OK, intent);
			activity.finish();
		}
	}
}
