/*
 * Shows the GIFs of a list one per pager page, and lets the user favourite, share, or redraw the
 * current one with other words or none. The list and its words, tags and limits come from the
 * application's info manager; the position extra selects the first page. Each page change runs
 * LoadInfoTask, which downloads the GIF into the cache if needed and posts the path to
 * InfoHandler. InfoHandler stores the path as imagePath, and showImage puts it into the page's web
 * view; favourite, share, clean and replace all act on that imagePath. back returns RESULT_OK when
 * the manager records a change or a share, and onDestroy resets the manager.
 */
package com.talsatec.mtll.activity.gif;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.ReplaceTextActivity;
import com.talsatec.mtll.activity.info.TemplateInfoViewPager;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.loader.TemplateCacheLoader;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.StatusBarUtils;
import com.talsatec.mtll.view.ShareDialog;
import com.talsatec.mtll.view.ShareListener;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.io.File;
import java.util.Properties;

public class InfoActivity extends SuperActivity
{
    String classes;
    LayoutInflater inflater;
    LinearLayout loadingLayout;
    String mimeType = "text/html";
    String encoding = "utf-8";
    String htmlPlaceholder = "#html_img_replace#";
    String htmlTemplate = "<body style=\"margin: 0;\"><img src=\"" + this.htmlPlaceholder + "\" width=\"100%\" height=\"100%\"></body>";
    String fileUrlPrefix = "file:///";
    String shareText;
    String wordsText;
    /**
     * Path of the GIF on screen, set by InfoHandler. It is null after a failed load, and the
     * actions then report that the image cannot be loaded.
     */
    String imagePath;
    String tpName;
    String sysClasses;
    /**
     * Index of the page on screen in the info manager's list; the tasks compare against it to drop
     * results for a page already left.
     */
    int position;
    int listMode;
    int no;
    /**
     * The tp extra, passed unchanged to the share reports together with no.
     */
    String sourceType;
    /**
     * Also passed to the download and to TemplateCacheLoader, which may post to it; InfoHandler
     * acts only on MSG_IMAGE_READY.
     */
    Handler handler;
    PagerAdapter pagerAdapter;
    TemplateInfoViewPager viewPager;
    ImageView imageView;
    LinearLayout contentLayout;
    private Button favoriteButton;
    private ShareDialog shareDialog;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private ShareListener shareListener;

    public InfoActivity()
    {
        this.pageChangeListener = new InfoPageChangeListener(this);
        this.shareListener = new OkClickListener(this);
        this.handler = new InfoHandler(this);
    }

    final void updateFavoriteIcon()
    {
        // A GIF counts as a favourite when the cache path made from its file name is in the data
        // cache; the button switches between two backgrounds accordingly.
        String cachePath = PathUtils.getCachePath(FileUtils.getFileName(this.imagePath));
        boolean isFavorite = MTApplication.getDataCache().contains(cachePath);
        if (isFavorite)
        {
            this.favoriteButton.setBackgroundResource(2130838639);
        }
        else
        {
            this.favoriteButton.setBackgroundResource(2130838638);
        }
    }

    // Shows the loaded image in the current page's web view, scaled to the pager width
    static void showImage(InfoActivity activity, String path)
    {
        // The loading overlay and the image view are hidden whether or not the load worked, so a
        // failure ends the loading state as well.
        activity.loadingLayout.setVisibility(View.GONE);
        activity.imageView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(path))
        {
            Toast.makeText(activity, "无法加载该图片！", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // getLayout gives the cached layout of the current page, inflating one if the pager
            // has not created it yet.
            WebView webView = (WebView)activity.pagerAdapter.getLayout(activity.position).findViewById(R.id.webview);
            BitmapFactory.Options bitmapOptions = BitmapUtils.getBitmapOptions(path);
            // The GIF is scaled to the pager width: a 300x200 GIF in a 1080 px pager gets a scale
            // of 3.6, so the web view becomes 1080x720.
            float scale = (float)(activity.viewPager.getMeasuredWidth() * 1.0 / bitmapOptions.outWidth);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();
            layoutParams.width = (int)(bitmapOptions.outWidth * scale);
            layoutParams.height = (int)(bitmapOptions.outHeight * scale);
            webView.loadDataWithBaseURL(null, activity.htmlTemplate.replace(activity.htmlPlaceholder, activity.fileUrlPrefix + path), activity.mimeType, activity.encoding, null);
            webView.setVisibility(View.VISIBLE);
            // Refreshed for the path that InfoHandler stored just before calling this method.
            activity.updateFavoriteIcon();
        }
    }

