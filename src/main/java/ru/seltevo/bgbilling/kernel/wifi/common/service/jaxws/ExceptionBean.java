/*
 * JAXB binding of the "Exception" element in the service namespace to a single message field,
 * accessed through the field rather than the getter.
 */
package ru.seltevo.bgbilling.kernel.wifi.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name="Exception", namespace="http://service.common.wifi.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="Exception", namespace="http://service.common.wifi.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
