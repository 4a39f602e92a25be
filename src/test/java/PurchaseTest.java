import static org.junit.jupiter.api.Assertions.*;

import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;
import com.lorrofen.kagiregistrationmodule.KagiModuleLoader;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import jaltetro.fwxmlobject.XMLObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import storeserver.StoreServer;

/** Sending the order to the store server stand-in, which listens on 127.0.0.1:80. */
class PurchaseTest extends ModuleSupport {

	/**
	 * The server started by serve, or null when a test runs with no server.
	 */
	private StoreServer _server;
	/**
	 * Held answers wait on this latch until a test or stopServer counts it down.
	 */
	private final CountDownLatch _release = new CountDownLatch(1);

	/** Receives the module's termination notification. */
	public static class Observer {
		/**
		 * A Vector has synchronized methods, so the test thread can read the size while another
		 * thread adds notifications.
		 */
		final List<NSNotification> notifications = new Vector<>();

		public void terminated(NSNotification notification) {
			notifications.add(notification);
		}
	}

	/**
	 * The selector must name a public method taking one NSNotification. The registration test
	 * shows that other parameter types are rejected.
	 */
	static final NSSelector TERMINATED = new NSSelector("terminated", new Class[] { NSNotification.class });
	final Observer observer = new Observer();
	KagiModuleLoader loader;

	@AfterEach
	void stopServer() throws Exception {
		// The latch is released before close, so a held handler returns instead of waiting out its
		// 20 seconds.
		_release.countDown();
		if (_server != null)
			_server.close();
	}

	// the server that answers as the test says; by default the stand-in's own unpaid answer.
	void serve(Answer answer) throws Exception {
		_server = new StoreServer(80) {
			protected String answer(XMLObject message, XMLObject order) throws Exception {
				// A null answer keeps the server's own default reply, which the unpaid test reads
				// as a decline.
				return answer == null ? super.answer(message, order) : answer.of(this, message, order);
			}
		};
	}

	interface Answer {
		String of(StoreServer server, XMLObject message, XMLObject order) throws Exception;
	}

	// a server that holds its answer until the test releases it.
	void serveHeld() throws Exception {
		// The reply waits up to 20 seconds for the latch and then sends a decline with status
		// 2000. This keeps the connection open while a test looks at the in-progress state.
		serve((server, message, order) -> {
			_release.await(20, TimeUnit.SECONDS);
			return server.envelope(message, 2000, "declined", order);
		});
	}

	/**
	 * The observer is registered before invokeUserInterface, so a termination is not missed.
	 */
	KARTClientController openWindow(String vendorData, Consumer<KagiModuleLoader> setup) {
		loader = behindCheck(vendorData, PRICES, setup);
		loader.registerForNotificationWithSelector(observer, TERMINATED);
		loader.invokeUserInterface();
		return (KARTClientController) get(loader, "_controller");
	}

	KARTClientController openWindow(Consumer<KagiModuleLoader> setup) {
		return openWindow(VENDOR, setup);
	}

	void purchase(KARTClientController controller) {
		fillValid(controller.entryScreen);
		controller.entryScreen.purchaseButtonClicked(null);
	}

	/**
	 * Waits up to 15 seconds for at least count notifications.
	 */
	void awaitNotifications(int count) throws Exception {
		assertTrue(waitFor(() -> observer.notifications.size() >= count, 15000), "no termination notification");
	}

