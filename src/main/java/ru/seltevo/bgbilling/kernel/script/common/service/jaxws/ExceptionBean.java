/*
 * With FIELD access JAXB reads and writes the private message field directly, so the getter and
 * setter serve only Java callers. The root element and the type share the service namespace.
 */
package ru.seltevo.bgbilling.kernel.script.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Exception message marshalled as an XML "Exception" element.
 */
@XmlRootElement(name = "Exception", namespace = "http://service.common.script.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception", namespace = "http://service.common.script.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean {
    /**
     * JAXB leaves a null message out of the marshalled element.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
