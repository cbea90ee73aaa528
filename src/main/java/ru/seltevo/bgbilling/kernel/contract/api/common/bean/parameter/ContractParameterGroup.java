package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import java.io.Serializable;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Группа параметров договора и входящие в неё параметры.
 */
@DirectoryItem( eventClass = ContractParameterGroupModifiedEvent.class )
public class ContractParameterGroup extends EntitySpec implements Serializable
{
	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ContractParameterGroup result = new ContractParameterGroup();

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

		public Builder setAttributeList( List<ContractParameterGroupAttr> attributeList )
		{
			result.setAttributeList( attributeList );
			return this;
		}

		public ContractParameterGroup build()
		{
			return result;
		}
	}
}
