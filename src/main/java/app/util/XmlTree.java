/*
 * Reads an XML stream with a pull parser into a tree of XmlNode objects whose fields never change,
 * then answers slash-separated path queries on it. The constructor skips to the first start tag,
 * and parseNode recurses, each call consuming events through its own end tag. find and findByPath
 * return the first match in depth-first order, trying later siblings when a branch fails; findAll
 * and findAllByPath return every matching sibling of the last path segment under the first chain
 * that matches. Tag and attribute names can optionally lose their namespace prefix.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlTree {
    /**
     * Created once for all trees; if creation fails it stays null, and building any tree then
     * fails when it calls newPullParser.
     */
    private static final XmlPullParserFactory factory;

    static {
        XmlPullParserFactory f = null;
        try {
            f = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        factory = f;
    }

    /**
     * Stays null when the stream ends without any start tag.
     */
    public final XmlNode root;

    public XmlTree(InputStream in) throws IOException, XmlPullParserException {
        this(in, false);
    }

    public XmlTree(InputStream in, boolean removePrefixes) throws IOException, XmlPullParserException {
        XmlPullParser xpp = factory.newPullParser();
        // A null encoding lets the parser work out the encoding from the stream itself.
        xpp.setInput(in, null);
        int eventType = xpp.getEventType();
        XmlNode n = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // Only the first top-level element is parsed; the loop stops once it is built.
                n = parseNode(xpp, removePrefixes);
                break;
            }
            eventType = xpp.next();
        }
        root = n;
    }

    /**
     * Drops everything up to and including the first colon, so "soap:Body" becomes "Body"; names
     * without a colon, and null, pass through.
     */
    private static String stripPrefix(String s, boolean remove) {
        if (!remove) return s;
        if (s != null) {
            int ix = s.indexOf(':');
            if (ix != -1) return s.substring(ix + 1);
        }
        return s;
    }

    /**
     * Must be called while the parser is on a START_TAG, because attributes are read from the
     * current event before the parser is advanced. The loop ends on this element's END_TAG, since
     * nested start tags are consumed by the recursive calls up to their own end tags.
     */
    private XmlNode parseNode(XmlPullParser p, boolean removePrefixes) throws IOException, XmlPullParserException {
        XmlNode[] nodes = null;
        String value = null;
        XmlNode.XmlAttribute[] attrs = null;
        int count = p.getAttributeCount();
        if (count > 0) {
            attrs = new XmlNode.XmlAttribute[count];
            for (int i = 0; i < count; i++) {
                XmlNode.XmlAttribute a = new XmlNode.XmlAttribute();
                a.name = stripPrefix(p.getAttributeName(i), removePrefixes);
                a.value = p.getAttributeValue(i);
                attrs[i] = a;
            }
        }

        ArrayList<XmlNode> children = null;
        p.next();
        int eventType = p.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.TEXT) {
                // Each text event overwrites the last, so for "<a>x<b/>y</a>" the value of a is
                // "y".
                value = p.getText();
            } else if (eventType == XmlPullParser.START_TAG) {
                if (children == null) children = new ArrayList<>();
                children.add(parseNode(p, removePrefixes));
            }
            eventType = p.next();
        }
        if (children != null) {
            nodes = children.toArray(new XmlNode[0]);
        }
        // The name is read at the END_TAG, which carries the element name.
        String tag = stripPrefix(p.getName(), removePrefixes);
        return new XmlNode(tag, value, attrs, nodes);
    }

    /**
     * The first segment must equal the root's name, as in "feed/entry/title" for a tree rooted at
     * feed.
     */
    public XmlNode find(String path) {
        String[] pathArray = path.split("/");
        return root.matchPath(pathArray, 0);
    }

    public XmlNode[] findAll(String path) {
        String[] pathArray = path.split("/");
        XmlNode[] nodes = root.matchAllPath(pathArray, 0);
        // Returns an empty array rather than null when nothing matches.
        return nodes != null ? nodes : new XmlNode[0];
    }

    public static final class XmlNode {
        public final String name, value;
        public final XmlAttribute[] attributes;
        public final XmlNode[] children;

        private XmlNode(String name, String value, XmlAttribute[] attributes, XmlNode[] children) {
            this.name = name;
            this.value = value;
            this.attributes = attributes;
            this.children = children;
        }

        /**
         * At the end of the path this node is the result; otherwise each child is tried in order
         * and the first one whose subtree matches the rest wins.
         */
        private XmlNode findChildPath(String[] path, int pos) {
            if (pos == path.length) {
                return XmlNode.this;
            }
            if (children != null) {
                for (XmlNode c : children) {
                    XmlNode n = c.matchPath(path, pos);
                    if (n != null) return n;
                }
            }
            return null;
        }

        /**
         * A name mismatch returns null, which makes findChildPath move on to the next sibling.
         */
        private XmlNode matchPath(String[] path, int pos) {
            final String p = path[pos];
            if (p.equals(name)) {
                return findChildPath(path, pos + 1);
            }
            return null;
        }

        /**
         * For a one-segment path the matching node itself is the whole result; longer paths go on
         * to its children.
         */
        private XmlNode[] matchAllPath(String[] path, int pos) {
            if (path[pos].equals(name)) {
                pos++;
                if (pos == path.length) return new XmlNode[]{this};
                else return collectPaths(path, pos);
            }
            return null;
        }

        /**
         * Intermediate segments descend into the first child whose subtree yields a result, trying
         * later siblings when one yields null. The last segment collects every direct child with
         * that name: for "a/b/c" from root a, the c children of the first b that has any are
         * returned.
         */
        private XmlNode[] collectPaths(String[] path, int pos) {
            String tagName = pos == path.length - 1 ? path[pos] : null;
            if (children != null) {
                ArrayList<XmlNode> foundNodes = null;
                for (XmlNode c : children) {
                    if (tagName == null) { // Not last tag. Return on first match
                        XmlNode[] n = c.matchAllPath(path, pos);
                        if (n != null) return n;
                    } else { // Last tag -> return all matches
                        if (c.name.equals(tagName)) {
                            if (foundNodes == null) {
                                // Sized to the number of children, the most that can match.
                                foundNodes = new ArrayList<>(children.length);
                            }
                            foundNodes.add(c);
                        }
                    }
                }
                if (foundNodes != null) return foundNodes.toArray(new XmlNode[0]);
            }
            return null;
        }

        /**
         * Returns the value of the first attribute whose name, after any prefix removal, equals
         * name, or null if there is none or no attributes at all.
         */
        public String getAttribute(String name) {
            if (attributes == null) return null;
            for (XmlAttribute a : attributes) {
                if (a.name.equals(name)) return a.value;
            }
            return null;
        }

        /**
         * Unlike find, the path starts at this node's children, so node.findByPath("b/c") looks
         * for a child b with a child c.
         */
        public XmlNode findByPath(String path) {
            String[] pathArray = path.split("/");
            return findChildPath(pathArray, 0);
        }

        /**
         * @param path Slash-separated path to search
         * @return Array of all nodes with a tag name that equals the last element in {@code path}
         */
        public XmlNode[] findAllByPath(String path) {
            String[] pathArray = path.split("/");
            XmlNode[] nodes = collectPaths(pathArray, 0);
            return nodes != null ? nodes : new XmlNode[0];
        }

        @Override
        public String toString() {
            // Produces forms such as "item [text] (3 children)", leaving out the parts that are
            // null.
            String s = name;
            if (value != null) {
                s += " [" + value + "]";
            }
            if (children != null) {
                s += " (" + children.length + " children)";
            }
            return s;
        }

        public static final class XmlAttribute {
            public String name;
            public String value;

            @Override
            public String toString() {
                return name + "=" + value;
            }
        }
    }
}
