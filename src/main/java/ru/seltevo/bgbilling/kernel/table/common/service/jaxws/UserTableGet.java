/*
 * Holds the request parameters of the userTableGet operation as a JAXB element: the client's
 * defaultUserTable, module and tableId values are unmarshalled into the three fields and read back
 * through the getters. The class has no logic beyond plain field access.
 */
package ru.seltevo.bgbilling.kernel.table.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The root element lives in the service namespace, while each child element uses an empty
 * namespace and so is written unqualified; propOrder fixes the child order to defaultUserTable,
 * module, tableId.
 */
@XmlRootElement(name = "userTableGet", namespace = "http://service.common.table.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userTableGet", namespace = "http://service.common.table.kernel.bgbilling.seltevo.ru/", propOrder = {
    "defaultUserTable",
    "module",
    "tableId"
})
public class UserTableGet {

    // A primitive boolean, so it reads false when the element is absent; module and tableId stay
    // null instead.
    @XmlElement(name = "defaultUserTable", namespace = "")
    private boolean defaultUserTable;
    @XmlElement(name = "module", namespace = "")
    private String module;
    @XmlElement(name = "tableId", namespace = "")
    private String tableId;

    /**
     * 
     * @return
     *     returns boolean
     */
    public boolean isDefaultUserTable() {
        return defaultUserTable;
    }

    /**
     * 
     * @param value
     *     the value for the defaultUserTable property
     */
    public void setDefaultUserTable(boolean value) {
        defaultUserTable = value;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getModule() {
        return module;
    }

    /**
     * 
     * @param value
     *     the value for the module property
     */
    public void setModule(String value) {
        module = value;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getTableId() {
        return tableId;
    }

    /**
     * 
     * @param value
     *     the value for the tableId property
     */
    public void setTableId(String value) {
        tableId = value;
    }

}
