import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import jaltetro.fwxmlobject.XMLObject;

/** An instance of this class represents a single KART order.
  */
public class KARTOrder extends XMLObject
{
    /** The city for the main address (the receipt address). */
    private String _city;
    
    /** The state for the main address (the receipt address). */
    private String _state;
    
    /** The country for the main address (the receipt address). */
    private String _country;
    
    /** The zipPostal for the main address (the receipt address). */
    private String _zipPostal;
    
    /** A String Vector for the receipt street lines (all but the country, city,
      * state, and zip go here).
      */
    private Vector _streetLines;
    
    /** The city for the CC address. */
    private String _cityCC;
    
    /** The state for the CC address. */
    private String _stateCC;
    
    /** The country for the CC address. */
    private String _countryCC;
    
    /** The zipPostal for the CC address. */
    private String _zipPostalCC;
    
    /** A String Vector for the CC street lines (all but the country, city,
      * state, and zip go here).
      */
    private Vector _streetLinesCC;
    
    /** A list of the ACG key-value pairs. */
    private Vector _acgValues;
    
    /** This is the template for the KART Order XML object. */
    private static final String _TEMPLATE = "<kartOrder currency=\"\" sourceDate=\"\" paymentMethod=\"\" " 
                         + "xmlns=\"http://www.lorrofen.com/kart\"><total></total><receipt sendReceipt=\"\" type=\"\"></receipt>"
                         + "<customer ID=\"\" type=\"registration\"><nameFirst></nameFirst>"
                         + "<nameLast></nameLast><email></email>"
                         + "<address></address></customer>"
                         + "<items><item currency=\"\" dbName=\"\" displayName=\"\" lineID=\"\" partNo=\"\" "
                         + "vendorID=\"\" supplierSKU=\"\"><priceEach></priceEach>"
                         + "<quantity></quantity><total></total><acg/>"
                         + "<vendorData></vendorData></item></items><creditCard type=\"\"><name></name>"
                         + "<number></number>"
                         + "<expiryMonth></expiryMonth><expiryYear></expiryYear><securityID></securityID>"
                         + "<address></address>"
                         + "</creditCard><vendorData></vendorData><purchaseOrderNumber></purchaseOrderNumber>"
                         + "<affiliateTracking></affiliateTracking></kartOrder>";
                         
    /** The constructor for the Order object
      * <p>Initial Values:
      * <ul>
      *   <li> The source date is initially the current date.
      *   <li> The paymentMethod is initially set to "card".
      *   <li> The item lineID is initially "1".
      * </ul>
      */
    public KARTOrder() throws Exception
    {
        // Every path written by the setters below already exists in this template; the address and
        // acg elements are refilled by toString().
        super( _TEMPLATE );
        
        // Set defaults that cannot be in the template because they're
        // dates and identifiers:
                
        // the Source Date (the current date)
        setSourceDate( null );
        // the Payment Method
        setPaymentMethod( "card" );
        // the LineID
        setItemLineID( "1" );
    }
    
    // Setting data: ********************************************
    
    /** Sets the currency for the entire transaction. */
    public void setCurrency( String value )
    {
        setAtt( "currency", value );   
    }
    
    /** Sets the source date; null means the current date. */
    public void setSourceDate( Calendar value )
    {
        // A null Calendar records the current date.
        setAtt( "sourceDate", dateToString( value ) );
    }
    
    /** Sets the payment method (for example "card"). */
    public void setPaymentMethod( String value )
    {
        setAtt( "paymentMethod", value ); 
    }
    
    /** Sets the order total. */
    public void setTotal( BigDecimal value )
    {
        // The BigDecimal is written with toString(), so its scale is kept: 20.00 is written as
        // "20.00", not "20". A null total writes an empty element.
        setValAtPath( "total", value );
    }
    
    /** Sets the global receipt charge. */
    public void setReceiptCharge( BigDecimal value )
    {
        // The charge goes into the text of the receipt element, next to its sendReceipt and type
        // attributes.
        setValAtPath( "receipt", value );
    }

