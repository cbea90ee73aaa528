/*
 * JAXB bean carrying only a message. It is bound by field access to the root element and type
 * named Exception, and its namespace is the package of SchedulerService written in reverse.
 */
package ru.seltevo.bgbilling.kernel.task.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "Exception", namespace = "http://service.common.task.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception", namespace = "http://service.common.task.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean {

    private String message;
    
    /**
     * JAXB needs a no-argument constructor to create the bean when unmarshalling.
     */
    public ExceptionBean() {

    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