	@Test
	void aValidPurchaseSendsTheOrderWithEverythingGiven() throws Exception {
		serveHeld();
		KARTClientController controller = openWindow(l -> {
			NSMutableDictionary acg = new NSMutableDictionary();
			acg.setObjectForKey("seat-7", "seat");
			l.setACGDictionary(acg);
			l.setOrderPassThroughData("pass-through");
			l.setPurchaseOrderNumber("PO-42");
			l.setAffiliateTrackingData("aff-9");
		});
		EntryScreen entry = controller.entryScreen;
		entry.receiptMenu.selectItemWithTitle("Paper receipt");
		entry.receiptSelectionUpdated(null);
		ReceiptData receipt = entry.receiptData;
		receipt.setStreet1("1 Main St");
		receipt.setCity("Springfield");
		receipt.setStateProvince("IL");
		receipt.setZipPostal("62701");
		purchase(controller);

		// While the held answer is pending, the status is 3000 and the progress screen is shown.
		assertEquals(3000, loader.getModuleStatus());
		assertSame(controller.progressScreen, controller.mainWindow.contentView());
		assertTrue(waitFor(() -> _server.lastOrder() != null, 10000));
		XMLObject order = _server.lastOrder();
		assertEquals("EUR", order.getAttribute("currency"));
		// The total is 1000.00 for the product plus 4.50 for the paper receipt, in euros.
		assertEquals("1004.50", order.getValueAtPath("total"));
		XMLObject item = order.getChildAtPath("items/item");
		assertEquals("6FEXX", item.getAttribute("vendorID"));
		assertEquals("6FEXX_1", item.getAttribute("partNo"));
		assertEquals("6FEXXWIDGET", item.getAttribute("dbName"));
		assertEquals("WID-1", item.getAttribute("supplierSKU"));
		assertEquals("Widget Pro", item.getAttribute("displayName"));
		assertEquals("1000.00", item.getValueAtPath("priceEach"));
		assertEquals("cardVisa", order.getAttributeAtPath("creditCard", "type"));
		assertEquals("4111111111111111", order.getValueAtPath("creditCard/number"));
		assertEquals("12", order.getValueAtPath("creditCard/expiryMonth"));
		// The expiry year is index 2 of the year menu, two years after the current year, as
		// fillValid chose.
		assertEquals(entry.ccYearMenu.itemTitleAtIndex(2), order.getValueAtPath("creditCard/expiryYear"));
		// fillValid's two comma-separated addresses arrive as two email elements, in entry order.
		Vector emails = order.getChildAtPath("customer").getChildrenNamed("email");
		assertEquals("ada@example.com", ((XMLObject) emails.get(0)).getValue());
		assertEquals("accounts@example.com", ((XMLObject) emails.get(1)).getValue());
		assertEquals("paper", order.getAttributeAtPath("receipt", "type"));
		assertEquals("true", order.getAttributeAtPath("receipt", "sendReceipt"));
		assertEquals("1 Main St", order.getValueAtPath("customer/address/street"));
		assertEquals("62701", order.getValueAtPath("customer/address/zipPostal"));
		assertEquals("seat-7", order.getChildWithMatchingAttributeAtPath("items/item/acg/acgInput/acgData", "key", "seat").getValue());
		assertEquals("pass-through", order.getValueAtPath("vendorData"));
		assertEquals("PO-42", order.getValueAtPath("purchaseOrderNumber"));
		assertEquals("aff-9", order.getValueAtPath("affiliateTracking"));
	}

	@Test
	void theUnpaidAnswerIsShownAndHandedBackToTheCallingApplication() throws Exception {
		serve(null);
		KARTClientController controller = openWindow(l -> { });
		purchase(controller);
		awaitNotifications(1);

		assertEquals(4000, loader.getModuleStatus());
		assertEquals("The store answered", controller.textScreen.displayTitle.stringValue());
		assertEquals("Your order was declined. Nothing was charged.", controller.textScreen.displayText.string());
		assertSame(controller.textScreen, controller.textScreen.urlView.superview());
		assertEquals("http://vendor.example/failed.html", controller.textScreen.urlView.urlField.stringValue());
		assertEquals(2000, loader.getTransactionStatus());
		assertEquals(_server.lastMessage().getAttribute("sourceTransactionKey"), loader.getTransactionKey());
		assertNotNull(loader.getTransactionKey());
		assertEquals("1", loader.getKagiTransactionID());
		// getXMLContent holds the order as sent, so the customer's first name can be read back
		// from it.
		assertEquals("Ada", new XMLObject(loader.getXMLContent()).getValueAtPath("customer/nameFirst"));
		// The notification's object is the loader itself.
		assertSame(loader, observer.notifications.get(0).object());
	}

