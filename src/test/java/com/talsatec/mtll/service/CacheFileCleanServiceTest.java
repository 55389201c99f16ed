/*
 * Checks CacheFileCleanService.clean, which deletes the files under a folder, subfolders included,
 * whose last-modified time is before a cutoff, and returns how many it removed.
 */
package com.talsatec.mtll.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class CacheFileCleanServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void onlyFilesOlderThanTheLimitAreDeleted() throws Exception {
		long now = System.currentTimeMillis();
		File old = tmp.newFile("old.jpg");
		// Set one minute past MAX_AGE_MS, so the file lies clearly before the cutoff of now minus
		// MAX_AGE_MS.
		old.setLastModified(now - CacheFileCleanService.MAX_AGE_MS - 60000);
		File fresh = tmp.newFile("fresh.jpg");
		File nested = new File(tmp.newFolder("sub"), "old.gif");
		nested.createNewFile();
		nested.setLastModified(now - CacheFileCleanService.MAX_AGE_MS - 60000);

		// Two deletions are expected, old.jpg and sub/old.gif; fresh.jpg keeps its current time,
		// and the folder itself is not counted.
		assertEquals(2, CacheFileCleanService.clean(tmp.getRoot(), now - CacheFileCleanService.MAX_AGE_MS));
		assertFalse(old.exists());
		assertFalse(nested.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void aMissingFolderIsNothingToClean() {
		// A folder that does not exist returns zero instead of failing.
		assertEquals(0, CacheFileCleanService.clean(new File(tmp.getRoot(), "none"), System.currentTimeMillis()));
	}
}
