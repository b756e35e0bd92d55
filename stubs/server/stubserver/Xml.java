/*
 * Part of the stand-in for the maker's chat server and HTTP APIs, which can't be had.
 * The stream's XML: an element tree and a small incremental reader that returns one top-level
 * stanza at a time as it arrives. It accepts ' or " quoted attributes, character references,
 * an XML declaration, comments and CDATA. Namespaces are kept as plain "xmlns" attributes.
 */
package stubserver;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds element trees, writes them back out as text, and reads a stream one top-level element at a
 * time, collecting attributes, text and child elements recursively. Unlike an XML 1.0 parser, it
 * checks no name characters, so any run of characters up to whitespace, '>', '/' or '=' is taken
 * as a name.
 */
final class Xml {

    private Xml() {
    }

    /** An element: name, attributes in document order, and children (Element or String). */
    static final class Element {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Object> kids = new ArrayList<>();

        Element(String name) {
            this.name = name;
        }

        String attr(String key) {
            return attrs.get(key);
        }

        Element set(String key, String value) {
            if (value == null) {
                attrs.remove(key);
            } else {
                attrs.put(key, value);
            }
            return this;
        }

        /** The namespace: the xmlns attribute. */
        String ns() {
            return attrs.get("xmlns");
        }

        Element child(String childName) {
            for (Object kid : kids) {
                if (kid instanceof Element && ((Element) kid).name.equals(childName)) {
                    return (Element) kid;
                }
            }
            return null;
        }

        Element firstChild() {
            for (Object kid : kids) {
                if (kid instanceof Element) {
                    return (Element) kid;
                }
            }
            return null;
        }

        /** The first child in the given namespace, or null. */
        Element childNs(String namespace) {
            for (Object kid : kids) {
                if (kid instanceof Element && namespace.equals(((Element) kid).ns())) {
                    return (Element) kid;
                }
            }
            return null;
        }

        String text() {
            StringBuilder sb = new StringBuilder();
            for (Object kid : kids) {
                if (kid instanceof String) {
                    sb.append(kid);
                }
            }
            return sb.toString();
        }

        /** The text of the named child, or null when there is no such child. */
        String childText(String childName) {
            Element c = child(childName);
            return c == null ? null : c.text();
        }

        String toXML() {
            StringBuilder sb = new StringBuilder();
            write(sb);
            return sb.toString();
        }

