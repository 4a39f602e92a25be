// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
// A bundle is a folder; the main bundle is the folder the program runs in, and a bundle's
// resources lie in its Contents/Resources or Resources folder.
package com.apple.cocoa.foundation;

import java.io.File;

public class NSBundle extends NSObject {
    private final File _folder;

    private NSBundle(File folder) {
        _folder = folder;
    }

    public static NSBundle mainBundle() {
        return new NSBundle(new File(System.getProperty("user.dir")));
    }

    public static NSBundle bundleWithPath(String path) {
        if (path == null || !new File(path).isDirectory())
            return null;
        return new NSBundle(new File(path));
    }

    // no classes are loaded from bundles here, so every class comes from the main bundle.
    public static NSBundle bundleForClass(Class aClass) {
        return mainBundle();
    }

    public String bundlePath() {
        return _folder.getPath();
    }

    public String pathForResource(String name, String type) {
        for (String folder : new String[] { "Contents/Resources", "Resources" }) {
            File resource = new File(new File(_folder, folder), name + "." + type);
            if (resource.exists())
                return resource.getPath();
        }
        return null;
    }

    public boolean load() {
        return _folder.isDirectory();
    }

    public String toString() {
        return "NSBundle <" + _folder.getPath() + ">";
    }
}
