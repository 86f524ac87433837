package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.common.config.Config;

import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The server's core config &lt;server&gt;/cgmsrv.config (appSettings form). */
public final class ServerCoreConfig {
    private ServerCoreConfig() {
    }

    /** Value of the element of that tag with that key; "" when missing, never null. */
    public static String GetCoreConfigVariable(String tag, String key) {
        try {
            final NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(Paths.get(Config.getServerPath(), "cgmsrv.config").toFile()).getElementsByTagName(tag);
            for (int i = 0; i < elements.getLength(); i++) {
                final Element element = (Element) elements.item(i);
                if (element.getAttribute("key").equals(key)) return element.getAttribute("value");
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
