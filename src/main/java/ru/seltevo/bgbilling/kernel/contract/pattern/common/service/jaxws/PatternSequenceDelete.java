/*
 * Request wrapper for patternSequenceDelete, carrying the ID of the sequence to delete.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * FIELD access binds sequenceId directly; the unqualified element name matches the service
 * parameter name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternSequenceDelete", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "patternSequenceDelete", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternSequenceDelete {

    /**
     * sequenceId is a primitive int, so a request that omits it arrives as 0, not null, and that 0
     * is what the service receives.
     */
    @XmlElement(name = "sequenceId", namespace = "")
    private int sequenceId;

    /**
     * 
     * @return
     *     returns int
     */
    public int getSequenceId() {
        return this.sequenceId;
    }

    /**
     * 
     * @param sequenceId
     *     the value for the sequenceId property
     */
    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

}
