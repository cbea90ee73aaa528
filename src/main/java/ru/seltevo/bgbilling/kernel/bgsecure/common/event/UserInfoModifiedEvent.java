package ru.seltevo.bgbilling.kernel.bgsecure.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

/**
 * Изменение списка пользователей (справочника {@link UserInfo}).
 */
@XmlRootElement
public class UserInfoModifiedEvent
	extends DirectoryItemModifiedEvent<UserInfo>
{
	public UserInfoModifiedEvent()
	{
		super( 0, 0, null, null );
	}

	public UserInfoModifiedEvent( int moduleId, int userId, UserInfo oldValue, UserInfo newValue )
	{
		super( moduleId, userId, oldValue, newValue );
	}
}
