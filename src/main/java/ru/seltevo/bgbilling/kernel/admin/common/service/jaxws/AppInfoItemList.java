/*
 * Empty JAXB request wrapper for appInfoItemList, which takes no arguments, so the root element
 * has no children.
 */
package ru.seltevo.bgbilling.kernel.admin.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "appInfoItemList", namespace = "http://service.common.admin.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appInfoItemList", namespace = "http://service.common.admin.kernel.bgbilling.seltevo.ru/")
public class AppInfoItemList {

}
