// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSTextField extends NSControl {
    private NSColor _textColor = NSColor.controlTextColor();

    public NSTextField() {
    }

    public NSTextField(NSRect frame) {
        super(frame);
    }

    public NSColor textColor() {
        return _textColor;
    }

    public void setTextColor(NSColor color) {
        _textColor = color;
    }
}
