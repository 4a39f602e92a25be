// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSBox extends NSView {
    public NSBox() {
    }

    public NSBox(NSRect frame) {
        super(frame);
    }
}
