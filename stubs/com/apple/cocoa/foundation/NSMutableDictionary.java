// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
package com.apple.cocoa.foundation;

public class NSMutableDictionary extends NSDictionary {
    public void setObjectForKey(Object value, Object key) {
        _map.put(key, value);
    }
}