	@Test
	void withoutATransactionFailureURLTheAnswerIsPlain() throws Exception {
		serve(null);
		// With the transactionFailureURL element removed from the vendor data, the answer uses the
		// plain view and the URL view is removed.
		KARTClientController controller = openWindow(VENDOR.replaceAll("<transactionFailureURL>.*</transactionFailureURL>", ""), l -> { });
		purchase(controller);
		awaitNotifications(1);
		assertSame(controller.textScreen, controller.textScreen.plainView.superview());
		assertNull(controller.textScreen.urlView.superview());
	}

	@Test
	void registeringForTheNotificationChecksObserverAndSelector() {
		KagiModuleLoader l = behindCheck(VENDOR, PRICES, x -> { });
		// The Java registration rejects a null observer, a null selector, a selector with the
		// wrong parameter type, and an observer without the method.
		assertThrows(IllegalArgumentException.class, () -> l.registerForNotificationWithSelector(null, TERMINATED));
		assertThrows(IllegalArgumentException.class, () -> l.registerForNotificationWithSelector(observer, null));
		assertThrows(IllegalArgumentException.class, () -> l.registerForNotificationWithSelector(observer,
				new NSSelector("terminated", new Class[] { Object.class })));
		assertThrows(IllegalArgumentException.class, () -> l.registerForNotificationWithSelector(new Object(), TERMINATED));
		// The ObjC variant accepts an observer lacking the method without throwing.
		l.registerForNotificationObjC(new Object(), TERMINATED);
	}

	// the paid answer, made by the test alone: codes computed from the order.
	static String paid(StoreServer server, XMLObject message, XMLObject order) throws Exception {
		String name = order.getValueAtPath("customer/nameFirst") + " " + order.getValueAtPath("customer/nameLast");
		order.setValueAtPath("items/item/acg/acgOutput/acgCode/keywords", name, true);
		order.setValueAtPath("items/item/acg/acgOutput/acgCode/keywords8Bit", name.toUpperCase(), true);
		order.setValueAtPath("items/item/acg/acgOutput/acgCode/activationCode",
				"CODE-" + order.getValueAtPath("creditCard/number").substring(12), true);
		return server.envelope(message, 5000, "Thank you.", order);
	}

	@Test
	void thePaidAnswerShowsTheCodes() throws Exception {
		serve(PurchaseTest::paid);
		KARTClientController controller = openWindow(l -> { });
		purchase(controller);
		awaitNotifications(1);

		// Both the shown fields and the loader getters carry the uppercased name and CODE-1111,
		// with transaction status 5000.
		assertSame(controller.textScreen, controller.textScreen.regcodeView.superview());
		assertEquals("ADA LOVELACE", controller.textScreen.regcodeView.usernameField.stringValue());
		assertEquals("CODE-1111", controller.textScreen.regcodeView.regcodeField.stringValue());
		assertEquals("ADA LOVELACE", loader.getUsername());
		assertEquals("CODE-1111", loader.getRegcode());
		assertEquals(5000, loader.getTransactionStatus());
	}

	@Test
	void thePaidAnswerIsPlainWhenCodesAreNotShown() throws Exception {
		serve(PurchaseTest::paid);
		// With showRegcodeToUser false, the window uses the plain view, yet getRegcode still
		// returns the code.
		KARTClientController controller = openWindow(l -> l.setShowRegcodeToUser(false));
		purchase(controller);
		awaitNotifications(1);
		assertSame(controller.textScreen, controller.textScreen.plainView.superview());
		assertEquals("CODE-1111", loader.getRegcode());
	}

