/*
 * Binds the userTableSet request element, carrying the defaultUserTable flag and the complete
 * BGUserTable to store; JAXB fills the two fields directly because of field access, and the
 * getters and setters just read and write them.
 */
package ru.seltevo.bgbilling.kernel.table.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;

/**
 * propOrder sends defaultUserTable before userTable; both children are unqualified, with an empty
 * namespace, under the namespaced root.
 */
@XmlRootElement(name = "userTableSet", namespace = "http://service.common.table.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userTableSet", namespace = "http://service.common.table.kernel.bgbilling.seltevo.ru/", propOrder = {
    "defaultUserTable",
    "userTable"
})
public class UserTableSet {

    @XmlElement(name = "defaultUserTable", namespace = "")
    private boolean defaultUserTable;
    // Left null when the request omits the userTable element.
    @XmlElement(name = "userTable", namespace = "")
    private BGUserTable userTable;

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
     *     returns BGUserTable
     */
    public BGUserTable getUserTable() {
        return userTable;
    }

    /**
     * 
     * @param value
     *     the value for the userTable property
     */
    public void setUserTable(BGUserTable value) {
        userTable = value;
    }

}
