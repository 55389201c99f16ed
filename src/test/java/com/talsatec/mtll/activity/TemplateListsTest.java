/*
 * Checks the template lists backed by the local server. The material and GIF searches each list
 * one match, and tapping it opens the matching detail screen with its template id. The chat detail
 * loads its picture and extra info. A template found through the custom search can take new text
 * through the replace-text screen. loaded waits until the list has an adapter, and tapFirst calls
 * the list's item listener at position 0 and returns the activity's next started intent.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talsatec.mtll.R;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Lists from the local server (stubs/server/run start); a tapped template opens the detail of its kind. */
@RunWith(RobolectricTestRunner.class)
public class TemplateListsTest {

	static MultiColumnListView loaded(Activity activity, int listId) throws InterruptedException {
		MultiColumnListView list = (MultiColumnListView) activity.findViewById(listId);
		// Polls up to 100 times at 50 ms until an adapter is set, then returns the list either
		// way. Callers' getAdapter calls therefore presume the wait succeeded.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return list;
	}

	static Intent tapFirst(Activity activity, MultiColumnListView list) {
		// The click goes straight to the listener with a null view and id 0, so no laid-out child
		// view is needed.
		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void materialSearchListsMatchingTemplatesAndOpensTheMaterialDetail() throws Exception {
		SearchMtrListActivity activity = Robolectric
				.buildActivity(SearchMtrListActivity.class, new Intent().putExtra("text", "萌宠")).setup().get();
		MultiColumnListView list = loaded(activity, R.id.list_view);
		assertEquals(1, list.getAdapter().getCount());
		Intent detail = tapFirst(activity, list);
		assertEquals(TemplateInfoMtrActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(131, detail.getIntExtra("tem_id", 0));
	}

	@Test
	public void gifSearchListsMatchingGifsAndOpensTheGifDetail() throws Exception {
		GifListActivity activity = Robolectric.buildActivity(GifListActivity.class,
				new Intent().putExtra("text", "加油").putExtra("share_path_from", 4)).setup().get();
		MultiColumnListView list = loaded(activity, R.id.gif_list_main_listView);
		assertEquals(1, list.getAdapter().getCount());
		Intent detail = tapFirst(activity, list);
		assertEquals(TemplateInfoGifActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(123, detail.getIntExtra("tem_id", 0));
		// share_path_from is passed from the list's intent on to the detail.
		assertEquals(4, detail.getIntExtra("share_path_from", 0));
	}

	@Test
	public void chatDetailShowsItsPictureAndPreloadedExtraInfo() throws Exception {
		TemplateInfoChatActivity detail = Robolectric.buildActivity(TemplateInfoChatActivity.class,
				new Intent().putExtra("tem_id", 101).putExtra("ext_flag", 1)).setup().get();
		// Waits both for the picture path and for the extra container to become visible, up to 100
		// polls of 50 ms, because the test checks each of them.
		for (int i = 0; i < 100 && (detail.imagePath == null || detail.findViewById(R.id.ext_container)
				.getVisibility() != View.VISIBLE); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(true, new java.io.File(detail.imagePath).isFile());
		assertEquals("早安", ((android.widget.TextView) detail.findViewById(R.id.title_view)).getText().toString());
		assertEquals(1, ((android.view.ViewGroup) detail.findViewById(R.id.atlas_list)).getChildCount());
	}

	@Test
	public void aTemplateFoundBySearchTakesNewTextAndAMaterialNone() throws Exception {
		MoreClassifyCustomActivity activity = Robolectric.buildActivity(MoreClassifyCustomActivity.class).setup().get();
		activity.keywordInput.setText("早安");
		activity.searchButton.performClick();
		MultiColumnListView list = loaded(activity, R.id.main_list);
		assertEquals(3, list.getAdapter().getCount()); // 101 chat, 121 GIF, 132 material
		// Position 2 is the material template in the order noted above, and the intent it starts
		// must carry an input_max of 0.
		list.getOnItemClickListener().onItemClick(list, null, 2, 0);
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("input_max", -1));
		Intent open = tapFirst(activity, list);
		assertEquals(TemplateInfoChatActivity.class.getName(), open.getComponent().getClassName());

		// The intent the list started is reused to build the chat detail, so the detail sees the
		// same extras.
		TemplateInfoChatActivity detail = Robolectric.buildActivity(TemplateInfoChatActivity.class, open).setup().get();
		for (int i = 0; i < 100 && detail.imagePath == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		detail.findViewById(R.id.replace_text_button).performClick();
		Intent replace = shadowOf(detail).getNextStartedActivity();
		assertEquals(ReplaceTextActivity.class.getName(), replace.getComponent().getClassName());
		// The replace screen gets a limit of 8 characters, the same 8 that appears in the cache
		// file name checked below.
		assertEquals(8, replace.getIntExtra("inputMax", 0));
		// Delivers a result to the detail as if the replace screen had finished with RESULT_OK and
		// the new text under "repalceText".
		shadowOf(detail).receiveResult(replace, Activity.RESULT_OK, new Intent().putExtra("repalceText", "晚安啦"));
		for (int i = 0; i < 100 && !"晚安啦".equals(detail.text); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// The new picture's cache path is built from template id 101, the limit 8 and the hash of
		// the new text, so each new text gets its own file.
		assertEquals(PathUtils.getCachePath(PathUtils.getChatFileName(101, 8, "晚安啦".hashCode())), detail.imagePath);
		assertEquals(true, new java.io.File(detail.imagePath).isFile());
	}
}
