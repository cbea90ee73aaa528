/*
 * JAXB response wrapper for patternSequenceGet that holds one BGSequence as the unqualified
 * "return" element. JAXB marshals the field directly and maps the BGSequence through that type's
 * own bindings.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;

@XmlRootElement(name = "patternSequenceGetResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternSequenceGetResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternSequenceGetResponse {

    /**
     * Named _return because return is reserved in Java. The field stays null until setReturn is
     * called.
     */
    @XmlElement(name = "return", namespace = "")
    private BGSequence _return;

    public BGSequence getReturn() {
        return _return;
    }

    public void setReturn(BGSequence _return) {
        this._return = _return;
    }
}
