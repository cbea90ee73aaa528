/*
 * JAXB bean for the "Exception" fault element in the service namespace, carrying only a message;
 * FIELD access binds the private field directly rather than the getter and setter.
 */
package ru.seltevo.bgbilling.kernel.module.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "Exception", namespace = "http://service.common.module.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception", namespace = "http://service.common.module.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean
{
    private String message;

    /**
     * JAXB needs this no-argument constructor to build the bean during unmarshalling.
     */
    public ExceptionBean()
    {
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
