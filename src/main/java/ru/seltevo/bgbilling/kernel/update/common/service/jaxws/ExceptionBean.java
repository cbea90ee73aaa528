/*
 * Carries the message of an Exception fault for the update service's SOAP namespace; field access
 * makes JAXB bind the private field directly rather than the getter and setter.
 */
package ru.seltevo.bgbilling.kernel.update.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "Exception", namespace = "http://service.common.update.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception", namespace = "http://service.common.update.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean
{
    public String getMessage()
    {
        return this.message;
    }
    
    public void setMessage(String message)
    {
        this.message = message;
    }

    private String message;
}
