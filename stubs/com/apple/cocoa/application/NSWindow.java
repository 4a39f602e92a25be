// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSWindow extends NSResponder {
    private NSRect _frame = new NSRect(0, 0, 0, 0);
    private String _title = "";
    private NSView _contentView;
    private boolean _visible;
    NSWindow _attachedSheet;

    public NSRect frame() {
        return _frame;
    }

    public void setFrame(NSRect frame, boolean display, boolean animate) {
        _frame = frame;
    }

    // there is no screen here to center on: the frame stays where it is.
    public void center() {
    }

    public void makeKeyAndOrderFront(Object sender) {
        _visible = true;
    }

    public void close() {
        _visible = false;
    }

    public boolean isVisible() {
        return _visible;
    }

    public String title() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public NSView contentView() {
        return _contentView;
    }

    public void setContentView(NSView view) {
        if (_contentView != null)
            _contentView._window = null;
        _contentView = view;
        if (view != null) {
            view.removeFromSuperview();
            view._window = this;
        }
    }

    // nothing is drawn or released here, and there are no key events.
    public void setReleasedWhenClosed(boolean flag) {
    }

    public void setHasShadow(boolean flag) {
    }

    public boolean makeFirstResponder(NSResponder responder) {
        return true;
    }

    public NSWindow attachedSheet() {
        return _attachedSheet;
    }
}
