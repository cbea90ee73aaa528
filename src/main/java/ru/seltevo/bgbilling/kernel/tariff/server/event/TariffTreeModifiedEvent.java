package ru.seltevo.bgbilling.kernel.tariff.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменение дерева тарифа модуля: кэши деревьев перечитывают дерево treeId модуля moduleId.
 */
@XmlRootElement
public class TariffTreeModifiedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffTreeModifiedEvent.class );

	private int treeId;

	public TariffTreeModifiedEvent()
	{
	}

	public TariffTreeModifiedEvent( int moduleId, int treeId, int userId )
	{
		super( moduleId, 0, userId );
		this.treeId = treeId;
	}

	public int getTreeId()
	{
		return treeId;
	}
}
