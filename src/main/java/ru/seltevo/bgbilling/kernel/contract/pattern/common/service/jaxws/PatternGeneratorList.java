/*
 * Request wrapper for patternGeneratorList, which takes no arguments and so carries no fields.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The element names follow the operation name in the service namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternGeneratorList", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "patternGeneratorList", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternGeneratorList {

}
