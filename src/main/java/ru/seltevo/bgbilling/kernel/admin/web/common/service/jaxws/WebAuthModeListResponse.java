/*
 * JAXB response wrapper for webAuthModeList, carrying the returned list of strings.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@SuppressWarnings( "all" )
@XmlRootElement( name = "webAuthModeListResponse", namespace = "http://service.common.web.admin.kernel.bgbilling.seltevo.ru/" )
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "webAuthModeListResponse", namespace = "http://service.common.web.admin.kernel.bgbilling.seltevo.ru/" )
public class WebAuthModeListResponse
{
    /**
     * Each string is marshalled as an unqualified return element, and a null list yields no such
     * elements. The field is named _return because return is a Java keyword.
     */
    @XmlElement( name = "return", namespace = "" )
    private List<String> _return;

    public List<String> getReturn()
    {
        return _return;
    }

    public void setReturn( List<String> _return )
    {
        this._return = _return;
    }
}
