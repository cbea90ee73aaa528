/*
 * JAXB response wrapper for patternSequenceTitles that holds a list of IdTitle pairs. Each item
 * becomes a separate unqualified "return" element, and a null or empty list yields none.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

@XmlRootElement(name = "patternSequenceTitlesResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternSequenceTitlesResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternSequenceTitlesResponse {

    /**
     * The service fills this with one IdTitle per contract-type sequence, in the order the DAO
     * lists them.
     */
    @XmlElement(name = "return", namespace = "")
    private List<IdTitle> _return;

    public List<IdTitle> getReturn() {
        return _return;
    }

    public void setReturn(List<IdTitle> _return) {
        this._return = _return;
    }
}
