/*
 * Fault bean for the Exception declared by every ContractPatternService method; it carries just
 * the message.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The type name Exception is how the fault is named in the service namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "Exception", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean {

    /**
     * Although it has no XmlElement annotation, FIELD access still maps message to an element
     * named after the field.
     */
    private String message;

    /**
     * 
     * @return
     *     returns String
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * 
     * @param message
     *     the value for the message property
     */
    public void setMessage(String message) {
        this.message = message;
    }

}
