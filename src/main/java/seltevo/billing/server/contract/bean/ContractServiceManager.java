package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Услуги, подключенные к договорам на период (таблица contract_service).
 */
public class ContractServiceManager
	extends BGLogger
{
	private static final String SELECT = "SELECT cs.id, cs.cid, cs.sid, cs.date1, cs.date2, cs.comment, s.title"
										 + " FROM contract_service AS cs LEFT JOIN service AS s ON cs.sid=s.id";

	private final Connection con;

	public ContractServiceManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Услуга договора по коду записи или null.
	 */
	public ContractService getContractServiceById( int id )
		throws BGException
	{
		List<ContractService> list = select( SELECT + " WHERE cs.id=?", id );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/**
	 * Услуги договора в модуле.
	 */
	public List<ContractService> getContractServiceList( int contractId, int moduleId )
		throws BGException
	{
		return select( SELECT + " WHERE cs.cid=? AND s.mid=? ORDER BY s.title, cs.date1", contractId, moduleId );
	}

	/**
	 * Услуги договора, действующие на дату.
	 */
	public List<ContractService> getContractServiceList( int contractId, Calendar date )
		throws BGException
	{
		java.sql.Date day = TimeUtils.convertCalendarToSqlDate( date );
		String query = SELECT + " WHERE cs.cid=? AND (cs.date1 IS NULL OR cs.date1<=?) AND (cs.date2 IS NULL OR cs.date2>=?)";
		List<ContractService> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setDate( 2, day );
			ps.setDate( 3, day );
			read( ps, result );
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return result;
	}

	/**
	 * Услуги serviceIds договора, периоды которых пересекаются с периодом date1 - date2.
	 */
	public List<ContractService> getContractServiceList( Integer contractId, List<Integer> serviceIds, Calendar date1, Calendar date2 )
		throws BGException
	{
		List<ContractService> result = new ArrayList<>();
		if( serviceIds == null || serviceIds.isEmpty() )
		{
			return result;
		}

		String query = SELECT + " WHERE cs.cid=? AND cs.sid IN (" + Utils.toString( serviceIds ) + ")"
					   + " AND (cs.date2 IS NULL OR cs.date2>=?) AND (cs.date1 IS NULL OR cs.date1<=?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date1 ) );
			ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date2 ) );
			read( ps, result );
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return result;
	}

	/**
	 * Добавление (id "new" или не больше 0) или изменение услуги договора. Код новой записи
	 * устанавливается в contractService.
	 */
	public void updateContractService( String id, ContractService contractService )
		throws BGException
	{
		int serviceId = "new".equals( id ) ? 0 : Utils.parseInt( id, 0 );
		boolean update = serviceId > 0;

		String query = ( update ? "UPDATE" : "INSERT INTO" ) + " contract_service SET cid=?, sid=?, date1=?, date2=?, comment=?"
					   + ( update ? " WHERE id=?" : "" );
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setInt( index++, contractService.getContractId() );
			ps.setInt( index++, contractService.getServiceId() );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( contractService.getDateFrom() ) );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( contractService.getDateTo() ) );
			ps.setString( index++, Utils.maskNull( contractService.getComment() ) );
			if( update )
			{
				ps.setInt( index++, serviceId );
			}
			ps.executeUpdate();

			if( update )
			{
				contractService.setId( serviceId );
			}
			else
			{
				try( ResultSet rs = ps.getGeneratedKeys() )
				{
					if( rs.next() )
					{
						contractService.setId( rs.getInt( 1 ) );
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
	 * Удаление услуги договора по коду записи.
	 */
	public void deleteContractService( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_service WHERE id=?" ) )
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
	 * Удаление всех услуг модуля у договора (при отключении модуля); ошибка записывается в лог.
	 */
	public void deleteContractService( int contractId, int moduleId )
	{
		String query = "DELETE cs FROM contract_service AS cs INNER JOIN service AS s ON cs.sid=s.id WHERE cs.cid=? AND s.mid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, moduleId );
			ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			logError( ex );
		}
	}

	private List<ContractService> select( String query, int... params )
		throws BGException
	{
		List<ContractService> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setInt( i + 1, params[i] );
			}
			read( ps, result );
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return result;
	}

	private void read( PreparedStatement ps, List<ContractService> result )
		throws SQLException
	{
		try( ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				ContractService service = new ContractService();
				service.setId( rs.getInt( 1 ) );
				service.setContractId( rs.getInt( 2 ) );
				service.setServiceId( rs.getInt( 3 ) );
				service.setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( 4 ) ) );
				service.setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( 5 ) ) );
				service.setComment( rs.getString( 6 ) );
				service.setServiceTitle( rs.getString( 7 ) );
				result.add( service );
			}
		}
	}
}
