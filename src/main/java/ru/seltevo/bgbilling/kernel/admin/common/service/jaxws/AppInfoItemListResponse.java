/*
 * JAXB response wrapper for appInfoItemList, carrying the list of AppInfo items as repeated
 * "return" elements.
 */
package ru.seltevo.bgbilling.kernel.admin.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.apps.common.bean.AppInfo;

@XmlRootElement(name = "appInfoItemListResponse", namespace = "http://service.common.admin.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appInfoItemListResponse", namespace = "http://service.common.admin.kernel.bgbilling.seltevo.ru/")
public class AppInfoItemListResponse {

    /**
     * With FIELD access, each list entry is written as its own "return" element, and a null list
     * writes no elements.
     */
    @XmlElement(name = "return", namespace = "")
    private List<AppInfo.AppInfoItem> _return;

    public List<AppInfo.AppInfoItem> getReturn() {
        return _return;
    }

    public void setReturn(
        List<AppInfo.AppInfoItem> _return
    ){
        this._return = _return;
    }
}
