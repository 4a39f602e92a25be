package com.lorrofen.kagiregistrationmodule;

import com.lorrofen.fwkagiencryption.KAGIEncryption;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jaltetro.convenienthttp.ConvenientHTTP;
import jaltetro.fwxmlobject.XMLObject;

/**
 * This class is used to hold and manage general data from the KART.
 */
public class KARTKagiData extends XMLObject
{

	private static final String _DEFAULT_LANG = "en";
	private static final String _CODE_FOR_HIGH_VALUE_UNICODE_ENCRYPTION_ALGORITHM = "204";
	private Calendar _listingDate;
	private Calendar _validThrough;
	private XMLObject _theProduct;
	private String[] _currencyList;
	private String[] _currencyListForCards;
	private Hashtable _currencyDictionary;
	private PaymentMethod[] _allPaymentMethods;
	
	/**
	 * The product is required because the currency list is built from its price children.
	 */
	protected KARTKagiData( String xmlBlob, XMLObject theProduct ) throws Exception {
		super( xmlBlob );
		if ( theProduct == null ) {
			throw new Exception( "Null Product object supplied to KARTKagiData constructor." );
		}
		_theProduct = theProduct;
	}

    /**
     * Static method that takes the raw hex string from the KART.
     * Returns a KARTKagiData object initialized on the string.
     * Null is returned if the information can't be processed.
     */
	public static KARTKagiData getKARTKagiDataObject( String rawData, XMLObject theProduct ) {
		try {
			// Surrounding whitespace is trimmed before hex decoding. Any failure, including null
			// rawData, returns null instead of throwing.
			String plainContent = KAGIEncryption.hexDecode( rawData.trim(), true );
			return new KARTKagiData( plainContent, theProduct );
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the date that this data object was put on the KART.
	 */
	public Calendar getListingDate() {
		// Parsed once. A missing or unparsable attribute stays null and is parsed again on the
		// next call.
		if ( _listingDate == null ) {
			_listingDate = dateFromString( getAttribute( "listingDate" ) );
		}
		return _listingDate;
	}
	
	/**
	 * Returns the date through which this data object is valid.
	 */
	public Calendar getValidThrough() {
		if ( _validThrough == null ) {
			_validThrough = dateFromString( getAttribute( "validThrough" ) );
		}
		return _validThrough;
	}
	
	/**
	 * Returns true as long as today's date is on or before the valid through date of the object.
	 * Returns false if there is no valid through date.
	 */
	 public boolean isDataCurrent() {
		 Calendar validThrough = getValidThrough();
		 if ( validThrough == null ) {
			 return false;
		 }

		 Calendar today = Calendar.getInstance();
		 int currentYear = today.get(Calendar.YEAR);
		 int currentDayOfYear = today.get(Calendar.DAY_OF_YEAR);

		 int fileYear = validThrough.get(Calendar.YEAR);
		 int fileDayOfYear = validThrough.get(Calendar.DAY_OF_YEAR);

		// Only year and day-of-year are compared, so time of day is ignored and the data stays
		// current for the whole of its last day.
		if ( currentYear < fileYear ) {
			return true;
		}
		
		if ( currentYear > fileYear ) {
			return false;
		}

		if ( currentDayOfYear > fileDayOfYear ) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the URL for the best server to use to submit forms to the KART.
	 */
	public String getKARTURL() { 
		return getAttribute("kartServerURL");
	}

    /**
     * Returns the external URL for the About Kagi page for the given language.
     * If the language is null the default language is used.
     *
     * Null is returned if there is no About Kagi page URL in the KART for the given language.
     */
    public String getAboutKagiURL( String lang ) {
    	if ( lang == null ) { lang = _DEFAULT_LANG; }
    	try {
			// When no url has the language, the call on a null child throws and the method returns
			// null.
			XMLObject urlObject = getChildWithMatchingAttributeAtPath( "aboutKagiURL/url", "lang", lang );
			return urlObject.getValue();
    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * Returns the external URL for the Security ID page for the given language.
     * If the language is null the default language is used.
     *
     * Null is returned if there is no Security ID page URL in the KART for the given language.
     */
    public String getSecurityIDURL( String lang ) {
    	if ( lang == null ) { lang = _DEFAULT_LANG; }
    	try {
			XMLObject urlObject = getChildWithMatchingAttributeAtPath( "securityIDURL/url", "lang", lang );
			return urlObject.getValue();
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    /**
     * Returns the value (in milliseconds) that should be used as the maximum TCP/IP timeout value for any ConvenientHTTP calls made to the KART or Kagi Server.
     * -1 is returned if there is no valid value in the KART.
     */
    public int getTimeout() {
    	try {
			// A missing attribute makes parseInt throw, which gives -1. Callers must check for a
			// negative value before using it as a timeout.
			return Integer.parseInt( getAttribute("timeout") );
    	} catch (Exception nfe) {
    		return -1;
    	}
    }
    
    /**
     * Returns the float representation of the version of the most current Kagi content available in the Kagi Server.
     * -1.0 is returned if there is no value in the KART for this attribute.
     */
    public float getMostCurrentLangVersion() {
    	String versionString = getAttribute("langVersion");
    	try {
    		// A missing attribute makes Float.valueOf throw, which returns -1.0.
    		return Float.valueOf( versionString ).floatValue();
    	} catch (Exception e) {
    		return (float)-1.0;
    	}
    }

    /**
     * Returns the URL for the XML language package document that represents the most current Kagi content available in the Language Package Server.
     */
    public String getMostCurrentLangURL() {
    	return getAttribute("langURL");
    }

    /**
     * This method issues an HTTP request to URL returned by getMostCurrentLangURL, and returns the hex-decoded result as a string object.
     * The timeout parameter is the TCP/IP timeout setting to use.
     * Returns null if there is no URL or no content is returned.
     */
    public String getMostCurrentLangDocument( int timeoutMilliseconds ) {
    	String urlString = getMostCurrentLangURL();
    	if ( urlString == null ) { return null; }
    	ConvenientHTTP connect = new ConvenientHTTP( timeoutMilliseconds );
    	connect.sendRequest( urlString );

    	String returnContent = connect.getReturnedContent();
    	if ( returnContent == null ) { return null; }

    	// The response is trimmed before hex decoding, the same way the constructor path trims
    	// rawData.
    	returnContent = returnContent.trim();
    	return KAGIEncryption.hexDecode( returnContent, true );
    }

    /**
     * Returns a sorted string array of the possible receipt types.
     * The array is in the language specified by the lang parameter, falling back to the default language.
     * If there are no receipts then a zero-length string array is returned.
     */
    public String[] getReceiptList( String lang ) {
    	Vector receipts = getChildrenAtPath( "receipts/receipt" );
    	Vector returnVector = new Vector();
    	// A null language, or no receipts at all, gives an empty array.
    	if ( (lang != null) && (receipts != null) && (receipts.size() > 0) )  {
    		Enumeration receiptEnum = receipts.elements();
    		while( receiptEnum.hasMoreElements() ) {
    			XMLObject nextReceipt = (XMLObject)receiptEnum.nextElement();
    			XMLObject displayObject = nextReceipt.getChildWithMatchingAttributeAtPath("displayValues/display","lang",lang);
    			if ( (displayObject == null) && (lang.equals(_DEFAULT_LANG) == false) ) {
	    			displayObject = nextReceipt.getChildWithMatchingAttributeAtPath("displayValues/display","lang",_DEFAULT_LANG);
    			}
    			// A receipt with no display in either the requested or the default language is
    			// skipped.
    			if ( displayObject != null ) {
    				returnVector.addElement( displayObject.getValue() );
    			}
    		}
    	}
    	return sortVector( returnVector );
    }

    /**
     * This method returns the receipt type for the named receipt.
     * Returns null if the named receipt is not found for the given language.
     */
    public String getReceiptTypeFromDisplayString( String matchString, String lang ) {
    	Vector receipts = getChildrenAtPath( "receipts/receipt" );
    	if ( (lang != null) && (receipts != null) && (receipts.size() > 0) )  {
    		Enumeration receiptEnum = receipts.elements();
    		// Returns the type of the first receipt in document order whose display text matches
    		// exactly, case included.
    		while( receiptEnum.hasMoreElements() ) {
    			XMLObject nextReceipt = (XMLObject)receiptEnum.nextElement();
    			XMLObject displayObject = nextReceipt.getChildWithMatchingAttributeAtPath("displayValues/display","lang",lang);
    			if ( (displayObject == null) && (lang.equals(_DEFAULT_LANG) == false) ) {
	    			displayObject = nextReceipt.getChildWithMatchingAttributeAtPath("displayValues/display","lang",_DEFAULT_LANG);
    			}
    			if ( displayObject != null ) {
    				if ( displayObject.getValue() != null ) {
    					if ( displayObject.getValue().equals(matchString) ) {
    						return nextReceipt.getAttribute("type");
    					}
    				}
    			}
    		}
    	}
    	return null;
    } 

    /**
     * This method returns the name of a receipt type in the requested language, falling back to the default language.
     * Returns null if the receipt type is not defined in this kart.
     */
    public String getDisplayStringFromReceiptType( String receiptType, String lang ) {
    	try {
    		XMLObject receipt = getDefinedReceiptType( receiptType );
	        // Like getReceiptList, a missing translation falls back to the default language.
	        XMLObject displayObject = receipt.getChildWithMatchingAttributeAtPath("displayValues/display","lang",lang);
	        if ( (displayObject == null) && (lang.equals(_DEFAULT_LANG) == false) ) {
	        	displayObject = receipt.getChildWithMatchingAttributeAtPath("displayValues/display","lang",_DEFAULT_LANG);
	        }
    		return displayObject.getValue();

    	} catch (Exception npe) {
    		return null;
    	}
    }

    /**
     * This method returns the code for a receipt type.
     * Returns null if the receipt type is not defined in the kart.
     */ 
    public String getReceiptCodeFromReceiptType( String receiptType ) {
    	try {
    		XMLObject receipt = getDefinedReceiptType( receiptType );
    		return receipt.getAttribute( "code" );

    	} catch (Exception npe) {
    		return null;
    	}
    }

    /**
     * Returns the charge for the given receipt type in the given currency.
     * A null is returned if there is no charge for that receipt type and currency, or if the receipt type is not defined.
     */
    public BigDecimal getReceiptCharge( String currencyID, String receiptType ) {
    	// A missing receipt type, a missing charge for the currency, or a non-numeric charge all
    	// end up here as null.
    	try {
    		XMLObject receipt = getDefinedReceiptType( receiptType );
	        XMLObject charge = receipt.getChildWithMatchingAttributeAtPath("charges/charge","currency",currencyID);
	        return new BigDecimal(charge.getValue());
    	
    	} catch (Exception nfenpe) {
    		return null;
    	}
    }

    /**
     * This method returns the currencies that have been defined for this product.
     * This is a sorted list of the display names for the currencies that have been defined for this product.
     */
    public String[] getCurrencyList() {
    	if ( _currencyList == null ) {
    		initCurrencyList();
    	}
    	return _currencyList;
    }

    /**
     * This method returns the currencies that have been defined for this product and are valid for card sales.
     * This is a sorted list of the display names for the currencies that have been defined for this product and are valid for card sales.
     */
    public String[] getCurrencyListForCards() {
    	if ( _currencyListForCards == null ) {
    		initCurrencyListForCards();
    	}
    	return _currencyListForCards;
    }

    /**
     * This method returns the currency code for the given currency display string.
     * Returns null if no currency has that display string.
     */
    public String getCurrencyCodeFromDisplayString( String displayString ) {
    	try {
    		XMLObject currency = (XMLObject)getCurrencyDictionary().get( displayString );
    		return currency.getAttribute("id");
    		
    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * This method returns the display string that corresponds to the currency code.
     * Returns null if the currency is not defined in this kart.
     */
    public String getDisplayStringFromCurrencyCode( String currencyID ) {
    	XMLObject currency = getDefinedCurrency( currencyID );
    	if ( currency == null ) {
    		return null;
    	}    	
    	return currency.getValueAtPath("display");
    }

    /**
     * This method takes the amount, source currency, and target currency as arguments, and returns the converted amount based on the currency rates contained in the KART.
     * Returns null if the currency is not defined in this kart, or if any of the parameters are null.
     */
    public BigDecimal convertAmount( BigDecimal amount, String sourceCurrencyID, String targetCurrencyID ) {
    	if ( (amount == null) || (sourceCurrencyID == null) || (targetCurrencyID == null) ) {
    		return null;
    	}
    	// Equal IDs return the amount untouched: no lookup, no rescaling to decimalPl. This
    	// happens even if the currency is not defined in the KART.
    	if ( sourceCurrencyID.equals(targetCurrencyID) ) {
    		return amount;
    	}
    	// Any failure gives null: an undefined currency, a missing or non-numeric rate or
    	// decimalPl, or a zero source rate, which makes divide throw ArithmeticException.
    	try {
    		XMLObject currencySource = getDefinedCurrency( sourceCurrencyID );
    		XMLObject currencyTarget = getDefinedCurrency( targetCurrencyID );

    		String sourceString = currencySource.getAttribute("conversionFromUSD");
    		String targetString = currencyTarget.getAttribute("conversionFromUSD");

    		BigDecimal sourceRate = new BigDecimal( sourceString );
    		BigDecimal targetRate = new BigDecimal( targetString );
    		// Extra precision for the intermediate USD amount: two digits more than the finest of
    		// the three inputs. Example: amount 10.00, source rate 0.8 and target rate 110 give
    		// scale max(2,1,0)+2 = 4, so 10.00/0.8 = 12.5000, then 12.5000*110 = 1375.0000.
    		int scale = Math.max( (amount.scale()), Math.max( (sourceRate.scale()), (targetRate.scale()) ) ) + 2;
    		BigDecimal amountInUSD = amount.divide( sourceRate, scale, BigDecimal.ROUND_UP );
    		BigDecimal amountInTargetCurrency = amountInUSD.multiply( targetRate );

    		int decimalPlaces = Integer.parseInt( currencyTarget.getAttribute("decimalPl") );

	 		// ROUND_UP rounds away from zero at both the division and this final step. With
	 		// decimalPl 0 the example above becomes 1375.
	 		BigDecimal scaledAmount = amountInTargetCurrency.setScale( decimalPlaces, BigDecimal.ROUND_UP );
    		return scaledAmount;

    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * This method returns a string array of the payment methods that are supported by the product for the given currency.
     * The display strings are in the language specified by the lang parameter.
     */
    public String[] getPaymentMethodList( String currencyID, String lang ) {
    	PaymentMethod[] payMethods = getAllPaymentMethods();
    	Vector availableMethodStrings = new Vector();
    	for ( int i = 0; i < payMethods.length; i++ ) {
    		PaymentMethod method = payMethods[i];
    		String displayString = method.getDisplayString(lang);
    		if ( method.validForCurrency(currencyID) && (displayString != null) ) {
    			availableMethodStrings.addElement( displayString );
    		}
    	}
    	return sortVector( availableMethodStrings );
    }

    /**
     * This method takes the display string for the payment method as an argument, and returns the payment method ID.
     * This will be the ID of the payment method that matches the title.
     * Returns null if the title matches no defined payment method in this kart.
     */
    public String paymentMethodIDFromDisplayString( String displayString, String lang ) {
    	PaymentMethod[] payMethods = getAllPaymentMethods();
    	for ( int i = 0; i < payMethods.length; i++ ) {
    		PaymentMethod method = payMethods[i];
    		// First match in KART order wins. getDisplayString falls back to the default language,
    		// so an English title matches when the requested language has no name.
    		if ( method.matchesDisplayString( displayString, lang ) ) {
    			return method.getID();
    		}
    	}
    	return null;
    }

    /**
     * This method takes the payment method ID as an argument, and returns the display string that corresponds to the payment method ID.
     * This will be the name of the payment method that has the ID.
     * Returns null if the payment method ID is not defined in this kart.
     */
    public String displayStringForPaymentMethodID( String id, String lang ) {
    	PaymentMethod[] payMethods = getAllPaymentMethods();
    	for ( int i = 0; i < payMethods.length; i++ ) {
    		PaymentMethod method = payMethods[i];
    		if ( method.matchesID( id ) ) {
    			return method.getDisplayString(lang);
    		}
    	}
    	return null;
    }

    /**
     * This method returns a string that contains all of the country data.
     * Returns null if no kart country data exists.
     */
    public String getCountryData() {
    	XMLObject countryChild = getChildAtPath("countryData/countries");
    	if ( countryChild != null ) {
    		return countryChild.getXML();
    	}
    	return null;
    }

    /**
     * This method takes the currency value in BigDecimal form and the currency ID and returns the re-formatted string for display.
     * The formatting is based on the settings defined in the KART.
     * If appendCurrencyCode = true then the currency code will be appended to the end of the string.
     * Returns null if any of the arguments are null or if the currency is not defined in the KART.
     */
    public String formatMoney( BigDecimal value, String currencyID, boolean appendCurrencyCode ) {
    	XMLObject currency = getDefinedCurrency( currencyID );
    	try {
    		// A null or undefined currency makes currency null, so the resulting exception returns
    		// null, as do missing or non-integer separatorPl or decimalPl. A separatorPl of 0
    		// turns grouping off.
    		int separatorPlaces = Integer.parseInt( currency.getAttribute("separatorPl") );
    		String separatorChar = currency.getAttribute("separator");
    		int decimalPlaces = Integer.parseInt( currency.getAttribute("decimalPl") );
    		String decimalChar = currency.getAttribute("decimal");
    		if ( appendCurrencyCode ) {
    			return formatAmount( value, separatorPlaces, separatorChar, decimalPlaces, decimalChar, currencyID );
    		} else {
    			return formatAmount( value, separatorPlaces, separatorChar, decimalPlaces, decimalChar, null );
    		}

    	} catch (Exception npenfe) {
    		return null;
    	}

    }

	/********************** Private Methods ************************/

	private XMLObject product() {
		return _theProduct;
	}

	private Hashtable getCurrencyDictionary() {
		if ( _currencyDictionary == null ) {
			initCurrencyList();
		}
		return _currencyDictionary;
	}

    /**
     * Builds the sorted list of display names for the product's prices whose currencies are defined in the KART,
     * and the dictionary that maps each display name to its currency node.
     * If there are no such currencies the list is empty.
     */
    private void initCurrencyList() {
    	Vector currencies = product().getChildrenAtPath("price");
    	Enumeration enumeration = currencies.elements();
    	Vector validCurrencies = new Vector();
    	XMLObject nextElement;
    	XMLObject potentialCurrency;
    	while( enumeration.hasMoreElements() ) {
    		nextElement = (XMLObject)enumeration.nextElement();

    		// Only prices whose currency is defined under kagiCurrencies are kept.
    		potentialCurrency = getDefinedCurrency( nextElement.getAttribute("currency") );
    		if ( potentialCurrency != null ) {
    			validCurrencies.addElement( potentialCurrency );
    		}
    	}

    	// The dictionary and the list are always rebuilt together. That is why
    	// getCurrencyDictionary can fill its cache by calling this method.
    	_currencyDictionary = new Hashtable();
    	if ( validCurrencies.size() == 0 ) {
    		_currencyList = new String[0];
    		return;
    	}
    	enumeration = validCurrencies.elements();
    	Vector finalList = new Vector();
    	String currencyDisplayString;
    	while( enumeration.hasMoreElements() ) {
    		nextElement = (XMLObject)enumeration.nextElement();
    		currencyDisplayString = nextElement.getValueAtPath("display");
    		// A currency with no display value is left out of both the list and the dictionary,
    		// since the dictionary is keyed by display string.
    		if ( currencyDisplayString != null ) {
    			_currencyDictionary.put( currencyDisplayString, nextElement );
    			finalList.addElement( currencyDisplayString );
    		}
    	}
    	_currencyList = sortVector( finalList );
    }

    /**
     * Builds the sorted list of display names for the product's currencies whose "cardSales" attribute is "true".
     */
    private void initCurrencyListForCards() {
    	String[] allCurrencies = getCurrencyList();
 
    	Vector cardCurrencies = new Vector();
    	for ( int i=0; i < allCurrencies.length; i++ ) {
    		String nextCandidate = allCurrencies[i];
    		// Goes from display string back to currency ID through the dictionary, then looks up
    		// the currency node again to read cardSales.
    		String currencyID = getCurrencyCodeFromDisplayString( nextCandidate );
    		XMLObject currencyObj = getDefinedCurrency( currencyID );
    		if ( currencyObj != null ) {
    			String cardSales = currencyObj.getAttribute( "cardSales" );
    			// The match ignores case, so "TRUE" also counts. A missing attribute excludes the
    			// currency.
    			if ( (cardSales != null) && (cardSales.equalsIgnoreCase("true")) ) {
    				cardCurrencies.addElement( nextCandidate );
    			}
    		}
    	}
    	_currencyListForCards = sortVector( cardCurrencies );
    }

    /**
     * Returns the XMLObject from the KART that defines the currency with the given ID.
     * Returns null if the ID is null or not defined.
     */
    private XMLObject getDefinedCurrency( String currencyID ) {
    	if ( currencyID == null ) {
    		return null;
    	}
    	return getChildWithMatchingAttributeAtPath("kagiCurrencies/currency", "id", currencyID);
    }

    /**
     * Returns the XMLObject from the KART that defines the given receipt type.
     * Returns null if the receipt type is null or not defined.
     */
    private XMLObject getDefinedReceiptType( String receiptType ) {
    	if ( receiptType == null ) {
    		return null;
    	}
    	return getChildWithMatchingAttributeAtPath("receipts/receipt","type", receiptType);
    }

    /**
     * Returns an unsorted array of the card payment methods defined in the KART.
     */
    private PaymentMethod[] getAllPaymentMethods() {
		if ( _allPaymentMethods == null ) {
			// Only paymethods with type "card" are loaded. The array keeps KART document order and
			// is built once for the life of this object.
			Vector payMethods = getChildrenWithMatchingAttributeAtPath("paymethods/paymethod", "type", "card");
			int count = payMethods.size();
			_allPaymentMethods = new PaymentMethod[count];
			for ( int i = 0; i < count; i++ ) {
				XMLObject nextObject = (XMLObject)(payMethods.elementAt( i ));
				_allPaymentMethods[i] = new PaymentMethod( nextObject );
			}
		}
	    return _allPaymentMethods;
    }

   	private String formatAmount( BigDecimal value, int separatorPlaces, String separatorChar, int decimalPlaces, String decimalChar, String currencyCode ) {
   		if ( value == null ) { return null; }
   		String stringValue = value.toString().trim();

   		boolean isNegative = false;
   		if ( stringValue.indexOf("-") > -1 ) {
   			isNegative = true;
   			stringValue = stringValue.substring(1, stringValue.length());
   			stringValue = stringValue.trim();
   		}
   	
		String beforeDecimal = "";
		String afterDecimal = "";
		int decimalIndex = stringValue.indexOf( "." );
		if ( decimalIndex < 0 ) {
			beforeDecimal = stringValue;
		} else if ( decimalIndex == 0 ) {
			afterDecimal = stringValue;
		} else {
			beforeDecimal = stringValue.substring( 0, decimalIndex );
			afterDecimal = stringValue.substring( decimalIndex + 1, stringValue.length() );
		}

		int length = beforeDecimal.length();

		if ( ( separatorPlaces > 0 ) && ( length > 0 ) ) {
			StringBuffer buffer = new StringBuffer();
		 	// Puts a separator wherever the count of digits still to come is a multiple of
		 	// separatorPlaces. Example: "1234567" with 3 and "," gives "1,234,567".
		 	for ( int i = 0; i < length; i++ ) {
		 		buffer.append( beforeDecimal.charAt(i) );
		 		int remainingLength = length - i - 1;
		 		if ( remainingLength > 0 ) {
			 		if ( ( remainingLength % separatorPlaces ) == 0 ) {
			 			buffer.append( separatorChar );
			 		}
		 		}
	 		}
	 		beforeDecimal = buffer.toString();
	 	}

	 	// The sign is put back only after grouping, so it is never counted as a digit.
	 	if ( isNegative ) {
	 		beforeDecimal = new String( "-" + beforeDecimal );
	 	}

		String resultValue = beforeDecimal;

		// With decimalPl 0 or less the fraction and decimal character are dropped entirely.
		if ( decimalPlaces > 0 ) {

			// Extra fraction digits are cut off, not rounded, so callers should round first.
			// Example: "891" with decimalPl 2 becomes "89", and the full result is "1,234,567.89".
			while( afterDecimal.length() > decimalPlaces ) {
				afterDecimal = afterDecimal.substring(0, afterDecimal.length() - 1);
			}

		 	while( afterDecimal.length() < decimalPlaces ) {
		 		afterDecimal = new String( afterDecimal + "0" );
		 	}

			resultValue = new String( beforeDecimal + decimalChar + afterDecimal );
		}

		if ( currencyCode != null ) {
			return new String( resultValue + " " + currencyCode );
		}
		
		return resultValue;
	}

	private Calendar dateFromString(  String value ) {
		String DATE_SEP="/";
		try {
			Calendar date = Calendar.getInstance();
			value = value.trim();
			
			// Expects month/day/year with the month first. Calendar months are zero-based, so a
			// month of 1 is stored as 0.
			int month = Integer.parseInt(value.substring(0,value.indexOf(DATE_SEP))) - 1;
			
			int day = Integer.parseInt(value.substring(value.indexOf(DATE_SEP) + 1, value.lastIndexOf(DATE_SEP)));
			
			int year = Integer.parseInt(value.substring((value.lastIndexOf(DATE_SEP)+1),value.length()));

			// Only year, month and day are set, so the time of day stays at the moment of parsing.
			// Calendar is lenient by default, so an out-of-range day rolls into the next month
			// rather than failing.
			date.set(year, month, day);
			
			return date;
			
		} catch (Exception e) {
			return null;
		}
	}

    private String[] sortVector( Vector stringObjects ) {
    	if ( (stringObjects == null) || (stringObjects.size() == 0) ) {
    		return new String[0];
    	}

    	Vector targetVector = new Vector();
    	Enumeration source = stringObjects.elements();
    	while ( source.hasMoreElements() ) {
    		String nextStringObject = (String)source.nextElement();
    		String comparisonValue;

    		int currentSize = targetVector.size();

    		// Insertion sort, comparing in lowercase. Strings that are equal ignoring case keep
    		// their arrival order, because the insert happens only on a strictly smaller
    		// comparison.
    		for ( int i = 0; i < currentSize; i++ ) {
    			comparisonValue = (String)targetVector.elementAt( i );
    			if ( nextStringObject.toLowerCase().compareTo( comparisonValue.toLowerCase() ) < 0 ) {
    				targetVector.insertElementAt( nextStringObject, i );
    				break;
    			}
    		}

    		// A string not inserted before any existing element is appended at the end.
    		if ( targetVector.contains( nextStringObject ) == false ) {
	    		targetVector.add( nextStringObject );
    		}
    	}
    	
    	int count = targetVector.size();
    	String[] returnArray = new String[count];
   		for ( int j = 0; j < count; j++ ) {
   			returnArray[j] = (String)targetVector.elementAt( j );
   		}
    	
		return returnArray;
    }
    
    public class PaymentMethod {
    
    	private XMLObject _xmlObject;
    	
    	public PaymentMethod( XMLObject xmlObject ) {
    		_xmlObject = xmlObject;
    	}
    	
    	public String getID() {
    		return _xmlObject.getAttribute( "id" );
    	}
    	
    	public String getDisplayString( String lang ) {
    		// Same fallback order as the receipt lookups: the requested language first, then the
    		// default language, then null.
    		if ( lang == null ) { lang = _DEFAULT_LANG; }
    		
    		XMLObject nameChild = _xmlObject.getChildWithMatchingAttribute( "name", "lang", lang );
    		if ( (nameChild == null) && (lang.equals(_DEFAULT_LANG) == false) ) {
    			nameChild = _xmlObject.getChildWithMatchingAttribute( "name", "lang", _DEFAULT_LANG );
    		}
    		if ( nameChild == null ) {
    			return null;
    		}
    		return nameChild.getValue();
    	}
    	
    	public boolean matchesDisplayString( String title, String lang ) {
    		if ( (title == null) || (lang == null) ) {
    			return false;
    		}
    		if ( title.equals(getDisplayString(lang)) ) {
    			return true;
    		}
    		return false;
    	}

    	public boolean matchesID( String id ) {
    		if ( id == null ) {
    			return false;
    		}
    		String thisID = getID();
    		if ( (thisID != null) && (thisID.equals(id)) ) {
    			return true;
    		}
    		return false;
    	}
    	
    	public String getType() {
    		return _xmlObject.getAttribute("type");
    	}

    	public boolean validForCurrency( String currencyID ) {
    		// A currency is valid only when this paymethod has a currency child with the same id.
    		XMLObject currencyChild = _xmlObject.getChildWithMatchingAttribute("currency", "id", currencyID);
    		if ( currencyChild == null ) {
    			return false;
    		}
    		return true;
    	}
    	
    	public boolean isCard() {
    		String type = getType();
    		if ( (type != null) && type.equalsIgnoreCase("card") ) {
    			return true;
    		}
    		return false;
    	}
    }
}
