/*
 * JAXB response wrapper for patternSequenceList that holds a list of BGSequence values. Under
 * field access, each list item is written as its own unqualified "return" element, so a null or
 * empty list produces no elements at all.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;

@XmlRootElement(name = "patternSequenceListResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternSequenceListResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternSequenceListResponse {

    /**
     * The underscore sidesteps the Java keyword. The XML element name comes from the annotation.
     */
    @XmlElement(name = "return", namespace = "")
    private List<BGSequence> _return;

    public List<BGSequence> getReturn() {
        return _return;
    }

    public void setReturn(List<BGSequence> _return) {
        this._return = _return;
    }
}
