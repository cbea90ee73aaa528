/*
 * Holds one historical value of a parameter: the value as a string, the user and the date of the
 * entry. Getters are marked for JAXB to write as XML attributes, and setters return this for
 * chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

/**
 * Описание значения параметра в его истории.
 *
 */
public class ParameterHistoryEntry
{
    private String value;
    private String user;
    private Date date;

    @XmlAttribute
    public String getValue()
    {
        return value;
    }

    /**
     * Returns this so value, user and date can be set in a single chained expression.
     */
    public ParameterHistoryEntry setValue( String value )
    {
        this.value = value;
        return this;
    }

    @XmlAttribute
    public String getUser()
    {
        return user;
    }

    public ParameterHistoryEntry setUser( String user )
    {
        this.user = user;
        return this;
    }

    @XmlAttribute
    public Date getDate()
    {
        return date;
    }

    public ParameterHistoryEntry setDate( Date date )
    {
        this.date = date;
        return this;
    }
}
