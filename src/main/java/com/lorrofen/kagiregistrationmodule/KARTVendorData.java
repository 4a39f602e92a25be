package com.lorrofen.kagiregistrationmodule;

import jaltetro.fwxmlobject.XMLObject;

/**
 * Vendor data XML. The root carries the vendorID attribute and the transactionFailureURL and
 * connectionFailureURL elements. The product is at products/product.
 */
public class KARTVendorData extends XMLObject{
	
	/**
	 * This language is used when the product has no displayName for the requested language.
	 */
	private static final String _DEFAULT_LANG = "en";
	private XMLObject _theProduct;
	
	/**
	Parses the supplied vendor data XML.
	@param xmlBlob - a String value holding the vendor data XML.
	*/
	
	public KARTVendorData(String xmlBlob) throws Exception {
		super(xmlBlob);
	}

	/**
	Returns the vendorID attribute of the vendor data.
	@return a String value defining the vendor's ID.
	*/
	
	public String getVendorID() {
		return(getAttribute("vendorID"));
	}
	
	public String getTransactionFailureURL() {
		// The path is relative to the root element.
		return(getValueAtPath("transactionFailureURL"));
	}

	/**
	Returns the value of the connectionFailureURL element.
	@return a String value representing the connection failure URL.
	*/
	
	public String getConnectionFailureURL() {
		return(getValueAtPath("connectionFailureURL"));
	}
	
	
	/**
	Returns the partNo attribute of the product.
	@return the part number String, or null if there is no product.
	*/
	
	public String getPartNumber() {
		if (product() != null) {
			return(product().getAttribute("partNo") );
		} else {
			return(null);
		}
	}
	
	/**
	Returns the dbName attribute of the product.
	@return the database name String, or null if there is no product.
	*/	
	
	public String getDBName() {
		if (product() != null) {
			return( product().getAttribute("dbName") );
		} else {
			return(null);
		}
	}

	/**
	Returns the supplierSKU attribute of the product.
	@return the supplier SKU String, or null if there is no product.
	*/	
	
	public String getSupplierSKU() {
    if (product() != null) {
        return( product().getAttribute("supplierSKU") );
    } else {
        return(null);
    }
	}

	/**
	Returns the product's display name for the given language, falling back to the default language.
	@param languageID - a String value naming the language of interest.
	@return the display name, or null if none is found
	@see #getPartNumber
	*/	
	
	public String getDisplayName(String languageID) {
		if (product() == null) {
			return(null);
		}
		// Matches a displayName child whose lang attribute equals languageID. When languageID is
		// already "en", the fallback below repeats the same lookup.
		XMLObject descriptionObject = product().getChildWithMatchingAttribute("displayName","lang",languageID);
		if (descriptionObject != null) {
			return(descriptionObject.getValue());
		} else {
			/* no display name for the requested language */
			descriptionObject = product().getChildWithMatchingAttribute("displayName","lang",_DEFAULT_LANG);
			if (descriptionObject != null) {
				return(descriptionObject.getValue());
			} else {
				return(null);
			}
		}
	}
	
	
/**
	Returns the product's price element for the specified currency.
	@param currencyCode - the currency code.
	@return the price XMLObject, or null if it cannot be obtained.
	@see #getDisplayName
	@see #getPartNumber
		*/	

	public XMLObject getPriceObject(String currencyCode) {
		try {
		 // With no product, product() returns null and the NullPointerException is caught. So a
		 // missing product and a missing price both yield null.
		 return(product().getChildWithMatchingAttribute("price", "currency", currencyCode));
		} catch (Exception e) {
			return (null);
		}
	}
		
	/**
	Returns the product element at "products/product", caching it after the first lookup.
	
	@return the product XMLObject, or null if there is none.
        @see #getDisplayName
        @see #getPartNumber
        @see #getPriceObject
        */
	
	public XMLObject product() {
		// Only a found product is cached. When it is missing, every call repeats the lookup and
		// returns null again.
		if (_theProduct == null) {
			_theProduct = getChildAtPath("products/product");
		}
		return(_theProduct);
	}
	
}
