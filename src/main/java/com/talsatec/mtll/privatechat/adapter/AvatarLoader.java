/*
 * Static helpers only; both paths decode the avatar file only when the path is non-empty and the
 * file exists, and fall back to the default drawable otherwise.
 */
package com.talsatec.mtll.privatechat.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;

/** Avatars of the chat lists: the user's local avatar file, else the default picture. */
final class AvatarLoader {

	private AvatarLoader() {
	}

	static void show(ImageView view, UserInfo user) {
		// A null user is treated like a user without an avatar path.
		show(view, user != null ? user.getAvatarPath() : null);
	}

	static void show(ImageView view, String path) {
		Bitmap bitmap = path != null && path.length() > 0 && FileUtils.exists(path) ? BitmapUtils.decodeFile(path) : null;
		// A null result from decoding also ends in the default picture.
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageResource(R.drawable.group_member_default_avatar);
		}
	}

	/** The avatar as a bitmap (for the group picture), the default picture when there is none. */
	static Bitmap bitmap(android.content.Context context, UserInfo user) {
		String path = user != null ? user.getAvatarPath() : null;
		Bitmap bitmap = path != null && path.length() > 0 && FileUtils.exists(path) ? BitmapUtils.decodeFile(path) : null;
		// Unlike show, answers a Bitmap either way, decoding the default drawable from resources
		// when needed.
		return bitmap != null ? bitmap
				: android.graphics.BitmapFactory.decodeResource(context.getResources(), R.drawable.group_member_default_avatar);
	}
}
