/*
 * Lets the user choose a head image for one of two profiles: their own, or TA's, whose name can
 * also be edited. The image comes either from a grid of bundled images or from a camera shot or
 * gallery pick that is then cropped. onCreate reads "user_type" from the intent, shows the stored
 * head from its file and UserHeadInfo, and reveals only the matching grid. Picks and crop results
 * update the head fields, the changed flag, the preview and the highlighted frame. save then
 * writes the image file and a JSON string to preferences, tracks an event and calls back, which
 * finishes with RESULT_OK.
 */
package com.talsatec.mtll.activity.stress;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.activity.MainTabGalleryActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.model.UserHeadInfo;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.RoundImageView;

import java.io.File;
import java.util.Properties;

/**
 * Suppresses deprecation warnings from setBackgroundDrawable and the BitmapDrawable(Bitmap)
 * constructor, which are used throughout the class.
 */
@SuppressWarnings("deprecation")
public class StressSettingActivity extends SuperActivity {
    /**
     * 1 属性类型设置(我的名字)
     * 2 属性类型设置(TA的名字)
     */
    private int userType;
    
    /**
     * 用户名字设置保存 --view
     */
    private TextView titleView;
    /**
     * Preview used when the head mode is 1; showHeadPreview keeps exactly one of this view and
     * customHeadView visible.
     */
    private ImageView systemHeadView;
    private RoundImageView customHeadView;
    private TextView nameLabelView;
    private EditText nameEdit;
    /**
     * Only one of the two grid layouts is shown, chosen in onCreate by userType.
     */
    private LinearLayout mineLayout;
    private LinearLayout otherLayout;
    
    /**
     * 照相参数
     */
    private String cameraPath;
    
    /**
     * 用户设置属性临时保存
     * 如果存在用户修改行为 而返回的时候丢弃临时保存的内容
     * headMode :
     * 1 默认资源
     * 2 自定义
     */
    private int headMode;
    /**
     * headResId is the value matched by the frame switches and stored as the resource id;
     * selectedResId is the image decoded for the preview and saved to file. For example, view
     * 2131231804 in headMe sets selectedResId 2130838562 and headResId 2130838555. headMode stays
     * 0 until the user picks or crops a head, and save treats 0 as "keep the stored head".
     */
    private int headResId;
    private int selectedResId;
    /**
     * Set only from the crop result, and copied to the head path by save when headMode is 2.
     */
    private String customImagePath;
    /**
     * Head picks, crop results and edits of TA's name set this. save writes nothing while it is false.
     */
    boolean changed = false;
    
    /**
     * 标记选中的我的系统头像
     */
    private void selectMineFrame(int headId) {
        // Clears the background of all twelve frame views, then sets the highlight drawable on the
        // one that matches headId. An id that matches no case, such as the -1 passed after a crop,
        // leaves every frame cleared.
        findViewById(2131231827).setBackgroundDrawable(null);
        findViewById(2131231805).setBackgroundDrawable(null);
        findViewById(2131231807).setBackgroundDrawable(null);
        findViewById(2131231809).setBackgroundDrawable(null);
        findViewById(2131231811).setBackgroundDrawable(null);
        findViewById(2131231813).setBackgroundDrawable(null);
        findViewById(2131231815).setBackgroundDrawable(null);
        findViewById(2131231817).setBackgroundDrawable(null);
        findViewById(2131231819).setBackgroundDrawable(null);
        findViewById(2131231821).setBackgroundDrawable(null);
        findViewById(2131231823).setBackgroundDrawable(null);
        findViewById(2131231825).setBackgroundDrawable(null);
        // The cases are headResId values, not the clicked view ids. For example, headMe stores
        // 2130838555 for view 2131231804, and that value highlights view 2131231805 here.
        switch (headId) {
        case 2130838552:
            findViewById(2131231827).setBackgroundResource(2130838548);
            break;
        case 2130838555:
            findViewById(2131231805).setBackgroundResource(2130838548);
            break;
        case 2130838556:
            findViewById(2131231823).setBackgroundResource(2130838548);
            break;
        case 2130838559:
            findViewById(2131231825).setBackgroundResource(2130838548);
            break;
        case 2130838564:
            findViewById(2131231807).setBackgroundResource(2130838548);
            break;
        case 2130838567:
            findViewById(2131231809).setBackgroundResource(2130838548);
            break;
        case 2130838570:
            findViewById(2131231811).setBackgroundResource(2130838548);
            break;
        case 2130838573:
            findViewById(2131231813).setBackgroundResource(2130838548);
            break;
        case 2130838576:
            findViewById(2131231815).setBackgroundResource(2130838548);
            break;
        case 2130838579:
            findViewById(2131231817).setBackgroundResource(2130838548);
            break;
        case 2130838582:
            findViewById(2131231819).setBackgroundResource(2130838548);
            break;
        case 2130838585:
            findViewById(2131231821).setBackgroundResource(2130838548);
            break;
        default:
            break;
        }
    }
    
