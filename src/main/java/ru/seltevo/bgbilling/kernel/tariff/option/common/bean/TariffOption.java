/*
 * Describes a tariff option as JAXB-mapped data: the tariffs it belongs to, its validity dates,
 * the modes it can be activated in, the option ids it depends on or conflicts with, the contract
 * labels it applies to or is hidden for, enabled and web-hidden flags, and free-text comment,
 * description and config. Instances are filled either through the public setters or through the
 * nested Builder. The Builder delegates to those same setters for every field except id and title,
 * which it writes directly. Collections are stored by reference on both paths, so if a caller
 * later changes a set it passed in, the option changes too.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Tied;

@XmlSeeAlso(value = IdTitle.class)
public class TariffOption
    extends IdTitle
    implements Tied
{
    /**
     * tariffIdSet and activateModeList start as empty collections, while contractLabels, depends,
     * incompatible and hideForContractLabels start as null, so readers must null-check those four
     * unless they were set.
     */
    private Set<Integer> tariffIdSet = new HashSet<>();
    private Set<Integer> contractLabels;
    private Set<Integer> depends;
    private Set<Integer> incompatible;
    private Date dateFrom;
    private Date dateTo;
    private List<TariffOptionActivateMode> activateModeList = new ArrayList<>();
    private boolean enable;
    private boolean hideForWeb;
    private String comment;
    private String description;
    private String config;

    private Set<Integer> hideForContractLabels;
    private int hideForContractGroupsMode;

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    /**
     * Unlike getComment, the description and config getters carry no XmlAttribute annotation, so
     * they are not declared as attributes.
     */
    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig( String config )
    {
        this.config = config;
    }

    @XmlList
    @XmlElement
    public Set<Integer> getTariffIdSet()
    {
        // With XmlList the whole set goes into one element as whitespace-separated values: ids 3
        // and 7 become a single element with text "3 7", in the set's iteration order rather than
        // insertion order.
        return tariffIdSet;
    }

    public void setTariffIdSet( Set<Integer> tariffIdSet )
    {
        this.tariffIdSet = tariffIdSet;
    }

    @XmlElementWrapper( name = "modeList" )
    @XmlElements(@XmlElement( name = "item" ))
    public List<TariffOptionActivateMode> getActivateModeList()
    {
        // Serialized inside a modeList wrapper element, with one item child per
        // TariffOptionActivateMode, in list order.
        return activateModeList;
    }

    /**
     * Unlike the other setters, this one returns this so it can be chained; the builder ignores
     * that return value.
     */
    public TariffOption setActivateModeList( List<TariffOptionActivateMode> activateModeList )
    {
        this.activateModeList = activateModeList;
        return this;
    }

    /**
     * Дата начала действия опции для тарифа.
     */
    @XmlAttribute
    public Date getDateFrom()
    {
        // These dates carry no XmlJavaTypeAdapter, so JAXB's default Date mapping applies, unlike
        // the adapted timestamps in ContractTariffOption.
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    /**
     * Дата окончания действия опции для тарифа.
     */
    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    /**
     * Идентификаторы опций, от которых зависит опция.
     */
    @Override
    @XmlList
    @XmlElement
    public Set<Integer> getDepends()
    {
        // Marked @Override, so the name and type are fixed by a supertype; returns null until
        // setDepends is called, and getIncompatible behaves the same way.
        return depends;
    }

    public void setDepends( Set<Integer> depends )
    {
        this.depends = depends;
    }

    @Override
    @XmlList
    @XmlElement
    public Set<Integer> getIncompatible()
    {
        return incompatible;
    }

    public void setIncompatible( Set<Integer> incompatible )
    {
        this.incompatible = incompatible;
    }

    /**
     * Идентификаторы меток договоров, для которых действует опция.
     */
    @XmlAttribute
    public Set<Integer> getContractLabels()
    {
        // An XmlAttribute on a Set makes JAXB write the labels as one whitespace-separated list
        // attribute; hideForContractLabels is written the same way.
        return contractLabels;
    }

    public void setContractLabels( Set<Integer> contractLabels )
    {
        this.contractLabels = contractLabels;
    }

    /**
     * Активная ли.
     */
    @XmlAttribute
    public boolean isEnable()
    {
        return enable;
    }

    public void setEnable( boolean enable )
    {
        this.enable = enable;
    }

    /**
     * Скрыта для web.
     */
    @XmlAttribute
    public boolean isHideForWeb()
    {
        return hideForWeb;
    }

    public void setHideForWeb( boolean hideForWeb )
    {
        this.hideForWeb = hideForWeb;
    }

    /**
     * Идентификаторы меток договоров, для которых скрыта опция
     */
    @XmlAttribute
    public Set<Integer> getHideForContractLabels()
    {
        return hideForContractLabels;
    }

    public void setHideForContractLabels( Set<Integer> hideForContractLabels )
    {
        this.hideForContractLabels = hideForContractLabels;
    }

    @XmlAttribute
    public int getHideForContractGroupsMode()
    {
        return hideForContractGroupsMode;
    }

    public void setHideForContractGroupsMode( int hideForContractGroupsMode )
    {
        this.hideForContractGroupsMode = hideForContractGroupsMode;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * Holds the one instance being filled; it becomes null once build() has run.
         */
        private TariffOption tariffOption;

        private Builder()
        {
            this.tariffOption = new TariffOption();
        }

        /**
         * id and title are written straight into the inherited fields because this class declares
         * no setters for them.
         */
        public Builder setId( int id )
        {
            tariffOption.id = id;
            return this;
        }

        public Builder setTitle( String title )
        {
            tariffOption.title = title;
            return this;
        }

        /**
         * Passing null here replaces the empty default set with null, so later readers of
         * getTariffIdSet must handle null; setActivateModeList behaves the same way for the mode
         * list.
         */
        public Builder setTariffIdSet( Set<Integer> tariffIdSet )
        {
            tariffOption.setTariffIdSet( tariffIdSet );
            return this;
        }

        public Builder setContractLabels( Set<Integer> contractLabels )
        {
            tariffOption.setContractLabels( contractLabels );
            return this;
        }

        public Builder setActivateModeList( List<TariffOptionActivateMode> activateModeList )
        {
            tariffOption.setActivateModeList( activateModeList );
            return this;
        }

        public Builder setDepends( Set<Integer> depends )
        {
            tariffOption.setDepends( depends );
            return this;
        }

        public Builder setIncompatible( Set<Integer> incompatible )
        {
            tariffOption.setIncompatible( incompatible );
            return this;
        }

        /**
         * The builder has no enable setter, so a built option keeps enable false until setEnable
         * is called on it.
         */
        public Builder setHideForWeb( boolean hideForWeb )
        {
            tariffOption.setHideForWeb( hideForWeb );
            return this;
        }

        public Builder setHideForContractGroupsMode( int hideForContractGroupsMode )
        {
            tariffOption.setHideForContractGroupsMode( hideForContractGroupsMode );
            return this;
        }

        public Builder setHideForContractLabels( Set<Integer> hideForContractLabels )
        {
            tariffOption.setHideForContractLabels( hideForContractLabels );
            return this;
        }

        public Builder setDateFrom( Date dateFrom )
        {
            tariffOption.setDateFrom( dateFrom );
            return this;
        }

        public Builder setDateTo( Date dateTo )
        {
            tariffOption.setDateTo( dateTo );
            return this;
        }

        public Builder setComment( String comment )
        {
            tariffOption.setComment( comment );
            return this;
        }

        public Builder setDescription( String description )
        {
            tariffOption.setDescription( description );
            return this;
        }

        public Builder setConfig( String config )
        {
            tariffOption.setConfig( config );
            return this;
        }

        /**
         * Returns the pending instance and clears the field in finally, so the caller still
         * receives the object, but a second build() returns null and any further setter throws
         * NullPointerException.
         */
        public TariffOption build()
        {
            try
            {
                return tariffOption;
            }
            finally
            {
                tariffOption = null;
            }
        }
    }
}
