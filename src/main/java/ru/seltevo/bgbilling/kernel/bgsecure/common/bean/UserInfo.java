package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.bgbilling.kernel.bgsecure.common.event.UserInfoModifiedEvent;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;

/**
 * Краткие сведения о пользователе для справочника: код и имя (имя служит и заголовком).
 */
@DirectoryItem( serviceClass = UserService.class, eventClass = UserInfoModifiedEvent.class )
public class UserInfo
	extends IdTitle
{
	public UserInfo()
	{
		super();
	}

	public UserInfo( int id, String name )
	{
		super( id, name );
	}

	public String getName()
	{
		return getTitle();
	}

	public void setName( String name )
	{
		setTitle( name );
	}
}