    /**
     * Mode 1 shows the drawable as the background of the plain view; any other mode sets it as the
     * image of the round view. onCreate passes the stored type, so a stored type other than 1 also
     * goes to the round view.
     */
    private void showHeadPreview(int mode, BitmapDrawable preview) {
        if (1 == mode) {
            this.systemHeadView.setBackgroundDrawable(preview);
            this.systemHeadView.setVisibility(View.VISIBLE);
            this.customHeadView.setVisibility(View.GONE);
        } else {
            this.customHeadView.setImageDrawable(preview);
            this.systemHeadView.setVisibility(View.GONE);
            this.customHeadView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 裁剪图片
     */
    private void cropHeadImage(String path) {
        // Opens the crop screen for the given image. Request code 3 sends its result to the crop
        // branch of onActivityResult, which reads the cropped file from the "image_path" extra.
        Intent intent = new Intent(this, StressHeadCropActivity.class);
        intent.putExtra("return-data", true);
        intent.putExtra("image_path", path);
        intent.putExtra("circle_crop", true);
        intent.putExtra("maintain_aspect_ratio", true);
        this.startActivityForResult(intent, 3);
    }
    
    /**
     * ///////////////////////////////////////////////////////////////////// ////////////////////////////////////TA的名字设置/////////////////////////////////////////
     */
    
    private void selectOtherFrame(int headId) {
        // Works like selectMineFrame, but on the TA grid's twelve frame views and its own set of
        // head values.
        findViewById(2131231851).setBackgroundDrawable(null);
        findViewById(2131231829).setBackgroundDrawable(null);
        findViewById(2131231831).setBackgroundDrawable(null);
        findViewById(2131231833).setBackgroundDrawable(null);
        findViewById(2131231835).setBackgroundDrawable(null);
        findViewById(2131231837).setBackgroundDrawable(null);
        findViewById(2131231839).setBackgroundDrawable(null);
        findViewById(2131231841).setBackgroundDrawable(null);
        findViewById(2131231843).setBackgroundDrawable(null);
        findViewById(2131231845).setBackgroundDrawable(null);
        findViewById(2131231847).setBackgroundDrawable(null);
        findViewById(2131231849).setBackgroundDrawable(null);
        switch (headId) {
        case 2130838588:
            findViewById(2131231851).setBackgroundResource(2130838548);
            break;
        case 2130838591:
            findViewById(2131231829).setBackgroundResource(2130838548);
            break;
        case 2130838592:
            findViewById(2131231847).setBackgroundResource(2130838548);
            break;
        case 2130838595:
            findViewById(2131231849).setBackgroundResource(2130838548);
            break;
        case 2130838600:
            findViewById(2131231831).setBackgroundResource(2130838548);
            break;
        case 2130838603:
            findViewById(2131231833).setBackgroundResource(2130838548);
            break;
        case 2130838606:
            findViewById(2131231835).setBackgroundResource(2130838548);
            break;
        case 2130838609:
            findViewById(2131231837).setBackgroundResource(2130838548);
            break;
        case 2130838612:
            findViewById(2131231839).setBackgroundResource(2130838548);
            break;
        case 2130838615:
            findViewById(2131231841).setBackgroundResource(2130838548);
            break;
        case 2130838618:
            findViewById(2131231843).setBackgroundResource(2130838548);
            break;
        case 2130838621:
            findViewById(2131231845).setBackgroundResource(2130838548);
            break;
        default:
            break;
        }
    }
    
    /**
     * ////////////////////////////////////////////////////////////////////////////////////////// ////////////////////////////////////公用///////////////////////////////////////////////////////////
     */
    
    public void back(View view) {
        // Reports RESULT_OK on every exit, whether or not save wrote anything.
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    /**
     * 拍照
     */
    public void camera(View view) {
        // A null path stops here with a toast. Otherwise the path is kept in a field because
        // onActivityResult reads it for request 2 and does not read the camera's returned intent.
        this.cameraPath = PathUtils.createImagePath(null);
        if (this.cameraPath == null) {
            Toast.makeText(this, "存储卡已拔出，功能不能使用！", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT asks the camera app to write the full image to this file instead of
            // returning a thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(this.cameraPath)));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, 2);
            System.gc();
        }
    }
    
    /**
     * 图库
     */
    public void gallery(View view) {
        // Asks the gallery screen for a single image under request code 1; the returned
        // "image_path" extra is passed on to cropping.
        Intent intent = new Intent(this, MainTabGalleryActivity.class);
        intent.putExtra("select_count", 1);
        startActivityForResult(intent, 1);
    }
    
    /**
     * 选择系统头像
     */
    public void headMe(View view) {
        // Maps the clicked view of the own-head grid to a preview image, a frame-matching head
        // value and a position from 0 to 11. The position is used only in save's tracking data. An
        // unknown view id keeps the previous values but still marks the state changed and sets
        // mode 1.
        switch (view.getId()) {
        case 2131231804:
            this.selectedResId = 2130838562;
            this.headResId = 2130838555;
            this.selectedIndex = 1;
            break;
        case 2131231806:
            this.selectedResId = 2130838565;
            this.headResId = 2130838564;
            this.selectedIndex = 2;
            break;
        case 2131231808:
            this.selectedResId = 2130838568;
            this.headResId = 2130838567;
            this.selectedIndex = 3;
            break;
        case 2131231810:
            this.selectedResId = 2130838571;
            this.headResId = 2130838570;
            this.selectedIndex = 4;
            break;
        case 2131231812:
            this.selectedResId = 2130838574;
            this.headResId = 2130838573;
            this.selectedIndex = 5;
            break;
        case 2131231814:
            this.selectedResId = 2130838577;
            this.headResId = 2130838576;
            this.selectedIndex = 6;
            break;
        case 2131231816:
            this.selectedResId = 2130838580;
            this.headResId = 2130838579;
            this.selectedIndex = 7;
            break;
        case 2131231818:
            this.selectedResId = 2130838583;
            this.headResId = 2130838582;
            this.selectedIndex = 8;
            break;
        case 2131231820:
            this.selectedResId = 2130838586;
            this.headResId = 2130838585;
            this.selectedIndex = 9;
            break;
        case 2131231822:
            this.selectedResId = 2130838557;
            this.headResId = 2130838556;
            this.selectedIndex = 10;
            break;
        case 2131231824:
            this.selectedResId = 2130838560;
            this.headResId = 2130838559;
            this.selectedIndex = 11;
            break;
        // The last view in the grid gets position 0, while the others count up from 1.
        case 2131231826:
            this.selectedResId = 2130838553;
            this.headResId = 2130838552;
            this.selectedIndex = 0;
            break;
        default:
            break;
        }
        // Mode 1 makes save write the chosen resource image to the head file and store headResId.
        this.changed = true;
        this.headMode = 1;
        // The preview decodes selectedResId, while the frame highlight uses headResId.
        showHeadPreview(1, new BitmapDrawable(BitmapFactory.decodeResource(getResources(), this.selectedResId)));
        selectMineFrame(this.headResId);
    }
    
    /**
     * 选择系统头像
     */
    public void headOther(View view) {
        // Same mapping as headMe, applied to the TA grid's view ids and images.
        switch (view.getId()) {
        case 2131231828:
            this.selectedResId = 2130838598;
            this.headResId = 2130838591;
            this.selectedIndex = 1;
            break;
        case 2131231830:
            this.selectedResId = 2130838601;
            this.headResId = 2130838600;
            this.selectedIndex = 2;
            break;
        case 2131231832:
            this.selectedResId = 2130838604;
            this.headResId = 2130838603;
            this.selectedIndex = 3;
            break;
        case 2131231834:
            this.selectedResId = 2130838607;
            this.headResId = 2130838606;
            this.selectedIndex = 4;
            break;
        case 2131231836:
            this.selectedResId = 2130838610;
            this.headResId = 2130838609;
            this.selectedIndex = 5;
            break;
        case 2131231838:
            this.selectedResId = 2130838613;
            this.headResId = 2130838612;
            this.selectedIndex = 6;
            break;
        case 2131231840:
            this.selectedResId = 2130838616;
            this.headResId = 2130838615;
            this.selectedIndex = 7;
            break;
        case 2131231842:
            this.selectedResId = 2130838619;
            this.headResId = 2130838618;
            this.selectedIndex = 8;
            break;
        case 2131231844:
            this.selectedResId = 2130838622;
            this.headResId = 2130838621;
            this.selectedIndex = 9;
            break;
        case 2131231846:
            this.selectedResId = 2130838593;
            this.headResId = 2130838592;
            this.selectedIndex = 10;
            break;
        case 2131231848:
            this.selectedResId = 2130838596;
            this.headResId = 2130838595;
            this.selectedIndex = 11;
            break;
        case 2131231850:
            this.selectedResId = 2130838589;
            this.headResId = 2130838588;
            this.selectedIndex = 0;
            break;
        default:
            break;
        }
        this.changed = true;
        this.headMode = 1;
        showHeadPreview(1, new BitmapDrawable(BitmapFactory.decodeResource(getResources(), this.selectedResId)));
        selectOtherFrame(this.headResId);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results fall through, so the previous pick and preview stay as they
        // were.
        if (Activity.RESULT_OK == resultCode) {
            if (2 == requestCode) {// 相机返回
                // The photo path comes from the field set in camera(); data is not read on this
                // branch.
                cropHeadImage(this.cameraPath);
            } else if (1 == requestCode) {// 多选返回
                cropHeadImage(data.getStringExtra("image_path"));
            } else if (3 == requestCode) {// 头像裁剪返回
                // A crop result switches to custom mode. Passing -1 below matches no frame case,
                // so it clears every highlight in the active grid.
                this.customImagePath = data.getStringExtra("image_path");
                this.changed = true;
                this.headMode = 2;
                showHeadPreview(2, new BitmapDrawable(BitmapUtils.decodeFile(this.customImagePath)));
                if (1 == this.userType) {
                    selectMineFrame(-1);
                } else {
                    selectOtherFrame(-1);
                }
                // Requests garbage collection after the decoded bitmap has replaced the preview.
                System.gc();
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903254);
        
        // A missing extra defaults to 1, which opens the user's own head.
        this.userType = this.getIntent().getIntExtra("user_type", 1);
        this.titleView = (TextView)findViewById(2131231796);
        this.systemHeadView = (ImageView)findViewById(2131231797);
        this.customHeadView = (RoundImageView)findViewById(2131231798);
        this.nameLabelView = (TextView)findViewById(2131231799);
        this.nameEdit = (EditText)findViewById(2131231800);
        this.mineLayout = (LinearLayout)findViewById(2131231802);
        this.otherLayout = (LinearLayout)findViewById(2131231803);
        if (1 == this.userType) {
            UserHeadInfo info = MTApplication.getUserManager().getMyHead(this);
            // The stored type decides which preview view is used, and the image is decoded from
            // the saved head file rather than from a resource.
            showHeadPreview(info.getType(), new BitmapDrawable(BitmapUtils.decodeFile(PathUtils.getMyHeadPath())));
            this.nameLabelView.setText("我");
            this.titleView.setText("我的头像");
            this.nameEdit.setVisibility(View.GONE);
            // Highlights the frame whose case matches the stored resource id; any other value
            // leaves all frames cleared.
            selectMineFrame(info.getResourceId());
            this.mineLayout.setVisibility(View.VISIBLE);
            this.otherLayout.setVisibility(View.GONE);
        } else {
            UserHeadInfo info = MTApplication.getUserManager().getOtherHead(this);
            showHeadPreview(info.getType(), new BitmapDrawable(BitmapUtils.decodeFile(PathUtils.getOtherHeadPath())));
            this.titleView.setText("TA的头像");
            this.nameLabelView.setText("TA的名字：");
            // The name is filled in and the cursor is put at its end before the watcher is
            // attached. This way the prefill does not set changed.
            this.nameEdit.setText(info.getName());
            this.nameEdit.setSelection(this.nameEdit.length());
            this.nameEdit.addTextChangedListener(new ClearClickListener(this));
            this.nameEdit.setVisibility(View.VISIBLE);
            selectOtherFrame(info.getResourceId());
            this.mineLayout.setVisibility(View.GONE);
            this.otherLayout.setVisibility(View.VISIBLE);
        }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back(null) sets RESULT_OK and finishes; the key is still passed on to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 选中的系统头像位置，用于统计
     */
    private int selectedIndex = -1;
    
    /**
     * 保存头像设置
     */
    public void save(View view) {
        // Hides the keyboard opened by the name field before the activity closes.
        InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.nameEdit.getWindowToken(), 0);
        // With no change the activity simply goes back. A name edit alone also passes this
        // check.
        if (this.changed) {
            // The target file and the stored UserHeadInfo are chosen by userType. The stored info
            // is used only when no new head was picked.
            String newPath;
            UserHeadInfo userHeadInfo;
            if (1 == userType) {// 设置我的头像
                newPath = PathUtils.getMyHeadPath();
                userHeadInfo = MTApplication.getUserManager().getMyHead(this);
            } else {
                newPath = PathUtils.getOtherHeadPath();
                userHeadInfo = MTApplication.getUserManager().getOtherHead(this);
            }
            UserHeadInfo newHeadInfo = new UserHeadInfo();
            Properties props = new Properties();
            // Writes the resource image to the head file and records the type and position for
            // tracking. For example, userType 1 with position 3 gives "系统头像-1-3".
            if (1 == this.headMode) {// 系统默认
                newHeadInfo.setType(this.headMode);
                newHeadInfo.setResourceId(this.headResId);
                FileUtils.saveResource(this, this.selectedResId, newPath);
                props.put("type", "系统头像-" + userType);
                props.put("position", "系统头像-" + userType + "-" + selectedIndex);
            } else if (2 == this.headMode) {// 自定义
                newHeadInfo.setType(this.headMode);
                // With no cropped path nothing is copied, but the type is still stored as 2.
                if (customImagePath != null) {
                    FileUtils.copyFile(customImagePath, newPath);
                }
                props.put("type", "自定义头像");
            } else {// 没修改
                newHeadInfo.setType(userHeadInfo.getType());
                newHeadInfo.setResourceId(userHeadInfo.getResourceId());
            }
            if (1 == this.userType) {
                AppPreferences pref = MTApplication.getUserManager();
                // The JSON is built by string concatenation with the keys type, resourseId and
                // name, then stored under the own-head key.
                String jsonString = "{\"type\":" + newHeadInfo.getType() + ",\"resourseId\":" + newHeadInfo.getResourceId() + ",\"name\":\"" + newHeadInfo.getName() + "\"}";
                pref.getEditor().putString("stress_user_head_m", jsonString).commit();
            } else {
                Editable e = nameEdit.getText();
                // An empty or whitespace-only name shows a toast and returns, so the activity
                // stays open. By this point the head file has already been written; only the
                // preference write and the tracking are skipped.
                if (e == null || e.toString().trim().length() == 0) {
                    Toast.makeText(this, "您还没有输入TA的名字哦o_O", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The trimmed name is both stored in the JSON and sent as the "name" tracking
                // property.
                newHeadInfo.setName(e.toString().trim());
                AppPreferences pref = MTApplication.getUserManager();
                String jsonString = "{\"type\":" + newHeadInfo.getType() + ",\"resourseId\":" + newHeadInfo.getResourceId() + ",\"name\":\"" + newHeadInfo.getName() + "\"}";
                pref.getEditor().putString("stress_user_head_o", jsonString).commit();
                props.put("name", e.toString().trim());
            }
            // The event is sent only when something changed; it carries the type, the position and
            // the name, as set above.
            EventTracker.onEvent(this, "stress_userhead_save", props);
        }
        // Finishes in every case except an empty TA name.
        back(null);
    }

    /** TA's name is a short name: it is kept to NAME_MAX characters. */
    static final int NAME_MAX = 10;

    /**
     * Watches the TA name field. Every edit sets the activity's changed flag, and text longer than
     * NAME_MAX is cut. For example, pasting 14 characters deletes positions 10 to 13. That delete
     * calls afterTextChanged again with a length of 10, so the cut stops there.
     */
    static class ClearClickListener implements TextWatcher {
        final StressSettingActivity activity;

        ClearClickListener(StressSettingActivity activity) {
            this.activity = activity;
        }

        /**
         * Only afterTextChanged does any work; the other two callbacks are required by TextWatcher
         * and are left empty.
         */
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            activity.changed = true;
            if (s.length() > NAME_MAX) {
                s.delete(NAME_MAX, s.length());
                Toast.makeText(activity, "名字最多" + NAME_MAX + "个字", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
