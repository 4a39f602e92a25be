// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
// Every observer registered for a name, and for the posting object or for any object, gets the
// notification through its selector.
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.List;

public class NSNotificationCenter extends NSObject {
    private static final NSNotificationCenter _defaultCenter = new NSNotificationCenter();
    private final List<Object[]> _observers = new ArrayList<>();

    public static NSNotificationCenter defaultCenter() {
        return _defaultCenter;
    }

    public synchronized void addObserver(Object observer, NSSelector selector, String name, Object object) {
        _observers.add(new Object[] { observer, selector, name, object });
    }

    public void postNotification(String name, Object object, NSDictionary userInfo) {
        NSNotification notification = new NSNotification(name, object, userInfo);
        List<Object[]> observers;
        synchronized (this) {
            observers = new ArrayList<>(_observers);
        }
        for (Object[] entry : observers) {
            if ((entry[2] == null || entry[2].equals(name)) && (entry[3] == null || entry[3] == object))
                ((NSSelector) entry[1]).invoke(entry[0], notification);
        }
    }
}
