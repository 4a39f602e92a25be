// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSRect;

import java.util.ArrayList;
import java.util.List;

public class NSPopUpButton extends NSButton {
    private final List<String> _items = new ArrayList<>();
    private int _selectedIndex = -1;

    public NSPopUpButton() {
    }

    public NSPopUpButton(NSRect frame) {
        super(frame);
    }

    public void removeAllItems() {
        _items.clear();
        _selectedIndex = -1;
    }

    // the first item added to an empty pop-up is selected.
    public void addItem(String title) {
        _items.add(title);
        if (_selectedIndex < 0)
            _selectedIndex = 0;
    }

    public void addItemsWithTitles(NSArray titles) {
        for (int i = 0; i < titles.count(); i++)
            addItem((String) titles.objectAtIndex(i));
    }

    public int numberOfItems() {
        return _items.size();
    }

    public String itemTitleAtIndex(int index) {
        return _items.get(index);
    }

    public void selectItemAtIndex(int index) {
        _selectedIndex = index >= 0 && index < _items.size() ? index : -1;
    }

    // a title that no item has leaves nothing selected.
    public void selectItemWithTitle(String title) {
        _selectedIndex = _items.indexOf(title);
    }

    public String titleOfSelectedItem() {
        return _selectedIndex < 0 ? null : _items.get(_selectedIndex);
    }

    String text() {
        return titleOfSelectedItem();
    }
}
