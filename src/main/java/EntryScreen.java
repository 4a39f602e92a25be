/*
 * Builds and runs a payment entry form as a Cocoa view. It fills its pop-up menus from the text
 * translator, the country list and the price listing, seeds them from the controller's initial
 * values, and keeps dependent parts in step: language, currency, country and receipt choices each
 * trigger updates of card types, receipt choices, the zip field, the total and the window size.
 * Menu titles are display strings, while the getters and setters convert to and from codes, so
 * selections survive rebuilding a menu in another language. Nothing here works until initScreen
 * has run, because the helpers and controller it stores are used by almost every method. A
 * purchase runs through dataIsValidForPurchase, which reports the first problem found, and then
 * asks the controller to send the message.
 */
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSSystem;
import com.lorrofen.kagiregistrationmodule.KARTPriceListing;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Vector;

/**
 * Form view whose outlets are connected from the interface file. CREDIT_CARD_YEARS and
 * WINDOW_WIDTH are not declared in this class, so they come from a supertype.
 */
public class EntryScreen extends NSView
		implements KARTConstants, TellsSize {
	/**
	 * Most methods use these outlets without null checks, so they must be connected before
	 * initScreen is called.
	 */
	public NSPopUpButton receiptMenu;
	public NSPopUpButton ccMonthMenu;
	public NSTextField ccNumberField;
	public NSPopUpButton ccTypeMenu;
	public NSPopUpButton ccYearMenu;
	public NSTextField ccZipcode;
	public NSPopUpButton countryMenu;
	public NSPopUpButton currencyMenu;
	public NSTextField emailField;
	public NSPopUpButton langMenu;
	public NSTextField nameField1;
	public NSTextField nameField1Label;
	public NSTextField nameField2;
	public NSTextField nameField2Label;
	public NSTextField productNameDisplay;
	public NSTextField finalProductNameDisplay;
	/**
	 * Separate view holding the receipt address fields. receiptSelectionUpdated adds it as a
	 * subview or removes it, and validation includes its fields only while a receipt is selected.
	 */
	public ReceiptData receiptData;
	public NSTextField securityIDField;
	public NSTextField totalAmountDisplay;
	// for IB:
	public NSBox box1;
	/**
	 * The outlets from here down are used only by setNameFields, which moves them up when the
	 * second name field is removed.
	 */
	public NSBox box2;
	public NSTextField ccNumberLabel;
	public NSTextField ccTypeLabel;
	public NSTextField ccZipcodeLabel;
	public NSTextField countryLabel;
	public NSTextField emailLabel;
	public NSTextField expiryMonthLabel;
	public NSTextField expiryYearLabel;
	public NSTextField securityIDLabel;
	public NSButton securityIDButton;
	public NSTextField receiptChoiceLabel;


	/**
	 * Records the view's unresized height so appropriateSize can work from a fixed base, not from
	 * a height that was already changed.
	 */
	public EntryScreen() {
		setBaseHeight();
	}

	/**
	 * Same as the no-argument constructor, but the base height comes from the given frame.
	 */
	public EntryScreen(NSRect frameRect) {
		super(frameRect);
		setBaseHeight();
	}

	/**
	 * Reads bounds once. Later window resizes do not change _baseHeight.
	 */
	private void setBaseHeight() {
		_baseHeight = this.bounds().height();
	}

    /**
     * Stores the helpers, then fills every menu before any preset value tries to select an item in
     * it. Later steps rely on the earlier ones, so the order of these calls matters.
     */
    public void initScreen(KARTClientController control, KARTTextTranslator tTrans, KARTCountryList cList, KARTPriceListing pListing, boolean usesDualNames) {
        _controller = control;
        _textTranslator = tTrans;
        _countryList = cList;
        _priceListing = pListing;
        _usesDualNames = usesDualNames;
        initCCDateMenus();
        initLangMenu();
        initCountryMenu();
        initCurrencyMenu();
        updateCardTypeMenu();
        updateReceiptMenu();
        // Runs before presets are applied, so in single-name mode setLastName finds no field to
        // fill.
        setNameFields();
        // Must come before initPresetValues, because setSelectedLangCode calls langMenuUpdated,
        // and that calls _controller.updateTranslationBasket.
        control.initializeTranslationBasket();
        initPresetValues();
        updateProductNameDisplay();
        updateMonetaryDisplayValues();
        // Brings the zip field state, receipt subview, window size and total into line with
        // whatever selections the presets left.
        countryMenuUpdated(null);
        receiptSelectionUpdated(null);
    }

	// if we're only using 1 name field, need to remove nameField2 and
	// shift all the other objects up by one row
	private void setNameFields() {
		if (!_usesDualNames) {
			nameField2.removeFromSuperview();
			nameField2Label.removeFromSuperview();
			nameField1Label.setStringValue("name");
			// Each call moves a view up by one row (_FIELD_HEIGHT); appropriateSize takes the same
			// amount off the window height.
			adjustItemForRemovedNameField(box1);
			adjustItemForRemovedNameField(box2);
			adjustItemForRemovedNameField(ccNumberLabel);
			adjustItemForRemovedNameField(ccTypeLabel);
			adjustItemForRemovedNameField(ccZipcodeLabel);
			adjustItemForRemovedNameField(countryLabel);
			adjustItemForRemovedNameField(emailLabel);
			adjustItemForRemovedNameField(expiryMonthLabel);
			adjustItemForRemovedNameField(expiryYearLabel);
			adjustItemForRemovedNameField(securityIDLabel);
			adjustItemForRemovedNameField(receiptChoiceLabel);
			adjustItemForRemovedNameField(receiptMenu);
			adjustItemForRemovedNameField(ccMonthMenu);
			adjustItemForRemovedNameField(ccNumberField);
			adjustItemForRemovedNameField(ccTypeMenu);
			adjustItemForRemovedNameField(ccYearMenu);
			adjustItemForRemovedNameField(ccZipcode);
			adjustItemForRemovedNameField(countryMenu);
			adjustItemForRemovedNameField(emailField);
			adjustItemForRemovedNameField(securityIDField);
			adjustItemForRemovedNameField(securityIDButton);
		}
	}

	// we do this because once nameField2 is removed, there'll be a hole in the
	// interface where nameField2 used to be; we need to move all the bits
	// below up into nameField2's old spot
	private void adjustItemForRemovedNameField(NSView item) {
		// Skips an unconnected outlet instead of failing, so optional interface items can be left
		// out.
		if (item == null)
			return;
		// Adding to y moves the view up in the unflipped coordinate system; for example, y = 100
		// becomes 124 with the 24-point row height.
		NSPoint newOrigin = new NSPoint(item.frame().x(), item.frame().y()
				+ _FIELD_HEIGHT);
		item.setFrameOrigin(newOrigin);
	}

	// fill the drop-down menus for expiry date
	private void initCCDateMenus() {
		// Titles are zero-padded; getSelectedExpiryMonth strips the leading zero before parsing.
		String[] monthArray = { "01", "02", "03", "04", "05", "06", "07", "08",
				"09", "10", "11", "12" };
		ccMonthMenu.removeAllItems();
		ccMonthMenu.addItemsWithTitles(new NSArray(monthArray));

		// Years start at the current year and run for CREDIT_CARD_YEARS entries; with a value of
		// 3, the titles are this year and the next two.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		String[] yearArray = new String[CREDIT_CARD_YEARS];
		for (int i = 0; i < CREDIT_CARD_YEARS; i++) {
			yearArray[i] = String.valueOf(currentYear + i);
		}
		ccYearMenu.removeAllItems();
		ccYearMenu.addItemsWithTitles(new NSArray(yearArray));
	}

	private void initLangMenu() {
		// Items appear in the order the translator returns its display strings.
		String[] languages = _textTranslator.getLanguageDisplayStrings();
		langMenu.removeAllItems();
		for (int i = 0; i < languages.length; i++) {
			langMenu.addItem(languages[i]);
		}
		// if there's only one language, select it and disable the pop-up
		if (languages.length == 1) {
			langMenu.selectItemAtIndex(0);
			langMenu.setEnabled(false);
		}
	}

	private void initCountryMenu() {
		countryMenu.removeAllItems();
		// The blank first item leaves the country "unselected", so fieldIsEmpty(countryMenu)
		// reports it as missing until the user picks a real country.
		countryMenu.addItem("");
		String[] countries = _countryList.getCountryList();
		for (int i = 0; i < countries.length; i++) {
			countryMenu.addItem(countries[i]);
		}
	}

	private void initCurrencyMenu() {
		currencyMenu.removeAllItems();
		// Lists only the currencies the price listing offers for card payment.
		String[] currencyChoices = _priceListing.getCurrencyListForCards();
		for (int i = 0; i < currencyChoices.length; i++) {
			currencyMenu.addItem(currencyChoices[i]);
		}
	}

    /**
     * Each key is looked up twice: once to test for null and once to use it. A missing key leaves
     * the field or menu as it is. Language is set before currency, receipt and card type because
     * its update rebuilds those menus. Currency comes before card type because a currency change
     * also rebuilds the card menu.
     */
    private void initPresetValues(){
        if( presetValue("firstName") != null )
            setFirstName(presetValue("firstName"));
        if( presetValue("lastName") != null )
            setLastName(presetValue("lastName"));
        if( presetValue("email") != null )
            setEmail(presetValue("email"));
        if( presetValue("street1") != null )
            receiptData.setStreet1(presetValue("street1"));
        if( presetValue("street2") != null )
            receiptData.setStreet2(presetValue("street2"));
        if( presetValue("city") != null )
            receiptData.setCity(presetValue("city"));
        if( presetValue("stateProvince") != null )
            receiptData.setStateProvince(presetValue("stateProvince"));
        if( presetValue("zipPostal") != null )
            receiptData.setZipPostal(presetValue("zipPostal"));
        if( presetValue("countryCode") != null )
            setSelectedCountryCode(presetValue("countryCode"));
        // Always applied, because initialValueForLanguage falls back to a default instead of
        // returning null.
        setSelectedLangCode(initialValueForLanguage());
        if( presetValue("currencyCode") != null )
            setSelectedCurrencyCode(presetValue("currencyCode"));
        if( presetValue("receiptOption") != null )
            setReceiptSelection(presetValue("receiptOption"));
        if( presetValue("cardType") != null )
            setSelectedCardTypeID(presetValue("cardType"));
    }       

  /**
   * Picks the language in this order: a non-blank preset, then the system LANG variable, then
   * "en".
   */
  private String initialValueForLanguage(){
    String returnString;
    
    returnString = presetValue("langCode");
    if( returnString != null && returnString.trim().length() > 0){
	// if the basket specifies a language, use that
	return returnString.trim();
    }
    
    // if there's no language specified, try to use the system default
    
    try {
      // If LANG is missing, the null value makes the next line throw, and the catch falls through
      // to "en".
      String envLangString = (String)NSSystem.environment().objectForKey("LANG");
      
      // Keeps the text before the first underscore, so "fr_FR.UTF-8" gives "fr". A value with no
      // underscore makes substring throw, which also leads to "en".
      returnString = envLangString.substring(0, envLangString.indexOf('_')).trim();
      if( returnString.length() > 0){
	return returnString;
      }
    } catch (Exception e) {}

    // and if we can't find anything, return en
    return "en";
  }

	/**
	 * The result depends on both the selected currency and the selected language.
	 */
	private void updateCardTypeMenu() {
        String currencyID = getSelectedCurrencyCode();
        String lang = getSelectedLangCode();
        String[] cardTypes = _priceListing.getPaymentMethodList(currencyID, lang);
        // Looks up the previous selection's display string in the current language before the menu
        // is cleared. This lets the same payment method be chosen again after a language or
        // currency change.
        String selection = _priceListing.displayStringForPaymentMethodID(
                _previouslySelectedCardTypeID, lang);
        ccTypeMenu.removeAllItems();
        for (int i = 0; i < cardTypes.length; i++) {
            ccTypeMenu.addItem(cardTypes[i]);
        }
        if (selection != null) {
            ccTypeMenu.selectItemWithTitle(selection);
        }
        // Records whatever ended up selected, so the next rebuild can restore it.
        cardTypeMenuUpdated(null);
    }

	// if the selected country doesn't require a zip, that field
	// needs to be deactivated (grayed)
	private void updateCCZipField() {
		// Whether a zip is required depends on the selected country, so this must run again after
		// every country change.
		if (ccZipcodeIsRequired()) {
			ccZipcodeLabel.setTextColor(NSColor.controlTextColor());
			ccZipcode.setEnabled(true);
		} else {
			ccZipcodeLabel.setTextColor(NSColor.disabledControlTextColor());
			ccZipcode.setEnabled(false);
		}
	}

	private void updateProductNameDisplay() {
	    String lang = getSelectedLangCode();
	    String prodName = _priceListing.getDisplayName(lang);
	    
	    // A null name leaves the previous text in both labels.
	    if (prodName != null) {
		productNameDisplay.setStringValue(prodName);
		finalProductNameDisplay.setStringValue(prodName);
	    }
	}

	// uses BigDecimals!
	private void updateMonetaryDisplayValues() {
            // The total comes from the controller, is formatted in the selected currency, and
            // includes the currency code.
            BigDecimal totalAmount = _controller.getTotal();
            String totalDisplayString = _priceListing.formatMoney(
                totalAmount, getSelectedCurrencyCode(), true);  // true = show currency code
            totalAmountDisplay.setStringValue(totalDisplayString);
    }

	// if any of the selections from before are there, select them again;
	// otherwise select the top one
	private void updateReceiptMenu() {
		// _lastReceiptSelection holds a receipt type, not a display string, so it can be selected
		// again after the menu is rebuilt in another language.
		receiptMenu.removeAllItems();
		String[] receiptChoices = _priceListing
				.getReceiptList(getSelectedLangCode());
		for (int i = 0; i < receiptChoices.length; i++) {
			receiptMenu.addItem(receiptChoices[i]);
		}
		if (_lastReceiptSelection != null) {
			setReceiptSelection(_lastReceiptSelection);
		}
		// If the earlier type is not in the new list, this stores whatever the menu selected
		// instead.
		_lastReceiptSelection = getReceiptSelection();
	}

	/**
	 * Translation is delegated to the controller; defaultText is returned when the key has no
	 * translation.
	 */
	protected String translate(String key, String defaultText) {
		return _controller.translate(key, defaultText);
	}

        /**
         * Builds one alert body: the translated warning, a blank line, then one "  - " line for
         * each empty field. For example, an empty email and card number give two bullet lines.
         */
        protected void showEmptyFieldWarning(){
            String emptyFieldWarning = translate("emptyFieldWarning", "emptyFieldWarning");
            StringBuffer buffer = new StringBuffer(emptyFieldWarning);
            buffer.append("\n");
            String[] fieldList = emptyFieldList();
            for( int i = 0; i < fieldList.length; i++){
                buffer.append("\n  - ");
                // Field keys double as translation keys, with the key itself as the fallback text.
                buffer.append(translate(fieldList[i], fieldList[i]));
            }
            String emptyFieldWarningTitle = translate("emptyFieldWarningTitle", "emptyFieldWarningTitle");
            _controller.simpleAlertSheet(emptyFieldWarningTitle, buffer.toString() );
        }
	/* These empty fields are checked below:
	     name/first + last name, depending on usesDualNames
	     email
	     selected country
	     selected credit card type
	     credit card number
	     credit card security ID
	     expiry month
	     expiry year
	     credit card zipcode (if ccZipcodeIsRequired())

	     if receipt is requested:
	         the results of receiptData.emptyFieldList()
	    */
	protected String[] emptyFieldList() {
	    // The name key depends on the mode: "name" for one field, "firstName" and "lastName" for
	    // two. Keys are collected in the order listed above.
	    Vector fieldVector = new Vector();
	    if (fieldIsEmpty(nameField1) && !_usesDualNames)
		fieldVector.addElement("name");
	    if (fieldIsEmpty(nameField1) && _usesDualNames)
		fieldVector.addElement("firstName");
	    if (fieldIsEmpty(nameField2) && _usesDualNames)
		fieldVector.addElement("lastName");
	    if (fieldIsEmpty(emailField))
		fieldVector.addElement("email");
	    if (fieldIsEmpty(countryMenu))
		fieldVector.addElement("country");
	    if (fieldIsEmpty(ccTypeMenu))
		fieldVector.addElement("ccType");
	    if (fieldIsEmpty(ccNumberField))
		fieldVector.addElement("ccNumber");
	    if (fieldIsEmpty(securityIDField))
		fieldVector.addElement("securityID");
	    if (fieldIsEmpty(ccMonthMenu))
		fieldVector.addElement("expiryMonth");
	    if (fieldIsEmpty(ccYearMenu))
		fieldVector.addElement("expiryYear");
	    if (fieldIsEmpty(ccZipcode) && ccZipcodeIsRequired())
		fieldVector.addElement("ccZipcode");
	    if (getIncludeReceipt()) {
		String[] receiptDataFieldList = receiptData.emptyFieldList();
		// A null list from receiptData adds nothing.
		if (receiptDataFieldList != null) {
		    for (int i = 0; i < receiptDataFieldList.length; i++ ) {
			fieldVector.addElement(receiptDataFieldList[i]);
		    }
		}
	    }

	    // convert the Vector into an array
	    int count = fieldVector.size();
	    // Copies the Vector into an array in insertion order, so the alert lists fields in the
	    // same order as the checks.
	    String[] returnArray = new String[count];
	    for (int i = 0; i < count; i++)
		returnArray[i] = (String) fieldVector.elementAt(i);
	    return returnArray;
	}

	// like emptyFieldList, but stops if it encounters a
	// single empty field, so it's faster
	protected boolean requiredFieldsAreNonEmpty() {
	    // Performs the same checks as emptyFieldList in a different order. The alert's list comes
	    // from emptyFieldList, so a check added here must also be added there for the user to see
	    // which field is missing.
	    if (fieldIsEmpty(nameField1))
		return false;
	    if (fieldIsEmpty(nameField2) && _usesDualNames)
		return false;
	    if (fieldIsEmpty(emailField))
		return false;
	    if (fieldIsEmpty(ccTypeMenu))
		return false;
	    if (fieldIsEmpty(ccNumberField))
		return false;
	    if (fieldIsEmpty(securityIDField))
		return false;
	    if (fieldIsEmpty(ccMonthMenu))
		return false;
	    if (fieldIsEmpty(ccYearMenu))
		return false;
	    if (fieldIsEmpty(ccZipcode) && ccZipcodeIsRequired())
		return false;
	    if (fieldIsEmpty(countryMenu))
		return false;
	    if (getIncludeReceipt()) {
		// With a receipt selected, receiptData makes the final decision.
		return receiptData.requiredFieldsAreNonEmpty();
	    }
	    return true;
	}


	// only checks for validity of all fields if all the required fields are non-empty
	protected boolean dataIsValidForPurchase() {
	    // if there's an empty required field, list the empty fields and return false
	    if (!requiredFieldsAreNonEmpty()) {
		// Empty fields are reported on their own; no format checks run until every required field
		// is filled.
		showEmptyFieldWarning();
		return false;
	    }

	    boolean validCCExpiry;
	    boolean validEmail;
	    boolean validCCNumber;
	    boolean validSecurityID;
	    boolean validCCZipcode;
	    boolean validReceiptZipcode;

	    // first check all fields to see if they're formatted properly
	    validCCExpiry = ccExpiryIsCurrent();
	    validEmail = KARTUtils.appearsToBeValidEmailAddressEntry(getEmail(), true);
	    validCCNumber = KARTUtils.appearsToBeValidCardNumber(getCCNumber());
	    // The security ID check uses the selected card type as well as the entered digits.
	    validSecurityID = KARTUtils.appearsToBeValidSecurityID(getCCSecurityID(),
								    getSelectedCardTypeID() );
	    // Both the card zip and the receipt zip are checked against this one selected country.
	    String countryCode = getSelectedCountryCode();
	    if (ccZipcodeIsRequired()) {
		validCCZipcode = KARTUtils.zipPostalCodeIsValid(getCCZipcode(),
								countryCode);
	    } else {
		validCCZipcode = true; // valid because not required
	    }
	    
	    if (getIncludeReceipt()) {
		    validReceiptZipcode =
			KARTUtils.zipPostalCodeIsValid(receiptData.getZipPostal(),
							    countryCode);
	    } else {
		    validReceiptZipcode = true;  // if not required then report as valid, don't know any more
	    }
	    	    
	    //////////////////////////////////////////////////////////
	    // pick the first non-valid thing and report it
	    if (!validCCExpiry) {
		_controller.alert("invalidCCExpiry", "invalidCCExpiry",
		        "invalidCCExpiryText", "invalidCCExpiryText");
			return false;
		}
	    if (!validEmail) {
		// Each warning flag set here is cleared by objectEdited when the field with the matching
		// tag is edited.
		_alreadyIssuedEmailWarning = true; 
		_controller.alert("invalidEmail","invalidEmail",
			"invalidEmailText", "invalidEmailText");
		return false;
	    }
	    if (!validCCNumber) {
		_alreadyIssuedCCNumberWarning = true; 
		_controller.alert("invalidCCNumber",  "invalidCCNumber", "invalidCCNumberText", "invalidCCNumberText");
		return false;
	    }
	    if (!validSecurityID) {
		_alreadyIssuedSecurityIDWarning = true; 
		_controller.alert("invalidCCSecurityID","invalidCCSecurityID", "invalidCCSecurityIDText", "invalidCCSecurityIDText");
		return false;
	    }
	    if (!validCCZipcode) {
		_alreadyIssuedCCZipcodeWarning = true; 
		_controller.alert("invalidCCZipcode", "invalidCCZipcode", "invalidCCZipcodeText", "invalidCCZipcodeText");
		return false;
	    }

	    if (!validReceiptZipcode) {
		_alreadyIssuedReceiptZipcodeWarning = true;
		_controller.alert("invalidReceiptZipcode", "invalidReceiptZipcode", "invalidReceiptZipcodeText", "invalidReceiptZipcodeText");
		return false;
	    }
	    
	    return true;
	}

	/**
	 * A blank or unknown country is passed to the country list as it stands.
	 */
	private boolean ccZipcodeIsRequired() {
		String countryCode = getSelectedCountryCode();
		return _countryList.countryRequiresCCZip(countryCode);
	}

	/**
	 * A card stays valid through its expiry month. In the current year, expiry month 5 passes in
	 * month 5 and fails in month 6. A year parsed as -1 always fails, and so does a month of -1 in
	 * the current year.
	 */
	private boolean ccExpiryIsCurrent() {
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1; // Calendar ranges from 0-11
		int selectedMonth = getSelectedExpiryMonth();
		int selectedYear = getSelectedExpiryYear();
		if (selectedYear < currentYear) {
			return false;
		} else if (selectedYear > currentYear) {
			return true;
		} else {
			// selectedYear == currentYear
			if (selectedMonth < currentMonth)
				return false;
			else
				return true;
		}
	}
	
	/**
	 * Whitespace-only text counts as empty. Any object other than a text field or pop-up,
	 * including null, is reported as empty because value stays null.
	 */
	public static boolean fieldIsEmpty(NSObject field) {
		String value = null;
		if (NSTextField.class.isInstance(field)) {
			value = ((NSTextField) field).stringValue();
		} else if (NSPopUpButton.class.isInstance(field)) {
			value = ((NSPopUpButton) field).titleOfSelectedItem();
		}
		if ((value == null) || (value.trim().length() == 0)) {
			return true;
		} else {
			return false;
		}
	}

	
    // accessors for getting/setting values that are in fixed-format fields
    
	public String getFirstName() {
		// In single-name mode this one field holds the whole name.
		return nameField1.stringValue();
	}

	public void setFirstName(String value) {
		nameField1.setStringValue(value);
	}

	/**
	 * Returns null in single-name mode, because the second field has been removed from the view.
	 */
	public String getLastName() {
		if (_usesDualNames) {
			return nameField2.stringValue();
		} else {
			return null;
		}
	}

	/**
	 * Ignored in single-name mode.
	 */
	public void setLastName(String value) {
		if (_usesDualNames) {
			nameField2.setStringValue(value);
		}
	}

	public String getEmail() {
		return emailField.stringValue();
	}

	public void setEmail(String value) {
		emailField.setStringValue(value);
	}

	/**
	 * Converts the selected display title to a country ID. The blank first item is passed through
	 * as it is.
	 */
	public String getSelectedCountryCode() {
		String selection = countryMenu.titleOfSelectedItem();
		return _countryList.getCountryIDFromDisplayName(selection);
	}

	// sets the country menu if there is an item with a display name corresponding to the provided country code
	public void setSelectedCountryCode(String code) {
		String selection = _countryList.getDisplayNameFromCountryID(code);
		if (selection != null) {
			countryMenu.selectItemWithTitle(selection);
		}
	}

	// used at init in order to seed the form
	private String presetValue(String key) {
	         // Values come from the controller's initial values; a null result means there is no
	         // preset for the key.
	         return KARTUtils.getPrepopulatedValueAsString(key, _controller.getInitialValues() );
	}

	public String getSelectedLangCode() {
		// Converts the selected display title to a language code using the translator.
		String selection = langMenu.titleOfSelectedItem();
		return _textTranslator.getLanguageCodeFromDisplayString(selection);
	}

	public void setSelectedLangCode(String code) {
		String selection = _textTranslator.getDisplayStringFromLanguageCode(code);
		if (selection != null) {
			langMenu.selectItemWithTitle(selection);
		}
		// Runs even when the code has no menu item, so the dependent menus and the title are
		// refreshed anyway.
		langMenuUpdated(null);
	}

	public String getSelectedCurrencyCode() {
		String selection = currencyMenu.titleOfSelectedItem();
		// Converts the selected display title to a currency code through the price listing.
		return _priceListing.getCurrencyCodeFromDisplayString(selection);
	}

	public void setSelectedCurrencyCode(String code) {
		String selection = _priceListing.getDisplayStringFromCurrencyCode(code);
		if (selection != null) {
			currencyMenu.selectItemWithTitle(selection);
		}
		// Runs even when nothing matched, so the card types and the total are always refreshed.
		currencyMenuUpdated( null);
	}

	public boolean getIncludeReceipt() {
            String type = getReceiptSelection();
            // Any receipt type other than "none" counts as a receipt; no selection counts as no
            // receipt.
            if ((type != null) && !type.equals("none")) {
                return true;
            }
            return false;
        }

	public String getReceiptSelection() {
		// With no selected item the title is null, and null is returned without any lookup.
		String selection = receiptMenu.titleOfSelectedItem();
		String returnValue = null;
		if (selection != null) {
			returnValue = _priceListing.getReceiptTypeFromDisplayString(
				selection, getSelectedLangCode());
		}
		return returnValue;
	}

	public void setReceiptSelection(String receiptType) {
		// A null type returns early and does not trigger receiptSelectionUpdated.
		if (receiptType == null) {
			return;
		}
		String selection = _priceListing.getDisplayStringFromReceiptType(
				receiptType, getSelectedLangCode());
		if (selection != null) {
			receiptMenu.selectItemWithTitle(selection);
		}
		// Runs even if no item matched, so the subview and window size follow the menu's actual
		// state.
		receiptSelectionUpdated( null);
	}

	public ReceiptData getReceiptData() {
		return receiptData;
	}

	public String getCCNumber() {
		return ccNumberField.stringValue();
	}

	public String getCCSecurityID() {
		return securityIDField.stringValue();
	}

	public String getSelectedCardTypeID() {
		String selection = ccTypeMenu.titleOfSelectedItem();
		String lang = getSelectedLangCode();
		// The display string is language-specific, so it is converted with the current language.
		return _priceListing.paymentMethodIDFromDisplayString(selection, lang);
	}

	public void setSelectedCardTypeID(String code) {
		String selection = _priceListing.displayStringForPaymentMethodID(code,
				getSelectedLangCode());
		if (selection != null) {
			ccTypeMenu.selectItemWithTitle(selection);
		}
		// Records the new card type so later menu rebuilds can select it again.
		cardTypeMenuUpdated( null);
	}

    public int getSelectedExpiryMonth() {
        // expiry month is a 1- or 2- digit number
        // if localization requires other characters, should strip them out

        try {
            String stringValue = ccMonthMenu.titleOfSelectedItem();
            // if the String starts with any leading zeros, kill them
            while (stringValue.charAt(0) == '0') {
                // "09" becomes "9" and parses to 9. "00" is stripped to "", so charAt throws and
                // -1 is returned. A null title ends the same way.
                stringValue = stringValue.substring(1, stringValue.length());
            }
            return Integer.parseInt(stringValue); // could throw an exception
        } catch (Exception e) {
            return -1; // prompt error message
        }
    }

	public int getSelectedExpiryYear() {
		try {
			String stringValue = ccYearMenu.titleOfSelectedItem();
			// A null or non-numeric title returns -1, which ccExpiryIsCurrent treats as expired.
			return Integer.parseInt(stringValue); // could throw an exception
		} catch (Exception e) {
			return -1;
		}
	}

	public String getCCZipcode() {
		// if the textField 'ccZipcode' is disabled, means it wasn't required
		if (ccZipcodeIsRequired()) {
			// Returns null when no zip is required, whatever the field contains.
			return ccZipcode.stringValue();
		} else {
			return null;
		}
	}

	/**
	 * Action methods ignore sender, so code in this class calls them with null to rerun the same
	 * updates.
	 */
	public void countryMenuUpdated( Object sender) {
		updateCCZipField();
	}

	public void currencyMenuUpdated( Object sender) {
		// whenever we change currencies, we should update the card-type menu,
		// since the available cards may depend on the currency
		updateCardTypeMenu();
		// The total is shown in the new currency.
		updateMonetaryDisplayValues();
	}
	
	public void langMenuUpdated( Object sender) {
		String languageCode = getSelectedLangCode();
		// The translator switches language before the menus are rebuilt, so their display strings
		// come out in the new language.
		_textTranslator.setLanguage( languageCode );
		_controller.updateTranslationBasket();
		updateCardTypeMenu();
		updateReceiptMenu();
		updateProductNameDisplay();
		_controller.updateWindowTitle();
	}
	
	/**
	 * Stores the language-independent ID, not the title, so updateCardTypeMenu can find the item
	 * again in another language.
	 */
	public void cardTypeMenuUpdated( Object sender) {
		_previouslySelectedCardTypeID = getSelectedCardTypeID();
	}

	public void receiptSelectionUpdated( Object sender) {
		// When showing a receipt, the window grows before the subview is added. When hiding it,
		// the subview is removed before the window shrinks.
		if (getIncludeReceipt()) {
			// increase the window size if necessary
			_controller.resize(appropriateSize());

			// add the receipt subview (-1 places it below the other subviews)
			this.addSubview(receiptData, -1, null);

			// Focus moves into the receipt fields only when switching from "none" to a receipt
			// type, and only while the view is in a window.
			if ((_lastReceiptSelection != null)
					&& (_lastReceiptSelection.equals("none"))
					&& this.window() != null) {
				this.window().makeFirstResponder(receiptData.getFirstField());
			}

		} else {
			// get rid of the receipt fields
			receiptData.removeFromSuperviewWithoutNeedingDisplay();

			// decrease the window size if necessary
			_controller.resize(appropriateSize());
		}
		// Recorded after handling, so the next call can tell whether the receipt was just switched
		// on.
		_lastReceiptSelection = getReceiptSelection();

		// the receipt choice may change the total
		updateMonetaryDisplayValues();
	}

	/**
	 * Sends only when validation passes; otherwise validation has already shown its alert or
	 * warning.
	 */
	public void purchaseButtonClicked( Object sender) {
            if (dataIsValidForPurchase()) {
		_controller.sendKARTMessage();
            }
	}

	/**
	 * Ending an edit in any text field clears that field's warning flag, then runs the full
	 * purchase path, including sending if the data is valid. Senders that are not text fields do
	 * nothing.
	 */
	public void objectEdited(Object sender) {
		if (NSTextField.class.isInstance(sender)) {
			// field tags: 100 email, 200 card number, 300 security ID,
			// 400 card zipcode, 500 receipt zipcode
			int tag = ((NSTextField) sender).tag();
			if (tag == 100) {
				_alreadyIssuedEmailWarning = false;
			}
			if (tag == 200) {
				_alreadyIssuedCCNumberWarning = false;
			}
			if (tag == 300) {
				_alreadyIssuedSecurityIDWarning = false;
			}
			if (tag == 400) {
				_alreadyIssuedCCZipcodeWarning = false;
			}
			if (tag == 500) {
				_alreadyIssuedReceiptZipcodeWarning = false;
			}
			purchaseButtonClicked( sender);
		}
	}

	/**
	 * Height is _baseHeight minus one row in single-name mode, minus a fixed amount when no
	 * receipt is shown. With two names and a receipt, the height equals _baseHeight. Width is
	 * always WINDOW_WIDTH.
	 */
	public NSSize appropriateSize() {
		float fieldOffset, receiptOffset;
		if (!_usesDualNames) {
			fieldOffset = _FIELD_HEIGHT;
		} else {
			fieldOffset = 0.0f;
		}
		if (!getIncludeReceipt()) {
			receiptOffset = -134.0f; // metric by eye for en
		} else {
			receiptOffset = 0.0f;
		}
		return new NSSize(WINDOW_WIDTH, _baseHeight + receiptOffset - fieldOffset);
	}

	/**
	 * Row height shared by the upward shift in adjustItemForRemovedNameField and the height
	 * reduction in appropriateSize.
	 */
	private static float _FIELD_HEIGHT = 24;

	private KARTClientController _controller;

	private KARTCountryList _countryList;

	private KARTPriceListing _priceListing;

	private  KARTTextTranslator _textTranslator;

	/**
	 * Card type ID restored by updateCardTypeMenu after a rebuild; null until the first selection
	 * is recorded.
	 */
	private String _previouslySelectedCardTypeID;

	/**
	 * These flags are set when the matching validation alert is shown and cleared by objectEdited
	 * for the field's tag.
	 */
	private boolean _alreadyIssuedEmailWarning;

	private boolean _alreadyIssuedCCNumberWarning;

	private boolean _alreadyIssuedSecurityIDWarning;

	private boolean _alreadyIssuedCCZipcodeWarning;

	private boolean _alreadyIssuedReceiptZipcodeWarning;

	/**
	 * Fixed by initScreen; it decides the removed field, the name keys and the height reduction.
	 */
	private boolean _usesDualNames;

	// used to reactivate last receipt type AND to decide whether the
	// receipt fields should get focus when they are first shown
	private String _lastReceiptSelection;

	/**
	 * Height captured at construction; the base for every size appropriateSize returns.
	 */
	private float _baseHeight;
}
