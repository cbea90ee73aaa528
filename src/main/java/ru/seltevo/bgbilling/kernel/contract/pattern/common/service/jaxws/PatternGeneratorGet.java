/*
 * Request wrapper for patternGeneratorGet, carrying the ID of the generator to fetch.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * FIELD access binds the field directly; the type and root names match the operation name
 * patternGeneratorGet in the service namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternGeneratorGet", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "patternGeneratorGet", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternGeneratorGet {

    /**
     * generatorId is a primitive int, so an omitted generatorId element leaves the value 0 instead
     * of null.
     */
    @XmlElement(name = "generatorId", namespace = "")
    private int generatorId;

    /**
     * 
     * @return
     *     returns int
     */
    public int getGeneratorId() {
        return this.generatorId;
    }

    /**
     * 
     * @param generatorId
     *     the value for the generatorId property
     */
    public void setGeneratorId(int generatorId) {
        this.generatorId = generatorId;
    }

}
