package ru.seltevo.bgbilling.modules.tv.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.modules.tv.common.bean.TvAccount;

/**
 * Аккаунты модуля ТВ (таблица tv_account_&lt;moduleId&gt;: id, contractId, deviceId, title).
 */
public class TvAccountDao
{
	private final Connection con;
	private final String tableName;

	public TvAccountDao( Connection con, int moduleId )
	{
		this.con = con;
		this.tableName = "tv_account_" + moduleId;
	}

	/**
	 * Аккаунт по коду, null - не найден.
	 */
	public TvAccount get( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, contractId, deviceId, title FROM " + tableName + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					TvAccount result = new TvAccount();
					result.setId( rs.getInt( 1 ) );
					result.setContractId( rs.getInt( 2 ) );
					result.setDeviceId( rs.getInt( 3 ) );
					result.setTitle( rs.getString( 4 ) );
					return result;
				}
			}
		}
		return null;
	}
}
