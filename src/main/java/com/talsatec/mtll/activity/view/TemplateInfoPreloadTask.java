/*
 * doInBackground takes the screen's JSON and, when extFlag is 1, walks its ext_atlas array. It
 * downloads each image and preview_image URL to its atlas path unless a file is already there.
 * onPostExecute stores the JSON in extInfo and, if there is any, calls showExtInfo on the main
 * thread.
 */
package com.talsatec.mtll.activity.view;

import android.os.AsyncTask;

import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a detail screen's extra info (its getTitleText, a JSON object) and, for ext_flag 1, the
 * atlas pictures it names, in the background; then shows the extra area (showExtInfo finds the
 * pictures already there).
 */
public class TemplateInfoPreloadTask extends AsyncTask<Void, Void, String> {
	final TemplateInfoActivity activity;

	public TemplateInfoPreloadTask(TemplateInfoActivity activity) {
		this.activity = activity;
	}

	protected String doInBackground(Void... params) {
		String json = activity.getTitleText();
		// No JSON, or any flag other than 1, skips the downloads and returns at once.
		if (json == null || activity.extFlag != 1)
			return json;
		// A parse or download failure silently ends the remaining downloads; the JSON is still
		// returned and shown.
		try {
			JSONArray atlas = new JSONObject(json).optJSONArray("ext_atlas");
			for (int i = 0; atlas != null && i < atlas.length(); i++) {
				JSONObject item = atlas.getJSONObject(i);
				for (String key : new String[] { "image", "preview_image" }) {
					// The null default makes a missing key skip that picture.
					String url = item.optString(key, null);
					if (url == null)
						continue;
					String name = FileUtils.getFileName(url);
					String path = key.equals("image") ? PathUtils.getAtlasImagePath(name)
							: PathUtils.getAtlasPreviewPath(name);
					if (!FileUtils.exists(path))
						FileUtils.download(url, path, null);
				}
			}
		} catch (Exception e) {
		}
		return json;
	}

	protected void onPostExecute(String json) {
		activity.extInfo = json;
		if (json != null)
			TemplateInfoActivity.showExtInfo(activity, json);
	}
}
