// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;

import java.util.ArrayList;
import java.util.List;

public class NSView extends NSResponder {
    private NSRect _frame;
    private NSView _superview;
    private final List<NSView> _subviews = new ArrayList<>();
    NSWindow _window; // set for a window's content view

    public NSView() {
        this(new NSRect(0, 0, 0, 0));
    }

    public NSView(NSRect frame) {
        _frame = frame;
    }

    public NSRect frame() {
        return _frame;
    }

    public NSRect bounds() {
        return new NSRect(0, 0, _frame.width(), _frame.height());
    }

    public void setFrame(NSRect frame) {
        _frame = frame;
    }

    public void setFrameOrigin(NSPoint origin) {
        _frame = new NSRect(origin.x(), origin.y(), _frame.width(), _frame.height());
    }

    // relativeTo null means relative to all subviews: a negative place puts the view below them.
    public void addSubview(NSView view, int place, NSView relativeTo) {
        view.removeFromSuperview();
        _subviews.add(place < 0 ? 0 : _subviews.size(), view);
        view._superview = this;
    }

    public void removeFromSuperview() {
        if (_superview != null)
            _superview._subviews.remove(this);
        _superview = null;
    }

    public void removeFromSuperviewWithoutNeedingDisplay() {
        removeFromSuperview();
    }

    public NSView superview() {
        return _superview;
    }

    public NSWindow window() {
        NSView view = this;
        while (view._superview != null)
            view = view._superview;
        return view._window;
    }

    // there is no renderer here: nothing is drawn.
    public void display() {
    }

    // stands in for the printer: the texts of the view and its subviews go to standard output.
    public void print(Object sender) {
        StringBuilder text = new StringBuilder("--- printed ---\n");
        appendText(text);
        System.out.print(text.append("--- end of print ---\n"));
    }

    String text() {
        return null;
    }

    private void appendText(StringBuilder text) {
        if (text() != null && text().length() > 0)
            text.append(text()).append('\n');
        for (NSView subview : _subviews)
            subview.appendText(text);
    }
}
