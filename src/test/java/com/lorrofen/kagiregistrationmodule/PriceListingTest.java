/*
 * Checks KARTPriceListing, built from the price data and vendor XML under src/test/resources,
 * against the values those files hold. It covers currency lists and lookups, conversion, money
 * formatting, receipt options, card payment methods per currency, the valid-through date, timeout,
 * language version and URLs. Variants of the price data are made by replacing one attribute's text
 * before building the listing, so each such case needs that exact text to be present in
 * pricedata.xml. KARTKagiData's conversion is also called directly, with the product taken from
 * KARTVendorData.
 */
package com.lorrofen.kagiregistrationmodule;

import static org.junit.jupiter.api.Assertions.*;

import com.lorrofen.fwkagiencryption.KAGIEncryption;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** KARTPriceListing over KARTKagiData and KARTVendorData, from the test data. */
class PriceListingTest {

	/**
	 * The path is relative to the working directory, so the tests must run from the project root.
	 */
	static String resource(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("src/test/resources", name)), StandardCharsets.UTF_8);
	}

	static KARTPriceListing listing(String prices) throws Exception {
		// The price data goes in hex-encoded with four digits per character; the vendor data goes
		// in as plain XML text.
		return new KARTPriceListing(KAGIEncryption.hexEncode(prices, true), resource("vendor.xml"));
	}

	static KARTPriceListing listing() throws Exception {
		return listing(resource("pricedata.xml"));
	}

	@Test
	void currenciesAreListedSortedAndLookedUpBothWays() throws Exception {
		KARTPriceListing listing = listing();
		// "euro" sorts before "Pound", so the order ignores case; plain String order would put
		// capitals first.
		assertArrayEquals(new String[] { "euro", "Pound", "US Dollar", "Yen" }, listing.getCurrencyList());
		// Pound is missing from the card list, so currencies are filtered for card payment.
		assertArrayEquals(new String[] { "euro", "US Dollar", "Yen" }, listing.getCurrencyListForCards());
		assertEquals("JPY", listing.getCurrencyCodeFromDisplayString("Yen"));
		assertEquals("euro", listing.getDisplayStringFromCurrencyCode("EUR"));
		// Unknown names and codes give null in either direction.
		assertNull(listing.getCurrencyCodeFromDisplayString("Franc"));
		assertNull(listing.getDisplayStringFromCurrencyCode("CHF"));
	}

	@Test
	void pricesAreConvertedWithTheRatesRoundingUp() throws Exception {
		KARTPriceListing listing = listing();
		assertEquals(new BigDecimal("1000.00"), listing.getPrice("EUR"));
		// Prices carry their currency's scale: two places for euro, none for yen.
		assertEquals(new BigDecimal("2195"), listing.getPrice("JPY"));
		assertNull(listing.getPrice("CAD"));
		KARTKagiData data = KARTKagiData.getKARTKagiDataObject(KAGIEncryption.hexEncode(resource("pricedata.xml"), true),
				new KARTVendorData(resource("vendor.xml")).product());
		// Converted amounts take the target currency's scale: 10.00 dollars gives 1100 yen with no
		// places, and 1.00 euro gives 1.12 dollars.
		assertEquals(new BigDecimal("1100"), data.convertAmount(new BigDecimal("10.00"), "USD", "JPY"));
		assertEquals(new BigDecimal("1.12"), data.convertAmount(new BigDecimal("1.00"), "EUR", "USD"));
		// The same source and target give the amount back untouched, scale 3 included, even for a
		// code not in the data; an unknown target on its own gives null.
		assertEquals(new BigDecimal("3.141"), data.convertAmount(new BigDecimal("3.141"), "XYZ", "XYZ"));
		assertNull(data.convertAmount(new BigDecimal("1.00"), "USD", "XYZ"));
		// Null price data gives null rather than an exception.
		assertNull(KARTKagiData.getKARTKagiDataObject(null, data));
	}

	@Test
	void moneyIsFormattedAsTheCurrencySays() throws Exception {
		KARTPriceListing listing = listing();
		// Rounded to two places with comma grouping; the true flag adds the currency code after a
		// space.
		assertEquals("1,234,567.89 USD", listing.formatMoney(new BigDecimal("1234567.891"), "USD", true));
		// The minus sign stays in front and the amount is padded to two places.
		assertEquals("-1,234.50", listing.formatMoney(new BigDecimal("-1234.5"), "USD", false));
		assertEquals("999.00", listing.formatMoney(new BigDecimal("999"), "USD", false));
		// Euro uses the dot for grouping and the comma for decimals.
		assertEquals("1.000,00 EUR", listing.formatMoney(new BigDecimal("1000"), "EUR", true));
		// Yen shows no places, and 2195.7 shows as 2,195, so the fraction is dropped rather than
		// rounded.
		assertEquals("2,195", listing.formatMoney(new BigDecimal("2195.7"), "JPY", false));
		// A currency missing from the data gives null instead of a formatted string.
		assertNull(listing.formatMoney(new BigDecimal("1"), "XYZ", true));
	}

	@Test
	void receiptsFallBackToEnglishAndHaveChargesAndCodes() throws Exception {
		KARTPriceListing listing = listing();
		// The German list has no fax entry of its own, so that item falls back to English; French
		// falls back for every item.
		assertArrayEquals(new String[] { "Keine Quittung", "Papierquittung", "Receipt by fax" }, listing.getReceiptList("de"));
		assertArrayEquals(new String[] { "No receipt", "Paper receipt", "Receipt by fax" }, listing.getReceiptList("fr"));
		assertEquals("fax", listing.getReceiptTypeFromDisplayString("Receipt by fax", "de"));
		assertEquals("paper", listing.getReceiptTypeFromDisplayString("Papierquittung", "de"));
		// A German display string is not matched when looked up under English.
		assertNull(listing.getReceiptTypeFromDisplayString("Papierquittung", "en"));
		assertEquals("Papierquittung", listing.getDisplayStringFromReceiptType("paper", "de"));
		assertEquals(new BigDecimal("4.50"), listing.getReceiptCharge("EUR", "paper"));
		// A charge exists only where the data defines one for that currency and receipt type;
		// "none" has no charge and gives null.
		assertNull(listing.getReceiptCharge("JPY", "paper"));
		assertNull(listing.getReceiptCharge("USD", "none"));
		// The receipt code is a string, "2" for fax, and an unknown type gives null.
		assertEquals("2", listing.getReceiptCodeFromReceiptType("fax"));
		assertNull(listing.getReceiptCodeFromReceiptType("courier"));
	}

	@Test
	void cardPaymentMethodsAreOfferedPerCurrency() throws Exception {
		KARTPriceListing listing = listing();
		// Names are per language and sorted; JPY offers only Visa.
		assertArrayEquals(new String[] { "American Express", "MasterCard", "Visa-Karte" }, listing.getPaymentMethodList("USD", "de"));
		assertArrayEquals(new String[] { "Visa" }, listing.getPaymentMethodList("JPY", "en"));
		// Lookups in both directions use the language's display names, and a method missing from
		// the data gives null.
		assertEquals("cardVisa", listing.paymentMethodIDFromDisplayString("Visa-Karte", "de"));
		assertEquals("cardMC", listing.paymentMethodIDFromDisplayString("MasterCard", "de"));
		assertNull(listing.paymentMethodIDFromDisplayString("Check", "en"));
		assertEquals("MasterCard", listing.displayStringForPaymentMethodID("cardMC", "de"));
		assertNull(listing.displayStringForPaymentMethodID("check", "en"));
	}

	@Test
	void dataIsCurrentThroughItsLastDay() throws Exception {
		// A date of yesterday fails while today and tomorrow pass, so the last day counts as
		// current; without the validThrough attribute the data is never current.
		assertFalse(listingValidThrough(-1).isDataCurrent());
		assertTrue(listingValidThrough(0).isDataCurrent());
		assertTrue(listingValidThrough(1).isDataCurrent());
		assertFalse(listing(resource("pricedata.xml").replace(" validThrough=\"12/31/2099\"", "")).isDataCurrent());
	}

	/**
	 * Builds month/day/year without leading zeros, adding 1 because Calendar months start at 0,
	 * and puts it in place of the far-future date in the file.
	 */
	static KARTPriceListing listingValidThrough(int days) throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, days);
		String date = (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH) + "/" + day.get(Calendar.YEAR);
		return listing(resource("pricedata.xml").replace("12/31/2099", date));
	}

	@Test
	void theRestOfTheListing() throws Exception {
		KARTPriceListing listing = listing();
		// The data gives 5000; a positive timeout from the app overrides it, 0 goes back to the
		// data's value, and without the attribute the timeout is -1.
		assertEquals(5000, listing.getTimeout());
		listing.setCallingAppSpecifiedTimeoutForTransaction(8000);
		assertEquals(8000, listing.getTimeout());
		listing.setCallingAppSpecifiedTimeoutForTransaction(0);
		assertEquals(5000, listing.getTimeout());
		assertEquals(-1, listing(resource("pricedata.xml").replace("timeout=\"5000\"", "")).getTimeout());

		// A different minor version on either side passes (1.0 data asked with 1.9, 2.9 data asked
		// with 2.0), while asking with 0.9 against 1.0 fails.
		assertTrue(listing.languageVersionIsCurrentEnough(1.0f));
		assertTrue(listing.languageVersionIsCurrentEnough(1.9f));
		assertFalse(listing.languageVersionIsCurrentEnough(0.9f));
		assertTrue(listing(resource("pricedata.xml").replace("langVersion=\"1.0\"", "langVersion=\"2.9\"")).languageVersionIsCurrentEnough(2.0f));

		// Missing languages fall back to the English name; a null language gets the plain about
		// URL, and the security ID URL exists only in English.
		assertEquals("Widget Profi", listing.getDisplayName("de"));
		assertEquals("Widget Pro", listing.getDisplayName("fr"));
		assertEquals("http://kagi.example/about_de", listing.getAboutKagiURL("de"));
		assertEquals("http://kagi.example/about", listing.getAboutKagiURL(null));
		assertNull(listing.getSecurityIDURL("de"));
		assertEquals("http://kagi.example/securityid", listing.getSecurityIDURL("en"));
		// Country data is handed on as its XML text.
		assertTrue(listing.getCountryData().contains("<countries version=\"2.1\">"));
		assertEquals("http://127.0.0.1/kart", listing.getKARTURL());
		assertEquals("6FEXX", listing.getVendorID());
		// Null price data and text that is not XML both make construction throw.
		assertThrows(Exception.class, () -> new KARTPriceListing(null, resource("vendor.xml")));
		assertThrows(Exception.class, () -> listing("<kart/>".substring(1)));
	}
}
