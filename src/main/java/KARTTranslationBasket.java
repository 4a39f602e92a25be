/*
 * Translates the labels of the Cocoa text fields, buttons and table columns held in this object's
 * own fields, and redraws them when the translator's language changes. initBasket must run first:
 * it stores the translator, finds the controls by reflection, groups them by their original
 * string, and then calls update. update acts only when the language is non-null and differs from
 * the last one applied. performUpdate then translates each distinct original string once, writes
 * it into every control that shares it, and resizes fixed groups of buttons by estimated text
 * width. Because the table keys stay untranslated, every language switch starts from the original
 * text.
 */
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// This class collects all the NSTextField, NSButton and
// NSTableColumn objects that are declared in it and
// replaces their strings with translated values.

public class KARTTranslationBasket extends NSObject implements KARTConstants
{
    /**
     * A button with a nonzero tag is resized to fit after its title changes, and the tag acts as
     * the resize option. The named entry, URL, retry, close, print and security buttons are also
     * aligned by name.
     */
    NSButton B1, B2, B3, B4, B5;
    NSButton B6, B7, B8, B9, B10;
    NSButton entryButton1, entryButton2, entryButton3;
    NSButton securityIDButton;
    NSButton closeButton, printButton;
    NSButton urlButton1, urlButton2;
    NSButton retryButton1, retryButton2;
    
    /**
     * A text field whose tag is 1 gets a colon appended to its translation.
     */
    NSTextField L1, L2, L3, L4, L5;
    NSTextField L6, L7, L8, L9, L10;
    NSTextField L11, L12, L13, L14, L15;
    NSTextField L16, L17, L18, L19, L20;
    NSTextField L21, L22, L23, L24, L25;
    NSTextField L26, L27, L28;

    /**
     * Maps each original string to a Vector of the controls showing it, so duplicate labels share
     * one translation.
     */
    private Hashtable _hashtable;
    private KARTTextTranslator _translator;
    /**
     * Stays null until a non-null language is applied, so the first such language always triggers
     * a translation run.
     */
    private String _currentLanguage;

    private boolean _debugEnabled;

    // Sets this objects debug state and sets up necessary structure 
    // for translation runs.

    public void initBasket (KARTTextTranslator translator,
			    boolean debugFlag)
    {
	String method = "initBasket";

	_debugEnabled = debugFlag;

	if (translator == null) {
	    throw new IllegalArgumentException 
		("null KARTTextTranslator object supplied to " +
		 method + " method.");
	}
	
	_translator = translator;

	// Instantiate a Hashtable object (basket).

	_hashtable = new Hashtable();

	// If reflection fails, the error is printed only in debug mode, and controls added before the
	// failure stay in the basket.
	try {
	    addElements();
	} catch (Exception e) {
	    output ("Exception while adding elements in " +
		    "initialization of translation basket." + e.toString());
	}

	// Applies the translator's current language immediately so the controls start translated.
	update();
    }
    
    // Performs a translation of the basket elements.

    public void update ()
    {
	String language = _translator.getLanguage();

	if (language == null) {
	    return;
	}

	if (_currentLanguage != null) {
	    if (language.equals(_currentLanguage)) {
		return;
	    }
	}

	_currentLanguage = language;

	performUpdate();
    }

    // Adds elements to the basket. Iterates through all of the
    // declared fields and tests to see whether they are
    // NSTextField, NSButton or NSTableColumn class elements.

    private void addElements () throws Exception
    {
	// getClass() gives the runtime class, so only fields declared directly on that class are
	// scanned.
	Field[] fieldArray = getClass().getDeclaredFields();
	
	if (fieldArray == null) {
	    return;
	}

	for (int i = 0, arrayLength = fieldArray.length;
	     i < arrayLength;
	     ++i) {
	    Field nextField = fieldArray[i];

	    // The field's declared type must equal the Cocoa class exactly, so a field declared as a
	    // subclass type is skipped.
	    if (NSTextField.class.equals(nextField.getType())) {
		NSTextField nextObject = 
		    (NSTextField) nextField.get(this);
		if (nextObject != null) {
		    String initialValue = nextObject.stringValue();
		    add (nextObject, initialValue);
		}
		continue;
	    }

	    if (NSButton.class.equals(nextField.getType())) {
		NSButton nextObject = (NSButton) nextField.get(this);
		if (nextObject != null) {
		    String initialValue = nextObject.title();
		    add (nextObject, initialValue);
		}
		continue;
	    }
	    
	    if (NSTableColumn.class.equals(nextField.getType())) {
		NSTableColumn nextObject = 
		    (NSTableColumn) nextField.get(this);
		if (nextObject != null) {
		    String initialValue = nextObject.headerCell().
			stringValue();
		    add (nextObject, initialValue);
		}
		continue;
	    }
	}    
    }

