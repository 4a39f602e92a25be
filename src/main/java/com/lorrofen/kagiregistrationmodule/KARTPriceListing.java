package com.lorrofen.kagiregistrationmodule;

import java.math.BigDecimal;
import java.util.Calendar;

import jaltetro.fwxmlobject.XMLObject;

/**
 * Joins one vendor data object and one Kagi data object. The constructor makes sure both exist and
 * that the vendor data has a product, so the accessors below delegate without null checks.
 */
public class KARTPriceListing{

	private KARTVendorData _vendorData;
	private KARTKagiData _kagiData;
	/**
	 * -1 means the calling application set no timeout. Any value of zero or less falls back to the
	 * Kagi data timeout.
	 */
	private int _callingAppSpecifiedTimeoutForTransaction = -1;
	
	/*	creates a listing from the supplied Kagi data and vendor data strings; throws if either is null or cannot be turned into its data object */
	protected KARTPriceListing(String kagiDataString, String vendorDataString) throws Exception {
	
		// Both strings are checked before any parsing, so a null argument gets its own message
		// rather than a parse failure.
		if (kagiDataString == null) {
			throw(new Exception ("Null KARTKagiData argument supplied to KARTPriceListing constructor."));
		}
		if (vendorDataString == null) {
			throw(new Exception ("Null KARTVendorData argument supplied to KARTPriceListing constructor."));
		}
		
		try {
			// The original exception is kept only as text in the message. Callers always receive a
			// plain Exception.
			_vendorData = new KARTVendorData(vendorDataString);
		} catch (Exception e) {
			throw(new Exception ("Unable to create KARTVendorData object in call to KARTPriceListing constructor.\nNested Exception: " + e.toString()));
		}
		
		// The Kagi data is built for this product, so a vendor blob without products/product has
		// to fail here, before the Kagi data is parsed.
		if (_vendorData.product() == null) {
			throw(new Exception ("Unable to obtain vendor product object in call to KARTPriceListing constructor."));
		}
		
		// The vendor data must be parsed first, because this call needs its product.
		_kagiData = KARTKagiData.getKARTKagiDataObject(kagiDataString, _vendorData.product());
		
		// This factory can report failure by returning null, so a null result is turned into an
		// exception like the other failures.
		if (_kagiData == null) {
			throw(new Exception ("Unable to create KARTKagiData object in call to KARTPriceListing constructor."));
		}
	
	}
	
	/**
	Returns the vendor ID from the vendor data used in creation of this listing.
	@return the vendor ID String.
	*/
	public String getVendorID() {
		return(_vendorData.getVendorID());
	}
	
	/**
	Returns the listing date of the Kagi data used in creation of this object.
	@return a Calendar object holding the listing date.
	*/
	public Calendar getListingDate() {
			return(_kagiData.getListingDate());
	}
	
	/**
	Returns the last date for which the pricing represented by this object is valid.
	@return a Calendar object holding the valid-through date.
	*/
	public Calendar getValidThrough() {
		return(_kagiData.getValidThrough());
	}
	
	/**
	Returns whether the Kagi data used by this listing is current.
	@return a boolean as reported by the underlying Kagi data.
	*/	
	public boolean isDataCurrent() {
		return(_kagiData.isDataCurrent());
	}
	
	/**
	Returns the URL to which a Kagi Approved Receipt Transaction may be submitted.
	@return the KART server URL.
	*/
	public String getKARTURL() {
		return(_kagiData.getKARTURL());
	}
	
	/**
	Returns the URL of a page with information about Kagi for the given language.
	@param languageCode - a String specifying the desired language.
	@return the About Kagi URL.
	*/
	public String getAboutKagiURL(String languageCode) {
		return(_kagiData.getAboutKagiURL(languageCode));
	}
	
	/**
	Returns the URL of a page with information about Security IDs for the given language.
	@param languageCode - a String specifying the desired language.
	@return the Security ID information URL.
	 */
	public String getSecurityIDURL(String languageCode) {
		return(_kagiData.getSecurityIDURL(languageCode));
	}
	
	/**
	Sets a transaction timeout chosen by the calling application; a positive value overrides the timeout from the Kagi data.
	@param timeout - the timeout value.
	 */
	public void setCallingAppSpecifiedTimeoutForTransaction(int timeout) {
		_callingAppSpecifiedTimeoutForTransaction = timeout;
	}
		
	/**
	Returns the timeout to use for a transaction: the value set by the calling application if it is positive, otherwise the one from the Kagi data.
	@return the timeout value.
	 */
	public int getTimeout() {
		// Only a positive override wins. For example, after
		// setCallingAppSpecifiedTimeoutForTransaction(0), the Kagi data timeout is still used.
		if (_callingAppSpecifiedTimeoutForTransaction > 0) {
			return(_callingAppSpecifiedTimeoutForTransaction);
		} else {
			return(_kagiData.getTimeout());
		}
	}
	
