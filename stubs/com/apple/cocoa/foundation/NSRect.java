// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
package com.apple.cocoa.foundation;

public class NSRect {
    private final float _x, _y, _width, _height;

    public NSRect(float x, float y, float width, float height) {
        _x = x;
        _y = y;
        _width = width;
        _height = height;
    }

    public float x() { return _x; }

    public float y() { return _y; }

    public float width() { return _width; }

    public float height() { return _height; }

    public String toString() {
        return "{{" + _x + ", " + _y + "}, {" + _width + ", " + _height + "}}";
    }
}
