/*
 * Keeps a packet's fields as two parallel lists of names and values, where each value is a string
 * or a nested PacketFields, so insertion order and repeated names survive. set drops every earlier
 * entry of the name before adding, add appends another, and get, getNode and the typed getters
 * read only the first match; the typed getters fall back to the given default when the field is
 * absent or does not parse. toXML writes kind, type and subtype as attributes and then each entry
 * in list order, with nested nodes written under their field name without a namespace. parse walks
 * the parser up to the closing tag of the start depth, turning any child element that itself holds
 * elements into a nested node and any other child into its collected text.
 */
package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wire format of the chat server fork's own packets (missing from smack 3.2.1).
 * The fields of an app packet travel in one child element,
 * {@code <data xmlns="urn:app:packet" kind=".." type=".." subtype="..">}, each field as a child
 * element {@code <name>value</name>} (repeated for lists, nested for structured values such as
 * group members). Messages and presences carry it as a packet extension, IQs as their child
 * element. Element order is kept.
 */
public final class PacketFields implements PacketExtension {
    public static final String ELEMENT = "data";
    public static final String NAMESPACE = "urn:app:packet";

    private String kind;
    private String type;
    private String subType;
    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public PacketFields() {
    }

    public PacketFields(String kind) {
        this.kind = kind;
    }

    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    /** Replaces the field's value(s); a null value removes the field. */
    public synchronized void set(String name, Object value) {
        remove(name);
        if (value != null) {
            names.add(name);
            values.add(value);
        }
    }

    /** Appends one more value under the name (lists). */
    public synchronized void add(String name, Object value) {
        if (value != null) {
            names.add(name);
            values.add(value);
        }
    }

    public synchronized void remove(String name) {
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equals(name)) {
                names.remove(i);
                values.remove(i);
            }
        }
    }

    public synchronized boolean has(String name) {
        return names.contains(name);
    }

    public synchronized String get(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            return null;
        }
        Object v = values.get(i);
        return v instanceof String ? (String) v : null;
    }

    public synchronized PacketFields getNode(String name) {
        int i = names.indexOf(name);
        return i >= 0 && values.get(i) instanceof PacketFields ? (PacketFields) values.get(i) : null;
    }

    public synchronized List<String> getAll(String name) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name) && values.get(i) instanceof String) {
                out.add((String) values.get(i));
            }
        }
        return out;
    }

    public synchronized List<PacketFields> getNodes(String name) {
        List<PacketFields> out = new ArrayList<PacketFields>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name) && values.get(i) instanceof PacketFields) {
                out.add((PacketFields) values.get(i));
            }
        }
        return out;
    }

    public int getInt(String name, int def) {
        String v = get(name);
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getLong(String name, long def) {
        String v = get(name);
        try {
            return v == null ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public float getFloat(String name, float def) {
        String v = get(name);
        try {
            return v == null ? def : Float.parseFloat(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String name) {
        String v = get(name);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    public void setBoolean(String name, boolean value) {
        set(name, value ? "1" : "0");
    }

    public synchronized String toXML() {
        return toXML(ELEMENT, NAMESPACE);
    }

    synchronized String toXML(String element, String namespace) {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(element);
        if (namespace != null) {
            buf.append(" xmlns=\"").append(namespace).append('"');
        }
        attr(buf, "kind", kind);
        attr(buf, "type", type);
        attr(buf, "subtype", subType);
        buf.append('>');
        for (int i = 0; i < names.size(); i++) {
            Object v = values.get(i);
            if (v instanceof PacketFields) {
                buf.append(((PacketFields) v).toXML(names.get(i), null));
            } else {
                buf.append('<').append(names.get(i)).append('>')
                        .append(StringUtils.escapeForXML((String) v))
                        .append("</").append(names.get(i)).append('>');
            }
        }
        buf.append("</").append(element).append('>');
        return buf.toString();
    }

    private static void attr(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    /**
     * Reads the element the parser stands on (its start tag) up to its end tag: attributes kind,
     * type and subtype, then each child element as a field (text) or a nested node.
     */
    public static PacketFields parse(XmlPullParser parser) throws Exception {
        PacketFields fields = new PacketFields(parser.getAttributeValue("", "kind"));
        fields.type = parser.getAttributeValue("", "type");
        fields.subType = parser.getAttributeValue("", "subtype");
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                fields.add(name, parseValue(parser));
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return fields;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                return fields;
            }
        }
    }

    /** A child element: its text, or a node when it holds elements of its own. */
    private static Object parseValue(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        PacketFields node = null;
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if (node == null) {
                    node = new PacketFields();
                }
                String name = parser.getName();
                node.add(name, parseValue(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return node != null ? node : text.toString();
            } else if (event == XmlPullParser.END_DOCUMENT) {
                return node != null ? node : text.toString();
            }
        }
    }
}
