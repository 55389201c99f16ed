/*
 * Lays out one article page as a list: three fixed rows followed by the comments. getItemViewType
 * gives 0, 1 and 2 for the fixed rows and 3 for every comment, so each kind recycles only into its
 * own layout. The screen feeds the adapter piece by piece through setArticle, setWriter,
 * setArticleDetail, setZanList and setCommentList, each of which refreshes, and any piece may
 * still be null while the others arrive. Binding prefers the server data (detail, writer) and
 * falls back to the article that was passed in.
 */
package com.talsatec.mtll.comicfair.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.d.a.b.f;
import com.talsatec.mtll.R;
import com.talsatec.mtll.comicfair.activity.ComicDetailActivity;
import com.talsatec.mtll.comicfair.activity.ComicOwnerActivity;
import com.talsatec.mtll.comicfair.activity.ComicZanActivity;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.nativecode.ArticleDetailVo;
import com.talsatec.mtll.nativecode.ComicArticleOwnerVo;
import com.talsatec.mtll.nativecode.ComicArticleVo;
import com.talsatec.mtll.nativecode.CommentDetailVo;
import com.talsatec.mtll.nativecode.ZanDetailVo;

import java.util.ArrayList;
import java.util.List;

/**
 * The article page as list rows: 0 the article (title, time, images, text, like and comment counts), 1 the writer
 * card with the follow button, 2 the row of users who liked it, then one row per comment. Taps go back to
 * ComicDetailActivity: like/unlike, follow, reply to a comment, zan a comment, and a long press deletes one's own
 * comment or reports another's.
 */
public class ComicDetailAdapter extends BaseAdapter {

	/**
	 * This is the number of fixed rows ahead of the comments. Positions below it carry no item,
	 * and comment i sits at position i + 3.
	 */
	private static final int ROWS_BEFORE_COMMENTS = 3;

	private Context context;
	private ComicDetailActivity activity;
	/** Whether the opener passed the article: its counts and writer show until the server's arrive. */
	private boolean fromArticle;
	private ComicArticleVo article;
	private ComicArticleOwnerVo writer;
	private ArticleDetailVo detail;
	private List zanList = new ArrayList();
	private List commentList = new ArrayList();

	public ComicDetailAdapter(Context context, boolean fromArticle) {
		this.context = context;
		// The cast fails at construction unless the context is a ComicDetailActivity, and every
		// tap handler below calls into it.
		this.activity = (ComicDetailActivity) context;
		this.fromArticle = fromArticle;
	}

	public void setArticle(ComicArticleVo article) {
		this.article = article;
		notifyDataSetChanged();
	}

	public ComicArticleOwnerVo getWriter() {
		return writer;
	}

	public void setWriter(ComicArticleOwnerVo writer) {
		this.writer = writer;
		notifyDataSetChanged();
	}

	public ArticleDetailVo getArticleDetail() {
		return detail;
	}

	public void setArticleDetail(ArticleDetailVo detail) {
		this.detail = detail;
		notifyDataSetChanged();
	}

	public void setZanList(List zans) {
		zanList = zans != null ? zans : new ArrayList();
		notifyDataSetChanged();
	}

	public List getCommentList() {
		return commentList;
	}

	public void setCommentList(List comments) {
		commentList = comments != null ? comments : new ArrayList();
		notifyDataSetChanged();
	}

	public int getCount() {
		// An empty comment list still gives three rows, so the article, writer and likes rows
		// always show.
		return ROWS_BEFORE_COMMENTS + commentList.size();
	}

	public Object getItem(int position) {
		// Fixed rows return null. For example, position 5 returns comment 2.
		return position < ROWS_BEFORE_COMMENTS ? null : commentList.get(position - ROWS_BEFORE_COMMENTS);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		// There are four kinds: the three fixed rows plus the comment rows, matching
		// getItemViewType.
		return 4;
	}

