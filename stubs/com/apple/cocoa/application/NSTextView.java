// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSTextView extends NSView {
    private String _string = "";

    public NSTextView() {
    }

    public NSTextView(NSRect frame) {
        super(frame);
    }

    public String string() {
        return _string;
    }

    public void setString(String string) {
        _string = string;
    }

    String text() {
        return string();
    }
}
