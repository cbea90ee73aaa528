/*
 * JAXB request wrapper for patternSequenceGet, holding the id of the sequence to fetch as an
 * unqualified sequenceId element. Because the field is a primitive int, it stays 0 when the
 * element is absent from the XML.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "patternSequenceGet", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternSequenceGet", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternSequenceGet {

    @XmlElement(name = "sequenceId", namespace = "")
    private int sequenceId;

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }
}
