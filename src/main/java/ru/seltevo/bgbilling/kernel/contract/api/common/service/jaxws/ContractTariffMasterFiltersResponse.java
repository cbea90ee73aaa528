/*
 * Binds the contractTariffMasterFiltersResponse element to a list of KeyValue entries, each under
 * the child name return.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;

@XmlRootElement(
    name = "contractTariffMasterFiltersResponse",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "contractTariffMasterFiltersResponse",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
public class ContractTariffMasterFiltersResponse {

    /**
     * Each entry becomes its own return element, repeated without a wrapper. The underscore only
     * avoids the reserved word and does not reach the XML.
     */
    @XmlElement(
        name = "return",
        namespace = ""
    )
    private List<KeyValue> _return;

    /**
     * Hands back the bean's own list rather than a copy.
     */
    public List<KeyValue> getReturn() {
        return this._return;
    }

    public void setReturn(List<KeyValue> value) {
        this._return = value;
    }
}
