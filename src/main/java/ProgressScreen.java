import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

/* Screen used to show progress. */
public class ProgressScreen extends NSView implements KARTConstants, TellsSize {

	// instance variables
	public NSButton cancelButton;
	public NSProgressIndicator progressBar;
	public NSTextField progressTextDisplay;

	/**
	 * Captured once from bounds at construction. A later resize does not change it unless
	 * setHeight is called again.
	 */
	private float _height;

	public ProgressScreen() {
		super();
		setHeight();
	}

	public ProgressScreen(NSRect nsrect) {
		super(nsrect);
		setHeight();
	}

	public void setHeight() {
		_height = bounds().height();
	}

	/*	Change the progress message.	*/
	public void setProgressText(String progressText) {
		progressTextDisplay.setStringValue(progressText);
	}

	// change the progress message and advances the indicator
	public void updateProgressText(String progressText) {
		// Advances before changing the text, so every update moves the bar one step of 6.
		advanceProgressIndicator();
		setProgressText(progressText);
	}

	/*	Initialize progress indicator */
	public void resetProgressIndicator() {
		progressBar.setDoubleValue(progressBar.minValue());
	}

	/* Advance the progress indicator someway up. */
	public void advanceProgressIndicator() {
		progressBar.incrementBy(6.0);
	}

	/* Set progress indicator to maximum. */
	public void finishProgressIndicator() {
		double maxValue = progressBar.maxValue();
		// Adds steps of 6 until the value reaches maxValue.
		while(progressBar.doubleValue() < maxValue) {
			advanceProgressIndicator();
		}
	}

	// interface TellsSize
	public NSSize appropriateSize() {
		// The width is fixed at 510; only the height follows the view.
		return new NSSize(WINDOW_WIDTH, _height);
	}
}
