package com.lorrofen.kagiregistrationmodule;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;
import com.lorrofen.fwkagiencryption.KAGIAuthentication;
import com.lorrofen.fwkagiencryption.KAGIKey;

import jaltetro.convenienthttp.ConvenientHTTP;
import jaltetro.fwxmlobject.XMLObject;

/* 

Class KagiModuleLoader

Class that acts as the main interface between the 
registration module and the client application (hereafter,
"callingApp", in relation to the calling application). 
	
*/

public class KagiModuleLoader implements StatusCodes {

    // Misc.
    // versionID and sourceID refer to the client application using this module.
    private static final String _VERSION_ID = "1.01";
    private static final String _SOURCE_ID = "GONZO1126";

    // defaults for timeout and retry values.
    // note that these values can be set by callingApps to allow for different values. However, the
    // callingApp must not set the value to less than _MINIMUM_ALLOWED_TIMEOUT.
    private static final int _DEFAULT_GET_URL_TIMEOUT = 10000; // in milliseconds. 10000 = 10 seconds.
    private static final int _DEFAULT_INIT_DATA_TIMEOUT = 15000; // 15 seconds
    private static final int _DEFAULT_LANG_DOCUMENT_TIMEOUT = 15000; // 15 seconds
    private static final int _MINIMUM_ALLOWED_TIMEOUT = 3000; // 3 seconds
    
    private static final boolean _DEFAULT_DEBUG_ENABLED = false;
    
    private boolean _DEFAULT_FRAMEWORK_IS_EXTERNAL = false;
    private boolean _DEFAULT_ALLOW_DOWNLOAD_OF_LANG_DATA = true;
    
    // determine number of attempts and delay between retries for main downloaded document.
    private int _TOTAL_MAIN_DOWNLOAD_ATTEMPTS = 2;
    private long _MAIN_RETRY_DELAY = 5000; // 5000 = 5 seconds

    // determine number of attempts and delay between retries for lang document.
    private int _TOTAL_LANG_DOWNLOAD_ATTEMPTS = 2;
    private long _LANG_RETRY_DELAY = 5000; // 5000 = 5 seconds
    private KAGIKey _kagiKey;
    private KARTResourceAccess _resourceAccessMain;
    private KARTResourceAccess _resourceAccessFramework;
    private String _suppliedVendorData;
    private String _kagiSuppliedKARTData;
    private KARTPriceListing _priceListing;
    private String _countryData;
    private String _langData;
    private KARTControllerObject _controller; // the "client's" controller object

    // Clients can access one Dictionary in place of a number of NSString objects.
    // '_returnedValues' is the dictionary "populated" with information returned
    // to the client app when the module terminates.
    private NSMutableDictionary _returnedValues;

    // The objC client can use a number of individual methods to pass data into
    // the module for pre-populating information in the user interface.
    private NSMutableDictionary _initialValues;

    // call status of this specific class
    private int _moduleStatus;

    // information about contacting the server
    private int _connectionStatus = NO_CONNECTIONS_ATTEMPTED;
    private int _connectionCount = 0;

    // track whether internal initialization occurred.
    private boolean _internalInitializationPerformed = false;
    private static String _getURL;
    
    // debugging on/off
    private boolean _debugEnabled = _DEFAULT_DEBUG_ENABLED;

    // whether framework is internal or external
    private boolean _frameworkIsExternal = _DEFAULT_FRAMEWORK_IS_EXTERNAL;

    private boolean _allowDownloadOfLangData = _DEFAULT_ALLOW_DOWNLOAD_OF_LANG_DATA;

    // timeouts used for various downloads
    // set directly below to default values.
    private int _urlTimeout = _DEFAULT_GET_URL_TIMEOUT;
    private int _langTimeout = _DEFAULT_LANG_DOCUMENT_TIMEOUT;
    
    // set directly below to nonesense values--these actually get set, if
    // needed, in the downloadKagiData() method.
    private int _initDataTimeout = -1;
    private int _transactionTimeout = -1; // this is only set if the client code calls the set method.

