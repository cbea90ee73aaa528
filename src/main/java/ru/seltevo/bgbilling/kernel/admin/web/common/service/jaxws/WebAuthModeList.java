/*
 * JAXB request wrapper for the webAuthModeList operation. It has no fields because the operation
 * takes no parameters, so the request element is empty.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement( name = "webAuthModeList", namespace = "http://service.common.web.admin.kernel.bgbilling.seltevo.ru/" )
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "webAuthModeList", namespace = "http://service.common.web.admin.kernel.bgbilling.seltevo.ru/" )
public class WebAuthModeList
{
}
