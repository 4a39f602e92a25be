package jaltetro.convenienthttp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * ConvenientHTTP.java
 *
 * Class to perform a simple HTTP operation with a minimum of trouble, using
 * threads to avoid timeout (or the appearance of hanging) while waiting
 * for content, and assigning return and error status.
 */

public class ConvenientHTTP
{

  // Default timeout, in milliseconds
  private static final int DEFAULT_TIMEOUT = 15000;

  // Default user agent string to be reported by the client
  private static final String DEFAULT_USER_AGENT =
  "Java HTTP Client (Mozilla Compatible)";

  // Flag to indicate whether or not this class should perform
  // "URLEncoding" on any passed data, by default. (This can be overridden
  // as necessary.)
  private static final boolean DEFAULT_URL_ENCODING = false;

  /**
   * getStatus() returns one of these values. It stays UNDETERMINED until a request has finished.
   */
  public static final int SUCCESSFUL = 1;
  public static final int UNDETERMINED = 0;
  public static final int TIMEOUT = -1;
  public static final int URL_EXCEPTION = -2;
  public static final int CONNECTION_EXCEPTION = -4;

  private int _timeoutInMilliseconds;

  private String _userAgent;

  private boolean _performURLEncoding;

  private boolean _useSecureSocket;

  private int _status;
  private Exception _exception;

  private Thread _connectionThread, _timeoutThread;

  private String _returnedContent;

  private HTTPStatusListener _listener;

  /**
   * Inner class containing all Connection functionality
   */
  public class ConnectionThread implements Runnable
  {
    private static final String _CRLF = "\r\n";
    private static final String _DOUBLE_CRLF = "\r\n\r\n";

    private ConvenientHTTP _callingObject;
    private URL _url;

    private String _messageContent;

    private boolean _urlEncode;

    private boolean _viaSecureConnection;

    private String _userAgent;

    public ConnectionThread(ConvenientHTTP callingObject, URL url,
    	String content)
    {
      _url = url;
      _callingObject = callingObject;

      // Settings are copied once here, so changing the parent object afterwards does not affect a
      // request already built.
      _viaSecureConnection = _callingObject.getUseSecureSocket();
      _userAgent = callingObject.getUserAgent();

      _urlEncode = _callingObject.getPerformURLEncoding();

      // Encode the send content, if necessary
      if(content != null & _urlEncode)
      {
      	_messageContent = URLEncoder.encode(content);
      }
      else
      {
      	_messageContent = content;
      }
    }

    public void run()
    {
      try
      {
        String responseContent = connectAndSendRequest();
        // Progress values rise from 10 to 190 through the stages above, and 200 is reported only
        // after the whole exchange has succeeded.
        update(200);

        _callingObject.setReturnedContent(responseContent);
        _callingObject.setStatus(SUCCESSFUL);
      }
      catch(Exception e1)
      {
        // Any exception from connecting, writing, reading or closing ends here, and the exception
        // is kept for getException().
        _callingObject.setExceptionData(e1);
        _callingObject.setStatus(CONNECTION_EXCEPTION);
      }
    }

