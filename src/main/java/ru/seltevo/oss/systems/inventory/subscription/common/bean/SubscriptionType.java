package ru.seltevo.oss.systems.inventory.subscription.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Tied;

/**
 * Тип подписки (опция тарифа): доступность по тарифам и группам договоров, зависимости и несовместимости.
 */
public class SubscriptionType
	extends IdTitle
	implements Tied
{
	private Set<Integer> tariffIdSet = new HashSet<>();
	private long contractGroups;
	private String comment;
	private String description;
	private Date dateFrom;
	private Date dateTo;
	private Set<Integer> depends = new HashSet<>();
	private Set<Integer> incompatible = new HashSet<>();
	private boolean hideForCustomer;
	private boolean hideActivationForCustomer;

	@XmlElement
	public Set<Integer> getTariffIdSet()
	{
		return tariffIdSet;
	}

	public void setTariffIdSet( Set<Integer> tariffIdSet )
	{
		this.tariffIdSet = tariffIdSet;
	}

	@XmlAttribute
	public long getContractGroups()
	{
		return contractGroups;
	}

	public void setContractGroups( long contractGroups )
	{
		this.contractGroups = contractGroups;
	}

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	@XmlAttribute
	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	@XmlAttribute
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	@XmlAttribute
	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	@XmlElement
	public Set<Integer> getDepends()
	{
		return depends;
	}

	public void setDepends( Set<Integer> depends )
	{
		this.depends = depends;
	}

	@XmlElement
	public Set<Integer> getIncompatible()
	{
		return incompatible;
	}

	public void setIncompatible( Set<Integer> incompatible )
	{
		this.incompatible = incompatible;
	}

	@XmlAttribute
	public boolean isHideForCustomer()
	{
		return hideForCustomer;
	}

	public void setHideForCustomer( boolean hideForCustomer )
	{
		this.hideForCustomer = hideForCustomer;
	}

	@XmlAttribute
	public boolean isHideActivationForCustomer()
	{
		return hideActivationForCustomer;
	}

	public void setHideActivationForCustomer( boolean hideActivationForCustomer )
	{
		this.hideActivationForCustomer = hideActivationForCustomer;
	}
}
