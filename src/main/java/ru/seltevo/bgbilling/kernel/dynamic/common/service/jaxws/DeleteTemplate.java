/*
 * JAXB wrapper for the deleteTemplate SOAP request. It carries only the template id that
 * DynamicCodeService.deleteTemplate receives, and field access binds the private field to an
 * unqualified "id" element.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(name = "deleteTemplate", namespace = "http://service.common.dynamic.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteTemplate", namespace = "http://service.common.dynamic.kernel.bgbilling.seltevo.ru/")
public class DeleteTemplate {

    /**
     * A primitive int, so if the request has no id element the field stays at 0.
     */
    @XmlElement(name = "id", namespace = "")
    private int id;

    /**
     * 
     * @return
     *     returns int
     */
    public int getId() {
        return this.id;
    }

    /**
     * 
     * @param id
     *     the value for the id property
     */
    public void setId(int id) {
        this.id = id;
    }

}