   /**
    * Performs basic connection and interaction with the server.
    */
    private String connectAndSendRequest() throws Exception
    {
      Socket socket = null;		// Non-secure socket
      SSLSocket secureSocket = null;	// Secure socket
      OutputStream outputStream;
      InputStream inputStream;

      if(_viaSecureConnection)
      {
        // Create a secure socket factory
        update(10);
        SSLSocketFactory factory;
        factory = (SSLSocketFactory)SSLSocketFactory.getDefault();

        // Create a (secure) socket connection to the server
        secureSocket =
          (SSLSocket)factory.createSocket(_url.getHost(), 443);
        update(100);

        // Verify that the server certificate matches the requested host
        SSLParameters sslParameters = secureSocket.getSSLParameters();
        // With "HTTPS" endpoint identification, the handshake checks the server certificate
        // against the host name. It must be set before startHandshake() to take effect.
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        secureSocket.setSSLParameters(sslParameters);

        secureSocket.startHandshake();
        update(110);

        // Create a print writer around the output stream, for
        // writing to the server
        update(115);
        outputStream = secureSocket.getOutputStream();
        update(120);
      }
      else	// non-secure socket connection
      {
        // Connect to the server
        update(20);
        // The port is always 80; any port in the URL is not used.
        socket = new Socket(_url.getHost(), 80);
        update(100);

        // Create a writer around the output stream, for writing
        // to the server
        update(115);
        outputStream = socket.getOutputStream();
        update(120);
      }

      OutputStreamWriter outputStreamWriter =
        new OutputStreamWriter(outputStream);
      BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
      PrintWriter out = new PrintWriter(bufferedWriter);

      //-----------------------------------------
      // Push content to server
      //-----------------------------------------
      update(130);
      outputContentThroughPrintWriter(out);
      update(135);

      //-----------------------------------------
      // Receive response from server
      //-----------------------------------------
      update(140);

      String returnedContent;
      // Create a reader around the input stream, for reading from
      // the server
      if(_viaSecureConnection)
      {
        inputStream = secureSocket.getInputStream();
      }
      else
      {
        inputStream = socket.getInputStream();
      }
      update(145);
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
      BufferedReader in = new BufferedReader(inputStreamReader);

      // Read lines from the input, while there are lines to be read
      update(150);
      returnedContent = readInputThroughBufferedReader(in);
      update(155);

      update(160);
      in.close();
      update(170);
      out.close();
      update(180);
      if(_viaSecureConnection)
      {
        secureSocket.close();
      }
      else
      {
        socket.close();
      }
      update(185);

      // Update listening class
      update(190);

      // Send returned string to calling client
      return parseResponseContent(returnedContent);
    } // end connectAndSendRequest()

   /**
    * Write client request content, via specified PrintWriter.
    * If no content is specified, send a GET instead of POST.
    */
    private void outputContentThroughPrintWriter(PrintWriter out)
    	throws Exception
    {
      // An empty string counts as no content, so a GET is sent.
      if(_messageContent != null && _messageContent.length() > 0)
      {
        // Build HTTP statement header
        out.println("POST " + _url.toString() + " HTTP/1.0");
        out.println("User-Agent: " + _userAgent);
        out.println("Host: " + _url.getHost());
        out.println("Accept: text/html");
        out.println("Accept-Charset: utf-8");
        out.println("Connection: close");

        // Set appropriate "Content-type" header value
        if(_urlEncode)
        {
          out.println("Content-type: application/x-www-form-urlencoded");
        }
        else
        {
          out.println("Content-type: text/html");
        }
        
        // This is the byte count of the content as sent, after any URL encoding, in the writer's
        // (the default) charset.
        out.println("Content-length: " + _messageContent.getBytes().length);

        // Emit blank line to exit message header (end of headers)
        out.println();

        // Write message content
        out.println(_messageContent);

        out.println();
        out.flush();
      }
      else
      {
         // Build HTTP statement header for GET
        out.println("GET " + _url.toString() + " HTTP/1.0");
        out.println("User-Agent: " + _userAgent);
        out.println("Host: " + _url.getHost());
        out.println("Accept: text/html");
        out.println("Accept-Charset: utf-8");

        // Emit blank line to exit message header (end of headers)
        out.println();
        out.flush();
      }

      if(out.checkError())
      {
        throw new Exception("PrintWriter error encountered within: " +
        	"ConnectionThread.outputContentThroughPrintWriter()");
      }
    } // end outputContentThroughPrintWriter()

    /**
     * Read input from the specified BufferedReader, compiling and
     * returning retrieved text.
     */
    private String readInputThroughBufferedReader(BufferedReader in)
    	throws Exception
    {
      String currentLine;
      StringBuffer buffer = new StringBuffer();

      while((currentLine = in.readLine()) != null)
      {
        // CRLF goes only between lines, so every line ending becomes CRLF and the final line
        // ending is dropped.
        if(buffer.length() > 0)
        {
          buffer.append(_CRLF);
        }

        buffer.append(currentLine);
      }

      return buffer.toString();
    } // end readInputThroughBufferedReader()

