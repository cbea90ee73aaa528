/*
 * JAXB request wrapper for patternSequenceUpdate that carries the BGSequence to store as an
 * unqualified sequence element. The service accepts it only when its sequence type is CONTRACT.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;

@XmlRootElement(name = "patternSequenceUpdate", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternSequenceUpdate", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternSequenceUpdate {

    /**
     * The unqualified element name matches the operation's parameter name, sequence.
     */
    @XmlElement(name = "sequence", namespace = "")
    private BGSequence sequence;

    public BGSequence getSequence() {
        return sequence;
    }

    public void setSequence(BGSequence sequence) {
        this.sequence = sequence;
    }

}