	/**
	Returns the transaction failure URL from the vendor data.
	@return the transaction failure URL String.
	*/
	public String getTransactionFailureURL() {
		return(_vendorData.getTransactionFailureURL());
	}
	
	/**
	Returns the connection failure URL from the vendor data.
	@return the connection failure URL String.
	*/
	public String getConnectionFailureURL() {
		return (_vendorData.getConnectionFailureURL());
	}
	
	/**
	Returns whether the supplied language data version is current enough, comparing only the integer parts of the supplied version and of the most current version.
	
	@see #getMostCurrentLangDocument
	@see #getMostCurrentLangVersion
	@param languageVersion - a float value representing the version of the language data used by the calling application.
	@return <code>false</code> if the most current version's integer part is greater than the supplied one's, otherwise <code>true</code>.
	*/
	
	public boolean languageVersionIsCurrentEnough(float languageVersion) {
		// Both casts truncate toward zero, so only whole versions count. Most current 2.9 against
		// supplied 2.0 gives 2 vs 2, so true. Most current 3.0 against supplied 2.9 gives 3 vs 2,
		// so false.
		int myVersion = (int) getMostCurrentLangVersion();
		int suppliedVersion = (int) languageVersion;
		if (myVersion > suppliedVersion) {
			return(false);
		} else {
			return(true);
		}
	}
	
	/**
	Returns the version number of the most current language document.
	
	@see #getMostCurrentLangDocument
	@return the float version number.
	*/
	public float getMostCurrentLangVersion() {
		return(_kagiData.getMostCurrentLangVersion());
	}
	
	/**
	Returns the URL of the most current language document.
	
	@see #languageVersionIsCurrentEnough
	@see #getMostCurrentLangVersion
	@see #getMostCurrentLangDocument
	@return the language document URL String.
*/
	public String getMostCurrentLangURL() {
		return (_kagiData.getMostCurrentLangURL());
	}
	
	/**
	Returns the most current language document.
	@param timeout - an int value (in milliseconds) specifying how long to wait for it.
	@return a String containing the language document.
	*/
	
	public String getMostCurrentLangDocument(int timeout) {
		return(_kagiData.getMostCurrentLangDocument(timeout));
	}
	
	/**
	Returns the part number of the product in the vendor data.
	@return the part number String, or null if there is none.
	*/
	public String getPartNumber() {
		return(_vendorData.getPartNumber());
	}
	
	/**
	Returns the database name of the product in the vendor data.
	@return the database name String, or null if there is none.
	*/
	public String getDBName() {
		return(_vendorData.getDBName());
	}
	
	/**
	Returns the supplier SKU of the product in the vendor data.
	@return the supplier SKU String, or null if there is none.
	*/
	public String getSupplierSKU() {
		return(_vendorData.getSupplierSKU());
	}
	
	/**
	Returns the display name of the product for the given language, falling back to English.
	@param languageID - a String value naming the language of interest.
	@return the display name, or null if none is found.
	*/
	public String getDisplayName(String languageID) {
		return(_vendorData.getDisplayName(languageID));
	}
	
/**
	Returns the price of the product in the specified currency.
	If the vendor data has no usable fixed price for that currency, the price is converted from the price element's basePrice and baseCurrency attributes.
	@param currencyCode - the currency code.
	@return a BigDecimal price, or null if no price could be determined.
	*/
	
	public BigDecimal getPrice(String currencyCode) {
		// This may be null when there is no product or no price for the currency. The resulting
		// NullPointerException is caught below, and null is returned.
		XMLObject priceObject = _vendorData.getPriceObject(currencyCode);
		try {
			// A missing, empty or non-numeric element value falls through to conversion rather
			// than failing.
			return(new BigDecimal(priceObject.getValue()));
		} catch (Exception e) {
			/* no usable fixed value; try converting from the basePrice and baseCurrency attributes of the price element */
			try {
				BigDecimal basePrice = new BigDecimal(priceObject.getAttribute("basePrice"));
				String baseCurrency = priceObject.getAttribute("baseCurrency");
				// This converts from baseCurrency into the requested currency. A missing basePrice
				// or baseCurrency, or a failed conversion, lands in the catch below.
				return(_kagiData.convertAmount(basePrice,baseCurrency,currencyCode));
			} catch (Exception e2) {
				// Null means no price could be determined. It is never zero, so callers must check
				// for it.
				return(null);
			}
		}
	}
	
	/**
	Returns the display strings of the receipt types for the given language.
	@return a String array of receipt types.
	@see #getReceiptCodeFromReceiptType
	@see #getReceiptCharge
	@see #getReceiptTypeFromDisplayString
	@see #getDisplayStringFromReceiptType
	*/
	public String[] getReceiptList(String languageCode) {
		return(_kagiData.getReceiptList(languageCode));
	}	
	
	/**
	Returns the receipt type corresponding to a display string.
	@param displayString - a String value previously obtained from the getReceiptList method.
	@return the receipt type String.
	@see #getReceiptList
	@see #getDisplayStringFromReceiptType
	 @see #getReceiptCharge
	  @see #getReceiptCodeFromReceiptType
	 */
	public String getReceiptTypeFromDisplayString(String displayString, String languageCode) {
		return(_kagiData.getReceiptTypeFromDisplayString(displayString, languageCode));
	}
	
