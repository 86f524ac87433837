/*
 * Parses an AIS registration XML once, in the constructor, and keeps the trimmed text of the first
 * aisurl and the first aistype element as immutable fields. Malformed XML fails the constructor
 * with one of its declared exceptions.
 */
package com.cz.cgm.clickboxserver.core;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** An AIS's registration: {@code <aisinfo><aisurl>…</aisurl><aistype>…</aistype></aisinfo>}. */
public class AisInfoWrapper {
    private final String aisUrl;
    private final String aisType;

    public AisInfoWrapper(String xml) throws ParserConfigurationException, IOException, SAXException {
        // The factory from ServerUtils parses without loading external DTDs or entities.
        final Document document = ServerUtils.newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // item(0) is null when the tag is missing, so the constructor then throws
        // NullPointerException; surrounding whitespace is trimmed from the text.
        this.aisUrl = document.getElementsByTagName("aisurl").item(0).getTextContent().trim();
        this.aisType = document.getElementsByTagName("aistype").item(0).getTextContent().trim();
    }

    public String getAisUrl() {
        return this.aisUrl;
    }

    public String getAisType() {
        return this.aisType;
    }
}
