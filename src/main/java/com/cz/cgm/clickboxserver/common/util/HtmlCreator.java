package com.cz.cgm.clickboxserver.common.util;

import java.io.File;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.web.util.HtmlUtils;
import org.xml.sax.InputSource;

/** HTML mail bodies: a DASTA report through its XSL (resources xsl/), line breaks, the list of attachments. */
public class HtmlCreator {
    /** The report as HTML; "" when it cannot be transformed. */
    public String createHtmlBodyFromXsl(String path, boolean isDasta4) {
        try {
            final StringWriter writer = new StringWriter();
            // the report is read without the external DTD and entities that it may name
            final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            TransformerFactory.newInstance()
                    .newTransformer(new StreamSource(HtmlCreator.class.getResourceAsStream(isDasta4 ? "/xsl/dasta4.xsl" : "/xsl/dasta3.xsl")))
                    .transform(new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(new File(path).toURI().toString())), new StreamResult(writer));
            return writer.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    public static String addBr() {
        return "<br>";
    }

    public static String createHtmlListOfAttachments(List<String> names) {
        final StringBuilder html = new StringBuilder(addBr()).append("<p>Přílohy:</p><ul>");
        names.forEach(name -> html.append("<li>").append(HtmlUtils.htmlEscape(name)).append("</li>"));
        return html.append("</ul>").toString();
    }
}
