package ru.seltevo.common.dao;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Id;

/**
 * Beans saved and read through the column annotations, on a temporary table of the test server's
 * database.
 */
public class AbstractDaoTest
	extends ServerTestBase
{
	private static final String TABLE = "tmp_orm_event";

	public static class Event
		extends Id
	{
		private Date time;
		private Date day;

		@Column(name = "time")
		public Date getTime()
		{
			return time;
		}

		@Column(name = "time")
		public void setTime( Date time )
		{
			this.time = time;
		}

		@Column(name = "day")
		public Date getDay()
		{
			return day;
		}

		@Column(name = "day")
		public void setDay( Date day )
		{
			this.day = day;
		}
	}

	private static class EventDao
		extends AbstractIdDao<Event>
	{
		EventDao( Connection con )
		{
			super( con, 0, TABLE );
		}

		@Override
		protected Event getFromRS( ResultSet rs )
			throws BGException
		{
			return ormFromResultSet( rs, Event.class );
		}

		@Override
		protected void updateImpl( Event event )
			throws BGException
		{
			ormUpdateImpl( event );
		}
	}

	private Connection con;

	@Before
	public void openTable()
		throws SQLException
	{
		con = Setup.getSetup().getDBConnectionFromPool();
		try( Statement st = con.createStatement() )
		{
			st.executeUpdate( "CREATE TEMPORARY TABLE " + TABLE + " (id INT NOT NULL AUTO_INCREMENT, time DATETIME NULL, day DATE NULL, PRIMARY KEY (id))" );
		}
	}

	@After
	public void closeTable()
		throws SQLException
	{
		try( Statement st = con.createStatement() )
		{
			st.executeUpdate( "DROP TEMPORARY TABLE IF EXISTS " + TABLE );
		}
		con.close();
	}

	@Test
	public void dateFieldKeepsItsTimeOfDay()
		throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		Event event = new Event();
		event.setTime( format.parse( "2024-05-06 13:45:12" ) );
		event.setDay( format.parse( "2024-05-07 13:45:12" ) );
		EventDao dao = new EventDao( con );
		dao.update( event );

		Event saved = dao.get( event.getId() );
		assertEquals( "2024-05-06 13:45:12", format.format( saved.getTime() ) );
		// a date-only column keeps the date
		assertEquals( "2024-05-07 00:00:00", format.format( saved.getDay() ) );
	}
}
