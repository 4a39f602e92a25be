// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSCell extends NSObject {
    private String _stringValue = "";

    public String stringValue() {
        return _stringValue;
    }

    public void setStringValue(String value) {
        _stringValue = value;
    }
}
