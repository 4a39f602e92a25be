/*
 * Exercises the static KARTUtils checks that the entry screen relies on: zip codes per country,
 * card type by prefix and length, e-mail entries, transaction keys and typed reads of pre-filled
 * values. It also builds a KARTOrder and reads back the XML its toString produces through
 * XMLObject.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.apple.cocoa.foundation.NSMutableDictionary;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Vector;

import jaltetro.fwxmlobject.XMLObject;

import org.junit.jupiter.api.Test;

/** The validation rules and helpers of KARTUtils, and the XML of a KARTOrder. */
class KARTUtilsTest {

	/**
	 * Only the United States forms US, usa and United States apply the five-digit or nine-digit
	 * rule, with spaces ignored. Other countries accept any non-blank value, a null country
	 * accepts anything, and a null or blank zip fails.
	 */
	@Test
	void zipCodesAreCheckedForTheUSOnly() {
		assertTrue(KARTUtils.zipPostalCodeIsValid(" 12345 ", "US"));
		assertTrue(KARTUtils.zipPostalCodeIsValid("12345-6789", "usa"));
		assertTrue(KARTUtils.zipPostalCodeIsValid("1 2 3 4 5", "United States"));
		assertFalse(KARTUtils.zipPostalCodeIsValid("1234-5678", "US"));
		assertFalse(KARTUtils.zipPostalCodeIsValid("1234567890", "US"));
		assertFalse(KARTUtils.zipPostalCodeIsValid("1234a", "US"));
		assertTrue(KARTUtils.zipPostalCodeIsValid("SW1A 1AA", "GB"));
		assertTrue(KARTUtils.zipPostalCodeIsValid("x", null));
		assertFalse(KARTUtils.zipPostalCodeIsValid("  ", "GB"));
		assertFalse(KARTUtils.zipPostalCodeIsValid(null, "GB"));
	}

	/**
	 * The type comes from prefix and digit count together, after separators are dropped. A 49
	 * prefix is Switch at 15 digits and Visa at 16. Carte Blanche is reached both by 389 and by
	 * the 13-digit 94 prefix.
	 */
	@Test
	void cardTypesFollowTheirPrefixAndLength() {
		assertEquals("cardDiners", KARTUtils.cardType("3012 3456 7890 12"));
		assertEquals("cardDiners", KARTUtils.cardType("36123456789012"));
		assertEquals("cardDiners", KARTUtils.cardType("38812345678901"));
		assertEquals("cardCarteB", KARTUtils.cardType("38912345678901"));
		assertEquals("cardCarteB", KARTUtils.cardType("9412345678901"));
		assertEquals("cardAmex", KARTUtils.cardType("371234567890123"));
		assertEquals("cardAmex", KARTUtils.cardType("341234567890123"));
		assertEquals("cardOptima", KARTUtils.cardType("377734567890123"));
		assertEquals("cardNovus", KARTUtils.cardType("6011123456789012"));
		assertEquals("cardJCB", KARTUtils.cardType("3528123456789012"));
		assertEquals("cardJCB", KARTUtils.cardType("3581123456789012"));
		assertEquals("cardMC", KARTUtils.cardType("5512345678901234"));
		assertEquals("cardSwitch", KARTUtils.cardType("491234567890123"));
		assertEquals("cardSwitch", KARTUtils.cardType("5612345678901234"));
		assertEquals("cardSwitch", KARTUtils.cardType("6712345678901234"));
		assertEquals("cardVisa", KARTUtils.cardType("4912345678901234"));
		// A 13-digit number with a 4 prefix, or a number matching no prefix, gives null.
		assertNull(KARTUtils.cardType("4111111111111"));
		assertNull(KARTUtils.cardType("123"));
		assertNull(KARTUtils.cardType("1234567890123456"));
		// With no list given, this Novus number is rejected. With a list containing cardNovus it
		// passes, and a null entry in the list is tolerated. A null list rejects.
		assertFalse(KARTUtils.appearsToBeValidCardNumber("6011123456789012"));
		assertTrue(KARTUtils.appearsToBeValidCardNumber("6011123456789012", new String[] { null, "cardNovus" }));
		assertFalse(KARTUtils.appearsToBeValidCardNumber("6011123456789012", null));
	}

