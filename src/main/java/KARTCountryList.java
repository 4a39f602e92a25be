import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jaltetro.fwxmlobject.XMLObject;

/** This class is used to manage the list of countries in the registration
  * screen.
  */
public class KARTCountryList
{
    /** A hashtable of country String -> country ID entries. */
    private Hashtable _countryHash = new Hashtable();

    /** An array of the countries.
      * Note that these objects *are* used to display data to the
      * user!!
      */
    private String[] _countryList;
    
    /** This object is used to store the countries to be used by this list. */
    private XMLObject _countriesObject;
    
    /** The COUNTRY tag in the supplied XML object. */
    private static final String _COUNTRY_TAG = "country";
    
    
    /** The ID tag in the supplied XML object. */
    private static final String _ID_TAG = "id";
    
    
    
    /** Default constructor.
      * @param xmlBlob a countries (note, plural) XML blob.
      */
    public KARTCountryList(String xmlBlob)
    {
        // Any failure while parsing or reading leaves an empty list, so getCountryList() never
        // returns null.
        try
        {
            _countriesObject = new XMLObject( xmlBlob );
            
            // Get the country list
            Vector countries = _countriesObject.getChildrenNamed(_COUNTRY_TAG);
            
            if (countries.size() > 0)
            {
                Enumeration enumeration = countries.elements();           
                Vector countryVector = new Vector();
                while (enumeration.hasMoreElements())
                {
                    XMLObject nextElement = (XMLObject) (enumeration.nextElement());
                    String displayName = nextElement.getValue();
                    String id = nextElement.getAttribute(_ID_TAG);
                    // Entries lacking text or an id are skipped, so every name shown to the user
                    // has an id in the hash.
                    if (displayName != null && id != null)
                    {
                        countryVector.addElement(displayName);
                        // A repeated display name appears twice in the list, but the hash keeps
                        // only the id of the later entry.
                        _countryHash.put(displayName, id);
                    }
                }
                
                int count = countryVector.size();
                _countryList = new String[count];
                
                for (int i = 0; i < count; i++)
                    _countryList[i] = (String) countryVector.elementAt(i);
            }
            else
            {
                _countryList = new String[0];
            }
        }
        catch (Exception e)
        {
            _countryList = new String[0];
        }
    }
    
    /** Get the list of countries. */
    public String[] getCountryList()
    {
        return _countryList;
    }
    
    /** Returns the ID of a country for the supplied display name. */
    public String getCountryIDFromDisplayName(String displayName)
    {
        if (displayName == null)
            return null;
        // Matching is exact and case-sensitive on the display name.
        if (_countryHash.containsKey(displayName))
            return (String) _countryHash.get(displayName);
        return null;
    }
    
    /** Returs the country name/display name for the supplied country
      * ID.
      * @param countryID an ID used to look up the country in
      *                  this object's XML.
      * @return the displayName 
      */
    public String getDisplayNameFromCountryID(String countryID)
    {
        // An unknown ID gives null, whether the lookup throws or finds no match and getValue()
        // then fails.
        try
        {
            XMLObject country = _countriesObject.getChildWithMatchingAttribute(_COUNTRY_TAG, _ID_TAG, countryID);
            return country.getValue();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /** Returns whether or not the specified country ID requires
      * the presence of credit card zip data.
      */
    public boolean countryRequiresCCZip(String countryID)
    {        
        try
        {
            XMLObject country = _countriesObject.getChildWithMatchingAttribute(_COUNTRY_TAG, _ID_TAG, countryID);
            String ccZipAttribute = country.getAttribute("requiresCCZip"); 
            // Only a case-insensitive "true" counts; a missing attribute, any other text or a
            // failed lookup gives false.
            if (ccZipAttribute != null && ccZipAttribute.equalsIgnoreCase("true"))
                return true;
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /** Returns the version id. */
    public String getVersionInfo()
    {
        if (_countriesObject == null)
            return null;
        return _countriesObject.getAttribute( "version" );
    }
    
}
