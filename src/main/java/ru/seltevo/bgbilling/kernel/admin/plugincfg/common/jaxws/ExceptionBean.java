/*
 * JAXB bean that binds an element named Exception in the plugincfg namespace to a single message
 * text.
 */
package ru.seltevo.bgbilling.kernel.admin.plugincfg.common.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "Exception", namespace = "http://common.plugincfg.admin.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception", namespace = "http://common.plugincfg.admin.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean
{
    /**
     * With FIELD access, XML binding reads and writes this field directly instead of going through
     * the getter and setter.
     */
    private String message;

    public String getMessage()
    {
        return this.message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
