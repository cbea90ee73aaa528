/*
 * A JAXB holder for one message text, bound by field to the root element named Exception in the
 * label service namespace.
 */
package ru.seltevo.bgbilling.kernel.contract.label.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@SuppressWarnings("all")
@XmlRootElement(name = "Exception", namespace = "http://service.common.label.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception", namespace = "http://service.common.label.contract.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean {

    /**
     * The only mapped value; it is serialized from the field because of the FIELD access type.
     */
    private String message;

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String newMessage) {
        this.message = newMessage;
    }
}
