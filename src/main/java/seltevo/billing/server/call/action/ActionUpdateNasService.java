package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Привязка диапазона портов NAS к услуге (редактор ServicePortLinkEditor): id=0 - новая привязка,
 * иначе правка привязки id; порты - целые числа, начальный не больше конечного.
 */
public class ActionUpdateNasService
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int id = getIntParameter( "id", 0 );
		int nasId = getIntParameter( "nas_id", 0 );
		int sid = getIntParameter( "sid", 0 );
		int port1 = Utils.parseInt( getParameter( "port1", "" ).trim(), -1 );
		int port2 = Utils.parseInt( getParameter( "port2", "" ).trim(), -1 );

		if( nasId <= 0 || sid <= 0 || port1 < 0 || port2 < port1 )
		{
			throw new BGIllegalArgumentException();
		}

		String query = id > 0 ? "UPDATE nas_service_link SET param1=?, param2=?, sid=?, nas_id=? WHERE id=?"
			: "INSERT INTO nas_service_link (param1, param2, sid, nas_id) VALUES (?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, String.valueOf( port1 ) );
			ps.setString( 2, String.valueOf( port2 ) );
			ps.setInt( 3, sid );
			ps.setInt( 4, nasId );
			if( id > 0 )
			{
				ps.setInt( 5, id );
			}
			ps.executeUpdate();
		}
	}
}
