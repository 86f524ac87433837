/*
 * Reads and edits the module's XML config files through DOM. read parses a file and checks for a
 * configuration root. getSection finds, or appends, a section directly under the root. write
 * strips blank text nodes and writes the tree with a two-space indent, creating folders first.
 * Every path comes from getServerPath: clickbox.config and each institution's <id>.config both sit
 * in data/clickbox. The edit methods read the whole file, change the DOM and rewrite the whole
 * file.
 */
package com.cz.cgm.clickboxserver.common.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Server path and the module's XML config files:
 * {@code <configuration><section><add key="…" value="…"/></section></configuration>}.
 */
public final class Config {
    private Config() {
    }

    /** System property cgmsrv.path, else the working directory; always absolute. */
    public static String getServerPath() {
        // cgmsrv.path may be relative. normalize removes . and .. segments, so srv/../x with
        // working directory W gives W/x.
        return Paths.get(System.getProperty("cgmsrv.path", System.getProperty("user.dir"))).toAbsolutePath().normalize().toString();
    }

    public static Path getClickboxConfigPath() {
        return Paths.get(getServerPath(), "data", "clickbox", "clickbox.config");
    }

    /** Value of a key in a section; "" when the file, the section or the key is missing. */
    public static String getConfigVariable(Path configPath, String section, String name) {
        try {
            final String value = getConfigVariablesByName(configPath, section).get(name);
            return Objects.isNull(value) ? "" : value;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Key -> value of a section (empty when none); IllegalArgumentException for a file that is not such XML. */
    public static Map<String, String> getConfigVariablesByName(Path configPath, String section) {
        final Map<String, String> variables = new LinkedHashMap<>();
        // The section is looked up without being created, so reading never changes the document.
        final Element sectionElement = getSection(read(configPath), section, false);
        if (Objects.nonNull(sectionElement)) {
            // getElementsByTagName also matches nested add elements. For a duplicate key the last
            // value wins, while the LinkedHashMap keeps the position of the first.
            final NodeList adds = sectionElement.getElementsByTagName("add");
            for (int i = 0; i < adds.getLength(); i++) {
                final Element add = (Element) adds.item(i);
                // A missing attribute reads as "", as DOM getAttribute defines.
                variables.put(add.getAttribute("key"), add.getAttribute("value"));
            }
        }
        return variables;
    }

    /**
     * Sets a key in a section, creating the section and the entry when absent. The file must
     * already exist and parse, or read throws IllegalArgumentException.
     */
    public static void modifyInstitutionConfigProperty(Path configPath, String section, String name, String value) {
        final Document document = read(configPath);
        final Element sectionElement = getSection(document, section, true);
        final NodeList adds = sectionElement.getElementsByTagName("add");
        for (int i = 0; i < adds.getLength(); i++) {
            final Element add = (Element) adds.item(i);
            // Only the first matching entry is changed; later duplicates keep their old value.
            if (add.getAttribute("key").equals(name)) {
                add.setAttribute("value", Objects.isNull(value) ? "" : value);
                write(document, configPath);
                return;
            }
        }
        // With no match, a new entry is appended at the end of the section.
        addVariable(sectionElement, name, value);
        write(document, configPath);
    }

    /** Adds the institution's entry (config path relative to the server path) to the [config] section. */
    public static void addInstitutionToClickboxConfigFile(String uid) {
        // A null or empty uid is ignored and the file is not touched.
        if (Objects.isNull(uid) || uid.isEmpty()) return;
        // An entry with a non-empty value is left as it is, whatever path it holds. If
        // clickbox.config is missing or invalid, this check passes and the next call throws
        // IllegalArgumentException.
        if (getConfigVariable(getClickboxConfigPath(), "config", uid).isEmpty()) {
            // The path is stored relative to the server path: uid ABC gives
            // data/clickbox/ABC.config.
            modifyInstitutionConfigProperty(getClickboxConfigPath(), "config", uid, "data/clickbox/" + uid + ".config");
        }
    }

    /**
     * Removes every entry with that key. The file is rewritten even when nothing matched, and a
     * missing config section gets created.
     */
    public static void removeInstitutionFromClickboxConfigFile(String uid) {
        final Document document = read(getClickboxConfigPath());
        final Element sectionElement = getSection(document, "config", true);
        final NodeList adds = sectionElement.getElementsByTagName("add");
        // The loop runs backwards because the NodeList is live. Removing item i shifts the later
        // items, so a forward loop would skip the entry after each removal.
        for (int i = adds.getLength() - 1; i >= 0; i--) {
            if (((Element) adds.item(i)).getAttribute("key").equals(uid)) sectionElement.removeChild(adds.item(i));
        }
        write(document, getClickboxConfigPath());
    }

    /** Writes data/clickbox/&lt;id&gt;.config (archive and error folders beside the outbox) and adds its [config] entry. */
    public static void createInstitutionDefaultConfigFile(String sapId, String cgmNumber, String id, String key, String email, String language, String test, String inbox, String outbox, String tarif) {
        // Starts from an empty configuration, so an existing <id>.config is fully replaced.
        final Document document = newDocument();
        final Element institution = getSection(document, "institution", true);
        addVariable(institution, "sapid", sapId);
        addVariable(institution, "cgmnumber", cgmNumber);
        addVariable(institution, "vxinstitutionuid", id);
        addVariable(institution, "institutionkey", key);
        addVariable(institution, "email", email);
        addVariable(institution, "language", language);
        addVariable(institution, "test", test);
        addVariable(institution, "tarif", tarif);
        final Element dir = getSection(document, "dir", true);
        final boolean hasOutbox = Objects.nonNull(outbox) && !outbox.isEmpty();
        addVariable(dir, "inbox", inbox);
        addVariable(dir, "outbox", outbox);
        // archive and error are siblings of the outbox: /box/out gives /box/archive and
        // /box/error. Without an outbox both stay "".
        addVariable(dir, "archive", hasOutbox ? Paths.get(outbox).resolveSibling("archive").toString() : "");
        addVariable(dir, "error", hasOutbox ? Paths.get(outbox).resolveSibling("error").toString() : "");
        write(document, getClickboxConfigPath().resolveSibling(id + ".config"));
        // Registration runs only after the write succeeds, because a failed write throws first.
        addInstitutionToClickboxConfigFile(id);
    }

    public static Path getBoxPath(Path institutionConfig, String box) {
        // box is a key of the dir section, such as inbox, outbox, archive or error.
        return Paths.get(getConfigVariable(institutionConfig, "dir", box));
    }

    /**
     * A new document holding only the configuration root. A parser setup failure becomes
     * IllegalStateException.
     */
    static Document newDocument() {
        try {
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(document.createElement("configuration"));
            return document;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only direct children of the root are searched, and the first element with a matching name
     * wins.
     */
    static Element getSection(Document document, String section, boolean create) {
        final NodeList children = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(section)) return (Element) child;
        }
        if (!create) return null;
        // When create is true, an empty section is appended at the end of the root.
        return (Element) document.getDocumentElement().appendChild(document.createElement(section));
    }

    /**
     * Always appends, so calling it twice for one key leaves two entries;
     * modifyInstitutionConfigProperty updates in place instead.
     */
    static void addVariable(Element section, String key, String value) {
        final Element add = section.getOwnerDocument().createElement("add");
        add.setAttribute("key", key);
        add.setAttribute("value", Objects.isNull(value) ? "" : value);
        section.appendChild(add);
    }

    /**
     * Parses the file and requires a configuration root. Every failure (missing file, parse error,
     * parser setup) leaves as IllegalArgumentException with the path; getConfigVariable relies on
     * this to return "".
     */
    private static Document read(Path configPath) {
        try {
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configPath.toFile());
            if (!document.getDocumentElement().getNodeName().equals("configuration")) {
                throw new IllegalArgumentException(configPath + " - chybí element configuration");
            }
            return document;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(configPath + " - neplatný config: " + e.getMessage(), e);
        }
    }

    /**
     * Drops whitespace-only text nodes recursively, so the indenting transformer writes fresh
     * indentation instead of adding to what was parsed. next is saved first because removeChild
     * clears the removed node's sibling link.
     */
    private static void removeWhitespace(Node node) {
        for (Node child = node.getFirstChild(); Objects.nonNull(child); ) {
            final Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) node.removeChild(child);
            else removeWhitespace(child);
            child = next;
        }
    }

    static void write(Document document, Path configPath) {
        try {
            // Missing parent folders are created first, so a new institution file can be written.
            Files.createDirectories(configPath.getParent());
            removeWhitespace(document.getDocumentElement());
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets a two-space indent width through the built-in transformer's vendor output key.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(configPath.toFile()));
        } catch (IOException | javax.xml.transform.TransformerException e) {
            // Write failures become IllegalStateException, unlike read's IllegalArgumentException,
            // so callers can tell a failed write from an unreadable file.
            throw new IllegalStateException(configPath + " - nelze zapsat config: " + e.getMessage(), e);
        }
    }
}
