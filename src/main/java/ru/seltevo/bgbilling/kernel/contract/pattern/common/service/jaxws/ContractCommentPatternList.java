/*
 * Request wrapper for the contractCommentPatternList operation of ContractPatternService, which
 * takes no arguments, so the element carries no content.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The type and root element names match the operation name in the service namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractCommentPatternList", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "contractCommentPatternList", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class ContractCommentPatternList {

}
