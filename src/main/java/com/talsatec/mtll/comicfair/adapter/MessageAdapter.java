/*
 * Binds MyNewMsgVo messages into comic_message_item rows: the commenter, the text, the article
 * title in book quotes and the time. setMessages replaces the list and refreshes, treating null as
 * empty. A tap starts ComicDetailActivity with plain startActivity, so, unlike the article list
 * adapters, no result comes back.
 */
package com.talsatec.mtll.comicfair.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.d.a.b.f;
import com.talsatec.mtll.R;
import com.talsatec.mtll.comicfair.activity.ComicDetailActivity;
import com.talsatec.mtll.nativecode.MyNewMsgVo;

import java.util.ArrayList;
import java.util.List;

/** Comments and replies on my articles; a row opens the article at its comments. */
public class MessageAdapter extends BaseAdapter {

	private Context context;
	private List messages = new ArrayList();

	public MessageAdapter(Context context) {
		this.context = context;
	}

	public void setMessages(List messages) {
		this.messages = messages != null ? messages : new ArrayList();
		notifyDataSetChanged();
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.comic_message_item, parent, false);
		}
		final MyNewMsgVo message = (MyNewMsgVo) messages.get(position);
		String name = message.getComment_nickname();
		// A type 1 message with a reply nickname reads as the commenter 回复 the other name, the
		// same as the comment rows of ComicDetailAdapter.
		if (message.getType() == 1 && message.getReply_nickname().length() > 0) {
			name = name + " 回复 " + message.getReply_nickname();
		}
		((TextView) convertView.findViewById(R.id.comic_msg_name)).setText(name);
		((TextView) convertView.findViewById(R.id.comic_msg_content)).setText(message.getContent());
		((TextView) convertView.findViewById(R.id.comic_msg_article)).setText("《" + message.getArticle_title() + "》");
		((TextView) convertView.findViewById(R.id.comic_msg_time)).setText(message.getCreate_time());
		f.a().a(message.getComment_head_pic(), (ImageView) convertView.findViewById(R.id.comic_msg_avatar),
				ComicArticleAdapter.OPTIONS);
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the article id goes along, with no article object or position.
				Intent intent = new Intent(context, ComicDetailActivity.class);
				intent.putExtra("article_id", message.getArticle_id());
				intent.putExtra("scroll_to_comment", true);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
