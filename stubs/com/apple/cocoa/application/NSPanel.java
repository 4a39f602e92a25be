// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

public class NSPanel extends NSWindow {
    private boolean _floatingPanel;

    public boolean isFloatingPanel() {
        return _floatingPanel;
    }

    public void setFloatingPanel(boolean flag) {
        _floatingPanel = flag;
    }
}
