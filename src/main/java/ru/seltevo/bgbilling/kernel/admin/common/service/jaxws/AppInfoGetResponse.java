/*
 * JAXB response wrapper for appInfoGet, carrying the AppInfo result in an element named "return".
 */
package ru.seltevo.bgbilling.kernel.admin.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.admin.apps.common.bean.AppInfo;

@XmlRootElement(name = "appInfoGetResponse", namespace = "http://service.common.admin.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appInfoGetResponse", namespace = "http://service.common.admin.kernel.bgbilling.seltevo.ru/")
public class AppInfoGetResponse {

    /**
     * The field is named _return because return is a Java keyword; the XML element is still named
     * "return" with no namespace.
     */
    @XmlElement(name = "return", namespace = "")
    private AppInfo _return;

    public AppInfo getReturn() {
        return _return;
    }

    public void setReturn(
        AppInfo _return
    ){
        this._return = _return;
    }
}
