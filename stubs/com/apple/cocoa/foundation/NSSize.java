// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
package com.apple.cocoa.foundation;

public class NSSize {
    private final float _width, _height;

    public NSSize(float width, float height) {
        _width = width;
        _height = height;
    }

    public float width() { return _width; }

    public float height() { return _height; }
}
