package seltevo.billing.server.contract.bean;

import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeSet;
import ru.seltevo.common.TimeUtils;

/**
 * Единая инкапсуляция размещения и обработки контрактов в БД.
 */
public class ContractManager
	extends	BGLogger
{
	/**
	 * Wraps one connection that this class never closes; the caller owns it. Most methods log
	 * failures and return null, empty or partly filled results instead of throwing.
	 */
	private Connection	con;

	/**
	 * Конструктор.
	 *
	 * @param con Соединение с БД.
	 */
	public ContractManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Загрузка контракта по id.
	 *
	 * @param contractId id лицевого счета contract.id
	 * @return Contract
	 */
	public Contract getContractById( int contractId)
	{
		// Null means either no such row or a logged error; callers cannot tell which.
		Contract contract = null;
		String query = "SELECT * FROM contract WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
					contract = getContractFromRS( rs );
			}
		}
		catch( Exception ex )
		{
			logError( ex );
		}
		return contract;
	}

	/**
	 * Заполнить контракт данными из ResultSet.
	 *
	 * @param rs ResultSet с данными контракта.
	 * @return контракт.
	 */
	private Contract getContractFromRS( ResultSet rs )
		throws SQLException
	{
		// Reads the row the cursor is on; the caller must have called rs.next() first.
		Contract contract = new Contract();
		contract.setId( rs.getInt( "id" ) );
		contract.setTitle( rs.getString( "title" ) );
		contract.setPswd( rs.getString( "pswd" ) );
		contract.setComment( rs.getString( "comment" ) );
		contract.setBalanceMode( rs.getInt( "mode" ) );
		contract.setBalanceLimit( rs.getBigDecimal( "closesumma" ) );
		contract.setGroups( rs.getLong( "gr" ) );
		contract.setFc( rs.getInt( "fc" ) );
		contract.setParamGroup( rs.getInt( "pgid" ) );
		contract.setDateFrom( rs.getDate( "date1" ) );
		contract.setDateTo( rs.getDate( "date2" ) );
		contract.setDel( rs.getInt( "del" ) );
		contract.setSuperId( rs.getInt( "scid" ) );
		contract.setDependSubList( rs.getString( "sub_list" ) );
		contract.setSubMode( rs.getInt( "sub_mode" ) );
		contract.setStatus( rs.getInt( "status" ) );
		contract.setTitlePatternId( rs.getInt( "title_pattern_id" ) );
		//todo proxy
		contract.setStatusDate( TimeUtils.convertDateToCalendar( rs.getDate( "status_date" ) )  );
		contract.setDomainId( rs.getInt( "domainId" ) );

		return contract;
	}

	/**
	 * Получить набор тарифных планов, подключенных к контракту.
	 *
	 * @param cid id лицевого счета contract.id
	 * @param time на дату, на которую выбираются тарифные планы
	 * @param module мнемоника модуля
	 * @param mid id модуля
	 * @param useChache использовать кэш
	 * @return TariffTreeSet
	 */
	public TariffTreeSet getRealtimeTariffTreeSet( int cid, Date time, String module, int mid, boolean useChache )
	{
		// emid=0 and eid=0 make both branches of the query's entity filter the same, so only links
		// not bound to any entity are returned.
		return getRealtimeTariffTreeSet(cid, time, module, mid, 0, 0, useChache);
	}

	/**
	 * Получить набор тарифных планов, подключенных к контракту на данный момент.
	 *
	 * @param cid id лицевого счета contract.id
	 * @param time на дату, на которую выбираются тарифные планы
	 * @param module мнемоника модуля
	 * @param mid id модуля
	 * @param useChache использовать кэш
	 * @return TariffTreeSet
	 */
	@Deprecated
	public TariffTreeSet getRealtimeTariffTreeSet( int cid, Calendar time, String module, int mid, boolean useChache )
	{
		return getRealtimeTariffTreeSet( cid, time.getTime(), module, mid, 0, 0, useChache );
	}

	@Deprecated
	public TariffTreeSet getRealtimeTariffTreeSet( int cid, Calendar time, String module, int mid, int emid, int eid, boolean useChache )
	{
		return getRealtimeTariffTreeSet(cid, time.getTime(), module, mid, emid, eid, useChache);
	}

	public TariffTreeSet getRealtimeTariffTreeSet( int cid, Date time, String module, int mid, int emid, int eid, boolean useChache )
	{
		TariffTreeBuilder ttb = new TariffTreeBuilder( con );
    		TariffTreeSet result = new TariffTreeSet( module, mid, ttb, cid, useChache );
		// The 8 placeholders are bound 4 per UNION half in the same order (cid, emid, eid, date);
		// keep both halves in step. Only date2 is checked, so links that start after time are also
		// returned. The constant 1/0 column keeps the same tree from both tables as separate rows
		// under UNION. ORDER BY puts entity-bound rows (nonzero emid/eid) first, then
		// contract_tree_link (0) before contract_tariff (1), then pos.
		String query = "SELECT tree_id, date1, date2, emid, eid, 1, pos FROM contract_tariff " +
			"INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id " +
   				"WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? ) " +
			"UNION " +
			"SELECT tree_id, date1, date2, emid, eid, 0, pos FROM contract_tree_link " +
   				"WHERE cid=? AND ((emid=0 AND eid=0) OR (emid=? AND eid=?)) AND (date2 IS NULL OR date2>=?) " +
			"ORDER BY 4 DESC, 5 DESC, 6 ASC, 7 ASC";
		java.sql.Date dt = TimeUtils.convertDateToSqlDate( time );

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
            ps.setInt(1, cid);
            ps.setInt(2, emid);
            ps.setInt(3, eid);
            ps.setDate(4, dt);

            ps.setInt(5, cid);
            ps.setInt(6, emid);
            ps.setInt(7, eid);
            ps.setDate(8, dt);

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					int treeId = rs.getInt( 1 );
					Date dateFrom = rs.getDate( 2 );
					Date dateTo = rs.getDate( 3 );
					int _emid = rs.getInt( 4 );
					int _eid = rs.getInt( 5 );
					result.addTariffTree( treeId, _emid, _eid, dateFrom, dateTo );
				}
			}
		}
		catch( Exception ex )
		{
			// The set may already hold the trees added before the failure.
			logError( ex );
		}
		return result;
	}

	/**
	 * Получить набор тарифных планов, подключенных к контракту на определенную дату.
	 *
	 * @param contractId id лицевого счета contract.id
	 * @param time дата, на которую выбираются тарифные планы.
	 *     Дата определяется в таймзоне, указанной в Calendar.
	 * @param module мнемоника модуля
	 * @param moduleId id модуля
	 * @param useChache использовать кэш
	 * @return TariffTreeSet
	 * @deprecated
	 */
	@Deprecated
	public TariffTreeSet getTariffTreeSetForDay( int contractId, Calendar time, String module, int moduleId, boolean useChache )
	{
		TariffTreeSet tariffTreeSet = null;
		try
		{
			// todo по хорошему time должен быть Instant/LocalTime а не Calendar
			LocalDate localDate = LocalDateTime.ofInstant( time.toInstant(), time.getTimeZone().toZoneId() ).toLocalDate();
			// Any failure, including an SQL error from the LocalDate overload, is logged and gives
			// null.
			tariffTreeSet = getTariffTreeSetForDay( contractId, localDate, module, moduleId, useChache );
		}
		catch( Exception ex )
		{
			logError( ex );
		}
		return tariffTreeSet;
	}

	/**
	 * Получить набор тарифных планов, подключенных к контракту на определенную дату.
	 *
	 * @param contractId id лицевого счета contract.id
	 * @param time дата, на которую выбираются тарифные планы.
	 * @param module мнемоника модуля
	 * @param moduleId id модуля
	 * @param useChache использовать кэш
	 * @return TariffTreeSet
	 */
	public TariffTreeSet getTariffTreeSetForDay( int contractId, LocalDate time, String module, int moduleId, boolean useChache ) throws Exception
	{
		TariffTreeSet result = null;

		TariffTreeBuilder ttb = new TariffTreeBuilder( con );
		result = new TariffTreeSet( module, moduleId, ttb, contractId, useChache );


		// Both date1 and date2 are checked inclusively against the day, so a link ending on that
		// day still counts. No emid/eid filter is applied, so links bound to any entity are
		// returned. Unlike the other lookups, SQL errors are thrown here, not logged.
		String query = "SELECT tree_id, date1, date2, emid, eid, 1, pos FROM contract_tariff " +
				"INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id " +
  					"WHERE cid=? AND ( isNull(date1) OR date1='0000-00-00' OR date1<=? ) AND ( isNull(date2) OR date2='0000-00-00' OR date2>=? ) " +
				"UNION " +
				"SELECT tree_id, date1, date2, emid, eid, 0, pos FROM contract_tree_link " +
  					"WHERE cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) " +
				"ORDER BY 4 DESC, 5 DESC, 6 ASC, 7 ASC";
		java.sql.Date day = TimeUtils.convertLocalDateToSqlDate( time );

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setDate( 2, day );
			ps.setDate( 3, day );

			ps.setInt( 4, contractId );
			ps.setDate( 5, day );
			ps.setDate( 6, day );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					int treeId = rs.getInt( 1 );
					Date dateFrom = rs.getDate( 2 );
					Date dateTo = rs.getDate( 3 );
					int emid = rs.getInt( 4 );
					int eid = rs.getInt( 5 );
					result.addTariffTree( treeId, emid, eid, dateFrom, dateTo );
				}
			}
		}

		return result;
	}


	/**
	 * Получить список контрактов, зависимых от контракта.
	 *
	 * @param contractId id contract.id
	 * @return List[Contract]
	 */
	public List<Contract> getSubContracts( int contractId )
		throws SQLException
	{
		List<Contract> result = new ArrayList<Contract>();
		String query = "SELECT * FROM contract WHERE scid=? ORDER BY title";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getContractFromRS( rs ) );
				}
			}
		}

		return result;
	}

	/**
	 * Проверяет, является ли лицевой счет subcid субдоговором лицевого счета cid.
	 *
	 * @param cid Id основного лицевого счета.
	 * @param subcid Id зависимого лицевого счета.
	 * @return Если контракты связаны то true.
	 */
	public boolean isSubContract( int cid, int subcid )
		throws SQLException
	{
		boolean result = false;
		// Arguments are bound in swapped order: id is subcid and scid is cid. Only a direct link
		// is found, not a chain of super-contracts.
		String query = "SELECT * FROM contract WHERE id=? AND scid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, subcid );
			ps.setInt( 2, cid );

			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
					result = true;
			}
		}
		return result;
	}

	/**
	 * Получить список контрактов, зависимых от контракта.
	 *
	 * @param contractId id contract.id
	 * @param subMode фильтрация по параметру sub_mode
	 * @return List[Contract]
	 */
	public List<Contract> getSubContracts( int contractId, int subMode )
	{
		// On error the list holds whatever rows were read before it, possibly none.
		List<Contract> result = new ArrayList<Contract>();
		String query = "SELECT * FROM contract WHERE scid=? AND sub_mode=? ORDER BY title";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, subMode );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getContractFromRS( rs ) );
				}
			}
		}
		catch( Exception ex )
		{
			logError( ex );
		}

		return result;
	}

	/**
	 * Обновить дату последнего изменения тарифных планов на текущую
	 *
	 * @param cid id
	 * @deprecated
	 */
	@Deprecated
	public void updateLastTariffChange( int cid )
	{
		String query = "UPDATE contract SET last_tariff_change=NOW() WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.executeUpdate();
		}
		catch( Exception ex )
		{
			logError( ex );
		}
	}

	/**
	 * Обновить параметры контракта в БД.
	 */
	public void updateContract( Contract contract )
	{
		// A null contract is silently ignored.
		if( contract != null )
		{
			StringBuilder query = new StringBuilder()
				.append( "UPDATE " ).append( "contract" )
				.append( " SET gr=?, title=?, title_pattern_id=?, pswd=?, date1=?, date2=?," )
				.append( " mode=?, closesumma=?, pgid=?, fc=?, comment=?, del=?," )
				.append( " scid=?, sub_list=?, sub_mode=?, status=?, status_date=?, domainId=? WHERE id=?" );
			try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
			{
				// The index order must match the SET list exactly; id is bound last for the WHERE
				// clause. A missing id updates no rows and gives no error.
				int index = 1;
				ps.setLong( index++, contract.getGroups() );
				ps.setString( index++, contract.getTitle() );
				ps.setInt( index++, contract.getTitlePatternId() );
				ps.setString( index++, contract.getPswd() );
				ps.setDate( index++, TimeUtils.convertDateToSqlDate( contract.getDateFrom() ) );
				ps.setDate( index++, TimeUtils.convertDateToSqlDate( contract.getDateTo() ) );
				ps.setInt( index++, contract.getBalanceMode() );
				ps.setBigDecimal( index++, contract.getBalanceLimit() );
				ps.setInt( index++, contract.getParamGroup() );
				ps.setInt( index++, contract.getFc() );
				ps.setString( index++, contract.getComment() );
				ps.setInt( index++, contract.getDel() );
				ps.setInt( index++, contract.getSuperId() );
				ps.setString( index++, contract.getDependSubList() );
				ps.setInt( index++, contract.getSubMode() );
				ps.setInt( index++, contract.getStatus() );
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( contract.getStatusDate() ) );
				ps.setInt( index++, contract.getDomainId() );
				ps.setInt( index++, contract.getId() );
				ps.executeUpdate();
			}
			catch( Exception ex )
			{
				logError( ex );
			}
		}
	}

	/**
	 * Добавить к лицевому счету новую группу.
	 *
	 * @param contractId contract.id
	 * @param groupId идентификатор добавляемой группы
	 * @throws BGException
	 */
	public void addContractGroup( int contractId, int groupId ) throws BGException
	{
		// gr is a bit mask. groupId 3 ORs in 8 (1<<3). Adding a group that is already set changes
		// nothing.
		String query = "UPDATE contract SET gr=gr|(1<<?) WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, groupId );
			ps.setInt( 2, contractId );
			ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			throw new BGException( "error add contract group", ex );
		}
	}

	/**
	 * Удалить у лицевого счета группу.
	 *
	 * @param contractId
	 * @param groupId идентификатор удаляемой группы
	 * @throws BGException
	 */
	public void deleteContractGroup( int contractId, long groupId ) throws BGException
	{
		// Clears only the groupId bit. Clearing a bit that is not set leaves gr unchanged.
		String query = "UPDATE contract SET gr=gr&~(1<<?) WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setLong( 1, groupId );
			ps.setInt( 2, contractId );
			ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			throw new BGException( "error delete contract group", ex );
		}
	}

	/**
	 * Получить количество лицевых счетов в каждой группе параметров.
	 *
	 * @return ключ - groupId, значение - количество лицевых счетов с этой группой параметров
	 * @throws BGException
	 */
	public Map<Integer, Integer > getContractParameterGroupCountMap() throws BGException
	{
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();

		String query = "SELECT pgid, COUNT(*) FROM contract GROUP BY pgid";
		try(
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery( query );)
		{
			// Parameter groups with no contracts are absent. A NULL pgid is read by getInt as key
			// 0.
			while( rs.next() )
				map.put( rs.getInt(1), rs.getInt( 2 ));
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}

		return map;
	}


	/**
	 * Проверяет подключение лицевому счету сервиса на дату.
	 *
	 * @param contractId contract.id
	 * @param serviceId
	 * @param date дата
	 * @return Если услуги подключена к лицевому счету на дату то true иначе false.
	 * @throws BGException
	 */
	public boolean checkContractService( int contractId, int serviceId, Date date )
		throws BGException
	{
		boolean result = false;

		java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate( date );

		// The range is inclusive at both ends, and a NULL date2 means open-ended. The || is
		// MySQL's OR.
		String query = "SELECT count(*) FROM contract_service " +
			"WHERE cid=? AND sid=? AND date1<=? AND ( isNull( date2 ) || date2 >=? )";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			ps.setInt( 2, serviceId );
			ps.setDate( 3, sqlDate );
			ps.setDate( 4, sqlDate );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
					result = rs.getInt( 1 ) > 0;
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return result;
	}
}
