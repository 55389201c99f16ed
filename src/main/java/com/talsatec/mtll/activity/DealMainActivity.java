/*
 * Shows processed images for the user to page through, edit, favorite, save or share, with all
 * image state kept in the static BitmapUtils list that other screens also change. onCreate reads
 * the intent extras, wires the buttons and starts LoadDealTask, which loads the current bitmap off
 * the UI thread and then sets the first preview and button states. The words and crop screens are
 * started for result codes 4 and 5 and report a new 1-based curIndex back, after which the preview
 * and buttons are refreshed. Favorite toggles are collected in resultExtras and returned only when
 * the screen was opened from favorites. While the favorite animation runs, isIdle is false and
 * back navigation is refused.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sina.weibo.sdk.api.BaseRequest;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.OnDialogListener;
import com.talsatec.mtll.activity.view.SaveDialog;
import com.talsatec.mtll.share.FileSaver;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.wxapi.WxApiFactory;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.stat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DealMainActivity extends SuperActivity
        implements OnClickListener, IWeiboHandler.Request {
    /**
     * Gets a click listener only from updateButtons, which sets or removes it depending on
     * curIndex.
     */
    Button prevButton;
    private Button saveButton;
    private Button backButton;
    /**
     * Like prevButton, this is enabled only through updateButtons.
     */
    Button nextButton;
    private Button favButton;

    Button shareButton;
    private Button cropButton;
    Button textButton;
    private Button wxShareButton;

    private ImageView flyImage;
    RelativeLayout animLayout;
    ImageView previewImage;

    /**
     * Set from the is_from_fav extra; it decides whether leaving returns the favorite changes and
     * whether a share returns is_send.
     */
    boolean isFromFav;
    private boolean isFromTemplate;

    // 微信分享辅助类
    IWXAPI wxApi;

    private AnimationSet animSet;
    private Animation scaleAnim;
    private Animation moveAnim;

    AppPreferences helper;

    private DisplayMetrics metrics;

    String localPath;

    ProgressDialog loadingDialog;

    private SaveDialog saveDialog;

    /**
     * Maps each favorite file path to "1" when it was added or "2" when it was removed; a later
     * toggle of the same path overwrites the earlier code, so only the last action per path is
     * returned.
     */
    private Map resultExtras = new HashMap();

    /**
     * A static listener that is handed this activity explicitly, so it can read localPath when a
     * save dialog choice arrives.
     */
    private OnDialogListener dialogListener = new DealMainListener(this);

    /**
     * False only from the start of the favorite animation until AnimationEndListener restores it.
     */
    boolean isIdle = true;

    String imagePath;

    /**
     * 1-based position in the BitmapUtils list: set to 1 on load, then by previous and next or by
     * the result of the words and crop screens.
     */
    int curIndex;

    /**
     * hid and temId int extras turned into strings, "0" when absent, and passed only to the stats
     * reports.
     */
    String hostId;
    String templateId;

    /**
     * When set, sharing skips the share dialog and the target choice, and instead returns the
     * saved file path to the caller.
     */
    private boolean isFromAdt = false;

    /**
     * Enables previous when not on the first item and next when items remain after curIndex; a
     * disabled button gets the pressed-looking background and no listener, so taps do nothing.
     * With 3 items and curIndex 3, 3 - 3 = 0 disables next; with curIndex 2 it stays enabled.
     */
    private void updateButtons() {
        if (curIndex > 1) {
            prevButton.setBackgroundResource(R.drawable.prev_btn_bg);
            prevButton.setOnClickListener(this);
        } else {
            prevButton.setBackgroundResource(R.drawable.prev_btn_pessed);
            prevButton.setOnClickListener(null);
        }
        if (BitmapUtils.getCount() - curIndex > 0) {
            nextButton.setBackgroundResource(R.drawable.next_btn_bg);
            nextButton.setOnClickListener(this);
        } else {
            nextButton.setBackgroundResource(R.drawable.next_btn_pressed);
            nextButton.setOnClickListener(null);
        }
        updateFavButton();
    }

    /**
     * Shows the pressed favorite background when a favorite copy of the current item's file name
     * already exists; a null favorite path leaves the background as it was.
     */
    final void updateFavButton() {
        String favPath = PathUtils.getFavoritePath(FileUtils.getFileName(BitmapUtils.getCurrentItem()));
        if (null != favPath) {
            if (new File(favPath).exists()) {
                favButton.setBackgroundResource(R.drawable.fav_btn_pressed_bg);
            } else {
                favButton.setBackgroundResource(R.drawable.fav_btn_bg);
            }
        }

    }

    /**
     * Copies every favorite change into the result bundle, keyed by path, then finishes with
     * RESULT_OK so the caller receives those entries.
     */
    private void returnResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        Iterator keys = resultExtras.keySet().iterator();
        while (keys.hasNext()) {
            String path = (String) keys.next();
            String resultCode = (String) resultExtras.get(path);
            bundle.putString(path, resultCode);
        }
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled; a cancelled words or crop screen leaves the preview and the
        // index unchanged.
        if (Activity.RESULT_OK == resultCode) {
            // Request 4 is the words screen; a missing curIndex extra keeps the current index.
            if (4 == requestCode) {
                AdStats.reportWords(this, templateId, "1");
                curIndex = data.getIntExtra("curIndex", curIndex);
                Bitmap bitmap = BitmapUtils.getCurrentBitmap();
                previewImage.setImageBitmap(bitmap);
                updateButtons();
            }

            // Request 5 is the crop screen; the preview is refreshed only when the result carries
            // extras.
            if (5 == requestCode) {
                AdStats.reportCrop(this, templateId, "1");
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        curIndex = extras.getInt("curIndex");
                        Bitmap image = BitmapUtils.getCurrentBitmap();
                        previewImage.setImageBitmap(image);
                        updateButtons();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Back is ignored while the favorite animation runs, and the shared bitmap list is
                // cleared before leaving.
                if (isIdle) {
                    BitmapUtils.clear();
                    if (isFromFav) {
                        returnResult();
                    } else {
                        finish();
                    }
                }
                break;
            case R.id.prev_btn:
                // previous and next move the shared BitmapUtils cursor and return its new 1-based
                // index; these cases are reached only while updateButtons has left a listener on
                // the button.
                curIndex = BitmapUtils.previous();
                previewImage.setImageBitmap(BitmapUtils.getCurrentBitmap());
                updateButtons();
                break;
            case R.id.next_btn:
                curIndex = BitmapUtils.next();
                previewImage.setImageBitmap(BitmapUtils.getCurrentBitmap());
                updateButtons();
                break;
            case R.id.save_btn:
                // Writes the current image to its favorite path and returns that path as
                // result_path before clearing the list and finishing.
                String selectedPath = PathUtils.getFavoritePath(FileUtils.getFileName(BitmapUtils.getCurrentItem()));
                BitmapUtils.saveCurrent(selectedPath);
                Intent saveData = new Intent();
                saveData.putExtra("result_path", selectedPath);
                setResult(Activity.RESULT_OK, saveData);
                BitmapUtils.clear();
                finish();
                break;
            case R.id.text_btn:
                Intent textIntent = new Intent(DealMainActivity.this,
                        DealWordsActivity.class);
                // Reports the words edit as started; the completed edit is reported when request 4
                // comes back.
                startActivityForResult(textIntent, 4);
                AdStats.reportWords(this, templateId, "0");
                break;
            case R.id.share_btn:
                // Unless launched for adt, a pending share dialog is shown first, and the share
                // itself does not run on this tap.
                if (!isFromAdt && FileSaver.needsShareDialog(DealMainActivity.this)) {
                    Intent shareIntent = new Intent(DealMainActivity.this,
                            DialogShareKGActivity.class);
                    startActivity(shareIntent);
                    break;
                }
                // Blocks repeated taps while the image is written; the button is clickable again
                // only on the target-choice path below.
                shareButton.setClickable(false);
                localPath = PathUtils.getSharePath();
                // A null or empty share path ends the tap with a storage toast before anything is
                // written.
                if (localPath == null || localPath.length() == 0) {
                    Toast.makeText(getApplicationContext(), "存储卡已拔出，图片读取错误",
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // The current image is written to the share path before any of the three outcomes
                // below.
                BitmapUtils.saveCurrent(localPath);
                // Adt callers get the file path and a local_ prefixed name back instead of a
                // share.
                if (isFromAdt) {
                    Intent adtData = new Intent();
                    adtData.putExtra("result_path", localPath);
                    adtData.putExtra("result_name",
                            "local_" + FileUtils.getFileName(BitmapUtils.getCurrentItem()));
                    setResult(Activity.RESULT_OK, adtData);
                    BitmapUtils.clear();
                    finish();
                    break;
                }
                // 未选择分享目标时弹出选择框
                if (!ActivityStack.isSendMode() && !ActivityStack.isPickMode()) {
                    // With neither send nor pick mode active, the save dialog lets the user keep a
                    // copy or pick a target, and DealMainListener does the rest.
                    saveDialog.show();
                    shareButton.setClickable(true);
                    break;
                }
                // In send or pick mode the image goes straight to the target and the screen
                // closes.
                String shareName = "local_" + FileUtils.getFileName(BitmapUtils.getCurrentItem());
                FileSaver.setImage(localPath, shareName);
                FileSaver.share(DealMainActivity.this);
                // FileSaver.setImage above holds the shared path (ShareImageHolder).
                AdStats.reportShare(this, "##" + ShareState.tag, templateId, hostId, "0");
                StatService.trackCustomEvent(this, "deal_main_share_300");
                BitmapUtils.clear();
                // Set before finish and notifyShared run, so the flag is already true when
                // notifyShared is called.
                ShareState.isSharing = true;
                // Favorites callers also get is_send true; all other callers get a bare RESULT_OK.
                if (isFromFav) {
                    Intent sendData = new Intent();
                    sendData.putExtra("is_send", true);
                    setResult(Activity.RESULT_OK, sendData);
                } else {
                    setResult(Activity.RESULT_OK);
                }
                finish();
                ShareState.notifyShared();
                break;
            case R.id.favorite_btn:
                String favPath = PathUtils.getFavoritePath(FileUtils.getFileName(BitmapUtils.getCurrentItem()));
                // A null favorite path is treated as missing storage: a toast is shown and the tap
                // ends.
                if (null == favPath) {
                    Toast.makeText(DealMainActivity.this, "存储卡已拔出，收藏功能不能使用！",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                File favFile = new File(favPath);
                // Tapping an existing favorite deletes its file and records code 2 for the result.
                if (favFile.exists()) {
                    favFile.delete();
                    favButton.setBackgroundResource(R.drawable.fav_btn_bg);
                    Toast.makeText(DealMainActivity.this,
                            R.string.fav_remove_toast, Toast.LENGTH_SHORT).show();

                    resultExtras.put(favPath, "2");
                } else {
                    // Adding a favorite saves the file at once, then locks paging, the words
                    // button and back navigation until the fly animation ends.
                    BitmapUtils.saveCurrent(favPath);
                    prevButton.setClickable(false);
                    nextButton.setClickable(false);
                    textButton.setClickable(false);
                    isIdle = false;
                    // 收藏的动画
                    flyImage.setImageBitmap(BitmapUtils.getCurrentBitmap());
                    // The fly image takes the preview's size, so it starts as a copy of the
                    // preview.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flyImage
                            .getLayoutParams();
                    params.width = previewImage.getWidth();
                    params.height = previewImage.getHeight();
                    flyImage.setLayoutParams(params);

                    int[] tempButtomLocations = new int[2];
                    favButton.getLocationOnScreen(tempButtomLocations);

                    int[] tempPictureLocations = new int[2];
                    flyImage.getLocationOnScreen(tempPictureLocations);

                    // AnimationSet(true) makes both parts share one interpolator; the scale
                    // shrinks the image to a tenth about its center over 500 ms, while the move
                    // runs for 1000 ms.
                    animSet = new AnimationSet(true);
                    scaleAnim = new ScaleAnimation(1f, 0.1f, 1f, 0.1f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setDuration(500);

                    // 从图片所在位置移动到收藏按钮处
                    moveAnim = new TranslateAnimation(tempPictureLocations[0],
                            tempButtomLocations[0] - previewImage.getWidth()
                                    / 2 + favButton.getWidth() / 2,
                            tempPictureLocations[1], tempButtomLocations[1]
                            - previewImage.getHeight() / 2);
                    // The move's end x centers the image on the favorite button: with the button
                    // at x 600, 80 wide, and a 400-wide preview, 600 - 200 + 40 = 440. The end y
                    // is the button's top less half the preview height.
                    moveAnim.setDuration(1000);

                    animSet.addAnimation(scaleAnim);
                    animSet.addAnimation(moveAnim);
                    // AnimationEndListener undoes the locks set above when the set finishes.
                    animSet.setAnimationListener(new AnimationEndListener());
                    animLayout.setVisibility(View.VISIBLE);
                    flyImage.setVisibility(View.VISIBLE);
                    flyImage.startAnimation(animSet);
                    favButton.setBackgroundResource(R.drawable.fav_btn_pressed_bg);

                    resultExtras.put(favPath, "1");
                }
                break;
            case R.id.wx_share_btn:
                // Copies the current item's source file into the card path rather than sharing it,
                // then confirms with a toast.
                FileUtils.copyFile(BitmapUtils.getCurrentItem(), PathUtils.getCardPath());
                Toast.makeText(DealMainActivity.this,
                        R.string.add_model_to_card, Toast.LENGTH_SHORT).show();
                break;
            case R.id.crop_btn:
                Intent cropIntent = new Intent();
                // The result of request 5 is read in onActivityResult, which then reports the crop
                // as done.
                cropIntent.putExtra("return-data", true);
                cropIntent.setClass(DealMainActivity.this, DealCropActivity.class);
                startActivityForResult(cropIntent, 5);
                AdStats.reportCrop(this, templateId, "0");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal_main);

        helper = new AppPreferences(this);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        saveDialog = new SaveDialog(this);
        saveDialog.setListener(dialogListener);

        previewImage = (ImageView) findViewById(R.id.image_preview);

        backButton = (Button) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        textButton = (Button) findViewById(R.id.text_btn);
        textButton.setOnClickListener(this);
        favButton = (Button) findViewById(R.id.favorite_btn);
        favButton.setOnClickListener(this);
        prevButton = (Button) findViewById(R.id.prev_btn);
        nextButton = (Button) findViewById(R.id.next_btn);
        saveButton = (Button) findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        loadingDialog = new ProgressDialog(this);
        // The loading layout goes onto the dialog window after show, because showing installs the
        // progress dialog's own layout and would replace a layout set earlier.
        loadingDialog.show();
        loadingDialog.getWindow().setContentView(R.layout.loading_dialog);

        imagePath = getIntent().getStringExtra("image_path");
        isFromFav = getIntent().getBooleanExtra("is_from_fav", false);

        templateId = String.valueOf(getIntent().getIntExtra("temId", 0));
        hostId = String.valueOf(getIntent().getIntExtra("hid", 0));

        isFromTemplate = getIntent().getBooleanExtra("is_from_tempate_info",
                false);

        animLayout = (RelativeLayout) findViewById(R.id.anim_layout);
        flyImage = (ImageView) findViewById(R.id.fly_image);
        wxApi = WxApiFactory.getApi(this);
        shareButton = (Button) findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this);
        cropButton = (Button)findViewById(R.id.crop_btn);
        cropButton.setOnClickListener(this);
        wxShareButton = (Button)findViewById(R.id.wx_share_btn);
        wxShareButton.setOnClickListener(this);

        // Template mode hides the text, favorite, share and wx share controls, swaps the crop and
        // text backgrounds and shows the save button.
        if (isFromTemplate) {
            findViewById(R.id.textlayout).setVisibility(View.GONE);
            favButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            wxShareButton.setVisibility(View.GONE);
            cropButton.setBackgroundResource(R.drawable.crop_btn2);
            textButton.setBackgroundResource(R.drawable.text_btn2);
            saveButton.setVisibility(View.VISIBLE);
        }

        isFromAdt = getIntent().getBooleanExtra("is_from_adt",false);
        // Loading starts last, after all extras are read and the views its result handler uses are
        // wired.
        new LoadDealTask().execute(new String[0]);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // StatService tracking pauses here and resumes in onResume; each of the two callbacks also
        // makes one com.umeng.a.a call.
        StatService.onPause(this);
        com.umeng.a.a.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        com.umeng.a.a.b(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled, so holding the key does not repeat
        // the exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Returning false without calling super leaves the press unhandled while the favorite
            // animation runs, so the screen stays open.
            if (!isIdle) {
                return false;
            }
            // When idle this mirrors the back button: clear the shared list, then return favorite
            // changes or just finish; super still runs afterward.
            BitmapUtils.clear();
            if (isFromFav) {
                returnResult();
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Weibo SDK requests are accepted and ignored.
     */
    @Override
    public void onRequest(BaseRequest request) {

    }

    /** The save dialog's choice: "btn_save" keeps a copy in the album, a share target shares there. */
    static class DealMainListener implements OnDialogListener {
        private final DealMainActivity activity;

        DealMainListener(DealMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDialogClick(String button) {
            // btn_save copies the share file that was already written to a new image path and
            // toasts that path, without sharing.
            if ("btn_save".equals(button)) {
                String path = PathUtils.createImagePath(null);
                FileUtils.copyFile(activity.localPath, path);
                Toast.makeText(activity, path, Toast.LENGTH_SHORT).show();
                return;
            }
            // Other choices are matched by suffix to set the share state for QZone, QQ or WeChat
            // (wechat or moments); an unmatched name still shares, without setting a state.
            if (button.endsWith("qzone")) {
                ShareState.fromFloatQZone(activity);
            } else if (button.endsWith("qq")) {
                ShareState.fromFloatQQ(activity);
            } else if (button.endsWith("wechat") || button.endsWith("moments")) {
                ShareState.fromFloatWX(activity);
            }
            // The name is built from the current BitmapUtils item, which the dialog path leaves in
            // place.
            FileSaver.setImage(activity.localPath, "local_" + FileUtils.getFileName(BitmapUtils.getCurrentItem()));
            FileSaver.share(activity);
        }
    }

    /**
     * When the fly animation ends, this hides its overlay and restores paging, the words button
     * and isIdle; start and repeat need no action.
     */
    private class AnimationEndListener implements AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            animLayout.setVisibility(View.GONE);
            flyImage.setVisibility(View.GONE);
            prevButton.setClickable(true);
            nextButton.setClickable(true);
            textButton.setClickable(true);
            isIdle = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * doInBackground runs off the UI thread and touches only BitmapUtils and curIndex, while
     * onPostExecute updates the views on the UI thread.
     */
    private class LoadDealTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // A single image_path replaces the shared list with one entry; without it, the list
            // already held by BitmapUtils is shown.
            if (null != imagePath) { // single image path
                List<String> imagePaths = new ArrayList<String>();
                imagePaths.add(imagePath);
                BitmapUtils.setPaths(imagePaths);
            }
            // The index is 1-based, as updateButtons expects.
            curIndex = 1;
            return BitmapUtils.getCurrentBitmap();
        }

        @Override
        protected void onPostExecute(Object result) {
            loadingDialog.dismiss();
            loadingDialog = null;
            previewImage.setImageBitmap((Bitmap) result);
            updateFavButton();
            updateButtons();
            // With an empty list, the placeholder replaces whatever bitmap was set above.
            if (BitmapUtils.getCount() < 1) {
                previewImage.setImageResource(R.drawable.no_select);
            }
        }
    }

}
