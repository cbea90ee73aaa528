/*
 * Declares the JAXB root element updateContractParametersResponse with no properties, so it
 * marshals to an empty element and carries no result back.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "updateContractParametersResponse", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateContractParametersResponse", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
public class UpdateContractParametersResponse {


}
