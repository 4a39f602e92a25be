import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.lorrofen.fwkagiencryption.KAGIKey;
import com.lorrofen.fwkartserverconnection.KARTServerConnection;
import com.lorrofen.kagiregistrationmodule.KARTControllerObject;
import com.lorrofen.kagiregistrationmodule.KARTPriceListing;
import com.lorrofen.kagiregistrationmodule.KagiModuleLoader;
import com.lorrofen.kagiregistrationmodule.StatusCodes;

import java.math.BigDecimal;

import jaltetro.fwxmlobject.XMLObject;

//*******************************************************************************
//
// CLIENT-SPECIFIC CONTROLLER CLASS FOR KAGI REGISTRATION MODULE
//
//*******************************************************************************

public class KARTClientController implements KARTControllerObject, StatusCodes, KARTConstants
{
	// client-specific implementation of KARTControllerObject interface
	// sets up and controls all the ui elements
	
	// members/accessors
	
	// the loader object.
	KagiModuleLoader kartLoader;
	
	// references to main window and its ui elements
	NSPanel mainWindow;				// the application's main window (floating panel)
	/**
	 * These screen fields must be non-null by the time awakeFromNib runs, because
	 * initializeEverything and the message handlers use them without null checks.
	 */
	EntryScreen entryScreen; 		// the screen that collects user input
	ProgressScreen progressScreen;	// the screen that displays a progress wheel while the order is being processed
	TextScreen textScreen;			// a screen to display alert text and a button
	NSView blankView;				// an empty view, used as a transitional view
	
	// the translation basket object
	KARTTranslationBasket translationBasket;
	
	// how the user's first and last name are determined
	private boolean _useDualNameFields = true; // determines whether user's first and last name is entered in two separate fields or one
	private NSBundle _aBundle;					// bundle object used to load resources
	private KAGIKey _kagiKey;					// the key object used in encrypting strings
	private Thread _connectionThread;			// the thread that manages network communications 
	
	private boolean _showRegcodes = true;		// whether or not the regcodes should be shown to the user or not

	/**
	 * The default of 3 is replaced during initialization by setAllowedAttempts, which turns any
	 * value of zero or less into 1.
	 */
	private int _allowedAttempts = DEFAULT_ALLOWED_CONNECTION_ATTEMPTS;			// default setting for the number of times the module will allow the connection to be attempted
	/**
	 * The count only ever goes up. sendRequest increments it before each attempt, so the limit
	 * applies across the whole life of the window.
	 */
	private int _attemptCount = 0;				// keeps track of the number of attempts made at connection
	private boolean _debugEnabled = false;		// whether debugging statements should be generated or not
	private boolean _verboseConnection = false;	// whether the request to the server should contain the verbose flag
	/**
	 * Starts true so that closing the window before any attempt shows the confirmation sheet
	 * instead of closing straight away.
	 */
	private boolean _retryWillBeAllowed = true;	// flag used to indicate whether another attempt at connection will be permitted
	/**
	 * Set by every call to endOfModuleLifeCycle, even when no notification was requested. The
	 * close handlers pass its negation so that they do not notify the loader a second time.
	 */
	private boolean _notificationSent = false;	// flag used to indicate whether kagi action has been terminated
	private boolean _windowIsOpen = false;		// flag used to indicate whether the main window is open
	
	private NSDictionary _initialValues;		 // dictionary that holds prepopulated values such as configuration data and data from another website
	
	private KARTTextTranslator _textTranslator;	// object that is used to translate text strings for the user
	private KARTCountryList _countryList;		// object that manages display of localized country names
	private KARTPriceListing _priceListing;		// object that manages display of prices and sales tax

	// connection objects
	private KARTConnectionThread _kartConnection;
	/**
	 * Fetched from _kartConnection on the first call to getConnectionObject that finds it, then
	 * kept.
	 */
	private KARTServerConnection _connectionObject;
	
	// status and username/regcode
	private String _versionInfo;
	/**
	 * These response values are filled lazily. Null means not fetched yet, so the lookup is tried
	 * again on every call until it yields a value.
	 */
	private String _status;
	private String _kartTransactionKey;
	private String _kagiTransactionID;	
	private String _userMessageString;
	private String _xmlContent;
	private String _username;
	private String _regcode;

	//***********************************************
	// ALL-IMPORTANT INIT METHODS
	//***********************************************
	
	public void awakeFromNib()
	{
		// initialize all the objects in this controller.
	
		// send to std output if loader object does not exist in this instance
		if (kartLoader == null) System.out.println("null KagiModuleLoader object in registration module awake from nib!");
		else setDebugEnabled(kartLoader.getDebugEnabled());
		
		// output prints nothing unless debugging is enabled, so this line depends on
		// setDebugEnabled having run first.
		output("Awake from nib called in KARTClientController object...");
		
		// initializes everything upon class load
		try { 
			// Module status 2000 is set only when initialization completes without an exception.
			// Any failure is swallowed here and reported only when debugging is on.
			initializeEverything();
			setModuleStatus(USER_INTERFACE_ACTIVE);
		} catch (Exception e) { 
			output("Exception during initialization: " + e.toString()); 
		} 
	}

