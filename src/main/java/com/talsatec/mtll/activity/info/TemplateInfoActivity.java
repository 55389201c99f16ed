/*
 * Shows one template picture per pager page and lets the user edit it, keeping edited versions as
 * entries in a history held by the application's info manager; currentIndex points at the
 * displayed entry and position at the page. LoadInfoTask starts the history for the selected page
 * at entry 0. Toolbar actions then take one of three paths: an EditRunnable on a worker thread
 * whose result reaches saveAndShow through mainHandler, an editor activity whose result reaches
 * saveAndShow through onActivityResult, or ClearWordsTask for the words. saveAndShow inserts the
 * new entry after currentIndex and moves to it, and onBitmapLoaded with showBitmap refreshes the
 * page, the history arrows, the effect marker and the favourite button. previous and next walk the
 * history, while favorite, download, wallpaper and share act on the current entry's file. The two
 * AsyncTasks capture position and drop their result when the user has swiped to another page
 * meanwhile.
 */
package com.talsatec.mtll.activity.info;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Message;
import android.widget.PopupWindow;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.activity.ReplaceTextActivity;
import com.talsatec.mtll.activity.deal.ChartletActivity;
import com.talsatec.mtll.activity.deal.CropActivity;
import com.talsatec.mtll.activity.deal.MosaicActivity;
import com.talsatec.mtll.activity.deal.WallpaperActivity;
import com.talsatec.mtll.activity.deal.WordsActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.share.FileSaver;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.StatusBarUtils;
import com.talsatec.mtll.view.DealImage.PaletteView;
import com.talsatec.mtll.view.DragImageView;
import com.talsatec.mtll.view.SearchPopupWindow;
import com.talsatec.mtll.view.ShareDialog;
import com.talsatec.mtll.view.ShareListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

public class TemplateInfoActivity extends SuperActivity {
    /**
     * The picture on screen. It is set by showBitmap with a non-null bitmap, and by the effect
     * methods when they step back or downscale. Worker threads read it as their source, and most
     * toolbar actions refuse to start while it is null.
     */
    Bitmap currentBitmap;
    /**
     * Index into the history of the displayed entry. LoadInfoTask sets it to 0, previous and next
     * move it by one within the history's bounds, and saveAndShow and ClearWordsTask increment it
     * to the entry they insert. Every per-entry lookup (image path, text, effect, saved flag) goes
     * through it.
     */
    int currentIndex;
    /**
     * Latest palette preview, written by UiHandler and consumed by PaletteDismissListener, which
     * nulls it. If no bar was released while the palette was open, it stays null and closing the
     * palette adds no entry.
     */
    Bitmap tempBitmap;
    /**
     * Index of the pager page, which selects the template whose type, format, id and texts are
     * read from the info manager. PageChangeListener updates it, and the two AsyncTasks compare it
     * with the value they captured.
     */
    int position;
    String systemClasses;
    /**
     * Read from the "mode" extra; share compares it with "im_mtr" to decide whether the result
     * intent carries the shared file and template data.
     */
    String mode;
    /**
     * templatePath and templateNo come from the "tp" and "no" extras and are only passed on to the
     * share reports in share and ShareFinishCallback.
     */
    String templatePath;
    int templateNo;
    int listMode;
    private TemplateInfoViewPager viewPager;
    private Button favoriteButton;
    LinearLayout navLayout;
    private LinearLayout toolbarLayout;
    private LinearLayout wordsLayout;
    private LinearLayout shapeLayout;
    private LinearLayout effectsLayout;
    private LinearLayout paletteLayout;
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private RelativeLayout rootLayout;
    /**
     * Builds and caches one DragImageView per page; showBitmap and UiHandler ask it for the
     * current page's view to draw into.
     */
    PagerAdapter pagerAdapter;
    /**
     * Created the first time the palette opens and reused for every later opening.
     */
    private SearchPopupWindow paletteWindow;
    LayoutInflater inflater;
    private ShareDialog shareDialog;
    /**
     * File the current entry is copied to before sharing; ShareListenerImpl hands this path, not
     * the history file, to the chosen platform.
     */
    String sharePath;
    ImageView previewView;
    LoadingDialog progressDialog;
    /**
     * Overlay shown while LoadInfoTask or ClearWordsTask runs, hidden again by showBitmap or by
     * the tasks' onPostExecute.
     */
    LinearLayout loadingView;
    /**
     * The two word buttons inside the words panel. They are shown for a type 1 template of format
     * 0 or 1 whose entry has an original picture, and hidden whenever saveAndShow adds an entry.
     */
    Button leftButton;
    Button rightButton;
    /**
     * The palette view currently inside the popup, replaced on each opening; its seek bars drive
     * SeekBarListener.
     */
    PaletteView dealImage;
    /**
     * Whether the top and bottom bars are shown; toggleToolbar reads it to pick the animations and
     * then flips it.
     */
    private boolean toolbarVisible = true;
    /**
     * The listeners and handlers are built with the activity at construction. Both Handlers use
     * the no-argument constructor, so they are bound to the looper of the main thread that creates
     * the activity, and messages sent from worker threads are handled there.
     */
    private OnPageChangeListener pageChangeListener = new PageChangeListener(this);
    Handler uiHandler = new UiHandler(this);
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener(this);
    Handler mainHandler = new MainHandler(this);
    private ShareListener shareCallback = new ShareListenerImpl(this);

