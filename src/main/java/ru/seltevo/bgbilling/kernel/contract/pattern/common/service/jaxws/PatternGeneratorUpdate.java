/*
 * Request wrapper for patternGeneratorUpdate, carrying the BGGenerator to be saved.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;

/**
 * FIELD access binds the private field rather than the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternGeneratorUpdate", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "patternGeneratorUpdate", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternGeneratorUpdate {

    /**
     * The element is named generator, matching the service parameter name. A request without it
     * leaves the field null, and null is then what the service receives.
     */
    @XmlElement(name = "generator", namespace = "")
    private BGGenerator generator;

    /**
     * 
     * @return
     *     returns BGGenerator
     */
    public BGGenerator getGenerator() {
        return this.generator;
    }

    /**
     * 
     * @param generator
     *     the value for the generator property
     */
    public void setGenerator(BGGenerator generator) {
        this.generator = generator;
    }

}
