package ru.seltevo.oss.kernel.directories.address.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Данные редактирования элемента справочника адресов: уровень, код записи (0 - новая), код
 * родителя, название с префиксом и суффиксом, параметры записи (для дома: индекс, район...) и
 * дополнительные параметры из конфигурации.
 */
public class AddressEntityData
{
	private AddressEntityType addressEntityType;
	private int recordId;
	private int parentId;
	private String title;
	private String titlePrefix;
	private String titleSuffix;
	private Map<String, String> entityParams = new HashMap<>();
	private List<AddressEntityParam> configParams = new ArrayList<>();

	@XmlAttribute
	public AddressEntityType getAddressEntityType()
	{
		return addressEntityType;
	}

	public void setAddressEntityType( AddressEntityType addressEntityType )
	{
		this.addressEntityType = addressEntityType;
	}

	@XmlAttribute
	public int getRecordId()
	{
		return recordId;
	}

	public void setRecordId( int recordId )
	{
		this.recordId = recordId;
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
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@XmlAttribute
	public String getTitlePrefix()
	{
		return titlePrefix;
	}

	public void setTitlePrefix( String titlePrefix )
	{
		this.titlePrefix = titlePrefix;
	}

	@XmlAttribute
	public String getTitleSuffix()
	{
		return titleSuffix;
	}

	public void setTitleSuffix( String titleSuffix )
	{
		this.titleSuffix = titleSuffix;
	}

	public Map<String, String> getEntityParams()
	{
		return entityParams;
	}

	public void setEntityParams( Map<String, String> entityParams )
	{
		this.entityParams = entityParams;
	}

	public void addEntityParameter( String key, String value )
	{
		if( entityParams == null )
		{
			entityParams = new HashMap<>();
		}
		entityParams.put( key, value );
	}

	public String getEntityParameter( String key )
	{
		return entityParams != null ? entityParams.get( key ) : null;
	}

	@XmlElement( name = "configParam" )
	public List<AddressEntityParam> getConfigParams()
	{
		return configParams;
	}

	public void setConfigParams( List<AddressEntityParam> configParams )
	{
		this.configParams = configParams;
	}
}
