package ru.seltevo.common.model;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.Column;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * The change log of a DAO, on a temporary table of the test server's database.
 */
public class LoggingAbstractManagerTest
	extends ServerTestBase
{
	private static final String TABLE = "tmp_logged_item";

	public static class Item
		extends Id
	{
		private String title;

		@Column(name = "title")
		public String getTitle()
		{
			return title;
		}

		@Column(name = "title")
		public void setTitle( String title )
		{
			this.title = title;
		}

		@Override
		public String toString()
		{
			return "id=" + getId() + ", title=" + title;
		}
	}

	private static class ItemManager
		extends LoggingAbstractManager<Item>
	{
		ItemManager( Connection con )
		{
			super( con, 0, TABLE, 0 );
		}

		@Override
		protected Item getFromRS( ResultSet rs )
			throws BGException
		{
			return ormFromResultSet( rs, Item.class );
		}

		@Override
		protected void updateImpl( Item item )
			throws BGException
		{
			ormUpdateImpl( item );
		}
	}

	private Connection con;

	@Before
	public void openTables()
		throws SQLException
	{
		con = Setup.getSetup().getDBConnectionFromPool();
		try( Statement st = con.createStatement() )
		{
			st.executeUpdate( "CREATE TEMPORARY TABLE " + TABLE + " (id INT NOT NULL AUTO_INCREMENT, title VARCHAR(100) NOT NULL DEFAULT '', PRIMARY KEY (id))" );
			st.executeUpdate( "CREATE TEMPORARY TABLE " + TABLE + "_log (id INT NOT NULL AUTO_INCREMENT, uid INT NOT NULL DEFAULT 0, cid INT NOT NULL DEFAULT 0,"
				+ " oid INT NOT NULL DEFAULT 0, description TEXT, action INT NOT NULL DEFAULT 0, dt TIMESTAMP, PRIMARY KEY (id))" );
		}
		// the log table is there already
		Setup.getSetup().putObject( "created.log." + TABLE, true );
	}

	@After
	public void closeTables()
		throws SQLException
	{
		try( Statement st = con.createStatement() )
		{
			st.executeUpdate( "DROP TEMPORARY TABLE IF EXISTS " + TABLE + ", " + TABLE + "_log" );
		}
		con.close();
	}

	@Test
	public void changedFieldOfSavedItemIsLogged()
		throws Exception
	{
		ItemManager manager = new ItemManager( con );
		Item item = new Item();
		item.setTitle( "first" );
		manager.update( item );

		Item changed = new Item();
		changed.setId( item.getId() );
		changed.setTitle( "second" );
		manager.update( changed );
		assertEquals( "second", manager.get( item.getId() ).getTitle() );

		// saved again unchanged: nothing to log
		manager.update( changed );

		try( PreparedStatement ps = con.prepareStatement( "SELECT action, description FROM " + TABLE + "_log WHERE oid=? ORDER BY id" ) )
		{
			ps.setInt( 1, item.getId() );
			StringBuilder log = new StringBuilder();
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					log.append( rs.getInt( 1 ) ).append( ": " ).append( rs.getString( 2 ) ).append( "\n" );
				}
			}
			assertEquals( "0: id=" + item.getId() + ", title=first\n1: id=" + item.getId() + ", title=second\n", log.toString() );
		}
	}
}
