/*
 * Builds KARTTextTranslator from the test language XML and from unparseable text, and
 * KARTCountryList from the countries section of the price data. It checks lookups in both
 * directions, the translation fallback order, per-language character widths and version strings.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** KARTTextTranslator and KARTCountryList on the test data. */
class KARTTextTranslatorTest extends ModuleSupport {

	/**
	 * A lookup tries the current language first, then English, then the caller's default. The fr
	 * language has no data, so it gets the English text. A null key with a null default returns
	 * null.
	 */
	@Test
	void translationFallsBackToEnglishThenToTheDefault() {
		KARTTextTranslator translator = new KARTTextTranslator(resource("lang.xml"), false);
		assertEquals("en", translator.getLanguage());
		assertEquals("Card type", translator.translate("ccType", "x"));
		translator.setLanguage("de");
		assertEquals("Vorname", translator.translate("firstName", "x"));
		assertEquals("Card type", translator.translate("ccType", "x"));
		assertEquals("Total", translator.translate("total", "x"));
		assertEquals("fallback", translator.translate("noSuchKey", "fallback"));
		assertNull(translator.translate(null, null));
		translator.setLanguage("fr");
		assertEquals("Card type", translator.translate("ccType", "x"));
		translator.setLanguage("EN");
		assertEquals("fallback", translator.translate("noSuchKey", "fallback"));
	}

	@Test
	void languagesHaveDisplayStringsCodesAndWidths() {
		KARTTextTranslator translator = new KARTTextTranslator(resource("lang.xml"), false);
		assertArrayEquals(new String[] { "English", "Deutsch" }, translator.getLanguageDisplayStrings());
		assertEquals("Deutsch", translator.getDisplayStringFromLanguageCode("de"));
		assertEquals("de", translator.getLanguageCodeFromDisplayString("Deutsch"));
		assertNull(translator.getLanguageCodeFromDisplayString("Français"));
		assertNull(translator.getDisplayStringFromLanguageCode(null));
		// English measures 6.125 pixels per character and German 7.5. A language without data uses
		// KARTConstants.DEFAULT_PIXELS_PER_CHAR.
		assertEquals(6.125f, translator.getPixelsPerChar());
		translator.setLanguage("de");
		assertEquals(7.5f, translator.getPixelsPerChar());
		translator.setLanguage("fr");
		assertEquals(KARTConstants.DEFAULT_PIXELS_PER_CHAR, translator.getPixelsPerChar());
		assertEquals("1.0", translator.getVersionInfo());
	}

	/**
	 * Broken XML still leaves English on offer. Every translation returns its default, no code
	 * maps to English, and the version is null.
	 */
	@Test
	void badLanguageDataGivesEnglishOnly() {
		KARTTextTranslator translator = new KARTTextTranslator("<languages", false);
		assertArrayEquals(new String[] { "English" }, translator.getLanguageDisplayStrings());
		assertEquals("default", translator.translate("firstName", "default"));
		assertEquals(KARTConstants.DEFAULT_PIXELS_PER_CHAR, translator.getPixelsPerChar());
		assertNull(translator.getLanguageCodeFromDisplayString("English"));
		assertNull(translator.getVersionInfo());
	}

	@Test
	void countriesAreListedAndLookedUpBothWays() {
		// The cut runs from the countries element up to the closing countryData tag, so the list
		// sees only that section.
		String countries = PRICES.substring(PRICES.indexOf("<countries"), PRICES.indexOf("</countryData>"));
		KARTCountryList list = new KARTCountryList(countries);
		assertArrayEquals(new String[] { "United States", "Germany", "Canada" }, list.getCountryList());
		assertEquals("DE", list.getCountryIDFromDisplayName("Germany"));
		// Name lookups match case exactly, so germany finds nothing. An unlisted code or a null
		// country gives null or false.
		assertNull(list.getCountryIDFromDisplayName("germany"));
		assertEquals("Canada", list.getDisplayNameFromCountryID("CA"));
		assertNull(list.getDisplayNameFromCountryID("FR"));
		assertTrue(list.countryRequiresCCZip("US"));
		assertTrue(list.countryRequiresCCZip("CA"));
		assertFalse(list.countryRequiresCCZip("DE"));
		assertFalse(list.countryRequiresCCZip(null));
		assertEquals("2.1", list.getVersionInfo());
		// Null data yields an empty country list rather than an exception.
		assertEquals(0, new KARTCountryList(null).getCountryList().length);
	}
}
