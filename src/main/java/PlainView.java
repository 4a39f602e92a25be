/*
 * An NSView subclass that only passes construction through to NSView.
 */
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;

public class PlainView extends NSView {

	public PlainView() {
		super();
	}

	public PlainView(NSRect nsrect) {
		super(nsrect);
	}	
}
