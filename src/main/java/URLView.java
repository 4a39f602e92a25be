import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;

/**
 * This is a container view for the Text screen which allows display of URLs
 * and a button to go along with it so that the user can immediately launch
 * the URL if needed.
 */
public class URLView extends NSView {
    public NSTextField urlField;
    public NSButton launchURLButton;
    private String _url;

    /**
     * Creates a URLView with the default frame.
     */
    public URLView() { super(); }

    /**
     * Creates an URLView with the following frame.
     *
     * @param frame NSRect which contains the initial frame rectangle.
     */
    public URLView(NSRect frame) {
        super(frame);
    }

    /**
     * Sets the URL for this object to the specified URL value and shows it
     * in the urlField.
     *
     * @param url the url string value this object is supposed to display.  If
     * the URL string value is null, simply set this to an empty String.
     */
    public void setURL(String url) {
        if (url != null) {
            _url = url;
        } else {
            _url = "";
        }
        urlField.setStringValue(_url);
    }

    /**
     * Action method which sends the user's Web browser to the specified
     * location.  Calls the static KARTUtils.launchURL() method and lets that
     * method take care of this action for the user's benefit.
     */
    public void launchURLButtonClicked(Object sender) {
        if (_url != null) {
            KARTUtils.launchURL(_url);
        }
    }
}
