// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
package com.apple.cocoa.foundation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary extends NSObject {
    protected final Map<Object, Object> _map = Collections.synchronizedMap(new LinkedHashMap<>());

    public NSDictionary() {
    }

    public NSDictionary(Map<?, ?> map) {
        _map.putAll(map);
    }

    public Object objectForKey(Object key) {
        return _map.get(key);
    }

    public int count() {
        return _map.size();
    }

    public Enumeration keyEnumerator() {
        return Collections.enumeration(Arrays.asList(_map.keySet().toArray()));
    }
}
