/*
 * Binds a mixed raw list into comic_user_item rows. Each element's class picks the getters: FansVo
 * elements are read as fans, and anything else is cast to ZanDetailVo. Rows get no click action.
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
import com.talsatec.mtll.nativecode.FansVo;
import com.talsatec.mtll.nativecode.ZanDetailVo;

import java.util.ArrayList;
import java.util.List;

/** Comic users, who liked an article (ZanDetailVo) or a writer's fans (FansVo): avatar and nickname. */
public class ComicZanAdapter extends BaseAdapter {

	private Context context;
	private List list = new ArrayList();

	public ComicZanAdapter(Context context) {
		this.context = context;
	}

	public List getList() {
		return list;
	}

	public void setList(List zans) {
		list = zans != null ? zans : new ArrayList();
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

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.comic_user_item, parent, false);
		}
		Object item = list.get(position);
		// An element that is neither type throws on the ZanDetailVo cast. The extra line is
		// cleared because AttentionAdapter uses the same layout and fills it.
		boolean fan = item instanceof FansVo;
		((TextView) convertView.findViewById(R.id.comic_user_name))
				.setText(fan ? ((FansVo) item).getNickname() : ((ZanDetailVo) item).getNickname());
		((TextView) convertView.findViewById(R.id.comic_user_extra)).setText("");
		f.a().a(fan ? ((FansVo) item).getHead_pic() : ((ZanDetailVo) item).getHead_pic(),
				(ImageView) convertView.findViewById(R.id.comic_user_avatar), ComicArticleAdapter.OPTIONS);
		return convertView;
	}
}