    /** Toggles the global receipt charge boolean. */
    public void setSendReceipt( boolean value )
    {
        // Written as the text "true" or "false".
        setAttAtPath( "receipt", "sendReceipt", value );
    }
    
    /** Sets the global receipt charge type (if there is one). */
    public void setReceiptType( String value )
    {
        setAttAtPath( "receipt", "type", value );
    }
    
    /** Sets the unique ID for this customer. */
    public void setCustomerID( String value )
    {
        setAttAtPath( "customer", "ID", value );
    }
    
    /** Sets the customer's first name. */
    public void setCustomerFirstName( String value )
    {
        setValAtPath( "customer/nameFirst", value );
    }
    
    /** Sets the customer's last name. */
    public void setCustomerLastName( String value )
    {
        setValAtPath( "customer/nameLast", value );
    }
    
    /** Sets the most critical email address. 
      * Other addresses are added by addAdditionalCustomerEmail(). 
      */        
    public void setCustomerEmail( String value )
    {
        setValAtPath( "customer/email", value );
    }
    
    /** Adds a further email address to the customer element.
      * <p>This method inserts the addresses directly into the document.
      */        
    public void addAdditionalCustomerEmail( String value )
    {
        // A null address is ignored, and without a customer element the new address is dropped
        // without notice.
        if (value == null)
            return;
        XMLObject customerObject = getChildNamed("customer");
        XMLObject newAddressObject = new XMLObject("email", value);
        if (customerObject != null)
            customerObject.insertChildNextToSiblings(newAddressObject, false);
    }
    
    /** Adds an address line to the receipt address being maintained by this
      * object.
      */
    public void addStreetLine( String value )
    {
        // Street lines are only collected here; they reach the XML when toString() rebuilds the
        // address. Null lines are ignored, so no empty street element results.
        if (value != null)
            streetLines().addElement( value );
    }
    
    /** Clears the receipt street lines. */
    public void clearStreetLines()
    {
        streetLines().removeAllElements();
    }
    
    /** Sets the city for the receipt address. */
    public void setCity( String value )
    {
        // City, state, zip and country likewise stay in fields until toString() writes them;
        // getXML() called directly does not see them.
        _city = value;
    }
    
    /** Sets the state for the receipt address. */
    public void setState( String value )
    {
        _state = value;
    }
    
    /** Sets the zip/postal for the receipt address. */
    public void setZipPostal( String value )
    {
        _zipPostal = value;
    }
    
    /** Sets the country for the receipt address. */
    public void setCountry( String value )
    {
        _country = value;
    }
    
    
    /** Sets the LineID for the first (only!!!) item. */
    public void setItemLineID( String value )
    {
        // All item setters write to "items/item", the single item in the template, so an order
        // carries exactly one item.
        setAttAtPath( "items/item", "lineID", value );
    }    
    
    /** Sets the VendorID for the first (only!!!) item. */
    public void setItemVendorID( String value )
    {
        setAttAtPath( "items/item", "vendorID", value );
    }
    
    /** Sets the PartNo. for the first (only!!!) item. */
    public void setItemPartNo( String value )
    {
        setAttAtPath( "items/item", "partNo", value );
    }

    /** Sets the DBName for the first (only!!!) item. */
    public void setItemDBName( String value )
    {
        setAttAtPath( "items/item", "dbName", value );
    }
    
    /** Sets the supplier SKU for the first (only!!!) item. */
    public void setItemSupplierSKU( String value )
    {
        setAttAtPath( "items/item", "supplierSKU", value );
    }
    
    /** Sets the DisplayName for the first (only!!!) item. */
    public void setItemDisplayName( String value )
    {
        setAttAtPath( "items/item", "displayName", value );
    }
    
    /** Sets the currency for the first (only!!!) item. */
    public void setItemCurrency( String value )
    {
        setAttAtPath( "items/item", "currency", value );
    }

    /** Sets the PriceEach for the first (only!!!) item. */
    public void setItemPrice( BigDecimal value )
    {
        setValAtPath( "items/item/priceEach", value );
    }
    
