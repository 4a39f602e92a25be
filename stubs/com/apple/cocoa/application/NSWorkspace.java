// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import java.net.URL;

public class NSWorkspace extends NSObject {
    private static final NSWorkspace _sharedWorkspace = new NSWorkspace();

    public static NSWorkspace sharedWorkspace() {
        return _sharedWorkspace;
    }

    // there is no browser here: the URL it would open is printed.
    public boolean openURL(URL url) {
        System.out.println("NSWorkspace opens URL: " + url);
        return true;
    }
}
