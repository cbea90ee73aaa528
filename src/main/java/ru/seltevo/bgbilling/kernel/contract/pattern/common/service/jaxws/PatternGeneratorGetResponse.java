/*
 * Response wrapper for patternGeneratorGet, holding the BGGenerator the service returns for the
 * requested ID.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;

/**
 * FIELD access binds _return directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternGeneratorGetResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "patternGeneratorGetResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternGeneratorGetResponse {

    /**
     * return is a Java keyword, so the field is named _return and mapped back to an unqualified
     * return element. BGGenerator is also listed in the service's XmlSeeAlso, which keeps it in
     * the binding context.
     */
    @XmlElement(name = "return", namespace = "")
    private BGGenerator _return;

    /**
     * 
     * @return
     *     returns BGGenerator
     */
    public BGGenerator getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(BGGenerator _return) {
        this._return = _return;
    }

}
