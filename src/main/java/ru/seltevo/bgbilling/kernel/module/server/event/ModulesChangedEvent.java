package ru.seltevo.bgbilling.kernel.module.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменился состав модулей или плагинов (установка, удаление, настройка).
 */
@XmlRootElement
public class ModulesChangedEvent
	extends Event
{
	/**
	 * Нужно ли перечитать описания действий из каталога actions.
	 */
	private boolean needReloadActionsXml = false;

	protected ModulesChangedEvent()
	{
		super();
	}

	public ModulesChangedEvent( int userId )
	{
		this( userId, false );
	}

	public ModulesChangedEvent( int userId, boolean needReloadActionsXml )
	{
		super( 0, CONTRACT_GLOBAL, userId );
		this.needReloadActionsXml = needReloadActionsXml;
	}

	public boolean isNeedReloadActionsXml()
	{
		return needReloadActionsXml;
	}
}
