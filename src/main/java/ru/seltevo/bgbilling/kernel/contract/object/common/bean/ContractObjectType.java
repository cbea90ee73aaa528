package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Тип объекта договора: макрос названия объекта, комментарий, скрытость и модули.
 */
public class ContractObjectType extends EntitySpec implements Serializable
{
	{
		setComment( "" );
	}

	private Set<Integer> moduleIds = new HashSet<>();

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
			result.setEntityTitleMacros( entityTitleMacros );
			return this;
		}

		public Builder setComment( String comment )
		{
			result.setComment( comment );
			return this;
		}

		public Builder setHidden( boolean hidden )
		{
			result.setHidden( hidden );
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