    /** Sets the pricing total for the first (only!!!) item.  */
    public void setItemTotal( BigDecimal value )
    {
        setValAtPath( "items/item/total", value );
    }
    
    /** Sets the quantity for the first (only!!!) item. */
    public void setItemQuantity( int value )
    {
        // Written as a plain decimal string, for example 3 becomes "3".
        setValAtPath( "items/item/quantity", String.valueOf(value) ); 
    }
    
    /** Adds an ACG key-value pair to the list. */
    public void setACGKeyValuePair( String key, String value )
    {
        // Null keys are dropped here because ACGKeyValuePair rejects them; a null value is stored
        // as "".
        if (key == null)
            return;
        // Pairs are appended, so setting the same key twice sends two entries;
        // clearACGKeyValuePairs() is the only way to remove them.
        acgValues().addElement( new ACGKeyValuePair(key, value) );
    }
    /** Removes all the ACGKeyValuePairs from the list. */
    public void clearACGKeyValuePairs()
    {
        acgValues().removeAllElements();
    }
    
    /** Sets the vendor-only, pass-through data for the items section. */
    public void setVendorItemPassThroughData( String value )
    {
        setValAtPath( "items/item/vendorData", value );
    }
    
    /** Sets the vendor-only, pass-through data for the entire order. */
    public void setVendorOrderPassThroughData( String value )
    {
        setValAtPath( "vendorData", value );
    }
    
    /** Sets the type of CC in use for this order.  
      * @param value should be one of the POSSIBLE_CARD_TYPES from
      * KARTConstants.java.  This method is NOT responsible for
      * validation of the card type. 
      */
    public void setCCType( String value )
    {
        setAttAtPath( "creditCard", "type", value );
    }
    
    /** Sets the name on the credit card for this order. */
    public void setCCName( String value )
    {
        setValAtPath( "creditCard/name", value );
    }
    
    /** Sets the credit card number for this order (non-digits are removed). */
    public void setCCNumber( String value )
    {
        // Only digits are kept, for example "1234 5678-90" becomes "1234567890"; null or empty
        // input writes an empty number.
        setValAtPath( "creditCard/number", cleanUpNumber(value) );
    }
    
    /** Sets the credit card expiry month. */
    public void setCCExpiryMonth( int value )
    {
        // No zero padding: month 3 is written as "3".
        setValAtPath( "creditCard/expiryMonth", String.valueOf(value) );
    }
    
    /** Sets the credit card expiry year. */
    public void setCCExpiryYear( int value )
    {
        // The year is written as given, so 27 stays "27" and is not widened to four digits.
        setValAtPath( "creditCard/expiryYear", String.valueOf(value) );
    }
    
    /** Sets the credit card security ID. */
    public void setCCSecurityID( String value )
    {
        // Unlike the card number, the security ID is written without removing non-digits.
        setValAtPath( "creditCard/securityID", value );
    }
    
    /** Adds an address line to the CC address being maintained by this
      * object.
      */
    public void addCCStreetLine( String value )
    {
        if (value != null)
            streetLinesCC().addElement( value );
    }
    
    /** Clears the CC street lines for this object. */
    public void clearCCStreetLines()
    {
        streetLinesCC().removeAllElements();
    }
    
    /** Sets the city for the CC address. */
    public void setCCCity( String value )
    {
        _cityCC = value;
    }
    
    /** Sets the state for the CC address. */
    public void setCCState( String value )
    {
        _stateCC = value;
    }
    
    /** Sets the zip/postal for the CC address. */
    public void setCCZipPostal( String value )
    {
        _zipPostalCC = value;
    }
    
    /** Sets the country for the CC address. */
    public void setCCCountry( String value )
    {
        _countryCC = value;
    }
    
    /** Sets the purchase order number for this order. */
    public void setPurchaseOrderNumber( String value )
    {
        setValAtPath( "purchaseOrderNumber", value );
    }
    
