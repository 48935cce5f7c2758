/*
 * Tests XmlTree on a small Accounts document. findAll with a slash path from the root returns both
 * Account elements in document order, findAllByPath on a node searches below that node, and
 * getAttribute gives null for an attribute the element lacks.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings import reads Accounts.xml through XmlTree's paths and attributes. */
@RunWith(RobolectricTestRunner.class)
public class XmlTreeTest {
	@Test
	public void findsNodesByPathWithAttributes() throws Exception {
		String xml = "<?xml version=\"1.0\"?><Accounts>"
				+ "<Account name=\"Work\"><Folder path=\"INBOX\"/><Folder path=\"Sent\"/></Account>"
				+ "<Account name=\"Home\"/></Accounts>";
		XmlTree tree = new XmlTree(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// The path matches both Account elements, including the empty "Home" one, in document
		// order.
		XmlTree.XmlNode[] accounts = tree.findAll("Accounts/Account");
		assertEquals(2, accounts.length);
		assertEquals("Work", accounts[0].getAttribute("name"));
		XmlTree.XmlNode[] folders = accounts[0].findAllByPath("Folder");
		assertEquals(2, folders.length);
		assertEquals("Sent", folders[1].getAttribute("path"));
		assertNull(accounts[1].getAttribute("missing"));
	}
}