    /**
     * Parse received HTTP data, and return content portion of data.
     * (Currently, returns all data after delimiter specified by
     * `DOUBLE_CRLF`.)
     */
    private String parseResponseContent(String data)
    {
      // Null or empty data is returned unchanged. A response with no blank line yields null, and
      // run() still reports SUCCESSFUL.
      if(data == null || data.length() == 0) return data;

      int startIndex = data.indexOf(_DOUBLE_CRLF);
      // The reader rejoins lines with CRLF, so the blank line after the headers becomes
      // "\r\n\r\n". For lines "HTTP/1.0 200 OK", "" and "hi", the data is "HTTP/1.0 200
      // OK\r\n\r\nhi", startIndex is 15, offsetStartIndex is 19, and "hi" is returned.
      int offsetStartIndex = startIndex + _DOUBLE_CRLF.length();
      int dataLength = data.length();

      if(startIndex > -1 && offsetStartIndex <= dataLength)
      {
        return data.substring(offsetStartIndex, dataLength);
      }

      // Data parse error -- return null
      return null;
    } // end parseResponseContent()

    private void update(int status)
    {
   	_callingObject.updateListener(status);
    }

  } // end Connection inner class

  public class TimeoutThread implements Runnable
  {
    private ConvenientHTTP _callingObject;
    private int _timeout;

    public TimeoutThread(ConvenientHTTP callingObject, int timeout)
    {
      _callingObject = callingObject;
      _timeout = timeout;
    }

    public void run()
    {
      try
      {
        Thread.sleep(_timeout);
      }
      catch(InterruptedException e)
      {
        // woken because the status is already set
        return;
      }

      // This is reached only after the full sleep.
      _callingObject.setStatus(TIMEOUT);
    }

  } // end TimeoutThread inner class


  /**
   * Default constructor for ConvenientHTTP class
   */
  public ConvenientHTTP()
  {
    // Set default timeout value
    setTimeout(DEFAULT_TIMEOUT);

    // Set default "User Agent" string
    setUserAgent(DEFAULT_USER_AGENT);

    // Set default URL encoding (on or off) value
    setPerformURLEncoding(DEFAULT_URL_ENCODING);

    _status = UNDETERMINED;
  }

  public ConvenientHTTP(int timeoutMilliseconds)
  {
    this();
    // A non-positive argument leaves the 15000 ms default in place.
    setTimeout(timeoutMilliseconds);
  }

  public int getTimeout()
  {
    return _timeoutInMilliseconds;
  }

  /**
   * Zero or negative values are ignored and the previous timeout stays. The first assignment comes
   * from the default constructor, so it is always positive.
   */
  public void setTimeout(int timeout)
  {
    // Only allow valid (positive) values
    if(timeout > 0)
    {
      _timeoutInMilliseconds = timeout;
    }
  }

  public boolean getUseSecureSocket()
  {
    return _useSecureSocket;
  }

  public void setPerformURLEncoding(boolean value)
  {
    _performURLEncoding = value;
  }

  public boolean getPerformURLEncoding()
  {
    return _performURLEncoding;
  }

  /**
   * Return current "User Agent" string, as sent to the HTTP server.
   */
  public String getUserAgent()
  {
    return _userAgent;
  }

  public void setUserAgent(String value)
  {
    // A null value is ignored and the previous user agent is kept.
    if(value != null)
    {
      _userAgent = value;
    }
  }

  public void setListener(HTTPStatusListener listener)
  {
    _listener = listener;
  }

  public void updateListener(int status)
  {
    if(_listener != null)
    {
      _listener.statusUpdated(status);
    }
  }

