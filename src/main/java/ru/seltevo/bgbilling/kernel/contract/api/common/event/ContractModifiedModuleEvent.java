package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Подключение модуля к договору или его отключение.
 */
@XmlRootElement
public class ContractModifiedModuleEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractModifiedModuleEvent.class );

	public enum ModifiedModuleType
	{
		ADDED,
		REMOVED
	}

	@XmlAttribute
	private ModifiedModuleType modifiedModuleType;

	protected ContractModifiedModuleEvent()
	{
	}

	public ContractModifiedModuleEvent( int moduleId, int contractId, int userId, ModifiedModuleType modifiedModuleType )
	{
		super( moduleId, contractId, userId );
		this.modifiedModuleType = modifiedModuleType;
	}

	public ModifiedModuleType getModifiedModuleType()
	{
		return modifiedModuleType;
	}
}