        private void write(StringBuilder sb) {
            sb.append('<').append(name);
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            }
            if (kids.isEmpty()) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            for (Object kid : kids) {
                if (kid instanceof Element) {
                    ((Element) kid).write(sb);
                } else {
                    sb.append(esc((String) kid));
                }
            }
            sb.append("</").append(name).append('>');
        }
    }

    /** Escapes text for element content and double-quoted attribute values. */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a stream rooted at "stream". next() returns the root's start tag (as an element named
     * "stream" without children), then each whole top-level stanza, then an element named
     * "/stream" for the closing tag, and null at the end of input.
     */
    static final class StreamReader {
        private final Reader in;
        private int pushed = -2;

        StreamReader(Reader in) {
            this.in = in;
        }

        Element next() throws IOException {
            for (;;) {
                int ch = read();
                if (ch < 0) {
                    return null;
                }
                if (ch != '<') {
                    continue; // keep-alive whitespace between stanzas
                }
                ch = read();
                if (ch == '?' || ch == '!') {
                    skipMarkup(ch);
                    continue;
                }
                if (ch == '/') {
                    String name = name(read());
                    expect(skipWs(read()), '>');
                    return new Element("/" + name);
                }
                Element el = new Element(name(ch));
                if (startTag(el) && !el.name.equals("stream")) {
                    content(el);
                }
                return el;
            }
        }

        /** Reads attributes up to '>' or '/>'; true when the element has content to read. */
        private boolean startTag(Element el) throws IOException {
            for (;;) {
                int ch = skipWs(read());
                if (ch == '>') {
                    return true;
                }
                if (ch == '/') {
                    expect(read(), '>');
                    return false;
                }
                String key = name(ch);
                expect(skipWs(read()), '=');
                int quote = skipWs(read());
                if (quote != '"' && quote != '\'') {
                    throw new IOException("bad attribute " + key);
                }
                StringBuilder value = new StringBuilder();
                for (ch = read(); ch != quote; ch = read()) {
                    if (ch < 0) {
                        throw new IOException("end of stream");
                    }
                    if (ch == '&') {
                        entity(value);
                    } else {
                        // A raw '<' inside an attribute value is kept as text, though XML 1.0
                        // forbids it there.
                        value.append((char) ch);
                    }
                }
                // A repeated attribute name replaces the earlier value, where XML 1.0 rejects the
                // element as not well-formed.
                el.attrs.put(key, value.toString());
            }
        }

        private void content(Element el) throws IOException {
            StringBuilder text = new StringBuilder();
            for (;;) {
                int ch = read();
                if (ch < 0) {
                    throw new IOException("end of stream");
                }
                if (ch == '&') {
                    entity(text);
                    continue;
                }
                if (ch != '<') {
                    text.append((char) ch);
                    continue;
                }
                ch = read();
                if (ch == '!' && peek() == '[') {
                    cdata(text);
                    continue;
                }
                if (text.length() > 0) {
                    el.kids.add(text.toString());
                    text.setLength(0);
                }
                if (ch == '?' || ch == '!') {
                    skipMarkup(ch);
                } else if (ch == '/') {
                    String name = name(read());
                    expect(skipWs(read()), '>');
                    if (!name.equals(el.name)) {
                        throw new IOException("</" + name + "> closes <" + el.name + ">");
                    }
                    return;
                } else {
                    Element kid = new Element(name(ch));
                    if (startTag(kid)) {
                        content(kid);
                    }
                    el.kids.add(kid);
                }
            }
        }

        private void cdata(StringBuilder text) throws IOException {
            for (int i = 0; i < 7; i++) {
                read(); // [CDATA[
            }
            int end = 0;
            while (end < 3) {
                int ch = read();
                if (ch < 0) {
                    throw new IOException("end of stream");
                }
                text.append((char) ch);
                end = ch == '>' && end == 2 ? 3 : ch == ']' ? Math.min(end + 1, 2) : 0;
            }
            text.setLength(text.length() - 3);
        }

        /** Skips a declaration, processing instruction or comment after its "<?" or "<!". */
        private void skipMarkup(int kind) throws IOException {
            boolean comment = kind == '!' && peek() == '-';
            int prev1 = 0, prev2 = 0;
            for (;;) {
                int ch = read();
                if (ch < 0) {
                    throw new IOException("end of stream");
                }
                if (ch == '>' && (!comment || (prev1 == '-' && prev2 == '-'))) {
                    return;
                }
                prev2 = prev1;
                prev1 = ch;
            }
        }

        private void entity(StringBuilder out) throws IOException {
            StringBuilder ref = new StringBuilder();
            int ch;
            while ((ch = read()) != ';') {
                if (ch < 0 || ref.length() > 10) {
                    throw new IOException("bad entity &" + ref);
                }
                ref.append((char) ch);
            }
            String r = ref.toString();
            switch (r) {
                case "lt": out.append('<'); break;
                case "gt": out.append('>'); break;
                case "amp": out.append('&'); break;
                case "quot": out.append('"'); break;
                case "apos": out.append('\''); break;
                default:
                    if (!r.startsWith("#")) {
                        throw new IOException("unknown entity &" + r + ";");
                    }
                    boolean hex = r.startsWith("#x") || r.startsWith("#X");
                    // Any number is accepted as a character reference, including 0 and other code
                    // points that XML 1.0 does not allow as characters.
                    out.appendCodePoint(Integer.parseInt(r.substring(hex ? 2 : 1), hex ? 16 : 10));
            }
        }

        private String name(int first) throws IOException {
            StringBuilder sb = new StringBuilder();
            int ch = first;
            while (ch >= 0 && !Character.isWhitespace(ch) && ch != '>' && ch != '/' && ch != '=') {
                sb.append((char) ch);
                ch = read();
            }
            if (sb.length() == 0) {
                throw new IOException("name expected");
            }
            pushed = ch;
            return sb.toString();
        }

        private int skipWs(int ch) throws IOException {
            while (ch >= 0 && Character.isWhitespace(ch)) {
                ch = read();
            }
            return ch;
        }

        private void expect(int ch, char wanted) throws IOException {
            if (ch != wanted) {
                throw new IOException("'" + wanted + "' expected");
            }
        }

        private int peek() throws IOException {
            if (pushed == -2) {
                pushed = in.read();
            }
            return pushed;
        }

        private int read() throws IOException {
            if (pushed != -2) {
                int ch = pushed;
                pushed = -2;
                return ch;
            }
            return in.read();
        }
    }
}