    private NSBundle _mainBundle;
    private NSBundle _frameworkBundle;
    private NSBundle _kartBundle;
    private static final String _FIXED_FRAMEWORK_LOCATION = "/Library/Frameworks/";
    private static final String _FRAMEWORK_NAME = "KRM";
    private static final String _EXTERNAL_FRAMEWORK_NAME = "KagiRegistrationModule";
    private static final String _UI_BUNDLE_NAME = "UIBundle2";
    private static final String _PRICE_LISTING_DOCUMENT_NAME = "KRM";
    private static final String _LANG_FILE_NAME = "KRMLang";
    private static final String _URL_FILE_NAME = "KRMU";
    private static final String _NOTIFICATION_NAME = "kagiRegistrationModuleTermination";

    // module key and modulus

    private static final String _KEY = "11";


    private static final String _MODULUS = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFE6BFC40000000000000000000000000000000000000000000000000000000000000000000000000000005EB";




    ///////////STUFF ONLY CALLED BY THE CALLING APP.///////////

    private void initializeInternal () {
        
        // only performed once...
        if (! _internalInitializationPerformed ) {
            
            // create the key
            _kagiKey = new KAGIKey(_KEY, _MODULUS);
            
            // create a NSDictionary for storing initial values
            // set by the client application.
            _initialValues = new NSMutableDictionary();
            
            // logic to obtain bundles goes into the _frameworkBundle, _mainBundle, and _kartBundle members.
            gatherBundles();
            
            // create resourceAccess objects
            _resourceAccessMain = new KARTResourceAccess(_mainBundle, _kagiKey);
            _resourceAccessFramework = new KARTResourceAccess(_frameworkBundle, _kagiKey);
            
            // attempt to set language data 
            setLangDataFromFile();
            
            // determine the main URL
            _getURL = _resourceAccessFramework.getSignedTextResource(_URL_FILE_NAME);
            
            // determine initial module status based on current info.
            _moduleStatus = determineInitialStatus();
            
            // set to avoid repeat call of this method.
            _internalInitializationPerformed = true;
        } 
        
    }

    private void gatherBundles ()  {
        
        String frameworkBundlePath = null;
        String kartBundlePath = null;
        
        try {
            _mainBundle = NSBundle.mainBundle(); 
            
            // determine framework bundle path
            
            if (_frameworkIsExternal) {
                this.output("KART framework is external.");
                frameworkBundlePath = new String(_FIXED_FRAMEWORK_LOCATION + _EXTERNAL_FRAMEWORK_NAME + ".framework");
            } else { // framework is embedded in the app bundle.
                this.output("KART framework is internal.");
                frameworkBundlePath = new String( _mainBundle.bundlePath() + "/Contents/Frameworks/" + _FRAMEWORK_NAME + ".framework" );
            }
            
            _frameworkBundle = NSBundle.bundleWithPath(frameworkBundlePath);
            this.output("KART framework bundle: " + _frameworkBundle);
            
            kartBundlePath = _frameworkBundle.pathForResource(_UI_BUNDLE_NAME, "bundle");

            _kartBundle = NSBundle.bundleWithPath(kartBundlePath);
            this.output("KARTUI bundle: " + _kartBundle);

        }
        catch (Exception e) {
            // pretty much totally hosed at this point!!!!!!
            StringBuffer buffer = new StringBuffer();
            buffer.append("Exception while trying to load KART bundles.");
            
            if (_mainBundle == null)
                buffer.append("\nCould not obtain main bundle.");
            else if (_frameworkBundle == null)
                buffer.append("\nCould not obtain framework bundle. Path used: " + frameworkBundlePath);
            else if (_kartBundle == null)
                buffer.append("\nCould not obtain KARTUI bundle. Path used: " + kartBundlePath);
            else
                buffer.append("\n" + e.toString());
            
            throw new IllegalStateException(buffer.toString());
        }
    }

    private void setLangDataFromFile () {
        // embedded file may be null at this point...
        _langData = _resourceAccessMain.getSignedTextResource(_LANG_FILE_NAME);
        
        if (_langData == null) { // fall back to the lang data embedded in the framework.
            _langData = _resourceAccessFramework.getSignedTextResource(_LANG_FILE_NAME);
        }
        
        // make sure the XML data is ok, otherwise discard it!
        try {
            XMLObject xmlObj = new XMLObject(_langData);
        } catch (Exception e) { // we must have faulty XML data within!
            _langData = null;
        }            
        
    }
	 
