import java.util.Vector;

import jaltetro.fwxmlobject.XMLObject;

/** This class handles the translation of the many Strings used in
  * the KARTClientController.
  */
public class KARTTextTranslator implements KARTConstants
{    
    // Static variables: ********************************************
    
    /** The LANGUAGE element tag in the XML. */
    private static final String _LANGUAGE_TAG = "language";
    
    /** The CODE attribute tag in the XML. */
    private static final String _CODE_ATTRIBUTE = "code";
    
    /** The NAME attribute tag in the XML. */
    private static final String _NAME_ATTRIBUTE = "name";
    
    /** The TEXT element tag in the XML. */
    private static final String _TEXT_TAG = "text";

    /** The KEY attribute tag in the XML. */
    private static final String _KEY_ATTRIBUTE = "key";
    
    /** The default display String in case no languages are defined. */
    private static final String _DEFAULT_LANGUAGE = "English";
    
    /** The default code to use in case none are defined. */
    private static final String _DEFAULT_LANGUAGE_CODE = "en";
    
    /** The pixels-per-character attribute in the XML. */
    private static final String _PIXELS_PER_CHAR_ATTRIBUTE = "pixelsPerChar";
    
    
    // Instance variables: ******************************************
    
    /** The XML object containing the languages. */
    private XMLObject _languageXML;
    
    /** The language strings. */
    private String[] _languageDisplayStrings;
    
    /** The current language. */
    private String _currentLanguageCode;
    
    /** Whether or not to output debug messages. */
    private boolean _debugEnabled;
    
    /** The constructor. 
      * @param xmlData an XML file containing the language information, as well as the translations.
      * @param debugEnabled whether to output diagnostic info to stdout or not
      */
    public KARTTextTranslator(String xmlData, boolean debugEnabled)
    {
        _debugEnabled = debugEnabled;
        // When parsing fails, _languageXML is left null and the list holds only "English";
        // translate() then returns the supplied default text for every key.
        try
        {          
            _languageXML = new XMLObject( xmlData );
            
            // Get the language list
            Vector languageVector = _languageXML.getChildrenNamed(_LANGUAGE_TAG);
            
            int count = languageVector.size();
            // With no language elements the list is empty; the "English" fallback is used only
            // when parsing throws.
            _languageDisplayStrings = new String[count];
            
            for (int i = 0; i < count; i++)
            {
                XMLObject nextLang = (XMLObject) languageVector.elementAt(i);
                _languageDisplayStrings[i] = nextLang.getAttribute(_NAME_ATTRIBUTE);
            }
            
        }
        catch (Exception e)
        {          
            output("Exception initializing text translator: " + e.toString());
            _languageXML = null;
            _languageDisplayStrings = new String[]{_DEFAULT_LANGUAGE};
        }
    }
    
    /** Get the language strings. */
    public String[] getLanguageDisplayStrings()
    {
        return _languageDisplayStrings;
    }
    
    /** Sets a language to be *the* language of choice. 
      * @param languageCode a "code" as defined in the XML.
      */
    public void setLanguage(String languageCode)
    {
        // The code is not checked against the XML; an unknown code falls through to the default
        // language in translate().
        _currentLanguageCode = languageCode;
    }
    
    /** Returns the current language, or, if that's not defined, the default. */
    public String getLanguage()
    {
        // Before setLanguage(), or after setLanguage(null), "en" is used.
        if (_currentLanguageCode != null)
            return _currentLanguageCode;
        return _DEFAULT_LANGUAGE_CODE;
    }
    
    /** Returns the pixels per character count for the current language,
      * or the default if the language doesn't define one.
      */
    public float getPixelsPerChar()
    {
        String languageCode = getLanguage();
        Float ppc = getPixelsPerCharFromLanguageCode(languageCode);
        if (ppc != null)
            return ppc.floatValue();
        
        return DEFAULT_PIXELS_PER_CHAR;
    }
    
