/*
 * Defines the empty userTableSetResponse element answering the void userTableSet operation; it has
 * no fields, so the reply carries no content beyond the root element.
 */
package ru.seltevo.bgbilling.kernel.table.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userTableSetResponse", namespace = "http://service.common.table.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userTableSetResponse", namespace = "http://service.common.table.kernel.bgbilling.seltevo.ru/")
public class UserTableSetResponse {


}
