// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
// A sheet is printed (title, message, buttons) and attached to its window; the buyer's press of
// a button is NSApplication.endSheet(sheet, returnCode).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;

public class NSAlertPanel extends NSPanel {
    private String _message;
    private NSWindow _docWindow;
    private Object _delegate, _contextInfo;
    private NSSelector _didEndSelector, _didDismissSelector;

    public static void beginInformationalAlertSheet(String title, String defaultButton, String alternateButton,
            String otherButton, NSWindow docWindow, Object modalDelegate, NSSelector didEndSelector,
            NSSelector didDismissSelector, Object contextInfo, String message) {
        NSAlertPanel sheet = new NSAlertPanel();
        sheet.setTitle(title);
        sheet._message = message;
        sheet._docWindow = docWindow;
        sheet._delegate = modalDelegate;
        sheet._didEndSelector = didEndSelector;
        sheet._didDismissSelector = didDismissSelector;
        sheet._contextInfo = contextInfo;
        docWindow._attachedSheet = sheet;
        sheet.makeKeyAndOrderFront(null);
        System.out.println("--- sheet: " + title + " ---\n" + message + "\n[" + defaultButton + "] ["
                + alternateButton + "] [" + otherButton + "]");
    }

    public String message() {
        return _message;
    }

    void end(int returnCode) {
        _docWindow._attachedSheet = null;
        close();
        if (_didEndSelector != null)
            _didEndSelector.invoke(_delegate, this, returnCode, _contextInfo);
        if (_didDismissSelector != null)
            _didDismissSelector.invoke(_delegate, this, returnCode, _contextInfo);
    }
}
