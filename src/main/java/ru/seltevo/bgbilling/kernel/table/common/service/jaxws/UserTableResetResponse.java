/*
 * Wraps the boolean outcome of userTableReset in the userTableResetResponse element under a child
 * named return.
 */
package ru.seltevo.bgbilling.kernel.table.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userTableResetResponse", namespace = "http://service.common.table.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userTableResetResponse", namespace = "http://service.common.table.kernel.bgbilling.seltevo.ru/")
public class UserTableResetResponse {

    /**
     * Named _return because return is reserved in Java; as a primitive it reads false when the
     * element is absent, so a missing value cannot be told apart from an explicit false.
     */
    @XmlElement(name = "return", namespace = "")
    private boolean _return;

    /**
     * 
     * @return
     *     returns boolean
     */
    public boolean isReturn() {
        return _return;
    }

    /**
     * 
     * @param value
     *     the value for the _return property
     */
    public void setReturn(boolean value) {
        _return = value;
    }

}
