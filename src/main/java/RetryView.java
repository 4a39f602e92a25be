import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;

/**
*	View holding a retry button.
*/
public class RetryView extends NSView {

	// instance variables
	public NSButton retryButton;

	/**
	 * Constructors only pass through to NSView; retryButton is assigned from outside.
	 */
	public RetryView() {
		super();
	}

	public RetryView(NSRect nsrect) {
		super(nsrect);
	}
}
