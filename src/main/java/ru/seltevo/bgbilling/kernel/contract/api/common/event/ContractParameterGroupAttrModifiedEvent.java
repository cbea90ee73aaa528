package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

/**
 * Изменение справочника параметров договора.
 */
@XmlRootElement
public class ContractParameterGroupAttrModifiedEvent
	extends DirectoryItemModifiedEvent<ContractParameterGroupAttr>
{
	protected ContractParameterGroupAttrModifiedEvent()
	{
		super();
	}

	public ContractParameterGroupAttrModifiedEvent( int userId, ContractParameterGroupAttr oldValue, ContractParameterGroupAttr newValue )
	{
		super( 0, userId, oldValue, newValue );
	}

	public ContractParameterGroupAttrModifiedEvent( int moduleId, int userId, ContractParameterGroupAttr oldValue, ContractParameterGroupAttr newValue )
	{
		super( moduleId, userId, oldValue, newValue );
	}
}