	@Test
	void withNoServerTheBuyerMayRetryUntilTheLastAttempt() throws Exception {
		// With no server and a limit of 2, the first failure gives -500 and offers the retry view
		// while the status stays 2000. The retry is the last attempt, so it ends the module at
		// 5000 with the offline URL.
		KARTClientController controller = openWindow(l -> l.setConnectionLimit(2));
		purchase(controller);
		assertTrue(waitFor(() -> controller.textScreen.retryView.superview() != null, 10000));
		assertEquals(-500, loader.getConnectionStatus());
		assertEquals(2000, loader.getModuleStatus());
		assertEquals("No connection yet", controller.textScreen.displayTitle.stringValue());

		controller.retryButtonClicked(null);
		awaitNotifications(1);
		assertEquals(2, loader.getConnectionCount());
		assertEquals(5000, loader.getModuleStatus());
		assertEquals("No connection", controller.textScreen.displayTitle.stringValue());
		assertEquals("http://vendor.example/offline.html", controller.textScreen.urlView.urlField.stringValue());
	}

	@Test
	void theLastFailureIsPlainWithoutAConnectionFailureURL() throws Exception {
		KARTClientController controller = openWindow(VENDOR.replaceAll("<connectionFailureURL>.*</connectionFailureURL>", ""), l -> { });
		purchase(controller);
		awaitNotifications(1);
		assertEquals(5000, loader.getModuleStatus());
		assertSame(controller.textScreen, controller.textScreen.plainView.superview());
	}

	@Test
	void noInstanceAvailableAllowsARetry() throws Exception {
		// This exact reply text gives -300 and still offers a retry.
		serve((server, message, order) -> "Sorry: no instance available");
		KARTClientController controller = openWindow(l -> l.setConnectionLimit(2));
		purchase(controller);
		assertTrue(waitFor(() -> controller.textScreen.retryView.superview() != null, 10000));
		assertEquals(-300, loader.getConnectionStatus());
	}

	@Test
	void anAnswerThatIsNoEnvelopeAllowsNoRetry() throws Exception {
		// A reply that is not an envelope gives -200 and no retry view.
		serve((server, message, order) -> "no envelope here");
		KARTClientController controller = openWindow(l -> l.setConnectionLimit(2));
		purchase(controller);
		awaitNotifications(1);
		assertEquals(-200, loader.getConnectionStatus());
		assertNull(controller.textScreen.retryView.superview());
	}

	@Test
	void aServerSlowerThanTheTimeoutTimesOut() throws Exception {
		serveHeld();
		// The 3000-millisecond timeout is far below the held answer's 20-second wait, so the
		// connection ends with -600.
		KARTClientController controller = openWindow(l -> l.setTransactionTimeout(3000));
		purchase(controller);
		assertTrue(waitFor(() -> loader.getConnectionStatus() == -600, 10000));
	}

	@Test
	void aVerboseConnectionShowsTheTranslatedSteps() throws Exception {
		serve(null);
		KARTClientController controller = openWindow(l -> {
			// The long timeout keeps the connection alive long enough for the progress text to
			// show the translated Sending data step.
			l.setUseVerboseConnection(true);
			l.setTransactionTimeout(60000);
		});
		purchase(controller);
		assertTrue(waitFor(() -> "Sending data".equals(controller.progressScreen.progressTextDisplay.stringValue()), 15000));
	}

	@Test
	void cancellingDuringTheConnectionEndsTheModule() throws Exception {
		serveHeld();
		KARTClientController controller = openWindow(l -> { });
		purchase(controller);
		// Cancel during the connection asks first. Button 0 cancels: status 4500, a cancellation
		// text and exactly one notification.
		controller.terminationButtonClicked(null);
		assertEquals("Cancel the order?", controller.mainWindow.attachedSheet().title());
		pressSheetButton(controller.mainWindow, 0);

		assertEquals(4500, loader.getModuleStatus());
		assertEquals("Order cancelled", controller.textScreen.displayTitle.stringValue());
		assertEquals(1, observer.notifications.size());
	}

	@Test
	void continuingDuringTheConnectionLetsTheOrderGoOn() throws Exception {
		serveHeld();
		KARTClientController controller = openWindow(l -> { });
		purchase(controller);
		controller.terminationButtonClicked(null);
		// Button 1 closes the sheet and leaves the order running at 3000. Releasing the held
		// answer then ends the module at 4000.
		pressSheetButton(controller.mainWindow, 1);
		assertNull(controller.mainWindow.attachedSheet());
		assertEquals(3000, loader.getModuleStatus());
		_release.countDown();
		awaitNotifications(1);
		assertEquals(4000, loader.getModuleStatus());
	}

