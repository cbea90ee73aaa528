/*
 * Filter for a transaction search, serialised by JAXB with scalar fields as attributes and period,
 * sort and page as elements. Except for contractId, every field is an object type, so null can
 * stand for a filter that was not set; contractId is an int and defaults to 0. The nested Builder
 * fills one instance through the plain setters and hands back that same instance.
 */
package ru.seltevo.bgbilling.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import ru.seltevo.common.model.ContractIdable;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * Параметры для поиска транзакций.
 */
public class SearchParam implements ContractIdable
{
    /**
     * Defaults to 0 when never set.
     */
    private int contractId;
    private String contractTitle;
    private String status;
    private String type;
    /**
     * Boolean rather than boolean, so null can be told apart from false.
     */
    private Boolean autopayment;
    private PeriodWithTime period;
    /**
     * Field names used for sorting; the array is stored as given, without a copy.
     */
    private String[] sort;
    /**
     * Paging for the search, marked as a JAXB element.
     */
    private Page page;

    @Override
    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    @XmlAttribute
    public String getContractTitle()
    {
        return contractTitle;
    }

    @XmlAttribute
    public String getStatus()
    {
        return status;
    }

    @XmlAttribute
    public String getType()
    {
        return type;
    }

    @XmlAttribute
    public Boolean getAutopayment()
    {
        return autopayment;
    }

    @XmlElement
    public PeriodWithTime getPeriod()
    {
        return period;
    }

    @XmlElement
    public String[] getSort()
    {
        return sort;
    }

    @XmlElement
    public Page getPage()
    {
        return page;
    }

    public void setContractId( int contractId)
    {
        this.contractId = contractId;
    }

    public void setContractTitle( String contractTitle)
    {
        this.contractTitle = contractTitle;
    }

    public void setStatus( String status)
    {
        this.status = status;
    }

    public void setType( String type)
    {
        this.type = type;
    }

    public void setAutopayment( Boolean autopayment)
    {
        this.autopayment = autopayment;
    }

    public void setPeriod( PeriodWithTime period)
    {
        this.period = period;
    }

    public void setSort( String[] sort)
    {
        this.sort = sort;
    }

    public void setPage( Page page)
    {
        this.page = page;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Fluent builder that fills a single SearchParam created in its constructor, with each method
     * returning the builder.
     */
    public static class Builder
    {
        private SearchParam searchParam;

        /**
         * Private, so builders are created only through SearchParam.builder().
         */
        private Builder()
        {
            this.searchParam = new SearchParam();
        }

        /** Идентификатор лицевого счета */
        public Builder setContractId( int contractId)
        {
            searchParam.setContractId( contractId);
            return this;
        }

        /** Заголовок лицевого счета */
        public Builder setContractTitle( String contractTitle)
        {
            searchParam.setContractTitle( contractTitle);
            return this;
        }

        /** Статус транзакции */
        public Builder setStatus( String status)
        {
            searchParam.setStatus( status);
            return this;
        }

        /** Признак автоматического платежа */
        public Builder setAutopayment( Boolean autopayment)
        {
            searchParam.setAutopayment( autopayment);
            return this;
        }

        /** Тип транзакции */
        public Builder setType( String type)
        {
            searchParam.setType( type);
            return this;
        }

        /** Интервал транзакции */
        public Builder setPeriod( PeriodWithTime period)
        {
            searchParam.setPeriod( period);
            return this;
        }

        /** Пейджинг - начало, сколько записей */
        public Builder setPage( Page page)
        {
            searchParam.setPage( page);
            return this;
        }

        /** Массив полей для сортировки */
        public Builder setSort( String[] sort)
        {
            searchParam.setSort( sort);
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so setter calls after build still change
         * the returned object, and calling build again returns the same reference.
         */
        public SearchParam build()
        {
            return searchParam;
        }
    }
}
