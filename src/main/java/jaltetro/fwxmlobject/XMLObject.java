package jaltetro.fwxmlobject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**************************************************************
 ****  CLASS XMLObject
 **************************************************************

 An XMLObject represents an xml entity.

 The xml string <?xml version="1.0" encoding="UTF-8"?> IS NOT
 tokenized, so it is not present in the objects created from
 XMLObject.

 Subtrees of XMLObject may be isolated and used as "pure"
 XMLObject representations of xml.

 NOTE: Leading and trailing whitespace is removed before a
 string is tokenized for use in XMLObject.

 When XMLObject outputs xml, each open tag is followed by a
 value tag or one or more child entities, OR a single element
 tag: (e.g., &lt;tag&gt;value&lt;/tag&gt; or &lt;tag&gt;children&lt;/tag&gt;
 or &lt;tag/&gt;

 The special xml processing entities,
 (e.g., &lt;?foo ref="doo"?&gt;) are NOT supported.

 The CDATA tag (e.g., &lt;![CDATA[ ... ]]&gt;) is NOT supported.

 Valid tag names must start with a letter or underscore, and
 can contain dashes, underscores, dots and colons after the
 first letter.

 To work, XMLObject requires well-formed xml entities without
 processing, entity, or CDATA references. There are convenience
 methods on the class file to escape and unescape xml text.

 */
public class XMLObject
{


    /*****************************************
     ****  STATIC VARIABLE DECLARATIONS
     ****************************************/

    private static final String _XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final char _PATH_SEPARATOR = '/';


    /*****************************************
     ****  INSTANCE VARIABLE DECLARATIONS
     ****************************************/

    private String _name;
    private String _value;
    private Hashtable _attributes;
    private Vector _children;


    /*****************************************
     ****  INITIALIZATION
     ****************************************/

    /**
     Create a new XMLObject with the given value. The xml element name
     arg must be valid per the rules enforced by the validateName
     method.
     */
    public XMLObject(String name, String value)
    {
        _name = validateName(name);
        _value = value;
        // The name is checked at once, so an invalid name throws IllegalArgumentException.
        // Children are created lazily by getChildren.
        _attributes = new Hashtable();
    }


    /**
     Create a new XMLObject from a string of well-formed xml.
     */
    public XMLObject(String xml)
            throws Exception
    {
        // The xml is trimmed before tokenizing. A leading header tag, if present, is removed
        // before the tree is built.
        Vector nodeArray = nodeArrayFromString(xml);
        constructXMLObjectFromNodeArray(nodeArray);
    }


    /**
     Create a new XMLObject from the nodeArray. The nodeArray
     must represent a valid subtree of XML, with the root node
     first.
     */
    private XMLObject(Vector nodeArray)
            throws Exception
    {
        constructXMLObjectFromNodeArray(nodeArray);
    }


    /**
     Contains code shared between both xml and nodeArray
     based constructors.
     */
    private void constructXMLObjectFromNodeArray(Vector nodeArray)
            throws Exception
    {
        if (nodeArray == null || nodeArray.size() == 0)
            throw new Exception("Null or empty nodeArray arg supplied to XMLObject constructor.");

        // Cleaning must run before the root tags are stripped, because its rules look at the
        // neighbours of each value node. Whitespace between the root open and close tags is kept
        // as the value.
        cleanWhitespaceFromNodeArray(nodeArray);
        XMLNode firstNode = (XMLNode)nodeArray.elementAt(0);
        _name = firstNode.getName();
        _attributes = firstNode.getAttributes();

        // The first and last nodes are taken to be the root's open and close tags. For a
        // self-closing root such as <a/>, only one node exists, so nothing is left after the first
        // removal and no second removal happens.
        nodeArray.removeElementAt(0);
        int count = nodeArray.size();
        if (count > 0)
            nodeArray.removeElementAt(count - 1);
        count = nodeArray.size();
        // After cleaning, a single remaining value node becomes the value. Anything else is parsed
        // as children, so mixed content like <a>text<b/></a> ends in the "not an open tag"
        // exception from sizeOfNextChild.
        if ((count == 1) && ((XMLNode)nodeArray.elementAt(0)).isValueNode())
        {
            _value = ((XMLNode)nodeArray.elementAt(0)).getValue();
        }
        else if (count > 0)
        {
            populateChildrenArrayFromNodeArray(nodeArray);
        }
    }


    /**
     Test if the arg is a valid xml name.
     Tag names valid names must start with a letter or
     underscore, while subsequent letters may also use
     numbers, dashes, dots and colons.
     */
    public boolean isValidName(String name)
    {
        try
        {
            validateName(name);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }


    /**
     Validates an xml name, throwing an exception
     if invalid. Also returns a trimmed string
     with leading and trailing whitespace chars stripped.

     Tag names valid names must start with a letter or
     underscore, while subsequent letters may also use
     numbers, dashes, dots and colons.
     */
    private static String validateName(String name)
    {
        // The name is trimmed, so " a " is accepted and stored as "a".
        if (name == null || name.trim().length() == 0)
            throw new IllegalArgumentException("Null or empty name arg supplied to validateName method.");

        String tagName = name.trim();

        if (tagName == null || tagName.length() == 0)
            throw new IllegalArgumentException("Invalid tag name: " + tagName);

        // The header name is accepted in any letter case, even though '?' would fail the
        // first-char rule.
        if (tagName.equalsIgnoreCase("?xml"))
            return tagName;

        // The first char must be a letter or '_'. Later chars may also be digits, '-', '.' or ':'.
        // Character.isLetter also accepts non-ASCII letters.
        if (!Character.isLetter(tagName.charAt(0)) && tagName.charAt(0) != '_')
            throw new IllegalArgumentException("Invalid tag name: " + tagName);

        if (tagName.length() > 1)
        {
            String testString = "-_.0123456789:";
            for (int i = 1; i < tagName.length(); i++)
            {
                if (testString.indexOf(tagName.charAt(i)) >= 0)
                    continue;
                if (Character.isLetter(tagName.charAt(i)))
                    continue;
                throw new IllegalArgumentException("Invalid tag name: " + tagName);
            }
            return tagName;
        }

        return tagName;
    }


    /**
     Return the number of nodes belonging to the first child
     nested within the nodeArray arg.

     This works by determining where the first open tag is matched
     against the first close tag.

     i.e., A subtree takes the form:

     <A>
     <B>Hello World</B>
     <C>
     <D>Ted and Sally</D>
     <D>Foo and Doo</D>
     </C>
     </A>

     So, the open "B" tag is matched against the "B" close tag, with
     nothing intervening. The open "C" tag is matched against its
     corresponding close tag, with two sets of nested values.
     */
    private static int sizeOfNextChild(Vector nodeArray)
            throws Exception
    {
        if (nodeArray == null)
            throw new Exception("Null nodeArray arg supplied to sizeOfNextChild method.");

        int count = nodeArray.size();
        if (count == 0)
            throw new Exception("Empty nodeArray arg supplied to sizeOfNextChild method.");

        XMLNode firstNode = (XMLNode)nodeArray.elementAt(0);
        if (!firstNode.isOpenTag())
            throw new Exception("First node in sizeOfNextChild method is not an open tag: " + firstNode.toString());

        if (firstNode.getName() == null)
            throw new Exception("Encountered unexpected node without name: " + firstNode.toString());

        // Only tags with the same name as the first node change the depth, so differently named
        // descendants are ignored. A tag like <a/> is both open and close, so it adds and removes
        // one in the same step. Example: <a><a></a></a> gives depths 1, 2, 1, 0, so the size is 4.
        // <a/> gives 1 then 0, so the size is 1.
        int nestingIndex = 0;
        for (int sizeIndex = 0; sizeIndex < count; sizeIndex++)
        {
            XMLNode nextNode = (XMLNode)nodeArray.elementAt(sizeIndex);
            String nodeName = nextNode.getName();
            if (nodeName != null)
            {
                // increase nestingIndex with open tags
                if ((nodeName.equals(firstNode.getName())) && nextNode.isOpenTag())
                    nestingIndex += 1;

                // decrease nestingIndex with close tags
                if ((nodeName.equals(firstNode.getName())) && nextNode.isCloseTag())
                    nestingIndex -= 1;
            }

            // return current total once nestingIndex hits zero
            if (nestingIndex == 0)
                return (sizeIndex + 1);
        }

        throw new Exception("method sizeOfNextChild could not determine the next child.");
    }


    /*****************************************
     ****  XML ESCAPING AND UNESCAPING
     ****************************************/

    /**
     Escape text appearing in element values.

     i.e., &lt element values must be escaped with &amp;lt;.
     i.e., &amp element values must be escaped with &amp;amp;.
     */
    public static String escapeXMLValue(String data)
    {
        // The '>' char is left as is. Parsing keeps a '>' seen outside a tag as value text, so it
        // survives a round trip.
        return escapeText(data, new String[]{"<", "&lt;",
                "&", "&amp;"});
    }

    /**
     Unescape text appearing in element values.

     i.e., &amp;amp; becomes &amp;
     i.e., &amp;lt; becomes &lt;
     i.e., &amp;gt; becomes &gt;
     i.e., &amp;quot; becomes "
     i.e., &amp;apos; becomes '
     */
    public static String unescapeXMLValue(String data)
    {
        return unescapeText(data, new String[]{"<", "&lt;", ">", "&gt;",
                "&", "&amp;", "\"", "&quot;",
                "'", "&apos;"});
    }

    /**
     Escape text appearing in attributes.

     i.e., &quot; becomes &amp;quot;
     i.e., &amp; becomes &amp;amp;
     */
    public static String escapeXMLAttribute(String attributeValue)
    {
        // Only the quote and '&' are escaped in attribute values. The '<' and '>' chars are
        // written unchanged; parsing keeps them as attribute text inside the quotes.
        return escapeText(attributeValue, new String[]{"\"", "&quot;", "&", "&amp;"});
    }

    /**
     Unescape text appearing in attributes, with the same
     entities as element values.

     i.e., &amp;quot; becomes "
     */
    public static String unescapeXMLAttribute(String attributeValue)
    {
        return unescapeXMLValue(attributeValue);
    }

    /**
     Escape reserved xml chars contained within the original
     string, using the supplied escaping array.

     Each array element with an even index position has a text
     string which should be escaped, while the element with the
     next odd index position contains the escaped value.

     i.e., "<" is the text string to be escaped as "&amp;lt".
     */
    private static String escapeText(String text, String[] escapes)
    {
        if (escapes == null || (escapes.length % 2 != 0))
            throw new IllegalArgumentException("Bad escape value array arg supplied to escapeText method.");

        for (int i = 0; i < escapes.length; i++)
        {
            if (escapes[i] == null)
                throw new IllegalArgumentException("Null escape arg supplied to escapeText method.");
        }

        if (text == null || text.length() == 0)
            return text;

        if (escapes.length == 0)
            return text;

        StringBuffer buffer = new StringBuffer();
        // Each char is compared on its own, so only single-char entries at even positions can ever
        // match. The output is never rescanned, so "a<&" becomes "a&lt;&amp;" with no double
        // escaping.
        for (int i = 0; i < text.length(); i++)
        {
            // Extract the current char as a string.
            String nextString = text.substring(i, (i+1));

            // Look for a matching escape sequence and exit the loop if found.
            boolean escaped = false;
            for (int j = 0; j < escapes.length; j += 2)
            {
                if (nextString.equals(escapes[j]))
                {
                    buffer.append(escapes[j + 1]);
                    escaped = true;
                    break;
                }
            }

            // If we haven't just appended an escaped sequence,
            // it is safe to append the current char unchanged.
            if (!escaped)
                buffer.append(nextString);
        }

        return buffer.toString();
    }

    /**
     Unescape xml chars contained within the original
     string, using the supplied escaping array.

     Each array element with an even index position has the
     unescaped value, followed by the escaped value with the
     odd index position.

     Hexadecimal character references (e.g., &amp;#x41;) are
     also decoded. Unknown entity references are dropped.
     */
    private static String unescapeText(String text, String[] escapes)
    {
        if (escapes == null || (escapes.length % 2 != 0))
            throw new IllegalArgumentException("Bad escape value array arg supplied to unescapeText method.");

        for (int i = 0; i < escapes.length; i++)
        {
            if (escapes[i] == null)
                throw new IllegalArgumentException("Null escape supplied to unescapeText method.");
        }

        if (text == null || text.length() == 0)
            return text;

        if (escapes.length == 0)
            return text;

        StringBuffer resultBuffer = new StringBuffer();
        // From an '&', everything up to the next ';' or the end of the text is read as one
        // reference. The outer loop's increment then steps past the ';'. An unterminated or
        // unmatched reference is dropped, so "a&b" becomes "a".
        for (int i = 0; i < text.length(); i++)
        {
            String nextString = text.substring(i, (i+1));
            if (nextString.equals("&"))
            {
                StringBuffer escapeBuffer = new StringBuffer();
                while (true)
                {
                    i++;
                    if (i >= text.length())
                        break;
                    if (text.charAt(i) == ';')
                        break;
                    escapeBuffer.append(text.charAt(i));
                }

                // (&#X ...
                if ((escapeBuffer.length() > 1) && (escapeBuffer.charAt(0) == '#') && ((escapeBuffer.charAt(1) == 'X') || (escapeBuffer.charAt(1) == 'x')))
                {
                    // A hex reference becomes a single char, e.g. &#x41; becomes 'A'. If the hex
                    // digits don't parse, the whole reference is dropped and nothing is appended.
                    // Decimal references like &#65; fall through to the named branch and are
                    // dropped as well.
                    try
                    {
                        int escapeInt = Integer.parseInt(escapeBuffer.toString().substring(2, escapeBuffer.length()), 16);
                        resultBuffer.append((char)escapeInt);
                    }
                    catch (Exception e) // bypass and skip over the failed xml
                    {
                    }
                }

                // named entity reference, e.g. &amp;amp;
                else if (escapeBuffer.length() > 0)
                {
                    // The reference is matched against the odd (escaped) entries, and the even
                    // entry before it is appended. Names not in the table, and an empty "&;", are
                    // dropped.
                    String adjustedBufferContent = new String("&" + escapeBuffer.toString() + ";");
                    for (int j = 0; j < escapes.length; j += 2)
                    {
                        if (adjustedBufferContent.equals(escapes[j + 1]))
                        {
                            resultBuffer.append(escapes[j]);
                            break; // exit the loop once the string has been masked.
                        }
                    }
                }
            }
            else // not '&'
            {
                resultBuffer.append(nextString);
            }
        }

        return resultBuffer.toString();
    }


    /*****************************************
     ****  INITIALIZE NODEARRAY FROM XML STRING
     ****************************************/

    /**
     Returns a nodeArray beginning from a valid xml string.
     */
    private Vector nodeArrayFromString(String xml)
            throws Exception
    {
        if (xml == null || (xml.trim().length() == 0))
            throw new Exception("Null or empty xml arg supplied to nodeArrayFromString method.");

        // The delimiters are returned as tokens, so each '<' and '>' can switch between tag text
        // and value text, and each '"' in a tag can switch quoted attribute text on and off. A
        // '>' seen outside a tag is kept as value text.
        StringTokenizer tokens = new StringTokenizer(xml.trim(), "<>\"", true);
        boolean insideTag = false;
        boolean insideQuotes = false;
        StringBuffer buffer = new StringBuffer();
        Vector nodeArray = new Vector();

        while (tokens.hasMoreElements())
        {
            String nextToken = (String)tokens.nextElement();
            if (nextToken.equals("<") && (insideTag == true) && (insideQuotes == false))
                throw new Exception("Encountered '<' while expecting '>' in nodeArrayFromString method.");
            else if (nextToken.equals(">") && (insideTag == true) && (insideQuotes == false))
            {
                nodeArray.addElement(new XMLNode(buffer.toString(), false));
                buffer = new StringBuffer();
                insideTag = false;
            }
            else if (nextToken.equals("<") && (insideTag == false))
            {
                // Text gathered before a '<' becomes a value node. This includes whitespace
                // between tags, which cleanWhitespaceFromNodeArray later removes or keeps.
                if (buffer.length() > 0)
                {
                    nodeArray.addElement(new XMLNode(buffer.toString(), true));
                    buffer = new StringBuffer();
                }
                insideTag = true;
            }
            else if (nextToken.equals("\"") && (insideTag == true))
            {
                insideQuotes = !insideQuotes;
                buffer.append(nextToken);
            }
            else
            {
                buffer.append(nextToken);
            }
        }
        // Text left over at the end means a '<' was never closed, or there was trailing text after
        // the last tag.
        if (buffer.length() > 0)
            throw new Exception("Unterminated element found at end of xml in nodeArrayFromString method.");

        // The following code removes the xml header from the nodeArray,
        // assuming that it is present.
        XMLNode firstNode = (XMLNode)nodeArray.elementAt(0);
        // Any input that reaches this point produced at least one node, so element 0 exists. Value
        // nodes have a null name and are never taken for the header.
        if (firstNode.getName() != null && firstNode.isHeaderTag())
        {
            nodeArray.removeElementAt(0);
        }

        // If the header was the only node, the array is now empty, and the constructor throws the
        // empty nodeArray exception.
        int count = nodeArray.size();
        if (count > 0) {
            XMLNode lastNode = (XMLNode) nodeArray.elementAt(count - 1);
            if (lastNode.getName() != null && lastNode.isHeaderTag()) {
                nodeArray.removeElementAt(count - 1);
            }
        }

        return nodeArray;
    }

    /**
     Process child elements in this XMLObject's subtree, and add them
     as instance children.

     e.g., The nodeArray below has the root element, "A", and two
     children elements, "B" and "C".

     <A>
     <B>Hello World</B>
     <C>
     <D>Ted and Sally</D>
     <D>Foo and Doo</D>
     </C>
     </A>

     The "B" and "C" below_children are added as "A" children
     by calling this method on "A".
     */
    private void populateChildrenArrayFromNodeArray(Vector nodes)
            throws Exception
    {
        if (nodes == null)
            throw new Exception("Null nodes arg supplied to populateChildrenArrayFromNodeArray method.");

        while (nodes.size() > 0)
        {
            int nextChildSize = sizeOfNextChild(nodes);
            Vector nextChildArray = new Vector();
            for (int i = 0; i < nextChildSize; i++)
                nextChildArray.addElement(nodes.elementAt(i));
            // Each child gets its own copy of its nodes and parses them recursively, with its own
            // cleaning pass.
            XMLObject nextChild = new XMLObject(nextChildArray);
            getChildren().addElement(nextChild);
            // The child's nodes are removed only after the child is built, so the next pass starts
            // at the following sibling's open tag.
            for (int i = 0; i < nextChildSize; i++)
                nodes.removeElementAt(0);
        }
    }


    /**
     Removes extraneous whitespace from within xml, while
     attempting to preserve semantic value.

     Rules are as follows:

     1: Always preserve whitespace value nodes contained directly
     within a matching open and close tag, e.g., <tag>&CR;&LF;</tag>
     2: Remove all other whitespace value nodes.
     3: Always preserve non-whitespace value nodes,
     e.g., <tag>some text</tag>
     */
    private void cleanWhitespaceFromNodeArray(Vector nodeArray)
    {
        if (nodeArray == null || nodeArray.size() == 0)
            return;

        int count = nodeArray.size();
        Vector nodeRemoval = new Vector();

        // Only whitespace value nodes are ever flagged. Tags and non-blank text are always kept.
        for (int i = 0; i < count; i++)
        {
            XMLNode nextNode = (XMLNode)nodeArray.elementAt(i);

            // whitespace at the first and last positions is always removed
            if (i == 0 || i == (count - 1))
            {
                if (nextNode.isWhitespaceValueNode())
                    nodeRemoval.addElement(nextNode);
                continue;
            }

            // check for whitespace value
            if (nextNode.isWhitespaceValueNode())
            {
                // Interior positions always have both neighbours. The open-tag check runs first,
                // so a neighbour that is a value node (null name) never reaches equals.
                XMLNode previousNode = (XMLNode)nodeArray.elementAt(i - 1);
                XMLNode subsequentNode = (XMLNode)nodeArray.elementAt(i + 1);
                String previousName = previousNode.getName();
                String subsequentName = subsequentNode.getName();

                // if open tag encountered and subsequent node is its matching close tag, preserve
                // whitespace. A self-closing tag is both, so whitespace between two of them goes.
                if ((previousNode.isOpenTag()) && (!previousNode.isCloseTag()) && (subsequentNode.isCloseTag()) && (!subsequentNode.isOpenTag()) && (previousName.equals(subsequentName)))
                    continue;

                // otherwise flag to remove from element array
                nodeRemoval.addElement(nextNode);
            }
        }

        if (nodeRemoval.size() > 0)
        {
            // Removal is deferred until after the scan, so the neighbour lookups above see the
            // original order. XMLNode does not override equals, so removeElement drops the exact
            // flagged node.
            Enumeration nodes = nodeRemoval.elements();
            while (nodes.hasMoreElements())
                nodeArray.removeElement(nodes.nextElement());
        }
    }


    /*****************************************
     Probe XMLObject to obtain basic information about it.
     ****************************************/

    public String getName()
    {
        return _name;
    }


    public String getValue()
    {
        return _value;
    }


    public void setValue(String value)
    {
        _value = value;
    }


    /**
     Return a value at the xml element specified by the path arg, or
     null if the path does not lead to a valid element.
     */
    public String getValueAtPath(String path)
    {
        XMLObject child = getChildAtPath(path);
        if (child != null)
            return child.getValue();
        return null;
    }



    /**
     Set the value at the xml element specified by the path arg.
     Empty element tags are created if the path matches no existing
     elements and allowCreation is true.
     */
    public void setValueAtPath(String path, String value, boolean allowCreation)
    {
        XMLObject child = getChildAtPath(path, allowCreation);
        if (child != null)
            child.setValue(value);
    }


    /*****************************************
     Convenience Methods to get, modify, or delete attributes
     ****************************************/

    public Hashtable getAttributes()
    {
        return _attributes;
    }


    public String getAttribute(String name)
    {
        if (name == null || getAttributes() == null)
            return null;
        return(String)getAttributes().get(name);
    }


    /**
     * Null names or values are ignored rather than stored.
     */
    public void setAttribute(String name, String value)
    {
        if (name == null || value == null || getAttributes() == null)
            return;
        getAttributes().put(name, value);
    }


    public String getAttributeAtPath(String path, String name)
    {
        XMLObject child = getChildAtPath(path);
        if (child != null)
            return child.getAttribute(name);
        return null;
    }


    public void setAttributeAtPath(String path, String name, String value, boolean allowCreation)
    {
        XMLObject child = getChildAtPath(path, allowCreation);
        if (child != null)
            child.setAttribute(name, value);
    }


    public void deleteAttribute(String name)
    {
        if (getAttributes() == null)
            return;
        getAttributes().remove(name);
    }


    public void deleteAttributeAtPath(String path, String name)
    {
        XMLObject child = getChildAtPath(path);
        if (child != null)
            child.deleteAttribute(name);
    }


    /*****************************************
     Convenience Methods to get, insert, or delete children
     ****************************************/

    public Vector getChildren()
    {
        // Children are created on first use, so this never returns null.
        if (_children == null)
            _children = new Vector();
        return _children;
    }


    public Vector getChildrenNamed(String name)
    {
        // The returned vector is new, but it holds the same child objects, so changes to them
        // change this tree.
        Vector returnArray = new Vector();
        if (getChildren().size() == 0 || name == null)
            return returnArray;
        Enumeration childEnum = getChildren().elements();
        while (childEnum.hasMoreElements())
        {
            XMLObject nextChild = (XMLObject)childEnum.nextElement();
            if (name.equals(nextChild.getName()))
                returnArray.addElement(nextChild);
        }
        return returnArray;
    }


    public XMLObject getChildNamed(String name)
    {
        Vector children = getChildrenNamed(name);
        if (children.size() > 0)
            return(XMLObject)children.elementAt(0);
        return null;
    }


    public Vector getChildrenWithMatchingAttribute(String name, String attributeName,
                                                   String matchValue)
    {
        Vector children = getChildrenNamed(name);
        Vector returnArray = new Vector();
        if (children.size() == 0 || attributeName == null || matchValue == null)
            return returnArray;
        Enumeration childEnum = children.elements();
        while (childEnum.hasMoreElements())
        {
            XMLObject nextChild = (XMLObject)childEnum.nextElement();
            String attValue = nextChild.getAttribute(attributeName);
            if (matchValue.equals(attValue))
                returnArray.addElement(nextChild);
        }
        return returnArray;
    }


    public XMLObject getChildWithMatchingAttribute(String name, String attributeName,
                                                   String matchValue)
    {
        Vector children = getChildrenWithMatchingAttribute(name, attributeName, matchValue);
        if (children.size() > 0)
            return(XMLObject)children.elementAt(0);
        return null;
    }


    /**
     Adds the child as the last entity in this XMLObject.
     No action is taken if the child is null.
     */
    public void insertChild(XMLObject child)
    {
        if (child == null)
            return;
        getChildren().addElement(child);
    }

    /**
     Inserts the child next to siblings with the same name as the
     child. If there are no siblings, the child is added as the
     last child. Position is determined by the prepend arg.

     prepend: Place the child before the first sibling with the
     same name.

     !prepend: Place the child after the last sibling with the
     same name.
     */
    public void insertChildNextToSiblings(XMLObject child, boolean prepend)
    {
        if (child == null)
            return;
        String name = child.getName();
        Vector siblings = getChildrenNamed(name);

        if (siblings == null || siblings.size() == 0)
        {
            insertChild(child);
            return;
        }

        XMLObject targetSibling = null;
        int siblingCount = siblings.size();
        // With prepend, the target is the first same-named sibling and the child goes before it.
        // Without prepend, it goes after the last one. With a single sibling, both cases use that
        // sibling.
        if (siblingCount == 1 || prepend)
        {
            targetSibling = (XMLObject)siblings.elementAt(0);
        }
        else
        {
            targetSibling = (XMLObject)siblings.elementAt((siblingCount - 1));
        }

        int targetIndex = _children.indexOf(targetSibling);
        if (!prepend)
            targetIndex++;

        if (targetIndex == _children.size())
            _children.addElement(child);
        else
            _children.insertElementAt(child, targetIndex);
    }


    public Vector getChildrenAtPath(String path)
    {
        return getChildrenAtPath(path, false);
    }


    public XMLObject getChildAtPath(String path)
    {
        return getChildAtPath(path, false);
    }


    /**
     Return all elements at the xml element specified by the path arg.
     If children are not found and the allowCreation arg is true,
     element tags matching the path pattern are created.

     A path must be specified with element names separated by "/"
     characters.
     */
    public Vector getChildrenAtPath(String path, boolean allowCreation)
    {
        Vector pathArgs = pathTokenizer(path);
        return getChildrenAtPath(pathArgs, allowCreation);
    }


    /**
     Private method to return all elements at the xml element specified
     by the path arg.
     */
    private Vector getChildrenAtPath(Vector pathArgs, boolean allowCreation)
    {
        // The last path segment returns every matching child. If none match and allowCreation is
        // true, one empty element is appended and returned. An empty path matches nothing.
        if (pathArgs.size() == 0)
            return new Vector();
        if (pathArgs.size() == 1)
        {
            String childName = (String)pathArgs.elementAt(0);
            if (getChildrenNamed(childName).size() > 0)
            {
                return getChildrenNamed(childName);
            }
            else if (allowCreation)
            {
                // Place newly created XMLObject at the end of the list.
                XMLObject newChild = new XMLObject(childName, null);
                insertChild(newChild);
                return getChildrenNamed(childName);
            }
            return new Vector();
        }
        else
        {
            String childName = (String)pathArgs.elementAt(0);
            // This consumes the caller's vector, so each level sees only the remaining segments.
            // Intermediate segments follow only the first child with that name.
            pathArgs.removeElementAt(0);
            XMLObject nextChild = getChildNamed(childName);
            if (nextChild == null && allowCreation)
            {
                nextChild = new XMLObject(childName, null);
                insertChild(nextChild);
            }
            if (nextChild == null)
                return new Vector();
            else
                return nextChild.getChildrenAtPath(pathArgs, allowCreation);
        }
    }


    /**
     Return first element at the xml element specified by the path arg.
     If children are not found and the allowCreation arg is true,
     an element tag matching the path pattern is created.
     */
    public XMLObject getChildAtPath(String path, boolean allowCreation)
    {
        Vector children = getChildrenAtPath(path, allowCreation);
        if (children.size() > 0)
            return(XMLObject)children.elementAt(0);
        return null;
    }


    /**
     Return the children matching the path along with a
     matching attribute and value pair.
     */
    public Vector getChildrenWithMatchingAttributeAtPath(String path,
                                                         String attributeName, String matchValue)
    {
        Vector children = getChildrenAtPath(path);
        Vector returnArray = new Vector();
        if (children.size() == 0 || attributeName == null || matchValue == null)
            return returnArray;
        Enumeration childEnum = children.elements();
        while (childEnum.hasMoreElements())
        {
            XMLObject nextChild = (XMLObject)childEnum.nextElement();
            String attValue = nextChild.getAttribute(attributeName);
            if (matchValue.equals(attValue))
                returnArray.addElement(nextChild);
        }
        return returnArray;
    }


    /**
     Return a child matching the path along with a
     matching attribute and value pair.
     */
    public XMLObject getChildWithMatchingAttributeAtPath(String path, String attributeName,
                                                         String matchValue)
    {
        Vector children = getChildrenWithMatchingAttributeAtPath(path, attributeName, matchValue);
        if (children.size() > 0)
            return(XMLObject)children.elementAt(0);
        return null;
    }


    /**
     Inserts the child at the specified path,
     creating the path element is allowCreation is true.
     */
    public void insertChildAtPath(String path, XMLObject childToInsert,
                                  boolean allowCreation)
    {
        XMLObject child = getChildAtPath(path, allowCreation);
        if (child != null)
            child.insertChild(childToInsert);
    }


    public void removeChild(XMLObject child)
    {
        // XMLObject does not override equals, so only this exact object is removed, and only its
        // first occurrence.
        getChildren().removeElement(child);
    }


    public void deleteAllChildren()
    {
        getChildren().removeAllElements();
    }


    /**
     Delete all existing children matching the name arg.
     */
    public void deleteChildrenNamed(String name)
    {
        if (getChildren().size() == 0 || name == null)
            return;
        // iterate over a copy, since children are removed while looping
        Enumeration childEnum = ((Vector)getChildren().clone()).elements();
        while (childEnum.hasMoreElements())
        {
            XMLObject nextChild = (XMLObject)childEnum.nextElement();
            if (name.equals(nextChild.getName()))
                removeChild(nextChild);
        }
    }


    /**
     Return a vector of strings representing each element
     composing the path.

     An empty vector is returned if the path argument is null.

     Handles the case of paths with leading
     and trailing slashes, and entries within
     the path with multiple slashes.

     Thus, all the following paths are valid and
     produce the same three elements
     (i.e, [0]="A", [1]="B", and [2]="C"):

     A/B/C
     /A/B/C
     A//B/C
     A/B/C/
     */
    private Vector pathTokenizer(String originalPath)
    {
        String path = originalPath;
        Vector returnArray = new Vector();

        if (path == null)
            return returnArray;
        path = path.trim();

        int length = path.length();
        if (length == 0)
            return returnArray;
        // Only one leading and one trailing separator are stripped. StringTokenizer skips empty
        // tokens, so "A//B" still gives two segments.
        if (path.charAt(0) == _PATH_SEPARATOR)
        {
            path = path.substring(1, length);
            length = path.length();
            if (length == 0)
                return returnArray;
        }
        if (path.charAt(length - 1) == _PATH_SEPARATOR)
        {
            path = path.substring(0, length - 1);
            length = path.length();
            if (length == 0)
                return returnArray;
        }


        StringTokenizer tokenizer =
                new StringTokenizer(path, String.valueOf(_PATH_SEPARATOR), false);
        while (tokenizer.hasMoreTokens())
        {
            String nextChildName = tokenizer.nextToken();
            // Each segment must be a valid name, otherwise IllegalArgumentException reaches the
            // public path methods.
            returnArray.addElement(validateName(nextChildName));
        }
        return returnArray;
    }


    /*****************************************
     Produce well-formed xml.
     ****************************************/

    public String getXML()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(_XML_HEADER);
        buffer.append(getXMLWithoutHeader());
        return buffer.toString();
    }

    public XMLObject getClone()
            throws Exception
    {
        try
        {
            // The clone is built by writing xml and parsing it again, so it has the same limits as
            // a round trip: an empty value becomes null, and invalid attribute names throw.
            return new XMLObject(getXML());
        }
        catch (Exception e)
        {
            throw new Exception("Exception while trying to create clone XMLObject.\nNested Exception: "
                    + e);
        }
    }

    /**
     * This can throw IllegalArgumentException when an attribute name is invalid.
     */
    public String toString()
    {
        return getXML();
    }

    private String getXMLWithoutHeader()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(openElementXML());
        if (hasValue())
        {
            String escapedValue = escapeXMLValue(getValue());
            buffer.append(escapedValue);
        }
        if (hasChildren())
        {
            Enumeration childEnum = getChildren().elements();
            while (childEnum.hasMoreElements())
            {
                XMLObject nextChild = (XMLObject)childEnum.nextElement();
                buffer.append(nextChild.getXMLWithoutHeader());
            }
        }
        // An element with neither a value nor children was already written as <name/> by
        // openElementXML, so no close tag is added.
        if (!isSingleElement())
            buffer.append(closeElementXML());
        return buffer.toString();
    }

    /**
     * An empty string counts as no value. Such an element is written as <name/> and parses back
     * with a null value.
     */
    private boolean hasValue()
    {
        if (_value != null && _value.length() > 0)
            return true;
        return false;
    }

    private boolean hasChildren()
    {
        if (getChildren().size() > 0)
            return true;
        return false;
    }

    private boolean isSingleElement()
    {
        if (hasValue())
            return false;
        if (hasChildren())
            return false;
        return true;
    }

    private String closeElementXML()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("</");
        buffer.append(getName());
        buffer.append(">");
        return buffer.toString();
    }


    private String openElementXML()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<");
        buffer.append(getName());
        // Hashtable key order is unspecified, so the attribute order in the output can differ
        // between runs.
        Enumeration attributeEnum = getAttributes().keys();
        if (attributeEnum != null)
        {
            while (attributeEnum.hasMoreElements())
            {
                String attributeName = (String)attributeEnum.nextElement();
                try
                {
                    // setAttribute accepts any key, so names are checked when written. A bad name
                    // makes getXML and toString throw IllegalArgumentException.
                    validateName(attributeName);
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("Illegal attribute name set in attribute dictionary: " + attributeName);
                }
                String attributeValue = (String)getAttributes().get(attributeName);
                buffer.append(" " + attributeName + "=\"");
                if (attributeValue != null)
                    buffer.append(escapeXMLAttribute(attributeValue));
                buffer.append("\"");
            }
        }
        if (isSingleElement())
            buffer.append("/");
        buffer.append(">");
        return buffer.toString();
    }


    /**************************************************************
     ****  CLASS XMLNode
     *************************************************************/

    public class XMLNode
    {
        /**
         An XMLNode represents one of three types of xml tags:

         Value Node: the text between tags

         Open Tag: &lt;abc x="y" z="q"&gt;

         Close Tag: &lt;/abc&gt

         Single Element: &lt;abc x="y" z="q" /&gt (open tag
         returns true for isOpenTag(), and close tag returns
         true for isCloseTag().

         The special processing tags, (e.g., &lt;?foo ref="doo"?&gt;)
         are NOT currently supported.

         The CDATA tag (e.g., &lt;![CDATA[ ... ]]&gt;) is NOT
         currently supported.
         */

        private String _name;
        private Hashtable _attributes;
        private boolean _isValueNode;
        private String _value;
        private boolean _isOpenTag;
        private boolean _isCloseTag;
        private boolean _isHeaderTag = false;

        /**
         Passing true for isValueNode generates a xml value node,
         while false generates a standard open or close tag.
         */
        public XMLNode(String data, boolean isValueNode)
                throws Exception
        {
            // A value node keeps a null name and null attributes. Tag nodes other than the header
            // get a Hashtable, which is empty when there are no attributes.
            if (data == null)
                throw new Exception("Null data value supplied to XMLNode constructor.");

            _isValueNode = isValueNode;

            if (_isValueNode)
            {
                // Value text is unescaped while it is parsed and escaped again by
                // getXMLWithoutHeader, so getValue returns plain text.
                _value = unescapeXMLValue(data);
                _isOpenTag = false;
                _isCloseTag = false;
            }
            else
            {
                String processedData = data.trim();
                int length = processedData.length();
                if (length == 0)
                    throw new Exception("Empty data value supplied to XMLNode constructor.");
                // A leading '/' marks a close tag, and a trailing '/' marks a self-closing tag,
                // which reports both open and close. Examples: "/a" is close only, "a/" is open
                // and close, "a" is open only.
                if (processedData.charAt(0) == '/')
                    _isOpenTag = false;
                else
                    _isOpenTag = true;

                if (processedData.charAt(length - 1) == '/' || processedData.charAt(0) == '/')
                    _isCloseTag = true;
                else
                    _isCloseTag = false;

                // A lone "/" is empty once the slash is stripped, and is rejected here.
                if (processedData.charAt(0) == '/')
                    processedData = processedData.substring(1, length);
                length = processedData.length();
                if (length == 0)
                    throw new Exception("Invalid data value supplied to XMLNode constructor: " + data);

                if (processedData.charAt(length - 1) == '/')
                    processedData = processedData.substring(0, length - 1);

                Vector dataTokens = dataTokens(processedData);
                if (dataTokens.size() == 0)
                    throw new Exception("Invalid data value supplied to XMLNode constructor: " + data);

                _name = validateName((String)dataTokens.elementAt(0));
                // For the header, the name is checked but its attributes are never parsed, so its
                // trailing '?' raises no error. The header node's attributes stay null.
                if (_name.equalsIgnoreCase("?xml"))
                {
                    _isHeaderTag = true;
                    return;
                }

                dataTokens.removeElementAt(0);
                try
                {
                    initAttributeDictionary(dataTokens);
                }
                catch (Exception e)
                {
                    throw new Exception("Invalid data value supplied to XMLNode constructor: " + data +
                            "\nNested exception: " + e);
                }
            }
        }


        /**
         Create a dictionary containing the attributes
         and values.
         */
        private void initAttributeDictionary(Vector dataTokens)
                throws Exception
        {
            _attributes = new Hashtable();
            Enumeration tokenEnum = dataTokens.elements();
            while (tokenEnum.hasMoreElements())
            {
                String nextToken = (String)tokenEnum.nextElement();
                int equalsIndex = nextToken.indexOf('=');
                int length = nextToken.length();
                // An index of -1 means there is no '=', and 0 means the key is empty. Both are
                // rejected.
                if (equalsIndex < 1)
                    throw new Exception("Invalid attribute token: " + nextToken);

                String key = nextToken.substring(0, equalsIndex);

                String value = "";
                // An '=' at the end of the token, as in x=, gives an empty value. Otherwise the
                // value must be at least two chars and be wrapped in double quotes.
                if (equalsIndex < length - 1)
                {
                    String valueString = nextToken.substring(equalsIndex + 1, length);
                    int valueStringLength = valueString.length();
                    if (valueStringLength < 2)
                        throw new Exception("Invalid attribute token: " + nextToken);
                    if (!valueString.substring(0, 1).equals("\""))
                        throw new Exception("Invalid attribute token; Expected: \" " + nextToken);
                    if (!valueString.substring(valueStringLength - 1, valueStringLength).equals("\""))
                        throw new Exception("Invalid attribute token; Expected: \" " + nextToken);
                    valueString = valueString.substring(1, valueStringLength - 1);
                    value = unescapeXMLAttribute(valueString);
                }

                // A repeated attribute name in one tag is an error rather than being overwritten.
                // Keys are not checked with validateName here; that check only happens on output.
                if (_attributes.containsKey(key))
                    throw new Exception("Duplicate attribute name: " + key);
                _attributes.put(key, value);
            }
        }


        /**
         Initializes a vector of tokens parsed from the data string.
         */
        private Vector dataTokens(String data)
                throws Exception
        {
            Vector returnArray = new Vector();
            if (data == null)
                return returnArray;

            data = data.trim();
            if (data.length() == 0)
                return returnArray;

            // Tokens split on whitespace outside double quotes, and the quotes are kept in the
            // token. Example: a x="1 2" y="3" gives [a, x="1 2", y="3"]. Spaces around '=' split
            // the pair, so x = "1" yields a token "x" that fails the '=' check.
            boolean withinQuotes = false;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < data.length(); i++)
            {
                char nextChar = data.charAt(i);
                if (Character.isWhitespace(nextChar) && !withinQuotes)
                {
                    if (buffer.length() > 0)
                    {
                        returnArray.addElement(buffer.toString().trim());
                        buffer = new StringBuffer();
                    }
                }
                else
                {
                    buffer.append(nextChar);
                }
                if (String.valueOf(nextChar).equals("\""))
                    withinQuotes = !withinQuotes;
            }
            if (withinQuotes)
                throw new Exception("Expected \" char within attribute data: " + data);
            if (buffer.length() > 0)
                returnArray.addElement(buffer.toString().trim());
            return returnArray;
        }


        public String getName()
        {
            return _name;
        }

        public Hashtable getAttributes()
        {
            return _attributes;
        }

        public boolean isValueNode()
        {
            return _isValueNode;
        }

        public String getValue()
        {
            return _value;
        }

        public boolean isOpenTag()
        {
            return _isOpenTag;
        }

        public boolean isCloseTag()
        {
            return _isCloseTag;
        }

        public boolean isHeaderTag()
        {
            return _isHeaderTag;
        }

        /**
         * A null value also counts as whitespace, so such nodes are removed by cleaning unless
         * they sit between matching open and close tags.
         */
        public boolean isWhitespaceValueNode()
        {
            if (!isValueNode())
                return false;
            if (getValue() == null || getValue().trim().length() == 0)
                return true;
            return false;
        }


        /**
         For debugging purposes.
         */
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("XMLNode:\n");
            buffer.append("name: " + _name + "\n");
            buffer.append("valueNode: " + _isValueNode + "\n");
            buffer.append("openTag: " + _isOpenTag + "\n");
            buffer.append("closeTag: " + _isCloseTag + "\n");
            buffer.append("value: " + _value + "\n");
            if (_attributes != null)
                buffer.append(_attributes.toString());
            else
                buffer.append("no attributes");
            return buffer.toString();
        }

    }  // End XMLNode class definition

}