    /** Sets the affiliate tracking data for this order. */
    public void setAffiliateTracking( String value )
    {
        setValAtPath( "affiliateTracking", value );
    }
    
    
   // XML Processing:
    /** Rebuilds the customer and credit card address elements from the
      * values held by this object.
      */
    private void updateAddressXML()
    {
        // Recreate the address for the customer:
        XMLObject address = getChildAtPath( "customer/address" );
        // Runs on every toString(); each address is rebuilt from the fields, so repeated calls do
        // not add to it.
        updateAddressObject( address, streetLines(), _city, _state, _zipPostal, _country );
        
        // Recreate the address for the creditCard:
        address = getChildAtPath( "creditCard/address" );
        updateAddressObject( address, streetLinesCC(), _cityCC, _stateCC, _zipPostalCC, _countryCC );
    }

    
    /** Peforms all the work necessary to put an address into an XMLObject */    
    private void updateAddressObject( XMLObject address, 
                                      Vector streetLines,
                                      String city,
                                      String state,
                                      String zipPostal,
                                      String country )
    {
        // Only reachable if the template's customer or creditCard address element is missing.
        if (address == null)
            throw new IllegalArgumentException("Null address object supplied " +
                                               "to method: KARTOrder.updateAddressObject");
        
        // First remove all the old entries:
        address.deleteAllChildren();

        // Add in the new street lines:
        int count = streetLines.size();
        // Street lines are numbered from 1, so the first gets line="1". Because all children were
        // just deleted, a null city, state, zip or country leaves no element at all rather than an
        // empty one.
        for (int i = 0; i < count; i++)
        {
            // Create an element for the street data:
            String nextStreetLine = (String) streetLines.elementAt(i);
            XMLObject nextElementToAdd = new XMLObject("street", nextStreetLine);
            nextElementToAdd.setAttribute("line", String.valueOf(i+1));
            // Insert the element:
            address.insertChild(nextElementToAdd);
        }
        // Set up the city:
        if (city != null)
            address.setValueAtPath("city", objValue(city), true);
        // Set the state/province:
        if (state != null)
            address.setValueAtPath("state", objValue(state), true);
        // Set the zip/postal data:
        if (zipPostal != null)
            address.setValueAtPath("zipPostal", objValue(zipPostal), true);
        // Set the country
        if (country != null)
            address.setValueAtPath("country", objValue(country), true);
    } // end updateAddressObject(...)
    
    /** Sets the contents of the ACG vector into the outgoing XML. */
    private void updateACGXML()
    {   
        // The acg element comes from the template; this exception means the template no longer has
        // it.
        XMLObject acg = getChildAtPath("items/item/acg");
                
        if (acg == null)
            throw new IllegalStateException("KARTOrder XML is missing the required "
                                            + "\"acg\" element.");
            
        // Clean up what's there:
        acg.deleteAllChildren();
        
        // Now insert the ACG values:
        if (acgValues().size() > 0)
        {
            // Each pair becomes an acgData element with a key attribute under acgInput; the
            // children were deleted above, so repeated toString() calls do not duplicate entries.
            Enumeration keyValuePairs = acgValues().elements();
            while (keyValuePairs.hasMoreElements())
            {
                ACGKeyValuePair keyValuePair = (ACGKeyValuePair) keyValuePairs.nextElement();
                String key = keyValuePair.getKey();
                String value = keyValuePair.getValue();
                XMLObject nextElementToInsert = new XMLObject("acgData", value);
                nextElementToInsert.setAttribute("key", key);
                acg.insertChildAtPath("acgInput", nextElementToInsert, true);
            }
        }
    }

    /** Returns the final XML representation of this order. */
    public String toString()
    {
        // Both updates must run before getXML() so the string reflects the current field values;
        // as a result, toString() changes this object's XML.
        updateAddressXML();
        updateACGXML();
        return super.getXML();
    }
    
    // Private methods: ****************************************
    
    /** A lazy loader for street lines. */
    private Vector streetLines()
    {
        // Created on first use, so setters and toString() can call this without a constructor
        // step.
        if (_streetLines == null)
            _streetLines = new Vector();
        return _streetLines;
    }
    
