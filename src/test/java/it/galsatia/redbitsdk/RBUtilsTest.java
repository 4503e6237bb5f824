/*
 * Checks RBUtils' XOR coding, whole-file writes and installed-package lookup.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RBUtils' helpers. */
@RunWith(RobolectricTestRunner.class)
public class RBUtilsTest {

	@Test
	public void xorEncodingRoundTripsWithItsPassword() {
		String encoded = RBUtils.XOREncode("coins=120;level=7", "key");
		// Encoding changes the text.
		assertNotEquals("coins=120;level=7", encoded);
		assertEquals("coins=120;level=7", RBUtils.XORDecode(encoded, "key"));
		// A different password does not give back the original text.
		assertNotEquals("coins=120;level=7", RBUtils.XORDecode(encoded, "other"));
	}

	@Test
	public void safeWriteToFileReplacesTheWholeFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getFilesDir(), "save.json");
		assertTrue(RBUtils.safeWriteToFile(context, "{\"coins\":10, \"level\":3}", file.getPath()));
		assertTrue(RBUtils.safeWriteToFile(context, "{\"coins\":5}", file.getPath()));
		// The shorter second write leaves no trailing part of the first write.
		assertEquals("{\"coins\":5}", new String(Files.readAllBytes(file.toPath())));
		// No other file is left behind in the folder.
		assertArrayEquals(new String[] { "save.json" }, context.getFilesDir().list());
		// A path under a regular file cannot be written, and the call returns false instead of
		// throwing.
		assertFalse(RBUtils.safeWriteToFile(context, "x", new File(file, "not-a-folder").getPath()));
	}

	@Test
	public void checkInstalledAppTellsInstalledPackages() {
		Context context = RuntimeEnvironment.getApplication();
		// The test app's own package counts as installed; an unknown package does not.
		assertTrue(RBUtils.checkInstalledApp(context, "it.galsatia.redbitsdk"));
		assertFalse(RBUtils.checkInstalledApp(context, "it.galsatia.othergame"));
	}
}
