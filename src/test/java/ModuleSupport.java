import static org.junit.jupiter.api.Assertions.assertEquals;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSWindow;
import com.lorrofen.fwkagiencryption.KAGIEncryption;
import com.lorrofen.kagiregistrationmodule.KagiModuleLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test helpers. Tests begin behind the signature check: the loader is handed the language XML and
 * the hex-encoded price data by reflection, as if both had passed the check, and initialised
 * again; from there on everything goes through the module's real path.
 */
class ModuleSupport {

	static String resource(String name) {
		try {
			return new String(Files.readAllBytes(Paths.get("src/test/resources", name)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static final String VENDOR = resource("vendor.xml");
	static final String PRICES = resource("pricedata.xml");

	static KagiModuleLoader behindCheck(String vendorData, String priceXML, Consumer<KagiModuleLoader> setup) {
		KagiModuleLoader loader = new KagiModuleLoader();
		loader.initializeWithSuppliedData(vendorData);
		set(loader, "_langData", resource("lang.xml"));
		set(loader, "_kagiSuppliedKARTData", KAGIEncryption.hexEncode(priceXML, true));
		setup.accept(loader);
		loader.initializeWithSuppliedData(vendorData);
		return loader;
	}

	static KARTClientController open(Consumer<KagiModuleLoader> setup) {
		KagiModuleLoader loader = behindCheck(VENDOR, PRICES, setup);
		loader.invokeUserInterface();
		return (KARTClientController) get(loader, "_controller");
	}

	static KARTClientController open() {
		return open(loader -> { });
	}

	static void set(Object target, String field, Object value) {
		try {
			Field f = target.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.set(target, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Object get(Object target, String field) {
		try {
			Field f = target.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// the buyer's valid entries: a Visa card, with the United States as country.
	static void fillValid(EntryScreen entry) {
		entry.nameField1.setStringValue("Ada");
		entry.nameField2.setStringValue("Lovelace");
		entry.emailField.setStringValue("ada@example.com, accounts@example.com");
		entry.countryMenu.selectItemWithTitle("United States");
		entry.countryMenuUpdated(null);
		entry.ccTypeMenu.selectItemWithTitle("Visa");
		entry.cardTypeMenuUpdated(null);
		entry.ccNumberField.setStringValue("4111 1111-1111 1111");
		entry.securityIDField.setStringValue("123");
		entry.ccMonthMenu.selectItemAtIndex(11);
		entry.ccYearMenu.selectItemAtIndex(2);
		entry.ccZipcode.setStringValue("12345");
	}

	// the buyer presses a button of the sheet on the window: 1 default, 0 alternate.
	static void pressSheetButton(NSWindow window, int returnCode) {
		NSApplication.sharedApplication().endSheet(window.attachedSheet(), returnCode);
	}

	static void assertItems(NSPopUpButton menu, String... titles) {
		assertEquals(titles.length, menu.numberOfItems());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], menu.itemTitleAtIndex(i));
	}

	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	// what the stand-ins print (URLs opened, pages printed) while the action runs.
	static String printedBy(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
}
