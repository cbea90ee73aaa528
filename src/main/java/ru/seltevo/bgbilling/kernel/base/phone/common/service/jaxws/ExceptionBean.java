/*
 * JAXB bean that maps a service fault to an XML element named Exception in the service namespace,
 * and it carries only a message string.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://service.common.phone.base.kernel.bgbilling.seltevo.ru/", name = "Exception")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception", namespace = "http://service.common.phone.base.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean {
    /**
     * Bound directly because the access type is FIELD, so the getter and setter take no part in
     * marshalling.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage( String message ) {
        this.message = message;
    }
}
