/*
 * Request wrapper for the contractPatterns operation, carrying its single showHidden argument.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * FIELD access means JAXB reads and writes showHidden directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractPatterns", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "contractPatterns", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class ContractPatterns {

    /**
     * showHidden is a primitive boolean and defaults to false, so a request that omits the element
     * is read as false rather than null.
     */
    @XmlElement(name = "showHidden", namespace = "")
    private boolean showHidden;

    /**
     * 
     * @return
     *     returns boolean
     */
    public boolean isShowHidden() {
        return this.showHidden;
    }

    /**
     * 
     * @param showHidden
     *     the value for the showHidden property
     */
    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

}
