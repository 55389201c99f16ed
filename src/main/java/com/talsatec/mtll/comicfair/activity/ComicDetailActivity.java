/*
 * Shows one comic article as a list of rows (the article, its writer's card, its likers and paged
 * comments). From here the user can like the article, follow the writer, and post, reply to, like,
 * report or delete comments. onCreate first fills the adapter from cached JSON, then asks
 * DataLoader for fresh copies. Most requests get a static callback class holding the activity,
 * which parses the reply and updates the adapter, the passed-in article and the change flags.
 * Actions that need a login store a pendingAction code and open LoginActivity with request 13, and
 * onActivityResult replays them. prepareResult hands the changed article back to the caller on
 * exit.
 */
package com.talsatec.mtll.comicfair.activity;

import android.widget.AbsListView;
import android.view.animation.Animation;
import android.text.TextWatcher;
import android.text.Editable;
import android.os.Message;
import android.content.DialogInterface;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.activity.LoginActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.main.emoji.EmojiFragmentAdapter;
import com.talsatec.mtll.main.emoji.EmojiPageData;
import com.talsatec.mtll.main.emoji.EmojiPageRegistry;
import com.talsatec.mtll.nativecode.ArticleDetailVo;
import com.talsatec.mtll.nativecode.ComicArticleOwnerVo;
import com.talsatec.mtll.nativecode.ComicArticleVo;
import com.talsatec.mtll.nativecode.CommentDetailVo;
import com.talsatec.mtll.nativecode.ZanDetailVo;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SimpleDateFormat", "SdCardPath", "HandlerLeak"})
public class ComicDetailActivity extends BaseActivity implements
        View.OnClickListener {
    public LoadingDialog presenter;

    PullToRefreshView refreshView;
    ListView listView;
    // The article passed in by the caller, possibly null. Its like, comment and follow fields are
    // updated as replies arrive, and prepareResult returns it to the caller.
    ComicArticleVo article;
    com.talsatec.mtll.comicfair.adapter.ComicDetailAdapter adapter;

    ImageView backToTopButton;
    ImageView zanAnimView;
    LinearLayout emojiPanel;
    FrameLayout emojiContainer;
    EmojiFragmentAdapter emojiAdapter;

    // Id of the article shown; every load and action request sends it.
    String articleId = "";
    // Copy taken in onCreate. prepareResult only sets a result while articleId is still this same
    // string.
    private String initialArticleId = "";
    // Taken from the intent. When true, the list jumps to the first comment once comments arrive.
    // Posting a comment also sets it to true.
    boolean scrollToComment = false;
    // The caller's row position for this article. The default of -1 means prepareResult never sets
    // a result.
    private int position = -1;

    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "MM-dd HH:mm");
    // Last comment page that returned rows. Pull-up asks for pageIndex + 1, and only a non-empty
    // page moves it forward.
    int pageIndex = 1;
    // Set when a like or a comment change succeeds. Either flag lets prepareResult return the
    // article to the caller.
    boolean zanChanged = false;
    boolean commentChanged = false;

    private AlertDialog.Builder dialogBuilder;
    private LayoutInflater inflater;

    private InputMethodManager inputMethodManager;
    // Comment being replied to, or null for a top-level comment. Its comment_mlid is sent as the
    // reply id, and -1 is sent when it is null.
    private CommentDetailVo replyTarget;

    EditText commentInput;
    private TextView sendButton;
    private TextView emojiToggle;
    private LinearLayout emojiList;

    // Action to replay after a successful login: 1 runs the article action, 2 posts the typed
    // comment, 3 follows or unfollows the writer. -1 means nothing is waiting.
    private int pendingAction = -1;
    // False while a follow, article action or comment request is in flight, so repeated taps do
    // nothing. Callbacks set it back through enableSubmit, as do the early exits for no network or
    // no login.
    boolean canSubmit = true;

    String replyTo = "";
    // Login state as last seen. onResume compares it with the session to notice a login or logout
    // that happened on another screen.
    private boolean loggedIn = false;

    // Receives message 1 from ZanAnimationListener and hides the heart once the like animation
    // ends.
    private Handler handler = new ComicDetailHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity_comic_detail);
        presenter = new LoadingDialog(this);
        articleId = getIntent().getStringExtra("article_id");

        initialArticleId = articleId;
        article = (ComicArticleVo) getIntent().getSerializableExtra("article");
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        scrollToComment = getIntent().getBooleanExtra("scroll_to_comment",
                false);
        position = getIntent().getIntExtra("position", -1);
        loggedIn = UserSession.isLoggedIn();

        inflater = LayoutInflater.from(this);
        refreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        // The header starts reset, and its hint shows the time the screen opened until page 1 of
        // the comments replaces it.
        refreshView.resetHeader();
        refreshView.setHeaderHint("更新于："
                + dateFormat.format(System.currentTimeMillis()));
        listView = (ListView) findViewById(R.id.list_view);
        listView.setSelector(R.drawable.search_bar_button);
        zanAnimView = (ImageView) findViewById(R.id.zan_anim);
        commentInput = (EditText) findViewById(R.id.comment_input);
        sendButton = (TextView) findViewById(R.id.send);
        emojiToggle = (TextView) findViewById(R.id.emoji_toggle);
        emojiPanel = (LinearLayout) findViewById(R.id.emoji_panel);
        emojiContainer = (FrameLayout) findViewById(R.id.emoji_container);
        emojiList = (LinearLayout) findViewById(R.id.emoji_list);
        rightButton.setVisibility(View.INVISIBLE);
        backToTopButton = (ImageView) findViewById(R.id.back_top_bottom);
        backToTopButton.setVisibility(View.GONE);

        // The boolean tells the adapter whether the caller passed an article.
        adapter = new com.talsatec.mtll.comicfair.adapter.ComicDetailAdapter(this, article != null);
        adapter.setArticle(article);
        listView.setAdapter(adapter);

        // The passed article's title is shown at once, so the title bar has text before any JSON
        // is read.
        if (article != null && article.getArticle_title() != null
                && article.getArticle_title().length() > 0) {
            titleView.setText(article.getArticle_title());
        }

        // Cache-first render. Any failure (no cache, bad JSON, missing "data") is only
        // printed, and the screen waits for the network loads below.
        try {
            ArticleDetailVo detail = parseArticleDetail(DataLoader
                    .getCachedArticleDetail(articleId));
            // The cached writer is looked up by the username from the cached article, so this step
            // needs the article cache to parse first.
            ComicArticleOwnerVo writerDetail = parseWriterInfo(DataLoader
                    .getCachedWriterInfo(detail.getWriter_username()));

            // The counts carried by the caller's article override the cached ones for fans,
            // popularity, like state, likes and comments.
            if (article != null) {
                writerDetail.setFans_count(article.getWriter_fans_count());
                writerDetail.setPopularity_count(article
                        .getWriter_popularity_count());

                detail.setIs_zaned(article.getIs_zaned());
                detail.setZan_count(article.getZan_count());
                detail.setComment_count(article.getComment_count());
            }

            // 作者信息
            adapter.setWriter(writerDetail);

            List<ZanDetailVo> zanList = parseZanList(DataLoader
                    .getCachedZanList(articleId));
            List<CommentDetailVo> commentList = parseCommentList(DataLoader
                    .getCachedCommentList(articleId));

            // 漫画内容
            adapter.setArticleDetail(detail);
            if (detail.getArticle_title() != null
                    && detail.getArticle_title().length() > 0) {
                titleView.setText(detail.getArticle_title());
            }

            // 赞列表
            adapter.setZanList(zanList);

            // 评论列表
            adapter.setCommentList(commentList);

            // Posted so the jump runs after the list has taken the new rows.
            if (scrollToComment && null != adapter.getCommentList()
                    && adapter.getCommentList().size() > 0) {
                listView.post(new ScrollToCommentRunnable(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The network loads run even when the cache worked, and their callbacks replace what the
        // cache showed.
        loadArticleDetail();
        loadZanList();
        // Passing false lets this first page scroll to the comments when scrollToComment is set.
        loadComments(1, false);
        initEmojiThemes();

        emojiAdapter = new EmojiFragmentAdapter(getSupportFragmentManager(),
                commentInput);
        // Page 0 is shown by calling instantiateItem, setPrimaryItem and finishUpdate directly on
        // the container. EmojiThemeClickListener uses the same order and treats the container's
        // empty tag as this page 0.
        Fragment popFragment = (Fragment) emojiAdapter.instantiateItem(
                emojiContainer, 0);
        emojiAdapter.setPrimaryItem(emojiContainer, 0, popFragment);
        emojiAdapter.finishUpdate(emojiContainer);

        sendButton.setOnClickListener(this);
        emojiToggle.setOnClickListener(this);
        backToTopButton.setOnClickListener(this);

        commentInput.setOnClickListener(new CommentInputClickListener(this));

        commentInput.setOnFocusChangeListener(new CommentInputFocusListener(this));
        commentInput.addTextChangedListener(new CommentInputWatcher(this));

        refreshView.setRefreshListener(new DetailHeaderRefreshListener(this));

        refreshView.setLoadListener(new DetailFooterRefreshListener(this));

        listView.setOnScrollListener(new DetailScrollListener(this));

        backButton.setOnClickListener(new DetailBackClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The requests carry the user id, so after a login or logout the article and page 1 of the
        // comments are reloaded. Passing true keeps the list where it is.
        if (loggedIn != UserSession.isLoggedIn()) {
            loggedIn = UserSession.isLoggedIn();
            pageIndex = 1;
            loadArticleDetail();
            loadComments(1, true);
        }
    }

    // Builds one thumbnail per registered emoji page in the bar below the panel. Type 0 pages load
    // from a drawable resource and type 1 from a file path; any other type leaves the image empty.
    // The bar is cleared first, so calling this again does not duplicate thumbnails.
    private void initEmojiThemes() {
        emojiList.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < EmojiPageRegistry.getPages().size(); i++) {
            EmojiPageData theme = (EmojiPageData) EmojiPageRegistry.getPages().get(i);
            View childView = inflater.inflate(
                    R.layout.replier_emoji_list_item, null);
            final ImageView imageView = (ImageView) childView
                    .findViewById(R.id.image);

            Bitmap bitmap = null;
            if (theme.getType() == 0) {
                bitmap = BitmapFactory.decodeResource(getResources(),
                        theme.getResId());
            } else if (1 == theme.getType()) {
                bitmap = BitmapUtils
                        .decodeFile(theme.getPath());
            }
            imageView.setImageBitmap(bitmap);

            final int themeIndex = i;

            childView.setOnClickListener(new EmojiThemeClickListener(this, themeIndex));
            emojiList.addView(childView);
        }
    }

    // Plays the zan animation when the network is available, then sends the zan request
    static void zanArticle(ComicDetailActivity activity, String articleId) {
        // Offline, the animation is skipped, but the request below is still sent.
        if (!DataLoader.isNetworkUnavailable(activity)) {
            activity.zanAnimView.setVisibility(View.VISIBLE);
            AnimationSet set = new AnimationSet(true);
            // The heart moves 100dp left and 20dp down while shrinking to 30% over 800 ms.
            // ZanAnimationListener hides it at the end.
            TranslateAnimation translate = new TranslateAnimation(0.0F,
                    -DensityUtil.dip2px(activity, 100.0F), 0.0F,
                    DensityUtil.dip2px(activity, 20.0F));
            ScaleAnimation scale = new ScaleAnimation(1.0F, 0.3F, 1.0F, 0.3F);
            set.addAnimation(translate);
            set.addAnimation(scale);
            set.setDuration(800L);
            activity.zanAnimView.startAnimation(set);
            set.setInterpolator(new DecelerateInterpolator());
            set.setAnimationListener(new ZanAnimationListener(activity));
        }
        DataLoader.zanArticle(UserSession.getInstance().getUserId(),
                articleId, new ArticleZanCallback(activity));
    }

    // Follows or unfollows the writer, depending on the writer card's current is_focused value.
    // Offline, it only re-enables submits and shows a toast. Without a login, it saves
    // pendingAction 3 and opens the login screen with request 13.
    public final void changeFocus() {
        if (DataLoader.isNetworkUnavailable(this)) {
            canSubmit = true;
            Toast.makeText(this, "请检测网络", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (!UserSession.isLoggedIn()) {
            pendingAction = 3;
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivityForResult(intent, 13);
        } else {
            if (!canSubmit) {
                return;
            }

            canSubmit = false;
            MTApplication.needRefresh = true;
            // Reads adapter.getWriter(), so the writer card must already be loaded from the cache
            // or the network.
            DataLoader.toggleFocus(UserSession.getInstance()
                            .getUserId(), adapter.getWriter().getWriter_username(),
                    adapter.getWriter().getIs_focused(), new FocusCallback(this));
        }
    }

    // Without a login, pendingAction 1 makes onActivityResult call this again with 2 after a
    // successful login, whatever id was passed at first. ArticleActionCallback handles the reply.
    public final void sendArticleAction(final int replyMlid) {
        if (!UserSession.isLoggedIn()) {
            pendingAction = 1;
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivityForResult(intent, 13);
        } else {
            pendingAction = -1;
            if (DataLoader.isNetworkUnavailable(this)) {
                Toast.makeText(this, "请检测网络",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (!canSubmit) {
                return;
            }

            canSubmit = false;
            MTApplication.needRefresh = true;
            DataLoader.sendArticleAction(UserSession.getInstance().getUserId(),
                    articleId, replyMlid, new ArticleActionCallback(this)
            );
        }
    }

    // The callback also loads the writer card, once the reply supplies the writer's username.
    private void loadArticleDetail() {
        DataLoader.loadArticleDetail(UserSession.getInstance().getUserId(), articleId,
                new ArticleDetailCallback(this));
    }

    // Always asks for page 1 of the likers.
    final void loadZanList() {
        DataLoader.loadZanList(UserSession.getInstance().getUserId(), articleId, 1,
                new ZanListCallback(this));
    }

    // The parameter shadows the pageIndex field. The field changes only in CommentListCallback,
    // once the page comes back non-empty. Offline, the header and footer are reset so the pull
    // gesture ends without a request.
    private void loadComments(final int pageIndex,
                   final boolean noScroll) {
        if (DataLoader.isNetworkUnavailable(this)) {
            Toast.makeText(this, "请检测网络",
                    Toast.LENGTH_SHORT).show();
            refreshView.resetHeader();
            refreshView.resetFooter();
            return;
        }

        DataLoader.loadComments(UserSession.getInstance().getUserId(),
                        articleId, pageIndex, new CommentListCallback(this, pageIndex, noScroll)
        );
    }

    // Entry point the nested listeners and callbacks use to start a comment load.
    static void requestComments(ComicDetailActivity activity, int pageIndex,
                                boolean noScroll) {
        activity.loadComments(pageIndex, noScroll);
    }

    // Returns the new value, so a caller can pass it straight on as the page to load, as in
    // requestComments(activity, resetPageIndex(activity), true).
    static int resetPageIndex(ComicDetailActivity activity) {
        activity.pageIndex = 1;
        return 1;
    }

    static boolean enableSubmit(ComicDetailActivity activity) {
        activity.canSubmit = true;
        return true;
    }

    static boolean markCommentChanged(ComicDetailActivity activity) {
        activity.commentChanged = true;
        return true;
    }

    // Hides the keyboard, then sets a result if the caller gave a position and a like or comment
    // changed. The result is RESULT_OK with the caller's own intent, now carrying the position and
    // the updated article; otherwise no result is set. Both exits call this before finish().
    final void prepareResult() {
        hideKeyboard(commentInput);

        if (position != -1 && (zanChanged || commentChanged)
                && (initialArticleId == articleId)) {
            Intent intent = getIntent();
            intent.putExtra("position", position);
            intent.putExtra("article", article);
            setResult(RESULT_OK, intent);
        }
    }

    // A null comment clears the reply target and hint, so the next post is top-level. The boolean
    // opens the keyboard when true and hides it when false, and the emoji panel closes either way.
    public final void setReplyTarget(CommentDetailVo commentDetail,
                        boolean replyToLastComment) {
        emojiPanel.setVisibility(View.GONE);
        if (null == commentDetail) {
            replyTarget = null;
            commentInput.setHint("");
        } else {
            replyTarget = commentDetail;
            commentInput.setHint("回复:"
                    + commentDetail.getComment_nickname());
        }

        if (replyToLastComment) {
            showKeyboard(commentInput);
        } else {
            hideKeyboard(commentInput);
        }
    }

    // The box is made focusable in touch mode before it asks for focus. SHOW_FORCED asks the input
    // method to show even though the user did not tap the box.
    public final void showKeyboard(EditText editText) {
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        inputMethodManager.showSoftInput(editText,
                InputMethodManager.SHOW_FORCED);
    }

    public final void hideKeyboard(EditText editText) {
        editText.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(
                editText.getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the result before finishing, and the key still goes on to the superclass.
        if (keyCode == event.KEYCODE_BACK) {
            prepareResult();
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.send:
                // canSubmit is checked before the empty-text check, so a tap during a post is
                // ignored without a toast.
                if (!canSubmit) {
                    return;
                }

                if (commentInput.getText().toString().trim().length() == 0) {
                    Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // Cleared here and again in submitComment. submitComment sets it back on its login
                // and offline exits.
                canSubmit = false;
                // The reply target's comment_mlid, or -1 for a top-level comment, becomes the
                // commentType argument.
                submitComment(
                        replyTarget != null ? replyTarget.getComment_mlid() : -1,
                        commentInput.getText()
                                .toString().trim()
                );

                hideKeyboard(commentInput);
                emojiPanel.setVisibility(View.GONE);
                break;

            case R.id.emoji_toggle:
                // Opening hides the keyboard first and shows the panel 200 ms later, giving the
                // keyboard time to close. Closing brings the keyboard back and hides the panel at
                // once.
                if (emojiPanel.getVisibility() != View.VISIBLE) {
                    hideKeyboard(commentInput);
                } else {
                    showKeyboard(commentInput);
                    emojiPanel.setVisibility(View.GONE);
                    return;
                }

                new Handler().postDelayed(new ShowEmojiPanelRunnable(this),
                        200);
                break;

            case R.id.back_top_bottom:
                listView.setSelection(0);
                break;

            default:
                break;
        }
    }

    // commentType is the id being replied to, or -1. It maps to request type 0 for a new comment
    // and 1 for a reply, and it is also sent as the reply id. For example, a reply to mlid 57
    // sends type 1 with 57, and a new comment sends type 0 with -1.
    private void submitComment(int commentType,
                        String commentContent) {
        int type = 1;
        // Without a login, the text stays in the box so onActivityResult can post it after login
        // through pendingAction 2.
        if (!UserSession.isLoggedIn()) {
            pendingAction = 2;
            canSubmit = true;
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivityForResult(intent, 13);
        } else {
            pendingAction = -1;
            emojiPanel.setVisibility(View.GONE);
            hideKeyboard(commentInput);
            if (DataLoader.isNetworkUnavailable(this)) {
                canSubmit = true;
                Toast.makeText(this, "请检测网络",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The box, hint and reply target are cleared before the request is sent, not after it
            // succeeds.
            commentInput.setText("");
            commentInput.setHint("");
            replyTarget = null;
            if (commentType == -1) {
                EventTracker.onEvent(this,
                        "comicfair_info_comment");
                type = 0;
            } else {
                EventTracker.onEvent(this,
                        "comicfair_info_comment_reply");
            }

            canSubmit = false;
            DataLoader.submitComment(UserSession.getInstance()
                            .getUserId(),
                    articleId, type, commentContent,
                    commentType, new CommentSubmitCallback(this)
            );
        }
    }

    // selectedItem indexes adapter.getCommentList(), and that entry is read when 确定 is tapped.
    public final void showDeleteDialog(String username,
                        int selectedItem) {
        dialogBuilder = new AlertDialog.Builder(this);
        View convertView = inflater.inflate(
                R.layout.custom_alter_dialog_style, null);
        TextView title = (TextView) convertView
                .findViewById(R.id.number_content);

        title.setText("您确定要删除您的这条评论吗？");
        dialogBuilder.setView(convertView);
        dialogBuilder.setNegativeButton("取消",
                new DeleteCancelListener(this));
        dialogBuilder.setPositiveButton("确定",
                new DeleteConfirmListener(this, username, selectedItem));
        dialogBuilder.show();
    }

    // ReportCallback only shows a toast, so the list is left as it is after a report.
    public final void reportComment(String username, String commentMlid,
                        final String commentContent) {
        EventTracker.onEvent(this,
                "comicfair_info_inform_sure", null);
        DataLoader.reportComment(UserSession.getInstance()
                        .getUserId(), username, commentMlid,
                commentContent, new ReportCallback(this)
        );
    }

    // The two image views are the comment row's hearts. On success zanCount is hidden and page is
    // shown.
    public final void sendCommentAction(String commentId,
                        int commentMlid, final ImageView zanCount,
                        final ImageView page) {
        DataLoader.sendCommentAction(UserSession.getInstance()
                        .getUserId(), commentId, commentMlid,
                new CommentActionCallback(this, zanCount, page,
                        commentMlid));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent page) {
        super.onActivityResult(requestCode, resultCode, page);
        // Only RESULT_OK results are acted on.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request 102 marks the comments as changed and reloads the article and its likers.
        if (requestCode == 102) {
            commentChanged = true;

            loadArticleDetail();
            loadZanList();
        } else if (requestCode == 13) {
            if (pendingAction == 2) {
                pendingAction = -1;

                if (!UserSession.isLoggedIn()) {
                    canSubmit = true;
                } else {
                    // Posts the text left in the box. submitComment already set canSubmit to true
                    // when it sent the user to log in.
                    submitComment(
                            replyTarget != null ? replyTarget
                                    .getComment_mlid() : -1,
                            commentInput.getText().toString()
                                    .trim()
                    );
                }

            } else if (pendingAction == 1) {
                pendingAction = -1;

                if (!UserSession.isLoggedIn()) {
                    canSubmit = true;
                } else {
                    // Set first because sendArticleAction returns early while canSubmit is false.
                    canSubmit = true;
                    sendArticleAction(2);
                }
            } else if (pendingAction == 3) {
                pendingAction = -1;

                if (!UserSession.isLoggedIn()) {
                    canSubmit = true;
                } else {
                    // Set first because changeFocus returns early while canSubmit is false.
                    canSubmit = true;
                    changeFocus();
                }
            } else {
                canSubmit = true;
            }
        }
    }

    // getJSONArray throws JSONException when listData is missing. Missing fields fall back to 0 or
    // an empty string, and an empty listData gives an empty list.
    static List<ZanDetailVo> parseZanList(
            String jsonText) throws JSONException {
        List<ZanDetailVo> scenes = new ArrayList();
        JSONArray jsonArray = new JSONObject(jsonText)
                .getJSONArray("listData");
        for (int i = 0; i < jsonArray.length(); i++) {
            ZanDetailVo imageTextVo = new ZanDetailVo();
            imageTextVo.setMlid(jsonArray.getJSONObject(i).optInt("mlid",
                    0));
            imageTextVo.setNickname(jsonArray.getJSONObject(i).optString(
                    "nickname", ""));
            imageTextVo.setHead_pic(jsonArray.getJSONObject(i).optString(
                    "head_pic", ""));

            scenes.add(imageTextVo);
        }
        return scenes;
    }

    // Reads the same listData shape as parseZanList. Newlines are removed from both nicknames so
    // names stay on one line.
    static List<CommentDetailVo> parseCommentList(
            String jsonText) throws JSONException {
        List<CommentDetailVo> scenes = new ArrayList();
        JSONArray jsonArray = new JSONObject(jsonText)
                .getJSONArray("listData");
        for (int i = 0; i < jsonArray.length(); i++) {
            CommentDetailVo imageTextVo = new CommentDetailVo();
            imageTextVo.setComment_id(jsonArray.getJSONObject(i).optString(
                    "comment_id", ""));
            imageTextVo.setType(jsonArray.getJSONObject(i).optInt("type",
                    0));
            imageTextVo.setContent(jsonArray.getJSONObject(i).optString(
                    "content", ""));
            imageTextVo.setComment_mlid(jsonArray.getJSONObject(i)
                    .optInt("comment_mlid", 0));
            imageTextVo.setComment_nickname(jsonArray.getJSONObject(i)
                    .optString("comment_nickname", "").replace("\n", ""));
            imageTextVo.setComment_head_pic(jsonArray.getJSONObject(i)
                    .optString("comment_head_pic", ""));
            imageTextVo.setReply_mlid(jsonArray.getJSONObject(i).optInt(
                    "reply_mlid", 0));
            imageTextVo.setReply_nickname(jsonArray.getJSONObject(i)
                    .optString("reply_nickname", "").replace("\n", ""));
            imageTextVo.setCreate_time(jsonArray.getJSONObject(i).optString(
                    "create_time", ""));

            // For example, three entries typed 0, 2 and 1 give two comments. A missing type reads
            // as 0 and is kept.
            if (imageTextVo.getType() == 0 || imageTextVo.getType() == 1) {
                scenes.add(imageTextVo);
            }
        }
        return scenes;
    }

    // A missing "data" object ends in a NullPointerException, not a JSONException. onCreate
    // catches both as Exception. A missing "images" array gives no images.
    static ArticleDetailVo parseArticleDetail(
            String jsonText) throws JSONException {
        ArticleDetailVo detail = new ArticleDetailVo();
        JSONObject obj = new JSONObject(jsonText);
        JSONObject object = obj.optJSONObject("data");
        detail.setArticle_id(object.optString("article_id", ""));
        detail.setWriter_username(object.optString("writer_username", ""));
        detail.setArticle_title(object.optString("article_title", ""));
        detail.setArticle_content(object.optString("article_content", ""));
        detail.setComment_count(object.optInt("comment_count", 0));
        detail.setPublish_time(object.optString("publish_time", ""));
        detail.setCover_image(object.optString("cover_image", ""));
        detail.setZan_count(object.optInt("zan_count", 0));
        detail.setIs_zaned(object.optInt("is_zaned", 0));

        JSONArray imageArray = object.optJSONArray("images");
        if (imageArray == null) {
            imageArray = new JSONArray();
        }
        String[] images = new String[imageArray.length()];
        for (int i = 0; i < imageArray.length(); i++) {
            // Each entry is turned into text with toString, so a string entry comes out unchanged.
            images[i] = imageArray.get(i).toString();
        }
        detail.setImages(images);
        return detail;
    }

    // As in parseArticleDetail, a missing data object throws NullPointerException at the first
    // read. is_focused stays a string defaulting to "0", which FocusCallback compares with "1".
    static ComicArticleOwnerVo parseWriterInfo(
            String jsonText) throws JSONException {
        JSONObject obj = new JSONObject(jsonText);
        JSONObject object = obj.optJSONObject("data");

        ComicArticleOwnerVo detail = new ComicArticleOwnerVo();
        detail.setWriter_username(object.optString("writer_username", ""));
        detail.setWriter_mlid(object.optInt("writer_mlid", 0));
        detail.setPopularity_count(object.optInt("popularity_count", 0));
        detail.setFans_count(object.optInt("fans_count", 0));
        detail.setIs_focused(object.optString("is_focused", "0"));
        detail.setClick_count(object.optInt("click_count", 0));
        detail.setNickname(object.optString("nickname", ""));
        detail.setHead_pic(object.optString("head_pic", ""));
        detail.setSignature(object.optString("signature", ""));
        return detail;
    }

    /** Message 1 hides the zan animation's heart. */
    static class ComicDetailHandler extends Handler {
        final ComicDetailActivity activity;

        ComicDetailHandler(ComicDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The leftover animation is cleared before the view is hidden.
                activity.zanAnimView.clearAnimation();
                activity.zanAnimView.setVisibility(View.GONE);
            }
        }
    }

    /** Scrolls to the first comment row (rows 0-2 are the article, the writer and the likers). */
    static class ScrollToCommentRunnable implements Runnable {
        final ComicDetailActivity activity;

        ScrollToCommentRunnable(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void run() {
            activity.listView.setSelection(3);
        }
    }

    /** A tap in the comment box swaps the emoji panel for the keyboard. */
    static class CommentInputClickListener implements View.OnClickListener {
        final ComicDetailActivity activity;

        CommentInputClickListener(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.emojiPanel.setVisibility(View.GONE);
            activity.showKeyboard(activity.commentInput);
        }
    }

    /** The comment box taking focus closes the emoji panel. */
    static class CommentInputFocusListener implements View.OnFocusChangeListener {
        final ComicDetailActivity activity;

        CommentInputFocusListener(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                activity.emojiPanel.setVisibility(View.GONE);
            }
        }
    }

    /** The send button looks active while there is text; emptying the box also drops the reply target. */
    static class CommentInputWatcher implements TextWatcher {
        final ComicDetailActivity activity;

        CommentInputWatcher(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Whitespace-only text counts as empty, matching the trim check that send performs
            // before posting.
            activity.sendButton.setSelected(s.toString().trim().length() > 0);
        }
    }

    /** Pull down: the article, its likers and page 1 of the comments again. */
    static class DetailHeaderRefreshListener implements PullToRefreshView.BackClickListener {
        final ComicDetailActivity activity;

        DetailHeaderRefreshListener(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onRefresh() {
            activity.loadArticleDetail();
            activity.loadZanList();
            // Passing true keeps the scroll position. pageIndex is back to 1 before page 1
            // arrives.
            requestComments(activity, resetPageIndex(activity), true);
        }
    }

    /** Pull up: the next page of comments. */
    static class DetailFooterRefreshListener implements PullToRefreshView.InitTask {
        final ComicDetailActivity activity;

        DetailFooterRefreshListener(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onLoad() {
            // For example, after pages 1 and 2 pageIndex is 2 and this asks for 3. If page 3 comes
            // back empty, pageIndex stays 2 and the next pull asks for 3 again.
            requestComments(activity, activity.pageIndex + 1, true);
        }
    }

    /** The back-to-top button shows once the comments are reached. */
    static class DetailScrollListener implements AbsListView.OnScrollListener {
        final ComicDetailActivity activity;

        DetailScrollListener(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, firstVisibleItem 3 shows the button and 2 hides it.
            activity.backToTopButton.setVisibility(firstVisibleItem > 2 ? View.VISIBLE : View.GONE);
        }
    }

    /** The title's back button: hands the changed article back, like the back key. */
    static class DetailBackClickListener implements View.OnClickListener {
        final ComicDetailActivity activity;

        DetailBackClickListener(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.prepareResult();
            activity.finish();
        }
    }

    /** A theme in the emoji bar shows that theme's page in the panel (the container's tag holds the page shown). */
    static class EmojiThemeClickListener implements View.OnClickListener {
        final ComicDetailActivity activity;
        final int themeIndex;

        EmojiThemeClickListener(ComicDetailActivity activity, int themeIndex) {
            this.activity = activity;
            this.themeIndex = themeIndex;
        }

        public void onClick(View v) {
            // A null tag means page 0, the page set up in onCreate, is shown.
            Integer shown = (Integer) activity.emojiContainer.getTag();
            if (shown == null) {
                shown = Integer.valueOf(0);
            }
            // Tapping the page already shown does nothing.
            if (shown.intValue() == themeIndex) {
                return;
            }
            // The fragment now in the container is destroyed under its old index before the new
            // page is instantiated, all between startUpdate and finishUpdate.
            Fragment old = activity.getSupportFragmentManager().findFragmentById(activity.emojiContainer.getId());
            activity.emojiAdapter.startUpdate(activity.emojiContainer);
            if (old != null) {
                activity.emojiAdapter.destroyItem(activity.emojiContainer, shown.intValue(), old);
            }
            Fragment page = (Fragment) activity.emojiAdapter.instantiateItem(activity.emojiContainer, themeIndex);
            activity.emojiAdapter.setPrimaryItem(activity.emojiContainer, themeIndex, page);
            activity.emojiAdapter.finishUpdate(activity.emojiContainer);
            // Recording the index lets the next tap find and replace this page.
            activity.emojiContainer.setTag(Integer.valueOf(themeIndex));
        }
    }

    /** The flying heart is hidden when it lands. */
    static class ZanAnimationListener implements Animation.AnimationListener {
        final ComicDetailActivity activity;

        ZanAnimationListener(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Sent through the handler, so the view is hidden in a later message, after this
            // callback returns.
            activity.handler.sendEmptyMessage(1);
        }
    }

    /** Opens the emoji panel once the keyboard has gone. */
    static class ShowEmojiPanelRunnable implements Runnable {
        final ComicDetailActivity activity;

        ShowEmojiPanelRunnable(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void run() {
            activity.emojiPanel.setVisibility(View.VISIBLE);
        }
    }

    /** "取消" only closes the delete dialog. */
    static class DeleteCancelListener implements DialogInterface.OnClickListener {
        final ComicDetailActivity activity;

        DeleteCancelListener(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * "确定" deletes my comment at that row: a comment of type 2 whose content is the comment's id marks it
     * deleted on the server (lists show types 0 and 1 only); the row goes when the server agrees.
     */
    static class DeleteConfirmListener implements DialogInterface.OnClickListener {
        final ComicDetailActivity activity;
        final String username;
        final int selectedItem;

        DeleteConfirmListener(ComicDetailActivity activity, String username, int selectedItem) {
            this.activity = activity;
            this.username = username;
            this.selectedItem = selectedItem;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The entry is read by index when the button is tapped, so the list must still hold
            // that index.
            final CommentDetailVo comment = (CommentDetailVo) activity.adapter.getCommentList().get(selectedItem);
            DataLoader.submitComment(UserSession.getInstance().getUserId(), activity.articleId, 2,
                    comment.getComment_id(), -1, new DataLoader.Callback() {
                        public void onSuccess(String json) {
                            // Removed by object, so rows that shifted while the request was in
                            // flight do not matter.
                            activity.adapter.getCommentList().remove(comment);
                            markCommentChanged(activity);
                            countComments(activity, -1);
                        }

                        public void onFailure(String message) {
                            Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /** Adds delta to the comment count of the article shown and of the one handed back. */
    static void countComments(ComicDetailActivity activity, int delta) {
        ArticleDetailVo detail = activity.adapter.getArticleDetail();
        if (detail != null) {
            // Floored at 0: a count of 0 with delta -1 stays 0.
            detail.setComment_count(Math.max(0, detail.getComment_count() + delta));
        }
        if (activity.article != null) {
            activity.article.setComment_count(Math.max(0, activity.article.getComment_count() + delta));
        }
        activity.adapter.notifyDataSetChanged();
    }

    /** Takes the like state of a {"data":{"is_zaned","zan_count"}} reply into the article and its copy. */
    static void takeZanState(ComicDetailActivity activity, String json) throws JSONException {
        // getJSONObject throws when data is missing, and missing fields read as 0.
        JSONObject data = new JSONObject(json).getJSONObject("data");
        int zaned = data.optInt("is_zaned", 0);
        int zans = data.optInt("zan_count", 0);
        ArticleDetailVo detail = activity.adapter.getArticleDetail();
        if (detail != null) {
            detail.setIs_zaned(zaned);
            detail.setZan_count(zans);
        }
        if (activity.article != null) {
            activity.article.setIs_zaned(zaned);
            activity.article.setZan_count(zans);
        }
        activity.zanChanged = true;
        activity.adapter.notifyDataSetChanged();
        // The likers are reloaded so the row under the writer matches the new state.
        activity.loadZanList();
    }

    /** The like sent with the animation: the counts and the likers follow it. */
    static class ArticleZanCallback implements DataLoader.Callback {
        final ComicDetailActivity activity;

        ArticleZanCallback(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onSuccess(String json) {
            try {
                takeZanState(activity, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onFailure(String message) {
            Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** Following or unfollowing the writer came through: the card shows the new state. */
    static class FocusCallback implements DataLoader.Callback {
        final ComicDetailActivity activity;

        FocusCallback(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onSuccess(String json) {
            enableSubmit(activity);
            ComicArticleOwnerVo writer = activity.adapter.getWriter();
            // The reply body is not read, and the state is flipped locally. For example, "1" with
            // 10 fans becomes "0" with 9, and "0" with 0 fans becomes "1" with 1.
            boolean following = "1".equals(writer.getIs_focused());
            writer.setIs_focused(following ? "0" : "1");
            writer.setFans_count(Math.max(0, writer.getFans_count() + (following ? -1 : 1)));
            if (activity.article != null) {
                // The caller's article keeps an int form of the same flag.
                activity.article.setIs_focused(following ? 0 : 1);
            }
            activity.adapter.notifyDataSetChanged();
        }

        public void onFailure(String message) {
            enableSubmit(activity);
            Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Like (action 2) or unlike (1) came through. A like then plays the flying heart, whose request
     * (article/zan, which leaves a liked article liked) brings the counts; an unlike takes them at once.
     */
    static class ArticleActionCallback implements DataLoader.Callback {
        final ComicDetailActivity activity;

        ArticleActionCallback(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onSuccess(String json) {
            enableSubmit(activity);
            try {
                // A reply without a data object throws JSONException, which is only printed.
                if (new JSONObject(json).getJSONObject("data").optInt("is_zaned", 0) == 1) {
                    zanArticle(activity, activity.articleId);
                } else {
                    takeZanState(activity, json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onFailure(String message) {
            enableSubmit(activity);
            Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** The article from the server; then its writer's card is loaded. */
    static class ArticleDetailCallback implements DataLoader.Callback {
        final ComicDetailActivity activity;

        ArticleDetailCallback(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onSuccess(String json) {
            try {
                ArticleDetailVo detail = parseArticleDetail(json);
                activity.adapter.setArticleDetail(detail);
                // parseArticleDetail turns a missing title into an empty string, so this check
                // keeps the title already shown.
                if (detail.getArticle_title().length() > 0) {
                    activity.titleView.setText(detail.getArticle_title());
                }
                // The caller's copy takes the fresh counts, but zanChanged and commentChanged stay
                // as they are, so this alone does not make prepareResult return it.
                if (activity.article != null) {
                    activity.article.setIs_zaned(detail.getIs_zaned());
                    activity.article.setZan_count(detail.getZan_count());
                    activity.article.setComment_count(detail.getComment_count());
                }
                // The writer card needs the writer's username from this reply. If its request
                // fails, the old card stays.
                DataLoader.loadOwnerInfo(UserSession.getInstance().getUserId(), detail.getWriter_username(),
                        new DataLoader.Callback() {
                            public void onSuccess(String writerJson) {
                                try {
                                    activity.adapter.setWriter(parseWriterInfo(writerJson));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            public void onFailure(String message) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onFailure(String message) {
            Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** The first likers, for the row under the writer. */
    static class ZanListCallback implements DataLoader.Callback {
        final ComicDetailActivity activity;

        ZanListCallback(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onSuccess(String json) {
            try {
                activity.adapter.setZanList(parseZanList(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * On failure the likers already shown stay.
         */
        public void onFailure(String message) {
        }
    }

    /** One page of comments: page 1 replaces them (and scrolls to them when asked), later pages append. */
    static class CommentListCallback implements DataLoader.Callback {
        final ComicDetailActivity activity;
        final int pageIndex;
        final boolean noScroll;

        CommentListCallback(ComicDetailActivity activity, int pageIndex, boolean noScroll) {
            this.activity = activity;
            this.pageIndex = pageIndex;
            this.noScroll = noScroll;
        }

        public void onSuccess(String json) {
            // The header and footer are reset first, so they stop even when parsing fails.
            activity.refreshView.resetHeader();
            activity.refreshView.resetFooter();
            try {
                List<CommentDetailVo> comments = parseCommentList(json);
                if (pageIndex == 1) {
                    activity.adapter.setCommentList(comments);
                    activity.refreshView.setHeaderHint("更新于："
                            + activity.dateFormat.format(System.currentTimeMillis()));
                    // Only onCreate and CommentSubmitCallback pass noScroll false; refreshes and
                    // onResume pass true.
                    if (!noScroll && activity.scrollToComment && !comments.isEmpty()) {
                        activity.listView.post(new ScrollToCommentRunnable(activity));
                    }
                } else if (comments.isEmpty()) {
                    Toast.makeText(activity, "没有更多评论了", Toast.LENGTH_SHORT).show();
                } else {
                    activity.adapter.getCommentList().addAll(comments);
                    activity.adapter.notifyDataSetChanged();
                }
                // An empty page 1 still clears the list but leaves pageIndex unchanged.
                if (!comments.isEmpty()) {
                    activity.pageIndex = pageIndex;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onFailure(String message) {
            activity.refreshView.resetHeader();
            activity.refreshView.resetFooter();
            Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** The comment is posted: the count goes up and the comments are reloaded from page 1, scrolled to. */
    static class CommentSubmitCallback implements DataLoader.Callback {
        final ComicDetailActivity activity;

        CommentSubmitCallback(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onSuccess(String json) {
            enableSubmit(activity);
            markCommentChanged(activity);
            // The local count goes up at once, and the page-1 reload then brings in the new
            // comment.
            countComments(activity, 1);
            Toast.makeText(activity, "评论成功", Toast.LENGTH_SHORT).show();
            // Forced on so the reload with noScroll false jumps to the comments.
            activity.scrollToComment = true;
            requestComments(activity, resetPageIndex(activity), false);
        }

        public void onFailure(String message) {
            enableSubmit(activity);
            Toast.makeText(activity, "评论失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** The report is in. */
    static class ReportCallback implements DataLoader.Callback {
        final ComicDetailActivity activity;

        ReportCallback(ComicDetailActivity activity) {
            this.activity = activity;
        }

        public void onSuccess(String json) {
            Toast.makeText(activity, "举报成功", Toast.LENGTH_SHORT).show();
        }

        public void onFailure(String message) {
            Toast.makeText(activity, "举报失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** A comment's zan came through: its heart shows as given. */
    static class CommentActionCallback implements DataLoader.Callback {
        final ComicDetailActivity activity;
        final ImageView zanView;
        final ImageView zanedView;
        final int commentMlid;

        CommentActionCallback(ComicDetailActivity activity, ImageView zanView, ImageView zanedView, int commentMlid) {
            this.activity = activity;
            this.zanView = zanView;
            this.zanedView = zanedView;
            this.commentMlid = commentMlid;
        }

        public void onSuccess(String json) {
            zanView.setVisibility(View.GONE);
            zanedView.setVisibility(View.VISIBLE);
        }

        public void onFailure(String message) {
            Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
        }
    }
}
