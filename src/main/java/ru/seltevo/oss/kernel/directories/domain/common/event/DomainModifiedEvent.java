package ru.seltevo.oss.kernel.directories.domain.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Изменение справочника доменов: старое значение (null - добавление) и новое (null - удаление).
 */
@XmlRootElement
public class DomainModifiedEvent
	extends DirectoryItemModifiedEvent<Domain>
{
	public DomainModifiedEvent()
	{
		super( 0, 0, null, null );
	}

	public DomainModifiedEvent( int moduleId, int userId, Domain oldValue, Domain newValue )
	{
		super( moduleId, userId, oldValue, newValue );
	}
}
