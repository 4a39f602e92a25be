/** Constants definitions for the KARTClient package.
  */
public interface KARTConstants 
{
    /** The version string. */
    public static final String VERSION_ID = "1.00";
    
    /** The default text for the title of the applet window. */
    public static final String DEFAULT_WINDOW_TITLE = "Purchase Through Kagi";
    
    /** The default language that will be displayed if the user hasn't
        yet defined it. */
    public static final String DEFAULT_LANG = "en";
    
    /** If set to false, the registration codes are never shown on the main window. */
    public static final boolean DEFAULT_SHOW_REGCODES = true;
    
    public static final boolean DEFAULT_USE_DUAL_NAME_FIELDS = true;
    
    /** The default number of times a connection will be attempted before failure. */
    public static final int DEFAULT_ALLOWED_CONNECTION_ATTEMPTS = 3;
    
    /** Allows KART Client to be displayed immediately as launch as new, focused
      * window. 
      */
    public static final boolean ALLOW_ORDER_FRONT_WITH_SCREEN_LOAD = false;
    
    //////////////////////////////////////////////////////////////////////////////
    // Security stuff:
    
    public static final String KEY = "11";
    public static final String MODULUS = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFE6BFC40000000000000000000000000000000000000000000000000000000000000000000000000000005EB";
    
    //
    //////////////////////////////////////////////////////////////////////////////

    /** The path where a username is expected to be found if defined. */
    public static final String USERNAME_PATH = "items/item/acg/acgOutput/"
                                                 + "acgCode/keywords";

    /** The path where an 8-bit equivalent username is expected to be found
    * if defined. */
    public static final String USERNAME_8BIT_PATH = "items/item/acg/acgOutput/"
                                                      + "acgCode/keywords8Bit";

    /** The path where a registration code is expected to be found. */
    public static final String REGCODE_PATH = "items/item/acg/acgOutput/"
                                               + "acgCode/activationCode";

    /** How many years to show into the future when displaying a credit card 
    * expiry date. */                                                
    public static final int CREDIT_CARD_YEARS = 12;
    
    /** Whether to perform credit card validation immediately or just digit-count
      * checks.
      */
    public static final boolean CREDIT_CARD_VALIDATION_IS_STRICT = true;
    
    /** Whether to perform security ID validation when it might be 3 or 4
      * digits.
      */
    public static final boolean SECURITY_ID_VALIDATION_IS_STRICT = true;
    
    /** Whether to perform strict email validation. */
    public static final boolean EMAIL_VALIDATION_IS_STRICT = true;
    
    /** Whether to allow entry of multiple email addresses on
      * one line.
      */
    public static final boolean ALLOW_MULTIPLE_EMAIL_ENTRIES = true;

    /** Whether to validate zip codes found in the
      * CC address.
      */
    public static final boolean CC_ZIPCODE_VALIDATION_IS_STRICT = true;

    /** Whether to validate zip codes found in the
      * receipt address.
      */
    public static final boolean RECEIPT_ZIPCODE_VALIDATION_IS_STRICT = true;
    
    /** Assumed window width, used to figure out text spacing. */
    public static final float WINDOW_WIDTH = 510;
    
    /** The average pixels per character for low Unicode text. */
    public static final float PIXELS_PER_LOW_UNICODE_CHAR = 6.125f;
    
    /** The default pixels per character, used when a language doesn't
      * define its own.
      */
    public static final float DEFAULT_PIXELS_PER_CHAR = PIXELS_PER_LOW_UNICODE_CHAR;

    
    /** How many pixels we allow on each side of a button. */
    public static final float PIXELS_OF_PADDING_PER_BUTTON_SIDE = 15.0f;
    
    /** Timeout for the first URL, in milliseconds. */
    public static final int FIRST_URL_TIMEOUT = 60000;

      ////////////////////////////////////////////////////////////////
      // ATTENTION: XML ORDER GLOBAL VALUES

      /** Message type sent to the server. */ 
      static final String MESSAGE_TYPE = "100"; 

      /** Kagi ID */
      static final String SOURCE_ID = "YOUR_SOURCE_ID";

      /** XML specification version */
      static final String MESSAGE_VERSION = "1.00";

      ////////////////////////////////////////////////////////////////
      // ATTENTION: XML ORDER ELEMENT DESCRIPTORS

      /** See XML specification */
      static final String DINERS =  "cardDiners";
	                    /** See XML specification */
      static final String CARTE_BL = "cardCarteB";
	                  /** See XML specification */
      static final String AMEX =    "cardAmex";
	                        /** See XML specification */
      static final String OPTIMA =  "cardOptima";
                          /** See XML specification */
      static final String NOVUS =   "cardNovus";
                          /** See XML specification */
      static final String JCB =     "cardJCB";
                          /** See XML specification */
      static final String MASTERCARD = "cardMC";
	                   /** See XML specification */
      static final String SWITCH = "cardSwitch";
	                       /** See XML specification */
      static final String VISA =    "cardVisa";
      
      /** A frequently-used list */
      static final String[] POSSIBLE_CARD_TYPES 
        = new String[]{DINERS, CARTE_BL, AMEX, OPTIMA, JCB, MASTERCARD, VISA};
	                    
      /** Flag for order at beginning of process */ 
      static final String NO_RECEIPT = "none";

      /** Used to determine whether the country is USA. */
      final static String[] USA_LIST = new String[]{"USA", "US", "United States",
                                                    "United States of America"};

      ////////////////////////////////////////////////////////////////
      // ATTENTION: Status values
      static final int USER_CANCELED_STATUS = -1000;
      /**
       * KARTConnectionThread reports this when sending throws instead of returning a status, so it
       * must stay distinct from every status processMessage() can return.
       */
      static final int UNKNOWN_CONNECTION_EXCEPTION = -10000;



}
