/*
 * JAXB bean that carries only an exception message, mapped to an element named Exception in the
 * service namespace so it can describe a fault's content.
 */
package ru.seltevo.bgbilling.kernel.integration.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception", namespace = "http://service.common.integration.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "Exception", namespace = "http://service.common.integration.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean
{
    /**
     * Bound directly as a field because of FIELD access, not through the getter and setter.
     */
    private String message;

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