	/**
	 * Order matters: supporting objects and _initialValues must exist before the prepopulated
	 * flags are read, and the entry screen must get its flags before it becomes the content view.
	 * The window is shown only at the end.
	 */
	private void initializeEverything()
	// initialize all the members of this controller	
	{
		// set up all the supporting objects that the controller will use
		initializeSupportingObjects();

		//***********************************************************************
		// INITIAL VALUES
		// passed in by the KagiModuleLoader object
		//***********************************************************************
		
		// see about the type of connection that will be used
		Boolean verboseConnection = KARTUtils.getPrepopulatedValueAsBoolean("useVerboseConnection", _initialValues);
		// A null result means the key was not supplied, so the field keeps its default.
		if (verboseConnection != null) _verboseConnection = verboseConnection.booleanValue();	
		
		// see about the style of user name entry field.
		Boolean dualNames = KARTUtils.getPrepopulatedValueAsBoolean("useDualNames", _initialValues);
		if (dualNames != null) _useDualNameFields = dualNames.booleanValue();
		
		// see if regcode should be shown
		Boolean showCodes = KARTUtils.getPrepopulatedValueAsBoolean("showRegcodeToUser", _initialValues);
		if (showCodes != null) _showRegcodes = showCodes.booleanValue();

		// see about the number of times a connection should be attempted
		setAllowedAttempts(KARTUtils.getPrepopulatedValueAsInt("retryLimit", _initialValues));
				
		//***********************************************************************
		// INIT THE SCREENS
		//***********************************************************************
		// initialize the screens that will be used for display and collection of data
		// and display the entry screen as the main view of the window.

		// give the entry screen references to the objects it needs 
		entryScreen.initScreen(this, _textTranslator, _countryList, _priceListing, _useDualNameFields);	
		// The entry screen is loaded without a shadow reset; only the text screen resets the
		// shadow.
		loadScreen(entryScreen, false);

		//***********************************************************************
		// WINDOW CHARACTERISTICS
		//***********************************************************************
		// labels and such

		// set the window title
		updateWindowTitle();

		// a reference to the controller that can be called when the close button is pushed
		kartLoader.setKARTClientContoller(this);

		// the window needs to be released upon close since the entire module will terminate
		mainWindow.setReleasedWhenClosed(true);		
			
		// see whether this window should be a floating panel or a regular window
		// use false by default
		Boolean useFloatingPanel = KARTUtils.getPrepopulatedValueAsBoolean("useFloatingPanel", _initialValues);
		// Anything other than an explicit true, including a missing key, gives a regular
		// non-floating window.
		if (useFloatingPanel != null && useFloatingPanel.booleanValue()) mainWindow.setFloatingPanel(true);
		else mainWindow.setFloatingPanel(false);
		
		//***********************************************************************
		// INITIALIZATION COMPLETE, NOW DISPLAY THE WINDOW
		//***********************************************************************
			
		// center the window
		mainWindow.center();
		
		// set it on top
		mainWindow.makeKeyAndOrderFront(null);
		// Set after the window is ordered front, so sheetDidDismiss only refronts a window that
		// has actually been shown.
		setWindowIsOpen(true);
		
		// debugging
		output("initialization complete.");
	}
	
	private void initializeSupportingObjects()
	// initialize all the objects that will be used to support the work of this controller
	// those objects are: the bundle object, the key object, the text translator, the country list, the price listing and the dictionary of initial values
	{
		// create the bundle object from this class
		_aBundle = NSBundle.bundleForClass(KARTClientController.class);
		
		// create the key object
		_kagiKey = new KAGIKey(KEY, MODULUS);
		
		// set up the text translator
		String langData = kartLoader.getLangData();
		// The translator is built from the loader's language data, so the loader must already be
		// set.
		_textTranslator = new KARTTextTranslator(langData, _debugEnabled);
		
		// set up the country list
		String countryData = kartLoader.getCountryData();
		_countryList = new KARTCountryList(countryData);
				
		// set up the price listing
		_priceListing = kartLoader.getPriceListing();
		
		// get the prepopulated values that might have been passed to the module
		_initialValues = kartLoader.getInitialValueDictionary();
	
		// debugging
		output("supporting objects initialized.");
	}
	
	
	//***********************************************
	public void initializeTranslationBasket()
	// place the translated text into the basket of label objects in the interface.
	{
		// Needs _textTranslator, so it only works once the supporting objects have been
		// initialized.
		translationBasket.initBasket(_textTranslator, _debugEnabled);
	}
	
	//***********************************************************************
	// ACCESSOR METHODS
	//***********************************************************************

	public String translate(String key, String defaultText)
	// access to the translation object.
	{
		// Passing the key as the default, as most callers here do, makes a missing translation
		// show the key itself.
		return _textTranslator.translate(key, defaultText);
	}
	
	public void updateWindowTitle()
	// sets the translated window title
	{
		// get the base title
		String title = translate("windowTitle", "Purchase Through Kagi");
				
		// update the title on the window
		mainWindow.setTitle(title);
	}

