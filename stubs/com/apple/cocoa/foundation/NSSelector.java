// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
package com.apple.cocoa.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NSSelector extends NSObject {
    private final String _name;
    private final Class[] _parameterTypes;

    public NSSelector(String name, Class[] parameterTypes) {
        _name = name;
        _parameterTypes = parameterTypes;
    }

    public Class[] parameterTypes() {
        return _parameterTypes;
    }

    public boolean implementedByObject(Object target) {
        return methodOf(target) != null;
    }

    public Object invoke(Object target, Object... arguments) {
        Method method = methodOf(target);
        if (method == null)
            throw new IllegalArgumentException(target + " does not implement " + this);
        try {
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Method methodOf(Object target) {
        try {
            return target.getClass().getMethod(_name, _parameterTypes);
        } catch (Exception e) {
            return null;
        }
    }

    public String toString() {
        return "NSSelector " + _name;
    }
}
