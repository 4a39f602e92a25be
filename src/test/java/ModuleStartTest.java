/*
 * Starts the module two ways. Without the signed files it stops at -1100 and refuses to open its
 * window. Behind the check, via behindCheck, the window opens with menus and displays filled from
 * the test vendor and price data.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.lorrofen.kagiregistrationmodule.KagiModuleLoader;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class ModuleStartTest extends ModuleSupport {

	@Test
	void withoutTheSignedFilesTheModuleReportsMissingLanguageData() {
		KagiModuleLoader loader = new KagiModuleLoader();
		loader.initializeWithSuppliedData(VENDOR);
		assertEquals(-1100, loader.getModuleStatus());
		assertThrows(IllegalStateException.class, loader::invokeUserInterface);
	}

	/**
	 * Opening the window moves the status from 0 to 2000 and makes the entry screen the window's
	 * content view.
	 */
	@Test
	void behindTheCheckTheWindowOpensFilledFromTheData() {
		KagiModuleLoader loader = behindCheck(VENDOR, PRICES, l -> { });
		assertEquals(0, loader.getModuleStatus());
		loader.invokeUserInterface();
		KARTClientController controller = (KARTClientController) get(loader, "_controller");
		EntryScreen entry = controller.entryScreen;

		assertEquals(2000, loader.getModuleStatus());
		assertTrue(controller.mainWindow.isVisible());
		assertSame(entry, controller.mainWindow.contentView());
		assertEquals("Purchase Through Kagi", controller.mainWindow.title());
		assertItems(entry.langMenu, "English", "Deutsch");
		// The country menu begins with a blank entry, so no country is preselected.
		assertItems(entry.countryMenu, "", "United States", "Germany", "Canada");
		assertItems(entry.currencyMenu, "euro", "US Dollar", "Yen");
		assertItems(entry.ccTypeMenu, "MasterCard", "Visa");
		assertItems(entry.receiptMenu, "No receipt", "Paper receipt", "Receipt by fax");
		assertEquals(12, entry.ccMonthMenu.numberOfItems());
		assertEquals("01", entry.ccMonthMenu.itemTitleAtIndex(0));
		// The year menu starts at the current year and lists twelve years.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), entry.ccYearMenu.itemTitleAtIndex(0));
		assertEquals(12, entry.ccYearMenu.numberOfItems());
		assertEquals("Widget Pro", entry.productNameDisplay.stringValue());
		// The default currency is euro, so the product's 1000.00 price shows as 1.000,00 EUR.
		assertEquals("1.000,00 EUR", entry.totalAmountDisplay.stringValue());
	}
}