	//***********************************************
	// The method for showing different ui options.
	private void loadScreen(NSView screen, boolean orderFront)
	{
		// Loads a screen without resetting the window shadow.
		loadScreen(screen, orderFront, false);
	}
	private void loadScreen(NSView screen, boolean orderFront, boolean resetShadow)
	// swap in the appropriate main screen view for this window
	{
		// prevent null screen being loaded in.
		if (screen == null) return;
	
		// swap in the blank view while the window is being resized
		mainWindow.setContentView(blankView);
			
		// see if the new screen implements the the resize handler interface.
		// if it does, it may want to resize the window,
		// if not, it will stay the size it is.
		NSSize size = null;
		// Screens that do not implement TellsSize leave size null, and the window keeps its
		// current size.
		if (TellsSize.class.isInstance(screen)) {
			TellsSize asker = (TellsSize)screen;
			size = asker.appropriateSize();
		}
		
		// The resize happens while the blank view is the content view, so the outgoing screen is
		// never laid out at the new size.
		if (size != null) { resize(size); }
	
		// set its content view
		mainWindow.setContentView(screen);

		// the shadow reset for the text screen but not for the entry and progress screens
		if (resetShadow) resetShadow();
	}
	
	/**
	 * Turning the shadow off and back on makes the window redraw its shadow to match the new
	 * content.
	 */
	private void resetShadow()
	// reset the window shadow
	{
		mainWindow.setHasShadow(false);
		mainWindow.setHasShadow(true);
	}
	
	//***********************************************
	public void resize(NSSize size)
	// update the size of the containing window.
	// accepts the size which the window should become.
	// the position of the top-left corner is held constant, while the bottom-right
	// corner is shifted up or down.
	{
		// A null size leaves the window unchanged.
		if (size == null) return;
	
		// get the new width and height values
		float newWidth = size.width();
		float newHeight = size.height();
		
		// get the frame of the window
		NSRect frame = mainWindow.frame();
		
		// adjust the y value for the window to reflect the new height
		float yDiff = newHeight - frame.height();
		// Cocoa frames have their origin at the bottom left, so y drops by the height gain to keep
		// the top edge fixed. For example, y=100 and height=300 resized to 400 gives yDiff=100 and
		// newY=0; the top stays at 400.
		float newY = frame.y() - yDiff;
		
		// construct a new frame to reflect the size and position
		// of the resized window
		NSRect newFrame = new NSRect(frame.x(), newY, newWidth, newHeight);
		
		// update the frame of the window (the 'true' values indicate that the window
		// should be animated as it is being resized)
		mainWindow.setFrame(newFrame, true, true);			
	}
	
	//***********************************************
	public void updateTranslationBasket()
	{
		// when the language menu selection is changed, update the texts of all the interface items in the entry screen.
		translationBasket.update();
	}

	//***********************************************
	public BigDecimal  getPrice()
	// returns the regular price, based on the currency code.
	// the locale of the chosen country in the entry screen is used as a key into the price data currency code.
	{
		// The selected country decides the currency, and the price listing returns the price in
		// that currency.
		String currencyID = entryScreen.getSelectedCurrencyCode();
		return _priceListing.getPrice(currencyID);	
	}
	
	//***********************************************
	public BigDecimal  getReceiptCharge()
	// returns the additional charge for an optional paper receipt if the user checks the corresponding check box
	{
		// With the receipt box unchecked the charge is zero, so the total equals the plain price.
		if (entryScreen.getIncludeReceipt() == true) {
			// get the currency code corresponding to the selected country, and the receipt type that the user has selected
			// the locale of the chosen country in the entry screen is used as a key into the price data currency code.
			String currencyID  = entryScreen.getSelectedCurrencyCode();
			String receiptType = entryScreen.getReceiptSelection();
			
			// get the price associated with the currency and receipt choice
			return _priceListing.getReceiptCharge(currencyID, receiptType);
		
		} else return BigDecimal.valueOf(0);
	}
		
	//***********************************************
	public BigDecimal getTotal()
	// adds the receipt charge to the regular price
	{
		BigDecimal totalAmount = getPrice();
		BigDecimal receiptCharge = getReceiptCharge();
		// A null receipt charge is treated as no charge.
		if (receiptCharge != null) totalAmount = totalAmount.add(receiptCharge);
		
		return totalAmount;
	}
	
	//***********************************************
	public boolean getUseVerboseConnection()
	// informs callers of this method when the product has set the verboseConnetion setting to true
	{
		return _verboseConnection;
	}
	
	//***********************************************************************
	public void setAllowedAttempts(int value)
	// sets the maximum number of attempts that the user will be permitted to make when sending the
	// request initiated by the KARTConnectionThread object.
	{
		// sanity check
		if (value > 0) _allowedAttempts = value;
		// default to 1 as a failsafe
		else _allowedAttempts = 1;
	}
	
	//***********************************************************************
	public NSDictionary getInitialValues()
	// use to access the data passed in by the module loader object
	{
		return _initialValues;
	}
			
	//***********************************************************************
	public EntryScreen getEntryScreen()
	// use to access the entry screen
	{
		return entryScreen;
	}

	//***********************************************************************
	public ProgressScreen getProgressScreen()
	// use to access the progress screen
	{
		return progressScreen;
	}

	//***********************************************************************
	public KARTPriceListing getPriceListing()
	// use to access the data passed in by the module loader object
	{
		return _priceListing;
	}
	
