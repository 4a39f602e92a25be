/*
 * Tests XMLObject end to end: each test parses a text into a tree, reads names, attributes and
 * values directly or by slash-separated paths, edits the tree, and compares getXML output with
 * exact expected strings. Written output is parsed again to show that writing and reading give the
 * same text. withoutHeader cuts off the XML declaration so that expected strings hold only the
 * elements. The last test gives malformed inputs, and the constructor must throw on each one.
 */
package jaltetro.fwxmlobject;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class XMLObjectTest {

	/**
	 * The fixture has escaped quotes in an attribute, escaped text, two item siblings, a nested
	 * box and a self-closing element, all indented with newlines.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shop id=\"7\" note=\"say &quot;hi&quot;\">\n"
			+ "  <item kind=\"a\">A &amp; B &lt; C</item>\n  <item kind=\"b\">second</item>\n"
			+ "  <box><inner size=\"2\">deep</inner></box>\n  <empty/>\n</shop>";

	@Test
	void parsesAndWritesBackTheSameTree() throws Exception {
		XMLObject shop = new XMLObject(XML);
		assertEquals("shop", shop.getName());
		assertEquals("7", shop.getAttribute("id"));
		assertEquals("say \"hi\"", shop.getAttribute("note"));
		// With two item children, the path resolves to the first one, and its entities come back
		// decoded as "A & B < C".
		assertEquals("A & B < C", shop.getValueAtPath("item"));
		// Leading and trailing slashes are accepted, so "/box/inner/" finds the same node as
		// "box/inner".
		assertEquals("deep", shop.getValueAtPath("/box/inner/"));
		assertEquals("2", shop.getAttributeAtPath("box/inner", "size"));
		// An element with no text gives null, not an empty string.
		assertNull(shop.getValueAtPath("empty"));

		String written = shop.getXML();
		// The declaration is followed directly by the root tag, so the input's newline and
		// indentation are gone.
		assertTrue(written.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><shop"));
		assertTrue(written.contains(">A &amp; B &lt; C</item>"));
		assertTrue(written.contains("note=\"say &quot;hi&quot;\""));
		XMLObject again = new XMLObject(written);
		// The written text reparses to the identical text, and so does a clone.
		assertEquals(written, again.getXML());
		assertEquals("say \"hi\"", again.getAttribute("note"));
		assertEquals("A & B < C", again.getValueAtPath("item"));
		assertEquals(written, shop.getClone().getXML());
	}

	@Test
	void entitiesAndBracketsInAttributesSurviveARoundTrip() throws Exception {
		// A raw '>' inside a quoted attribute value is accepted, and entities are decoded in both
		// the attribute and the text.
		XMLObject a = new XMLObject("<a test=\"x>1 &amp; y&lt;2\">1 &gt; 0</a>");
		assertEquals("1 > 0", a.getValue());
		assertEquals("x>1 & y<2", a.getAttribute("test"));
		// A raw '&' set through the API must read back unchanged after getClone.
		a.setAttribute("maker", "Smith & Sons");
		XMLObject clone = a.getClone();
		assertEquals("Smith & Sons", clone.getAttribute("maker"));
		assertEquals("x>1 & y<2", clone.getAttribute("test"));
		assertEquals("1 > 0", clone.getValue());
	}

	@Test
	void whitespaceStaysOnlyBetweenAnOpenTagAndItsCloseTag() throws Exception {
		XMLObject indented = new XMLObject("<r>\n  <a x=\"1\"/>\n  <a x=\"2\"/>\n  <b>  </b>\n</r>");
		// Whitespace-only text between sibling tags is dropped, but the two spaces inside <b> stay
		// as its value.
		assertEquals("<r><a x=\"1\"/><a x=\"2\"/><b>  </b></r>", withoutHeader(indented));
		assertEquals("  ", indented.getValueAtPath("b"));
	}

	@Test
	void pathsFindChildrenAndCreateOnlyWhenAllowed() throws Exception {
		XMLObject shop = new XMLObject(XML);
		assertEquals(2, shop.getChildrenAtPath("item").size());
		assertNull(shop.getChildAtPath("box/missing"));
		// The second lookup checks that a failed lookup did not create the node.
		assertNull(shop.getChildAtPath("box/missing"));
		// With create false, the missing box/missing/leaf chain is not built.
		shop.setValueAtPath("box/missing/leaf", "made", false);
		assertNull(shop.getChildAtPath("box/missing"));
		shop.setValueAtPath("box/missing/leaf", "made", true);
		assertEquals("made", shop.getValueAtPath("box/missing/leaf"));
		shop.setAttributeAtPath("new/one", "x", "1", true);
		assertEquals("1", shop.getAttributeAtPath("new/one", "x"));
		// A path segment that starts with a digit is rejected as a name.
		assertThrows(IllegalArgumentException.class, () -> shop.getChildAtPath("1bad"));
	}

	@Test
	void childrenMatchByNameAndAttribute() throws Exception {
		XMLObject shop = new XMLObject(XML);
		assertEquals(2, shop.getChildrenNamed("item").size());
		assertEquals("second", shop.getChildWithMatchingAttribute("item", "kind", "b").getValue());
		assertNull(shop.getChildWithMatchingAttribute("item", "kind", "c"));
		assertEquals("deep", shop.getChildWithMatchingAttributeAtPath("box/inner", "size", "2").getValue());
		// A failed match gives an empty collection, not null.
		assertEquals(0, shop.getChildrenWithMatchingAttributeAtPath("box/inner", "size", "3").size());
	}

	@Test
	void insertsNextToSiblingsAndDeletes() throws Exception {
		XMLObject list = new XMLObject("<list><a>1</a><b>x</b><a>2</a><c/></list>");
		// With false, a3 goes after the last a (a2) and before c. With true, a0 goes before the
		// first a. d has no sibling of its name, so it is appended at the end.
		list.insertChildNextToSiblings(new XMLObject("a", "3"), false);
		list.insertChildNextToSiblings(new XMLObject("a", "0"), true);
		list.insertChildNextToSiblings(new XMLObject("d", "new"), false);
		assertEquals("<list><a>0</a><a>1</a><b>x</b><a>2</a><a>3</a><c/><d>new</d></list>", withoutHeader(list));

		XMLObject pair = new XMLObject("<p><a>1</a><b/></p>");
		// With a single a, the new one lands right after it and before b.
		pair.insertChildNextToSiblings(new XMLObject("a", "2"), false);
		assertEquals("<p><a>1</a><a>2</a><b/></p>", withoutHeader(pair));

		// Every a is removed, including those inserted above.
		list.deleteChildrenNamed("a");
		assertEquals("<list><b>x</b><c/><d>new</d></list>", withoutHeader(list));
		list.insertChildAtPath("c", new XMLObject("e", "in"), false);
		assertEquals("in", list.getValueAtPath("c/e"));
		list.removeChild(list.getChildNamed("b"));
		list.deleteAllChildren();
		// A root with no children is written self-closing.
		assertEquals("<list/>", withoutHeader(list));
	}

	static String withoutHeader(XMLObject object) {
		String xml = object.getXML();
		return xml.substring(xml.indexOf("?>") + 2);
	}

	@Test
	void malformedXMLThrows() {
		// The cases are: empty input, no element, a mismatched close tag, an unquoted value, a
		// duplicate attribute, a stray '<', an unclosed root, and a name that starts with a digit.
		for (String bad : new String[] { "", "plain text", "<a><b></a>", "<a x=1></a>", "<a x=\"1\" x=\"2\"/>",
				"<a><<b/></a>", "<a>text", "<1a/>" })
			assertThrows(Exception.class, () -> new XMLObject(bad), bad);
	}
}