	/**
	 * With the second argument true, several addresses separated by comma, space or tab are
	 * allowed; with false, a second address fails the entry.
	 */
	@Test
	void emailEntriesFollowTheirRules() {
		assertTrue(KARTUtils.appearsToBeValidEmailAddressEntry("ada.l@math.example.org", false));
		assertTrue(KARTUtils.appearsToBeValidEmailAddressEntry("a@b.co, c_d-e@f.gh\tx@y.zz", true));
		assertFalse(KARTUtils.appearsToBeValidEmailAddressEntry("a@b.co, c@d.ef", false));
		// Each of these fails even with several addresses allowed. The causes include a digit in
		// the last label, no dot in the domain, misplaced or doubled dots, two @ signs, a leading
		// @, a disallowed character and null.
		for (String bad : new String[] { "a@b.c1", "a@bc", "ab.c@d", "a..b@c.de", "a.@b.de", "a@.b.de", "a@b@c.de",
				".a@b.de", "@ab.de", "a@b.de.", "a@b", "a!b@c.de", null })
			assertFalse(KARTUtils.appearsToBeValidEmailAddressEntry(bad, true), bad);
		// When invalid addresses are dropped, tokens are trimmed and bad is removed. When they are
		// kept, every space-separated token is returned. Null gives an empty array.
		assertArrayEquals(new String[] { "a@b.co", "c@d.ef" }, KARTUtils.parseEmailAddresses(" a@b.co,bad, c@d.ef ", true));
		assertArrayEquals(new String[] { "a@b.co", "bad" }, KARTUtils.parseEmailAddresses("a@b.co bad", false));
		assertEquals(0, KARTUtils.parseEmailAddresses(null, true).length);
	}

	// letters and digits shift by 11 within '0'..'z' ('e' first doubled), other characters become
	// 'e' codes, then the time follows.
	@Test
	void transactionKeysMapEveryCharacter() {
		// Only the prefix is compared because the time is appended. Null and a string that is not
		// an address start with the same prefix.
		assertTrue(KARTUtils.getTransactionKey("Ex-am_ple.1@x.yz, other@x.yz").startsWith("pp8pslxp30wpppocp58po9a"));
		assertTrue(KARTUtils.getTransactionKey(null).startsWith("yzp3ppxltwp33500wtppo"));
		assertTrue(KARTUtils.getTransactionKey("not an address").startsWith("yzp3ppxltwp33500wtppo"));
	}

	/**
	 * Each reader returns its value only if the stored object has the requested type. Otherwise
	 * the string, boolean and dictionary readers give null and the int reader gives -1, which it
	 * also gives for a null dictionary.
	 */
	@Test
	void prepopulatedValuesAreReadByType() {
		NSMutableDictionary values = new NSMutableDictionary();
		values.setObjectForKey("text", "s");
		values.setObjectForKey(Integer.valueOf(4), "i");
		values.setObjectForKey(Boolean.TRUE, "b");
		values.setObjectForKey(new NSMutableDictionary(), "d");
		assertEquals("text", KARTUtils.getPrepopulatedValueAsString("s", values));
		assertNull(KARTUtils.getPrepopulatedValueAsString("i", values));
		assertEquals(4, KARTUtils.getPrepopulatedValueAsInt("i", values));
		assertEquals(-1, KARTUtils.getPrepopulatedValueAsInt("s", values));
		assertEquals(-1, KARTUtils.getPrepopulatedValueAsInt("missing", null));
		assertEquals(Boolean.TRUE, KARTUtils.getPrepopulatedValueAsBoolean("b", values));
		assertNull(KARTUtils.getPrepopulatedValueAsBoolean("s", values));
		assertNotNull(KARTUtils.getPrepopulatedValueAsDictionary("d", values));
		assertNull(KARTUtils.getPrepopulatedValueAsDictionary("b", values));
	}