	//***********************************************************************
	// CONNECTION OBJECT ACCESSOR METHODS
	//***********************************************************************
	public KARTServerConnection getConnectionObject()
	// accesses the object at the end of the chain in the order connection thread,
	// keeps a local reference to that object and returns it.
	{
		// move object up from the lower level
		if (_connectionObject == null && _kartConnection != null) {
			// Stays null until the connection thread has produced its connection object. After
			// that, the first object found is kept.
			_connectionObject = _kartConnection.getConnectionObject();
		}
		
		return _connectionObject;
	}
	
	//***********************************************************************
	// CONNECTION PROTOCOL AND USER INTERFACE RESPONSE CONTROL METHODS
	//***********************************************************************
	private void setRetryWillBeAllowed(boolean retryWillBeAllowed)
	// sets an instance variable to indicate whether another attempt at connection will be permitted
	{
		_retryWillBeAllowed = retryWillBeAllowed;
	}
	
	private boolean getRetryWillBeAllowed()
	// communicates the _retryWillBeAllowed flag value to the calling object
	{
		return _retryWillBeAllowed; 
	}
	
	private void setNotificationSent(boolean notificationSent)
	// sets an instance variable to indicate whether the end of the module's life cycle has been reported
	{
		_notificationSent = notificationSent;
	}
	
	private boolean getNotificationSent()
	// communicates the _notificationSent flag value to the calling object
	{
		return _notificationSent;
	}

	//***********************************************************************
	// MESSAGE/BUTTON RESPONSE METHODS
	//***********************************************************************
	public void sendKARTMessage()
	// triggers a new server request
	{
		// proceed with the transaction
		sendRequest();		
	}
	
	//***********************************************
	public void retryButtonClicked(Object sender)
	// sets off the text screen's retry button.
	{
		// Goes through sendRequest, so each retry also counts against the attempt limit.
		sendKARTMessage();
	}
	
	//***********************************************
	public void terminationButtonClicked(Object sender)
	// handles the text screen's termination button.
	{
		// Passing false marks the request as coming from a button rather than the close box, so
		// the window is closed by terminateUserInterface and the return value is ignored.
		userWouldLikeToTerminate(false);
	}
		
	//***********************************************
	public void aboutKagiButtonClicked(Object sender)
	// launches the "about kagi" URL based on the user's language selection
	{
		// get the code of the selected language
		String lang = entryScreen.getSelectedLangCode();
			
		// set it to en if for some reason the user didn't specify a code
		// this is a fall back strategy.
		if (lang == null) lang = "en";
					
		// retreive the URL that matches the language code
		String kagiURL = _priceListing.getAboutKagiURL(lang);

		// if no url was found, fall back to en.
		if (kagiURL == null && lang.equals("en") == false) {
			// Falls back to en only when en was not already the language tried, which avoids
			// repeating the same lookup.
			kagiURL = _priceListing.getAboutKagiURL("en");
		}
						
		// use the KartUtils utility to launch the necessary url in the user's
		// web browser if a url was found.
		if (kagiURL != null) KARTUtils.launchURL(kagiURL.trim());
	}
	
	//***********************************************
	public void securityIDButtonClicked(Object sender)
	// launches the "security id" URL based on the user's language selection
	{
		// get the code of the selected language
		String lang = entryScreen.getSelectedLangCode();
			
		// set it to en if for some reason the user didn't specify a code
		// this is a fall back strategy.
		if (lang == null) lang = "en";

		// retreive the URL that matches the language code
		String securityIDURL = _priceListing.getSecurityIDURL(lang);

		// if no url was found, fall back to en.
		if (securityIDURL == null && lang.equals("en") == false) {
			// Same en fallback as the about button; with no URL at all, nothing is launched.
			securityIDURL = _priceListing.getSecurityIDURL("en");
		}

		// use the KartUtils utility to launch the necessary url in the user's
		// web browser if a url was found.
		if (securityIDURL != null) KARTUtils.launchURL(securityIDURL.trim());

	}
	
	//***********************************************
	public void printButtonClicked(Object sender)
	// prints the text screen.
	{
		textScreen.print(null);
	}
	
	//***********************************************
	private boolean userWouldLikeToTerminate(boolean actionTriggeredFromWindowCloseButton)
	// handles the situation when the user clicks the terminate button
	{
		// first check to see if the connection is in progress,
		// if so ask the user whether the connection should be canceled.
		int moduleStatus = getModuleStatus();
		// 3000 is the status sendRequest sets while an attempt runs. The window stays open, and
		// any cancellation happens later in the sheet callback.
		if (moduleStatus == ATTEMPTING_TO_CONNECT_TO_SERVER) {
			String title = translate("exitModuleTitleWithConnect", "exitModuleTitleWithConnect");
			String text = translate("exitModuleTextWithConnect", "exitModuleTextWithConnect");
			String button1 = translate("continueConnection", "continueConnection");
			String button2 = translate("cancelConnection", "cancelConnection");
			// The context string must match the one checked in checkWindowCloseSheetResponse, or
			// the user's answer is ignored.
			alertSheet(title, text, button1, button2, "", "closeWindowDuringConnect");
			return false;
		}
		
		// make sure that termination warning is not displayed to the user
		// if retry is no longer allowed.
		if (getRetryWillBeAllowed() == false) {
			// make sure that an end of life cycle message is sent
			// unless one has already been sent by a previous call of this method
			if (actionTriggeredFromWindowCloseButton) {
				// From the close box, returning true lets Cocoa close the window itself, so only
				// the life cycle is ended, with status 6000. The loader is notified only if no
				// earlier call has done so.
				endOfModuleLifeCycle(USER_INTERFACE_CLOSED, !getNotificationSent());
				return true;
			} else {
				// close the window and send off a notification
				terminateUserInterface(!getNotificationSent());
				// From the termination button, terminateUserInterface closes the window itself, so
				// false is returned.
				return false;
			}
		}
		
		// if the connection has not yet been started
		// allow the user to cancel the process
		String title = translate("exitModuleTitle", "exitModuleTitle");
		// Reached while a retry is still possible, including before any attempt has been made, so
		// the user is asked to confirm the close.
		String text = translate("exitModuleText", "exitModuleText");
		String button1 = translate("doNotClose", "doNotClose");
		String button2 = translate("close", "close");
		alertSheet(title, text, button1, button2, "", "closeWindowBeforeConnect");
		return false;
	}
	
