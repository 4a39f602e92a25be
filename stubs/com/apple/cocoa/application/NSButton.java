// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSButton extends NSControl {
    private String _title = "";

    public NSButton() {
    }

    public NSButton(NSRect frame) {
        super(frame);
    }

    public String title() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    String text() {
        return "[" + title() + "]";
    }
}
