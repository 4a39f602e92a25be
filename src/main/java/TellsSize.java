import com.apple.cocoa.foundation.NSSize;

/**
 * A screen that tells the controller the window size it needs; KARTClientController.loadScreen
 * resizes the window to it before the screen becomes the content view.
 */
public interface TellsSize {
	public NSSize appropriateSize();
}
