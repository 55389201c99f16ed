/*
 * Tests DownloadService, which copies a URL to a local path and, when started by an intent,
 * broadcasts a result action. The source is a file: URI in a temporary folder, so no network is
 * involved. The started case finishes on another thread, so the test polls for the file and then
 * waits a little longer before reading both the file and the broadcast.
 */
package com.talsatec.mtll.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text to a new temp file as UTF-8 and returns that file, for use either as a
	 * download source or as a destination that already exists.
	 */
	private File source(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void aStartedDownloadLandsInItsFileAndReportsTheResultAction() throws Exception {
		File src = source("font data");
		// The fonts folder does not exist yet, so the download must create the parent folders.
		File dest = new File(tmp.getRoot(), "fonts/a.ttf");
		Intent intent = new Intent("gt.action.DOWNLOADFILE");
		intent.putExtra("download_url", src.toURI().toString());
		intent.putExtra("download_local", dest.getPath());
		intent.putExtra("result_action", "gt.action.DOWNLOAD_TYPEFACE");

		ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent);
		controller.create().startCommand(0, 1);
		// Polls up to 100 times at 20 ms each, about two seconds in all, until the file appears.
		for (int i = 0; i < 100 && !dest.exists(); i++) {
			Thread.sleep(20);
		}
		// The file can exist before the write and the broadcast have finished, so the test waits
		// another 100 ms.
		Thread.sleep(100);
		assertEquals("font data", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));

		Application app = RuntimeEnvironment.getApplication();
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		// The broadcast uses the action named in result_action, with success set to true and the
		// local path echoed back.
		assertEquals("gt.action.DOWNLOAD_TYPEFACE", sent.get(0).getAction());
		assertTrue(sent.get(0).getBooleanExtra("success", false));
		assertEquals(dest.getPath(), sent.get(0).getStringExtra("download_local"));
		controller.destroy();
	}

	@Test
	public void anExistingFileIsKept() throws Exception {
		File dest = source("old");
		// download still returns true even though it writes nothing: a destination that already
		// exists is left as it was.
		assertTrue(DownloadService.download(source("new").toURI().toString(), dest.getPath()));
		assertEquals("old", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aFailedDownloadLeavesNoFile() {
		File dest = new File(tmp.getRoot(), "missing.png");
		assertFalse(DownloadService.download(new File(tmp.getRoot(), "nope").toURI().toString(), dest.getPath()));
		assertFalse(dest.exists());
		// No partial file remains, neither under the destination name nor with a .tmp suffix.
		assertFalse(new File(dest.getPath() + ".tmp").exists());
	}
}
