import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

/**
 * This main screen for the KART application contains all of the elements the
 * application uses for communication with the user.  It essentially takes the
 * messages from the KARTApplication controller and displays them for the user's
 * benefit.
 */
public class TextScreen extends NSView implements KARTConstants, TellsSize {
    public NSTextField displayTitle; // Text Field for the title of the Dialog
    public NSTextView displayText;   // Text View for the message to the user
    public URLView urlView;          // the containter view for url information
    public RegcodeView regcodeView;  // the container view for generated codes
    public RetryView retryView;      // the container view for retry information
    public PlainView plainView;      // the container view for the plain mode

    // the different modes this class can be put into:
    public static final String PLAIN = "plain";
    public static final String RESULT_ALLOW_RETRY = "resultAllowRetry";
    public static final String RESULT_OFFER_URL = "resultOfferURL";
    public static final String RESULT_SHOW_CODES = "resultShowCodes";

    private float _baseHeight;                // the height of a "basic" window
    private float _height;                    // the height of this window
    // the standard height offset to square up the height of the window
    private static final float _HEIGHT_OFFSET = 20;

    /**
     * Creates a TextScreen with the default frame.
     */
    public TextScreen() {
        setBaseHeight();
    }

    /**
     * Creates a KARTTextScreen with the following frame.
     *
     * @param frame NSRect which contains the initial frame rectangle.
     */
    public TextScreen(NSRect frame) {
        super(frame);
        setBaseHeight();
    }

    /* ***********************************************************************
     *  Modifier Methods
     * ***********************************************************************/

    /**
     * Calculates and sets the base height of this window from the bounds of
     * this object plus the standard height offset.
     */
    private void setBaseHeight() {
        _baseHeight = bounds().height() + _HEIGHT_OFFSET;
    }

    /**
     * Sets the default text values (such as title, contents and URL) to
     * empty strings and puts the screen into plain mode.
     */
    public void reset() {
        setTitle("");                 // default the title to an empty string
        setText("");                  // default the text area to an empty string
        setURL("");                   // default the URL field to an empty string
        setUsername("");              // default the username to an empty string
        setRegcode("");               // default the regcode to an empty string
        setMode(PLAIN);               // default the mode to plain
    }

    /**
     * Sets the title to the specified string.  If the string is null, the
     * title field is set to an empty String.
     */
    public void setTitle(String title) {
        if (title != null) {
            displayTitle.setStringValue(title);
        } else {
            displayTitle.setStringValue("");
        }
    }

    /**
     * Sets the text in the text area (actually a scrolling text view) to the
     * specified string.  If the string is null, simply set the value to an
     * empty String.
     */
    public void setText(String text) {
        if (text != null) {
            displayText.setString(text);
        } else {
            displayText.setString("");
        }
    }

    /**
     * Sets the URL for this Text screen to the specified URL.  Simply calls
     * into the URL view class and lets the class handle it from there.
     */
    public void setURL(String url) {
        urlView.setURL(url);
    }

    /**
     * Sets the username for this KARTScreen.  This method simply calls into
     * the RegcodeView object and lets that object handle the specific data from
     * there.
     */
    public void setUsername(String username) {
        regcodeView.setUsername(username);
    }

    /**
     * This method is similar to the setUsername() method and simply lets the
     * KARTRegcodeView object handle the regcode information from there.
     */
    public void setRegcode(String regcode) {
        regcodeView.setRegcode(regcode);
    }

    /**
     * This method changes the visual display of this KART Text Screen.  Under
     * normal operation, the text display merely has a Title, Main Text area
     * and a button at the bottom.  However, occasionally the screen displays
     * other items for the user's benefit.  These items include the following:
     * <p>
     * <ul>
     * <li>A URL and Button which allows the user to launch that URL in a
     * browser</li>
     * <li>A Username and Regcode(s) for the user which have been issued</li>
     * <li>A "Will Retry" Dialog which informs the user that KART is retrying
     * the operation that it failed</li>
     * </ul></p>
     *
     * @param mode the String that indicates the mode this dialog will
     * be put into.  The following values are recognized: <p>
     *
     * <ul>
     * <li>"plain" -- the plain view is displayed</li>
     * <li>"resultAllowRetry" -- the "Will Retry" view is displayed</li>
     * <li>"resultShowCodes" -- the username and regcode view is displayed</li>
     * <li>"resultOfferURL" -- the URL view is displayed</li>
     * </ul>
     * A null mode leaves the screen unchanged; any other value removes all
     * container views.
     */
    public void setMode(String mode) {
        if (mode == null) { return; }

        // remove all other display items
        regcodeView.removeFromSuperviewWithoutNeedingDisplay();
        retryView.removeFromSuperviewWithoutNeedingDisplay();
        urlView.removeFromSuperviewWithoutNeedingDisplay();
        plainView.removeFromSuperviewWithoutNeedingDisplay();


        if (mode.equals(RESULT_ALLOW_RETRY)) {
            addSubview(retryView, -1, null);
            _height = _baseHeight + retryView.bounds().height();
        } else if (mode.equals(RESULT_SHOW_CODES)) {
            addSubview(regcodeView, -1, null);
            _height = _baseHeight + regcodeView.bounds().height();
        } else if (mode.equals(RESULT_OFFER_URL)) {
            addSubview(urlView, -1, null);
            _height = _baseHeight + urlView.bounds().height();
        } else if (mode.equals(PLAIN)) {
            addSubview(plainView, -1, null);
            _height = _baseHeight + plainView.bounds().height();
        } else {
            _height = _baseHeight + _HEIGHT_OFFSET;
        }
    }

    /* ***********************************************************************
     *  De/resizable Layout Extension
     * ***********************************************************************/

    /**
     * Returns the correct size of the window based on the currently displayed
     * panes.
     *
     * @return NSSize the appropriate size of the window depending on which
     * panes are displayed.
     */
    public NSSize appropriateSize() {
        return new NSSize(WINDOW_WIDTH, _height);
    }

}
