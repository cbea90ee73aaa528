/*
 * Binds the empty getParametersSearchImplementation element. With no fields, it has no children
 * and the request carries nothing beyond its name.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getParametersSearchImplementation",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getParametersSearchImplementation",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
public class GetParametersSearchImplementation {

}
