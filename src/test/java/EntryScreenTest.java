/*
 * Checks the loader's status codes for each kind of bad start data, then opens the window through
 * ModuleSupport.open and drives the entry screen directly. A test sets fields and menu selections
 * and then calls the matching update handler (countryMenuUpdated, langMenuUpdated and the like)
 * itself, because a selection only takes effect once its handler has run. The assertions read the
 * widgets the controller exposes: labels, menu titles, frames and attached sheets. They also read
 * the loader's status, which stays at 2000 while the window waits for valid input, so 2000 after a
 * refused purchase means nothing was sent.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.apple.cocoa.application.NSColor;
import com.lorrofen.kagiregistrationmodule.KagiModuleLoader;

import java.io.File;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** The module's interface to the calling application and the entry screen, behind the check. */
class EntryScreenTest extends ModuleSupport {

	@Test
	void initialisationReportsWhatIsWrongWithTheData() {
		// Status 0 means the data was accepted. Each later call breaks one input and expects its
		// own code: no vendor data gives -1200, text that is not XML gives -1220, vendor XML with
		// an empty products element gives -1230, and price data that does not parse gives -1240.
		assertEquals(0, behindCheck(VENDOR, PRICES, l -> { }).getModuleStatus());
		assertEquals(-1200, behindCheck(null, PRICES, l -> { }).getModuleStatus());
		assertEquals(-1220, behindCheck("no xml", PRICES, l -> { }).getModuleStatus());
		assertEquals(-1230, behindCheck("<vendorData vendorID=\"6FEXX\"><products/></vendorData>", PRICES, l -> { }).getModuleStatus());
		assertEquals(-1240, behindCheck(VENDOR, "not price data", l -> { }).getModuleStatus());
		// The price data's 12/31/2099 date becomes 1/1/2020, a date already past, and that alone
		// gives -1400.
		assertEquals(-1400, behindCheck(VENDOR, PRICES.replace("12/31/2099", "1/1/2020"), l -> { }).getModuleStatus());
	}

	/**
	 * Initialising again is allowed before the window opens, which is what behindCheck relies on.
	 * Once invokeUserInterface has run, the same call throws IllegalStateException.
	 */
	@Test
	void initialisationAfterTheWindowOpenedIsRefused() {
		KagiModuleLoader loader = behindCheck(VENDOR, PRICES, l -> { });
		loader.invokeUserInterface();
		assertThrows(IllegalStateException.class, () -> loader.initializeWithSuppliedData(VENDOR));
	}

