package ru.seltevo.bgbilling.modules.call.server.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.common.TimeUtils;

/**
 * IP-адреса логина lid по realm и периодам (вкладка SPP_IPAddress): строки realm, ip, period.
 */
public class ActionIPAddress
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		Element data = createElement( createElement( rootNode, "address" ), "data" );

		PreparedStatement ps = con.prepareStatement( "SELECT realm, ip, date1, date2 FROM radius_pair_ip_" + mid + " WHERE id=? ORDER BY realm, ip" );
		ps.setInt( 1, getIntParameter( "lid", -1 ) );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			Element row = createElement( data, "row" );
			row.setAttribute( "realm", rs.getString( 1 ) );
			row.setAttribute( "ip", IPUtils.convertLongIpToString( rs.getLong( 2 ) ) );
			row.setAttribute( "period", TimeUtils.formatPeriod( rs.getDate( 3 ), rs.getDate( 4 ) ) );
		}
		rs.close();
		ps.close();
	}
}
