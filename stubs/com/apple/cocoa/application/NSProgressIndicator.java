// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
// A determinate indicator: its value moves between its minimum and maximum.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSProgressIndicator extends NSView {
    private double _minValue = 0, _maxValue = 100, _doubleValue = 0;

    public NSProgressIndicator() {
    }

    public NSProgressIndicator(NSRect frame) {
        super(frame);
    }

    public double minValue() {
        return _minValue;
    }

    public void setMinValue(double value) {
        _minValue = value;
    }

    public double maxValue() {
        return _maxValue;
    }

    public void setMaxValue(double value) {
        _maxValue = value;
    }

    public double doubleValue() {
        return _doubleValue;
    }

    public void setDoubleValue(double value) {
        _doubleValue = Math.max(_minValue, Math.min(_maxValue, value));
    }

    public void incrementBy(double delta) {
        setDoubleValue(_doubleValue + delta);
    }
}