	//***********************************************
	private void checkWindowCloseSheetResponse(NSWindow sheet, int returnCode, Object contextInfo)
	// check the response sent when the user clicks a button in one of the close window alerts
	{
		// the context info string tells which alert sent the response
		if (String.class.isInstance(contextInfo) == false) return;
		
		// A return code of 0 is the AppKit alternate return, the second button, which here is
		// close or cancel connection. Alerts sent with a null context fail the String check above
		// and are ignored.
		if (contextInfo.equals("closeWindowBeforeConnect")) {
			// when it's the alert that warns the user not to press the close box before connection is initiated
			if (returnCode == 0) terminateUserInterface(true);
		} else if (contextInfo.equals("closeWindowDuringConnect")) {
			// when it's the alert that warns the user that the connection is in progress
			if (returnCode == 0) userCanceledWhileConnectionInProgress();
		}
	}
	
	//***********************************************
	private void userCanceledWhileConnectionInProgress()
	// gets called if the user clicks the "cancel connection" button during
	// the progress screen's indication that the connection is in progress
	{
		// stop the progress indicator in the progress screen
		progressScreen.finishProgressIndicator();
		
		// indicate that the connection was canceled
		setConnectionStatus(USER_CANCELED_STATUS);

		// indicate that retry will not be permitted
		setRetryWillBeAllowed(false);
		
		// inform the user that the connection was canceled.
		String messageTitle = translate("userCancelationTitle", "userCancelationTitle");
		// Order matters: status 2000 is set before endOfModuleLifeCycle overwrites it with 4500,
		// and the thread is stopped last, after the UI shows the cancellation.
		String messageText = translate("userCancelation", "userCancelation");
		
		// display the cancelation message, no retry is offered
		textScreen.reset();
		textScreen.setTitle(messageTitle);
		textScreen.setText(messageText);
		textScreen.setMode("plain");
		setModuleStatus(USER_INTERFACE_ACTIVE);
		loadScreen(textScreen, true, true);
		endOfModuleLifeCycle(USER_CANCELLED_CONNECTION, true);
		stopOrderThread();		
	}
	
	//***********************************************************************
	// REQUEST AND REPLY METHODS
	//***********************************************************************	
	
	private void sendRequest()
	// initiates the sending of the order.
	{
		// reset the status as connecting
		setModuleStatus(ATTEMPTING_TO_CONNECT_TO_SERVER);
	
		// increment the attempt counter
		_attemptCount++;
			
		// display the progress screen and reset it progress indicator
		progressScreen.resetProgressIndicator();
		// The progress text is set before the screen is swapped in, so the old text never shows.
		progressScreen.updateProgressText(translate("sendingOrder", "sendingOrder"));
		loadScreen(progressScreen, false);
		
		// start up the order thread.
		startOrderThread(); 	
	}
	
	private void startOrderThread()	
	// starts the sending of the order in the background, which allows the user then interact with the
	// window while the order is being sent.
	{
		// debugging
		output("ORDER THREAD BEGIN.\n", true);
	
		// create the order from the data the user entered
		KARTOrder kartOrder = KARTUtils.getKARTOrder(this);
		
		// get the email and the transaction key.
		String email = entryScreen.getEmail();
		// The transaction key is derived from the entered email by KARTUtils.
		String transKey = KARTUtils.getTransactionKey(email);
		
		// create the thread
		_kartConnection = new KARTConnectionThread(this, _priceListing, kartOrder, transKey, _debugEnabled);
		// KARTConnectionThread reports back through connectionThreadFinished when it is done.
		_connectionThread = new Thread(_kartConnection);
		
		// make sure it is in lowest priority.  this helps the ui seem responsive
		_connectionThread.setPriority(Thread.MIN_PRIORITY);
		
		// start it 
		_connectionThread.start();
	}
	
	/**
	 * Assumes startOrderThread has run; every shown caller reaches this only after a request was
	 * started.
	 */
	private void stopOrderThread()
	// stop the network connection
	{	
		// debugging
		output("ORDER THREAD END.\n", true);
	
		// stop it.
		_connectionThread.stop();
	}

