package ru.seltevo.oss.kernel.xsl.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменение XSL-шаблонов в БД; получатели перечитывают шаблоны целиком.
 */
@XmlRootElement
public class XslModifiedEvent
	extends Event
{
	protected XslModifiedEvent()
	{
		super();
	}

	public XslModifiedEvent( int moduleId )
	{
		super( moduleId, NO_PLUGIN, CONTRACT_GLOBAL, 0 );
	}
}
