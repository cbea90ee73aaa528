/*
 * Wraps one JDBC connection with helpers for scripts that load and maintain contracts: contract
 * parameters, tariffs, groups, payments, charges, statuses, notes and bulk removal by group. The
 * DAO and manager objects are built lazily on first use, all bound to the same connection, and
 * cached for later calls. Bulk removal either runs on the caller's connection, committing after
 * each contract when auto-commit is off, or hands contract ids to worker runnables that each open
 * their own connection. As an AutoCloseable it fits try-with-resources, and close releases only
 * some of the cached helpers.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.admin.bean.AddressManager;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractNoteDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

public class ScriptUtils extends BGLogger
		implements AutoCloseable
{
	/**
	 * Shared by every DAO and manager created here; within this class only removeContracts commits
	 * on it.
	 */
	private Connection con;

	/**
	 * Used to format address titles and, cast to Setup, by the removal workers.
	 */
	private DefaultServerSetup setup;

	private ContractParameterPrefDao _contractParameterPrefDao;

	private ContractTariffDao _contractTariffDao;

	private ContractRemover _remover;

	private ContractManager _contractManager;

	private BalanceUtils _balanceUtils;

	private ContractModuleManager _contractModuleManager;

	private ContractDao _contractDao;

	private PaymentDao _paymentDao;

	private ChargeDao _chargeDao;

	private ContractStatusDao _contractStatusDao;

	/**
	 * Stores both references without opening anything; helpers are built on demand.
	 */
	public ScriptUtils( DefaultServerSetup setup, Connection con )
	{
		super();
		this.setup = setup;
		this.con = con;
	}

	/**
	 * Takes its configuration from the global Setup.getSetup().
	 */
	public ScriptUtils( Connection con )
	{
		this( Setup.getSetup(), con );
	}

	/**
	 * Each lazy getter below builds its helper on the first call and returns the cached instance
	 * after that; none of them is synchronized.
	 */
	private ContractParameterPrefDao contractParameterPrefDao()
	{
		if( _contractParameterPrefDao == null )
		{
			_contractParameterPrefDao = new ContractParameterPrefDao( con );
		}
		return _contractParameterPrefDao;
	}

	private ContractTariffDao contractTariffDao()
	{
		if( _contractTariffDao == null )
		{
			_contractTariffDao = new ContractTariffDao( con );
		}
		return _contractTariffDao;
	}

	private ContractRemover contractRemover()
		throws SQLException
	{
		if( _remover == null )
		{
			_remover = new ContractRemover( con, null );
		}
		return _remover;
	}

	private ContractManager contractManager()
	{
		if( _contractManager == null )
		{
			_contractManager = new ContractManager( con );
		}
		return _contractManager;
	}

	private BalanceUtils balanceUtils()
	{
		if( _balanceUtils == null )
		{
			_balanceUtils = new BalanceUtils( con );
		}
		return _balanceUtils;
	}

	private ContractModuleManager contractModuleManager()
	{
		if( _contractModuleManager == null )
		{
			_contractModuleManager = new ContractModuleManager( con );
		}
		return _contractModuleManager;
	}

	private ContractDao contractDao()
	{
		if( _contractDao == null )
		{
			_contractDao = new ContractDao( con, 0 );
		}
		return _contractDao;
	}

	private PaymentDao paymentDao()
	{
		if( _paymentDao == null )
		{
			_paymentDao = new PaymentDao( con );
		}
		return _paymentDao;
	}

	private ChargeDao chargeDao()
	{
		if( _chargeDao == null )
		{
			_chargeDao = new ChargeDao( con );
		}
		return _chargeDao;
	}

	private ContractStatusDao contractStatusDao()
	{
		if( _contractStatusDao == null )
		{
			_contractStatusDao = new ContractStatusDao( con );
		}
		return _contractStatusDao;
	}

	@Override
	public void close()
		throws BGException
	{
		// Only the remover, the balance helper and the cached contract DAO are closed, and only if
		// they were created; the connection itself stays open.
		if( _remover != null )
		{
			_remover.close();
		}
		if( _balanceUtils != null )
		{
			_balanceUtils.close();
		}
		if( _contractDao != null )
		{
			_contractDao.close();
		}
	}

	public void addContractParameter( int contractId, int parameterId, String value )
		throws Exception
	{
		addContractParameter( contractId, parameterId, value, null );
	}

	/**
	 * Writes one value into a contract parameter, choosing the storage by the parameter's
	 * configured type. A null or empty value writes nothing. For email and phone the comment is
	 * the new contact's note, while for dates it is the parse pattern.
	 */
	public void addContractParameter( int contractId, int parameterId, String value, String comment )
		throws Exception
	{
		if( Utils.isEmptyString( value ) )
		{
			return;
		}

		ContractParameterPrefDao contractParameterPrefDao = this.contractParameterPrefDao();
		ContractParameterPref cpp = contractParameterPrefDao.get( parameterId );

		// A fresh contract DAO scoped to this call rather than the cached one, closed once the
		// switch finishes.
		try (ContractDao contractDao = new ContractDao( con, 0 ))
		{
			switch( cpp.getType() )
			{
				case TYPE_TEXT:
					contractDao.updateContractParameter( contractId, new EntityAttrText( contractId, parameterId, value ) );
					break;
				case TYPE_EMAIL:
					// Loads the stored email attribute or starts an empty one, so the new address
					// is added to the existing contacts rather than replacing them.
					EntityAttrEmail attrEmail = contractDao.getContractParameterEmail( contractId, parameterId )
							.orElse( new EntityAttrEmail( contractId, parameterId ) );
					attrEmail.addContact( value, comment );
					contractDao.updateContractParameter( contractId, attrEmail );
					break;
				case TYPE_DATE:
					// A blank pattern falls back to day.month.year separated by dots.
					if( Utils.isBlankString( comment ) )
					{
						comment = "dd.MM.yyyy";
					}
					java.util.Date date = TimeUtils.parseDate( value, comment );
					contractDao.updateContractParameter( contractId, new EntityAttrDate( contractId, parameterId, date ) );
					break;
				case TYPE_PHONE:
					// Same add-to-existing handling as email.
					EntityAttrPhone attrPhone = contractDao.getContractParameterPhone( contractId, parameterId )
							.orElse( new EntityAttrPhone( contractId, parameterId ) );
					attrPhone.addContact( value, comment );
					contractDao.updateContractParameter( contractId, attrPhone );
					break;
				case TYPE_FLAG:
					// Utils.parseBoolean decides which strings count as true.
					contractDao.updateContractParameter( contractId, new EntityAttrBoolean( contractId, parameterId, Utils.parseBoolean( value ) ) );
					break;
				case TYPE_LIST:
				{
					// -1 marks not found; only a positive id is accepted as a match.
					int foundId = -1;

					try
					{
						String query = "SELECT id, title FROM contract_parameter_type_7_values WHERE pid=?";

						PreparedStatement ps = con.prepareStatement( query );
						ps.setInt( 1, parameterId );

						ResultSet rs = ps.executeQuery();
						while( rs.next() )
						{
							int id = rs.getInt( 1 );
							String title = rs.getString( 2 );

							// Both sides are trimmed and case is ignored, and the first matching
							// row wins; value " Yes " matches title "yes".
							if( Utils.notBlankString( title ) && value.trim().equalsIgnoreCase( title.trim() ) )
							{
								foundId = id;
								break;
							}
						}
						rs.close();
						ps.close();
					}
					catch( Exception e )
					{
						// Any SQL failure reaches the caller as a BGException.
						throw new BGException( "error get list values", e );
					}
					if( foundId > 0 )
					{
						contractDao.updateContractParameter( contractId, new EntityAttrList( contractId, parameterId, foundId, "" ) );
					}
					else
					{
						// An unknown list value throws, so the parameter is not changed.
						throw new BGMessageException( "Значение списка (" + value + ") для pid=" + parameterId + " не найдено, cid=" + contractId );
					}
					break;
				}
				default:
					// Multi-list, address and any other type cannot be written here; address
					// parameters are written by addContractAddressParameter.
					throw new RuntimeException( "unsupported type '" + cpp.getType() + "' parameter " + parameterId );
			}
		}
	}

	/**
	 * Reads a parameter back as a string according to its type; an unknown parameter id throws
	 * BGException.
	 */
	public String getContractParameter( int contractId, int parameterId )
		throws Exception
	{
		ContractParameterPrefDao contractParameterPrefDao = this.contractParameterPrefDao();

		ContractParameterPref cpp = contractParameterPrefDao.get( parameterId );
		if( cpp == null )
		{
			throw new BGException( "parameter pid=" + parameterId + " not found" );
		}

		try (ContractDao contractDao = new ContractDao( con, 0 ))
		{
			// Both helpers are opened per call and closed by try-with-resources even when a case
			// returns early.
			try (ContractParameterManager contractParameterManager = new ContractParameterManager( con ))
			{
				switch( cpp.getType() )
				{
					case TYPE_TEXT:
						return contractDao.optContractParameterTextAsString( contractId, parameterId ).orElse( null );
					case TYPE_EMAIL:
					case TYPE_PHONE:
						return contractParameterManager.getTextlikeParam( contractId, parameterId );
					case TYPE_FLAG:
						// An unset flag reads as "false", whereas text, list, multi-list and
						// address return null when unset.
						return contractDao.getContractParameterBoolean( contractId, parameterId, false ).toString();
					case TYPE_LIST:
						return contractDao.getContractParameterListAsString( contractId, parameterId ).orElse( null );
					case TYPE_MULTILIST:
						return contractDao.getContractParameterMultiListAsString( contractId, parameterId ).orElse( null );
					case TYPE_ADDRESS:
						return contractDao.getContractParameterAddressAsString( contractId, parameterId ).orElse( null ) ;
					default:
						throw new BGException( "unsupported type '" + cpp.getType() + "' parameter pid=" + parameterId );
				}
			}
		}
	}

	public AddressStruct getContractParameterAddress( int contractId, int pidAddress )
	{
		return new AddressManager( con ).getAddress( contractId, pidAddress );
	}

	public Optional<AddressStruct> optContractParameterAddress( int contractId, int pidAddress )
	{
		// Same lookup as getContractParameterAddress, wrapped in an Optional.
		return Optional.ofNullable( new AddressManager( con ).getAddress( contractId, pidAddress ) );
	}

	public boolean isContractParameterAddress( int pidAddress )
		throws Exception
	{
		ContractParameterPrefDao contractParameterPrefDao = this.contractParameterPrefDao();
		ContractParameterPref cpp = contractParameterPrefDao.get( pidAddress );
		// An unknown parameter id yields false here instead of an exception.
		if( cpp == null )
		{
			return false;
		}

		return cpp.getType() == ContractParameterPrefType.TYPE_ADDRESS;
	}

	/**
	 * Stores an address parameter, then calls CommentPatternManager.updateContractComment for the
	 * contract. With houseId > 0 the address is resolved from the house and titled using format
	 * key "0". Otherwise a free-text address with house 0 is stored, titled from the user strings:
	 * "Lenina", "5" and flat "12" give "Lenina, 5 - 12".
	 */
	public void addContractAddressParameter( int cid, int pid, int countryId, int cityId, int streetId, int houseId, String flat, String streetUserValue, String houseUserValue )
		throws Exception
	{
		String comment = "";

		EntityAttrAddress address = null;

		if( houseId > 0 )
		{
			// The attribute takes flat and room from this struct rather than from the raw flat
			// argument.
			AddressStruct addressStruct = AddressUtils.getAddressStruct( con, houseId, flat, "", null, null, comment );
			address =
					EntityAttrAddress.builder( cid, pid ).setHouseId( houseId ).setFlat( addressStruct.getFlat() ).setRoom( addressStruct.getRoom() ).setPod( 0 ).setFloor( 0 )
							.setComment( comment ).setFormatKey( "0" ).setTitle( AddressUtils.getAddress( setup, addressStruct, "0" ) ).build();
		}
		else
		{
			address = EntityAttrAddress.builder( cid, pid ).setHouseId( 0 ).setFlat( null ).setRoom( "" ).setPod( 0 ).setFloor( 0 ).setComment( comment ).setFormatKey( null )
					.setTitle( streetUserValue + ", " + houseUserValue + " - " + flat ).build();
		}

		try (ContractDao contractDao = new ContractDao( con, 0 ))
		{
			contractDao.updateContractParameter( cid, address );
		}

		// Runs after the parameter write on both paths.
		new CommentPatternManager( con ).updateContractComment( cid );
	}

	public Map<String, Integer> getBillingTariffMap()
		throws SQLException
	{
		// Keys are lower-cased titles, so lookups need a lower-cased key; titles that differ only
		// in case collide, and the row read last keeps the key.
		Map<String, Integer> tarifMap = new HashMap<>();

		String query = "SELECT id, title FROM tariff_plan";
		PreparedStatement ps = con.prepareStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			tarifMap.put( rs.getString( 2 ).toLowerCase(), rs.getInt( 1 ) );
		}
		rs.close();
		ps.close();

		return tarifMap;
	}

	public int addNewTariff( String title )
		throws Exception
	{
		// дерево услуг
		int treeId = new TariffTreeBuilder( con ).createTree();

		// тариф
		String query = "INSERT INTO tariff_plan SET title=?, tree_id=?";
		try (PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ))
		{
			ps.setString( 1, title );
			ps.setInt( 2, treeId );
			ps.executeUpdate();

			return ServerUtils.lastInsertId( ps );
		}
	}

	public void addContractTariff( int cid, int tariffId, Date date1, String comment )
		throws Exception
	{
		ContractTariff contractTariff = new ContractTariff();
		contractTariff.setContractId( cid );
		contractTariff.setTariffPlanId( tariffId );
		// Only the start of the period is set here.
		contractTariff.getPeriod().setDateFrom( date1 );
		contractTariff.setComment( comment );

		contractTariffDao().update( contractTariff );
	}

	/**
	 * Добавление договора в группу.
	 */
	public void addContractGroup( int contractId, int groupId )
		throws BGException
	{
		contractManager().addContractGroup( contractId, groupId );
	}

	/**
	 * Удаление договора из группы.
	 */
	public void deleteContractGroup( int contractId, int groupId )
		throws BGException
	{
		contractManager().deleteContractGroup( contractId, groupId );
	}

	/**
	 * Проверка договора на вхождение в группы договора.
	 *
	 * @param contractId id договора
	 * @param contractGroups маска группы
	 * @return возвращает true, если договор относится к искомой группе, false - если нет.
	 * @throws BGException
	 */
	public boolean checkOnGroup( int contractId, long contractGroups )
		throws BGException
	{
		try
		{
			// contract.gr is a bit mask and any shared bit is a match: contractGroups 6 matches a
			// contract whose gr is 4 or 2, but not one whose gr is 1.
			String query = "SELECT id FROM contract WHERE id=" + contractId + " AND contract.gr&" + contractGroups + ">0 ";

			try (Statement ps = con.createStatement();
					ResultSet rs = ps.executeQuery( query ))
			{
				return rs.next();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( "error sql check on group", e );
		}
	}

	public List<Contract> getGroupContracts( long groupMask )
		throws BGException
	{
		// Only the group mask and fixed flag values are set; the list comes from the cached
		// contract DAO.
		ContractFilters contractFilters = ContractFilters.builder()
				.setTitle( null )
				.setComment( null )
				.setFaceType( -2 )
				.setGroupMask( groupMask )
				.setSubContracts( true )
				.setClosed( false )
				.setHidden( false )
				.build();

		return contractDao().list( contractFilters, null, "title", null );
	}

	public int removeContracts( int group )
		throws Exception
	{
		// Turns the single group number into a mask with Utils.enumToMask.
		return removeContracts( Utils.enumToMask( String.valueOf( group ) ) );
	}

	public int removeContracts( long groups )
		throws Exception
	{
		// Removes without exclusions.
		return removeContracts( groups, null );
	}

	/**
	 * Приводит перечень кодов через запятую к списку целых чисел для подстановки в SQL.
	 */
	private static String idList( String ids )
	{
		StringBuilder result = new StringBuilder();
		for( String id : ids.split( "," ) )
		{
			if( result.length() > 0 )
			{
				result.append( ',' );
			}
			// Each comma-separated entry is trimmed and parsed as an int, so only numbers reach
			// the SQL and a non-numeric entry throws NumberFormatException; " 3, 7 " becomes
			// "3,7".
			result.append( Integer.parseInt( id.trim() ) );
		}
		return result.toString();
	}

	/**
	 * Removes, one at a time on this connection, every contract sharing a bit with groups except
	 * the listed ids, and returns how many it removed.
	 */
	public int removeContracts( long groups, String exceptIds )
		throws Exception
	{
		ContractRemover remover = this.contractRemover();

		String query = "SELECT id FROM contract WHERE gr & ? > 0 ";

		if( Utils.notBlankString( exceptIds ) )
		{
			query += " AND id NOT IN (" + idList( exceptIds ) + ")";
		}

		int count = 0;
		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			ps.setLong( 1, groups );
			try (ResultSet rs = ps.executeQuery())
			{
				while( rs.next() )
				{
					int cid = rs.getInt( 1 );

					remover.removeContract( cid, false );
					count++;

					// With auto-commit off each removal is committed on its own, so a later
					// failure keeps the contracts already removed.
					if( !con.getAutoCommit() )
					{
						con.commit();
					}
				}
			}
		}
		return count ;
	}

	/**
	 * Selects contracts as removeContracts does but removes them on theadCount workers; contract
	 * id cid goes to worker cid % theadCount, so cid 10 with 3 workers goes to worker 1. Nothing
	 * is returned; failures after the pool starts are logged rather than thrown.
	 */
	public void removeContractsMultiThread( int group, String exceptIds, int theadCount )
		throws SQLException, BGException
	{
		long groups = Utils.enumToMask( String.valueOf( group ) );

		String query = "SELECT id FROM contract WHERE gr & ? > 0 ";

		if( Utils.notBlankString( exceptIds ) )
		{
			query += " AND id NOT IN (" + idList( exceptIds ) + ")";
		}

		ScheduledExecutorService service = Executors.newScheduledThreadPool( theadCount );
		List<RemoveThread> threads = new ArrayList<>();
		for( int i = 0; i < theadCount; i++ )
		{
			// Each worker opens its own connections from this setup.
			RemoveThread thread = new RemoveThread( (Setup)setup );
			threads.add( thread );
			service.execute( thread );
		}

		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			ps.setLong( 1, groups );
			try (ResultSet rs = ps.executeQuery())
			{
				while( rs.next() )
				{
					int cid = rs.getInt( 1 );
					int idx = cid % theadCount;
					threads.get( idx ).addContract( cid );
				}
			}

			// A -1 sentinel for each worker, queued after all of its ids, stops it once its queue
			// is drained.
			for( int i = 0; i < theadCount; i++ )
			{
				threads.get( i ).finish();
			}

			// Waits at most five hours; if that runs out the method returns while workers may
			// still be removing.
			service.shutdown();
			service.awaitTermination( 5, TimeUnit.HOURS );
		}
		catch( Exception ex )
		{
			// On failure the pool is shut down at once, which interrupts running workers.
			logError( ex );
			service.shutdownNow();
		}
	}

	/**
	 * A queue-fed worker: the caller thread pushes ids and run consumes them until the -1
	 * sentinel. The queue is unbounded, so put does not wait for space.
	 */
	private static class RemoveThread implements Runnable
	{
		BlockingQueue<Integer> queue = new LinkedBlockingQueue<>();

		private final Setup setup;

		public RemoveThread( Setup setup )
		{
			this.setup = setup;
		}

		public void addContract( int contractId )
			throws InterruptedException
		{
			queue.put( contractId );
		}

		public void finish()
			throws InterruptedException
		{
			queue.put( -1 );
		}

		public void run()
		{
			ServerContext context = null;
			ThreadContext parentContext = null;
			// Each worker has its own connection set and ServerContext, pushed for the whole loop
			// and popped in finally even on error.
			try (ConnectionSet connectionSet = ConnectionSet.newInstance( setup, true ))
			{
				try (Connection con = connectionSet.getConnection())
				{
					try (ContractRemover remover = new ContractRemover( con, null ))
					{
						context = new ServerContext( setup, connectionSet, 0, 0 );
						parentContext = ServerContext.push( context );

						Integer cid = null;
						// take blocks until an id arrives.
						while( ( cid = queue.take() ).intValue() != -1 )
						{
							remover.removeContract( cid, false );
							if( !con.getAutoCommit() )
							{
								con.commit();
							}
						}
					}
				}
			}
			catch( Exception ex )
			{
				// An error ends only this worker; ids still in its queue are left unremoved.
				BGLogger.error( ex );
			}
			finally
			{
				ServerContext.pop( context, parentContext );
			}
		}
	}

	public void setBalance( int contractId, Date date )
		throws BGException
	{
		// Recalculates the balance from the given date; note the argument order is the reverse of
		// getBalance.
		balanceUtils().updateBalance( date, contractId );
	}

	public BigDecimal getBalance( Date time, int contractId )
		throws BGException
	{
		return balanceUtils().getBalance( time, contractId );
	}

	public void addContractPayment( int cid, int paymentTypeId, java.util.Date date, BigDecimal sum, String comment )
		throws Exception
	{
		// Payments, like charges below, are recorded with user id 0.
		paymentDao().update( Payment.builder().setDate( date ).setContractId( cid )
				.setTypeId( paymentTypeId ).setUserId( 0 )
				.setSum( sum )
				.setComment( comment )
				.build() );
	}

	public void addContractCharge( int cid, int chargeTypeId, java.util.Date date, BigDecimal sum, String comment )
		throws Exception
	{
		chargeDao().update( Charge.builder().setDate( date ).setContractId( cid )
				.setTypeId( chargeTypeId ).setUserId( 0 )
				.setSum( sum )
				.setComment( comment )
				.build() );
	}

	public void addContractModule( int cid, int mid )
		throws BGException
	{
		contractModuleManager().addContractModule( cid, mid );
	}

	public void updateNote( int contractId, String title, String text )
		throws Exception
	{
		// Only a null text skips the write; an empty string still creates a note, stored hidden
		// with user 0 and the current time.
		if( text == null )
		{
			return;
		}

		new ContractNoteDao( con ).update( ContractNote.builder().setTitle( title ).setComment( text )
				.setContractId( contractId ).setUserId( 0 ).setVisible( false ).setDateTime( LocalDateTime.now() )
				.build() );
	}

	public void setStatus( int contractId, int status, Date dateFrom, String comment )
		throws Exception
	{
		setStatus( contractId, status, dateFrom, comment, false );
	}

	public void setStatus( int contractId, int status, Date dateFrom, String comment, boolean processEvent )
		throws Exception
	{
		ContractStatus newStatus = ContractStatus.builder()
				.setContractId( contractId )
				.setStatus( status )
				.setDateFrom( dateFrom )
				.setComment( comment )
				.build();

		// Changes the status as user 0; the four-argument overload passes processEvent false.
		contractStatusDao().changeStatus( newStatus, 0, processEvent );
	}
}