    public void back(View view)
    {
        // RESULT_OK, with an empty intent, is set only when the info manager records a change or a
        // share; otherwise the default result stays.
        if (MTApplication.getInfoManager().isChanged() || MTApplication.getInfoManager().isShared())
        {
            setResult(RESULT_OK, new Intent());
        }
        finish();
    }

    public void favorite(View view)
    {
        // Toggles the favourite. A GIF already in the data cache is removed; otherwise the loaded
        // file is copied to its cache path and recorded with its size, words, title, tag and
        // number. Any exception is swallowed, and the icon is then not updated.
        try
        {
            String destPath = PathUtils.getCachePath(FileUtils.getFileName(this.imagePath));
            boolean isFaved = MTApplication.getDataCache().contains(destPath);
            Properties properties = new Properties();
            properties.put("classes", this.classes);
            if (isFaved)
            {
                MTApplication.getDataCache().remove(destPath);
                Toast.makeText(this, "移除收藏夹.", Toast.LENGTH_SHORT).show();
                EventTracker.onEvent(this, "gif_info_favorites_remove", properties);
            }
            else
            {
                if ((this.imagePath == null) || (!new File(this.imagePath).exists()))
                {
                    Toast.makeText(getApplicationContext(), "无法加载该图片!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The copy is made once; an existing file at destPath is kept.
                if (!FileUtils.exists(destPath))
                {
                    FileUtils.copyFile(this.imagePath, destPath);
                }
                BitmapFactory.Options bitmapOptions = BitmapUtils.getBitmapOptions(this.imagePath);
                ImageItem item = new ImageItem();
                item.setType(2);
                item.setWords(MTApplication.getInfoManager().getWords(this.position));
                item.setMaxLength(MTApplication.getInfoManager().getMaxLength(this.position));
                item.setWidth(bitmapOptions.outWidth);
                item.setHeight(bitmapOptions.outHeight);
                item.setPath(destPath);
                item.setTpName(this.tpName);
                // The stored words are wordsText, the words currently drawn, which differ from the
                // manager's words after a replace.
                item.setWords(this.wordsText);
                item.setTag(MTApplication.getInfoManager().getTag(this.position));
                item.setNo(MTApplication.getInfoManager().getNo(this.position));
                MTApplication.getDataCache().add(item);
                Toast.makeText(this, "添加到收藏夹.", Toast.LENGTH_SHORT).show();
                EventTracker.onEvent(this, "gif_info_favorites_add", properties);
            }
            updateFavoriteIcon();
        }
        catch (Exception e)
        {
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 1 is ReplaceTextActivity. Its text, under the extra key repalceText, is drawn
        // into the GIF by WordsTask while the loading overlay shows.
        if (RESULT_OK == resultCode)
        {
            switch (requestCode)
            {
                case 1:
                    String text = data.getStringExtra("repalceText");
                    this.loadingLayout.setVisibility(View.VISIBLE);
                    new WordsTask(this).execute(text);
                    break;
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        StatusBarUtils.init(this);
        this.inflater = LayoutInflater.from(this);
        this.pagerAdapter = new PagerAdapter(this);
        // position selects the first page; tp and no later go into the share reports.
        this.position = getIntent().getIntExtra("position", 0);
        this.sysClasses = getIntent().getStringExtra("sys_classes");
        this.sourceType = getIntent().getStringExtra("tp");
        this.no = getIntent().getIntExtra("no", 0);
        this.listMode = getIntent().getIntExtra("list_mode", 0);
        this.viewPager = ((TemplateInfoViewPager)findViewById(R.id.viewpager));
        this.viewPager.setInterceptEnabled(true);
        this.viewPager.setOnPageChangeListener(this.pageChangeListener);
        this.contentLayout = ((LinearLayout)findViewById(R.id.contentlayout));
        this.loadingLayout = ((LinearLayout)findViewById(R.id.loadinglayout));
        this.loadingLayout.setVisibility(View.VISIBLE);
        this.imageView = ((ImageView)findViewById(R.id.imageview));
        this.favoriteButton = ((Button)findViewById(R.id.favorite));
        View tempLayout = findViewById(R.id.bottommenulayout);
        tempLayout.setOnClickListener(new LoadMosaicTask(this));
        this.shareDialog = new ShareDialog(this);
        this.shareDialog.setShareListener(this.shareListener);
        // The adapter is set before setCurrentItem, so that the pager knows the page count from
        // the info manager.
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(this.position);
        this.shareDialog.addPlatform("WechatMoments");
        this.shareDialog.addPlatform("Download");
        // Loads the starting page's GIF. LoadInfoTask reads position in onPreExecute, so position
        // must be set before this line.
        new LoadInfoTask(this, (byte)0).execute(new Integer[0]);
    }

    protected void onDestroy()
    {
        // Resets the shared info manager that back() and the tasks read from.
        MTApplication.getInfoManager().reset();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first event of a held key triggers back.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void share(View v)
    {
        Properties fromProperties = new Properties();
        fromProperties.put("from", "主版");
        EventTracker.onEvent(this, "share_from_type", fromProperties);
        // shareText holds the share file's path, not text. An empty path is treated as removed
        // storage, as the toast says.
        this.shareText = PathUtils.getSharePath();
        if ((this.shareText == null) || (this.shareText.length() == 0))
        {
            Toast.makeText(getApplicationContext(), "存储卡已拔出，无法加载该图片!", Toast.LENGTH_SHORT).show();
            return;
        }

        if ((this.imagePath == null) || (!new File(this.imagePath).exists()))
        {
            Toast.makeText(getApplicationContext(), "无法加载该图片!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The loaded GIF is copied to the share path, which OkClickListener later hands to the
        // platform.
        FileUtils.copyFile(this.imagePath, this.shareText);
        // In send or pick mode, the GIF goes back through the result chain, and this screen closes
        // instead of opening the dialog; the callback stored in ShareState runs later.
        if ((ActivityStack.isSendMode()) || (ActivityStack.isPickMode()))
        {
            this.shareListener.onShare();
            ShareState.isSharing = true;
            ShareState.shareCallback = new CancelClickListener2(this);
            Intent intent = new Intent();
            intent.putExtra("is_share_finish", true);
            setResult(RESULT_OK, intent);
            finish();
            // finish() only schedules the close, so the fields read for the report still hold the
            // current page.
            AdStats.reportShare(this, this.wordsText + "##" + ShareState.tag, MTApplication.getInfoManager().getWords(this.position), MTApplication.getInfoManager().getSourceId(this.position), "0", this.sourceType, this.no);
            Properties properties = new Properties();
            properties.put("classes", this.classes);
            EventTracker.onEvent(this, "gif_info_share_to_other", properties);
        }
        else
        {
            this.shareDialog.show();
            Properties properties = new Properties();
            properties.put("classes", this.classes);
            EventTracker.onEvent(this, "gif_info_share_btn", properties);
        }
    }

    public void wordsClean(View view)
    {
        if ((this.imagePath == null) || (!new File(this.imagePath).exists()))
        {
            Toast.makeText(getApplicationContext(), "无法加载该图片!", Toast.LENGTH_SHORT).show();
            return;
        }

        this.loadingLayout.setVisibility(View.VISIBLE);
        // An empty text redraws the GIF without words; the overlay stays up until InfoHandler
        // shows the result.
        new WordsTask(this).execute("");
        Properties properties = new Properties();
        properties.put("classes", this.classes);
        EventTracker.onEvent(this, "gif_info_words_clean", properties);
    }

    public void wordsReplace(View view)
    {
        if ((this.imagePath == null) || (!new File(this.imagePath).exists()))
        {
            Toast.makeText(getApplicationContext(), "无法加载该图片!", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent replaceText = new Intent();
        replaceText.setClass(this, ReplaceTextActivity.class);
        replaceText.putExtra("inputMax", MTApplication.getInfoManager().getMaxLength(this.position));
        // The current words are prefilled only when they are set and differ from the category tag;
        // a GIF that still shows its tag as words opens with an empty field.
        if ((!TextUtils.isEmpty(this.wordsText)) && (!this.wordsText.equals(this.classes)))
        {
            replaceText.putExtra("text", this.wordsText);
        }
        startActivityForResult(replaceText, 1);
        Properties properties = new Properties();
        properties.put("classes", this.classes);
        EventTracker.onEvent(this, "gif_info_words_replace", properties);
    }

    /**
     * Keeps one RelativeLayout per position in a SparseArray and reuses it when the pager returns
     * to that position; showImage reaches the current page's web view through the same cache.
     */
    public static class PagerAdapter extends android.support.v4.view.PagerAdapter
    {
        final InfoActivity activity;
        private SparseArray<RelativeLayout> layouts;

        public PagerAdapter(InfoActivity infoActivity)
        {
            this.layouts = new SparseArray();
            activity = infoActivity;
        }

        public final RelativeLayout getLayout(int position)
        {
            // indexOfKey is negative for an absent key. A layout is inflated once per position and
            // never removed from the array.
            if (this.layouts.indexOfKey(position) < 0)
            {
                RelativeLayout layout = (RelativeLayout)activity.inflater.inflate(R.layout.info_item, null);
                this.layouts.put(position, layout);
            }
            return (RelativeLayout)this.layouts.get(position);
        }

        public void destroyItem(View container, int position, Object object)
        {
            WebView webView = (WebView)((RelativeLayout)object).findViewById(R.id.webview);
            // Emptying the web view stops the GIF of a page that leaves the pager; the cached
            // layout is kept for reuse.
            webView.loadData("", activity.mimeType, activity.encoding);
            ((ViewPager)container).removeView((View)object);
        }

        public int getCount()
        {
            // The count comes from the shared info manager, which holds the list handed over by
            // the list screen.
            return MTApplication.getInfoManager().getCount();
        }

        public Object instantiateItem(View container, int position)
        {
            RelativeLayout layout = getLayout(position);
            ((ViewPager)container).addView(layout);
            return layout;
        }

        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }

    /** Message 1: the GIF at obj (a path, null when it could not be loaded) is ready to show. */
    static final int MSG_IMAGE_READY = 1;

    static class InfoHandler extends Handler
    {
        final InfoActivity activity;

        InfoHandler(InfoActivity activity)
        {
            this.activity = activity;
        }

        public void handleMessage(Message msg)
        {
            // Paths that arrive while the activity is finishing are dropped.
            if (msg.what == MSG_IMAGE_READY && !this.activity.isFinishing())
            {
                this.activity.imagePath = (String)msg.obj;
                showImage(this.activity, (String)msg.obj);
            }
        }
    }

    /** Another page: its GIF is loaded. */
    static class InfoPageChangeListener implements ViewPager.OnPageChangeListener
    {
        final InfoActivity activity;

        InfoPageChangeListener(InfoActivity activity)
        {
            this.activity = activity;
        }

        public void onPageSelected(int position)
        {
            // position changes before the new task starts, so its onPreExecute reads the new page,
            // and any task still running for the old page drops its result.
            this.activity.position = position;
            this.activity.loadingLayout.setVisibility(View.VISIBLE);
            new LoadInfoTask(this.activity, (byte)0).execute(new Integer[0]);
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        public void onPageScrollStateChanged(int state)
        {
        }
    }

    /**
     * Loads the GIF of the current position (downloaded once into the cache) with its words, title
     * and category, and hands it to the handler.
     */
    static class LoadInfoTask extends AsyncTask<Integer, Void, String>
    {
        final InfoActivity activity;
        int position;

        LoadInfoTask(InfoActivity activity, byte unused)
        {
            this.activity = activity;
        }

        protected void onPreExecute()
        {
            // onPreExecute runs on the main thread, so the position and texts are taken from the
            // page selected when the task starts; a later page change does not alter this task.
            this.position = this.activity.position;
            this.activity.wordsText = MTApplication.getInfoManager().getWords(this.position);
            this.activity.tpName = MTApplication.getInfoManager().getTitle(this.position);
            this.activity.classes = MTApplication.getInfoManager().getTag(this.position);
        }

        protected String doInBackground(Integer... params)
        {
            int templateId = MTApplication.getInfoManager().getTemplateId(this.position);
            // The cache path depends on the template id and the maximum length, so each pair is
            // downloaded only once.
            String path = PathUtils.getGifPath(templateId, MTApplication.getInfoManager().getMaxLength(this.position));
            // An existing file is used as it is. A failed download yields null, which showImage
            // reports as not loadable.
            if (new File(path).exists() || FileUtils.download(PathUtils.getGifUrl(templateId), path, this.activity.handler)) return path;
            return null;
        }

        protected void onPostExecute(String path)
        {
            // A page left meanwhile keeps its own load; only the page on screen is shown.
            if (this.position == this.activity.position) this.activity.handler.obtainMessage(MSG_IMAGE_READY, path).sendToTarget();
        }
    }

    /** The GIF drawn again with the given words ("" draws it without words). */
    static class WordsTask extends AsyncTask<String, Void, String>
    {
        final InfoActivity activity;
        String text;
        int position;

        WordsTask(InfoActivity activity)
        {
            this.activity = activity;
        }

        protected void onPreExecute()
        {
            this.position = this.activity.position;
        }

        protected String doInBackground(String... params)
        {
            // A null text is treated as "", which draws the GIF without words.
            this.text = params[0] == null ? "" : params[0];
            int position = this.position;
            return TemplateCacheLoader.loadGifPath(this.activity, MTApplication.getInfoManager().getTemplateId(position), this.text, MTApplication.getInfoManager().getMaxLength(position), this.activity.handler);
        }

        protected void onPostExecute(String path)
        {
            // A result for a page already left is dropped, and wordsText keeps its value.
            if (this.position != this.activity.position) return;
            // The words and the changed flag update only on success. A null path still goes to the
            // handler, which shows the not-loadable toast and clears imagePath.
            if (path != null)
            {
                this.activity.wordsText = this.text;
                MTApplication.getInfoManager().setChanged(true);
            }
            this.activity.handler.obtainMessage(MSG_IMAGE_READY, path).sendToTarget();
        }
    }

    /** A platform of the share dialog: "Download" saves to the album, the others share the copy. */
    static class OkClickListener implements ShareListener
    {
        final InfoActivity activity;

        OkClickListener(InfoActivity activity)
        {
            this.activity = activity;
        }

        public void onShare(String platform)
        {
            // Download saves the loaded file itself; the other platforms share the copy that
            // share() made at shareText.
            if ("Download".equals(platform))
            {
                DensityUtil.saveToAlbum(this.activity, this.activity.imagePath);
                Toast.makeText(this.activity, "保存至系统相册.", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Platform target = ShareSDK.getPlatform(this.activity, platform);
                // ShareSDK may find no platform of that name; the shared flag and the report below
                // follow in every case.
                if (target != null)
                {
                    Platform.ShareParams params = new Platform.ShareParams();
                    params.imagePath = this.activity.shareText;
                    target.share(params);
                }
            }
            // Marks the list as shared, so that back() returns RESULT_OK.
            onShare();
            AdStats.reportShare(this.activity, this.activity.wordsText + "##" + platform, MTApplication.getInfoManager().getWords(this.activity.position), MTApplication.getInfoManager().getSourceId(this.activity.position), "0", this.activity.sourceType, this.activity.no);
        }

        public void onShare()
        {
            MTApplication.getInfoManager().setShared(true);
        }
    }

    /** Run by the tab screen once the GIF went back to the app that asked for it. */
    static class CancelClickListener2 implements ShareState.ShareCallback
    {
        final InfoActivity activity;

        CancelClickListener2(InfoActivity activity)
        {
            this.activity = activity;
        }

        public void onShareFinish()
        {
            ActivityStack.shareSent = true;
        }
    }

    /** The bottom menu takes its taps, so they do not reach the page below. */
    static class LoadMosaicTask implements View.OnClickListener
    {
        final InfoActivity activity;

        LoadMosaicTask(InfoActivity activity)
        {
            this.activity = activity;
        }

        public void onClick(View v)
        {
        }
    }
}
