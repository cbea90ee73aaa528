/*
 * Data bean for an object attached to a contract, adding to the id, title, entity spec and
 * attributes of AbstractEntity a contract id, a period given by dateFrom and dateTo, a position, a
 * status and a type id. Every getter declared here carries @XmlAttribute, so JAXB writes these
 * values as XML attributes of the element. Instances are made either through the no-argument
 * constructor and setters or through Builder, which fills one fresh object and gives it up on
 * build.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;
import java.util.Map;

import ru.seltevo.oss.kernel.entity.common.bean.AbstractEntity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Представляет id и параметры объекта договора.
 *
 */
public class ContractObject
    extends AbstractEntity
{
    /** id договора */
    private int contractId;
    /** объект выбран с этой даты */
    private Date dateFrom;
    /** объект выбран до этой даты */
    private Date dateTo;
    /** позиция объекта */
    private int position;
    /** статус объекта */
    private int status = -1;
    /**
     * Stays 0 until set, while status starts at -1.
     */
    private int typeId;

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    @XmlAttribute
    public int getPosition()
    {
        return position;
    }

    @XmlAttribute
    public int getStatus()
    {
        return status;
    }

    @XmlAttribute
    public int getTypeId()
    {
        return typeId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public void setPosition( int position )
    {
        this.position = position;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    /**
     * Each call returns a new Builder holding its own new ContractObject.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Writes fields of the held instance directly; the entity spec id and attributes go through
     * the inherited setters instead.
     */
    public static class Builder
    {
        private ContractObject contractObject;

        private Builder()
        {
            contractObject = new ContractObject();
        }

        public Builder setId( int id )
        {
            // Id and title are the inherited fields, assigned directly rather than through
            // setters.
            contractObject.id = id;
            return this;
        }

        public Builder setContractId( int contractId )
        {
            contractObject.contractId = contractId;
            return this;
        }

        public Builder setTitle( String title )
        {
            contractObject.title = title;
            return this;
        }

        public Builder setDateFrom( Date dateFrom )
        {
            contractObject.dateFrom = dateFrom;
            return this;
        }

        public Builder setDateTo( Date dateTo )
        {
            contractObject.dateTo = dateTo;
            return this;
        }

        public Builder setPosition( int position )
        {
            contractObject.position = position;
            return this;
        }

        public Builder setStatus( int status )
        {
            contractObject.status = status;
            return this;
        }

        public Builder setTypeId( int typeId )
        {
            contractObject.typeId = typeId;
            return this;
        }

        public Builder setEntitySpecId( int entitySpecId )
        {
            contractObject.setEntitySpecId( entitySpecId );
            return this;
        }

        public Builder setEntityAttributes( Map<Integer, EntityAttr> entityAttributes )
        {
            contractObject.setEntityAttributes(entityAttributes);
            return this;
        }

        /**
         * The finally block clears the reference after the return value is taken, so a second
         * build returns null and any setter called after build throws NullPointerException.
         */
        public ContractObject build() {
            try {
                return contractObject;
            } finally {
                contractObject = null;
            }
        }
    }
}
