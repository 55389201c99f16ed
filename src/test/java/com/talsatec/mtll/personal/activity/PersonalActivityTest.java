/*
 * Exercises the own album against the local server. setUp signs in a fresh user. upload writes a
 * small file to the cache, posts it through postPhotoFile and waits until the activity's photo
 * list grows. The tests check three things: an upload lands in both the activity and the user's
 * photo list and opens in ImageZooActivity; deleting from the viewer removes the photo from both;
 * a viewer rebuilt from saved state keeps the deletion.
 */
package com.talsatec.mtll.personal.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.talsatec.mtll.main.user.UserManager;

import com.talsatec.mtll.app.MTApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static com.talsatec.mtll.personal.activity.PersonalEditorActivityTest.signIn;
import static com.talsatec.mtll.personal.activity.PersonalEditorActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own album against the local server: upload (fu, uaup) and delete (urup). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class PersonalActivityTest {

    @Before
    public void setUp() {
        // A nanoTime suffix gives each test its own account, so photos from other tests stay out
        // of the album.
        signIn("album_" + System.nanoTime(), "Album");
    }

    private static void upload(PersonalActivity profile) throws Exception {
        File picture = new File(profile.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3, 4 });
        }
        // The count is taken before posting, so the wait ends only when this upload has been
        // added.
        int before = profile.photos.size();
        // The result arrives later, so the wait below polls for it.
        PersonalActivity.postPhotoFile(profile, picture.getPath());
        waitUntil(() -> profile.photos.size() > before);
    }

    @Test
    public void uploadedPhotoJoinsTheAlbumAndOpensInTheViewer() throws Exception {
        PersonalActivity profile = Robolectric.setupActivity(PersonalActivity.class);
        upload(profile);
        assertEquals(1, UserManager.getCurrentUser().getPhotoList().size());
        String url = (String) profile.photos.get(0);
        assertTrue(url, url.startsWith("http://sns.service.example/photos/"));

        GridView grid = (GridView) profile.findViewById(2131230853);
        assertEquals(2, grid.getAdapter().getCount()); // the photo and the "+" cell
        grid.performItemClick(null, 0, 0);
        // The viewer is started for a result and gets the album through the view extra.
        Intent viewer = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ImageZooActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringArrayListExtra("view").get(0));
    }

    @Test
    public void deletedPhotoLeavesTheAlbum() throws Exception {
        PersonalActivity profile = Robolectric.setupActivity(PersonalActivity.class);
        upload(profile);
        upload(profile);
        // Index 1 is the second upload; deleting index 0 in the viewer must leave it as the user's
        // only photo.
        String kept = (String) profile.photos.get(1);
        // The viewer is built directly with the album in the view extra and currentItem 0, so the
        // delete acts on the first photo.
        Intent intent = new Intent().putStringArrayListExtra("view", new java.util.ArrayList<String>(profile.photos))
                .putExtra("currentItem", 0);
        ImageZooActivity zoo = Robolectric.buildActivity(ImageZooActivity.class, intent).setup().get();
        zoo.findViewById(2131230892).performClick();
        // Confirming the alert's positive button performs the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete completes after the server replies, so the test polls until the viewer's list
        // shrinks to one.
        waitUntil(() -> zoo.imageUrls.size() == 1);

        assertEquals(1, zoo.imageUrls.size());
        assertEquals(kept, UserManager.getCurrentUser().getPhotoList().get(0));
        assertEquals(1, UserManager.getCurrentUser().getPhotoList().size());
    }

    /** The viewer comes back from saved state (its process was ended) without the photo it deleted. */
    @Test
    public void aDeletedPhotoStaysGoneWhenTheViewerIsRestored() throws Exception {
        PersonalActivity profile = Robolectric.setupActivity(PersonalActivity.class);
        upload(profile);
        upload(profile);
        List<String> album = new java.util.ArrayList<String>(profile.photos);
        ActivityController<ImageZooActivity> viewer = Robolectric.buildActivity(ImageZooActivity.class, viewerIntent(album)).setup();
        ImageZooActivity zoo = viewer.get();
        zoo.findViewById(2131230892).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> zoo.imageUrls.size() == 1);
        Bundle saved = new Bundle();
        // The bundle is saved after the delete, so it holds the shortened list.
        viewer.saveInstanceState(saved);

        // The new viewer gets the original two-photo intent plus the saved bundle, and must follow
        // the bundle, matching the user's list rather than the intent.
        ImageZooActivity restored = Robolectric.buildActivity(ImageZooActivity.class, viewerIntent(album)).setup(saved).get();
        assertEquals(UserManager.getCurrentUser().getPhotoList(), restored.imageUrls);
    }

    private static Intent viewerIntent(List<String> album) {
        return new Intent().putStringArrayListExtra("view", new java.util.ArrayList<String>(album)).putExtra("currentItem", 0);
    }
}