  /**
   * Send HTTP request to specified URL, sending POST data as appropriate.
   * If the server accepts the client connection but never returns to the
   * client, the method will timeout as specified at instantiation.
   *
   * @param urlString - The URL to which the request should be sent. This can be
   *              formatted per HTTP/1.0 specs.
   *              Secure socket connections are performed if the protocol
   *              portion of he URL is "https" instead of "http".
   *
   * @param content - The non-URL-encoded content to be sent, if the
   *                  ConvenientHTTP instance was specified to perform
   *                  URL-encoding. If the instance is not set to encode
   *                  the content, this parameter value is sent without
   *                  any processing.
   */
  public int sendRequest(String urlString, String content)
  {
    return sendRequestInternal(urlString, content);
  }

  /**
   * Send HTTP request to specified URL, without POST data. (A "GET" request
   * is performed.)
   * If the server accepts the client connection but never returns to the
   * client, the method will timeout as specified at instantiation.
   *
   * @param urlString - The URL to which the request should be sent. This can be
   *              formatted per HTTP/1.0 specs.
   *              Secure socket connections are performed if the protocol
   *              portion of he URL is "https" instead of "http".
   */
  public int sendRequest(String urlString)
  {
    return sendRequestInternal(urlString, null);
  }

  public int getStatus()
  {
    return _status;
  }

  public String getReturnedContent()
  {
    return _returnedContent;
  }

  public Exception getException()
  {
    return _exception;
  }

  /**
   * Set / reset "clean" values before performing any HTTP task
   */
  private void clearFields()
  {
    _status = UNDETERMINED;
    _returnedContent = null;
    _exception = null;
    // The secure flag is reset on every request and set again only for an "https:" URL, before
    // ConnectionThread copies it.
    _useSecureSocket = false;
  }

// Internal setters and other convenience methods

  private void setReturnedContent(String content)
  {
    _returnedContent = content;
  }

  private void setExceptionData(Exception exception)
  {
    _exception = exception;
  }

  private synchronized void setStatus(int status)
  {
    // Both worker threads end by calling this: the first status set decides, later ones are
    // ignored, and it wakes the thread waiting in sendRequestInternal().
    if(_status != UNDETERMINED) return;
    _status = status;
    notifyAll();
  }

  private int sendRequestInternal(String urlString, String content)
  {
    clearFields();

    // Verify whether or not URI indicates a secure socket connection request
    String adjustedURLString = urlString.trim();
    int stringLength = adjustedURLString.length();

    String httpsPrefix = "https:";
    int prefixLength = httpsPrefix.length();
    if(stringLength >= prefixLength &&
    	adjustedURLString.substring(0, prefixLength)
      .equalsIgnoreCase(httpsPrefix))
    {
      _useSecureSocket = true;

      // Construct new "secure request" URL
      adjustedURLString = new String(new StringBuffer()
      	.append("http")
      	.append(":")	// colon
      	.append(adjustedURLString.substring(prefixLength, stringLength))
      	.toString());
    }

    URL url;
    try
    {
      // Convert "secure" URL to regular "http"
      url = new URL(adjustedURLString);
    }
    catch(Exception e)
    {
      _exception = e;
      // A malformed URL returns at once, before any worker thread exists, so nobody waits.
      _status = URL_EXCEPTION;
      return _status;
    }

    // Instantiate class to be run by the thread
    ConnectionThread connection = new ConnectionThread(this, url,
    	content);
    TimeoutThread timeout = new TimeoutThread(this, _timeoutInMilliseconds);

    _connectionThread = new Thread(connection);
    _timeoutThread = new Thread(timeout);

    _timeoutThread.setPriority(Thread.MIN_PRIORITY);

    _connectionThread.start();
    _timeoutThread.start();

    // The calling thread waits here until setStatus() wakes it. Whichever worker reaches
    // setStatus() first, the connection thread or the timeout thread, decides the returned status.
    synchronized(this)
    {
      while(_status == UNDETERMINED)
      {
        try { wait(); } catch(InterruptedException e) { }
      }
    }

    // Either the connection thread finished, or the timeout thread intervened: only a
    // connection thread that has not finished is stopped; the sleeping timeout thread is woken.
    if(_status == TIMEOUT) _connectionThread.stop();
    _timeoutThread.interrupt();

    return getStatus();
  }

}	// end ConvenientHTTP class
