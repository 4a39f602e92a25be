// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.foundation), which cannot be had here:
// only the members the module calls, each doing its small real job.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class NSData extends NSObject {
    private final byte[] _bytes;

    public NSData(File file) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            bytes = new byte[0];
        }
        _bytes = bytes;
    }

    public int length() {
        return _bytes.length;
    }

    public byte[] bytes(int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(_bytes, offset, result, 0, length);
        return result;
    }
}
