/*
 * Binds the getParametersSearchImplementationResponse element, whose content is a list of strings
 * under the child name return.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlRootElement(
    name = "getParametersSearchImplementationResponse",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getParametersSearchImplementationResponse",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
public class GetParametersSearchImplementationResponse {

    /**
     * Each string becomes a separate return element in list order. A null or an empty list yields
     * no return elements, so the receiver cannot tell the two apart.
     */
    @XmlElement(
        name = "return",
        namespace = ""
    )
    private List<String> _return;

    public List<String> getReturn() {
        return this._return;
    }

    public void setReturn(List<String> value) {
        this._return = value;
    }
}
