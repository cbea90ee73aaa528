package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Удаление привязки диапазона портов NAS к услуге (редактор ServicePortLinkEditor).
 */
public class ActionDeleteNasService
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int id = getIntParameter( "id", 0 );
		if( id <= 0 )
		{
			throw new BGIllegalArgumentException();
		}

		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM nas_service_link WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}
}
