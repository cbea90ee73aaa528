package ru.seltevo.bgbilling.modules.call.server.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Замена IP-адресов логина lid списком values из SPP_IPAddress: "ip:realm:period" через запятую,
 * период - "dd.MM.yyyy-dd.MM.yyyy" (незаданная граница пуста).
 */
public class ActionIPAddressUpdate
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int lid = getIntParameter( "lid", -1 );
		String values = getParameter( "values" );
		if( lid <= 0 || values == null )
			throw new BGIllegalArgumentException();

		PreparedStatement ps = con.prepareStatement( "DELETE FROM radius_pair_ip_" + mid + " WHERE id=?" );
		ps.setInt( 1, lid );
		ps.executeUpdate();
		ps.close();

		ps = con.prepareStatement( "INSERT INTO radius_pair_ip_" + mid + " ( id, ip, realm, date1, date2 ) VALUES ( ?, ?, ?, ?, ? )" );
		ps.setInt( 1, lid );
		for( String value : values.split( "," ) )
		{
			String[] parts = value.split( ":", 3 );
			if( parts.length < 2 )
				continue;
			Period period = TimeUtils.parsePeriod( parts.length > 2 ? parts[2] : null );
			ps.setLong( 2, IPUtils.convertStringIPtoLong( parts[0].trim(), 0 ) );
			ps.setString( 3, parts[1].trim() );
			ps.setDate( 4, period == null ? null : TimeUtils.convertDateToSqlDate( period.getDateFrom() ) );
			ps.setDate( 5, period == null ? null : TimeUtils.convertDateToSqlDate( period.getDateTo() ) );
			ps.executeUpdate();
		}
		ps.close();
	}
}
