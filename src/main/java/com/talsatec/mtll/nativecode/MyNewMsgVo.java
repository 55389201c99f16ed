/*
 * Adds the article's id and title, both plain Strings starting null, to the comment fields
 * inherited from CommentDetailVo; the id is kept as text, not a number.
 */
package com.talsatec.mtll.nativecode;

/** A comment on one of the user's comic articles (the messages list): the comment and its article. */
public class MyNewMsgVo extends CommentDetailVo {

	private String article_id;
	private String article_title;

	public String getArticle_id() {
		return article_id;
	}

	public void setArticle_id(String article_id) {
		this.article_id = article_id;
	}

	public String getArticle_title() {
		return article_title;
	}

	public void setArticle_title(String article_title) {
		this.article_title = article_title;
	}
}
