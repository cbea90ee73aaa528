package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

/**
 * Изменение справочника групп параметров договора.
 */
@XmlRootElement
public class ContractParameterGroupModifiedEvent
	extends DirectoryItemModifiedEvent<ContractParameterGroup>
{
	protected ContractParameterGroupModifiedEvent()
	{
		super();
	}

	public ContractParameterGroupModifiedEvent( int userId, ContractParameterGroup oldValue, ContractParameterGroup newValue )
	{
		super( 0, userId, oldValue, newValue );
	}

	public ContractParameterGroupModifiedEvent( int moduleId, int userId, ContractParameterGroup oldValue, ContractParameterGroup newValue )
	{
		super( moduleId, userId, oldValue, newValue );
	}
}
