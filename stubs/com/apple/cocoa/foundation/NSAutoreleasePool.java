// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
// Java frees its own objects, so a pool only hands out a token that pop takes back.
package com.apple.cocoa.foundation;

public class NSAutoreleasePool extends NSObject {
    private static int _depth;

    public static synchronized int push() {
        return ++_depth;
    }

    public static synchronized void pop(int token) {
        _depth = token - 1;
    }
}
