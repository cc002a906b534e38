/*
 * Part of the stand-in for the app's chat server, which runs on this machine's loopback
 * (127.0.0.1) for the tests and the start: cuts the client's XMPP stream into its stream header,
 * top-level stanzas and stream end (the client reopens the stream after SASL, so one parser per
 * stanza), parses each stanza with the JDK's DOM parser and writes elements back as XML.
 */
package com.jalrolix.standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * next() reads character by character, takes whole tags through readTag() (a '>' inside quotes
 * stays in the tag) and counts depth: a start tag adds one, an end tag subtracts one, a
 * self-closing tag leaves it, and the stanza is returned when depth is back to zero; text outside
 * a stanza is dropped. parse() reuses one non-namespace-aware DOM builder per thread, refuses
 * DOCTYPE declarations and returns null for input it cannot parse. The lookup helpers search
 * direct children only, by tag name; toXml writes an element back with escaped text and
 * attributes, drops comments and writes childless elements as self-closing.
 */
final class XmlStanzas {
    static final String STREAM_OPEN = "<stream:stream";
    static final String STREAM_CLOSE = "</stream:stream";

    private final Reader in;

    XmlStanzas(Reader in) {
        this.in = in;
    }

    /**
     * The next unit of the stream: the stream header tag, a whole stanza, or the stream end tag;
     * null at the end of the input. Whitespace keep-alives and XML declarations are skipped.
     */
    String next() throws IOException {
        StringBuilder stanza = null;
        int depth = 0;
        while (true) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            if (c != '<') {
                if (stanza != null) {
                    stanza.append((char) c);
                }
                continue;
            }
            String tag = readTag();
            if (tag == null) {
                return null;
            }
            if (tag.startsWith("<?") || tag.startsWith("<!")) {
                continue;
            }
            if (stanza == null) {
                if (tag.startsWith(STREAM_OPEN) || tag.startsWith(STREAM_CLOSE)) {
                    return tag;
                }
                if (tag.startsWith("</")) {
                    continue;
                }
                if (tag.endsWith("/>")) {
                    return tag;
                }
                stanza = new StringBuilder(tag);
                depth = 1;
                continue;
            }
            stanza.append(tag);
            if (tag.startsWith("</")) {
                depth--;
                if (depth == 0) {
                    return stanza.toString();
                }
            } else if (!tag.endsWith("/>")) {
                depth++;
            }
        }
    }

    /** Reads a tag after its '<' up to its '>' (quotes respected). */
    private String readTag() throws IOException {
        StringBuilder b = new StringBuilder("<");
        char quote = 0;
        while (true) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            b.append((char) c);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = (char) c;
            } else if (c == '>') {
                return b.toString();
            }
        }
    }

    /** The value of an attribute in a start tag such as the stream header, or null. */
    static String attribute(String tag, String name) {
        int at = tag.indexOf(" " + name + "=");
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 2;
        char quote = tag.charAt(start);
        int end = tag.indexOf(quote, start + 1);
        return end < 0 ? null : tag.substring(start + 1, end);
    }

    private static final ThreadLocal<DocumentBuilder> BUILDER = new ThreadLocal<DocumentBuilder>();

    /** Parses one stanza (namespace attributes are kept as plain attributes). */
    static Element parse(String xml) {
        try {
            DocumentBuilder builder = BUILDER.get();
            if (builder == null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
                factory.setNamespaceAware(false);
                factory.setExpandEntityReferences(false);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                builder = factory.newDocumentBuilder();
                BUILDER.set(builder);
            }
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<Element>();
        if (parent == null) {
            return out;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    static List<String> texts(Element parent, String name) {
        List<String> out = new ArrayList<String>();
        for (Element e : children(parent, name)) {
            out.add(e.getTextContent());
        }
        return out;
    }

    /** Replaces the child elements of that name with one holding the text (null removes them). */
    static void setText(Element parent, String name, String value) {
        for (Element e : children(parent, name)) {
            parent.removeChild(e);
        }
        if (value != null) {
            Element e = parent.getOwnerDocument().createElement(name);
            e.setTextContent(value);
            parent.appendChild(e);
        }
    }

    static String attr(Element e, String name) {
        if (e == null || !e.hasAttribute(name)) {
            return null;
        }
        return e.getAttribute(name);
    }

    static String toXml(Element e) {
        StringBuilder b = new StringBuilder();
        write(b, e);
        return b.toString();
    }

    private static void write(StringBuilder b, Element e) {
        b.append('<').append(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int k = 0; k < attrs.getLength(); k++) {
            Node a = attrs.item(k);
            b.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
        }
        NodeList kids = e.getChildNodes();
        if (kids.getLength() == 0) {
            b.append("/>");
            return;
        }
        b.append('>');
        for (int k = 0; k < kids.getLength(); k++) {
            Node n = kids.item(k);
            if (n instanceof Element) {
                write(b, (Element) n);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                b.append(escape(n.getNodeValue()));
            }
        }
        b.append("</").append(e.getTagName()).append('>');
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
