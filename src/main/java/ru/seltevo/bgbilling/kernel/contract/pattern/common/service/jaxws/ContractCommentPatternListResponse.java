/*
 * Response wrapper for contractCommentPatternList: it carries the List<KeyValue> that the service
 * method returns, as repeated return elements.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;

/**
 * FIELD access makes JAXB bind the private field directly, so the getter and setter play no part
 * in the XML mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractCommentPatternListResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "contractCommentPatternListResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class ContractCommentPatternListResponse {

    /**
     * return is a Java keyword, so the field is named _return, and this annotation restores the
     * element name, left unqualified by the empty namespace.
     */
    @XmlElement(name = "return", namespace = "")
    private List<KeyValue> _return;

    /**
     * 
     * @return
     *     returns List<KeyValue>
     */
    public List<KeyValue> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(List<KeyValue> _return) {
        this._return = _return;
    }

}