	//***********************************************
	// CALLBACK
	//***********************************************
	public void connectionThreadFinished(int connectionStatus)
	// this is the method called by the connection
	// thread object after it has finished.  It permits the audit data to be
	// filled in and the proper user message to be displayed to the user.
	// These are the connection status values handled here:
	//		-10000		the send threw an exception
	//		-700		invalid URL
	//		-600		request timeout
	//		-500		connection exception
	//		-400		no response content
	//		-300		no server instance available
	//		-200		response data could not be parsed
	//		100			the exchange with the server completed
	{
		// stop the progress indicator in the progress screen
		progressScreen.finishProgressIndicator();
		
		//***********************************************************************
		// HANDLE SPECIFIC CONNECTION CODES
		//***********************************************************************
		
		setConnectionStatus(connectionStatus);
		
		// do special handling for certain connection codes
		if (connectionStatus == UNKNOWN_CONNECTION_EXCEPTION) {
			// Codes -10000, -700 and -200, and any unlisted code, never allow a retry. Only -600,
			// -500, -400 and -300 may, subject to the attempt limit.
			connectionFailure(false);
		} else if (connectionStatus == KARTServerConnection.SERVER_CONNECTION_INVALID_URL) {
			connectionFailure(false);
		} else if (connectionStatus == KARTServerConnection.SERVER_CONNECTION_TIMEOUT) {
			// a retry may be allowed
			connectionFailure(true);
		} else if (connectionStatus == KARTServerConnection.SERVER_CONNECTION_CONNECTION_EXCEPTION) {
			connectionFailure(true);
		} else if (connectionStatus == KARTServerConnection.SERVER_CONNECTION_NULL_RESPONSE_CONTENT) {
			connectionFailure(true);
		} else if (connectionStatus == KARTServerConnection.SERVER_CONNECTION_NO_AVAILABLE_INSTANCE) {
			connectionFailure(true);
		} else if (connectionStatus == KARTServerConnection.SERVER_CONNECTION_CAN_NOT_PARSE_DATA) {
			connectionFailure(false);
		} else if (connectionStatus == KARTServerConnection.SERVER_CONNECTION_SUCCESSFUL) {
			// the server responded
			connectionSuccess();
		} else {
			// other failure types
			connectionFailure(false);
		}
	
		// stop the thread that is used for retrieving the response.
		stopOrderThread();
	}
	
	//***********************************************************************
	// CONNECTION SUCCESS AND FAILURE HANDLING
	//***********************************************************************
	private void connectionFailure(boolean conditionAllowsRetry)
	// handles situations where the connection fails
	// determines whether another attempt will be allowed and displays a failure message
	// to the user, along with a retry button if it is
	{
		// determine if retry will be permitted.
		// this is false if the condition does not allow it and/or the attempt limit has been reached.
		output("connection failure, conditionAllowsRetry=" + conditionAllowsRetry + ", attempts=" + _attemptCount);
		boolean allowRetry;
		// A retry needs both a retryable condition and attempts left. With the limit at 3, the
		// third failure has _attemptCount=3, and 3 < 3 is false, so no retry is offered.
		if (_attemptCount < _allowedAttempts && conditionAllowsRetry) allowRetry = true;
		else allowRetry = false;
		output("retry will be allowed=" + allowRetry);
		
		// set the retry allowance.
		setRetryWillBeAllowed(allowRetry);
		
		// get the text message that corresponds to the type of failure to be displayed to the user
		String messageKey = "badConnection";
		if (allowRetry) messageKey = "badConnectionWithRetry";
		
		// The failure URL is used only when no retry is offered.
		String url = _priceListing.getConnectionFailureURL();
		
		// The title key is the message key plus "Title", for example
		// "badConnectionWithRetryTitle".
		String messageTitle = translate(messageKey + "Title", messageKey + "Title");
		String messageText = translate(messageKey, messageKey);
			
		// display the failure message, with a retry button or a url if available.
		// without a retry the module's life cycle ends.
		textScreen.reset();
		textScreen.setTitle(messageTitle);
		textScreen.setText(messageText);
		if (allowRetry) {
			textScreen.setMode("resultAllowRetry");
			// With a retry, the life cycle is not ended, so closing the window still asks for
			// confirmation.
			setModuleStatus(USER_INTERFACE_ACTIVE);
			loadScreen(textScreen, true, true);
		} else {
			// A URL that is blank or only whitespace counts as absent.
			if (url != null && url.trim().length() > 0) {
				textScreen.setURL(url.trim());
				textScreen.setMode("resultOfferURL");
				setModuleStatus(USER_INTERFACE_ACTIVE);
				loadScreen(textScreen, true, true);
				// Both no-retry branches end the module with status 5000.
				endOfModuleLifeCycle(NO_FURTHER_RETRIES, true);
			} else {
				textScreen.setMode("plain");
				setModuleStatus(USER_INTERFACE_ACTIVE);
				loadScreen(textScreen, true, true);
				endOfModuleLifeCycle(NO_FURTHER_RETRIES, true);
			}
		}
	}

