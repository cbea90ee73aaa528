package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип объекта договора: макрос названия объекта, комментарий, скрытость и модули.
 */
public class ContractObjectType extends IdTitle implements Serializable
{
	private String entityTitleMacros;

	private String comment = "";

	private boolean hidden;

	private Set<Integer> moduleIds = new HashSet<>();

	@XmlAttribute
	public String getEntityTitleMacros()
	{
		return entityTitleMacros;
	}

	public void setEntityTitleMacros( String entityTitleMacros )
	{
		this.entityTitleMacros = entityTitleMacros;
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
	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden( boolean hidden )
	{
		this.hidden = hidden;
	}

	public Set<Integer> getModuleIds()
	{
		return moduleIds;
	}

	public void setModuleIds( Set<Integer> moduleIds )
	{
		this.moduleIds = moduleIds;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ContractObjectType result = new ContractObjectType();

		private Builder()
		{
		}

		public Builder setId( int id )
		{
			result.id = id;
			return this;
		}

		public Builder setTitle( String title )
		{
			result.title = title;
			return this;
		}

		public Builder setEntityTitleMacros( String entityTitleMacros )
		{
			result.entityTitleMacros = entityTitleMacros;
			return this;
		}

		public Builder setComment( String comment )
		{
			result.comment = comment;
			return this;
		}

		public Builder setHidden( boolean hidden )
		{
			result.hidden = hidden;
			return this;
		}

		public Builder setModuleIds( Set<Integer> moduleIds )
		{
			result.moduleIds = moduleIds;
			return this;
		}

		public ContractObjectType build()
		{
			return result;
		}
	}
}
