// Stand-in for the Cocoa-Java bridge (com.apple.cocoa.application), which cannot be had here:
// only the members the module calls, each doing its small real job. Nothing is drawn.
// A nib here is an XML text: each <object> names its class and may give a frame ("x y width
// height", passed to an (NSRect) constructor where the class has one), properties set through
// their setters (stringValue="..." calls setStringValue), and outlets ("controllerId.fieldName"
// sets that field of that object to this one). An <object> without a class is File's Owner;
// nested objects are subviews. Once every outlet is set, awakeFromNib goes to each object.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSRect;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NSApplication extends NSResponder {
    private static final NSApplication _sharedApplication = new NSApplication();

    public static NSApplication sharedApplication() {
        return _sharedApplication;
    }

    // the buyer presses a button of the sheet: 1 default, 0 alternate, -1 other.
    public void endSheet(NSWindow sheet, int returnCode) {
        ((NSAlertPanel) sheet).end(returnCode);
    }

    /**
     * Unlike Cocoa, which reads Interface Builder's archived nibs, this parses the XML form with
     * the JDK's DOM parser, and any parse or reflection failure is printed and gives false.
     */
    public static boolean loadNibFromBundle(NSBundle bundle, String name, Object owner) {
        String path = bundle.pathForResource(name, "nib");
        if (path == null)
            return false;
        try {
            Element nib = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                    .getDocumentElement();
            Map<String, Object> objects = new HashMap<>();
            List<Object[]> outlets = new ArrayList<>();
            List<Object> created = new ArrayList<>();
            createObjects(nib, null, owner, objects, outlets, created);
            for (Object[] outlet : outlets) {
                String[] reference = ((String) outlet[1]).split("\\.");
                Object source = objects.get(reference[0]);
                Field field = fieldNamed(source.getClass(), reference[1]);
                field.setAccessible(true);
                field.set(source, outlet[0]);
            }
            // Only objects made from a class attribute are in created, so File's Owner gets no
            // awakeFromNib here, unlike Cocoa, which sends it to the owner as well.
            for (Object object : created) {
                try {
                    object.getClass().getMethod("awakeFromNib").invoke(object);
                } catch (NoSuchMethodException e) {
                    // this object has no awakeFromNib
                }
            }
            return true;
        } catch (Exception e) {
            System.err.println("Could not load nib " + path + ": " + e);
            return false;
        }
    }

    private static void createObjects(Element parent, NSView superview, Object owner, Map<String, Object> objects,
            List<Object[]> outlets, List<Object> created) throws Exception {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element))
                continue;
            Element element = (Element) node;
            Object object = owner;
            if (element.hasAttribute("class")) {
                object = instantiate(element.getAttribute("class"), element.getAttribute("frame"));
                created.add(object);
            }
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                String key = attribute.getName();
                if (key.equals("outlets")) {
                    for (String reference : attribute.getValue().trim().split("\\s+"))
                        outlets.add(new Object[] { object, reference });
                } else if (key.equals("id")) {
                    objects.put(attribute.getValue(), object);
                } else if (!key.equals("class") && !key.equals("frame")) {
                    setProperty(object, key, attribute.getValue());
                }
            }
            if (superview != null)
                superview.addSubview((NSView) object, 1, null);
            createObjects(element, object instanceof NSView ? (NSView) object : null, owner, objects, outlets, created);
        }
    }

    private static Object instantiate(String className, String frameText) throws Exception {
        Class<?> objectClass;
        try {
            objectClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            objectClass = Class.forName("com.apple.cocoa.application." + className);
        }
        if (frameText.isEmpty())
            return objectClass.getConstructor().newInstance();
        String[] values = frameText.trim().split("\\s+");
        NSRect frame = new NSRect(Float.parseFloat(values[0]), Float.parseFloat(values[1]),
                Float.parseFloat(values[2]), Float.parseFloat(values[3]));
        if (NSWindow.class.isAssignableFrom(objectClass)) {
            NSWindow window = (NSWindow) objectClass.getConstructor().newInstance();
            window.setFrame(frame, false, false);
            return window;
        }
        return objectClass.getConstructor(NSRect.class).newInstance(frame);
    }

    private static void setProperty(Object object, String key, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                method.invoke(object, type == int.class ? Integer.valueOf(value)
                        : type == double.class ? Double.valueOf(value)
                        : type == boolean.class ? Boolean.valueOf(value) : value);
                return;
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no " + setter);
    }

    private static Field fieldNamed(Class<?> objectClass, String name) throws NoSuchFieldException {
        for (Class<?> c = objectClass; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(objectClass.getName() + "." + name);
    }
}
