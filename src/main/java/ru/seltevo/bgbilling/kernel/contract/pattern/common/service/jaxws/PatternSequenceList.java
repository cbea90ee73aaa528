/*
 * JAXB request wrapper for patternSequenceList. The operation takes no arguments, so the element
 * has no content, and JAXB uses the public no-argument constructor to create it when
 * unmarshalling.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "patternSequenceList", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternSequenceList", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class PatternSequenceList {

    public PatternSequenceList() {
    }

}
