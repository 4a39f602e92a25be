import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSDictionary;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers for reading prepopulated values, validating postal, card and email input,
 * building transaction keys and orders, and opening URLs. Implementing KARTConstants lets names
 * such as POSSIBLE_CARD_TYPES be used unqualified.
 */
public class KARTUtils implements KARTConstants {

	/**
	*	Given an NSDictionary and a String, extract the named
	*	value from the NSDictionary and return it as a String. If the 
	*	named value is not present or can't be converted into a String, 
	*	return null.
	*	
	*	@param key		the name of the value to extract from the dictionary
	*	@return 		the name value from the dictionary as a String, or null
	*   @param initialValues		NSDictionary - dictionary of values from which the named value will be extracted
	*/	
	public static String getPrepopulatedValueAsString(String key, NSDictionary initialValues) {
		try {
			// A missing key gives null through the cast. A value of another type throws
			// ClassCastException, and a null dictionary throws NullPointerException; the catch
			// turns both into null.
			return (String) initialValues.objectForKey(key); 
		} catch (Exception e) {
			return null;
		}
	}

	/**
	*	Given an NSDictionary and a String, extract the named
	*	value from the NSDictionary and return it as an int. If the 
	*	named value is not present or can't be converted into an int, 
	*	return -1.
	*	
	*	@param key		the name of the value to extract from the dictionary
	*	@return 		the name value from the dictionary as an int, or -1
	*   @param initialValues		NSDictionary - dictionary of values from which the named value will be extracted
	*/	
	public static int getPrepopulatedValueAsInt(String key, NSDictionary initialValues) {
		try {
			// A missing key leaves integerValue null, so intValue() throws and the catch returns
			// -1. A stored -1 therefore looks the same as an absent value.
			Integer integerValue = (Integer) initialValues.objectForKey(key);
			return integerValue.intValue();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	*	Given an NSDictionary and a String, extract the named
	*	value from the NSDictionary and return it as a Boolean. If the 
	*	named value is not present or can't be converted into an Boolean, 
	*	return null.
	*	
	*	@param key		the name of the value to extract from the dictionary
	*	@return 		the name value from the dictionary as a Boolean, or null
	*   @param initialValues		NSDictionary - dictionary of values from which the named value will be extracted
	*/	
	public static Boolean getPrepopulatedValueAsBoolean(String key, NSDictionary initialValues) {
		try { 
			// Same pattern as the String variant: absent, wrongly typed or null-dictionary cases
			// all return null.
			return (Boolean) initialValues.objectForKey(key); 
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	*	Given an NSDictionary and a String, extract the named
	*	value from the NSDictionary and return it as a Dictionary. If the 
	*	named value is not present or can't be converted into an NSDictionary, 
	*	return null.
	*	
	*	@param key		the name of the value to extract from the dictionary
	*	@return 		the name value from the dictionary as an NSDictionary, or null
	*   @param initialValues		NSDictionary - dictionary of values from which the named value will be extracted
	*/	
	public static NSDictionary getPrepopulatedValueAsDictionary(String key, NSDictionary initialValues) {
		try {
			// Same pattern: anything that is not an NSDictionary comes back as null.
			return (NSDictionary) initialValues.objectForKey(key);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	*	Test if a given country specification is the USA,
	*	by comparing it to a list of USA-equivalent specifications. 
	*	
	*	@return 						boolean - true if the given specification represents the USA
	*	@param code					String - country specification
	*/
	public static boolean isUSA(String code) {
		if (code == null) {
			return false;
		}
		for (int i = 0; i < KARTConstants.USA_LIST.length; i++) {
			// Both sides are trimmed and compared ignoring case, so spacing and letter case in the
			// code never prevent a match.
			if (code.trim().equalsIgnoreCase(KARTConstants.USA_LIST[i].trim())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	*	Validates a US zip code.  Insures that only whitespace, dashes, and digits are present.
	*	Whitespace and dashes are ignored; the number of digits must be 5 or 9, accounting
	*	for the possibility of a ZIP+4.
	*	For countries other than the US, a null or blank value is not acceptable, but no other
	*	checking is performed on the value.
	*	
	*	@return 						boolean - true if the zip/postal code is valid, false if not.  If the country is a country other than the US, the return value will be true for any non-blank value.
	*	@param zippostal 				String - USA zip or other postal code. Note: will be trimmed; if null or zero length will return false
	*	@param countryCode				String - the country specified for this value
	*	@see							KARTConstants
	*/
	public static boolean zipPostalCodeIsValid(String zippostal, String countryCode) { 
		if (zippostal == null) {
			return false;
		}
		zippostal = zippostal.trim();
		if (zippostal.length() == 0) {
			return false;
		}
		// Non-US countries, including a null country because isUSA(null) is false, accept any
		// non-blank value.
		if (!isUSA(countryCode)) {
			return true;
		}
		int digitCount = 0;
		char nextChar;
		for (int i = 0; i < zippostal.length(); i++) {
			nextChar = zippostal.charAt(i);
			// Spaces and dashes are skipped anywhere. "12345-6789" counts 9 digits and "1 2 3 4 5"
			// counts 5.
			if (!Character.isWhitespace(nextChar) && nextChar != '-') {
				if (!Character.isDigit(nextChar)) {
					return false;
				}
				digitCount++;
				// Stops at the tenth digit; the final 5-or-9 check would reject it anyway.
				if (digitCount > 9) {
					return false;
				}
			}
		}
		// "12345" passes, while "1234-5678" (8 digits) fails.
		if ((digitCount == 5) || (digitCount == 9)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	*	Accepts a String. Strips out every character that is not a digit.  Returns
	*	the clean form of the String.
	*
	* 	@return 			String - cleaned up version of the String
	*	@param ccnumber		String - credit card number
	*/
	public static String cleanUpCreditCardNumber(String ccnumber) {
		// Null and empty input both map to "", so callers never receive null.
		if (ccnumber == null || ccnumber.length() == 0) {
			return "";
		}
		String numeric = "0123456789";
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < ccnumber.length(); i++) {
			// Only the ASCII digits 0-9 are kept; "12-34" becomes "1234".
			if (numeric.indexOf(ccnumber.charAt(i)) != -1) {
				buffer.append(ccnumber.charAt(i));
			}
		}
		return buffer.toString();
	}

	/**
	*	Accepts a String. Determines if this number is likely to be
	*	a standard credit card number.  Based on a byte of idea, a
	*	byte of logic and a byte of guesswork.  If the card appears 
	*	to be of a known type (Diners, Carte Blanche, American Express, Optima,
	*	Novus, JCB, Master Card, Switch or Visa), return the card type, using
	*	the servlet card type code.  If it is unknown, returns null.
	*
	* 	@return 				String - card type servlet code from KARTConstants.POSSIBLE_CARD_TYPES, or null
	*	@param cardnumber		String - credit card number
	*/
	public static String cardType(String cardnumber) {
		String ccnumber = cleanUpCreditCardNumber(cardnumber);
		int numberlen = ccnumber.length();
		// Fewer than four digits cannot fill first4, which would be -1.
		if (numberlen < 4) {
			return null;
		}
		int first1 = firstDigits(ccnumber, 1);
		int first2 = firstDigits(ccnumber, 2);
		int first3 = firstDigits(ccnumber, 3);
		int first4 = firstDigits(ccnumber, 4);
		// Tests run in order and the first match wins. 389 lies outside 380-388 and reaches the
		// Carte Blanche test. 6011 is caught as Novus before the leading-6 Switch rule, which also
		// excludes it explicitly.
		if ((first2 == 30) || (first2 == 36) || ((first3 >= 380) && (first3 <= 388))) {
			return "cardDiners";
		}
		if ((first2 == 94) || (first2 == 95)) {
			return "cardCarteB";
		}
		if (first3 == 389) {
			return "cardCarteB";
		}
		// For prefix 37, the fourth digit (index 3) decides the type: 3712... is Amex and 3707...
		// is Optima.
		if (((first2 == 37) && (ccnumber.charAt(3) != '7')) || (first2 == 34)) { // logical OR
			return "cardAmex";		
		}
		if ((first2 == 37) && (ccnumber.charAt(3) == '7')) {
			return "cardOptima";
		}
		if (first4 == 6011) {
			return "cardNovus";
		}
		// JCB covers 3528-3529 and 353-358. Neither overlaps the Diners range 380-388 tested
		// earlier.
		if (((first4 >= 3528) && (first4 <= 3529)) || ((first3 >= 353) && (first3 <= 358)))  { 
			return "cardJCB";
		}
		if ((first2 >= 51) && (first2 <= 55)) {
			return "cardMC";
		}
		// A 49 prefix is Switch only when the length is not 16. A 16-digit 49... number falls
		// through to the Visa test.
		if (((first2 == 49) && (numberlen != 16)) ||
			(first2 == 56) ||
				((first1 == 6) && (first4 != 6011))) {
			return "cardSwitch";
		}
		// Visa needs a leading 4 and exactly 16 digits; any other length returns null.
		if ((first1 == 4) && (numberlen == 16)) {
			return "cardVisa";
		}
		return null;		
	}

	/**
	*	Accepts a credit card number and a list of card types. Determines if
	* 	the number is likely to be a standard credit card number of one of
	*	the card types.  Card types are specified using the servlet card type
	*	code from KARTConstants.POSSIBLE_CARD_TYPES.   Based on a byte of idea, a
	*	byte of logic and a byte of guesswork. 
	*
	* 	@return 							boolean
	* 	@param ccnumber						String - credit card number
	*	@param validCardTypes				String[] - list of credit card types using servlet codes (see KARTConstants.POSSIBLE_CARD_TYPES)
	*	@see								KARTConstants
	*/
	public static boolean appearsToBeValidCardNumber(String ccnumber, String[] validCardTypes) {
		String cardType = cardType(ccnumber);
		// An unrecognised number or a null list is never valid. Null entries inside the list are
		// skipped.
		if ((cardType == null) || (validCardTypes == null)) {
			return false;
		}
		for (int i = 0; i < validCardTypes.length; i++) {
			if ((validCardTypes[i] != null) && validCardTypes[i].equals(cardType)) {
				return true;
			}
		}
		return false;	
	}

	
	/**
	*	Accepts a credit card number and checks it against all of
	*	KARTConstants.POSSIBLE_CARD_TYPES.
	*	Determines if the number is likely to be a standard credit card
	*	number.  Based on a byte of idea, a byte of logic and a byte of
	*	guesswork. 
	*
	* 	@return 			boolean
	* 	@param ccnumber		String - credit card number
	*/
	public static boolean appearsToBeValidCardNumber(String ccnumber) {
		return appearsToBeValidCardNumber(ccnumber, POSSIBLE_CARD_TYPES);
	}

	/**
	* 	STUB
	* 	Meant to determine if the security ID for a credit card is valid.
	*	Currently performs no checking and always returns true.
	*	
	*	@param securityID	String - security ID of the credit card
	*	@param cardType		String - card type using servlet codes (see KARTConstants.POSSIBLE_CARD_TYPES)
	*/
	public static boolean appearsToBeValidSecurityID(String securityID, String cardType) {
		return true;
	}

	/**
	*	Tries to get an integer out of the first n digits of a string.  Returns -1 if it can't. Helper
	*	operation for cardType.
	* 	@return 			int
	* 	@param ccnumber		String - credit card number 
	*	@param n			int - the number of digits to be extracted
	*/
	private static int firstDigits(String ccnumber, int n) {
		// Lets cardType ask for up to four digits without substring throwing. An n below 1 also
		// returns -1.
		if ((ccnumber == null) || (ccnumber.length() < n) || (n < 1)) {
			return -1;
		}
		int first = -1;
		try {
			// Input from cardType is digits only and at most four long, so the value is 0-9999.
			// The catch covers any other caller.
			first = Integer.parseInt(ccnumber.substring(0,n));
		} catch (Exception nfe) {
			return -1;
		}
		return first;
	}
	
	/**
	*	Tests whether a string appears to be a single valid email address or a single valid list
	*	of addresses.  
	*	<br>
	*	This is a <strong>very primitive</strong> test which only checks to insure that the one or more strings that make up this entry 
	*	 consist of alphanumeric characters, hyphens, periods, underscores and at signs, and that exactly one at sign is present.
	*	A side effect is that the domain name must contain a period, making some domains invalid if this entry is tested (e.g. user@localhost,
	*	user@local, and user@al.2.57 will be deemed invalid.)  A great deal more checking could be done with regular expressions, but
	*	that's beyond the scope of this back.
	*	
	*	@return					boolean
	*	@param addrlist 		String - list of email address to test
	*	@param allowMultiples 	boolean - if true, then multiple email addresses are acceptable; if false, only a single email address is acceptable
	*	@see					KARTUtils.parseEmailAddresses
	*/
	public static boolean appearsToBeValidEmailAddressEntry(String addrlist, boolean allowMultiples) {
		if (addrlist == null) {
			return false;
		}
		// Commas and whitespace separate addresses, and empty tokens are never produced. Input
		// with no tokens, such as "" or " , ", skips the loop and returns true.
		StringTokenizer tokenizer = new StringTokenizer(addrlist, ", \t\r\n", false);
		int len;
		String current;
		int firstDot;
		int lastDot;
		int firstAt;
		int lastAt;
		int addrCount = 0;
		String lastChunk;
		while (tokenizer.hasMoreElements()) {
			current = tokenizer.nextToken().trim();
			len = current.length();
			addrCount++;
			// The count is checked before content, so with allowMultiples false a second token
			// fails even when well formed.
			if ((addrCount > 1) && !allowMultiples) {
				return false;
			}
			if (len < 5) {
				return false;
			}
			if (current.indexOf("..") > -1) {
				return false;
			}
			if (current.indexOf(".@") > -1) {
				return false;
			}
			if (current.indexOf("@.") > -1) {
				return false;
			}
			firstDot = current.indexOf(".");
			lastDot = current.lastIndexOf(".");
			firstAt = current.indexOf("@");
			lastAt = current.lastIndexOf("@");
			if (firstAt < 0) {
				return false;
			}
			if (lastDot < 0) {
				return false;
			}
			if (lastAt != firstAt) {
				return false;
			}
			// The last dot must follow the at sign, which is what forces the domain to contain a
			// period.
			if (lastDot < lastAt) {
				return false;
			}
			if (lastDot == len - 1) {
				return false;
			}
			if (lastAt == len - 1) {
				return false;
			}
			// beginning too
			if (firstDot == 0) {
				return false;
			}
			if (firstAt == 0) {
				return false;
			}
			// also, anything past the last dot must be all letters (TLD)			
			lastChunk = current.substring(lastDot + 1, len);
			for (int j = 0; j < lastChunk.length(); j++) {
				if (!Character.isLetter(lastChunk.charAt(j))) {
					return false;
				}
			}
			// Character.isLetter and isDigit also accept non-ASCII letters and digits.
			for (int i = 0; i < len; i++) {
				if (!acceptableEmailChar(current.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Allowed characters are underscore, hyphen, dot, at sign, and any Unicode letter or digit.
	 */
	private static boolean acceptableEmailChar(char c) {
		String acceptable = "_-.@";
		if (acceptable.indexOf(c) > -1) {
			return true;
		}
		if (Character.isDigit(c)) {
			return true;
		}
		if (Character.isLetter(c)) {
			return true;
		}
		return false;
	}

	/**
	*	Accepts a string that represents an email address, or a list of email
	* 	addresses and returns an array of String with each email address
	*	in it's own array item.  The string is tokenized on commas, spaces, tabs,
	*	newlines and returns.  If performChecking is true, the
	*	list of address is checked to verify that each entry <i>appears</i> to be 
	* 	an email address.  Entries that do not have this property will
	*	not be included in the returned array.  The strings stored in the returned array
	*	will be trimmed.
	*
	*	@return					String array
	*	@param addrlist 		String - list of email address to test
	*	@param performChecking	if true, tests each entry using appearsToBeValidEmailAddressEntry
	*	@see					KARTUtils.appearsToBeValidEmailAddressEntry
	*/
	public static String[] parseEmailAddresses(String addrlist, boolean performChecking) {
		// Null gives an empty array, never null.
		if (addrlist == null) {
			return new String[0];
		}
		StringTokenizer tokenizer = new StringTokenizer(addrlist, ", \t\r\n", false);
		Vector returnVector = new Vector();
		String current;
		while (tokenizer.hasMoreElements()) {
			current = tokenizer.nextToken().trim();
			// Each token is checked alone with allowMultiples false. Invalid tokens are dropped
			// rather than failing the list, and the input order is kept.
			if (!performChecking || appearsToBeValidEmailAddressEntry(current, false)) {
				returnVector.addElement(current);
			}
		}
		String[] returnArray = new String[returnVector.size()];
		int n = 0;
		for (Enumeration e = returnVector.elements(); e.hasMoreElements();) {
			returnArray[n] = (String) e.nextElement();
			n++;
		}
		return returnArray;
	}

	/**
	*	Returns a String that should be a unique (or very nearly) key for a transaction.
	*	Uses the first email in the entry string and the current time to build
	*	the String.  Will always return a value, even if there was an error.
	*	
	*	@return 				String - a key string for the transaction
	*	@param emailString		String with the email addresses involved		
	*/
	public static String getTransactionKey(String emailString) {
		// Any exception yields the fixed fallback key, so the method never throws and never
		// returns null.
		try {
			String nonNullEmail = "no_email_supplied";
			if (emailString != null) {
				// Only entries that pass the email check count. If none pass, the placeholder text
				// is used.
				String[] emailArray = KARTUtils.parseEmailAddresses(emailString, true);
				if (emailArray.length > 0) {
					nonNullEmail = (emailArray[0].trim()).toLowerCase();
				}
			}
			Calendar cal = Calendar.getInstance();
			StringBuffer buf = new StringBuffer();
			char thisChar;
			for (int x = 0; x < nonNullEmail.length(); x++) {
				thisChar = nonNullEmail.charAt(x);
				// Every 'e' is doubled, so any 'e' in the output starts a two-character code and
				// cannot be confused with a copied letter. For example, "a.e" becomes "aedee".
				if (thisChar == 'e') {
					buf.append("ee");
				} else if (Character.isLetter(thisChar)) {
					buf.append(thisChar);
				} else if (Character.isDigit(thisChar)) {
					buf.append(thisChar);
				} else if (Character.isWhitespace(thisChar)) {
					buf.append("ew");
				} else if (thisChar == '.') {
					buf.append("ed");
				} else if (thisChar == '_') {
					buf.append("es");
				} else if (thisChar == '-') {
					buf.append("eh");
				} else if (thisChar == ',') {
					buf.append("ec");
				} else {
					buf.append("eu");
				}
			}
			// Time fields are appended without padding, so minute 5 adds "5", not "05". The same
			// address within the same second produces the same key.
			buf.append(cal.get(Calendar.YEAR));
			buf.append(cal.get(Calendar.DAY_OF_YEAR));
			buf.append(cal.get(Calendar.HOUR_OF_DAY));
			buf.append(cal.get(Calendar.MINUTE));
			buf.append(cal.get(Calendar.SECOND));
			
			StringBuffer returnBuf = new StringBuffer();
			String rawstring = buf.toString();
			// shift every character in the range '0'..'z' by 11, wrapping into digits and lower case letters
			int nextChar;
			for (int i = 0; i < rawstring.length(); i++) {
				nextChar = rawstring.charAt(i);
				if ((nextChar > 47) && (nextChar < 123)) {
					// '0' (48) becomes 59, which falls in the 58-96 gap and is mapped to 98 'b'.
					// 'p' (112) becomes 123 and wraps to 48 '0'. 'z' (122) becomes 133, wraps to
					// 58, then maps to 97 'a'. Characters outside 48-122 are dropped.
					nextChar += 11;
					if (nextChar > 122) {
						nextChar = (nextChar - 122) + 47;
					}
					if ((nextChar > 57) && (nextChar < 97)) {
						nextChar = (nextChar - 57) + 96;
					}
				} else {
					continue;
				}
				returnBuf.append((char) nextChar);
			}
			return returnBuf.toString();
		} catch (Exception e) {
			return "E7EEFJHGF4564";
		}
	}

	/**
	*	Builds a copy of a KARTOrder object from values of 
	*	fields on all the other screens.  Will return a null
	*	if an error occurs.
	*	
	*	@return 		KARTOrder object
	*	@param controller 	KART controller
	*/
	public static KARTOrder getKARTOrder(KARTClientController controller) {
		// A null argument throws here. Only failures after these checks are turned into a null
		// result.
		if (controller == null) {
			throw new IllegalArgumentException("KARTClientController argument is null in call to KARTUtils.getKARTOrder");
		}
		EntryScreen entryScreen =  controller.getEntryScreen();
		if (entryScreen == null) {
			throw new NullPointerException("Value for getEntryScreen is null in call to KARTUtils.getKARTOrder");
		}
		try {
			KARTOrder kartOrder = new KARTOrder();
			String lang = entryScreen.getSelectedLangCode();
			String currency = entryScreen.getSelectedCurrencyCode();
			String country = entryScreen.getSelectedCountryCode();
			BigDecimal price = controller.getPrice();
			boolean includeReceipt = entryScreen.getIncludeReceipt();

			kartOrder.setCurrency(currency);
			kartOrder.setTotal(controller.getTotal());
			kartOrder.setReceiptCharge(controller.getReceiptCharge());
			kartOrder.setSendReceipt(entryScreen.getIncludeReceipt());
			kartOrder.setReceiptType(entryScreen.getReceiptSelection());
			kartOrder.setCustomerID("unknown");
			kartOrder.setCustomerFirstName(entryScreen.getFirstName());
			kartOrder.setCustomerLastName(entryScreen.getLastName());
			String emailString = entryScreen.getEmail();
			// Only addresses passing the check are stored. The first becomes the customer email
			// and the rest become additional emails; if none pass, no email is set.
			String[] emailAddresses = parseEmailAddresses(emailString, true);
			if (emailAddresses.length >= 1) {
				kartOrder.setCustomerEmail(emailAddresses[0]);
				for (int i = 1; i < emailAddresses.length; i++) {
					kartOrder.addAdditionalCustomerEmail(emailAddresses[i]);
				}
			}
	 
			// Street, city, state and postal code are copied only when a receipt is requested. The
			// country is always set.
			if (includeReceipt) {
				String street1Field = entryScreen.getReceiptData().getStreet1();
				String street2Field = entryScreen.getReceiptData().getStreet2();
				// Empty street lines are skipped, so a lone street2 becomes the first street line.
				if ((street1Field != null) && (street1Field.length() > 0)) {
					kartOrder.addStreetLine(street1Field);
				}
				if ((street2Field != null) && (street2Field.length() > 0)) {
					kartOrder.addStreetLine(street2Field);
				} 
				kartOrder.setCity(entryScreen.getReceiptData().getCity());
				kartOrder.setState(entryScreen.getReceiptData().getStateProvince());
				kartOrder.setZipPostal(entryScreen.getReceiptData().getZipPostal());
			}
			kartOrder.setCountry(country);

			kartOrder.setItemVendorID(controller.getPriceListing().getVendorID());
			kartOrder.setItemPartNo(controller.getPriceListing().getPartNumber());
			kartOrder.setItemDBName(controller.getPriceListing().getDBName());
			kartOrder.setItemSupplierSKU(controller.getPriceListing().getSupplierSKU());
			kartOrder.setItemDisplayName(controller.getPriceListing().getDisplayName(lang));
			kartOrder.setItemCurrency(currency);
			kartOrder.setItemPrice(price);
			// The quantity is fixed at 1, so the item total equals the unit price.
			kartOrder.setItemTotal(price);
			kartOrder.setItemQuantity(1);

			// Every key and value in acgDictionary must be a String. Any other type throws
			// ClassCastException, and the whole method returns null.
			NSDictionary acgDictionary = getPrepopulatedValueAsDictionary("acgDictionary", controller.getInitialValues());
			if ((acgDictionary != null) && (acgDictionary.count() > 0)) {
				Enumeration keyEnum = acgDictionary.keyEnumerator();
				String nextKey;
				String nextValue;
				while (keyEnum.hasMoreElements()) {
					nextKey = (String) keyEnum.nextElement();
					nextValue = (String) acgDictionary.objectForKey(nextKey);
					kartOrder.setACGKeyValuePair(nextKey, nextValue);
				}
			}
			// Each optional value is set only when present as a String. A value of another type
			// reads as null and is skipped.
			if (KARTUtils.getPrepopulatedValueAsString("orderPassThroughData", controller.getInitialValues()) != null) {
				kartOrder.setVendorOrderPassThroughData(KARTUtils.getPrepopulatedValueAsString(
																"orderPassThroughData", controller.getInitialValues()));
			}
			if (KARTUtils.getPrepopulatedValueAsString("purchaseOrderNumber", controller.getInitialValues()) != null) {
				kartOrder.setPurchaseOrderNumber(KARTUtils.getPrepopulatedValueAsString(
																"purchaseOrderNumber", controller.getInitialValues()));
			}
			if (KARTUtils.getPrepopulatedValueAsString("affiliateTracking", controller.getInitialValues()) != null) {
				kartOrder.setAffiliateTracking(KARTUtils.getPrepopulatedValueAsString(
																"affiliateTracking", controller.getInitialValues()));
			}
			kartOrder.setCCType(entryScreen.getSelectedCardTypeID());
			kartOrder.setCCNumber(entryScreen.getCCNumber());
			kartOrder.setCCExpiryMonth(entryScreen.getSelectedExpiryMonth());
			kartOrder.setCCExpiryYear(entryScreen.getSelectedExpiryYear());
			kartOrder.setCCSecurityID(entryScreen.getCCSecurityID());
			kartOrder.setCCZipPostal(entryScreen.getCCZipcode());
			kartOrder.setCCCountry(country);
			return kartOrder;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	*	Given a launch URL, opens it in the default web browser. If launchURL is set to null or to an empty string, then this method does nothing.
	*	The URL string is trimmed before use.  Any exception raised while building or opening the URL is caught
	*	and reported on standard output.
	*	
	*	@param launchURL		the URL to be launched
	*/
	public static void launchURL(String launchURL) {
		// Strings holding only whitespace count as empty.
		if ((launchURL == null) || (launchURL.trim().length() == 0)) {
			return;
		}
		try {
			NSWorkspace defaultWorkspace = NSWorkspace.sharedWorkspace();
			URL nsURL = new URL(launchURL.trim());
			// The boolean result is not checked, so a URL the workspace cannot open produces no
			// output.
			defaultWorkspace.openURL(nsURL);	// returns boolean
		} catch (Exception e) {
			// to prevent the silent swallowing of exceptions in the code above, doing the output
			// here instead of an empty catch block
			System.out.println("Exception trying to launch url: " + launchURL + "\nException: " + e.toString());
		}
	}


}
