/*
 * Draws each nearby user straight from its JSONObject with opt reads, so missing fields fall back
 * to defaults instead of throwing. Photos go through the shared ImageLoader, initialised with
 * defaults only if it was not set up yet. Each row gets a new click listener bound to its own
 * user.
 */
package com.talsatec.mtll.main.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsatec.mtll.R;
import com.talsatec.mtll.nearman.activity.FriendInformatioActivity;

import org.json.JSONObject;

import java.util.List;

/**
 * Rows of the nearby-people tab. Each item is a user of the nearby search ({"uid","nn","g","age",
 * "signature","avatar","distance",...}); a tap opens that user's profile.
 */
public class NearManAdapter extends BaseAdapter {

	private final Context context;
	private final List items;
	private final LayoutInflater inflater;

	public NearManAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** "850m" under a kilometre, else "1.2km". */
	static String formatDistance(double metres) {
		return metres < 1000 ? Math.round(metres) + "m" : String.format("%.1fkm", metres / 1000);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.nearman_list_item, parent, false);
		}
		final JSONObject user = (JSONObject) items.get(position);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.nearman_avatar);
		String avatarUrl = user.optString("avatar", "");
		// The default photo is set first, so a recycled row does not keep the previous user's
		// picture.
		avatar.setImageResource(R.drawable.social_default_avatar);
		if (avatarUrl.length() > 0) {
			ImageLoader.getInstance().displayImage(avatarUrl, avatar);
		}
		((TextView) convertView.findViewById(R.id.nearman_name)).setText(user.optString("nn", user.optString("uid")));
		// The name above falls back to "uid" when "nn" is absent. Gender 1 adds ♂ and 2 adds ♀,
		// anything else adds nothing, and the age appears only when above 0. For example, g=2 with
		// age 25 gives "♀ 25", while g=0 with no age gives an empty label.
		int gender = user.optInt("g", 0);
		String age = user.optInt("age", 0) > 0 ? String.valueOf(user.optInt("age")) : "";
		((TextView) convertView.findViewById(R.id.nearman_gender_age)).setText((gender == 1 ? "♂ " : gender == 2 ? "♀ " : "") + age);
		((TextView) convertView.findViewById(R.id.nearman_distance)).setText(formatDistance(user.optDouble("distance", 0)));
		((TextView) convertView.findViewById(R.id.nearman_signature)).setText(user.optString("signature", ""));
		// The listener is set again on every call, so a recycled view opens the user now in this
		// row, not the one it was first made for.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, FriendInformatioActivity.class);
				intent.putExtra("userid", user.optString("uid"));
				intent.putExtra("from", "nearman");
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
