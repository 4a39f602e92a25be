import com.apple.cocoa.application.NSResponder;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;

import java.util.Enumeration;
import java.util.Vector;

/* Subview with the fields related to receipt handling */
public class ReceiptData extends NSView {

	// instance variables
	public NSTextField street1Field;
	public NSTextField street2Field;
	public NSTextField cityField;
	public NSTextField stateProvinceField;
	public NSTextField zipPostalField;

	public ReceiptData() {
		super();
	}

	public ReceiptData(NSRect nsrect) {
		super(nsrect);
	}

	/**
	 * These accessors use the public field references directly, so those fields must be set before
	 * any call.
	 */
	public String getStreet1() {
		return street1Field.stringValue();
	}

	public void setStreet1(String value) {
		street1Field.setStringValue(value);
	}

	public String getStreet2() {
		return street2Field.stringValue();
	}

	public void setStreet2(String value) {
		street2Field.setStringValue(value);
	}

	public String getCity() {
		return cityField.stringValue();
	}

	public void setCity(String value) {
		cityField.setStringValue(value);
	}

	public String getStateProvince() {
		return stateProvinceField.stringValue();
	}

	public void setStateProvince(String value) {
		stateProvinceField.setStringValue(value);
	}

	public String getZipPostal() {
		return zipPostalField.stringValue();
	}

	public void setZipPostal(String value) {
		zipPostalField.setStringValue(value);
	}

	public NSResponder getFirstField() {
		return street1Field;
	}

 /**
 *  Returns an array containing the names of empty fields on the screen
 *
 *  @return                 a string array with the name of every empty
 *                          field
 */
	public String[] emptyFieldList() {
		// Reported names are "street", "city", "state" and "zipcode". Street is reported only when
		// both street lines are empty.
		Vector fieldVector = new Vector();
		// note that only one of street1 or street2 are required
		if (fieldIsEmpty(street1Field) && fieldIsEmpty(street2Field)) {
			fieldVector.addElement("street");
		}
		if (fieldIsEmpty(cityField)) {
			fieldVector.addElement("city");
		}
		if (fieldIsEmpty(stateProvinceField)) {
			fieldVector.addElement("state");
		}
		if (fieldIsEmpty(zipPostalField)) {
			fieldVector.addElement("zipcode");
		}

		// Copied in insertion order, so the names always appear as street, city, state, zipcode.
		String[] returnArray = new String[fieldVector.size()];
		int n = 0;
		for (Enumeration e = fieldVector.elements(); e.hasMoreElements();) {
			returnArray[n] = (String) e.nextElement();
			n++;
		}
		return returnArray;
	}

	/**
	 * Uses the same rules as emptyFieldList, so it is true exactly when that method would return
	 * an empty array.
	 */
	public boolean requiredFieldsAreNonEmpty() {
		// returns true if all the required (for receipts) fields are non-empty
		// false otherwise
		if (fieldIsEmpty(street1Field) && fieldIsEmpty(street2Field)) {
			return false;	// note that only one of street1 or street2 are required
		}
		if (fieldIsEmpty(cityField)) {
			return false;
		}
		if (fieldIsEmpty(stateProvinceField)) {
			return false;
		}
		if (fieldIsEmpty(zipPostalField)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Delegates to EntryScreen so receipt fields and entry fields share one definition of empty.
	 */
	private boolean fieldIsEmpty(NSObject field) {
		return EntryScreen.fieldIsEmpty(field);
	}
}
