/*
 * Keeps a list of platform names that feeds an inline adapter for the grid. addPlatform appends
 * and refreshes, so targets show in the order added, and a name added twice shows twice. A grid
 * tap closes the sheet first, then passes the name at that position to the listener, which may be
 * unset. The cancel button only closes the sheet.
 */
package com.talsatec.mtll.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.talsatec.mtll.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet listing the share targets a screen added (ShareSDK platform names, plus "Download"
 * for saving and "Other" for the system's share). A pick closes the sheet and tells the listener
 * the name.
 */
public class ShareDialog extends Dialog {
	private final List<String> platforms = new ArrayList<String>();
	private ShareListener shareListener;
	private final BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return platforms.size();
		}

		public Object getItem(int position) {
			return platforms.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused as they are; only their text changes.
			TextView item = (TextView) (convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.widgets_share_item, parent, false));
			item.setText(labelOf(platforms.get(position)));
			return item;
		}
	};

	public ShareDialog(Context context) {
		super(context, R.style.widgets_bottom_dialog);
		setContentView(R.layout.widgets_share_dialog);
		// Bottom gravity plus full width makes the dialog a strip along the bottom of the screen.
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		setCanceledOnTouchOutside(true);
		GridView grid = (GridView) findViewById(R.id.widgets_share_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (shareListener != null) {
					shareListener.onShare(platforms.get(position));
				}
			}
		});
		findViewById(R.id.widgets_share_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void addPlatform(String platform) {
		platforms.add(platform);
		// Notifying refreshes the grid even if the sheet is already showing.
		adapter.notifyDataSetChanged();
	}

	public void setShareListener(ShareListener listener) {
		shareListener = listener;
	}

	/**
	 * Does a linear lookup of a display label by platform name; a name with no entry is returned
	 * unchanged.
	 */
	static String labelOf(String platform) {
		String[][] labels = { { "Wechat", "微信好友" }, { "WechatMoments", "朋友圈" }, { "WechatFavorite", "微信收藏" },
				{ "QQ", "QQ好友" }, { "QZone", "QQ空间" }, { "SinaWeibo", "新浪微博" }, { "Baihe", "百合网" },
				{ "Sogou", "搜狗" }, { "Download", "保存到本地" }, { "Other", "更多" } };
		for (String[] label : labels) {
			if (label[0].equals(platform)) {
				return label[1];
			}
		}
		return platform;
	}
}