    private void updateLangData () {
        
        this.output("will check to see if lang file should be updated.");
        // this method attempts to determine if it is necessary to get a 
        // updated lang file.
        // priceListing must be present in order to check to see if it's 
        // neccessary to get an up to date language file.
        
        if (_priceListing == null) {
            this.output("null Price Listing: can not check to see if lang file should be updated.");
            return; 
        } 
        
        boolean needsUpdate = false;
        
        if (_langData == null) {
            // will disregard rest of code, by definition it needs an update.
            this.output("null original lang data file: lang file should be updated.");
            needsUpdate = true;
        }
        else {
            // we have an _langData...let's see if it needs to be updated...
            
            try {
                // make a new XMLObject of the lang data
                XMLObject langObject = new XMLObject(_langData);
                
                // get the version attribute.
                String versionString = langObject.getAttribute("version");
                
                // evaluate the version of the file! (a failure will
                // cause needsUpdate to be true).
                
                float version = Float.valueOf(versionString).floatValue();
                
                this.output("embedded lang file version: " + version);
                
                needsUpdate = ! _priceListing.languageVersionIsCurrentEnough(version);
            }
            catch (Exception e) {
                this.output("Exception determining embedded lang file version. Nested Exception: " + e.toString());
                needsUpdate = true;
            }
        }
        
        if (needsUpdate) {
            this.output("Lang file needs update. will try to update with a timeout of: " + _langTimeout);
            this.output("Lang file URL: " + _priceListing.getMostCurrentLangURL());
            String latestLangDocument = getLangFileWithRetry();
            
            if (latestLangDocument != null) {
                this.output("Successfully downloaded lang file.");
            	KAGIAuthentication auth = new KAGIAuthentication(_kagiKey);
	            String authenticLangDocument = auth.getAuthenticContent(latestLangDocument);
	            if (authenticLangDocument != null && authenticLangDocument.trim().length() > 0) {
	                this.output("Lang file authenticated.");
	            	_langData = authenticLangDocument;
	            } else {
	                this.output("Lang file NOT authenticated.");
	            }
            }
            else {
                this.output("Could NOT successfully download lang file.");
            }
        
        }        
    }
    
    private String getLangFileWithRetry() {
    	// will attempt to get the lang document a specific number of attempts with a 
    	// specific delay between each attempt.
    	int attempts = 0;
    	String returnValue = null;
    	
    	while (attempts < _TOTAL_LANG_DOWNLOAD_ATTEMPTS) {
    	    attempts++;
	    	returnValue = _priceListing.getMostCurrentLangDocument(_langTimeout);
	    	
	    	if (returnValue != null)
	    	    return returnValue;
	    	else {
	    		try {
					Thread.sleep(_LANG_RETRY_DELAY);
				} catch (Exception e) {
					// do nothing
				}
	    	}
    	}
    	
    	return null;
    }

	public void setFrameworkIsExternal (boolean frameworkIsExternal) {
	    _frameworkIsExternal = frameworkIsExternal;
	}
	
    // must be called before UI is invoked!!!!
    public void initializeWithSuppliedData ( String suppliedVendorData ) {

	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        output("initializeWithSuppliedData method called within KagiModuleLoader");
        
        // will only be performed the first time this method is called,
        // used to initialize some members that are only able to be initialized on a need-to-have basis.
        initializeInternal(); 
        
        if (alreadyInvoked())
            throw new IllegalStateException("Method \"initializeWithSuppliedData\" can not be called after module user interface has been invoked.");
        
        _suppliedVendorData = suppliedVendorData;

        try {
            // create the PriceListing object.
            // note: the priceListing object may contain a null value for some product data!!!
            _priceListing = new KARTPriceListing(this.getKagiData(), _suppliedVendorData);
            _priceListing.setCallingAppSpecifiedTimeoutForTransaction(_transactionTimeout);
            _countryData = _priceListing.getCountryData();
        }
        catch (Exception e) {
            this.output("Exception while trying to create new price listing object: " + e.toString());
        }
        
        // update lang code, if necessary and allowed.
        
        if (_allowDownloadOfLangData)
            updateLangData();
        
        // recalculate moduleStatus, based on current state of module
        _moduleStatus = determineInitialStatus();
        NSAutoreleasePool.pop(autorelease);

    }


