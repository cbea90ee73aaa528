/*
 * Binds the contractTariffMasterDataGet element to one unqualified child, param, of type
 * ContractTariffMasterDataParam. ContractTariffMasterFilters has the identical shape, so only the
 * root element name tells the two apart.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;

@XmlRootElement(
    name = "contractTariffMasterDataGet",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "contractTariffMasterDataGet",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
public class ContractTariffMasterDataGet {

    /**
     * A null param is left out of the output entirely, and the getter returns the held object
     * itself.
     */
    @XmlElement(name = "param", namespace = "")
    private ContractTariffMasterDataParam param;

    public ContractTariffMasterDataParam getParam() {
        return this.param;
    }

    public void setParam(ContractTariffMasterDataParam value) {
        this.param = value;
    }
}
