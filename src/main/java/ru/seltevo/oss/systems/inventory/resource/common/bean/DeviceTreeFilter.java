package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Условия выборки дерева устройств; пустое условие не ограничивает выборку.
 */
public class DeviceTreeFilter
{
	private String deviceId;
	private String identifier;
	private String host;
	private Set<Integer> deviceTypeIds;
	private Set<Integer> deviceGroupIds;
	private List<FilterEntityAttr> entityFilter;
	private Date dateFrom;
	private Date dateTo;
	private Date intersectDateFrom;
	private Date intersectDateTo;
	private boolean loadDeviceGroupLink = true;

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId( String deviceId )
	{
		this.deviceId = deviceId;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier( String identifier )
	{
		this.identifier = identifier;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost( String host )
	{
		this.host = host;
	}

	public Set<Integer> getDeviceTypeIds()
	{
		return deviceTypeIds;
	}

	public void setDeviceTypeIds( Set<Integer> deviceTypeIds )
	{
		this.deviceTypeIds = deviceTypeIds;
	}

	public Set<Integer> getDeviceGroupIds()
	{
		return deviceGroupIds;
	}

	public void setDeviceGroupIds( Set<Integer> deviceGroupIds )
	{
		this.deviceGroupIds = deviceGroupIds;
	}

	public List<FilterEntityAttr> getEntityFilter()
	{
		return entityFilter;
	}

	public void setEntityFilter( List<FilterEntityAttr> entityFilter )
	{
		this.entityFilter = entityFilter;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public Date getIntersectDateFrom()
	{
		return intersectDateFrom;
	}

	public void setIntersectDateFrom( Date intersectDateFrom )
	{
		this.intersectDateFrom = intersectDateFrom;
	}

	public Date getIntersectDateTo()
	{
		return intersectDateTo;
	}

	public void setIntersectDateTo( Date intersectDateTo )
	{
		this.intersectDateTo = intersectDateTo;
	}

	public boolean isLoadDeviceGroupLink()
	{
		return loadDeviceGroupLink;
	}

	public void setLoadDeviceGroupLink( boolean loadDeviceGroupLink )
	{
		this.loadDeviceGroupLink = loadDeviceGroupLink;
	}

	/**
	 * Код устройства, если задан (непустая строка).
	 */
	public Optional<String> optDeviceId()
	{
		return Utils.isBlankString( deviceId ) ? Optional.empty() : Optional.of( deviceId.trim() );
	}

	public Optional<String> optIdentifier()
	{
		return Utils.isBlankString( identifier ) ? Optional.empty() : Optional.of( identifier.trim() );
	}

	/**
	 * Хост, если указан (может быть пустой строкой).
	 */
	public Optional<String> optHost()
	{
		return Optional.ofNullable( host );
	}

	public static Builder builder()
	{
		return new Builder( new DeviceTreeFilter() );
	}

	public static class Builder
	{
		private final DeviceTreeFilter result;

		private Builder( DeviceTreeFilter result )
		{
			this.result = result;
		}

		public Builder setDeviceId( String value )
		{
			result.setDeviceId( value );
			return this;
		}

		public Builder setIdentifier( String value )
		{
			result.setIdentifier( value );
			return this;
		}

		public Builder setHost( String value )
		{
			result.setHost( value );
			return this;
		}

		public Builder setDeviceTypeIds( Set<Integer> value )
		{
			result.setDeviceTypeIds( value );
			return this;
		}

		public Builder setDeviceGroupIds( Set<Integer> value )
		{
			result.setDeviceGroupIds( value );
			return this;
		}

		public Builder setEntityFilter( List<FilterEntityAttr> value )
		{
			result.setEntityFilter( value );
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

		public Builder setIntersectDateFrom( Date value )
		{
			result.setIntersectDateFrom( value );
			return this;
		}

		public Builder setIntersectDateTo( Date value )
		{
			result.setIntersectDateTo( value );
			return this;
		}

		public Builder setLoadDeviceGroupLink( boolean value )
		{
			result.setLoadDeviceGroupLink( value );
			return this;
		}

		public DeviceTreeFilter build()
		{
			return result;
		}
	}
}
