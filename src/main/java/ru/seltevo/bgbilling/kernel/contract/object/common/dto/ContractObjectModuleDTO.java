package ru.seltevo.bgbilling.kernel.contract.object.common.dto;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;

/**
 * Модуль объекта договора и сущности модуля, привязанные к объекту.
 */
public class ContractObjectModuleDTO implements Serializable
{
	private int moduleId;

	private String title;

	private String module;

	private String clientPackage;

	private List<ModuleEntity> moduleEntities;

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
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@XmlAttribute
	public String getModule()
	{
		return module;
	}

	public void setModule( String module )
	{
		this.module = module;
	}

	@XmlAttribute
	public String getClientPackage()
	{
		return clientPackage;
	}

	public void setClientPackage( String clientPackage )
	{
		this.clientPackage = clientPackage;
	}

	public List<ModuleEntity> getModuleEntities()
	{
		return moduleEntities;
	}

	public void setModuleEntities( List<ModuleEntity> moduleEntities )
	{
		this.moduleEntities = moduleEntities;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ContractObjectModuleDTO result = new ContractObjectModuleDTO();

		private Builder()
		{
		}

		public Builder setModuleId( int moduleId )
		{
			result.moduleId = moduleId;
			return this;
		}

		public Builder setTitle( String title )
		{
			result.title = title;
			return this;
		}

		public Builder setModule( String module )
		{
			result.module = module;
			return this;
		}

		public Builder setClientPackage( String clientPackage )
		{
			result.clientPackage = clientPackage;
			return this;
		}

		public Builder setModuleEntities( List<ModuleEntity> moduleEntities )
		{
			result.moduleEntities = moduleEntities;
			return this;
		}

		public ContractObjectModuleDTO build()
		{
			return result;
		}
	}
}