	/**
	 * With the framework marked external, initialisation looks under /Library/Frameworks and
	 * throws with that path in its message. The last assertion confirms the path is absent on the
	 * test machine, so the exception comes from that absence.
	 */
	@Test
	void anExternalFrameworkThatIsNotInstalledFailsInitialisation() {
		KagiModuleLoader loader = new KagiModuleLoader();
		loader.setFrameworkIsExternal(true);
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> loader.initializeWithSuppliedData(VENDOR));
		assertTrue(e.getMessage().contains("/Library/Frameworks/KagiRegistrationModule.framework"));
		assertFalse(new File("/Library/Frameworks/KagiRegistrationModule.framework").exists());
	}

	/**
	 * All setters run inside the setup consumer, which behindCheck applies before its second
	 * initialisation, so the values are in place when the window is built.
	 */
	@Test
	void preFilledValuesReachTheWindow() {
		KARTClientController controller = open(l -> {
			l.setFirstName("Ada");
			l.setLastName("Lovelace");
			l.setEmail("ada@example.com");
			l.setStreet1("1 Main St");
			l.setStreet2("Floor 2");
			l.setCity("Springfield");
			l.setStateProvince("IL");
			l.setZipPostal("62701");
			l.setCountryCode("DE");
			l.setLangCode("de");
			l.setCurrencyCode("USD");
			l.setReceiptOption("paper");
			l.setCardType("cardAmex");
			l.setUseFloatingPanel(true);
		});
		EntryScreen entry = controller.entryScreen;
		assertEquals("Ada", entry.nameField1.stringValue());
		assertEquals("Lovelace", entry.nameField2.stringValue());
		assertEquals("ada@example.com", entry.emailField.stringValue());
		assertEquals("1 Main St", entry.receiptData.street1Field.stringValue());
		assertEquals("Floor 2", entry.receiptData.street2Field.stringValue());
		assertEquals("Springfield", entry.receiptData.cityField.stringValue());
		assertEquals("IL", entry.receiptData.stateProvinceField.stringValue());
		assertEquals("62701", entry.receiptData.zipPostalField.stringValue());
		// Codes become display titles. DE shows Germany, de shows Deutsch and USD shows US Dollar.
		// Because the window is then German, receipt option paper shows its German title.
		assertEquals("Germany", entry.countryMenu.titleOfSelectedItem());
		assertEquals("Deutsch", entry.langMenu.titleOfSelectedItem());
		assertEquals("US Dollar", entry.currencyMenu.titleOfSelectedItem());
		assertEquals("Papierquittung", entry.receiptMenu.titleOfSelectedItem());
		assertEquals("American Express", entry.ccTypeMenu.titleOfSelectedItem());
		// setUseFloatingPanel(true) turns the main window into a floating panel; the next test
		// shows the default is a normal window.
		assertTrue(controller.mainWindow.isFloatingPanel());
	}

	/**
	 * With dual names off, the second name field and its label are removed from the view and the
	 * first label reads plain Name:. Layout shifts by one 24-point row: the e-mail and card number
	 * fields each gain 24 in y, and the window loses 24 in height.
	 */
	@Test
	void singleNameModeRemovesTheSecondNameRow() {
		KARTClientController dual = open();
		KARTClientController single = open(l -> l.setUseDualNames(false));
		EntryScreen entry = single.entryScreen;
		assertNull(entry.nameField2.superview());
		assertNull(entry.nameField2Label.superview());
		assertEquals("Name:", entry.nameField1Label.stringValue());
		assertEquals(dual.entryScreen.emailField.frame().y() + 24, entry.emailField.frame().y());
		assertEquals(dual.entryScreen.ccNumberField.frame().y() + 24, entry.ccNumberField.frame().y());
		assertEquals(dual.mainWindow.frame().height() - 24, single.mainWindow.frame().height());
		assertFalse(dual.mainWindow.isFloatingPanel());
	}

	/**
	 * Every timeout below 3000 is raised to 3000, including 2999 and 0. The price listing takes
	 * the transaction timeout, so 100 also becomes 3000.
	 */
	@Test
	void timeoutsKeepTheirMinimumAndDebuggingReachesTheController() {
		KagiModuleLoader loader = behindCheck(VENDOR, PRICES, l -> {
			l.setURLTimeout(10);
			l.setLangTimeout(2999);
			l.setInitDataTimeout(0);
			l.setTransactionTimeout(100);
		});
		assertEquals(3000, get(loader, "_urlTimeout"));
		assertEquals(3000, get(loader, "_langTimeout"));
		assertEquals(3000, get(loader, "_initDataTimeout"));
		assertEquals(3000, loader.getPriceListing().getTimeout());
		loader.setTransactionTimeout(45000);
		// A fresh loader with no transaction timeout set gives its price listing 5000.
		assertEquals(5000, behindCheck(VENDOR, PRICES, l -> { }).getPriceListing().getTimeout());

		// Debugging switched on after the window opened still reaches the controller. Closing from
		// the calling application then prints the end of the life cycle with status 6000.
		loader.invokeUserInterface();
		loader.setDebugEnabled(true);
		assertTrue(printedBy(() -> loader.terminateUserInterface(false)).contains("endOfModuleLifeCycle called with status: 6000"));
	}

	@Test
	void theLanguageMenuTranslatesTheWindow() {
		KARTClientController controller = open();
		EntryScreen entry = controller.entryScreen;
		// Visa and a paper receipt are chosen before switching language, so the test can see that
		// both selections survive under their translated titles.
		entry.ccTypeMenu.selectItemWithTitle("Visa");
		entry.cardTypeMenuUpdated(null);
		entry.receiptMenu.selectItemWithTitle("Paper receipt");
		entry.receiptSelectionUpdated(null);
		assertEquals("First name:", entry.nameField1Label.stringValue());

		entry.langMenu.selectItemWithTitle("Deutsch");
		entry.langMenuUpdated(null);
		assertEquals("Vorname:", entry.nameField1Label.stringValue());
		assertEquals("Kaufen", controller.translationBasket.entryButton3.title());
		// ccType and total have no German entries, so their labels stay English. A key found in no
		// language is returned as the given default.
		assertEquals("Card type:", entry.ccTypeLabel.stringValue());
		assertEquals("Total:", controller.translationBasket.L14.stringValue());
		assertEquals("noSuchKey", controller.translate("noSuchKey", "noSuchKey"));
		// The card and receipt menus are rebuilt in German and keep their selections. The fax
		// receipt has no German name, so it keeps its English title.
		assertItems(entry.ccTypeMenu, "MasterCard", "Visa-Karte");
		assertEquals("Visa-Karte", entry.ccTypeMenu.titleOfSelectedItem());
		assertItems(entry.receiptMenu, "Keine Quittung", "Papierquittung", "Receipt by fax");
		assertEquals("Papierquittung", entry.receiptMenu.titleOfSelectedItem());
		assertEquals("Widget Profi", entry.productNameDisplay.stringValue());
		assertEquals("Kauf über Kagi", controller.mainWindow.title());
	}

	/**
	 * This is the worked case for the fax charge. In US dollars with the fax receipt the total is
	 * 1,236.50 USD, against 1,234.50 USD with no receipt in the next test, so fax adds 2.00.
	 */
	@Test
	void aReceiptWithoutANameInTheNewLanguageStaysChosen() {
		EntryScreen entry = open().entryScreen;
		entry.currencyMenu.selectItemWithTitle("US Dollar");
		entry.currencyMenuUpdated(null);
		entry.receiptMenu.selectItemWithTitle("Receipt by fax");
		entry.receiptSelectionUpdated(null);
		assertEquals("1,236.50 USD", entry.totalAmountDisplay.stringValue());

		entry.langMenu.selectItemWithTitle("Deutsch");
		entry.langMenuUpdated(null);
		// After switching to German the fax entry stays selected with its English title. The
		// receipt code is still fax and the total is unchanged.
		assertEquals("Receipt by fax", entry.receiptMenu.titleOfSelectedItem());
		assertEquals("fax", entry.getReceiptSelection());
		assertEquals("1,236.50 USD", entry.totalAmountDisplay.stringValue());
	}

	/**
	 * Each currency brings its own card list and number format. US dollars offer three cards and
	 * show 1,234.50 with a comma for thousands and two decimals; yen offers only Visa and shows
	 * 2,195 with no decimals.
	 */
	@Test
	void theCurrencyMenuOffersItsCardsAndShowsTheTotalInItsFormat() {
		EntryScreen entry = open().entryScreen;
		entry.currencyMenu.selectItemWithTitle("US Dollar");
		entry.currencyMenuUpdated(null);
		assertItems(entry.ccTypeMenu, "American Express", "MasterCard", "Visa");
		assertEquals("1,234.50 USD", entry.totalAmountDisplay.stringValue());

		entry.currencyMenu.selectItemWithTitle("Yen");
		entry.currencyMenuUpdated(null);
		assertItems(entry.ccTypeMenu, "Visa");
		assertEquals("2,195 JPY", entry.totalAmountDisplay.stringValue());
	}

	/**
	 * The United States requires a card zip, so the field is enabled with normal label colour.
	 * Germany does not, so the field is disabled and its label takes the disabled text colour.
	 */
	@Test
	void theCountryDecidesWhetherTheCardZipIsAsked() {
		EntryScreen entry = open().entryScreen;
		entry.countryMenu.selectItemWithTitle("United States");
		entry.countryMenuUpdated(null);
		assertTrue(entry.ccZipcode.isEnabled());
		assertSame(NSColor.controlTextColor(), entry.ccZipcodeLabel.textColor());

		entry.countryMenu.selectItemWithTitle("Germany");
		entry.countryMenuUpdated(null);
		assertFalse(entry.ccZipcode.isEnabled());
		assertSame(NSColor.disabledControlTextColor(), entry.ccZipcodeLabel.textColor());
	}

	/**
	 * A paper receipt inserts the receiptData view into the entry screen, grows the window by 134
	 * and adds 4.50: the euro total goes from 1.000,00 to 1.004,50, written with a dot for
	 * thousands and a comma for decimals. Choosing No receipt removes the view and restores both
	 * height and total.
	 */
	@Test
	void aReceiptWithAChargeAddsItsFieldsAndItsCharge() {
		KARTClientController controller = open();
		EntryScreen entry = controller.entryScreen;
		float height = controller.mainWindow.frame().height();
		entry.receiptMenu.selectItemWithTitle("Paper receipt");
		entry.receiptSelectionUpdated(null);
		assertSame(entry, entry.receiptData.superview());
		assertEquals(height + 134, controller.mainWindow.frame().height());
		assertEquals("1.004,50 EUR", entry.totalAmountDisplay.stringValue());

		entry.receiptMenu.selectItemWithTitle("No receipt");
		entry.receiptSelectionUpdated(null);
		assertNull(entry.receiptData.superview());
		assertEquals(height, controller.mainWindow.frame().height());
		assertEquals("1.000,00 EUR", entry.totalAmountDisplay.stringValue());
	}

	/**
	 * In a German window with only the first name filled, Purchase opens a German sheet. It lists
	 * each empty required field on its own indented dash line and leaves out the filled first
	 * name. Status stays 2000, so no order went out.
	 */
	@Test
	void emptyRequiredFieldsAreListedTranslatedAndNothingIsSent() {
		KARTClientController controller = open(l -> l.setLangCode("de"));
		controller.entryScreen.nameField1.setStringValue("Ada");
		controller.entryScreen.purchaseButtonClicked(null);
		assertEquals("Fehlende Angaben", controller.mainWindow.attachedSheet().title());
		String message = ((com.apple.cocoa.application.NSAlertPanel) controller.mainWindow.attachedSheet()).message();
		assertTrue(message.startsWith("Bitte ausfüllen:\n"));
		assertTrue(message.contains("  - Nachname"));
		assertTrue(message.contains("  - Kartennummer"));
		assertTrue(message.contains("  - Land"));
		assertFalse(message.contains("Vorname"));
		assertEquals(2000, controller.kartLoader.getModuleStatus());

		// In single-name mode the missing-field line reads Name rather than the last-name label.
		KARTClientController single = open(l -> l.setUseDualNames(false));
		single.entryScreen.purchaseButtonClicked(null);
		assertTrue(sheetMessage(single).contains("  - Name\n"));
	}

	/**
	 * This assumes a sheet is attached; the cast to NSAlertPanel is what gives access to the
	 * message text.
	 */
	static String sheetMessage(KARTClientController controller) {
		return ((com.apple.cocoa.application.NSAlertPanel) controller.mainWindow.attachedSheet()).message();
	}

	@Test
	void eachInvalidEntryGetsItsOwnSheet() {
		KARTClientController controller = open();
		EntryScreen entry = controller.entryScreen;
		// Month index 0 of the current year (index 0 of the year menu) is January. It is already
		// past only from February onward, so in January the expired-card case is skipped.
		if (Calendar.getInstance().get(Calendar.MONTH) > 0) {
			fillValid(entry);
			entry.ccMonthMenu.selectItemAtIndex(0);
			entry.ccYearMenu.selectItemAtIndex(0);
			assertSheet(controller, "Card expired");
		}
		fillValid(entry);
		entry.emailField.setStringValue("ada@example");
		assertSheet(controller, "Invalid e-mail");
		fillValid(entry);
		// A 12-digit number is not accepted as a card number, even though the Visa type was
		// chosen.
		entry.ccNumberField.setStringValue("1234 5678 9012");
		assertSheet(controller, "Invalid card number");
		fillValid(entry);
		// A 4-digit card zip fails under the United States country that fillValid selects.
		entry.ccZipcode.setStringValue("1234");
		assertSheet(controller, "Invalid card zip code");
		fillValid(entry);
		entry.receiptMenu.selectItemWithTitle("Paper receipt");
		entry.receiptSelectionUpdated(null);
		entry.receiptData.setStreet1("1 Main St");
		entry.receiptData.setCity("Springfield");
		entry.receiptData.setStateProvince("IL");
		// Six digits is neither the five-digit nor the nine-digit form the US rule accepts, so the
		// receipt address zip is rejected.
		entry.receiptData.setZipPostal("123456");
		assertSheet(controller, "Invalid zip code");

		// objectEdited validates the e-mail field on its own, with no Purchase press. A doubled @
		// brings the e-mail sheet. Across every case the connection count stays 0.
		fillValid(entry);
		entry.receiptData.setZipPostal("12345");
		entry.emailField.setStringValue("ada@@example.com");
		entry.objectEdited(entry.emailField);
		assertEquals("Invalid e-mail", controller.mainWindow.attachedSheet().title());
		assertEquals(2000, controller.kartLoader.getModuleStatus());
		assertEquals(0, controller.kartLoader.getConnectionCount());
	}

	/**
	 * Presses Purchase, expects the sheet title, then dismisses the sheet with the default button.
	 * Dismissing it lets the next case open its own sheet. Status 2000 confirms nothing was sent.
	 */
	static void assertSheet(KARTClientController controller, String title) {
		controller.entryScreen.purchaseButtonClicked(null);
		assertEquals(title, controller.mainWindow.attachedSheet().title());
		pressSheetButton(controller.mainWindow, 1);
		assertEquals(2000, controller.kartLoader.getModuleStatus());
	}

	/**
	 * Version info is one key=value pair per line. It carries the module, language and country
	 * versions read from their data, plus the loader's own version.
	 */
	@Test
	void versionInfoNamesEveryPart() {
		KARTClientController controller = open();
		String info = controller.kartLoader.getVersionInfo();
		assertTrue(info.contains("moduleVersion=1.00\nlangVersion=1.0\ncountryVersion=2.1"));
		assertTrue(info.contains("loaderVersion=1.01"));
	}
}
