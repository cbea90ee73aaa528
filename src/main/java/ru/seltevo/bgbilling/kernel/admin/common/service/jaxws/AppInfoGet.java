/*
 * JAXB request wrapper for the appInfoGet operation, holding the single appId argument as a root
 * element in the service namespace.
 */
package ru.seltevo.bgbilling.kernel.admin.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "appInfoGet", namespace = "http://service.common.admin.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appInfoGet", namespace = "http://service.common.admin.kernel.bgbilling.seltevo.ru/")
public class AppInfoGet {

    /**
     * The element name and empty namespace must match the WebParam name "appId" declared on
     * AdminService.appInfoGet.
     */
    @XmlElement(name = "appId", namespace = "")
    private int appId;

    public int getAppId() {
        return appId;
    }

    public void setAppId(
        int appId
    ){
        this.appId = appId;
    }
}