	/**
	Returns the display string corresponding to a receipt type.
	@param receiptType - a receipt type String.
	@return the display String for the supplied receipt type.
	@see #getReceiptList
	*/
	public String getDisplayStringFromReceiptType(String receiptType, String languageCode) {
		return(_kagiData.getDisplayStringFromReceiptType(receiptType, languageCode));
	}
	
	/**
	Returns the charge, in the specified currency, for a receipt of the specified type.
	@param currencyCode - the currency code.
	@param receiptType - a receipt type String.
	@return a BigDecimal receipt charge.
	@see #getReceiptList
	@see #getDisplayStringFromReceiptType
	@see #getReceiptTypeFromDisplayString
	@see #getReceiptCodeFromReceiptType
	*/
	public BigDecimal getReceiptCharge(String currencyCode, String receiptType) {
		return(_kagiData.getReceiptCharge(currencyCode, receiptType));
	}
	
	/**
	Returns the receipt code corresponding to a receipt type.
	@param receiptType - a receipt type String.
	@return the receipt code String.
	@see #getReceiptCharge
	@see #getReceiptList
	 @see #getDisplayStringFromReceiptType
	 @see #getReceiptTypeFromDisplayString
	 */
	public String getReceiptCodeFromReceiptType(String receiptType) {
		return(_kagiData.getReceiptCodeFromReceiptType(receiptType));
	}
	
	
	/**
	Returns the list of currencies supported for this listing.
	@return a String array of currencies.
	*/
	public String[] getCurrencyList() {
		return(_kagiData.getCurrencyList());
	}
	
	/**
	Returns the list of currencies supported for card payments.
	
	@return a String array of currencies.
	@see #getCurrencyList
	@see #getPaymentMethodList
	*/
	public String[] getCurrencyListForCards() {
		return(_kagiData.getCurrencyListForCards());
	}
	
	/**
	Returns the currency code corresponding to a display string.
	@param displayString - a String value previously obtained from the getCurrencyList or getCurrencyListForCards methods.
	@return the currency code String.
	@see #getCurrencyList
	@see #getDisplayStringFromCurrencyCode
	@see #getCurrencyListForCards
	@see #getPaymentMethodList
	*/
	public String getCurrencyCodeFromDisplayString(String displayString) {
		return(_kagiData.getCurrencyCodeFromDisplayString(displayString));
	}
	
	/**
	Returns the display string corresponding to a currency code.
		@param currencyCode - the currency code.
    @return the display String for the supplied currency code.
    @see #getCurrencyList
    @see #getCurrencyListForCards
    @see #getCurrencyCodeFromDisplayString
    @see #getPaymentMethodList
    */
    public String getDisplayStringFromCurrencyCode(String currencyCode) {
    return(_kagiData.getDisplayStringFromCurrencyCode(currencyCode));
    }
        
    /**
    Returns the payment methods supported for the given currency and language.
    @return a String array of payment methods.
    @param currencyCode - the currency code.
    @see #displayStringForPaymentMethodID
    @see #paymentMethodIDFromDisplayString
    @see #getCurrencyList
    @see #getCurrencyListForCards
    */
    public String[] getPaymentMethodList(String currencyCode, String languageCode)
    {
    return(_kagiData.getPaymentMethodList(currencyCode, languageCode));
    }
        
    /**
    Returns the display string corresponding to a payment method ID.
    @return the display String for the supplied payment method ID.
    @see #paymentMethodIDFromDisplayString
    @see #getPaymentMethodList
    */
    public String displayStringForPaymentMethodID(String paymentMethodID, String languageCode) {
    return(_kagiData.displayStringForPaymentMethodID(paymentMethodID, languageCode));
    }
        
    /**
    Returns the payment method ID corresponding to a display string.
     @return the payment method ID String.
     @see #displayStringForPaymentMethodID
     @see #getPaymentMethodList
     */
    public String paymentMethodIDFromDisplayString(String displayPaymentMethodString, String languageCode) {
    return(_kagiData.paymentMethodIDFromDisplayString(displayPaymentMethodString, languageCode));
    }
    
    /**
    Returns the country data from the Kagi data.
     @return the country data String.
     */
    public String getCountryData() {
    return(_kagiData.getCountryData());
    }
    
    /**
     *	Formats a money amount for display.
     *	@param moneyAmount - the BigDecimal value representing the money amount to be formatted
     *	@param currencyCode - the currency code for the money amount to be formatted
     *	@param shouldShowCurrencyCode - whether the currency code should be appended
     */
    public String formatMoney(BigDecimal moneyAmount, String currencyCode, boolean shouldShowCurrencyCode) {
        return(_kagiData.formatMoney(moneyAmount, currencyCode, shouldShowCurrencyCode));
    }

}
