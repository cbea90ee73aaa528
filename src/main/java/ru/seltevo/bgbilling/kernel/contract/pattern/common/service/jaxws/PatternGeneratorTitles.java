/*
 * Request wrapper for the no-argument patternGeneratorTitles operation, hence no fields.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Its XML names mirror the operation name, so the request element matches.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternGeneratorTitles", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "patternGeneratorTitles", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternGeneratorTitles {

}
