/*
 * Binds ComicArticleVo items into comic_article_item rows and wires each row's taps. setList
 * replaces the list, addList appends a page, and markFocused updates items in place before a
 * refresh. Every bind resets visibility, text and listeners, because recycled rows keep whatever
 * an earlier article left. Detail and writer taps start screens for result through the context
 * cast to Activity. The follow tap goes through follow, which either detours to login or calls
 * DataLoader.focusWriter and, on success, markFocused.
 */
package com.talsatec.mtll.comicfair.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.d.a.b.d_2;
import com.d.a.b.e_2;
import com.d.a.b.f;
import com.talsatec.mtll.R;
import com.talsatec.mtll.comicfair.activity.ComicDetailActivity;
import com.talsatec.mtll.comicfair.activity.ComicOwnerActivity;
import com.talsatec.mtll.comicfair.activity.ComicSearchResuleActicity;
import com.talsatec.mtll.main.activity.LoginActivity;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.nativecode.ComicArticleVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of comic articles: writer, title, text, cover, time, zan and comment counts. type 1 is the board, 2 a
 * writer's own page (no writer row: the page header shows the writer), 3 search results. A row opens the article
 * (request 100, with its position); the comment count opens it at the comments; the writer opens the writer's page
 * (request 103); "关注" follows the writer, through the login screen (request 13) when nobody is signed in.
 */
public class ComicArticleAdapter extends BaseAdapter {

	/**
	 * Shared by the other comic adapters in this package. The same default_avatar_shape drawable
	 * is given to a, b and c, and the d_2 result of the chain is held here.
	 */
	static final d_2 OPTIONS = new e_2().a(R.drawable.default_avatar_shape).b(R.drawable.default_avatar_shape)
			.c(R.drawable.default_avatar_shape).a().b().c();

	private Context context;
	private int type;
	private List list = new ArrayList();

	public ComicArticleAdapter(Context context, int type) {
		this.context = context;
		this.type = type;
	}

	public List getList() {
		return list;
	}

	public void setList(List articles) {
		// A null list becomes empty, so size() is never called on null.
		list = articles != null ? articles : new ArrayList();
		notifyDataSetChanged();
	}

	/**
	 * addList appends into the current list object, which may be the very list passed to setList,
	 * so the caller's list grows too. A null page adds nothing, but the list still refreshes.
	 */
	public void addList(List articles) {
		if (articles != null) {
			list.addAll(articles);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.comic_article_item, parent, false);
		}
		final ComicArticleVo article = (ComicArticleVo) list.get(position);
		View writerRow = convertView.findViewById(R.id.comic_item_writer);
		// Type 2 hides the writer row, and any other type shows it. Both branches are needed
		// because a recycled row may arrive hidden.
		writerRow.setVisibility(type == 2 ? View.GONE : View.VISIBLE);
		((TextView) convertView.findViewById(R.id.comic_item_nickname)).setText(article.getWriter_nickname());
		f.a().a(article.getWriter_head_pic(), (ImageView) convertView.findViewById(R.id.comic_item_avatar), OPTIONS);
		TextView focus = (TextView) convertView.findViewById(R.id.comic_item_focus);
		// The follow button hides both for a writer who is already followed and for the signed-in
		// user's own articles.
		boolean own = article.getWriter_username().equals(UserSession.getInstance().getUsername());
		focus.setVisibility(article.getIsfocused() == 1 || own ? View.GONE : View.VISIBLE);
		focus.setText("+关注");
		((TextView) convertView.findViewById(R.id.comic_item_title)).setText(article.getArticle_title());
		((TextView) convertView.findViewById(R.id.comic_item_content)).setText(article.getArticle_content());
		ImageView cover = (ImageView) convertView.findViewById(R.id.comic_item_cover);
		String image = article.getCover_image();
		// The cover falls back to the first image only when cover_image is null or empty. For
		// example, an empty cover with images {a, b} shows a.
		if ((image == null || image.length() == 0) && article.getImages() != null && article.getImages().length > 0) {
			image = article.getImages()[0];
		}
		// With neither a cover nor an image, the view is hidden, but the empty or null address is
		// still passed to f.a().a.
		cover.setVisibility(image == null || image.length() == 0 ? View.GONE : View.VISIBLE);
		f.a().a(image, cover, OPTIONS);
		((TextView) convertView.findViewById(R.id.comic_item_time)).setText(article.getPublish_time());
		((TextView) convertView.findViewById(R.id.comic_item_zan))
				.setText((article.getIs_zaned() == 1 ? "已赞 " : "赞 ") + article.getZan_count());
		TextView comments = (TextView) convertView.findViewById(R.id.comic_item_comment);
		comments.setText("评论 " + article.getComment_count());

		// These listeners are rebound on every bind and capture this row's position and article,
		// so a recycled row never acts for an earlier item.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openDetail(position, article, false);
			}
		});
		comments.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The true flag travels as scroll_to_comment, so the detail screen opens at the
				// comments.
				openDetail(position, article, true);
			}
		});
		writerRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request 103 is also used by AttentionAdapter and ComicDetailAdapter for the same
				// writer page.
				Intent intent = new Intent(context, ComicOwnerActivity.class);
				intent.putExtra("comic_owner_username", article.getWriter_username());
				((Activity) context).startActivityForResult(intent, 103);
			}
		});
		focus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				follow(article.getWriter_username());
			}
		});
		return convertView;
	}

	/**
	 * Passes the id, the whole article and its index in this adapter's list, with request 100, to
	 * ComicDetailActivity.
	 */
	final void openDetail(int position, ComicArticleVo article, boolean toComments) {
		Intent intent = new Intent(context, ComicDetailActivity.class);
		intent.putExtra("article_id", article.getArticle_id());
		intent.putExtra("article", article);
		intent.putExtra("position", position);
		intent.putExtra("scroll_to_comment", toComments);
		((Activity) context).startActivityForResult(intent, 100);
	}

	/** Follows the writer; without a user the login screen runs first and the screen replays the follow. */
	final void follow(final String username) {
		// Without a signed-in user nothing is sent; the login screen is started for request 13
		// instead.
		if (!UserSession.isLoggedIn()) {
			if (context instanceof ComicSearchResuleActicity) {
				((ComicSearchResuleActicity) context).pendingKeyword = username;
			}
			((Activity) context).startActivityForResult(new Intent(context, LoginActivity.class), 13);
			return;
		}
		// The network is checked only after the login branch, so a signed-out user who is offline
		// still reaches login first.
		if (DataLoader.isNetworkUnavailable(context)) {
			Toast.makeText(context, "请检测网络", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only a success changes the local items. A failure leaves them untouched and shows a
		// toast.
		DataLoader.focusWriter(UserSession.getInstance().getUserId(), username, DataLoader.ACTION_FOLLOW,
				new DataLoader.Callback() {
					public void onSuccess(String json) {
						markFocused(username);
					}

					public void onFailure(String message) {
						Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/** Marks every article of that writer as followed. */
	public void markFocused(String username) {
		// Every item by that writer is marked, not just the tapped one. For example, three
		// articles by the same writer are all updated, and one refresh then redraws them.
		for (Object item : list) {
			if (((ComicArticleVo) item).getWriter_username().equals(username)) {
				((ComicArticleVo) item).setIs_focused(1);
			}
		}
		notifyDataSetChanged();
	}
}
