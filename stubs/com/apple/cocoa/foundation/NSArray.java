// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
package com.apple.cocoa.foundation;

public class NSArray extends NSObject {
    private final Object[] _objects;

    public NSArray(Object[] objects) {
        _objects = objects.clone();
    }

    public int count() {
        return _objects.length;
    }

    public Object objectAtIndex(int index) {
        return _objects[index];
    }
}
