/*
 * The constructor builds the pop-up, wires the three buttons to onClick and shows it at once, so
 * creating the object is all a caller does. The choice comes back to the activity's
 * onActivityResult with REQUEST_CAMERA or REQUEST_ALBUM. For the camera, the image is read from
 * cameraPath, which the caller keeps.
 */
package com.talsatec.mtll.main.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.talsatec.mtll.R;

import java.io.File;

/**
 * Bottom pop-up, shown at once over the anchor's window: "拍照" starts the camera writing to
 * cameraPath (answered with request code 1), "从相册选择" opens the image picker (request code 2),
 * "取消" closes it.
 */
public class PhotoSourcePopup extends PopupWindow implements View.OnClickListener {
	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_ALBUM = 2;

	private final Activity activity;
	private final String cameraPath;

	public PhotoSourcePopup(Activity activity, View anchor, String cameraPath) {
		super(LayoutInflater.from(activity).inflate(R.layout.widgets_photo_source, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		this.cameraPath = cameraPath;
		// A transparent background is set so the window handles outside touches and Back, which
		// close it together with setOutsideTouchable.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		getContentView().findViewById(R.id.widgets_photo_camera).setOnClickListener(this);
		getContentView().findViewById(R.id.widgets_photo_album).setOnClickListener(this);
		getContentView().findViewById(R.id.widgets_photo_cancel).setOnClickListener(this);
		// Shown over the anchor's window at the bottom edge, centred; the anchor's own position
		// does not matter.
		showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	public void onClick(View v) {
		// Every button closes the pop-up first; "取消" does nothing more.
		dismiss();
		if (v.getId() == R.id.widgets_photo_camera) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera is told to write the full image to cameraPath; the caller reads that file
			// when the REQUEST_CAMERA result comes back.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
			activity.startActivityForResult(intent, REQUEST_CAMERA);
		} else if (v.getId() == R.id.widgets_photo_album) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			// The pick result comes back to the activity's onActivityResult with code 2.
			activity.startActivityForResult(intent, REQUEST_ALBUM);
		}
	}
}