	@Test
	void closingBeforeAnyAttemptAsksFirst() {
		KARTClientController controller = openWindow(l -> { });
		// Before any attempt, closing is refused and a sheet asks first. Button 0 hides the window
		// and sets 6000 with one notification.
		assertFalse(controller.windowShouldClose(null));
		assertTrue(controller.mainWindow.isVisible());
		assertEquals("Close the window?", controller.mainWindow.attachedSheet().title());
		pressSheetButton(controller.mainWindow, 0);

		assertFalse(controller.mainWindow.isVisible());
		assertFalse(loader.windowIsOpen());
		assertEquals(6000, loader.getModuleStatus());
		assertEquals(1, observer.notifications.size());
	}

	@Test
	void closingAfterAResultClosesAtOnceWithoutASecondNotification() throws Exception {
		serve(null);
		KARTClientController controller = openWindow(l -> { });
		purchase(controller);
		awaitNotifications(1);
		// After a result, the window closes at once and the status becomes 6000, with no second
		// notification.
		assertTrue(controller.windowShouldClose(null));
		assertEquals(6000, loader.getModuleStatus());
		assertFalse(loader.windowIsOpen());
		assertEquals(1, observer.notifications.size());
	}

	@Test
	void theCallingApplicationClosesTheWindow() {
		KARTClientController controller = openWindow(l -> { });
		assertTrue(loader.windowIsOpen());
		// terminateUserInterface from the calling application hides the window and windowIsOpen
		// turns false.
		loader.terminateUserInterface(false);
		assertFalse(controller.mainWindow.isVisible());
		assertFalse(loader.windowIsOpen());
	}

	@Test
	void aboutAndSecurityIDOpenTheSelectedLanguagesURL() throws Exception {
		serve(null);
		KARTClientController controller = openWindow(l -> { });
		controller.entryScreen.setSelectedLangCode("de");
		// printedBy captures the printed line naming each opened URL. The about URL carries the
		// selected language's suffix; the security ID URL does not.
		assertTrue(printedBy(() -> controller.aboutKagiButtonClicked(null)).contains("opens URL: http://kagi.example/about_de"));
		assertTrue(printedBy(() -> controller.securityIDButtonClicked(null)).contains("opens URL: http://kagi.example/securityid"));

		controller.entryScreen.setSelectedLangCode("en");
		purchase(controller);
		awaitNotifications(1);
		assertTrue(printedBy(() -> controller.textScreen.urlView.launchURLButtonClicked(null))
				.contains("opens URL: http://vendor.example/failed.html"));
		// Printing outputs the result title and text currently on the text screen.
		String printed = printedBy(() -> controller.printButtonClicked(null));
		assertTrue(printed.contains("The store answered"));
		assertTrue(printed.contains("Your order was declined. Nothing was charged."));
	}

	@Test
	void aNewerLanguageDocumentIsFetchedButRefusedUnsigned() throws Exception {
		serve(null);
		// The price data announces language version 2.0 against the loaded 1.0, so initialisation
		// downloads /lang from the server. The download is not authenticated and is refused,
		// leaving the old language data and status 0.
		String german = resource("lang.xml").replace("version=\"1.0\"", "version=\"2.0\"");
		_server.putDocument("/lang", german);
		// A one-element array lets the setup lambda hand back the language data read before the
		// second initialisation.
		String[] before = new String[1];
		String printed = printedBy(() -> {
			KagiModuleLoader l = behindCheck(VENDOR, PRICES.replace("langVersion=\"1.0\"", "langVersion=\"2.0\""), x -> {
				x.setDebugEnabled(true);
				before[0] = x.getLangData();
			});
			assertEquals(0, l.getModuleStatus());
			assertEquals(before[0], l.getLangData());
		});
		assertTrue(printed.contains("Successfully downloaded lang file."));
		assertTrue(printed.contains("Lang file NOT authenticated."));
	}
}