	public int getItemViewType(int position) {
		// min caps every comment at type 3: position 0 gives 0, position 2 gives 2, and position 7
		// gives 3.
		return Math.min(position, ROWS_BEFORE_COMMENTS);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		switch (getItemViewType(position)) {
		case 0:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.comic_detail_article, parent, false);
			}
			bindArticle(convertView);
			return convertView;
		case 1:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.comic_owner_header, parent, false);
			}
			bindWriter(convertView);
			return convertView;
		case 2:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.comic_detail_zans, parent, false);
			}
			bindZans(convertView);
			return convertView;
		default:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.comic_detail_comment, parent, false);
			}
			// The position is turned back into a comment index. For example, position 4 binds
			// comment 1.
			bindComment(convertView, position - ROWS_BEFORE_COMMENTS);
			return convertView;
		}
	}

	private void bindArticle(View view) {
		// These defaults apply while neither detail nor article is set: empty text, no images and
		// zero counts.
		String title = "";
		String time = "";
		String content = "";
		String[] images = new String[0];
		int zaned = 0;
		int zans = 0;
		int comments = 0;
		// The server detail wins over the passed article whenever both exist.
		if (detail != null) {
			title = detail.getArticle_title();
			time = detail.getPublish_time();
			content = detail.getArticle_content();
			images = detail.getImages();
			zaned = detail.getIs_zaned();
			zans = detail.getZan_count();
			comments = detail.getComment_count();
		} else if (article != null) {
			title = article.getArticle_title();
			time = article.getPublish_time();
			content = article.getArticle_content();
			images = article.getImages();
			zaned = article.getIs_zaned();
			zans = article.getZan_count();
			comments = article.getComment_count();
		}
		((TextView) view.findViewById(R.id.comic_detail_title)).setText(title);
		((TextView) view.findViewById(R.id.comic_detail_time)).setText(time);
		((TextView) view.findViewById(R.id.comic_detail_content)).setText(content);
		LinearLayout imageList = (LinearLayout) view.findViewById(R.id.comic_detail_images);
		// Images are rebuilt only when a different array object arrives. The tag comparison is by
		// reference, so a refresh that keeps the same array, such as after a count change, skips
		// the rebuild.
		if (imageList.getTag() != images) {
			imageList.setTag(images);
			imageList.removeAllViews();
			// A null images array adds no views.
			for (int i = 0; images != null && i < images.length; i++) {
				ImageView image = new ImageView(context);
				image.setAdjustViewBounds(true);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// -1 and -2 are the layout's match-parent width and wrap-content height.
				imageList.addView(image, new LinearLayout.LayoutParams(-1, -2));
				f.a().a(images[i], image, ComicArticleAdapter.OPTIONS);
			}
		}
		TextView zan = (TextView) view.findViewById(R.id.comic_detail_zan);
		zan.setText((zaned == 1 ? "已赞 " : "赞 ") + zans);
		// The like state is copied into a final local, so the listener sends the action for the
		// state shown when this row was bound.
		final int liked = zaned;
		zan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Action 2 likes, 1 takes the like back.
				activity.sendArticleAction(liked == 1 ? 1 : 2);
			}
		});
		((TextView) view.findViewById(R.id.comic_detail_comments)).setText("评论 " + comments);
	}

	private void bindWriter(View view) {
		// Name and avatar come from the server writer first, then from the article only when the
		// opener passed one, and otherwise are empty.
		String nickname = writer != null ? writer.getNickname() : fromArticle && article != null ? article
				.getWriter_nickname() : "";
		String avatar = writer != null ? writer.getHead_pic() : fromArticle && article != null ? article
				.getWriter_head_pic() : "";
		((TextView) view.findViewById(R.id.nickname)).setText(nickname);
		((TextView) view.findViewById(R.id.signature)).setText(writer != null ? writer.getSignature() : "");
		((TextView) view.findViewById(R.id.popularity)).setText(String.valueOf(writer != null ? writer
				.getPopularity_count() : article != null ? article.getWriter_popularity_count() : 0));
		((TextView) view.findViewById(R.id.fans)).setText(String.valueOf(writer != null ? writer.getFans_count()
				: article != null ? article.getWriter_fans_count() : 0));
		f.a().a(avatar, (ImageView) view.findViewById(R.id.avatar), ComicArticleAdapter.OPTIONS);
		TextView focus = (TextView) view.findViewById(R.id.focus);
		// own needs the server writer. Until that arrives the follow button stays hidden, as it
		// does on the signed-in user's own article.
		boolean own = writer != null && writer.getWriter_username().equals(UserSession.getInstance().getUsername());
		focus.setVisibility(writer == null || own ? View.GONE : View.VISIBLE);
		// The writer's is_focused is compared as the string "1", unlike the int flags of articles.
		focus.setText(writer != null && "1".equals(writer.getIs_focused()) ? "已关注" : "+关注");
		focus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.changeFocus();
			}
		});
		// A tap before the writer has loaded does nothing.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (writer != null) {
					Intent intent = new Intent(context, ComicOwnerActivity.class);
					intent.putExtra("comic_owner_username", writer.getWriter_username());
					((Activity) context).startActivityForResult(intent, 103);
				}
			}
		});
	}

	private void bindZans(View view) {
		LinearLayout avatars = (LinearLayout) view.findViewById(R.id.comic_detail_zan_avatars);
		// The avatars are cleared on every bind because a recycled row keeps its old ones.
		avatars.removeAllViews();
		// Avatars are 32 dp square. At density 2.0 that is 64 px, with a right margin of 16 px.
		int size = (int) (32 * context.getResources().getDisplayMetrics().density);
		// At most six avatars show, however many entries the list holds.
		for (int i = 0; i < zanList.size() && i < 6; i++) {
			ImageView avatar = new ImageView(context);
			avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.rightMargin = size / 4;
			avatars.addView(avatar, params);
			f.a().a(((ZanDetailVo) zanList.get(i)).getHead_pic(), avatar, ComicArticleAdapter.OPTIONS);
		}
		// Without detail, the count is the size of the loaded list.
		int zans = detail != null ? detail.getZan_count() : zanList.size();
		((TextView) view.findViewById(R.id.comic_detail_zan_count)).setText(zans + "人喜欢 >");
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, ComicZanActivity.class);
				// An empty id is passed when neither detail nor article has loaded.
				intent.putExtra("article_id", detail != null ? detail.getArticle_id() : article != null ? article
						.getArticle_id() : "");
				context.startActivity(intent);
			}
		});
	}

	private void bindComment(View view, final int index) {
		final CommentDetailVo comment = (CommentDetailVo) commentList.get(index);
		String name = comment.getComment_nickname();
		// A type 1 comment with a reply nickname reads as the commenter 回复 the other name. For
		// example, A replying to B shows "A 回复 B".
		if (comment.getType() == 1 && comment.getReply_nickname().length() > 0) {
			name = name + " 回复 " + comment.getReply_nickname();
		}
		((TextView) view.findViewById(R.id.comic_comment_name)).setText(name);
		((TextView) view.findViewById(R.id.comic_comment_content)).setText(comment.getContent());
		((TextView) view.findViewById(R.id.comic_comment_time)).setText(comment.getCreate_time());
		f.a().a(comment.getComment_head_pic(), (ImageView) view.findViewById(R.id.comic_comment_avatar),
				ComicArticleAdapter.OPTIONS);
		final ImageView zan = (ImageView) view.findViewById(R.id.comic_comment_zan);
		final ImageView zaned = (ImageView) view.findViewById(R.id.comic_comment_zan_done);
		// Every bind shows the plain like icon and hides the done one, since a recycled row may
		// still show another comment's like. The activity receives both views so it can switch
		// them.
		zan.setVisibility(View.VISIBLE);
		zaned.setVisibility(View.GONE);
		zan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.sendCommentAction(comment.getComment_id(), comment.getComment_mlid(), zan, zaned);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.setReplyTarget(comment, true);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// The server names a user it knows only by id after that id.
				if (UserSession.isLoggedIn()
						&& comment.getComment_nickname().equals(UserSession.getInstance().getUserId())) {
					// Delete receives the index in the comment list, not the list position.
					activity.showDeleteDialog(comment.getComment_nickname(), index);
				} else {
					new AlertDialog.Builder(context).setMessage("举报这条评论？")
							.setNegativeButton("取消", null)
							.setPositiveButton("举报", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									activity.reportComment(comment.getComment_nickname(),
											String.valueOf(comment.getComment_mlid()), comment.getContent());
								}
							}).show();
				}
				// Returning true consumes the long press, so the click listener that sets a reply
				// target does not also fire.
				return true;
			}
		});
	}
}
