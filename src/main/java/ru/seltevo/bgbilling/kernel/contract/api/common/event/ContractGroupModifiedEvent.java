package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

/**
 * Изменение справочника групп договоров.
 */
@XmlRootElement
public class ContractGroupModifiedEvent
	extends DirectoryItemModifiedEvent<ContractGroup>
{
	protected ContractGroupModifiedEvent()
	{
		super();
	}

	public ContractGroupModifiedEvent( int moduleId, int userId, ContractGroup oldValue, ContractGroup newValue )
	{
		super( moduleId, userId, oldValue, newValue );
	}
}
