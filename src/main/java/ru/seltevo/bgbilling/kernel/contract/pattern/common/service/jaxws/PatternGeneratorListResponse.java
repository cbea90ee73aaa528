/*
 * Response wrapper for patternGeneratorList, holding the list of BGGenerator objects the service
 * returns.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;

/**
 * FIELD access binds the list field, not the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternGeneratorListResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "patternGeneratorListResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternGeneratorListResponse {

    /**
     * Each generator becomes one return element with no enclosing wrapper. A null list and an
     * empty list both yield none, so the receiver cannot distinguish them. The name _return avoids
     * the Java keyword.
     */
    @XmlElement(name = "return", namespace = "")
    private List<BGGenerator> _return;

    /**
     * 
     * @return
     *     returns List<BGGenerator>
     */
    public List<BGGenerator> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(List<BGGenerator> _return) {
        this._return = _return;
    }

}
