/*
 * Wraps the BGUserTable returned by userTableGet in the userTableGetResponse element, carried in a
 * single child named return.
 */
package ru.seltevo.bgbilling.kernel.table.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;

@XmlRootElement(name = "userTableGetResponse", namespace = "http://service.common.table.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userTableGetResponse", namespace = "http://service.common.table.kernel.bgbilling.seltevo.ru/")
public class UserTableGetResponse {

    /**
     * The field is _return because return is a Java keyword; it stays null when the response has
     * no return element, and field access means JAXB binds it directly rather than through
     * getReturn.
     */
    @XmlElement(name = "return", namespace = "")
    private BGUserTable _return;

    /**
     * 
     * @return
     *     returns BGUserTable
     */
    public BGUserTable getReturn() {
        return _return;
    }

    /**
     * 
     * @param value
     *     the value for the _return property
     */
    public void setReturn(BGUserTable value) {
        _return = value;
    }

}
