/*
 * Shows one writer's profile header above a pull-to-refresh list of that writer's articles; the
 * writer is named by the "comic_owner_username" extra. onCreate first fills both from DataLoader's
 * caches, then loadOwner and loadArticles(1) fetch fresh copies. Their callbacks redraw the header
 * through showOwner and replace or extend the list, and page records the last page that returned
 * articles so pull-up asks for the next one. The follow button toggles through the server, with
 * canFocus blocking repeat taps. A guest is sent to login (request 13) and the follow is replayed
 * in onActivityResult; a follow change sets changed, which finishWithResult reports as "isChange".
 */
package com.talsatec.mtll.comicfair.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.d.a.b.d_2;
import com.d.a.b.e_2;
import com.d.a.b.f;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.comicfair.adapter.ComicArticleAdapter;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.activity.LoginActivity;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.nativecode.ComicArticleOwnerVo;
import com.talsatec.mtll.nativecode.ComicArticleVo;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "SdCardPath", "HandlerLeak" })
public class ComicOwnerActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private String writerUsername = "";

	public LoadingDialog progressDialog;
	PullToRefreshView refreshView;
	TextView nicknameView;
	TextView signatureView;
	TextView popularityView;
	TextView fansView;
	TextView focusButton;
	ImageView avatarView;

	private LinearLayout popularityLayout;
	private LinearLayout fansLayout;
	private View headerView;

	ComicArticleAdapter adapter;
	ListView listView;
	ComicArticleOwnerVo owner;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	// Last page number that returned at least one article; ArticlesCallback advances it and both
	// refresh paths reset it to 1.
	int page = 1;
	private List articles = new ArrayList();

	// Login state seen at onCreate or at the last onResume reload; a difference in onResume means
	// the user logged in or out meanwhile.
	boolean wasLoggedIn = false;
	// Set once a follow toggle or the replayed follow succeeds; finishWithResult then adds the
	// "isChange" extra.
	boolean changed = false;
	// False while a follow toggle waits for its callback, so extra taps do nothing. Each path of
	// the tap that doesn't send a request, and both FollowCallback outcomes, set it back to true.
	boolean canFocus = true;
	// Writer to follow once the login screen returns. It is set when a guest taps follow and
	// cleared by FocusCallback whether or not the follow succeeds.
	public String pendingUsername = "";

	// The back key, BackListener and both left buttons end here. The launching intent itself is
	// returned with "isChange" true when a follow changed; otherwise the result is a bare
	// RESULT_OK.
	final void finishWithResult() {
		if (changed == true) {
			Intent intent = getIntent();
			intent.putExtra("isChange", true);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}

	@SuppressWarnings("rawtypes")
	static List parseArticles(String json) throws JSONException {
		List articles = new ArrayList();
		JSONObject jsonObject = new JSONObject(json);
		JSONArray comments = jsonObject.getJSONArray("listData");
		for (int i = 0; i < comments.length(); i++) {
			ComicArticleVo vo = new ComicArticleVo();
			vo.setArticle_id((String) (comments.getJSONObject(i).optString(
					"article_id", "")));
			vo.setWriter_username((String) (comments.getJSONObject(i).optString(
					"writer_username", "")));
			vo.setArticle_title((String) (comments.getJSONObject(i).optString(
					"article_title", "")));
			vo.setArticle_content((String) (comments.getJSONObject(i).optString(
					"article_content", "")));
			vo.setPublish_time((String) (comments.getJSONObject(i).optString(
					"publish_time", "")));
			vo.setWriter_mlid((int) (comments.getJSONObject(i).optInt(
					"writer_mlid", 0)));
			vo.setWriter_nickname((String) (comments.getJSONObject(i).optString(
					"writer_nickname", "").replace("\n", "")));
			vo.setWriter_head_pic((String) (comments.getJSONObject(i).optString(
					"writer_head_pic", "")));
			vo.setWriter_popularity_count((int) (comments.getJSONObject(i)
					.optInt("writer_popularity_count", 0)));
			vo.setWriter_fans_count((int) (comments.getJSONObject(i).optInt(
					"writer_fans_count", 0)));
			vo.setIs_recommend((int) (comments.getJSONObject(i).optInt(
					"is_recommend", 0)));
			vo.setComment_count((int) (comments.getJSONObject(i).optInt(
					"comment_count", 0)));
			vo.setZan_count((int) (comments.getJSONObject(i).optInt(
					"zan_count", 0)));
			vo.setIs_zaned((int) (comments.getJSONObject(i).optInt("is_zaned",
					0)));
			vo.setIs_focused((int) (comments.getJSONObject(i).optInt(
					"is_focused", 0)));
			vo.setCover_image(comments.getJSONObject(i).optString("cover_image",
					""));
			// A missing "images" array becomes an empty one, so setImages always receives an
			// array. Each entry is stored via toString, so ["a.jpg", 7] becomes {"a.jpg", "7"}.
			JSONArray images_array = comments.getJSONObject(i).optJSONArray(
					"images");
			if (images_array == null) {
				images_array = new JSONArray();
			}
			String[] images = new String[images_array.length()];
			for (int k = 0; k < images_array.length(); k++) {
				Object image = images_array.get(k);
				images[k] = image.toString();
			}
			vo.setImages(images);
			articles.add(vo);
		}
		return articles;
	}

	@SuppressWarnings("rawtypes")
	static ComicArticleOwnerVo parseOwner(String json)
			throws JSONException {
		JSONObject data = new JSONObject(json);
		// optJSONObject returns null when "data" is missing or not an object, and the next read
		// then throws. Both callers catch Exception, so the header stays as it was.
		JSONObject owner = data.optJSONObject("data");
		ComicArticleOwnerVo vo = new ComicArticleOwnerVo();
		vo.setWriter_username((String) (owner.optString("writer_username", "")));
		vo.setWriter_mlid((int) (owner.optInt("writer_mlid", 0)));
		vo.setPopularity_count((int) (owner.optInt("popularity_count", 0)));
		vo.setFans_count((int) (owner.optInt("fans_count", 0)));
		// is_focused stays a string defaulting to "0"; the screen treats "0" as not followed and
		// any other value as followed.
		vo.setIs_focused((String) (owner.optString("is_focused", "0")));
		vo.setClick_count((int) (owner.optInt("click_count", 0)));
		vo.setNickname((String) (owner.optString("nickname", "").replace("\n",
				"")));
		vo.setHead_pic((String) (owner.optString("head_pic", "")));
		vo.setSignature((String) (owner.optString("signature", "")));
		return vo;
	}

	// OwnerInfoCallback passes the parsed answer to showOwner, or shows a toast on failure.
	private void loadOwner() {
		DataLoader.loadOwnerInfo(UserSession.getInstance().getUserId(),
				writerUsername, new OwnerInfoCallback(this));
	}


	// method is the page number requested and is handed to ArticlesCallback, which treats 1 as
	// replace and anything else as append. Without a network, the header and footer are reset at
	// once so the pull indicators stop instead of waiting for a callback.
	private void loadArticles(int method) {
		if (DataLoader.isNetworkUnavailable(this)) {
			Toast.makeText(this, "请检测网络", Toast.LENGTH_SHORT).show();
			refreshView.resetHeader();
			refreshView.resetFooter();
		} else {
			DataLoader.loadWriterArticles(UserSession.getInstance().getUserId(),
					writerUsername, method, new ArticlesCallback(this, method));
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.focus:
			// A null owner means no profile has loaded yet, and the toggle needs the owner's
			// current is_focused to send.
			if (owner != null && canFocus) {
				canFocus = false;
				if (UserSession.isLoggedIn()) {
					// This check runs after canFocus was cleared, so it restores the flag itself
					// before breaking out of the switch.
					if (DataLoader.isNetworkUnavailable(this)) {
						canFocus = true;
						Toast.makeText(this, "请检测网络", Toast.LENGTH_SHORT).show();
						break;
					}
					// The application-wide flag is raised before the request, so it stays set even
					// if the toggle later fails.
					MTApplication.focusChanged = true;
					DataLoader.toggleFocus(UserSession.getInstance()
							.getUserId(), writerUsername,
							owner.getIs_focused(), new FollowCallback(this));
				} else {
					// A guest can't follow directly. The writer is remembered in pendingUsername
					// and login opens with request 13, which onActivityResult matches. canFocus is
					// released at once because no follow request is pending.
					Intent loginIntent = new Intent();
					loginIntent.setClass(this, LoginActivity.class);
					pendingUsername = writerUsername;
					startActivityForResult(loginIntent, 13);
					canFocus = true;
				}
			}
			break;
		case R.id.title_left_button:
			finishWithResult();
			break;
		case R.id.fansButton:
			// The fans screen gets the owner object, which is still null if no profile has loaded.
			intent.setClass(this, ComicFansActivity.class);
			intent.putExtra("user_detail", owner);
			startActivity(intent);
			EventTracker.onEvent(this, "comicfair_witter_fans");
			break;
		case R.id.button_left:
			finishWithResult();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comic_owner);
		// The header is inflated on its own and its views are looked up on headerView, because it
		// lives inside the list rather than in the activity layout.
		headerView = LayoutInflater.from(this).inflate(
				R.layout.comic_owner_header, null);
		progressDialog = new LoadingDialog(this);

		writerUsername = getIntent().getStringExtra("comic_owner_username");
		// Recorded so onResume can tell whether login state changed while this screen was covered.
		wasLoggedIn = UserSession.isLoggedIn();

		ActivityStack.add(this);

		refreshView = (PullToRefreshView) findViewById(R.id.expert_pull_refresh_view);
		refreshView.resetHeader();
		refreshView.setHeaderHint("更新于："
				+ dateFormat.format(Long.valueOf(System.currentTimeMillis())));
		listView = (ListView) findViewById(R.id.article_list);

		nicknameView = (TextView) headerView.findViewById(R.id.nickname);
		signatureView = (TextView) headerView.findViewById(R.id.signature);
		popularityView = (TextView) headerView.findViewById(R.id.popularity);
		fansView = (TextView) headerView.findViewById(R.id.fans);

		focusButton = (TextView) headerView.findViewById(R.id.focus);
		avatarView = (ImageView) headerView.findViewById(R.id.avatar);
		rightButton.setVisibility(View.INVISIBLE);

		popularityLayout = (LinearLayout) headerView
				.findViewById(R.id.popularityButton);
		fansLayout = (LinearLayout) headerView.findViewById(R.id.fansButton);

		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(headerView);
		adapter = new ComicArticleAdapter(this, 2);
		listView.setAdapter(adapter);

		focusButton.setOnClickListener(this);
		fansLayout.setOnClickListener(this);
		backButton.setOnClickListener(new BackListener(this));

		refreshView
				.setRefreshListener(new RefreshDownListener(this));
		refreshView.setLoadListener(
				new RefreshUpListener(this));
		// The follow button is hidden when the writer is the logged-in user.
		if (UserSession.getInstance() != null
				&& UserSession.getInstance().getUsername() != null
				&& UserSession.getInstance().getUsername().equals(writerUsername)) {
			focusButton.setVisibility(View.GONE);
		}

		// 显示数据
		try {
			// If reading or parsing the cached profile throws, the rest of this block is skipped,
			// so the cached articles aren't shown either.
			owner = parseOwner(DataLoader.getCachedWriterInfo(writerUsername));
			nicknameView.setText(owner.getNickname());
			titleText.setText(owner.getNickname());
			signatureView.setText(owner.getSignature());
			popularityView.setText(String.valueOf(owner.getPopularity_count()));
			fansView.setText(String.valueOf(owner.getFans_count()));
			// Unlike showOwner, this path sets only the icon and leaves the button text as the
			// layout has it.
			String is_focused = owner.getIs_focused();
			if (is_focused.equals("0")) {
				Drawable nav_up = getResources().getDrawable(
						R.drawable.focus_button);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
						nav_up.getMinimumHeight());
				focusButton.setCompoundDrawables(null, null, nav_up, null);
			} else {
				Drawable nav_up = getResources().getDrawable(
						R.drawable.unfocus_button_shape);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
						nav_up.getMinimumHeight());
				focusButton.setCompoundDrawables(null, null, nav_up, null);
			}

			d_2 options = new e_2()
					.a(R.drawable.default_avatar_shape)
					.b(R.drawable.default_avatar_shape)
					.c(R.drawable.default_avatar_shape).a().b().c();
			String image = owner.getHead_pic();
			// Only head pictures under this URL prefix get the suffix appended; all other URLs
			// pass through unchanged.
			if (owner.getHead_pic().startsWith("http://images.example")) {
				image = image + "@!150-short-first";
			}
			f.a().a(image, avatarView, options);

			UserSession.getInstance().getUserId();
			List articles = parseArticles(DataLoader.getArticleCache(writerUsername));
			adapter.setList(articles);
		} catch (Exception e) {
		}

		// 获取最新数据
		loadOwner();
		// The fresh requests go out whether or not the cache was usable.
		loadArticles(1);
		progressDialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dot) {
		super.onActivityResult(requestCode, resultCode, dot);
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				if (dot != null) {
					// Request 100 carries a list position and a replacement article, which
					// overwrites that entry in place. A missing "position" extra gives -1 and
					// leaves the list alone.
					int position = dot.getIntExtra("position", -1);
					ComicArticleVo article = (ComicArticleVo) dot
							.getSerializableExtra("article");
					if (position != -1) {
						adapter.getList().set(position, article);
						adapter.notifyDataSetChanged();
					}
				}
			}
			// Request 13 is the login started by the follow button, and a non-empty
			// pendingUsername means that tap is still unanswered, so the follow is sent now.
			// Without a network only a toast appears and pendingUsername stays set.
			if (requestCode == 13) {
				if (!TextUtils.isEmpty(pendingUsername)) {
					if (DataLoader.isNetworkUnavailable(this)) {
						Toast.makeText(this, "请检测网络", Toast.LENGTH_SHORT).show();
					} else {
						MTApplication.focusChanged = true;
						DataLoader.focusWriter(UserSession.getInstance()
								.getUserId(), pendingUsername, 2,
								new FocusCallback(this));
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Android delivers onActivityResult before onResume, so after a login both the replayed
		// follow and this full reload are sent. page returns to 1 because the list is rebuilt from
		// the first page.
		if (wasLoggedIn != UserSession.isLoggedIn()) {
			wasLoggedIn = UserSession.isLoggedIn();
			page = 1;
			loadOwner();
			loadArticles(1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the result and then still passes the key to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The title's back button. */
	static class BackListener implements View.OnClickListener {
		final ComicOwnerActivity activity;

		BackListener(ComicOwnerActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finishWithResult();
		}
	}

	/** Pull down: the writer and page 1 of the articles again. */
	static class RefreshDownListener implements PullToRefreshView.BackClickListener {
		final ComicOwnerActivity activity;

		RefreshDownListener(ComicOwnerActivity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			// page is reset before the requests, so a later pull-up continues with page 2.
			activity.page = 1;
			activity.loadOwner();
			activity.loadArticles(1);
		}
	}

	/** Pull up: the next page of articles. */
	static class RefreshUpListener implements PullToRefreshView.InitTask {
		final ComicOwnerActivity activity;

		RefreshUpListener(ComicOwnerActivity activity) {
			this.activity = activity;
		}

		public void onLoad() {
			// page only moves when a page has articles, so an empty page is asked for again. After
			// page 2, pull-up requests 3; an empty answer keeps page at 2, and the next pull
			// requests 3 again.
			activity.loadArticles(activity.page + 1);
		}
	}

	/** Shows the writer in the header: names, counts, avatar and the follow state. */
	static void showOwner(ComicOwnerActivity activity, ComicArticleOwnerVo owner) {
		// The owner is stored first, so the follow button and FollowCallback work on the object
		// just shown.
		activity.owner = owner;
		activity.nicknameView.setText(owner.getNickname());
		activity.titleText.setText(owner.getNickname());
		activity.signatureView.setText(owner.getSignature());
		activity.popularityView.setText(String.valueOf(owner.getPopularity_count()));
		activity.fansView.setText(String.valueOf(owner.getFans_count()));
		// Any value but "0" counts as following. For example, "1" shows the followed text with the
		// unfocus shape, while "0" shows the plain text with the focus icon.
		boolean following = !"0".equals(owner.getIs_focused());
		activity.focusButton.setText(following ? "已关注" : "关注");
		Drawable icon = activity.getResources().getDrawable(following ? R.drawable.unfocus_button_shape
				: R.drawable.focus_button);
		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
		activity.focusButton.setCompoundDrawables(null, null, icon, null);
		d_2 options = new e_2().a(R.drawable.default_avatar_shape).b(R.drawable.default_avatar_shape)
				.c(R.drawable.default_avatar_shape).a().b().c();
		String image = owner.getHead_pic();
		if (image.startsWith("http://images.example")) {
			image = image + "@!150-short-first";
		}
		f.a().a(image, activity.avatarView, options);
	}

	/** The writer's details from the server. */
	static class OwnerInfoCallback implements DataLoader.Callback {
		final ComicOwnerActivity activity;

		OwnerInfoCallback(ComicOwnerActivity activity) {
			this.activity = activity;
		}

		public void onSuccess(String json) {
			try {
				showOwner(activity, parseOwner(json));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onFailure(String message) {
			Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	/** One page of the writer's articles: page 1 replaces the list, later pages are appended. */
	static class ArticlesCallback implements DataLoader.Callback {
		final ComicOwnerActivity activity;
		final int method;

		ArticlesCallback(ComicOwnerActivity activity, int method) {
			this.activity = activity;
			this.method = method;
		}

		public void onSuccess(String json) {
			// Indicators reset first, so they stop even when parsing throws.
			activity.refreshView.resetHeader();
			activity.refreshView.resetFooter();
			try {
				List articles = parseArticles(json);
				// Page 1 replaces the list and refreshes the header's update time. For a later
				// page, an empty answer only shows a toast, and a non-empty one is appended.
				if (method == 1) {
					activity.adapter.setList(articles);
					activity.refreshView.setHeaderHint("更新于："
							+ activity.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
				} else if (articles.isEmpty()) {
					Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
				} else {
					activity.adapter.addList(articles);
				}
				// An empty page 1 still clears the list but leaves page unchanged.
				if (!articles.isEmpty()) {
					activity.page = method;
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

	/** The follow button's toggle came through: the header shows the new state and fan count. */
	static class FollowCallback implements DataLoader.Callback {
		final ComicOwnerActivity activity;

		FollowCallback(ComicOwnerActivity activity) {
			this.activity = activity;
		}

		public void onSuccess(String json) {
			// The reply body isn't read; the new state comes from flipping the local owner.
			activity.canFocus = true;
			activity.changed = true;
			ComicArticleOwnerVo owner = activity.owner;
			boolean following = !"0".equals(owner.getIs_focused());
			owner.setIs_focused(following ? "0" : "1");
			// The fan count moves by one but never below zero. Not following with 10 fans becomes
			// "1" and 11; following with 0 fans becomes "0" and stays 0.
			owner.setFans_count(Math.max(0, owner.getFans_count() + (following ? -1 : 1)));
			showOwner(activity, owner);
		}

		public void onFailure(String message) {
			activity.canFocus = true;
			Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
		}
	}

	/** The follow replayed after the login: the writer is reloaded to show it. */
	static class FocusCallback implements DataLoader.Callback {
		final ComicOwnerActivity activity;

		FocusCallback(ComicOwnerActivity activity) {
			this.activity = activity;
		}

		public void onSuccess(String json) {
			// pendingUsername is cleared on both outcomes, so a later login does not send the
			// follow again.
			activity.pendingUsername = "";
			activity.changed = true;
			// Instead of flipping locally as FollowCallback does, the whole profile is fetched
			// again to show the new state.
			activity.loadOwner();
		}

		public void onFailure(String message) {
			activity.pendingUsername = "";
			Toast.makeText(activity, "关注失败", Toast.LENGTH_SHORT).show();
		}
	}
}
