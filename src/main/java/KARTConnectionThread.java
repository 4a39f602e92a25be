import com.lorrofen.fwkartserverconnection.KARTServerConnection;
import com.lorrofen.kagiregistrationmodule.KARTPriceListing;

/** This thread gets invoked from the KARTClientController, to create a
  * thread to handle server contact.<p>
  * 
  * It calls the controller's public method connectionThreadFinished() when done.
  */
public class KARTConnectionThread implements Runnable,
                                             KARTServerConnection.KARTConnectionListener,
                                             KARTConstants
{
    /** The controller that spawned this thread. */                                                
    private KARTClientController _callingObject;
    
    /** The KARTPriceListing object. */
    private KARTPriceListing _priceListing;
    
    /** The order for sale. */
    private KARTOrder _order;
    
    /** The transaction key. */
    private String _transactionKey;
    
    /** Whether or not to output debug messages to stdout. */
    private boolean _debugOutput;
    
    /** The last connection object that was used by this thread. */
    private KARTServerConnection _connection;
    
    /** The last exception that occured doing a run() transaction. */
    private Exception _lastException;
    
    /** This can be used to create connection transmission logs in the
        calling application. */
    private static boolean _ENABLE_TRANSMISSION_DEBUG = false;

    
    /** The constructor. 
      * @param callingObject the controller that is notified when the connection is finished
      * @param priceListing the KART PriceListing object supplying the server URL and timeout
      * @param order the order for sale
      * @param transKey a transaction key that identifies this transaction
      * @param debug whether or not to output debug info to stdout
      */
    public KARTConnectionThread(KARTClientController callingObject,
                                KARTPriceListing priceListing,
                                KARTOrder order,
                                String transKey,
                                boolean debug)
    {
        _callingObject = callingObject;
        _priceListing = priceListing;
        _order = order;
        _transactionKey = transKey;
        _debugOutput = debug;
    }
    
    /** The KARTServerConnection object we will use. */
    public KARTServerConnection getConnectionObject()
    {
        return _connection;
    }
    
    /** The exception that occurred if - and only if - run() resulted
      * in an exception not handled by the server connection itself.
      */
    public Exception getException()
    {
        return _lastException;
    }
    
    /** Sends the order to the server and reports the result to the controller. */
    public void run()
    {
        // Cleared first so getException() reflects only this run, not an exception left over from
        // an earlier run of the same object.
        _lastException = null;
        try
        {
            sendMessageToServer();
        }
        catch (Exception e)
        {
            _lastException = e;  // Store for later retrieval
            output("Exception in server connection thread: " + e.toString() );
            // The controller is still told the run finished when the send throws, with
            // UNKNOWN_CONNECTION_EXCEPTION in place of a server status.
            threadHasRunItsCourse( UNKNOWN_CONNECTION_EXCEPTION );
        }
    }
    
    /** We're done, so tell the calling object the result status. */
    private void threadHasRunItsCourse( int sendResultStatus )
    {
        _callingObject.connectionThreadFinished( sendResultStatus );
    }

    /** Sets up the server connection and sends the order through it. */
    private void sendMessageToServer() throws Exception
    {
        // Anything from here to processMessage() may throw; run() turns that into the
        // UNKNOWN_CONNECTION_EXCEPTION status.
        String serverURL = _priceListing.getKARTURL();
        int timeout = _priceListing.getTimeout(); 
        String content = _order.toString();
        String lang = _callingObject.getEntryScreen().getSelectedLangCode();
        // A new connection is made on every run, so getConnectionObject() returns null until a run
        // reaches this point.
        _connection = new KARTServerConnection(this, serverURL);
        _connection.setLang(lang);
        // Set the basic required connection parameters:
        _connection.setMessageType(MESSAGE_TYPE);
        _connection.setMessageVersion(MESSAGE_VERSION);
        _connection.setSourceID(SOURCE_ID);
        _connection.setSourceTransactionKey( _transactionKey );
        // Ask for a transmission file - this can be used to create a log 
        // in case of problems:
        _connection.setDebugEnabled( _ENABLE_TRANSMISSION_DEBUG );
        // Perform the actual communication:
        int sendResultStatus = _connection.processMessage(timeout, content);
        // Tell KARTClientController we're done:
        threadHasRunItsCourse( sendResultStatus );
    }
    
    /** The server connection informs us when it's doing different things. */
    public void connectionUpdate(String updateKey)
    {
        output("Connection update: " + updateKey );
        // Null or blank keys are only logged; they leave the progress screen unchanged.
        if (updateKey != null && updateKey.trim().length() > 0)
        {
            if (_callingObject.getUseVerboseConnection())
            {
                try
                {
                    // In verbose mode every non-blank update holds up the calling thread for two
                    // seconds before the text is shown; an interruption just ends the pause early.
                    Thread.sleep(2000);
                }
                catch (Exception e)
                {}
                // The key doubles as the fallback text, so an untranslated key is shown as it
                // stands.
                String translatedText = _callingObject.translate(updateKey, updateKey);
                _callingObject.getProgressScreen().updateProgressText( translatedText );
            }
            else
            {
                _callingObject.getProgressScreen().advanceProgressIndicator();
            }
        }
    }
    
    /**
     * Prints only when the debug flag given to the constructor is set.
     */
    private void output(String value)
    {
        if (_debugOutput)
            System.out.println("\t*** " + value);
    }
    
}
