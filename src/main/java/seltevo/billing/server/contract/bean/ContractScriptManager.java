package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Скрипты поведения, назначенные договорам на период (таблица contract_script).
 */
public class ContractScriptManager
	extends BGLogger
{
	private static final String SELECT = "SELECT id, cid, script_id, date1, date2, comment FROM contract_script";

	private final Connection con;

	public ContractScriptManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Скрипты договора, по дате начала; ошибка записывается в лог и даёт пустой список.
	 */
	public List<ContractScript> getContractScriptList( int contractId )
	{
		try
		{
			return select( SELECT + " WHERE cid=? ORDER BY date1, id", contractId );
		}
		catch( SQLException ex )
		{
			logError( ex );
			return new ArrayList<>();
		}
	}

	/**
	 * Скрипт договора по коду записи или null.
	 */
	public ContractScript getContractScriptById( int id )
		throws BGException
	{
		try
		{
			List<ContractScript> list = select( SELECT + " WHERE id=?", id );
			return list.isEmpty() ? null : list.get( 0 );
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Первая запись назначения скрипта scriptId договору или null.
	 */
	public ContractScript getContractScriptByScriptId( Integer contractId, int scriptId )
		throws BGException
	{
		try
		{
			List<ContractScript> list = select( SELECT + " WHERE cid=? AND script_id=? ORDER BY id LIMIT 1", contractId, scriptId );
			return list.isEmpty() ? null : list.get( 0 );
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Добавление (id не больше 0) или изменение назначения скрипта.
	 */
	public void updateContractScript( ContractScript contractScript )
		throws BGException
	{
		boolean update = contractScript.getId() > 0;
		Period period = contractScript.getPeriod();

		String query = ( update ? "UPDATE" : "INSERT INTO" ) + " contract_script SET cid=?, script_id=?, date1=?, date2=?, comment=?"
					   + ( update ? " WHERE id=?" : "" );
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setInt( index++, contractScript.getContractId() );
			ps.setInt( index++, contractScript.getScriptId() );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( period != null ? period.getDateFrom() : null ) );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( period != null ? period.getDateTo() : null ) );
			ps.setString( index++, Utils.maskNull( contractScript.getComment() ) );
			if( update )
			{
				ps.setInt( index++, contractScript.getId() );
			}
			ps.executeUpdate();

			if( !update )
			{
				try( ResultSet rs = ps.getGeneratedKeys() )
				{
					if( rs.next() )
					{
						contractScript.setId( rs.getInt( 1 ) );
					}
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Удаление назначения скрипта по коду записи.
	 */
	public void deleteContractScript( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_script WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Удаление всех назначений скрипта scriptId у договоров contractIds.
	 */
	public void deleteScript( int scriptId, List<Integer> contractIds )
		throws BGException
	{
		if( contractIds == null || contractIds.isEmpty() )
		{
			return;
		}

		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_script WHERE script_id=? AND cid=?" ) )
		{
			for( Integer contractId : contractIds )
			{
				if( contractId == null || contractId <= 0 )
				{
					continue;
				}
				ps.setInt( 1, scriptId );
				ps.setInt( 2, contractId );
				ps.executeUpdate();
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	private List<ContractScript> select( String query, int... params )
		throws SQLException
	{
		List<ContractScript> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setInt( i + 1, params[i] );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( new ContractScript()
						.setId( rs.getInt( 1 ) )
						.setContractId( rs.getInt( 2 ) )
						.setScriptId( rs.getInt( 3 ) )
						.setPeriod( new Period( TimeUtils.convertSqlDateToDate( rs.getDate( 4 ) ), TimeUtils.convertSqlDateToDate( rs.getDate( 5 ) ) ) )
						.setComment( rs.getString( 6 ) ) );
				}
			}
		}
		return result;
	}
}
