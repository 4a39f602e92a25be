// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSControl extends NSView {
    private String _stringValue = "";
    private int _tag;
    private boolean _enabled = true;

    public NSControl() {
    }

    public NSControl(NSRect frame) {
        super(frame);
    }

    public String stringValue() {
        return _stringValue;
    }

    public void setStringValue(String value) {
        _stringValue = value;
    }

    public int tag() {
        return _tag;
    }

    public void setTag(int tag) {
        _tag = tag;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    String text() {
        return stringValue();
    }
}