	//***********************************************
	private void connectionSuccess()
	// configures the text screen to reflect a successful connection
	// this method displays the information that server has returned.
	{
		String messageTitle = translate("connectionSuccessTitle", "connectionSuccessTitle");
		String messageText = getUserMessageString();
		String status = getStatus();
		String url = _priceListing.getTransactionFailureURL();
			
		// debugging
		output("connection to server successful.");
		output("transaction status: " + status);
		
		// be sure that retry is not allowed.
		setRetryWillBeAllowed(false);
		
		// display the server returned alert text
		// these will also show the username and regcode
		textScreen.reset();
		textScreen.setTitle(messageTitle);
		textScreen.setText(messageText);
		
		// check to see if this status of this call has been a success,
		// if it has, show the codes to the customer if its ok
		if (status.equals("5000")) {
			String username = getUsername();
			String regcode = getRegcode();
			
			// Codes are shown when at least one of the two is present, so the other may be null.
			if (_showRegcodes && (username != null || regcode != null)) {
				textScreen.setUsername(username);
				textScreen.setRegcode(regcode);
				textScreen.setMode("resultShowCodes");
			} else {
				textScreen.setMode("plain");
			}

		} else if (url != null && url.trim().length() > 0) {
			textScreen.setURL(url.trim());
			textScreen.setMode("resultOfferURL");
		} else {
			textScreen.setMode("plain");
		}
		
		loadScreen(textScreen, true, true);
	
		// since the ui is set for staying up, reflect that in the
		// module status
		setModuleStatus(USER_INTERFACE_ACTIVE);
		
		// notifies objects outside the module that the connection has been made
		endOfModuleLifeCycle(SUCCESSFUL_CONNECTION_TO_SERVER, true);
	}
	
	//***********************************************************************
	// ALERT DIALOG DISPLAY
	//***********************************************************************
	
	public void alert(String titleKey, String defaultTitle, String textKey, String defaultText)
	// displays a non-critical notice alert
	{
		simpleAlertSheet(translate(titleKey, defaultTitle), translate(textKey, defaultText));
	}
	
	//***********************************************
	public void simpleAlertSheet(String title, String text)
	// displays a quick alert sheet with just an OK button
	{
		// A null context means the answer to this sheet is ignored by
		// checkWindowCloseSheetResponse.
		alertSheet(title, text, translate("ok", "OK"), "", "", null);
	}
	
	//***********************************************
	public void alertSheet(String title, String text, String button1, String button2, String button3, String context)
	// displays an alert sheet with the given data
	{
		// create an alertPanel
		NSSelector endSelector = new NSSelector("sheetDidEnd", new Class [] { NSWindow.class, Integer.TYPE, Object.class });
		// The selector names and argument types must match sheetDidEnd and sheetDidDismiss
		// exactly, or AppKit will not call them back on this controller.
		NSSelector dismissSelector = new NSSelector("sheetDidDismiss", new Class [] { NSWindow.class, Integer.TYPE, Object.class });
			
		NSAlertPanel.beginInformationalAlertSheet(title, button1, button2, button3, mainWindow, this, endSelector, dismissSelector, context, text);
	}
	
	//***********************************************
	public void sheetDidEnd(NSWindow sheet, int returnCode, Object contextInfo)
	// called when an alert sheet ends; passes the response on for checking
	{
		// check out the return code and the context string, if necessary
		checkWindowCloseSheetResponse(sheet, returnCode, contextInfo);	
	}
	
	//***********************************************
	public void sheetDidDismiss(NSWindow sheet, int returnCode, Object contextInfo)
	// implemented to display window after dismiss sheet is finished.
	{
		// make sure window is there.
		if (windowIsOpen()) 	mainWindow.makeKeyAndOrderFront(null);
	}
	
	//***********************************************
	public boolean windowShouldClose(Object anObject)
	// handles a click of the window's close button
	{
		// let the user terminate module is appropriate,
		// otherwise alert the user
		boolean closeWindow = userWouldLikeToTerminate(true);
		
		// Only when termination is allowed does the open flag drop; otherwise a sheet is showing
		// and the window stays open.
		if (closeWindow) {
			setWindowIsOpen(false);
			return true;
		} else return false;
	}
		
	//***********************************************************************
	// META DATA GATHERING METHODS
	// MOST OF THESE ARE GETTER METHODS FOR DATA THAT IS SHARED BY OBJECTS OUTSIDE THIS CONTROLLER
	//***********************************************************************

	public String getStatus()
	// access to the connection thread data.
	{
		// Stays null until the connection object has a response status.
		if (_status == null && getConnectionObject() != null) _status = getConnectionObject().getRequestStatus();
		return _status;
	}
	
	public String getKartTransactionKey()
	// the transaction key that is assigned by the client when it sends the request to the back end.
	{
		if (_kartTransactionKey == null && getConnectionObject() != null) {
			_kartTransactionKey = getConnectionObject().getKartTransactionKey();
		}
		return _kartTransactionKey;		
	}

	public String getKagiTransactionID()
	// the transaction ID that is assigned by the server when the request comes back as a success
	{
		if (_kagiTransactionID == null && getConnectionObject() != null) {
			_kagiTransactionID = getConnectionObject().getTransactionID();
		}
		return _kagiTransactionID;
	}
	
	public String getUserMessageString()
	// return the message returned by the server in the message tag
	{
		if (_userMessageString == null && getConnectionObject() != null) {
			_userMessageString = getConnectionObject().getUserMessageString();
		}
		return _userMessageString;
	}
	
