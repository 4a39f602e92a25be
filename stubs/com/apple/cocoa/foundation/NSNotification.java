// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
package com.apple.cocoa.foundation;

public class NSNotification extends NSObject {
    private final String _name;
    private final Object _object;
    private final NSDictionary _userInfo;

    public NSNotification(String name, Object object, NSDictionary userInfo) {
        _name = name;
        _object = object;
        _userInfo = userInfo;
    }

    public String name() { return _name; }

    public Object object() { return _object; }

    public NSDictionary userInfo() { return _userInfo; }
}