    // notification methods. both methods will invoke private
    // registerForNotificationInternal method. However, the
    // objC version will not validate the arguments for the
    // "anObserver" and "aSelector" variables.
    public void registerForNotificationWithSelector(Object anObserver, NSSelector aSelector) {
        registerForNotificationInternal(anObserver, aSelector, true);
    }
    
    // this method will be used by objC clients as a means to register for the
    // KRM termination notification.
    public void registerForNotificationObjC(Object anObserver, NSSelector aSelector) {
        registerForNotificationInternal(anObserver, aSelector, false);
    }
    
    private void registerForNotificationInternal(Object anObserver, NSSelector aSelector, boolean validate) {
        // validate that the observer and selector are OK
        if (validate)
            validateObserverAndSelectorArgs (anObserver, aSelector);
        
        // get the default notification center
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
	    
        // add the observer! (throw null pointer exc. if necess to ensure we;ll have exception).
        if (center == null)
	            throw new NullPointerException ("Null value returned from NSNotificationCenter.defaultCenter()");
        center.addObserver(anObserver, aSelector, getNotificationName(), this);
    }
	
    // notification getter methods
    public String getNotificationName() {
        return _NOTIFICATION_NAME;
    }



    // Setter Methods for Initial Information (For objC clients.)

    // firstName
    public void setFirstName(String value) {

	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();
	    
        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "firstName");
        NSAutoreleasePool.pop(autorelease);


    }

    // lastName
    public void setLastName(String value) {

	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "lastName");
        NSAutoreleasePool.pop(autorelease);


    }

    // email
    public void setEmail(String value) {

	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "email");
        NSAutoreleasePool.pop(autorelease);


    }

    // cardType
    public void setCardType(String value) {
    
	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "cardType");
        NSAutoreleasePool.pop(autorelease);


    }

    // street1
    public void setStreet1(String value) {

	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "street1");
        NSAutoreleasePool.pop(autorelease);


    }

    // street2
    public void setStreet2(String value) {
	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "street2");
        NSAutoreleasePool.pop(autorelease);

    }

    // city
    public void setCity(String value) {	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "city");
        NSAutoreleasePool.pop(autorelease);


    }

    // stateProvince
    public void setStateProvince(String value) {

	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "stateProvince");
        NSAutoreleasePool.pop(autorelease);


    }

    // zipPostal
    public void setZipPostal(String value) {
	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "zipPostal");
        NSAutoreleasePool.pop(autorelease);


    }

    // countryCodeAttribute
    public void setCountryCode(String value) {

	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "countryCode");
        NSAutoreleasePool.pop(autorelease);


    }

    // receiptOption
    public void setReceiptOption(String value) {
	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "receiptOption");
        NSAutoreleasePool.pop(autorelease);


    }

    // langCode
    public void setLangCode(String value) {
	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "langCode");
        NSAutoreleasePool.pop(autorelease);


    }

    // currencyCode
    public void setCurrencyCode(String value) {
    // make sure we are inside autorelease
    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "currencyCode");
        NSAutoreleasePool.pop(autorelease);


    }

    // orderPassThroughData
    public void setOrderPassThroughData(String value) {

	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "orderPassThroughData");
        NSAutoreleasePool.pop(autorelease);

    }

    // purchaseOrderNumber
    public void setPurchaseOrderNumber(String value) {
	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "purchaseOrderNumber");
        NSAutoreleasePool.pop(autorelease);


    }
    
    // affiliateTracking
    public void setAffiliateTrackingData(String value) {
	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value == null)
            value = "";
        _initialValues.setObjectForKey(value, "affiliateTracking");
        NSAutoreleasePool.pop(autorelease);

    }    

    // acgDictionary
    public void setACGDictionary(NSDictionary value) {
	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value != null)
        _initialValues.setObjectForKey(value, "acgDictionary");
        NSAutoreleasePool.pop(autorelease);

    }

    // useFloatingPanel
    public void setUseFloatingPanel(boolean value) {	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value)
            _initialValues.setObjectForKey(Boolean.TRUE, "useFloatingPanel");
        else
            _initialValues.setObjectForKey(Boolean.FALSE, "useFloatingPanel");
        NSAutoreleasePool.pop(autorelease);


    }

    // useVerboseConnection
    public void setUseVerboseConnection(boolean value) {	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value)
            _initialValues.setObjectForKey(Boolean.TRUE, "useVerboseConnection");
        else
            _initialValues.setObjectForKey(Boolean.FALSE, "useVerboseConnection");
        NSAutoreleasePool.pop(autorelease);


    }

    // useDualNames
    public void setUseDualNames(boolean value) {	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value)
            _initialValues.setObjectForKey(Boolean.TRUE, "useDualNames");
        else
            _initialValues.setObjectForKey(Boolean.FALSE, "useDualNames");
        NSAutoreleasePool.pop(autorelease);


    }

    // showRegcodeToUser
    public void setShowRegcodeToUser(boolean value) {	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        if (value)
            _initialValues.setObjectForKey(Boolean.TRUE, "showRegcodeToUser");
        else
            _initialValues.setObjectForKey(Boolean.FALSE, "showRegcodeToUser");
        NSAutoreleasePool.pop(autorelease);

    }



    // Setters and getters named in the method signature.
    public void setConnectionLimit(int value)  {
	    // make sure we are inside autorelease
	    int autorelease = NSAutoreleasePool.push();

        _initialValues.setObjectForKey(new Integer(value), "retryLimit"); // stored under the "retryLimit" key.
        NSAutoreleasePool.pop(autorelease);

    }

    
    public void setURLTimeout (int value) {
        if (value > _MINIMUM_ALLOWED_TIMEOUT)
            _urlTimeout = value;
        else
            _urlTimeout = _MINIMUM_ALLOWED_TIMEOUT;
    }      

    public void setLangTimeout (int value) {
        if (value > _MINIMUM_ALLOWED_TIMEOUT)
            _langTimeout = value;
        else
            _langTimeout = _MINIMUM_ALLOWED_TIMEOUT;
    }      

    public void setInitDataTimeout (int value) {
        if (value > _MINIMUM_ALLOWED_TIMEOUT)
            _initDataTimeout = value;
        else
            _initDataTimeout = _MINIMUM_ALLOWED_TIMEOUT;
    }      
    
    public void setTransactionTimeout (int value) {
        if (value > _MINIMUM_ALLOWED_TIMEOUT)
            _transactionTimeout = value;
        else
            _transactionTimeout = _MINIMUM_ALLOWED_TIMEOUT;
    }      

    public void setAllowDownloadOfLangData (boolean value) {
        int autorelease = NSAutoreleasePool.push();
        _allowDownloadOfLangData = value;
        NSAutoreleasePool.pop(autorelease); 
    }



    // getter methods for module and connections status...
    public int getModuleStatus() {
        return _moduleStatus;
    }

    public int getConnectionStatus() {
        return _connectionStatus;
    }

    public int getConnectionCount () {
        return _connectionCount;
    }

    public void invokeUserInterface ()  {
        
        // if the module status is NOT what it should be
        // for a good module state, then throw an exception.
        if (_moduleStatus != 0)
            throw new IllegalStateException("User interface can not be invoked. Module has status of: " + _moduleStatus);
        
        invokeUI();        
    }

    // convenience method
    public boolean windowIsOpen () {
        return _controller.windowIsOpen ();
    }

    // actually terminates the client's UI.
    public void terminateUserInterface (boolean sendNotification) {
        _controller.terminateUserInterface(sendNotification);
    }

    // methods to access transactionInformation
    // note: these methods use the returnedValues
    // variable, which is populated when the
    // module terminates.

    // note these methods will only work
    // if the returnedValues variable has
    // been properly placed with information.

    public int getTransactionStatus () {

        int ret = -1;

        if (_returnedValues == null)
            return ret;

        try {
            String value = (String) _returnedValues.objectForKey("status");
            ret = Integer.parseInt(value);
        }
        catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    public String getTransactionKey () {

        if (_returnedValues == null)
            return null;

            return (String) _returnedValues.objectForKey("transactionKey");
    }

    public String getKagiTransactionID () {

        if (_returnedValues == null)
            return null;

            return (String) _returnedValues.objectForKey("kagiTransactionID");
    }

    public String getUsername () {

        if (_returnedValues == null)
            return null;

            return (String) _returnedValues.objectForKey("username");
    }

    public String getRegcode () {

        if (_returnedValues == null)
            return null;

            return (String) _returnedValues.objectForKey("regcode");
    }

    public String getXMLContent() {

        if (_returnedValues == null)
            return null;

            return (String) _returnedValues.objectForKey("xmlContent");
    }

    public NSDictionary getDictionary () {
        return _returnedValues;
    }





    ///////////STUFF OUTSIDE THIS CLASS THAT MUST ACCESS THIS CLASS/////////////

    // the pointer to the client application's controller object must be set
    // for this object to access the client app's controller object.
    public void setKARTClientContoller (KARTControllerObject controller) {
        _controller = controller;
        output("Controller object set: " + _controller);

    }

    // this method is called from the client application's controller 
    // object. method sets up the _returnedValues member and posts a private
    // notification indicating that the module has terminated.
    public void kartActionTerminated ( boolean sendNotification )  {
        
        if (sendNotification)
            output("Method KagiModuleLoader.kartActionTerminated called--will post notification.");
        else
            output("Method KagiModuleLoader.kartActionTerminated called--will *not* post notification.");
        
        

        setDictionary();

        if (sendNotification)
            postTerminationNotification();
    }

    public KARTPriceListing getPriceListing()  {
        return _priceListing;
    }

    // countryData may still be null...
    public String getCountryData ()  {
        return _countryData;
    }

    // langData may still be null...
    public String getLangData () {
        return _langData;
    }

    public NSDictionary getInitialValueDictionary () {
        return _initialValues;
    }



    // (accessor) methods for setting values.
    public void setModuleStatus (int value) {
        _moduleStatus = value;
    }


    public void setConnectionStatus (int value) {
        _connectionStatus = value;
        _connectionCount++;
    }



    ///////////STUFF OUTSIDE THIS CLASS TO WHICH THIS CLASS MUST ACCESS/////////////

    private String getKagiData ()  {
        // get the main inital data that's stored on the server.
        // this occurs once--the first time it's needed.

        if (_kagiSuppliedKARTData == null)
            _kagiSuppliedKARTData = downloadKagiData();

                if (_kagiSuppliedKARTData == null)
                    output("Retrieved Kagi Data is null.");
                else { // log chopped down data to the console...
                    output("Retrieved Kagi Data:\n");
                    int dataLength = _kagiSuppliedKARTData.length();

                    if (dataLength < 50)
                        output ( _kagiSuppliedKARTData + "\n");
                    else
                        output( _kagiSuppliedKARTData.substring(0, 20) + "..." + _kagiSuppliedKARTData.substring(dataLength - 20, dataLength) + "\n");

                }

        return _kagiSuppliedKARTData;

    }

    private String downloadKagiData()  {

        String dataURL = null;
        ConvenientHTTP getUrlConnect;
        String returnedURLData;
        String authReturnedData;
        KAGIAuthentication auth;
        int timeout = _initDataTimeout;
        try {
            
            // FIRST: retrieve the URL from where the ACTUAL main vendor data is located. getURL is global and static, so we needed it only once...
            output("Will attempt to obtain main URL via: " + _getURL + ", with timeout: " + _urlTimeout);
            getUrlConnect = new ConvenientHTTP(_urlTimeout);
            getUrlConnect.sendRequest(_getURL);
            returnedURLData = getUrlConnect.getReturnedContent();
            
            // we have an URL string--now validate it!!!!
            auth = new KAGIAuthentication (_kagiKey);
            authReturnedData = auth.getAuthenticContent(returnedURLData);
            
            // check returned data. can empty string be returned? must perform trim operation 
            // to ensure that an empty string isn't returned...
            if (authReturnedData != null && authReturnedData.trim().length() > 0) {
                output("URL file authenticated.");
                
                XMLObject urlDataObject = new XMLObject(authReturnedData);
                
                // before URL is obtained, determine the timeout for the URL.
                if (timeout == -1) {
                	// -1 should only happen when the user
                	// has not set the timeout.
	                try {
	                    timeout = Integer.parseInt(urlDataObject.getAttribute("timeout"));
	                } catch (Exception nfe) { // NumberFormatException, if it occurs
	                    timeout = _DEFAULT_INIT_DATA_TIMEOUT;
	                }
                }
                
                // second piece of data is the URL itself.
                dataURL = calculateMainURL(urlDataObject.getValue());
            } else {
                output("URL file NOT authenticated.");
                return null;
            }
            
        } catch (Exception e) {}
        
        output("Kagi Data URL:" + dataURL + ", timeout: " + timeout);
        
        // NEXT: get actual data.
        return downloadMainKagiDataWithRetry(dataURL, timeout);
	    
    }
    
    private String calculateMainURL (String value) {
        
        if ( (value == null) || (value.trim().length() == 0))
            return "";
        else // vendorID is available, so return the full URL
            return new String((value.trim()) + "?ID=" + _SOURCE_ID + "&" + "VERSION=" + _VERSION_ID);
	    
    }

    private String downloadMainKagiDataWithRetry (String url, int timeout) {
    	// will attempt to get main downloaded content a specific number of attempts with a 
    	// specific delay between each attempt.
    	int attempts = 0;
    	String returnValue = null;
    	ConvenientHTTP getDataConnect;
    	
    	while (attempts < _TOTAL_MAIN_DOWNLOAD_ATTEMPTS) {
    	    attempts++;
    	    
    	    // try actual download of data now!
            getDataConnect = new ConvenientHTTP(timeout);
            getDataConnect.sendRequest(url);
            returnValue = getDataConnect.getReturnedContent();
	    	
	    	if (returnValue != null)
	    	    return returnValue;
	    	else {
	    		try {
					// put in specific Delay period.
					Thread.sleep(_MAIN_RETRY_DELAY);
				} catch (Exception e) {
					// do nothing
				}
	    	}
    	}
    	
    	return null;
    }

    private int determineInitialStatus () {
        // if langData is null at this point, then something has clearly happened
        // to this module. Return -1100.
        if (getLangData() == null)
            return -1100;
        
        // if suppliedVendorData is null at this point, then something has clearly happened
        // to this module. Return -1200. Indicates 
        // that initializeWithSuppliedData has not been called yet.
        if (_suppliedVendorData == null)
            return -1200;

        // if kagiData is null at this point, then something has clearly happened
        // that prevented the data from being downloaded. Return -1210.
        if (_kagiSuppliedKARTData == null)
            return -1210;
        
        // the priceListing is null: check the supplied vendor data and the
        // downloaded data for the product.
        if (_priceListing == null)  {
        	// check for a vendorData fallback mechanism...
        	KARTVendorData vendorData;
        	try {
	        	vendorData = new KARTVendorData (_suppliedVendorData);
		    } catch (Exception e) {
		        return -1220;
		    }
		    
		    if (vendorData.product() == null) {
		        return -1230;
		    }
	
		    // determine the supplied kartData for the product.
		    KARTKagiData kagiData = KARTKagiData.getKARTKagiDataObject (_kagiSuppliedKARTData, vendorData.product());
		    
		    if (kagiData == null) {
		        return -1240;
		    }
		    

        }
        
        if (! _priceListing.isDataCurrent()) {
            // there is an out of date date timestamp on this module's priceListing data
            return -1400;
        }
	
        
        // if we get to this point, we can return 0
        return 0;
    }

    // this method checks to see if the UI has already
    // been invoked.
    private boolean alreadyInvoked () {

        if (_moduleStatus > 0)
            return true;
        else
            return false;

    }

    // loads the nib necessary to invoke the graphical user interface (UI). Relies on the running class
    // to be set as the files owner. This will cause the specified NIB to be displayed.
    private void invokeUI () {
        
        output("Method KagiModuleLoader.invokeUI called.");
        
        try {
            
            // part 1 -- load the resource bundle that contains the resources needed to display the user interface. (This bundle is located within the framework.)
            boolean loadSuccessful = _kartBundle.load();
            output("loaded kart bundle: " + loadSuccessful);
            
            // part 2 -- set status indicating that function was called...
            _moduleStatus = MODULE_INVOKED;
            
            // part 3 -- load the ui.
            NSApplication.loadNibFromBundle(_kartBundle, "NIB2", this);
        } catch (Exception e) {
            output("Exception in KagiModuleLoader.invokeUI method: " + e.toString());
        }
        
    }

    private void setDictionary () {        

        // make sure we are inside autorelease
        int autorelease = NSAutoreleasePool.push();
        _returnedValues = new NSMutableDictionary();


        if (_controller != null) {
            String status = _controller.getStatus();
            String transKey = _controller.getKartTransactionKey();
            String transID = _controller.getKagiTransactionID();
            String username = _controller.getUsername();
            String regcode =  _controller.getRegcode();
            String xmlContent = _controller.getXMLContent();

            if (status != null) _returnedValues.setObjectForKey(status, "status");
            if (transKey != null) _returnedValues.setObjectForKey(transKey, "transactionKey");
            if (transID != null) _returnedValues.setObjectForKey(transID, "kagiTransactionID");
            if (username != null) _returnedValues.setObjectForKey(username, "username");
            if (regcode != null) _returnedValues.setObjectForKey(regcode, "regcode");
            if (xmlContent != null) _returnedValues.setObjectForKey(xmlContent, "xmlContent");

        }
        NSAutoreleasePool.pop(autorelease);
    }

    private void postTerminationNotification () {
	    
	    // get the default notification center
	    NSNotificationCenter center = NSNotificationCenter.defaultCenter();
	    
	    if (center != null)
	        center.postNotification(getNotificationName(), this, this.getDictionary());
    }

    // throws exception on failure.
    private void validateObserverAndSelectorArgs (Object anObserver, NSSelector aSelector) {

        if (anObserver == null)
            throw new IllegalArgumentException ("Null observer argument passed to method \"registerForNotification.");

        if (aSelector == null)
            throw new IllegalArgumentException ("Null NSSelector argument passed to method \"registerForNotification\".");

        Class [] params = aSelector.parameterTypes();

        if (params == null || params.length != 1 || params[0] == null || ! params[0].equals(NSNotification.class))
            throw new IllegalArgumentException("Invalid NSSelector argument passed to method \"registerForNotification\".\nNSSelector argument must have exactly one parameter type of NSNotification.\nSupplied NSSelector argument has the following parameter list: " + params);

        if (! aSelector.implementedByObject(anObserver))
            throw new IllegalArgumentException("Invalid NSSelector/observer combination passed to method \"registerForNotification\".\nSupplied observer object does not implement method specified by the supplied NSSelector argument.\nNSSelector: " + aSelector + "\nObserver: " + anObserver);


    }

	// method for obtaining version info... one by the main controller object (to which a lot of the work
	// is delegated), the other by this object.
	public String getVersionInfo () {
	    StringBuffer buffer = new StringBuffer();
	    buffer.append("\n### begin version info. ###\n");
	    buffer.append("\n");
	    
	    if (_controller != null) {
	        buffer.append(_controller.getVersionInfo());
	    }
	    
	    buffer.append("\n");
	    buffer.append("loaderVersion=");
	    buffer.append(_VERSION_ID);	    
	    buffer.append("\n");
	    buffer.append("\n### end version info. ###");
	    return buffer.toString();
	    
	}
	
	// method for turing debug on/off
	public void setDebugEnabled ( boolean debugEnabled ) {
        _debugEnabled = debugEnabled;
        
        if (_controller != null)
        	_controller.setDebugEnabled(_debugEnabled);
	}
	public boolean getDebugEnabled () { return _debugEnabled; }
    
    private void output (String value) {
        if (_debugEnabled)
            System.out.println("\t*** " + value);
    }
}
