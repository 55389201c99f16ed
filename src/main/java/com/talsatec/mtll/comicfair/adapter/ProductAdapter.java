/*
 * Binds ComicArticleVo items into the same comic_article_item layout as ComicArticleAdapter, but
 * read-only. No listeners are set, the follow button is always hidden, and only the mode decides
 * whether the writer row shows. setArticles swaps in a new list, with null becoming empty, and
 * refreshes. getArticles returns that list to the screen that handles row taps.
 */
package com.talsatec.mtll.comicfair.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.d.a.b.f;
import com.talsatec.mtll.R;
import com.talsatec.mtll.nativecode.ComicArticleVo;

import java.util.ArrayList;
import java.util.List;

/**
 * My articles (mode 0, "作品") or the articles I liked (mode 1, "喜欢"). The screen opens a row itself; the
 * writer row shows only for liked articles, which are other writers'.
 */
public class ProductAdapter extends BaseAdapter {

	private Context context;
	private int mode;
	private List articles = new ArrayList();

	public ProductAdapter(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	public List getArticles() {
		return articles;
	}

	public void setArticles(List articles) {
		this.articles = articles != null ? articles : new ArrayList();
		notifyDataSetChanged();
	}

	public int getCount() {
		return articles.size();
	}

	public Object getItem(int position) {
		return articles.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.comic_article_item, parent, false);
		}
		ComicArticleVo article = (ComicArticleVo) articles.get(position);
		// Mode 1 shows the writer row; 0 and any other value hide it.
		convertView.findViewById(R.id.comic_item_writer).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.comic_item_focus).setVisibility(View.GONE);
		((TextView) convertView.findViewById(R.id.comic_item_nickname)).setText(article.getWriter_nickname());
		f.a().a(article.getWriter_head_pic(), (ImageView) convertView.findViewById(R.id.comic_item_avatar),
				ComicArticleAdapter.OPTIONS);
		((TextView) convertView.findViewById(R.id.comic_item_title)).setText(article.getArticle_title());
		((TextView) convertView.findViewById(R.id.comic_item_content)).setText(article.getArticle_content());
		ImageView cover = (ImageView) convertView.findViewById(R.id.comic_item_cover);
		// The order is the reverse of ComicArticleAdapter: the first image wins over cover_image.
		// For example, images {a, b} with cover c shows a, while an empty images array falls back
		// to c.
		String image = article.getImages() != null && article.getImages().length > 0 ? article.getImages()[0]
				: article.getCover_image();
		// With neither an image nor a cover, the view is hidden.
		cover.setVisibility(image == null || image.length() == 0 ? View.GONE : View.VISIBLE);
		f.a().a(image, cover, ComicArticleAdapter.OPTIONS);
		((TextView) convertView.findViewById(R.id.comic_item_time)).setText(article.getPublish_time());
		((TextView) convertView.findViewById(R.id.comic_item_zan))
				.setText((article.getIs_zaned() == 1 ? "已赞 " : "赞 ") + article.getZan_count());
		((TextView) convertView.findViewById(R.id.comic_item_comment)).setText("评论 " + article.getComment_count());
		return convertView;
	}
}
