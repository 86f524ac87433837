/*
 * Static helpers: a null-or-empty string test, and a DOM builder factory that HtmlCreator,
 * AisInfoWrapper and ClickboxFileService use to parse XML without loading an external DTD or
 * external entities.
 */
package com.cz.cgm.clickboxserver.core;

import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class ServerUtils {
    private ServerUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        // Whitespace is not trimmed, so a string holding only a space counts as non-empty.
        return Objects.isNull(value) || value.isEmpty();
    }

    /** A DOM factory that reads a document without the external DTD and entities that it may name. */
    public static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // setFeature throws ParserConfigurationException for a feature the parser does not
        // support, and callers receive that exception.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory;
    }
}