    private void add (Object field,
		      String initialValue)
    {
	if (field == null) {
	    return;
	}

	if (initialValue == null) {
	    return;
	}
	    
	// The first control seen with a given string creates that string's Vector; later ones are
	// appended to it.
	if  (_hashtable.containsKey(initialValue) == false) {
	    _hashtable.put (initialValue, new Vector());
	}

	Vector vector = (Vector) _hashtable.get(initialValue);

	vector.addElement (field);
    }

    // Populates all of the GUI components with their translated values.

    private void performUpdate ()
    {
	Enumeration keys = _hashtable.keys();

	if (keys == null) {
	    return;
	}
	
	while (keys.hasMoreElements()) {
	    String nextKey = (String) keys.nextElement();
	    Vector nextVector = (Vector) _hashtable.get(nextKey);
	    
	    if (nextVector.size() > 0) {
		// Translated once per key, outside the inner loop, however many controls share the key.
		String translation = translate (nextKey);
		Enumeration objectEnum = nextVector.elements();
		
		while (objectEnum.hasMoreElements()) {
		    Object nextObject = objectEnum.nextElement();
		    updateObject (nextObject, translation);
		}
	    }
	}

	// Align and resize certain buttons now that the string
	// translation has been performed.

	resizeSecurityIDButton();
	// Alignment runs after every title is set, because each width is computed from the button's
	// final title.
	alignEntryButtons();
	alignURLButtons();
	alignRetryButtons();
	alignRegcodeScreenButtons();
    }

    private String translate (String key)
    {
	return _translator.translate (key, key);
    }
    
    private void updateObject (Object object,
			       String value)
    {
	if (object == null) {
	    return;
	}

	if (NSTextField.class.isInstance(object)) {
	    NSTextField field = (NSTextField) object;
	    int tag = field.tag();

	    // For example, a label tagged 1 that translates to "Name" shows "Name:".
	    if (tag == 1) {
		field.setStringValue (value + ":");
	    } else {
		field.setStringValue (value);
	    }
	    return;
	}

	if (NSButton.class.isInstance(object)) {
	    NSButton button = (NSButton) object;
	    button.setTitle (value);

	    int tag = button.tag();

	    // Tag 0 leaves the frame alone. The button is redrawn at once because no group redisplay
	    // follows.
	    if (tag != 0) {
		resizeButtonObject (button, tag, 0.0f, true);
	    }
	    return;
	}

	if (NSTableColumn.class.isInstance(object)) {
	    NSTableColumn column = (NSTableColumn) object;
	    column.headerCell().setStringValue (value);
	    return;
	}
    }

    // Resizes the button to fit its title and returns the
    // change in button width. A resize option of -1 keeps the
    // left edge, 1 keeps the right edge (shifted by translation),
    // anything else keeps the center.