	@Test
	void anOrdersXMLHoldsWhatWasSet() throws Exception {
		KARTOrder order = new KARTOrder();
		order.setCurrency("USD");
		order.setTotal(new BigDecimal("20.00"));
		order.setSendReceipt(true);
		order.setReceiptType("paper");
		order.setCustomerEmail("a@b.co");
		order.addAdditionalCustomerEmail("c@d.ef");
		order.addAdditionalCustomerEmail("g@h.ij");
		order.addStreetLine("1 Main St");
		order.addStreetLine(null);
		order.addStreetLine("Floor 2");
		order.setCity("Springfield");
		order.setState("IL");
		order.setZipPostal("62701");
		order.setCountry("US");
		order.addCCStreetLine("Card St");
		order.setCCCountry("DE");
		order.setACGKeyValuePair("seat", "7");
		order.setACGKeyValuePair("color", null);
		order.setACGKeyValuePair(null, "x");
		order.setCCNumber("4111 1111-1111 1111");
		order.setCCExpiryMonth(3);
		order.setItemQuantity(1);

		// Building the XML twice gives the same text, so toString is repeatable within a test.
		XMLObject xml = new XMLObject(order.toString());
		assertEquals(xml.getXML(), new XMLObject(order.toString()).getXML());
		assertEquals("USD", xml.getAttribute("currency"));
		assertEquals("card", xml.getAttribute("paymentMethod"));
		Calendar today = Calendar.getInstance();
		// sourceDate is month/day/year with a 1-based month and no zero padding.
		assertEquals((today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH) + "/" + today.get(Calendar.YEAR),
				xml.getAttribute("sourceDate"));
		assertEquals("20.00", xml.getValueAtPath("total"));
		assertEquals("true", xml.getAttributeAtPath("receipt", "sendReceipt"));
		assertEquals("paper", xml.getAttributeAtPath("receipt", "type"));
		// Among the customer's children, indices 2 to 4 are the primary e-mail followed by the
		// added ones in insertion order, and index 5 is the address.
		Vector children = xml.getChildAtPath("customer").getChildren();
		assertEquals("a@b.co", ((XMLObject) children.get(2)).getValue());
		assertEquals("c@d.ef", ((XMLObject) children.get(3)).getValue());
		assertEquals("g@h.ij", ((XMLObject) children.get(4)).getValue());
		assertEquals("address", ((XMLObject) children.get(5)).getName());
		XMLObject address = xml.getChildAtPath("customer/address");
		assertEquals("Floor 2", address.getChildWithMatchingAttribute("street", "line", "2").getValue());
		assertEquals("Springfield", address.getValueAtPath("city"));
		assertEquals("IL", address.getValueAtPath("state"));
		assertEquals("62701", address.getValueAtPath("zipPostal"));
		assertEquals("US", address.getValueAtPath("country"));
		assertEquals("Card St", xml.getChildAtPath("creditCard/address").getChildWithMatchingAttribute("street", "line", "1").getValue());
		assertEquals("DE", xml.getValueAtPath("creditCard/address/country"));
		// The card address has only a street and a country set, and its XML has no city element.
		assertNull(xml.getChildAtPath("creditCard/address/city"));
		Vector acg = xml.getChildrenAtPath("items/item/acg/acgInput/acgData");
		// Of the three key-value pairs set, two acgData elements result, and the seat pair carries
		// 7.
		assertEquals(2, acg.size());
		assertEquals("7", xml.getChildWithMatchingAttributeAtPath("items/item/acg/acgInput/acgData", "key", "seat").getValue());
		// Spaces and dashes are stripped from the card number.
		assertEquals("4111111111111111", xml.getValueAtPath("creditCard/number"));
		assertEquals("3", xml.getValueAtPath("creditCard/expiryMonth"));
		assertEquals("1", xml.getValueAtPath("items/item/quantity"));
		assertEquals("1", xml.getAttributeAtPath("items/item", "lineID"));
	}
}
