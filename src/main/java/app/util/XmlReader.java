/*
 * Parses an XML string into a DOM and reads typed values from named elements; readInt and
 * readBoolean go through readString, which takes the first match from getElement.
 */
package app.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Small DOM helpers: parse a string, find descendant elements and read their text. */
public final class XmlReader {
    private XmlReader() {
    }

    public static Document parse(String xml) throws Exception {
        // A new factory with its defaults is made on every call; malformed XML surfaces as the
        // thrown exception.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    /** The first descendant of e named name, or null. */
    public static Element getElement(String name, Element e) {
        // getElementsByTagName searches all descendants, not only children, so a nested element of
        // the same name can be the match.
        NodeList list = e.getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** Every descendant of e named name, in document order. */
    public static List<Element> getElements(String name, Element e) {
        NodeList list = e.getElementsByTagName(name);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    /** The text of the element named name, or null when there is none. */
    public static String readString(String name, Element e) {
        Element child = getElement(name, e);
        // getTextContent joins the text of all descendants of the element.
        return child == null ? null : child.getTextContent();
    }

    /** The element's text as a number, or 0 when there is none. */
    public static int readInt(String name, Element e) {
        String text = readString(name, e);
        // Surrounding whitespace is trimmed; empty or non-numeric text makes parseInt throw
        // NumberFormatException.
        return text == null ? 0 : Integer.parseInt(text.trim());
    }

    /** The element's text as a boolean, or false when there is none. */
    public static boolean readBoolean(String name, Element e) {
        String text = readString(name, e);
        // Boolean.parseBoolean accepts "true" in any letter case; every other text gives false.
        return text != null && Boolean.parseBoolean(text.trim());
    }
}
