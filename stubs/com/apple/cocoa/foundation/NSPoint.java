// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
package com.apple.cocoa.foundation;

public class NSPoint {
    private final float _x, _y;

    public NSPoint(float x, float y) {
        _x = x;
        _y = y;
    }

    public float x() { return _x; }

    public float y() { return _y; }
}
