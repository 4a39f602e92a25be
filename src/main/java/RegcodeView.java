/*
 * A view holding a registration code field and a username field, each filled by its own setter
 * with the given string.
 */
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;

/* Subview with the registration code fields */
public class RegcodeView extends NSView {

	// instance variables
	public NSTextField regcodeField;
	public NSTextField usernameField;

	public RegcodeView() {
		super();
	}

	public RegcodeView(NSRect nsrect) {
		super(nsrect);
	}

	public void setUsername(String value) {
		// A null value is written as an empty string, so the field is cleared instead of being
		// handed null.
		if (value != null) {
			usernameField.setStringValue(value);
		} else {
			usernameField.setStringValue("");
		}
	}

	public void setRegcode(String value) {
		if (value != null) {
			regcodeField.setStringValue(value);
		} else {
			regcodeField.setStringValue("");
		}
	}
}
