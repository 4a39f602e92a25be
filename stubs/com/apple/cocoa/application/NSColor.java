// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSColor extends NSObject {
    private static final NSColor _controlTextColor = new NSColor("controlTextColor");
    private static final NSColor _disabledControlTextColor = new NSColor("disabledControlTextColor");
    private final String _name;

    private NSColor(String name) {
        _name = name;
    }

    public static NSColor controlTextColor() {
        return _controlTextColor;
    }

    public static NSColor disabledControlTextColor() {
        return _disabledControlTextColor;
    }

    public String toString() {
        return "NSColor " + _name;
    }
}
