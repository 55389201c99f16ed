/*
 * Hosts the tab and list fragments, sends camera and gallery picks through an image-editing
 * screen, and ends in share, which hands the result to ShareHelper, records an event and closes
 * the activity. camera and gallery dismiss the popup, then try each package from DensityUtil in
 * turn until one can start the pick. onActivityResult forwards successful results to the child
 * fragments, opens DealMainActivity for picked images under request code 0x4, and shares what that
 * screen returns. shareCache, mapsByType and itemsPerPage are public state; LatelyShareFragment
 * uses itemsPerPage as its page size.
 */
package com.talsatec.mtll.activity.adt;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperFragmentActivity;
import com.talsatec.mtll.model.ItemHolder;
import com.talsatec.mtll.share.ShareHelper;
import com.talsatec.mtll.share.FileSaver;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.receiver.AppUpdateReceiver;
import com.talsatec.mtll.service.CacheService;
import com.talsatec.mtll.service.FloatWindowService;
import com.talsatec.mtll.view.SearchPopupWindow;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MainActivity extends SuperFragmentActivity {

    private RelativeLayout contentLayout;
    FrameLayout contentFrame;
    TabFragment tabFragment;
    TuliaoFragment tuliaoFragment;
    public TuliaoListFragment listFragment;
    TemplateInfoFragment templateInfoFragment;

    SearchPopupWindow dialog;
    private Uri imageUri;
    private String cameraPath;
    /**
     * Camera picks use 2 and gallery picks use 3; onActivityResult also handles 0x4 from
     * openDealActivity and 0x1.
     */
    public final int galleryRequestCode = 3;
    public final int cameraRequestCode = 2;
    
    public final int itemsPerPage = 6;
    public ItemHolder shareCache = new ItemHolder();
    public SparseArray mapsByType = new SparseArray();

    TabLatelyShareEditFragment editFragment;
    public LatelyShareFragment shareFragment;
    
    public final String textKey = "key_text";
    public final String imagePathKey = "key_image_path";
    public final String inputTypeKey = "key_input_type";
    
    public String typeCode = "0";
    
    private AppUpdateReceiver receiver;

    /**
     * The result comes back under request code 0x4, which onActivityResult turns into a share.
     */
    private void openDealActivity(String path) {
        Intent i = new Intent(this, DealMainActivity.class);
        i.putExtra("image_path", path);
        i.putExtra("is_show_share", true);
        startActivityForResult(i, 0x4);
    }

    final void back() {
        finish();
        ShareState.clear();
    }

    /**
     * Returns one tab fewer when shareCache holds items, 5 instead of 6.
     */
    public final int getTabCount() {
        if (shareCache.getItems().size() > 0)
            return 5;
        return 6;
    }

    /**
     * Creates a HashMap for a type the first time it is asked for, so later calls with the same
     * type return that same map.
     */
    public final Map getTypeMap(int type) {
        if (mapsByType.indexOfKey(type) < 0) {
            Map map = new HashMap();
            mapsByType.put(type, map);
        }

        return (Map) mapsByType.get(type);
    }

    /**
     * The output file path is created before the capture intent; if none can be made, a toast is
     * shown and the camera is not started.
     */
    public void camera(View view) {
        dialog.dismiss();
        cameraPath = PathUtils.createImagePath(null);
        if (cameraPath == null) {
            Toast.makeText(this, "存储卡已拔出，功能不能使用！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            File tempFile = new File(cameraPath);
            imageUri = Uri.fromFile(tempFile);
        }
        List cameraSender = DensityUtil.getCameraPackages(this);
        int i = 0;
        boolean execError;
        // Moves on to the next listed package whenever startActivityForResult throws. With n
        // packages the loop runs at most n + 1 times, and the last try, where i equals n, sends
        // the intent with no package set so any handler can take it; an empty list means a single
        // such try.
        do {
            execError = true;
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (i < cameraSender.size()) {
                    String c = (String) cameraSender.get(i);
                    if (!TextUtils.isEmpty(c)) {
                        intent.setPackage(c);
                    }
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(intent, cameraRequestCode);
                execError = false;
            } catch (Exception ex) {
                i++;
            }
        } while (execError && i <= cameraSender.size());
        System.gc();
    }

    public void cancel(View view) {
        dialog.dismiss();
    }

    /**
     * Uses the same retry scheme as camera, asking for any image content instead of a capture.
     */
    public void gallery(View view) {
        dialog.dismiss();
        List galleryIntent = DensityUtil.getGalleryPackages(this);
        int i = 0;
        boolean execError;
        do {
            execError = true;
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                if (i < galleryIntent.size()) {
                    String pkgName = (String) galleryIntent.get(i);
                    if (!TextUtils.isEmpty(pkgName)) {
                        intent.setPackage(pkgName);
                    }
                }

                intent.setType("image/*");
                startActivityForResult(intent, galleryRequestCode);
                execError = false;
            } catch (Exception ex) {
                i++;
            }
        } while (execError && i <= galleryIntent.size());
        System.gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored; successful ones go to templateInfoFragment and
        // tuliaoFragment first, whatever the request code.
        if (Activity.RESULT_OK == resultCode) {
            if (templateInfoFragment != null) {
                templateInfoFragment.onActivityResult(requestCode, resultCode, data);
            }
            if (tuliaoFragment != null) {
                tuliaoFragment.onActivityResult(requestCode, resultCode, data);
            }

            if (cameraRequestCode == requestCode) {
                // The camera wrote to cameraPath, so the image is opened from there and data is
                // not read.
                openDealActivity(cameraPath);
                return;
            } else if (galleryRequestCode == requestCode) {
                Uri uri = data.getData();
                // A URI with an authority is resolved to a file path through the media DATA
                // column; one without an authority is used as a plain file path.
                if (!TextUtils.isEmpty(uri.getAuthority())) {
                    Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                    if (cursor == null) {
                        Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        cursor.moveToFirst();
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        openDealActivity(path);
                    }
                } else {
                    String path = uri.getPath();
                    openDealActivity(path);
                }
            } else if (0x4 == requestCode) {
                // The editing screen returns result_path and result_name, and the ids are shared
                // as 0.
                String srcPath = data.getStringExtra("result_path");
                String captionText = data.getStringExtra("result_name");
                share(srcPath, captionText, "", 0, 0, "", 0);
            } else if (0x1 == requestCode) {
                // Request code 0x1 also carries tem_id and format, each defaulting to 0.
                String srcPath = data.getStringExtra("result_path");
                String captionText = data.getStringExtra("result_name");
                int templateId = data.getIntExtra("tem_id", 0);
                int formatType = data.getIntExtra("format", 0);
                share(srcPath, captionText, "", templateId, formatType, "", 0);
            }
        }
    }

    /**
     * Registers the update receiver, adds the tab and list fragments, starts the float-window and
     * cache services, and on two screen sizes sets a fixed content height.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventTracker.onEvent(this, "im_boot", null);
        receiver = new AppUpdateReceiver(this);
        receiver.setListener(new TabSelectTask(this));
        receiver.register();
        tuliaoFragment = new TuliaoFragment();
        tuliaoFragment.searchListener = new VoiceResultListener(this);

        tabFragment = new TabFragment();
        tabFragment.setListener(new TabClickListener(this));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(R.id.layout_tab, tabFragment);
        ft.add(R.id.layout_tuliao_list, tuliaoFragment);
        // This commits even if state was already saved, and the transaction can then be lost on
        // restore.
        ft.commitAllowingStateLoss();
       
        contentLayout = (RelativeLayout) findViewById(R.id.layout_activity_content);
        contentFrame = (FrameLayout) findViewById(R.id.layout_home_keyboard_input);
        contentFrame.setOnClickListener(new SuggestItemClickListener(this));
        // The sginit channel starts with the user marked as signed out.
        if ("sginit".equals(ChannelUtils.getChannel(this))) {
            MTApplication.getUserManager().setSignedIn(false);
        }
        FloatWindowService.start(this);
        startService(new Intent(this, CacheService.class));
        WindowManager wm = this.getWindowManager();

        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        int marginBottom = 0;
        // Only 480x854 and 540x960 displays get a fixed content height, 445 and 495 px; other
        // sizes keep the layout's height.
        if (width == 480 && height == 854) {
            marginBottom = 445;
        } else if (width == 540 && height == 960) {
            marginBottom = 495;
        }

        if (marginBottom > 0) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParams.height = marginBottom;
            contentLayout.setLayoutParams(layoutParams);
        }
    }
    @Override
    protected void onDestroy() {
    	// Unregisters the receiver that onCreate registered.
    	receiver.unregister();
    	super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back first lets templateInfoFragment hide itself; if it was not showing, the
            // activity finishes and clears ShareState, and the key still goes to the superclass.
            case KeyEvent.KEYCODE_BACK :

                if (templateInfoFragment != null && templateInfoFragment.hideIfVisible() == true) {
                    return true;
                }
                back();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the caption for the image when text is non-empty, hands the share to ShareHelper, logs
     * im_share_count with the ids as strings, then finishes and clears ShareState, so every share
     * ends this screen.
     */
    public void share(String srcPath, String text, String href, int templateId, int formatType, String salt, int shareType) {
        if (!TextUtils.isEmpty(text)) {
            FileSaver.setImage(srcPath, text);
        }

        ShareHelper.share(this, srcPath, href, templateId, formatType, salt, shareType);
        Properties p = new Properties();
        p.put("tem_id", String.valueOf(templateId));
        p.put("format", String.valueOf(formatType));
        EventTracker.onEvent(this, "im_share_count", p);
        finish();
        ShareState.clear();
    }

}
