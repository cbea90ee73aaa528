package ru.seltevo.bgbilling.kernel.plugin.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменена конфигурация плагина.
 */
@XmlRootElement
public class PluginConfigModifiedEvent
	extends Event
{
	private int pluginConfigId;

	protected PluginConfigModifiedEvent()
	{
		super();
	}

	public PluginConfigModifiedEvent( int pluginConfigId, int userId )
	{
		super( 0, CONTRACT_GLOBAL, userId );
		this.pluginConfigId = pluginConfigId;
	}

	public int getPluginConfigId()
	{
		return pluginConfigId;
	}
}
