/*
 * Response wrapper for tariffVarValueSet; it has no fields because the operation returns void, so
 * the response body is an empty tariffVarValueSetResponse element.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "tariffVarValueSetResponse",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "tariffVarValueSetResponse",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
public class TariffVarValueSetResponse
{
}