    private float resizeButtonObject (NSButton button,
				      int resizeOption,
				      float translation,
				      boolean refreshScreen)
    {
	// The translator's rate applies only to characters at or above 128; ASCII characters always
	// use the constant rate.
	float pixelsPerChar = PIXELS_PER_LOW_UNICODE_CHAR;

	if (_translator != null) {
	    pixelsPerChar = _translator.getPixelsPerChar();
	}

	if (button == null) {
	    return 0.0f;
	}

	NSRect originalFrame = button.frame();

	float oldX = originalFrame.x();
	float oldY = originalFrame.y();
	float oldWidth = originalFrame.width();
	float oldHeight = originalFrame.height();

	String text = button.title();

	float floatLengthHighUnicode = 0.0f;
	float floatLengthLowUnicode = 0.0f;

	if (text != null) {
	    int length = text.length();
	
	    int lowUnicodeCount = 0;
	    
	    for (int i = 0; i < length; ++i) {
		if (text.charAt(i) < 128) {
		    ++lowUnicodeCount;
		}
	    }
	
	    floatLengthLowUnicode = (float) lowUnicodeCount;
	    floatLengthHighUnicode = (float) (length - lowUnicodeCount);
	}
	
	// Width is a fixed 30 plus a per-character cost. For example, a four-character title of
	// non-ASCII characters with a rate of 12 gives 30 + 48 = 78.
	float newWidth = 30.0f + 
	    (floatLengthHighUnicode * pixelsPerChar) +
	    (floatLengthLowUnicode * PIXELS_PER_LOW_UNICODE_CHAR);

	// Positive when the button grows and negative when it shrinks; callers add this up to shift
	// neighbouring buttons.
	float widthDelta = newWidth - oldWidth;

	float newX;

	if (resizeOption == -1) {
	    newX = oldX;
	} else if (resizeOption == 1) {
	    // The right edge lands at oldX + oldWidth - translation. For example, with oldX 100, old
	    // width 80, new width 100 and translation 0, newX is 80 and the right edge stays at 180.
	    newX = oldX - widthDelta - translation;
	} else {
	    // Splitting the change evenly between both sides keeps the centre fixed.
	    newX = oldX - (widthDelta * 0.5f);
	}

	NSRect newFrame = new NSRect (newX, oldY, newWidth, oldHeight);

	button.setFrame (newFrame);

	if (refreshScreen == true) {
	    button.display();
	}

	return widthDelta;
    }

    // This method aligns all three of these buttons on 
    // the data entry screen.

    private void alignEntryButtons ()
    {
	// Works from right to left. Each button keeps its right edge, moved left by the total growth
	// of the buttons resized before it. If entryButton3 grows by 20 and entryButton2 by 10,
	// entryButton2's right edge moves 20 left and entryButton1's moves 30 left.
	float xTranslation = 0.0f;

	xTranslation = 
	    resizeButtonObject (entryButton3,
				1,
				xTranslation,
				false);

	xTranslation += 
	    resizeButtonObject (entryButton2,
				1,
				xTranslation,
				false);

	resizeButtonObject (entryButton1,
			    1,
			    xTranslation,
			    false);

	// Redisplay the whole button block
	// after all buttons have been resized.

	entryButton3.display();
	entryButton2.display();
	entryButton1.display();
    }

    private void alignURLButtons ()
    {
	float xTranslation = 0.0f;

	// Only urlButton2's width change is passed on, so urlButton1 shifts left by exactly that
	// amount.
	xTranslation =
	    resizeButtonObject (urlButton2,
				1,
				xTranslation,
				false);

	resizeButtonObject (urlButton1,
			    1,
			    xTranslation,
			    false);

	urlButton2.display();
	urlButton1.display();
    }

    private void alignRetryButtons ()
    {
	float xTranslation = 0.0f;

	// Same pairing as the URL buttons: retryButton1 shifts left by retryButton2's width change.
	xTranslation =
	    resizeButtonObject (retryButton2,
				1,
				xTranslation,
				false);

	resizeButtonObject (retryButton1,
			    1,
			    xTranslation,
			    false);

	retryButton2.display();
	retryButton1.display();
    }

    private void resizeSecurityIDButton ()
    {
	// Keeps the security ID button's right edge in place while its width adapts to the new title.
	resizeButtonObject (securityIDButton,
			    1,
			    0.0f,
			    false);

	securityIDButton.display();
    }

    private void alignRegcodeScreenButtons ()
    {
	float xTranslation = 0.0f;

	// closeButton is resized first, and printButton shifts left by closeButton's width change.
	xTranslation =
	    resizeButtonObject (closeButton,
				1,
				xTranslation,
				false);

	resizeButtonObject (printButton,
			    1,
			    xTranslation,
			    false);

	closeButton.display();
	printButton.display();
    }

    private void output (String text)
    {
	// Diagnostics print only when the debug flag was passed to initBasket.
	if (_debugEnabled == true) {
	    System.out.println (text);
	}
    }
}
