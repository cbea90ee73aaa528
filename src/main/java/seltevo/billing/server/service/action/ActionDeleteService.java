package seltevo.billing.server.service.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Deletes the service with the given id; a service still linked to contracts is kept.
 */
public class ActionDeleteService
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int id = getIntParameter( "id", -1 );
		if( id <= 0 )
		{
			throw new BGMessageException( "Не указана услуга" );
		}

		try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM contract_service WHERE sid=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() && rs.getInt( 1 ) > 0 )
				{
					throw new BGMessageException( "Услуга используется в договорах, удаление невозможно" );
				}
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM service WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}
}
