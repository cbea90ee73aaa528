/*
 * Describes an installed module and reads extension declarations from module.xml resources on the
 * classpath under its client and server packages. Each extension map is built on first request and
 * then cached. The map is created before parsing, so a missing or failing file leaves an empty map
 * that later calls return without retrying. Every "/module/extension" element with a non-blank
 * "point" attribute is stored under that value, and a later element replaces an earlier one with
 * the same point. Loading the server file also overwrites name and version from the root element.
 * Server parse errors are printed and swallowed, while client parse errors are thrown to the
 * caller.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

public class BGInstalledModule extends IdTitle {
    private boolean enabled = true;
    private ComponentType type;
    private String name;
    private String version;
    //  пакет для клиентской части
    private String packageClient;
    //  пакет для серверной части
    private String packageServer;
    private String build;
    /**
     * Keyed by each extension's "point" attribute; null until the matching getter first runs.
     */
    private Map<String, Element> clientExtensionMap;
    private Map<String, Element> serverExtensionMap;

    /**
     * Признак того, что модуль включен.
     */
    @XmlAttribute
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @XmlAttribute
    public ComponentType getType() {
        return type;
    }

    public BGInstalledModule setType(ComponentType type) {
        this.type = type;
        return this;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public BGInstalledModule setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion( String version ) {
        this.version = version;
    }

    @XmlAttribute
    public String getPackageClient() {
        return packageClient;
    }

    public void setPackageClient(String packageClient) {
        this.packageClient = packageClient;
    }

    @XmlAttribute
    public String getPackageServer() {
        return packageServer;
    }

    public BGInstalledModule setPackageServer(String packageServer) {
        this.packageServer = packageServer;
        return this;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    /**
     * Requires serverExtensionMap to be non-null, which holds because it is only reached after
     * getServerExtensionMap creates the map. A missing name or version attribute yields an empty
     * string per DOM getAttribute.
     */
    private void setDocument(Document document)
            throws Exception {
        Element rootElement = document.getDocumentElement();
        this.name = rootElement.getAttribute("name");
        this.version = rootElement.getAttribute("version");

        for (Element ext : XMLUtils.selectElements(document.getDocumentElement(), "/module/extension")) {
            String point = ext.getAttribute("point");
            if (Utils.notBlankString(point)) {
                serverExtensionMap.put(point, ext);
            }
        }
    }

    /**
     * An empty result is cached too, so a module whose file is absent is not looked up again.
     */
    public Map<String, Element> getServerExtensionMap() {
        if (serverExtensionMap != null) {
            return serverExtensionMap;
        }
        // Created before loading because setDocument writes into this field.
        serverExtensionMap = new HashMap<>();
        doLoadServerModuleXml();
        return serverExtensionMap;
    }

    /**
     * If parsing throws, the empty map is already assigned, so the next call returns it instead of
     * retrying.
     */
    public Map<String, Element> getClientExtensionMap() throws Exception {
        if (clientExtensionMap != null) {
            return clientExtensionMap;
        }

        clientExtensionMap = new HashMap<>();
        InputStream moduleXml = getInputStream(packageClient);
        if (moduleXml != null) {
            Document document = XMLUtils.parseDocument(new InputSource(moduleXml));
            for (Element ext : XMLUtils.selectElements(document.getDocumentElement(), "/module/extension")) {
                String point = ext.getAttribute("point");
                // Null, empty and whitespace-only points are skipped.
                if( point != null && point.trim().length() > 0 ) {
                    clientExtensionMap.put(point, ext);
                }
            }
        }

        return clientExtensionMap;
    }

    private void doLoadServerModuleXml() {
        InputStream moduleXml = getInputStream(packageServer);
        if (moduleXml != null) {
            try {
                setDocument(XMLUtils.parseDocument(new InputSource(moduleXml)));
            } catch (Exception ex) {
                // Server-side failures are only printed, and the caller gets the map as it stands.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps "ru.example.mod" to the resource "/ru/example/mod/module.xml". Returns null when the
     * resource is absent, or when a null package name makes replace throw and the catch swallows
     * it.
     */
    private InputStream getInputStream(String packageName) {
        InputStream moduleXml = null;
        try {
            moduleXml = BGInstalledModule.class.getResourceAsStream("/" + packageName.replace('.', '/') + "/module.xml");
        } catch (Exception e) {
        }
        return moduleXml;
    }
}
