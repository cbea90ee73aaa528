/*
 * Response wrapper for patternDataGet, holding the single PatternData object the service returns.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;

/**
 * FIELD access binds the field rather than the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternDataGetResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "patternDataGetResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternDataGetResponse {

    /**
     * return is reserved in Java, so the field is _return, and this annotation maps it to the
     * unqualified return element. A null value writes no element.
     */
    @XmlElement(name = "return", namespace = "")
    private PatternData _return;

    /**
     * 
     * @return
     *     returns PatternData
     */
    public PatternData getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(PatternData _return) {
        this._return = _return;
    }

}
