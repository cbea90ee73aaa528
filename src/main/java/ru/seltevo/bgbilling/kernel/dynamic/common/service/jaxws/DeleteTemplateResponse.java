/*
 * Empty JAXB wrapper for the deleteTemplate response. deleteTemplate returns void, so the message
 * has no child elements and is identified only by its root name and namespace.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "deleteTemplateResponse", namespace = "http://service.common.dynamic.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteTemplateResponse", namespace = "http://service.common.dynamic.kernel.bgbilling.seltevo.ru/")
public class DeleteTemplateResponse {


}