    /**
     * Puts a decoded picture on the current page and refreshes the per-entry indicators. A null
     * bitmap only shows the error toast and leaves currentBitmap, the placeholders and the
     * indicators as they were.
     */
    final void showBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.currentBitmap = bitmap;
        // The preview and loading placeholders are removed once a real image is available.
        this.previewView.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.GONE);
        // getPageView creates the page view if the pager has not asked for it yet;
        // PagerLayoutListener sets the picture again once that view has been laid out.
        DragImageView dragImageView = this.pagerAdapter.getPageView(this.position);
        dragImageView.setImageBitmap(bitmap);
        dragImageView.invalidate();
        // Every effect marker is hidden first (INVISIBLE keeps the layout space), so at most one
        // is shown below.
        this.findViewById(2131230994).setVisibility(View.INVISIBLE);
        this.findViewById(2131230995).setVisibility(View.INVISIBLE);
        this.findViewById(2131230996).setVisibility(View.INVISIBLE);
        this.findViewById(2131230997).setVisibility(View.INVISIBLE);
        this.findViewById(2131230998).setVisibility(View.INVISIBLE);
        this.findViewById(2131231000).setVisibility(View.INVISIBLE);
        this.findViewById(2131230999).setVisibility(View.INVISIBLE);
        // The codes are those the EditRunnable subclasses record: 1 original, 2 sketch, 3
        // watercolour, 4 ink, 5 furbish, 6 reminiscence, 7 relievo. An entry without an effect, or
        // with any other code, leaves every marker hidden.
        if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
            switch (MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
                case 1: {
                    this.findViewById(2131230994).setVisibility(View.VISIBLE);
                    break;
                }
                case 2: {
                    this.findViewById(2131230995).setVisibility(View.VISIBLE);
                    break;
                }
                case 3: {
                    this.findViewById(2131230996).setVisibility(View.VISIBLE);
                    break;
                }
                case 4: {
                    this.findViewById(2131230997).setVisibility(View.VISIBLE);
                    break;
                }
                case 5: {
                    this.findViewById(2131230998).setVisibility(View.VISIBLE);
                    break;
                }
                case 6: {
                    this.findViewById(2131231000).setVisibility(View.VISIBLE);
                    break;
                }
                case 7: {
                    this.findViewById(2131230999).setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        // Done after the picture so the button matches the entry now at currentIndex, including
        // one saveAndShow has just inserted.
        this.updateFavoriteIcon();
    }

    /**
     * Records an edited bitmap as a history entry after the current one, then shows it. path is
     * the result's file path. When it is empty, a fresh path is created and the bitmap is written
     * there on a background thread, so the entry can exist before its file is complete. effect is
     * stored with the entry; edits returned by other activities pass 0.
     */
    final void saveAndShow(Bitmap bitmap, String path, int effect) {
        // Checked before the bitmap so that without storage nothing is recorded: no entry is added
        // and currentIndex does not move.
        if (!FileUtils.isSdCardAvailable()) {
            Toast.makeText(this, "\u5b58\u50a8\u5361\u5df2\u62d4\u51fa\uff0c\u529f\u80fd\u4e0d\u80fd\u4f7f\u7528\uff01", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null bitmap (a failed decode or edit) adds no entry. The progress dialog is closed
        // here, and onBitmapLoaded below still runs, so showBitmap shows the error toast.
        if (bitmap != null) {
            if (TextUtils.isEmpty(path)) {
                path = PathUtils.createImagePath(null);
                // The write runs on its own thread while the entry is added at once. Callers that
                // already have a file pass its path and skip this write.
                new Thread(new SaveBitmapRunnable(this, bitmap, path)).start();
            }
            // Inserts right after the displayed entry and makes it current: with currentIndex 2,
            // the entry goes to index 3 and currentIndex becomes 3. The empty strings are the text
            // and the original path, so next and previous hide the word buttons for this entry,
            // and ClearWordsTask falls back to its image path.
            MTApplication.getInfoManager().getHistory().add(++this.currentIndex, "", path, "", effect, "", "");
            this.leftButton.setVisibility(View.GONE);
            this.rightButton.setVisibility(View.GONE);
        } else {
            this.progressDialog.cancel();
        }
        this.onBitmapLoaded(bitmap);
    }

    /**
     * The favourite key is the favourite path derived from the file name of the current entry's
     * image. back(View) and favorite derive it the same way, so all three agree only while the
     * derivation stays identical.
     */
    private void updateFavoriteIcon() {
        String favoritePath = PathUtils.getFavoritePath(FileUtils.getFileName(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex)));
        if (MTApplication.getDataCache().contains(favoritePath)) {
            this.favoriteButton.setBackgroundResource(2130838639);
        } else {
            this.favoriteButton.setBackgroundResource(2130838638);
        }
    }

    /**
     * Hides the history arrows while the history holds a single entry. The gallery event fires
     * whenever the history has exactly 2 entries when this runs: after the first edit of a picture
     * opened from the gallery, and again when stepping between those two entries.
     */
    final void onBitmapLoaded(Bitmap bitmap) {
        this.navLayout.setVisibility(MTApplication.getInfoManager().getHistory().size() == 1 ? View.GONE : View.VISIBLE);
        if (MTApplication.getInfoManager().isFromGallery() && 2 == MTApplication.getInfoManager().getHistory().size()) {
            EventTracker.onEvent(this, "gallery_to_info_deal", null);
        }
        this.showBitmap(bitmap);
    }

    /**
     * Returns RESULT_OK with an empty intent when the screen was opened from the gallery or a
     * result is expected, then closes.
     */
    final void back() {
        if (MTApplication.getInfoManager().isFromGallery() || MTApplication.getInfoManager().needsResult()) {
            this.setResult(RESULT_OK, new Intent());
        }
        this.finish();
    }

    /**
     * Called when the page is tapped. Hiding also closes the three sub-panels. The bars'
     * visibility itself is never changed; setFillAfter keeps each bar where its animation ends.
     */
    public final void toggleToolbar() {
        boolean visible = true;
        if (this.toolbarVisible) {
            this.wordsLayout.setVisibility(View.GONE);
            this.shapeLayout.setVisibility(View.GONE);
            this.effectsLayout.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(this, 2130968596);
            animation.setFillAfter(true);
            this.topLayout.startAnimation(animation);
            Animation bottomAnimation = AnimationUtils.loadAnimation(this, 2130968597);
            bottomAnimation.setFillAfter(true);
            this.bottomLayout.startAnimation(bottomAnimation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, 2130968595);
            animation.setFillAfter(true);
            this.topLayout.startAnimation(animation);
            Animation bottomAnimation = AnimationUtils.loadAnimation(this, 2130968594);
            bottomAnimation.setFillAfter(true);
            this.bottomLayout.startAnimation(bottomAnimation);
        }
        // Given the value from before the flip: true once the bars have just been hidden, false
        // once they are shown again.
        this.viewPager.setInterceptEnabled(this.toolbarVisible);
        // Flips toolbarVisible, with the same result as toolbarVisible = !toolbarVisible.
        boolean wasVisible = this.toolbarVisible;
        if (wasVisible) {
            visible = false;
        }
        this.toolbarVisible = visible;
    }

    /**
     * Entry 0 is the unedited template, so leaving from it never asks. A later entry asks only
     * when it is neither saved to the album nor in the favourites. Example: after one effect
     * (currentIndex 1) and no download, the dialog appears; once download has marked entry 1
     * saved, back leaves at once.
     */
    public void back(View view) {
        boolean confirm = true;
        if (this.currentIndex > 0) {
            String favoritePath = PathUtils.getFavoritePath(FileUtils.getFileName(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex)));
            boolean saved = MTApplication.getInfoManager().getHistory().isSaved(this.currentIndex);
            boolean favorited = MTApplication.getDataCache().contains(favoritePath);
            if (saved || favorited) {
                confirm = false;
            }
            // unsaved edits: ask before leaving
            if (confirm) {
                Dialog dialog = new Dialog(this, 2131361805);
                dialog.setContentView(2130903245);
                ((TextView)dialog.findViewById(2131231772)).setText("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u7f16\u8f91\u5417\uff1f");
                Button button = (Button)dialog.findViewById(2131231774);
                button.setText("\u786e\u5b9a\u9000\u51fa");
                // Confirming calls back(); because of the return after show, back() otherwise runs
                // only when no confirmation was needed.
                button.setOnClickListener(new OkClickListener(this));
                Button cancelButton = (Button)dialog.findViewById(2131231773);
                cancelButton.setText("\u53d6\u6d88");
                // Cancelling only dismisses the dialog, so the user stays on the current entry.
                cancelButton.setOnClickListener(new CancelClickListener2(this, dialog));
                dialog.show();
                return;
            }
        }
        this.back();
    }

    /**
     * The sticker editor works on the current entry's file. Its result comes back with request
     * code 2 and is recorded by saveAndShow as a new entry.
     */
    public void chartlet(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.wordsLayout.setVisibility(View.GONE);
        this.shapeLayout.setVisibility(View.GONE);
        this.effectsLayout.setVisibility(View.GONE);
        Intent intent = new Intent(this, ChartletActivity.class);
        intent.putExtra("image_path", MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
        this.startActivityForResult(intent, 2);
        EventTracker.onEvent(this, "info_chartlet");
    }

    /**
     * The entry is marked saved before the album copy and whatever the copy does, so back(View)
     * stops asking for this entry even if saveToAlbum throws.
     */
    public void download(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        MTApplication.getInfoManager().getHistory().markSaved(this.currentIndex);
        try {
            DensityUtil.saveToAlbum(this, MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
        }
        catch (Exception e) {
            // saving failures are ignored
        }
        EventTracker.onEvent(this, "info_download", null);
    }

    /**
     * The sub-panels are exclusive: effects, shape and words each show their own panel and hide
     * the other two.
     */
    public void effects(View view) {
        this.wordsLayout.setVisibility(View.GONE);
        this.shapeLayout.setVisibility(View.GONE);
        this.effectsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the current entry in the favourites. Removing works without a loaded picture, but
     * adding needs one. Adding copies the entry's file to the favourite path and stores an
     * ImageItem that mixes page data (format, template id, input limit, title, type) with entry
     * data (size, original path, text).
     */
    public void favorite(View view) {
        String favoritePath = PathUtils.getFavoritePath(FileUtils.getFileName(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex)));
        if (MTApplication.getDataCache().contains(favoritePath)) {
            MTApplication.getDataCache().remove(favoritePath);
            Toast.makeText(this, "\u79fb\u9664\u6536\u85cf\u5939.", Toast.LENGTH_SHORT).show();
            EventTracker.onEvent(this, "info_favorites_remove", null);
        } else {
            if (this.currentBitmap == null) {
                Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
                return;
            }
            // A file already at the favourite path is reused, so adding the same entry again does
            // not copy again.
            if (!FileUtils.exists(favoritePath)) {
                FileUtils.copyFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex), favoritePath);
            }
            // Width and height come from the entry's file through its decode options, not from
            // currentBitmap.
            BitmapFactory.Options options = BitmapUtils.getBitmapOptions(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
            ImageItem imageItem = new ImageItem();
            imageItem.setFormat(MTApplication.getInfoManager().getFormat(this.position));
            imageItem.setTemplateId(MTApplication.getInfoManager().getTemplateId(this.position));
            imageItem.setInputMax(MTApplication.getInfoManager().getInputMax(this.position));
            imageItem.setWidth(options.outWidth);
            imageItem.setHeight(options.outHeight);
            imageItem.setPath(favoritePath);
            imageItem.setOriginalPath(MTApplication.getInfoManager().getHistory().getOriginalPath(this.currentIndex));
            imageItem.setText(MTApplication.getInfoManager().getHistory().getText(this.currentIndex));
            imageItem.setTitle(MTApplication.getInfoManager().getTitle(this.position));
            imageItem.setType(MTApplication.getInfoManager().getType(this.position));
            MTApplication.getDataCache().add(imageItem);
            Toast.makeText(this, "\u6dfb\u52a0\u5230\u6536\u85cf\u5939.", Toast.LENGTH_SHORT).show();
            EventTracker.onEvent(this, "info_favorites_add", null);
        }
        // Reached by both branches, including a removal made without a loaded picture.
        this.updateFavoriteIcon();
    }

    /**
     * Same flow as chartlet but with the mosaic editor. Both use request code 2, so
     * onActivityResult handles their results alike.
     */
    public void mosaic(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.wordsLayout.setVisibility(View.GONE);
        this.shapeLayout.setVisibility(View.GONE);
        this.effectsLayout.setVisibility(View.GONE);
        Intent intent = new Intent(this, MosaicActivity.class);
        intent.putExtra("image_path", MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
        this.startActivityForResult(intent, 2);
        EventTracker.onEvent(this, "info_mosaic");
    }

    /**
     * Does nothing on the last entry. The word buttons are shown only for a type 1 template of
     * format 0 or 1 when the new entry has an original path; entries added by saveAndShow have
     * none.
     */
    public void next(View view) {
        if (this.currentIndex == MTApplication.getInfoManager().getHistory().size() - 1) {
            return;
        }
        ++this.currentIndex;
        if (1 == MTApplication.getInfoManager().getType(this.position) && (0 == MTApplication.getInfoManager().getFormat(this.position) || 1 == MTApplication.getInfoManager().getFormat(this.position))) {
            if (!TextUtils.isEmpty(MTApplication.getInfoManager().getHistory().getOriginalPath(this.currentIndex))) {
                this.leftButton.setVisibility(View.VISIBLE);
                this.rightButton.setVisibility(View.VISIBLE);
            } else {
                this.leftButton.setVisibility(View.GONE);
                this.rightButton.setVisibility(View.GONE);
            }
        } else {
            this.leftButton.setVisibility(View.GONE);
            this.rightButton.setVisibility(View.GONE);
        }
        // The entry is decoded from its file on each step, not taken from a cache, so stepping
        // reads storage on the main thread.
        Bitmap bitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
        this.onBitmapLoaded(bitmap);
        EventTracker.onEvent(this, "info_next", null);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled editor changes nothing. Request codes: 1
     * replace text, 2 sticker or mosaic, 3 wallpaper, 4 add words, 5 crop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String extra;
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                default: {
                    break;
                }
                case 1: {
                    // A missing or empty text is treated by ClearWordsTask as clearing the words.
                    // The loading view stays up until that task's onPostExecute.
                    extra = intent.getStringExtra("repalceText");
                    this.loadingView.setVisibility(View.VISIBLE);
                    new ClearWordsTask(this).execute(new String[]{extra});
                    break;
                }
                case 2: {
                    extra = intent.getStringExtra("image_path");
                    // The editor has already written its result, so its path is passed and
                    // saveAndShow records that file instead of writing a new one. A path that
                    // fails to decode gives a null bitmap, which adds no entry.
                    this.saveAndShow(BitmapUtils.decodeFile(extra), extra, 0);
                    break;
                }
                case 3: {
                    // The wallpaper result is applied to the system wallpaper only and adds no
                    // history entry.
                    Bitmap bitmap = BitmapUtils.decodeFile(intent.getStringExtra("image_path"));
                    try {
                        WallpaperManager.getInstance(this).setBitmap(bitmap);
                        Toast.makeText(this, "\u58c1\u7eb8\u8bbe\u7f6e\u6210\u529f.", Toast.LENGTH_SHORT).show();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "\u58c1\u7eb8\u8bbe\u7f6e\u5931\u8d25.", Toast.LENGTH_SHORT).show();
                    }
                    EventTracker.onEvent(this, "info_wallpaper_done", null);
                    break;
                }
                case 4: {
                    extra = intent.getStringExtra("image_path");
                    this.saveAndShow(BitmapUtils.decodeFile(extra), extra, 0);
                    // Reports "1" for a finished words edit; toolbarSecondWordsAdd reports "0"
                    // when the editor opens.
                    AdStats.reportWords(this, MTApplication.getInfoManager().getTemplateId(this.position), "1");
                    break;
                }
                case 5: {
                    extra = intent.getStringExtra("image_path");
                    this.saveAndShow(BitmapUtils.decodeFile(extra), extra, 0);
                    // Reports "1" for a finished crop, matching the "0" sent by
                    // toolbarSecondShapeCrop.
                    AdStats.reportCrop(this, MTApplication.getInfoManager().getTemplateId(this.position), "1");
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(2130903261);
        StatusBarUtils.init(this);
        this.inflater = LayoutInflater.from(this);
        this.pagerAdapter = new PagerAdapter(this);
        // Absent extras give 0 or null. position picks both the pager's start page and the
        // template LoadInfoTask loads.
        this.position = this.getIntent().getIntExtra("position", 0);
        this.systemClasses = this.getIntent().getStringExtra("sys_classes");
        this.templatePath = this.getIntent().getStringExtra("tp");
        this.templateNo = this.getIntent().getIntExtra("no", 0);
        this.listMode = this.getIntent().getIntExtra("list_mode", 0);
        this.mode = this.getIntent().getStringExtra("mode");
        this.rootLayout = (RelativeLayout)this.findViewById(2131231861);
        this.viewPager = (TemplateInfoViewPager)this.findViewById(2131231862);
        this.viewPager.setOnPageChangeListener(this.pageChangeListener);
        this.loadingView = (LinearLayout)this.findViewById(2131231533);
        this.previewView = (ImageView)this.findViewById(2131231863);
        this.topLayout = (LinearLayout)this.findViewById(2131231864);
        this.favoriteButton = (Button)this.findViewById(2131231865);
        this.navLayout = (LinearLayout)this.findViewById(2131231870);
        this.bottomLayout = (LinearLayout)this.findViewById(2131231871);
        this.toolbarLayout = (LinearLayout)this.findViewById(2131231881);
        this.wordsLayout = (LinearLayout)this.findViewById(2131231872);
        // The word buttons are looked up inside the words panel, not in the whole layout.
        this.leftButton = (Button)this.wordsLayout.findViewById(2131231875);
        this.rightButton = (Button)this.wordsLayout.findViewById(2131231873);
        this.shapeLayout = (LinearLayout)this.findViewById(2131231876);
        this.effectsLayout = (LinearLayout)this.findViewById(2131231880);
        // Inflated without a parent; toolbarSecondEffectsPalette fills it with a PaletteView and
        // shows it in a popup.
        this.paletteLayout = (LinearLayout)this.inflater.inflate(2130903263, null);
        this.shareDialog = new ShareDialog(this);
        this.shareDialog.setShareListener(this.shareCallback);
        // Each name in SHARE_PLATFORMS becomes a dialog entry, and ShareListenerImpl receives the
        // chosen name.
        for (String platform : SHARE_PLATFORMS) this.shareDialog.addPlatform(platform);
        this.progressDialog = new LoadingDialog(this);
        // When the share state is active and FileSaver needs no dialog, one header view is swapped
        // for another; share takes its direct hand-off path under the same condition.
        if (ShareState.isActive() && !FileSaver.needsShareDialog(this)) {
            this.findViewById(2131231868).setVisibility(View.GONE);
            this.findViewById(2131231869).setVisibility(View.VISIBLE);
        }
        // The adapter is set before setCurrentItem, and the page listener is already attached. A
        // non-zero start page can therefore be reported to PageChangeListener, which ignores it
        // because it equals position.
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(this.position);
        // Loads the start page's picture; the task's onPostExecute starts the history and shows
        // the picture.
        new LoadInfoTask(this).execute(new Integer[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A repeat count of 0 ignores auto-repeat from holding the key. The share state is cleared
     * even when back(View) only shows the confirmation dialog, and the back event is consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            this.back(null);
            if (ShareState.isActive()) {
                ShareState.clear();
            }
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Does nothing on entry 0; otherwise mirrors next, one entry back.
     */
    public void previous(View view) {
        if (this.currentIndex == 0) {
            return;
        }
        --this.currentIndex;
        if (1 == MTApplication.getInfoManager().getType(this.position) && (0 == MTApplication.getInfoManager().getFormat(this.position) || 1 == MTApplication.getInfoManager().getFormat(this.position))) {
            if (!TextUtils.isEmpty(MTApplication.getInfoManager().getHistory().getOriginalPath(this.currentIndex))) {
                this.leftButton.setVisibility(View.VISIBLE);
                this.rightButton.setVisibility(View.VISIBLE);
            } else {
                this.leftButton.setVisibility(View.GONE);
                this.rightButton.setVisibility(View.GONE);
            }
        } else {
            this.leftButton.setVisibility(View.GONE);
            this.rightButton.setVisibility(View.GONE);
        }
        this.onBitmapLoaded(BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex)));
        EventTracker.onEvent(this, "info_previous", null);
    }

    public void shape(View view) {
        this.wordsLayout.setVisibility(View.GONE);
        this.shapeLayout.setVisibility(View.VISIBLE);
        this.effectsLayout.setVisibility(View.GONE);
    }

    /**
     * Tried in order: the copy to the share path, then the hand-back to a requesting app, then the
     * direct FileSaver hand-off, and finally the share dialog.
     */
    public void share(View view) {
        Properties properties = new Properties();
        properties.put("from", "\u4e3b\u7248");
        EventTracker.onEvent(this, "share_from_type", properties);
        // An empty share path is taken as missing storage.
        this.sharePath = PathUtils.getSharePath();
        if (this.sharePath == null || this.sharePath.length() == 0) {
            Toast.makeText(this.getApplicationContext(), "\u5b58\u50a8\u5361\u5df2\u62d4\u51fa\uff0c\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex))) {
            Toast.makeText(this.getApplicationContext(), "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!new File(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex)).exists()) {
            Toast.makeText(this.getApplicationContext(), "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The current entry's file is copied to the share path, and each branch below hands on
        // this copy instead of the history file.
        FileUtils.copyFile(MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex), this.sharePath);
        // When another app asked for a picture, the result goes back to it and the screen closes.
        // In "im_mtr" mode the intent carries the shared file's path and name with the template id
        // and format. Otherwise ShareState is flagged, and ShareFinishCallback reports the share
        // once it completes.
        if (ActivityStack.isSendMode() || ActivityStack.isPickMode()) {
            this.shareCallback.onShare();
            Intent intent = new Intent();
            if ("im_mtr".equals(this.mode)) {
                intent.putExtra("result_path", this.sharePath);
                intent.putExtra("result_name", FileUtils.getFileName(this.sharePath));
                intent.putExtra("tem_id", MTApplication.getInfoManager().getTemplateId(this.position));
                intent.putExtra("format", MTApplication.getInfoManager().getFormat(this.position));
            } else {
                ShareState.isSharing = true;
                ShareState.shareCallback = new ShareFinishCallback(this);
            }
            intent.putExtra("is_share_finish", true);
            this.setResult(RESULT_OK, intent);
            this.finish();
            // finish() only schedules the close, so this report still runs. It sends "0", and
            // ShareFinishCallback sends "1" for the same share.
            AdStats.reportShare(this, MTApplication.getInfoManager().getHistory().getText(this.currentIndex) + "##" + ShareState.tag, MTApplication.getInfoManager().getTemplateId(this.position), MTApplication.getInfoManager().getFormat(this.position), "0", this.templatePath, this.templateNo);
            EventTracker.onEvent(this, "info_share_to_other");
            return;
        }
        // The direct hand-off gives FileSaver the shared file, clears the share state and closes
        // the screen without the dialog.
        if (ShareState.isActive() && !FileSaver.needsShareDialog(this)) {
            FileSaver.setImage(this.sharePath, FileUtils.getFileName(this.sharePath)); FileSaver.share(this);
            ShareState.clear();
            this.finish();
            return;
        }
        this.shareDialog.show();
        EventTracker.onEvent(this, "info_share_btn");
    }

    /**
     * The effect methods share one sequence. They skip when the entry already has this effect,
     * step back to the entry before it if it has any other effect, and pass larger pictures
     * through BitmapUtils.scale with an 800 by 800 limit. Then they show the progress dialog and
     * start the runnable, and MainHandler closes the dialog and records the result.
     */
    public void toolbarSecondEffectsFurbish(View view) {
        if (5 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
            return;
        }
        // an effect is already applied: start again from the image before it
        if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
            // Example: entries 0 (template) and 1 (sketch) with currentIndex 1. Choosing furbish
            // moves currentIndex to 0 and decodes entry 0, so the furbish result is recorded at
            // index 1, built from the template rather than from the sketch.
            this.currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(--this.currentIndex));
        }
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only pictures wider or taller than 800 pixels are scaled: a 1600 by 1200 picture goes
        // through BitmapUtils.scale, while an 800 by 600 one is used as is. This bounds the
        // per-pixel work on the worker thread.
        if (this.currentBitmap.getWidth() > 800 || this.currentBitmap.getHeight() > 800) {
            this.currentBitmap = BitmapUtils.scale(this.currentBitmap, 800.0f, 800.0f);
        }
        this.progressDialog.show();
        new Thread(new FurbishRunnable(this)).start();
        EventTracker.onEvent(this, "info_effects_furbish");
    }

    /**
     * Same sequence as toolbarSecondEffectsFurbish, recording effect 4 through InkRunnable.
     */
    public void toolbarSecondEffectsInk(View view) {
        if (4 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
            return;
        }
        // an effect is already applied: start again from the image before it
        if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
            this.currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(--this.currentIndex));
        }
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.currentBitmap.getWidth() > 800 || this.currentBitmap.getHeight() > 800) {
            this.currentBitmap = BitmapUtils.scale(this.currentBitmap, 800.0f, 800.0f);
        }
        this.progressDialog.show();
        new Thread(new InkRunnable(this)).start();
        EventTracker.onEvent(this, "info_effects_ink");
    }

    /**
     * Entry 0 has nothing before it, so the method returns there. Elsewhere OriginalRunnable
     * copies the picture reached after the step back and records it with effect 1; for an entry
     * without an effect, the copy is of the current picture itself.
     */
    public void toolbarSecondEffectsOriginal(View view) {
        if (this.currentIndex == 0 || 1 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
            return;
        }
        // an effect is already applied: start again from the image before it
        if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
            this.currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(--this.currentIndex));
        }
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.currentBitmap.getWidth() > 800 || this.currentBitmap.getHeight() > 800) {
            this.currentBitmap = BitmapUtils.scale(this.currentBitmap, 800.0f, 800.0f);
        }
        this.progressDialog.show();
        new Thread(new OriginalRunnable(this)).start();
    }

    /**
     * The popup and its dismiss listener are created once. Each opening replaces the PaletteView,
     * so the bars start from that view's own settings and the listener is attached to the new
     * bars.
     */
    public void toolbarSecondEffectsPalette(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.effectsLayout.setVisibility(View.GONE);
        if (this.paletteWindow == null) {
            this.paletteWindow = new SearchPopupWindow(this, this.paletteLayout, -1);
            this.paletteWindow.setOnDismissListener(new PaletteDismissListener(this));
        }
        this.paletteLayout.removeAllViews();
        this.dealImage = new PaletteView(this);
        this.paletteLayout.addView(this.dealImage.getView());
        for (SeekBar seekBar : (ArrayList<SeekBar>)this.dealImage.getSeekBars()) {
            seekBar.setOnSeekBarChangeListener(this.seekBarListener);
        }
        // Gravity 81 is bottom combined with horizontal centre, and the y offset of the toolbar's
        // measured height lifts the popup to sit just above the toolbar.
        this.paletteWindow.showAtLocation(this.rootLayout, 81, 0, this.toolbarLayout.getMeasuredHeight());
        EventTracker.onEvent(this, "info_effects_palette", null);
    }

    /**
     * Same sequence as toolbarSecondEffectsFurbish, recording effect 7 through RelievoRunnable.
     */
    public void toolbarSecondEffectsRelievo(View view) {
        if (7 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
            return;
        }
        // an effect is already applied: start again from the image before it
        if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
            this.currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(--this.currentIndex));
        }
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.currentBitmap.getWidth() > 800 || this.currentBitmap.getHeight() > 800) {
            this.currentBitmap = BitmapUtils.scale(this.currentBitmap, 800.0f, 800.0f);
        }
        this.progressDialog.show();
        new Thread(new RelievoRunnable(this)).start();
        EventTracker.onEvent(this, "info_effects_relievo");
    }

    /**
     * Same sequence as toolbarSecondEffectsFurbish, recording effect 6 through
     * ReminiscenceRunnable.
     */
    public void toolbarSecondEffectsReminiscence(View view) {
        if (6 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
            return;
        }
        // an effect is already applied: start again from the image before it
        if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
            this.currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(--this.currentIndex));
        }
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.currentBitmap.getWidth() > 800 || this.currentBitmap.getHeight() > 800) {
            this.currentBitmap = BitmapUtils.scale(this.currentBitmap, 800.0f, 800.0f);
        }
        this.progressDialog.show();
        new Thread(new ReminiscenceRunnable(this)).start();
        EventTracker.onEvent(this, "info_effects_reminiscence");
    }

    /**
     * Same sequence as toolbarSecondEffectsFurbish, recording effect 2 through SketchRunnable.
     */
    public void toolbarSecondEffectsSketch(View view) {
        if (2 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
            return;
        }
        // an effect is already applied: start again from the image before it
        if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
            this.currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(--this.currentIndex));
        }
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.currentBitmap.getWidth() > 800 || this.currentBitmap.getHeight() > 800) {
            this.currentBitmap = BitmapUtils.scale(this.currentBitmap, 800.0f, 800.0f);
        }
        this.progressDialog.show();
        new Thread(new SketchRunnable(this)).start();
        EventTracker.onEvent(this, "info_effects_sketch");
    }

    /**
     * Same sequence as toolbarSecondEffectsFurbish, recording effect 3 through WatercolorRunnable.
     */
    public void toolbarSecondEffectsWatercolor(View view) {
        if (3 == MTApplication.getInfoManager().getHistory().getEffect(this.currentIndex)) {
            return;
        }
        // an effect is already applied: start again from the image before it
        if (MTApplication.getInfoManager().getHistory().hasEffect(this.currentIndex)) {
            this.currentBitmap = BitmapUtils.decodeFile(MTApplication.getInfoManager().getHistory().getImagePath(--this.currentIndex));
        }
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.currentBitmap.getWidth() > 800 || this.currentBitmap.getHeight() > 800) {
            this.currentBitmap = BitmapUtils.scale(this.currentBitmap, 800.0f, 800.0f);
        }
        this.progressDialog.show();
        new Thread(new WatercolorRunnable(this)).start();
        EventTracker.onEvent(this, "info_effects_watercolor");
    }

    /**
     * Opens the crop editor with request code 5 and reports "0"; onActivityResult reports "1" when
     * the crop comes back.
     */
    public void toolbarSecondShapeCrop(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.shapeLayout.setVisibility(View.GONE);
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("return-data", true);
        intent.putExtra("image_path", MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
        this.startActivityForResult(intent, 5);
        AdStats.reportCrop(this, MTApplication.getInfoManager().getTemplateId(this.position), "0");
        EventTracker.onEvent(this, "info_shape_crop");
    }

    /**
     * Mirroring, and rotating below, skip the effect checks and the 800-pixel downscale. They run
     * on the full currentBitmap and record effect 0.
     */
    public void toolbarSecondShapeReversal(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.progressDialog.show();
        new Thread(new ReversalRunnable(this)).start();
        EventTracker.onEvent(this, "info_shape_reversal");
    }

    public void toolbarSecondShapeRotate(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.progressDialog.show();
        new Thread(new RotateRunnable(this)).start();
        EventTracker.onEvent(this, "info_shape_rotate");
    }

    /**
     * Passes the template's initial text to the words editor, whose result returns with request
     * code 4.
     */
    public void toolbarSecondWordsAdd(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.wordsLayout.setVisibility(View.GONE);
        Intent intent = new Intent(this, WordsActivity.class);
        intent.putExtra("image_path", MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
        intent.putExtra("init_text", MTApplication.getInfoManager().getInitText(this.position));
        this.startActivityForResult(intent, 4);
        AdStats.reportWords(this, MTApplication.getInfoManager().getTemplateId(this.position), "0");
        EventTracker.onEvent(this, "info_words_add");
    }

    /**
     * An empty text makes ClearWordsTask draw nothing, so the entry's original picture (or its
     * image when it has none) is saved as a new entry without words.
     */
    public void toolbarSecondWordsClean(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.loadingView.setVisibility(View.VISIBLE);
        new ClearWordsTask(this).execute(new String[]{""});
        EventTracker.onEvent(this, "info_words_clean", null);
    }

    public void toolbarSecondWordsReplace(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, ReplaceTextActivity.class);
        intent.putExtra("inputMax", MTApplication.getInfoManager().getInputMax(this.position));
        // The current text is prefilled only when it is non-empty and differs from the template's
        // initial text; otherwise ReplaceTextActivity starts without it.
        if (!(TextUtils.isEmpty(MTApplication.getInfoManager().getHistory().getText(this.currentIndex)) || MTApplication.getInfoManager().getHistory().getText(this.currentIndex).equals(MTApplication.getInfoManager().getInitText(this.position)))) {
            intent.putExtra("text", MTApplication.getInfoManager().getHistory().getText(this.currentIndex));
        }
        this.startActivityForResult(intent, 1);
        EventTracker.onEvent(this, "info_words_replace");
    }

    /**
     * Opens the wallpaper editor with request code 3; onActivityResult applies its result without
     * adding a history entry.
     */
    public void wallpaper(View view) {
        if (this.currentBitmap == null) {
            Toast.makeText(this, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, WallpaperActivity.class);
        intent.putExtra("return-data", true);
        intent.putExtra("image_path", MTApplication.getInfoManager().getHistory().getImagePath(this.currentIndex));
        intent.putExtra("maintain_aspect_ratio", true);
        this.startActivityForResult(intent, 3);
        EventTracker.onEvent(this, "info_wallpaper_btn");
    }

    public void words(View view) {
        this.wordsLayout.setVisibility(View.VISIBLE);
        this.shapeLayout.setVisibility(View.GONE);
        this.effectsLayout.setVisibility(View.GONE);
    }

	/**
	 * One DragImageView per page is built on first request and kept in pageViews for the adapter's
	 * life. destroyItem only detaches a view and drops its picture, so instantiateItem later
	 * re-attaches the same view.
	 */
	static class PagerAdapter
	extends android.support.v4.view.PagerAdapter {
		final TemplateInfoActivity activity;
		private SparseArray pageViews = new SparseArray();

		public PagerAdapter(TemplateInfoActivity templateInfoActivity) {
			this.activity = templateInfoActivity;
		}

		public final DragImageView getPageView(int position) {
			// indexOfKey is negative when the position has no view yet.
			if (this.pageViews.indexOfKey(position) < 0) {
				DragImageView dragImageView = (DragImageView)this.activity.inflater.inflate(2130903262, null);
				dragImageView.setActivity(this.activity);
				// Each page's tap toggles the bars, and its layout listener re-applies
				// currentBitmap after the page's first sized layout.
				dragImageView.setOnSingleTapListener(new PagerImageListener(this));
				dragImageView.getViewTreeObserver().addOnGlobalLayoutListener(new PagerLayoutListener(this, dragImageView));
				this.pageViews.put(position, dragImageView);
			}
			return (DragImageView)this.pageViews.get(position);
		}

		/**
		 * Clearing the picture stops an off-screen page from holding its bitmap, while the view
		 * itself stays cached for reuse.
		 */
		@Override
		public void destroyItem(View view, int position, Object object) {
			((DragImageView)object).setImageBitmap(null);
			((ViewPager)view).removeView((View)object);
		}

		@Override
		public int getCount() {
			// The page count is the info manager's template count, the same bound LoadInfoTask
			// checks position against.
			return MTApplication.getInfoManager().getCount();
		}

		@Override
		public Object instantiateItem(View view, int position) {
			DragImageView dragImageView = this.getPageView(position);
			((ViewPager)view).addView(dragImageView);
			return dragImageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity is the test.
			return view == object;
		}

		/** A tap on the page shows or hides the bars. */
		static class PagerImageListener implements DragImageView.OnSingleTapListener {
			final PagerAdapter adapter;

			PagerImageListener(PagerAdapter adapter) {
				this.adapter = adapter;
			}

			public void onSingleTap(DragImageView view) {
				adapter.activity.toggleToolbar();
			}
		}

		/**
		 * Once the page has its size, the picture already loaded for it (it may have been given
		 * before the page was attached) is set again so it is fitted to that size.
		 */
		static class PagerLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
			final PagerAdapter adapter;
			final DragImageView view;

			PagerLayoutListener(PagerAdapter adapter, DragImageView view) {
				this.adapter = adapter;
				this.view = view;
			}

			public void onGlobalLayout() {
				// A width of 0 means the page has not been measured yet. The listener then stays
				// for a later pass and is removed once a size exists, so it acts once per view.
				if (view.getWidth() <= 0) {
					return;
				}
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Only the page at the current position gets the picture; other pages stay empty
				// until they are selected and loaded.
				if (adapter.activity.currentBitmap != null && view == adapter.getPageView(adapter.activity.position)) {
					view.setImageBitmap(adapter.activity.currentBitmap);
				}
			}
		}
	}

    /** The targets the share dialog offers ("Download" saves to the album). */
    static final String[] SHARE_PLATFORMS = { "Wechat", "QQ", "QZone", "SinaWeibo", "Download" };

    /** Message of mainHandler: an edit finished on a worker thread (obj the bitmap, arg1 its effect code). */
    static final int MSG_EDIT_DONE = 1;
    /** Message of uiHandler: a palette preview (obj the bitmap). */
    static final int MSG_PALETTE_PREVIEW = 1;

    /** Records the finished edit as a new history entry and shows it. */
    static class MainHandler extends Handler {
        final TemplateInfoActivity activity;

        MainHandler(TemplateInfoActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the main thread. The empty path makes saveAndShow create a file and write the
         * result in the background, and arg1 carries the effect code recorded with the entry.
         */
        public void handleMessage(Message msg) {
            if (msg.what == MSG_EDIT_DONE) {
                // The dialog is closed here because saveAndShow closes it itself only for a null
                // bitmap.
                activity.progressDialog.cancel();
                activity.saveAndShow((Bitmap) msg.obj, "", msg.arg1);
            }
        }
    }

    /** Shows the palette preview on the page without adding it to the history. */
    static class UiHandler extends Handler {
        final TemplateInfoActivity activity;

        UiHandler(TemplateInfoActivity activity) {
            this.activity = activity;
        }

        public void handleMessage(Message msg) {
            if (msg.what == MSG_PALETTE_PREVIEW) {
                activity.tempBitmap = (Bitmap) msg.obj;
                // Only the page shows the preview, and currentBitmap is untouched. Each released
                // bar is therefore applied to the same source picture instead of stacking on the
                // previous preview.
                activity.pagerAdapter.getPageView(activity.position).setImageBitmap(activity.tempBitmap);
            }
        }
    }

    /**
     * An edit of currentBitmap run on a worker thread; the result goes to mainHandler with the
     * effect code (0 for the shape edits).
     */
    abstract static class EditRunnable implements Runnable {
        final TemplateInfoActivity activity;
        final int effect;

        EditRunnable(TemplateInfoActivity activity, int effect) {
            this.activity = activity;
            this.effect = effect;
        }

        abstract Bitmap edit(Bitmap source);

        public void run() {
            // currentBitmap is read here, on the worker thread, after the toolbar method has
            // prepared it. obtainMessage puts the effect code in arg1 and the result in obj.
            Bitmap result = edit(activity.currentBitmap);
            activity.mainHandler.obtainMessage(MSG_EDIT_DONE, effect, 0, result).sendToTarget();
        }
    }

    /** The picture drawn through a colour matrix. */
    static Bitmap filter(Bitmap source, ColorMatrix colorMatrix) {
        // Draws into a new ARGB_8888 bitmap of the same size, so the source is left unchanged. The
        // paint's filter maps each pixel's colour through the matrix, clamping channels to 0..255.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    static ColorMatrix grayMatrix() {
        ColorMatrix gray = new ColorMatrix();
        // Saturation 0 collapses each colour to its luminance, giving grey.
        gray.setSaturation(0);
        return gray;
    }

    /** Each pixel from its grey level and its right and lower neighbours' (a 3x3-free edge pass). */
    interface PixelRule {
        int apply(int gray, int right, int below);
    }

    static Bitmap edges(Bitmap source, PixelRule rule) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] gray = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Integer luminance with weights of 30, 59 and 11 percent: pure red (255, 0, 0) gives
            // 76, and white gives 255.
            gray[i] = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Pixels in the last column or row use themselves as the neighbour, so their
                // difference in that direction is 0.
                int right = x + 1 < w ? gray[i + 1] : gray[i];
                int below = y + 1 < h ? gray[i + w] : gray[i];
                // The rule's result is clamped to 0..255 and written as grey with the source
                // pixel's alpha.
                int v = Math.max(0, Math.min(255, rule.apply(gray[i], right, below)));
                out[i] = Color.argb(Color.alpha(pixels[i]), v, v, v);
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Effect 1: back to the picture before the effect (currentBitmap already is). */
    static class OriginalRunnable extends EditRunnable {
        OriginalRunnable(TemplateInfoActivity activity) {
            super(activity, 1);
        }

        /**
         * false makes the copy immutable; the entry gets its own bitmap rather than sharing
         * currentBitmap.
         */
        Bitmap edit(Bitmap source) {
            return source.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** Effect 2: pencil lines, dark where the grey level changes. */
    static class SketchRunnable extends EditRunnable {
        SketchRunnable(TemplateInfoActivity activity) {
            super(activity, 2);
        }

        Bitmap edit(Bitmap source) {
            return edges(source, new PixelRule() {
                public int apply(int gray, int right, int below) {
                    // Flat areas give 255 (white) and changes darken. Grey 100 with right 90 and
                    // below 100 gives 255 - 3 * 10 = 225, and a total difference of 85 or more
                    // gives black.
                    return 255 - 3 * (Math.abs(gray - right) + Math.abs(gray - below));
                }
            });
        }
    }

    /** Effect 3: few, brighter colour bands. */
    static class WatercolorRunnable extends EditRunnable {
        WatercolorRunnable(TemplateInfoActivity activity) {
            super(activity, 3);
        }

        Bitmap edit(Bitmap source) {
            ColorMatrix saturate = new ColorMatrix();
            // Colours are boosted by a saturation of 1.4 before the channels are banded.
            saturate.setSaturation(1.4f);
            Bitmap result = filter(source, saturate);
            int w = result.getWidth();
            int h = result.getHeight();
            int[] pixels = new int[w * h];
            result.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                pixels[i] = Color.argb(Color.alpha(c), band(Color.red(c)), band(Color.green(c)), band(Color.blue(c)));
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        }

        static int band(int v) {
            // Snaps each channel to the middle of a 48-wide band: 100 becomes 96 + 24 = 120, 0
            // becomes 24, and 250 would be 264, which is capped to 255.
            return Math.min(255, v / 48 * 48 + 24);
        }
    }

    /** Effect 4: ink, grey at high contrast. */
    static class InkRunnable extends EditRunnable {
        InkRunnable(TemplateInfoActivity activity) {
            super(activity, 4);
        }

        Bitmap edit(Bitmap source) {
            ColorMatrix ink = grayMatrix();
            // After greying, each channel is doubled and lowered by 128. Grey 64 or below ends at
            // 0, 128 stays 128, and 192 or above ends at 255; alpha is unchanged.
            ink.postConcat(new ColorMatrix(new float[] { 2, 0, 0, 0, -128, 0, 2, 0, 0, -128, 0, 0, 2, 0, -128, 0, 0, 0, 1, 0 }));
            return filter(source, ink);
        }
    }

    /** Effect 5: furbish, brighter and more saturated. */
    static class FurbishRunnable extends EditRunnable {
        FurbishRunnable(TemplateInfoActivity activity) {
            super(activity, 5);
        }

        Bitmap edit(Bitmap source) {
            ColorMatrix furbish = new ColorMatrix();
            furbish.setSaturation(1.3f);
            // Saturation 1.3 is applied first, then each channel becomes 1.1 times itself plus 15:
            // 100 becomes 125, and about 219 or more reaches 255.
            furbish.postConcat(new ColorMatrix(new float[] { 1.1f, 0, 0, 0, 15, 0, 1.1f, 0, 0, 15, 0, 0, 1.1f, 0, 15, 0, 0, 0, 1, 0 }));
            return filter(source, furbish);
        }
    }

    /** Effect 6: reminiscence, sepia. */
    static class ReminiscenceRunnable extends EditRunnable {
        ReminiscenceRunnable(TemplateInfoActivity activity) {
            super(activity, 6);
        }

        Bitmap edit(Bitmap source) {
            // Each output channel is a weighted sum of the input channels. A grey 100 pixel
            // becomes about (135, 120, 94), values above 255 are clamped, and alpha is kept.
            return filter(source, new ColorMatrix(new float[] { 0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                    0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0 }));
        }
    }

    /** Effect 7: relievo, embossed grey. */
    static class RelievoRunnable extends EditRunnable {
        RelievoRunnable(TemplateInfoActivity activity) {
            super(activity, 7);
        }

        Bitmap edit(Bitmap source) {
            return edges(source, new PixelRule() {
                public int apply(int gray, int right, int below) {
                    // Flat areas become mid-grey 128. Grey 100 with below 100 and right 90 gives
                    // 138, so changes toward the lower right show as raised or sunken.
                    return 128 + (gray - below) + (gray - right);
                }
            });
        }
    }

    /** Mirrors the picture left to right. */
    static class ReversalRunnable extends EditRunnable {
        ReversalRunnable(TemplateInfoActivity activity) {
            super(activity, 0);
        }

        Bitmap edit(Bitmap source) {
            Matrix matrix = new Matrix();
            // A scale of -1 on x mirrors horizontally, and createBitmap places the mapped result
            // at the origin with the same size.
            matrix.setScale(-1, 1);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
    }

    /** Turns the picture a quarter clockwise. */
    static class RotateRunnable extends EditRunnable {
        RotateRunnable(TemplateInfoActivity activity) {
            super(activity, 0);
        }

        Bitmap edit(Bitmap source) {
            Matrix matrix = new Matrix();
            // The width and height swap: a 600 by 400 picture comes back 400 by 600.
            matrix.setRotate(90);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
    }

    /** Writes an edit's bitmap to its history file. */
    static class SaveBitmapRunnable implements Runnable {
        final TemplateInfoActivity activity;
        final Bitmap bitmap;
        final String path;

        SaveBitmapRunnable(TemplateInfoActivity activity, Bitmap bitmap, String path) {
            this.activity = activity;
            this.bitmap = bitmap;
            this.path = path;
        }

        public void run() {
            // The save result is not checked; the entry pointing at this path already exists by
            // the time this runs.
            BitmapUtils.saveBitmap(bitmap, path);
        }
    }

    /** Another template page was swiped to: its picture is loaded with a fresh history. */
    static class PageChangeListener implements OnPageChangeListener {
        final TemplateInfoActivity activity;

        PageChangeListener(TemplateInfoActivity activity) {
            this.activity = activity;
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            // The pager can report the page set in onCreate, and equality with position keeps that
            // from starting a second load.
            if (position == activity.position) {
                return;
            }
            // position is updated before the task is created because LoadInfoTask captures it in
            // its constructor. Tasks still running for the old page then drop their results.
            activity.position = position;
            activity.loadingView.setVisibility(View.VISIBLE);
            new LoadInfoTask(activity).execute(new Integer[0]);
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The palette's hue (-180..180 degrees), saturation and lightness (0..2, 1 in the middle) are
     * applied to currentBitmap when a bar is let go; the preview goes to uiHandler.
     */
    static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final TemplateInfoActivity activity;

        SeekBarListener(TemplateInfoActivity activity) {
            this.activity = activity;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // Work happens only when a bar is released; dragging does nothing because
            // onProgressChanged is empty.
            if (activity.currentBitmap == null || activity.dealImage == null) {
                return;
            }
            ArrayList<SeekBar> bars = activity.dealImage.getSeekBars();
            // Progress 127 is neutral on all three bars: hue 0 degrees, saturation and lightness
            // 1.0. Progress 190 gives a hue of (190 - 127) * 180 / 127, about 89 degrees, and a
            // saturation of about 1.5.
            float hue = (bars.get(0).getProgress() - 127) * 180f / 127f;
            float saturation = bars.get(1).getProgress() / 127f;
            float lightness = bars.get(2).getProgress() / 127f;
            ColorMatrix matrix = new ColorMatrix();
            matrix.setRotate(0, hue);
            matrix.setRotate(1, hue);
            matrix.setRotate(2, hue);
            ColorMatrix saturate = new ColorMatrix();
            saturate.setSaturation(saturation);
            matrix.postConcat(saturate);
            ColorMatrix light = new ColorMatrix();
            // Scales red, green and blue by the lightness and leaves alpha at 1.
            light.setScale(lightness, lightness, lightness, 1);
            matrix.postConcat(light);
            // The filter runs here on the main thread inside the touch callback; the message only
            // delivers the preview to UiHandler.
            activity.uiHandler.obtainMessage(MSG_PALETTE_PREVIEW, filter(activity.currentBitmap, matrix)).sendToTarget();
        }
    }

    /** Closing the palette keeps its result as a new history entry. */
    static class PaletteDismissListener implements PopupWindow.OnDismissListener {
        final TemplateInfoActivity activity;

        PaletteDismissListener(TemplateInfoActivity activity) {
            this.activity = activity;
        }

        public void onDismiss() {
            // tempBitmap is cleared before saveAndShow so a repeated dismiss cannot record the
            // same preview twice. The empty path makes saveAndShow write it to a new file.
            if (activity.tempBitmap != null) {
                Bitmap result = activity.tempBitmap;
                activity.tempBitmap = null;
                activity.saveAndShow(result, "", 0);
            }
        }
    }

    /** A platform was picked in the share dialog, or the picture goes back to the asking app. */
    static class ShareListenerImpl implements ShareListener {
        final TemplateInfoActivity activity;

        ShareListenerImpl(TemplateInfoActivity activity) {
            this.activity = activity;
        }

        public void onShare(String name) {
            // "Download" is the one SHARE_PLATFORMS name that is not a platform; it saves to the
            // album exactly as the download button does.
            if ("Download".equals(name)) {
                activity.download(null);
                return;
            }
            // A name with no matching platform does nothing.
            Platform platform = ShareSDK.getPlatform(activity, name);
            if (platform == null) {
                return;
            }
            Platform.ShareParams params = new Platform.ShareParams();
            params.text = MTApplication.getInfoManager().getHistory().getText(activity.currentIndex);
            // The copy made by share is what gets sent, together with the current entry's text.
            params.imagePath = activity.sharePath;
            platform.share(params);
            onShare();
            EventTracker.onEvent(activity, "info_share_" + name);
        }

        public void onShare() {
            // Marks the info manager as shared; share calls this form directly for the hand-back
            // case.
            MTApplication.getInfoManager().setShared(true);
        }
    }

    /** Run by the tab screens once the share handed back has finished: it is reported as done. */
    static class ShareFinishCallback implements ShareState.ShareCallback {
        final TemplateInfoActivity activity;
        final String text;
        final int templateId;
        final int format;

        ShareFinishCallback(TemplateInfoActivity activity) {
            this.activity = activity;
            // The values are captured when the callback is built, so the finish report uses the
            // entry and template current at share time, even after the screen has closed.
            text = MTApplication.getInfoManager().getHistory().getText(activity.currentIndex);
            templateId = MTApplication.getInfoManager().getTemplateId(activity.position);
            format = MTApplication.getInfoManager().getFormat(activity.position);
        }

        public void onShareFinish() {
            // Reports "1" where share reported "0", with ShareState.tag appended to the text after
            // "##".
            AdStats.reportShare(activity.getApplicationContext(), text + "##" + ShareState.tag, templateId, format, "1",
                    activity.templatePath, activity.templateNo);
        }
    }

    /** "Leave the editor" confirmed. */
    static class OkClickListener implements View.OnClickListener {
        final TemplateInfoActivity activity;

        OkClickListener(TemplateInfoActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // The dialog is not dismissed here; back() finishes the activity.
            activity.back();
        }
    }

    static class CancelClickListener2 implements View.OnClickListener {
        final TemplateInfoActivity activity;
        final Dialog dialog;

        CancelClickListener2(TemplateInfoActivity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        public void onClick(View v) {
            // Only closes the dialog; the editor stays on the current entry.
            dialog.dismiss();
        }
    }

    /** Where a URL is kept once downloaded; a local path stays as it is. */
    static String localPath(String path) {
        // Anything not starting with "http", including null, is returned unchanged; "https"
        // addresses also start with it and are downloaded.
        if (path == null || !path.startsWith("http")) {
            return path;
        }
        String local = PathUtils.getCachePath(path);
        // A cached file is reused without downloading; a failed download gives null.
        if (!FileUtils.exists(local) && !FileUtils.download(path, local, null)) {
            return null;
        }
        return local;
    }

    /**
     * Loads the picture of the template at position (downloading it when it is a URL) and starts
     * a fresh history with it as entry 0.
     */
    static class LoadInfoTask extends AsyncTask<Integer, Void, String> {
        final TemplateInfoActivity activity;
        final int position;

        LoadInfoTask(TemplateInfoActivity activity) {
            this.activity = activity;
            // Captured on the main thread so doInBackground and onPostExecute work on the page
            // that was current when the task was made.
            position = activity.position;
        }

        protected String doInBackground(Integer... params) {
            // A position past the template count gives a null path.
            if (position >= MTApplication.getInfoManager().getCount()) {
                return null;
            }
            return localPath(MTApplication.getInfoManager().getPath(position));
        }

        protected void onPostExecute(String path) {
            // A result for a page the user has swiped away from is dropped, and the newer task
            // fills in that page's picture instead.
            if (position != activity.position) {
                return;
            }
            activity.loadingView.setVisibility(View.GONE);
            String text = position < MTApplication.getInfoManager().getCount()
                    ? MTApplication.getInfoManager().getInitText(position) : null;
            // Entry 0 uses the picture as both image and original path, so ClearWordsTask can
            // start from it. A null initial text is stored as "".
            MTApplication.getInfoManager().getHistory().add(0, text == null ? "" : text, path, path, 0, "", "");
            activity.currentIndex = 0;
            activity.leftButton.setVisibility(View.GONE);
            activity.rightButton.setVisibility(View.GONE);
            // Unlike previous and next, no original-path check is needed here, since entry 0's
            // original path was just set to path.
            if (1 == MTApplication.getInfoManager().getType(position)
                    && (0 == MTApplication.getInfoManager().getFormat(position) || 1 == MTApplication.getInfoManager().getFormat(position))) {
                activity.leftButton.setVisibility(View.VISIBLE);
                activity.rightButton.setVisibility(View.VISIBLE);
            }
            activity.onBitmapLoaded(BitmapUtils.decodeFile(path));
        }
    }

    /**
     * Replaces the words of the current entry (an empty text clears them). A template is rendered
     * again with the words by the template server; a picture without a template, or a template
     * the server does not render, gets the words written over its original picture.
     */
    static class ClearWordsTask extends AsyncTask<String, Void, String> {
        final TemplateInfoActivity activity;
        final int position;
        final String originalPath;
        String text;

        ClearWordsTask(TemplateInfoActivity activity) {
            this.activity = activity;
            position = activity.position;
            // The original picture is chosen on the main thread at construction: the entry's
            // original path, or its image path when that is empty, as it is for entries added by
            // saveAndShow.
            String original = MTApplication.getInfoManager().getHistory().getOriginalPath(activity.currentIndex);
            originalPath = TextUtils.isEmpty(original)
                    ? MTApplication.getInfoManager().getHistory().getImagePath(activity.currentIndex) : original;
        }

        protected String doInBackground(String... params) {
            // A null text is treated as empty.
            text = params[0] == null ? "" : params[0];
            InfoManager info = MTApplication.getInfoManager();
            // Only a type 1 template of format 0 or 1 with non-empty text is rendered by the
            // server, and formats 0 and 1 use different URL and file-name builders.
            if (text.length() > 0 && 1 == info.getType(position) && (0 == info.getFormat(position) || 1 == info.getFormat(position))) {
                int templateId = info.getTemplateId(position);
                String url = 0 == info.getFormat(position) ? PathUtils.getChatImageUrl(activity, templateId, text)
                        : PathUtils.getEffectsImageUrl(activity, templateId, text);
                // The cached file name is built from the template id and the text's hash, so the
                // same text for the same template reuses the downloaded file: asking twice for one
                // text downloads once.
                String name = 0 == info.getFormat(position) ? PathUtils.getChatFileName(templateId, 0, text.hashCode())
                        : PathUtils.getEffectsFileName(templateId, 0, text.hashCode());
                String local = PathUtils.getCachePath(name);
                // A failed download falls through, and the words are drawn locally instead.
                if (FileUtils.exists(local) || FileUtils.download(url, local, null)) {
                    return local;
                }
            }
            Bitmap original = BitmapUtils.decodeFile(originalPath);
            if (original == null) {
                return null;
            }
            // A mutable copy is needed because a Canvas can only draw into a mutable bitmap.
            Bitmap result = original.copy(Bitmap.Config.ARGB_8888, true);
            if (text.length() > 0) {
                drawWords(result, text);
            }
            String path = PathUtils.createImagePath(null);
            // A failed save gives null, which onPostExecute reports with the error toast.
            return BitmapUtils.saveBitmap(result, path) ? path : null;
        }

        /** The words in white with a dark outline, centred near the bottom, a twelfth of the width high. */
        static void drawWords(Bitmap bitmap, String text) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The text size is a twelfth of the width but at least 12: a width of 600 pixels gives
            // 50, and a width of 120 gives 12 instead of 10.
            paint.setTextSize(Math.max(12, bitmap.getWidth() / 12f));
            paint.setTextAlign(Paint.Align.CENTER);
            float x = bitmap.getWidth() / 2f;
            // The baseline sits one text size above the bottom edge: a height of 800 with size 50
            // puts it at 750.
            float y = bitmap.getHeight() - paint.getTextSize();
            paint.setStyle(Paint.Style.STROKE);
            // The outline is an eighth of the text size (6.25 at size 50) and is drawn first, so
            // the white fill drawn over it covers the outline's inner half.
            paint.setStrokeWidth(paint.getTextSize() / 8);
            paint.setColor(Color.BLACK);
            canvas.drawText(text, x, y, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawText(text, x, y, paint);
        }

        protected void onPostExecute(String path) {
            if (position != activity.position) {
                return;
            }
            activity.loadingView.setVisibility(View.GONE);
            if (path == null) {
                Toast.makeText(activity, "\u65e0\u6cd5\u52a0\u8f7d\u8be5\u56fe\u7247!", Toast.LENGTH_SHORT).show();
                return;
            }
            // The text is stored with the entry so a later replace can prefill it. originalPath is
            // kept so the next change starts from the same picture instead of stacking words.
            MTApplication.getInfoManager().getHistory().add(++activity.currentIndex, text, path, originalPath, 0, "", "");
            MTApplication.getInfoManager().setChanged(true);
            // Decoded back from the saved file so the picture shown matches what is stored.
            activity.onBitmapLoaded(BitmapUtils.decodeFile(path));
        }
    }
}