	public String getXMLContent()
	// return the entire kartOrder content as a string of XML.
	// this permits the entire tag structure to be parsed at a later date.
	{
		if (_xmlContent == null && getConnectionObject() != null) {
			try {
				// Any failure, including a missing kartOrder child, leaves _xmlContent null, so
				// parsing is tried again on the next call.
				String xmlData = getConnectionObject().getResponseContent();
				XMLObject xmlObj = new XMLObject(xmlData);
				XMLObject orderObject = xmlObj.getChildNamed("kartOrder");
				_xmlContent = orderObject.getXML();
			} catch (Exception e) {}
		}
		return _xmlContent;
	}
	
	public String getUsername()
	// retrieve the username from the XML if it is there
	{	
		// Each getter parses both values, so a value that is really absent is parsed again on
		// every call.
		if (_username == null) parseUsernameAndRegcode();
		return _username;
	}
			
	public String getRegcode()
	{
		if (_regcode == null) parseUsernameAndRegcode();
		return _regcode;
	}
	
	public boolean windowIsOpen()
	{
		return _windowIsOpen;
	}
	
	//***********************************************************************
	// USER CLEANUP
	//***********************************************************************

	public void terminateUserInterface(boolean sendNotification)
	// close the window
	{	
		// indicate that window will be closed
		setWindowIsOpen(false);
		
		// terminate the module
		endOfModuleLifeCycle(USER_INTERFACE_CLOSED, sendNotification);
				
		// close the window
		mainWindow.close();
	}
	
	//***********************************************************************
	// INTERNAL METHODS
	// FOR GATHERING DATA - NOT FOR DIRECT USE
	//***********************************************************************
	
	private void parseUsernameAndRegcode()
	// retrieve the username and regcode from the XML if they are there
	{	
		String responseContent = getXMLContent();
		try {
			XMLObject xmlObj = new XMLObject(responseContent);
			// keywords8Bit takes priority; keywords is used when it is missing or empty. A null or
			// unparsable response leaves both fields as they were.
			_username = xmlObj.getValueAtPath("items/item/acg/acgOutput/acgCode/keywords8Bit");
			if (_username == null || _username.length() == 0) _username = xmlObj.getValueAtPath("items/item/acg/acgOutput/acgCode/keywords");
			_regcode = xmlObj.getValueAtPath("items/item/acg/acgOutput/acgCode/activationCode");
		}catch (Exception e){}
	}
	
	//***********************************************************************
	// MODULE STATUS CONTROL METHODS
	//***********************************************************************
	private void setConnectionStatus(int value)
	// connection status setter method
	{
		output("connection status updated: " + value);
		// Without a loader, status changes are only logged.
		if (kartLoader != null) kartLoader.setConnectionStatus(value);
	}
	//***********************************************
	private void setModuleStatus(int value)
	// module status setter method
	{
		output("module status updated: " + value);
		if (kartLoader != null) kartLoader.setModuleStatus(value);
	}
	//***********************************************
	private int getModuleStatus()
	// module status getter method
	{
		// Returns -1 without a loader, which never matches the in-progress status 3000.
		if (kartLoader != null) return kartLoader.getModuleStatus();
		else return -1;
	}
	//***********************************************
	private boolean connectionAttemptHasBeenMade()
	// whether a connection has been attempted
	{
		if (_attemptCount > 0) return true;
		else return false;
	}
	

	//***********************************************
	private void endOfModuleLifeCycle(int moduleStatus, boolean sendNotification)
	// terminate the module and send a notification to outside objects
	{
		output("endOfModuleLifeCycle called with status: " + moduleStatus);
		// Unlike the status setters, this uses the loader without a null check. The notification
		// flag is set even when sendNotification is false.
		setModuleStatus(moduleStatus);
		setNotificationSent(true);
		kartLoader.kartActionTerminated(sendNotification);
	}
			
	//***********************************************
	private void setWindowIsOpen(boolean windowIsOpen)
	// flag reflecting whether the window is visible or not.
	// is kept as a safety against situations where the module
	// may be shut down while the window is still open while the safeties
	// are being ignored
	{
		_windowIsOpen = windowIsOpen;
	}
	
	//***********************************************************************
	public void setDebugEnabled(boolean debugEnabled)
	// dynamically controls the debugging status of the module
	{
		_debugEnabled = debugEnabled;
	}
	
	//***********************************************
	private void output(String value)
	// send debugging output to system output
	{
		output(value, false);
	}
	
	private void output(String value, boolean extraReturn)
	{
		// Nothing is printed unless debugging is enabled. The extra return adds a blank line
		// before the thread start and end markers.
		if (_debugEnabled) {
			if (extraReturn) {
				System.out.println("\n\t*** " + value);	
			} else {
				System.out.println("\t*** " + value);		
			}
		}
	}
	
	//***********************************************************************
	// VERSION
	//***********************************************************************
	public String getVersionInfo()
	// returns version information about this module,
	// including version of the code, default language and country list.
	{
		// Built once and cached. Called before the translator and country list exist, it keeps
		// empty versions, giving "moduleVersion=1.00\nlangVersion=\ncountryVersion=".
		if (_versionInfo == null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("moduleVersion=" + VERSION_ID);
			
			buffer.append("\nlangVersion=");
			if (_textTranslator != null) buffer.append(_textTranslator.getVersionInfo());
			
			buffer.append("\ncountryVersion=");
			if (_countryList != null) buffer.append(_countryList.getVersionInfo());
									
			_versionInfo = buffer.toString();
		}
		return _versionInfo;
	}
}
