/*
 * Reads and writes a contract's personal tariffs, which are rows of contract_tree_link, over a
 * JDBC connection the caller supplies and this class never closes. Every read builds its beans
 * through getFromRs, so the mapping from columns to fields lives in one place, and every list
 * comes back ordered by pos and then date1. Saving a new tariff first creates a tariff tree and
 * stores that tree's id in the row. Updating a tariff never touches tree_id.
 * getParentTreeTariffIds joins through module_tariff_tree to tariff_plan to find the plans whose
 * trees are parents of the contract's personal trees.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/***
 * Бин для работы с персональными тарифами договора
 * 
 * 
 */
public class PersonalTariffManager
{
	private final static String TABLE_NAME = "contract_tree_link";

	/**
	 * The caller owns this connection. Statements and result sets are closed by
	 * try-with-resources, but the connection is left open.
	 */
	private Connection con;

	public PersonalTariffManager( Connection con )
	{
		this.con = con;
	}

	public List<PersonalTariff> getPersonalTariffList( int contractId ) throws Exception
	{
		List<PersonalTariff> result = new ArrayList<>();
		// Returns every row of the contract, with no filter on dates.
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE cid=? ORDER BY pos, date1";
		try( PreparedStatement ps = this.con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getFromRs( rs ) );
				}
			}
		}
		return result;
	}

	/***
	 * Возвращает тарифы, действующие на определённую дату
	 *
	 * @param contractId
	 * @param time
	 * @return
	 * @throws Exception
	 */
	public List<PersonalTariff> getPersonalTariffList( int contractId, Date time ) throws Exception
	{
		List<PersonalTariff> result = new ArrayList<>();
		// A NULL date1 or date2 means the period is open on that side, so a row with both dates
		// NULL matches any time.
		String query = "SELECT * FROM " + TABLE_NAME +
			" WHERE cid=?" +
			" AND (date1 IS NULL OR date1<=?)" +
			" AND (date2 IS NULL OR date2>=?)" +
			" ORDER BY pos, date1";

		try( PreparedStatement ps = this.con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			// The same day is bound to both placeholders: the period must start on or before it
			// and end on or after it.
			ps.setDate( 2, TimeUtils.convertDateToSqlDate( time ) );
			ps.setDate( 3, TimeUtils.convertDateToSqlDate( time ) );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getFromRs( rs ) );
				}
			}
		}
		return result;
	}

	/***
	 * Возвращает тарифы, действующие хоть в одной дате в диапазоне
	 *
	 * @param contractId
	 * @param date1
	 * @param date2
	 * @return
	 * @throws Exception
	 */
	public List<PersonalTariff> getPersonalTariffList( int contractId, Date date1, Date date2) throws Exception
	{
		List<PersonalTariff> result = new ArrayList<>();
		// The query is an overlap test: a row's period meets the range when it starts on or before
		// the range end and ends on or after the range start.
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE cid=?" +
				" AND (date1 IS NULL OR date1<=?)" +
				" AND (date2 IS NULL OR date2>=?)" +
				" ORDER BY pos, date1";

		try( PreparedStatement ps = this.con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			// The arguments are bound crosswise on purpose. For a range of days 10..20, a row
			// covering 15..30 passes (15<=20 and 30>=10), while a row covering 21..30 fails
			// because 21>20.
			ps.setDate( 2, TimeUtils.convertDateToSqlDate(date2));
			ps.setDate( 3, TimeUtils.convertDateToSqlDate(date1));
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getFromRs( rs ) );
				}
			}
		}

		return result;
	}

	public void updatePersonalTariff( PersonalTariff tariff ) throws Exception
	{
		// A positive id selects UPDATE. Zero or a negative id means a new row, written with the
		// INSERT ... SET form.
		boolean update = tariff.getId() > 0;

		String query = update ? 
				"UPDATE " + TABLE_NAME + " SET date1=?, date2=?, title=?, pos=?, title_web=?, config=? WHERE id=?"
				:
				"INSERT INTO " + TABLE_NAME + " SET date1=?, date2=?, title=?, pos=?, title_web=?, config=?,cid=?, tree_id=?";

		if( !update )
		{
			// The tree is created before the insert so its id can fill tree_id. The UPDATE
			// statement has no tree_id column, so an existing row keeps its tree.
			TariffTreeBuilder builder = new TariffTreeBuilder( this.con );
			int treeId = builder.createTree();
			tariff.setTreeId( treeId );
		}


		try( PreparedStatement ps = this.con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( tariff.getDate1() ) );
			ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( tariff.getDate2() ) );
			ps.setString( index++, tariff.getTitle() );
			ps.setInt( index++, tariff.getPos() );
			// When the web should use the main title, title_web is stored as NULL. getFromRs turns
			// that NULL back into the flag set to true and a copy of the title.
			ps.setString( index++, tariff.isUseTitleInWeb() ? null : tariff.getTitleWeb() );
			ps.setString( index++, tariff.getConfig() );

			// Parameter order must match the placeholders: UPDATE ends with id, while INSERT ends
			// with cid and then tree_id.
			if( update )
			{
				ps.setInt( index++, tariff.getId() );
			}
			else
			{
				ps.setInt( index++, tariff.getContractId() );
				ps.setInt( index++, tariff.getTreeId() );
			}

			ps.executeUpdate();
			if( !update )
			{
				// The generated key is written back into the bean, so after an insert the caller
				// holds the new id.
				tariff.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	public void deletePersonalTariff( int id ) throws Exception
	{
		String query = "DELETE FROM " + TABLE_NAME + " WHERE id=?";
		try( PreparedStatement ps = this.con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	public PersonalTariff getPersonalTariff( int id ) throws Exception
	{
		// Stays null when no row has this id.
		PersonalTariff result = null;
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE id=?";
		try( PreparedStatement ps = this.con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					result = getFromRs( rs );
				}
			}
		}
		return result;
	}

	private PersonalTariff getFromRs( ResultSet rs ) throws SQLException
	{
		PersonalTariff result = new PersonalTariff();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( "date1" ) ) );
		result.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( "date2" ) ) );
		result.setTreeId( rs.getInt( "tree_id" ) );
		result.setPos( rs.getInt( "pos" ) );

		String titleWeb = rs.getString( "title_web" );
		// A NULL title_web means the web shows the main title, so titleWeb is filled with the
		// title rather than left null.
		result.setUseTitleInWeb( titleWeb == null );
		result.setTitleWeb( titleWeb == null ? result.getTitle() : titleWeb );

		result.setConfig( rs.getString( "config" ) );

		return result;
	}

	/**
	 * Получить идентификаторы тарифных планов, деревья которых являются родительскими для деревьев персональных
	 * тарифов договора.
	 * 
	 * Номер договора и дата
	 *
	 * @return
	 * @throws Exception
	 */
	public Set<Integer> getParentTreeTariffIds( int contractId, Date date ) throws Exception
	{
		// A set, so a parent plan shared by several personal tariffs appears once.
		Set<Integer> result = new HashSet<>();
		String query = "SELECT tariff_plan.id FROM " + TABLE_NAME + 
			" LEFT JOIN module_tariff_tree ON module_tariff_tree.tree_id=" + TABLE_NAME + ".tree_id" +
			" LEFT JOIN tariff_plan ON tariff_plan.tree_id=module_tariff_tree.parent_tree" +
			" WHERE " + TABLE_NAME + ".cid=?" +
			" AND tariff_plan.id IS NOT NULL" +
			" AND (?" +
			" IS NULL OR" + 
			" ((" +
			" date1 IS NULL OR date1<=?" +
			" ) AND (" +
			" date2 IS NULL OR date2>=?" +
			" ))" + 
			")";

		try(PreparedStatement ps = this.con.prepareStatement( query ))
		{
			// One converted value fills the NULL test and both period bounds.
			final java.sql.Date sqlDate =  TimeUtils.convertDateToSqlDate( date );
			ps.setInt( 1, contractId );
			ps.setDate( 2, sqlDate );
			ps.setDate( 3, sqlDate );
			ps.setDate( 4, sqlDate );
			try(final ResultSet rs = ps.executeQuery())
			{
				while( rs.next() )
				{
					result.add( rs.getInt( 1 ) );
				}
			}
		}
		return result;
	}
}
