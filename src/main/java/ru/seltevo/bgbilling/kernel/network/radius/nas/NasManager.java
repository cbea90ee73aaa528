package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Чтение NAS модуля из таблиц nas_&lt;mid&gt; и nas_config_&lt;mid&gt;.
 */
public class NasManager
{
	private final Connection con;
	private final int moduleId;

	public NasManager( Connection con, int moduleId )
	{
		this.con = con;
		this.moduleId = moduleId;
	}

	/**
	 * NAS, действующие на дату.
	 */
	public List<NasDialup> getNasList( Calendar date )
		throws SQLException
	{
		List<NasDialup> result = new ArrayList<>();
		String query = "SELECT * FROM nas_" + moduleId + " WHERE (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			java.sql.Date day = TimeUtils.convertCalendarToSqlDate( date );
			ps.setDate( 1, day );
			ps.setDate( 2, day );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					NasDialup nas = new NasDialup();
					nas.setId( rs.getInt( "id" ) );
					nas.setIdentifier( rs.getString( "identifier" ) );
					nas.setSecret( rs.getString( "secret" ) );
					nas.setIpAddress( rs.getLong( "ipaddr" ) );
					nas.setType( rs.getInt( "type" ) );
					nas.setComment( rs.getString( "comment" ) );
					nas.setDate1( rs.getDate( "date1" ) );
					nas.setDate2( rs.getDate( "date2" ) );
					nas.setConfigId( rs.getInt( "config_id" ) );
					nas.setCommonConfigId( rs.getString( "common_config_id" ) );
					nas.setVendor( rs.getInt( "vendor" ) );
					nas.setScript( rs.getString( "script" ) );
					result.add( nas );
				}
			}
		}
		return result;
	}

	/**
	 * Заполняет конфигурацию NAS: общие конфигурации (common_config_id, коды через запятую), затем собственная
	 * (config_id), так что собственные параметры перекрывают общие.
	 */
	public void setNasConfig( NasDialup nas )
		throws SQLException
	{
		StringBuilder config = new StringBuilder();
		for( int commonConfigId : Utils.toIntegerSet( nas.getCommonConfigId() ) )
		{
			appendConfig( config, commonConfigId );
		}
		appendConfig( config, nas.getConfigId() );
		nas.setConfigString( config.toString() );
	}

	private void appendConfig( StringBuilder config, int configId )
		throws SQLException
	{
		if( configId <= 0 )
		{
			return;
		}
		try( PreparedStatement ps = con.prepareStatement( "SELECT config FROM nas_config_" + moduleId + " WHERE id=?" ) )
		{
			ps.setInt( 1, configId );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() && rs.getString( 1 ) != null )
				{
					config.append( rs.getString( 1 ) ).append( "\r\n" );
				}
			}
		}
	}
}
