/*
 * Pairs a contract id with a parameters string as the JAXB root element updateContractParameters.
 * The fields are bound directly and written in propOrder order: contractId, then parameters.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "updateContractParameters", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateContractParameters", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/", propOrder = {
    "contractId",
    "parameters"
})
public class UpdateContractParameters {

    // A primitive int, so it is never null. An element missing from the XML leaves it at 0, and it
    // is always written when marshalled.
    @XmlElement(name = "contractId", namespace = "")
    private int contractId;
    // The string is carried as-is; nothing here parses or checks its content.
    @XmlElement(name = "parameters", namespace = "")
    private String parameters;

    /**
     *
     * @return
     *     returns int
     */
    public int getContractId() {
        return this.contractId;
    }

    /**
     *
     * @param contractId
     *     the value for the contractId property
     */
    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    /**
     *
     * @return
     *     returns String
     */
    public String getParameters() {
        return this.parameters;
    }

    /**
     *
     * @param parameters
     *     the value for the parameters property
     */
    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

}
