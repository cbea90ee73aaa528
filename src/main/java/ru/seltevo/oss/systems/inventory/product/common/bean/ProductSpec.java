package ru.seltevo.oss.systems.inventory.product.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.Tied;
import ru.seltevo.common.model.TreeNode;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductSpecModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;

/**
 * Спецификация (описание) продукта; спецификации образуют дерево по parentId.
 */
@DirectoryItem( serviceClass = ProductService.class, eventClass = ProductSpecModifiedEvent.class )
public class ProductSpec
	extends Entity
	implements Node<ProductSpec>, TreeNode<ProductSpec>, Tied
{
	private int moduleId;
	private int parentId;
	private boolean periodic;
	private String identifier;
	private Set<Integer> tariffIds = new HashSet<>();
	private Set<Integer> contractLabels = new HashSet<>();
	private String comment;
	private String description;
	private Date dateFrom;
	private Date dateTo;
	private Set<Integer> depends = new HashSet<>();
	private Set<Integer> incompatible = new HashSet<>();
	private boolean hideForCustomer;
	private Set<Integer> hideForContractLabels = new HashSet<>();
	private int hideForContractGroupsMode;
	private boolean activationByCustomer;
	private boolean deactivationByCustomer;
	private boolean notRealtime;
	private int priority;
	private int sort;
	private String data = "{}";
	private List<ProductSpecActivationMode> activationModeList;
	private List<ProductSpec> children;

	@XmlAttribute
	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	@XmlAttribute
	public int getParentId()
	{
		return parentId;
	}

	public void setParentId( int parentId )
	{
		this.parentId = parentId;
	}

	@XmlAttribute
	public boolean isPeriodic()
	{
		return periodic;
	}

	public void setPeriodic( boolean periodic )
	{
		this.periodic = periodic;
	}

	@XmlAttribute
	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier( String identifier )
	{
		this.identifier = identifier;
	}

	@XmlElement
	public Set<Integer> getTariffIds()
	{
		return tariffIds;
	}

	public void setTariffIds( Set<Integer> tariffIds )
	{
		this.tariffIds = tariffIds;
	}

	@XmlElement
	public Set<Integer> getContractLabels()
	{
		return contractLabels;
	}

	public void setContractLabels( Set<Integer> contractLabels )
	{
		this.contractLabels = contractLabels;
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

	@XmlElement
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

	@XmlAttribute
	public boolean isActivationByCustomer()
	{
		return activationByCustomer;
	}

	public void setActivationByCustomer( boolean activationByCustomer )
	{
		this.activationByCustomer = activationByCustomer;
	}

	@XmlAttribute
	public boolean isDeactivationByCustomer()
	{
		return deactivationByCustomer;
	}

	public void setDeactivationByCustomer( boolean deactivationByCustomer )
	{
		this.deactivationByCustomer = deactivationByCustomer;
	}

	@XmlAttribute
	public boolean isNotRealtime()
	{
		return notRealtime;
	}

	public void setNotRealtime( boolean notRealtime )
	{
		this.notRealtime = notRealtime;
	}

	@XmlAttribute
	public int getPriority()
	{
		return priority;
	}

	public void setPriority( int priority )
	{
		this.priority = priority;
	}

	@XmlAttribute
	public int getSort()
	{
		return sort;
	}

	public void setSort( int sort )
	{
		this.sort = sort;
	}

	@XmlAttribute
	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}

	@XmlElement
	public List<ProductSpecActivationMode> getActivationModeList()
	{
		return activationModeList;
	}

	public void setActivationModeList( List<ProductSpecActivationMode> activationModeList )
	{
		this.activationModeList = activationModeList;
	}

	@XmlElement
	public List<ProductSpec> getChildren()
	{
		return children;
	}

	public void setChildren( List<ProductSpec> children )
	{
		this.children = children;
	}

	/**
	 * Режим продукта из данных спецификации (1 - продукт оформляется услугой модуля абонплат).
	 */
	public int getModeId()
	{
		return ru.seltevo.common.Utils.isBlankString( data ) ? 0 : new JSONObject( data ).optInt( "modeId", 0 );
	}

	/**
	 * Услуга модуля абонплат из данных спецификации, -1 - не указана.
	 */
	public int getNPayServiceId()
	{
		return ru.seltevo.common.Utils.isBlankString( data ) ? -1 : new JSONObject( data ).optInt( "npayServiceId", -1 );
	}

	public static Builder builder()
	{
		return new Builder( new ProductSpec() );
	}

	/**
	 * Построитель, изменяющий переданный объект.
	 */
	public static Builder builder( ProductSpec value )
	{
		return new Builder( value );
	}

	public static class Builder
	{
		private final ProductSpec result;

		private Builder( ProductSpec result )
		{
			this.result = result;
		}

		public Builder setModuleId( int value )
		{
			result.setModuleId( value );
			return this;
		}

		public Builder setParentId( int value )
		{
			result.setParentId( value );
			return this;
		}

		public Builder setPeriodic( boolean value )
		{
			result.setPeriodic( value );
			return this;
		}

		public Builder setIdentifier( String value )
		{
			result.setIdentifier( value );
			return this;
		}

		public Builder setTariffIds( Set<Integer> value )
		{
			result.setTariffIds( value );
			return this;
		}

		public Builder setContractLabels( Set<Integer> value )
		{
			result.setContractLabels( value );
			return this;
		}

		public Builder setComment( String value )
		{
			result.setComment( value );
			return this;
		}

		public Builder setDescription( String value )
		{
			result.setDescription( value );
			return this;
		}

		public Builder setDateFrom( Date value )
		{
			result.setDateFrom( value );
			return this;
		}

		public Builder setDateTo( Date value )
		{
			result.setDateTo( value );
			return this;
		}

		public Builder setDepends( Set<Integer> value )
		{
			result.setDepends( value );
			return this;
		}

		public Builder setIncompatible( Set<Integer> value )
		{
			result.setIncompatible( value );
			return this;
		}

		public Builder setHideForCustomer( boolean value )
		{
			result.setHideForCustomer( value );
			return this;
		}

		public Builder setHideForContractLabels( Set<Integer> value )
		{
			result.setHideForContractLabels( value );
			return this;
		}

		public Builder setHideForContractGroupsMode( int value )
		{
			result.setHideForContractGroupsMode( value );
			return this;
		}

		public Builder setActivationByCustomer( boolean value )
		{
			result.setActivationByCustomer( value );
			return this;
		}

		public Builder setDeactivationByCustomer( boolean value )
		{
			result.setDeactivationByCustomer( value );
			return this;
		}

		public Builder setNotRealtime( boolean value )
		{
			result.setNotRealtime( value );
			return this;
		}

		public Builder setPriority( int value )
		{
			result.setPriority( value );
			return this;
		}

		public Builder setSort( int value )
		{
			result.setSort( value );
			return this;
		}

		public Builder setData( String value )
		{
			result.setData( value );
			return this;
		}

		public Builder setActivationModeList( List<ProductSpecActivationMode> value )
		{
			result.setActivationModeList( value );
			return this;
		}

		public Builder setChildren( List<ProductSpec> value )
		{
			result.setChildren( value );
			return this;
		}

		public Builder setId( int value )
		{
			result.setId( value );
			return this;
		}

		public Builder setTitle( String value )
		{
			result.setTitle( value );
			return this;
		}

		public Builder setEntityId( int value )
		{
			result.setEntityId( value );
			return this;
		}

		public Builder setEntitySpecId( int value )
		{
			result.setEntitySpecId( value );
			return this;
		}

		public Builder setEntityAttributes( Map<Integer,EntityAttr> value )
		{
			result.setEntityAttributes( value );
			return this;
		}

		public ProductSpec build()
		{
			return result;
		}
	}
}
