/*
 * Wraps caller-supplied XML in a kagiMessage element, posts it to a KART server and turns the
 * reply into result fields. processMessage drives each exchange. prepareForMessageSend hex encodes
 * the content as the element's value, serializes the element and clears earlier results. The XML
 * is then sent through ConvenientHTTP, each failure status is mapped to a return code, and on
 * success the reply body is hex decoded and its kagiResponse attributes are read into fields. The
 * setters write attributes that persist across calls. The result getters are meaningful only after
 * a SERVER_CONNECTION_SUCCESSFUL return. Transport progress codes arrive through statusUpdated and
 * are forwarded as names to the optional listener.
 */
package com.lorrofen.fwkartserverconnection;

import com.lorrofen.fwkagiencryption.KAGIEncryption;

import jaltetro.convenienthttp.ConvenientHTTP;
import jaltetro.convenienthttp.HTTPStatusListener;
import jaltetro.fwxmlobject.XMLObject;

/*
Usage Notes:

This object takes care of sending a KART message to a KART server and returning the results.
The message content is hex encoded before it is sent, and the response content is hex decoded.

Once everything is set up, the object needs to be used like this:

	Accessors for properties:

	setLang(String)
	setMessageType(String)
	setMessageVersion(String)
	setSourceID(String)
	setSourceTransactionKey(String)

	1. call: processMessage

		If the call to processMessage succeeds, it will return SERVER_CONNECTION_SUCCESSFUL.
		If there's a problem, you'll get one of these error codes:
		
			SERVER_CONNECTION_TIMEOUT
			SERVER_CONNECTION_INVALID_URL
			SERVER_CONNECTION_CONNECTION_EXCEPTION
			SERVER_CONNECTION_NULL_RESPONSE_CONTENT
			SERVER_CONNECTION_NO_AVAILABLE_INSTANCE
			SERVER_CONNECTION_CAN_NOT_PARSE_DATA
		
		if SERVER_CONNECTION_SUCCESSFUL, then...
			
	2. call: getKartTransactionKey

	3. call: getTransactionID

	4. call: getRequestStatus

	5. call: getUserMessageString

*/
public class KARTServerConnection extends XMLObject
	implements HTTPStatusListener {

	// Class constants

	public static final int SERVER_CONNECTION_INVALID_URL				= -700;
	/**
	 * Every failure code is negative and only success is positive, so callers can test the
	 * result's sign.
	 */
	public static final int SERVER_CONNECTION_TIMEOUT					= -600;
	public static final int SERVER_CONNECTION_CONNECTION_EXCEPTION		= -500;
	public static final int SERVER_CONNECTION_NULL_RESPONSE_CONTENT		= -400;
	public static final int SERVER_CONNECTION_NO_AVAILABLE_INSTANCE		= -300;
	public static final int SERVER_CONNECTION_CAN_NOT_PARSE_DATA		= -200;
	public static final int SERVER_CONNECTION_SUCCESSFUL				= 100;

	private final static boolean _DEBUG_DEFAULT							= false;
	/**
	 * Each entry is matched case-insensitively as a substring of the raw, still-encoded reply.
	 */
	private final static String[] _NO_INSTANCE_STRINGS					= {"no instance available"};
	/**
	 * Root element parsed by the constructor; the setters fill its attributes, and
	 * prepareForMessageSend puts the encoded content inside it.
	 */
	private final static String _TEMPLATE			=
		"<kagiMessage encryption=\"\" lang=\"\" " +
		"messageType=\"\" messageVersion=\"\" sourceID=\"\" " +
		"sourceTransactionKey=\"\" " +
		"xmlns=\"http://www.lorrofen.com\"></kagiMessage>";

	// Instance variables

	private KARTConnectionListener _listener;
	private String _kartServerURL;	
	/**
	 * Serialized request XML from the last successful prepareForMessageSend.
	 */
	private String _lastMessageContent;
	/**
	 * Holds the raw reply until decoding succeeds, and the decoded reply afterwards.
	 */
	private String _lastResponseContent;
	private Exception _lastMessageException;
	/**
	 * These four result fields are nulled before each send, so they stay null after any failure
	 * that happens before extraction.
	 */
	private String _kartTransactionKey;
	private String _transactionID;
	private String _status;
	private String _userMessageString;
	private boolean _debugEnabled;


	/********************************************************************************
	PUBLIC INTERFACE - CONSTRUCTION
	********************************************************************************/
		
	public KARTServerConnection(KARTConnectionListener listener, String serverURL)
		throws Exception {
		// The template is parsed here, which is why the constructor declares Exception.
		super(_TEMPLATE);
		_listener = listener;
		_kartServerURL = serverURL;
		// Debug output is off by default, so output() prints nothing until setDebugEnabled(true)
		// is called.
		_debugEnabled = _DEBUG_DEFAULT;
	}

	/********************************************************************************
	PUBLIC INTERFACE - ACCESSORS AND MUTATORS
	********************************************************************************/
		
	public void setLang(String value){
		// Attributes live on this element rather than in fields, so they carry over into every
		// later processMessage call.
		setAttribute("lang", value);
	}
	public void setMessageType(String value){
		setAttribute("messageType", value);
	}
	public void setMessageVersion(String value){
		setAttribute("messageVersion", value);
	}
	public void setSourceID(String value){
		setAttribute("sourceID", value);
	}
	public void setSourceTransactionKey(String value){
		setAttribute("sourceTransactionKey", value);	
	}
	public void setDebugEnabled(boolean value){
		_debugEnabled = value;
	}

	public String getConnectionURL(){
		return _kartServerURL;
	}

	/*
	getException

	This is set whenever processMessage returns one of the following:

			SERVER_CONNECTION_INVALID_URL 			(-700)
			SERVER_CONNECTION_CONNECTION_EXCEPTION	(-500)
			SERVER_CONNECTION_CAN_NOT_PARSE_DATA 	(-200)

	The exception might be from the HTTP connect stuff, or it might be an
	exception that was thrown during the response parsing
	*/
	public Exception getException(){
		// Null after a timeout, a null reply or a no-instance reply, because prepareForMessageSend
		// clears it and those paths never set it.
		return _lastMessageException;
	}
	public String getLastMessageContent(){
		return _lastMessageContent;
	}
	public String getResponseContent(){
		return _lastResponseContent;
	}
	public String getKartTransactionKey(){
		return _kartTransactionKey;
	}
	public String getTransactionID(){
		return _transactionID;
	}
	public String getRequestStatus(){
		return _status;
	}
	public String getUserMessageString(){
		return _userMessageString;
	}

	/********************************************************************************
	PUBLIC INTERFACE
	********************************************************************************/
		
	/*
	processMessage

	Returns:

		SERVER_CONNECTION_SUCCESSFUL
		SERVER_CONNECTION_INVALID_URL
		SERVER_CONNECTION_TIMEOUT
		SERVER_CONNECTION_CONNECTION_EXCEPTION
		SERVER_CONNECTION_NULL_RESPONSE_CONTENT
		SERVER_CONNECTION_NO_AVAILABLE_INSTANCE
		SERVER_CONNECTION_CAN_NOT_PARSE_DATA

	*/
	public int processMessage(int timeoutMilliseconds,
		String tagsGoHere) throws Exception {

		// Throws before any network work if the content is null, shorter than six characters or
		// malformed.
		prepareForMessageSend(tagsGoHere);
		ConvenientHTTP serverConnection;

		output("\nServer URL: " + _kartServerURL + "\n");
		// A new transport is created on each call, so the timeout applies per call.
		serverConnection = new ConvenientHTTP(timeoutMilliseconds);
		serverConnection.setListener(this);
		int status = serverConnection.sendRequest(_kartServerURL, _lastMessageContent);

		// The early returns leave _lastResponseContent null because the reply is never read on
		// these paths.
		if(status == ConvenientHTTP.TIMEOUT){
			output("Connection status: TIMEOUT");
			return SERVER_CONNECTION_TIMEOUT;
		}
		if(status == ConvenientHTTP.URL_EXCEPTION){
			_lastMessageException = serverConnection.getException();
			output("Connection status: URL_EXCEPTION");
			output("Exception: " + _lastMessageException.toString());
			return SERVER_CONNECTION_INVALID_URL;
		}
		if(status == ConvenientHTTP.CONNECTION_EXCEPTION){
			_lastMessageException = serverConnection.getException();
			output("Connection status: CONNECTION_EXCEPTION");
			output("Exception: " + _lastMessageException.toString());
			return SERVER_CONNECTION_CONNECTION_EXCEPTION;
		}
		
		// Any status other than the three checked above counts as a completed exchange, and its
		// body is read.
		_lastResponseContent = serverConnection.getReturnedContent();
		if(_lastResponseContent == null){
			output("Connection status: Null Response Content");
			return SERVER_CONNECTION_NULL_RESPONSE_CONTENT;
		}

		output("\n\nResponse Content:\n\n" + _lastResponseContent + "\n\n");
		// This check runs on the raw reply, before hex decoding, so the marker must appear as
		// plain text.
		if(checkForNoInstanceError(_lastResponseContent)){
			output("Connection status: No Instance Available");
			return SERVER_CONNECTION_NO_AVAILABLE_INSTANCE;
		}

		try {
			// If decoding throws, _lastResponseContent keeps the raw reply. If extraction throws
			// after that, it holds the decoded text, and the result fields may be partly set.
			_lastResponseContent = decodeResponse(_lastResponseContent);
			extractTransactionKeysAndStatus();
		}
		catch (Exception e) {
			_lastMessageException = e;
			output("Connection status: Could Not Parse Response Values");
			output("Exception: " + _lastMessageException.toString());
			return SERVER_CONNECTION_CAN_NOT_PARSE_DATA;
		}

		return SERVER_CONNECTION_SUCCESSFUL;		

	}

	/********************************************************************************
	PRIVATE UTILITY METHODS
	********************************************************************************/

	private void prepareForMessageSend(String tagsGoHere) throws Exception {

		// Checked outside the try, so a null argument surfaces as IllegalArgumentException rather
		// than the wrapped Exception below.
		if(tagsGoHere == null){
			String errorString = "Null content supplied to method: " +
				"KARTServerConnection.processMessage";
			output(errorString);
			throw new IllegalArgumentException(errorString);
		}

		try {

			tagsGoHere = tagsGoHere.trim();
			int length = tagsGoHere.length();
			// Six characters is the minimum that leaves at least one character after a
			// five-character "<?xml" prefix. This exception, like the others in the try, is
			// rewrapped by the catch.
			if(length < 6){
				throw new IllegalArgumentException("Unreasonably short content " +
					"supplied to method: KARTServerConnection.processMessage");
			}

			// Strips an XML declaration up to its first '>'; "<?xml version=\"1.0\"?><a/>" becomes
			// "<a/>".
			if(tagsGoHere.toLowerCase().substring(0,5).equals("<?xml")){
				int startIndex = tagsGoHere.indexOf(">");
				if(startIndex < 0){
					throw new IllegalArgumentException("Malformed content supplied " +
						"to method: KARTServerConnection.processMessage");
				}
				tagsGoHere = tagsGoHere.substring(startIndex + 1, length);
			}

			String hexEncodedContent = KAGIEncryption.hexEncode(tagsGoHere, true);
			// Clears the previous call's content so repeated sends do not accumulate children.
			deleteAllChildren();
			setValue(hexEncodedContent);

			_lastMessageContent = getXML();

		}
		catch (Exception e) {
			String errorString = new String("Unable to insert content XML in " +
				"call to method: KARTServerConnection.processMessage\n" +
				"Nested Exception: " + e.toString() + "\n" +
				"Supplied Content:\n\n" + tagsGoHere);
			output(errorString);
			throw new Exception(errorString);
		}

		output("\n\nMessage content:\n\n" + _lastMessageContent + "\n\n");

		// Reached only after the message was built, so a failed build leaves the previous call's
		// results in place.
		_lastResponseContent = null;
		_lastMessageException = null;	
		_kartTransactionKey = null;	
		_transactionID= null;	
		_status = null;	
		_userMessageString = null;	
	
	}
	private boolean checkForNoInstanceError(String value){
		if(value != null){
			for(int i = 0; i < _NO_INSTANCE_STRINGS.length; i++){
				// Both sides are lowercased and the pattern is also trimmed, so the match ignores
				// case and stray spaces in the pattern.
				if(value.toLowerCase().
					indexOf(_NO_INSTANCE_STRINGS[i].toLowerCase().trim()) > -1){
					return true;
				}
			}
			return false;
		}
		return false;
	}
	private String decodeResponse(String value) throws Exception {
		
		int breakpoint1, breakpoint2, length;

		try {
			value = value.trim();
			// breakpoint1 ends up just past the root's opening tag. With a declaration, a second
			// '>' is skipped, so "<?xml?><r x=\"1\">HEX</r>" splits into header "<?xml?><r
			// x=\"1\">", body "HEX" and footer "</r>".
			breakpoint1 = value.indexOf(">") + 1;

			// The declaration test looks anywhere in the text, not only at its start.
			if(value.toLowerCase().indexOf("<?xml") > -1){
				breakpoint1 = value.indexOf(">", breakpoint1) + 1;
			}

			// The body ends at the last '<', which is the root's closing tag. If that index falls
			// before breakpoint1, substring throws and the catch wraps the failure.
			breakpoint2 = value.lastIndexOf("<");
			length = value.length();

			String header = value.substring(0, breakpoint1);
			String hexEncoded = value.substring(breakpoint1, breakpoint2);
			String footer = value.substring(breakpoint2, length);

			String hexDecoded = KAGIEncryption.hexDecode(hexEncoded, true);

			// The decoded text is spliced back between the original tags, so the result parses as
			// one document.
			return new String(header + hexDecoded + footer);

		}
		catch (Exception e) {
			throw new Exception("Exception while trying to hex decode " +
				"response content.\n" +
				"nested exception: " + e.toString());
		}

	}
	private void extractTransactionKeysAndStatus() throws Exception {
		
		// Any exception from parsing or from the lookups below propagates to processMessage, which
		// returns SERVER_CONNECTION_CAN_NOT_PARSE_DATA.
		XMLObject entireXMLObject = new XMLObject(_lastResponseContent);
		XMLObject responseObject = entireXMLObject.getChildNamed("kagiResponse");

		_kartTransactionKey = responseObject.getAttribute("kagiTransactionKey");
		_transactionID = responseObject.getAttribute("transactionID");
		_status = responseObject.getAttribute("status");
		// The user-facing message is the text of a statusMessage path, while the other three
		// values are attributes.
		_userMessageString = responseObject.getValueAtPath("statusMessage");

		output("\n### BEGIN DATA EXTRACTED FROM RESPONSE CONTENT ###\n");
		output("KART transaction key: " + _kartTransactionKey);
		output("Kagi transaction ID: " + _transactionID);
		output("status: " + _status);
		output("userMessageString: " + _userMessageString);
		output("\n### END DATA EXTRACTED FROM RESPONSE CONTENT ###\n");
	
	}
	private void output(String value){
		if(_debugEnabled){
			System.out.println(value);
		}
	}

	/********************************************************************************
	INTERFACE IMPLEMENTATION - HTTPStatusListener
	********************************************************************************/

	// Maps the ConvenientHTTP progress codes to the names passed to the listener
	public void statusUpdated(int currentStatus){
		
		// Unrecognised codes leave this null, and updateListener then does nothing.
		String updateValue = null;

		if(currentStatus == 10){
			updateValue = "initializingSecureConnection";
		}
		else if(currentStatus == 100){
			updateValue = "createdSecureSocket";
		}
		else if(currentStatus == 110){
			updateValue = "performedHandshake";
		}
		else if(currentStatus == 115){
			updateValue = "preparingToSendData";
		}
		else if(currentStatus == 120){
			// Codes mapped to "" are recognised but deliberately suppressed, because
			// updateListener skips empty values.
			updateValue = "";
		}
		else if(currentStatus == 130){
			updateValue = "sendingData";
		}
		else if(currentStatus == 135){
			updateValue = "sentData";
		}
		else if(currentStatus == 140){
			updateValue = "preparingToReceiveData";
		}
		else if(currentStatus == 145){
			updateValue = "readyToReceiveData";
		}
		else if(currentStatus == 150){
			updateValue = "receivingResponse";
		}
		else if(currentStatus == 155){
			updateValue = "finishedReceiving";
		}
		else if(currentStatus == 160){
			updateValue = "closingConnection";
		}
		else if(currentStatus == 170){
			updateValue = "";
		}
		else if(currentStatus == 180){
			updateValue = "";
		}
		else if(currentStatus == 185){
			updateValue = "connectionClosed";
		}
		else if(currentStatus == 190){
			updateValue = "";
		}
		else if(currentStatus == 200){
			updateValue = "transactionComplete";
		}

		updateListener(updateValue);

	}
	private void updateListener(String value){
		// The listener is optional. Null and empty names are neither forwarded nor printed.
		if(_listener != null && value != null && !value.equals("")){
			_listener.connectionUpdate(value);
		}
		if(value != null && !value.equals("")){
			output("  *** " + value + " ***");
		}
	}

	/********************************************************************************
	INTERFACE DEFINITION - KARTConnectionListener
	********************************************************************************/

	public interface KARTConnectionListener {
		/**
		 * Receives one non-empty progress name, such as "sentData", for each recognised
		 * ConvenientHTTP status code.
		 */
		public void connectionUpdate(String value);
	}

}