    /** A lazy loader for streetlines 2 (the CC stuff). */
    private Vector streetLinesCC()
    {
        if (_streetLinesCC == null)
            _streetLinesCC = new Vector();
        return _streetLinesCC;
    }
    
    /** A lazy loader for the ACG-related key-value list. */
    private Vector acgValues()
    {
        if (_acgValues == null)
            _acgValues = new Vector();
        return _acgValues;
    }


    /** Sets an element value at a path.  For all others, see the XMLObject doc. */
    private void setValAtPath(String path, Object value)
    { super.setValueAtPath(path, objValue(value), true); }
    /** Sets an element value at a path.  For all others, see the XMLObject doc. */
    private void setValAtPath(String path, boolean value)
    { super.setValueAtPath(path, boolToString(value), true); }
    
    /** An XMLObject attribute generator.  For all others, see the XMLObject doc. */
    private void setAtt(String name, Object value)
    { super.setAttribute(name, objValue(value)); }
    /** An XMLObject attribute generator.  For all others, see the XMLObject doc. */
    private void setAtt(String name, boolean value)
    { super.setAttribute(name, boolToString(value)); }

    /** An XMLObject attribute generator.  For all others, see the XMLObject doc. */
    private void setAttAtPath(String path, String name, Object value)
    { super.setAttributeAtPath(path, name, objValue(value), true); }
    /** An XMLObject attribute generator.  For all others, see the XMLObject doc. */
    private void setAttAtPath(String path, String name, boolean value)
    { super.setAttributeAtPath(path, name, boolToString(value), true); }
    
    
    /** Returns "" if an object is null, or the toString() representation
      * if it is not
      */
    private String objValue(Object object)
    {
        // Null becomes "" so a null argument empties the element or attribute instead of writing
        // "null".
        if (object == null)
            return "";
        return object.toString();
    }
    
    /** Converts a boolean to "true" or "false". */
    private String boolToString(boolean value)
    {
        if (value)
            return "true";
        return "false";
    }
    
    /** Converts the source date to month/day/year form; null means the
      * current date.
      */
    private static String dateToString( Calendar data )
    {
        if (data == null)
            data = Calendar.getInstance();
        final String DL = "/";    
            
                StringBuffer buffer = new StringBuffer();
                // Calendar.MONTH counts from 0, hence the +1. Month index 2 and day 5 give "3/5/"
                // followed by the year, with no zero padding.
                int month = (data.get(Calendar.MONTH)+1);
                buffer.append( month + DL);
                buffer.append( data.get(Calendar.DAY_OF_MONTH) + DL);
                buffer.append( data.get(Calendar.YEAR));
                
        return buffer.toString();
    }
    
    /** A class to hold the data generated by ACGs... */
    protected class ACGKeyValuePair
    {
        private String _key;
        private String _value;
        
        public ACGKeyValuePair(String key, String value)
        {
            // Guards direct construction; setACGKeyValuePair() already skips null keys.
            if (key == null)
                throw new IllegalArgumentException("Null key value supplied to ACGKeyValuePair constructor." +
                                                   "\nValue: " + value);
            _key = key;
            // The inner class is not static, so it can use the enclosing order's objValue(); a
            // null value is stored as "".
            _value = objValue(value);
        }
        
        public String getKey()
        {
            return _key;
        }
        
        public String getValue()
        {
            return _value;
        }    
    }
    
    /** A static utility method that keeps only the digits of a credit card number. */
    private static String cleanUpNumber( String number )
    {
        if (number == null || number.length() == 0)
            return "";
        
        // Only ASCII digits are kept; "12 34-56" becomes "123456", and digits from other scripts
        // are dropped.
        final String numeric = "0123456789";

        StringBuffer buffer = new StringBuffer();

        for(int i=0;i<number.length();i++)
            if(numeric.indexOf(number.charAt(i))!=-1)
                buffer.append(number.charAt(i));

        return buffer.toString();
    }    

}
