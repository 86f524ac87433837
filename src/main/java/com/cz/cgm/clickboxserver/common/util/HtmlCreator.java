/*
 * Builds HTML fragments for mail bodies. It turns a DASTA XML file into HTML through a classpath
 * stylesheet chosen by DASTA version, and it produces a <br> followed by an escaped bullet list of
 * attachment names. ClickboxFileService concatenates the two into one mail text.
 */
package com.cz.cgm.clickboxserver.common.util;

import com.cz.cgm.clickboxserver.core.ServerUtils;

import java.io.File;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.web.util.HtmlUtils;

/** HTML mail bodies: a DASTA report through its XSL (resources xsl/), line breaks, the list of attachments. */
public class HtmlCreator {
    /** The report as HTML; "" when it cannot be transformed. */
    public String createHtmlBodyFromXsl(String path, boolean isDasta4) {
        try {
            final StringWriter writer = new StringWriter();
            final DocumentBuilderFactory factory = ServerUtils.newDocumentBuilderFactory();
            // The DOM is built namespace-aware, so element names keep their namespaces when the
            // stylesheet matches them.
            factory.setNamespaceAware(true);
            TransformerFactory.newInstance()
                    .newTransformer(new StreamSource(HtmlCreator.class.getResourceAsStream(isDasta4 ? "/xsl/dasta4.xsl" : "/xsl/dasta3.xsl")))
                    .transform(new DOMSource(factory.newDocumentBuilder().parse(new File(path))), new StreamResult(writer));
            // The transformed output is trimmed of surrounding whitespace before it goes into the
            // mail body.
            return writer.toString().trim();
        } catch (Exception e) {
            // Any parse, stylesheet or transform failure gives an empty body instead of an
            // exception, so a mail can still be sent without the report view.
            return "";
        }
    }

    public static String addBr() {
        return "<br>";
    }

    public static String createHtmlListOfAttachments(List<String> names) {
        final StringBuilder html = new StringBuilder(addBr()).append("<p>Přílohy:</p><ul>");
        // Each name is HTML-escaped, so a name such as a<b.xml appears as text, written as
        // a&lt;b.xml.
        names.forEach(name -> html.append("<li>").append(HtmlUtils.htmlEscape(name)).append("</li>"));
        return html.append("</ul>").toString();
    }
}
