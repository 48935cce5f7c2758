/*
 * Checks the MIME type helpers: file names map to types whatever the case of the extension, an
 * extension registered at run time is found in both directions, and a type splits into main type
 * and subtype.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The attachment type rules: file name to MIME type, and the parts of a type. */
@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {
	@Test
	public void typeFromFileNameIgnoresCaseAndFallsBackToRegisteredTypes() {
		assertEquals("application/pdf", MimeTypes.getMimeTypeFromFileName("Report.PDF"));
		// The extension is unknown until registered here; after that, the upper-case name below
		// still finds it.
		assertNull(MimeTypes.getMimeTypeFromFileName("invite.zz9"));
		MimeTypes.registerMimeType("zz9", "text/x-zz9");
		assertEquals("text/x-zz9", MimeTypes.getMimeTypeFromFileName("invite.ZZ9"));
		assertEquals("zz9", MimeTypes.getExtensionFromMimeType("text/x-zz9"));
		assertNull(MimeTypes.getMimeTypeFromFileName("noextension"));
	}

	@Test
	public void mainAndSubTypes() {
		assertEquals("image", MimeTypes.getMimeMainType("image/png"));
		assertEquals("png", MimeTypes.getMimeSubtype("image/png"));
		// A type with no slash gives the whole string as its main type.
		assertEquals("text", MimeTypes.getMimeMainType("text"));
	}
}
