package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.TreeNode;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;

/**
 * Устройство (узел дерева устройств модуля); конкретный тип устройства и бина задаёт модуль.
 */
public abstract class Device<D extends Device<D, T>, T extends DeviceType>
	extends Entity
	implements Node<D>, TreeNode<D>
{
	private int sort;
	private int parentId;
	private int deviceTypeId;
	private T deviceType;
	private String host;
	private String identifier;
	private Date dateFrom;
	private Date dateTo;
	private String username;
	private String password;
	private String secret;
	private String config;
	private String comment;
	private String uptime;
	private Date uptimeTime;
	private boolean orderManagerDisabled;
	private Set<Integer> deviceGroupIds;
	private List<D> children;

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
	public int getParentId()
	{
		return parentId;
	}

	public void setParentId( int parentId )
	{
		this.parentId = parentId;
	}

	@XmlAttribute
	public int getDeviceTypeId()
	{
		return deviceTypeId;
	}

	public void setDeviceTypeId( int deviceTypeId )
	{
		this.deviceTypeId = deviceTypeId;
	}

	public T getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType( T deviceType )
	{
		this.deviceType = deviceType;
	}

	@XmlAttribute
	public String getHost()
	{
		return host;
	}

	public void setHost( String host )
	{
		this.host = host;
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

	@XmlAttribute
	public String getUsername()
	{
		return username;
	}

	public void setUsername( String username )
	{
		this.username = username;
	}

	@XmlAttribute
	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	@XmlAttribute
	public String getSecret()
	{
		return secret;
	}

	public void setSecret( String secret )
	{
		this.secret = secret;
	}

	@XmlAttribute
	public String getConfig()
	{
		return config;
	}

	public void setConfig( String config )
	{
		this.config = config;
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
	public String getUptime()
	{
		return uptime;
	}

	public void setUptime( String uptime )
	{
		this.uptime = uptime;
	}

	@XmlAttribute
	public Date getUptimeTime()
	{
		return uptimeTime;
	}

	public void setUptimeTime( Date uptimeTime )
	{
		this.uptimeTime = uptimeTime;
	}

	@XmlAttribute
	public boolean isOrderManagerDisabled()
	{
		return orderManagerDisabled;
	}

	public void setOrderManagerDisabled( boolean orderManagerDisabled )
	{
		this.orderManagerDisabled = orderManagerDisabled;
	}

	@XmlElement
	public Set<Integer> getDeviceGroupIds()
	{
		return deviceGroupIds;
	}

	public void setDeviceGroupIds( Set<Integer> deviceGroupIds )
	{
		this.deviceGroupIds = deviceGroupIds;
	}

	@XmlElement
	public List<D> getChildren()
	{
		return children;
	}

	public void setChildren( List<D> children )
	{
		this.children = children;
	}

	/**
	 * Путь от этого узла до потомка с кодом id (оба включительно) или null, если потомка нет.
	 */
	public Device<?, ?>[] findCodePath( int id )
	{
		List<Device<?, ?>> path = new ArrayList<>();
		return findCodePath( id, path ) ? path.toArray( new Device<?, ?>[path.size()] ) : null;
	}

	private boolean findCodePath( int id, List<Device<?, ?>> path )
	{
		path.add( this );
		if( getId() == id )
		{
			return true;
		}
		if( children != null )
		{
			for( D child : children )
			{
				if( ((Device<?, ?>)child).findCodePath( id, path ) )
				{
					return true;
				}
			}
		}
		path.remove( path.size() - 1 );
		return false;
	}
}