    /** Returns the pixels per character count for the supplied language.
      * @return null if the language isn't defined or we can't parse the value out.
      */
    public Float getPixelsPerCharFromLanguageCode(String languageCode)
    {
        // Kill if dead
        if (languageCode == null || _languageXML == null)
            return null;

        
        // Get the exact language.
        XMLObject language = _languageXML.getChildWithMatchingAttribute(_LANGUAGE_TAG, _CODE_ATTRIBUTE, languageCode);
        // A missing language, a missing attribute or an unparsable value all end in the catch, for
        // example pixelsPerChar="7.5" gives 7.5f while "abc" gives null.
        try
        {
            return new Float( language.getAttribute(_PIXELS_PER_CHAR_ATTRIBUTE) );
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /** Returns the language display String for the supplied code. */
    public String getDisplayStringFromLanguageCode(String languageCode)
    {
       if (languageCode == null || _languageXML == null)
            return null;
            
        XMLObject language = _languageXML.getChildWithMatchingAttribute(_LANGUAGE_TAG, _CODE_ATTRIBUTE, languageCode);
        if (language == null)
            return null;
        
        return language.getAttribute(_NAME_ATTRIBUTE);
    }
    
    /** Returns the language code that is paired up with the supplied
      * language display String.
      */
    public String getLanguageCodeFromDisplayString(String displayString)
    {
        if (displayString == null || _languageXML == null)
            return null;
            
        XMLObject language = _languageXML.getChildWithMatchingAttribute(_LANGUAGE_TAG, _NAME_ATTRIBUTE, displayString);
        if (language == null)
            return null;
        
        return language.getAttribute(_CODE_ATTRIBUTE);
    }
        
    /** This method performs the actual work in translation.
      * It will attempt to use the current language, and
      * failing that, it will use the default language, and failing that,
      * the supplied default text.
      */
    public String translate(String key, String defaultText)
    {
        // Kill if dead - return the default
        if (key == null || _languageXML == null)
            return defaultText;
            
        String returnValue = null;
        // Lookup order: current language, then "en" unless that is already current, then
        // defaultText. Blank translations count as missing, so they fall through.
        returnValue = getTranslation(getLanguage(), key);
        if (returnValue != null)
            return returnValue;
        
        // Try again using the default language if we can:
        if (!currentLanguageIsDefault())
        {
            // Skipped when the current language is the default, to avoid repeating the same
            // lookup.
            returnValue = getTranslation(_DEFAULT_LANGUAGE_CODE, key);
        }       
        // Still null from the first lookup when the default-language step was skipped.
        if (returnValue != null)
            return returnValue;
                            
        // Failing at this point, return the default value in display:
        return defaultText;
    }
    
    /** This method is used to get a translation from the supplied language
      * and key.  It returns null for missing or empty translations.
      */
    private String getTranslation(String languageCode, String key)
    {
        if (languageCode == null || key == null)
            return null;
        
        // Get the exact language.
        XMLObject langObject = _languageXML.getChildWithMatchingAttribute(_LANGUAGE_TAG, _CODE_ATTRIBUTE, languageCode);
        if (langObject == null)
            return null;
        
        // Get the exact text
        XMLObject textObject = langObject.getChildWithMatchingAttribute(_TEXT_TAG, _KEY_ATTRIBUTE, key);
        if (textObject == null)
            return null;
            
        // Try to return the value, after filtering out any empty entries.
        String returnValue = textObject.getValue();
        // Whitespace-only text is treated as missing, so the caller falls back instead of showing
        // a blank label.
        if (returnValue == null || returnValue.trim().length() == 0)
            return null;
        return returnValue;
    }
    
    
    /** This method returns true if the current language is the default (English) */
    private boolean currentLanguageIsDefault()
    {
        // The comparison ignores case, so "EN" also counts as the default.
        if (getLanguage().equalsIgnoreCase(_DEFAULT_LANGUAGE_CODE))
            return true;
        return false;
    }
    
    /** Returns the version id. */
    public String getVersionInfo()
    {
        if (_languageXML == null)
            return null;
        return _languageXML.getAttribute( "version" );
    }   

    /** Outputs text to stdout. */
    private void output(String value)
    {
        if (_debugEnabled)
            System.out.println(value);
    }
}
