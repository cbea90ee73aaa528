/*
 * Response wrapper for patternGeneratorDelete, carrying the boolean result of deleting a
 * generator.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternGeneratorDeleteResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "patternGeneratorDeleteResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternGeneratorDeleteResponse {

    /**
     * The field is _return because return is a Java keyword. As a primitive, it reads as false
     * when a response lacks the element.
     */
    @XmlElement(name = "return", namespace = "")
    private boolean _return;

    /**
     * 
     * @return
     *     returns boolean
     */
    public boolean isReturn() {
        // The boolean getter is named isReturn, following the JavaBeans rule for primitive
        // booleans.
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(boolean _return) {
        this._return = _return;
    }

}
