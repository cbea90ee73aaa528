package ru.seltevo.bgbilling.client.directory.address;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.client.directory.address.sync.AddressSynchronizer;
import seltevo.billing.module.common.BGControlPanelButtonGroup;
import seltevo.billing.module.common.table.BGTable;

/**
 * The standalone address synchronizer copies the address directory of the main database
 * (A, `billing`) into a secondary one (B, `billing_sync`, its tables made here) and back.
 * -Dsync.db.host=host:port points both at another MariaDB (default 127.0.0.1:3306).
 */
public class AddressSynchronizerTest
{
	private static final String HOST = System.getProperty( "sync.db.host", "127.0.0.1:3306" );
	private static final String TAG = "sync-test ";

	private Connection a;
	private AddressSynchronizer sync;

	@Before
	public void setUp()
		throws Exception
	{
		a = DriverManager.getConnection( "jdbc:mariadb://" + HOST + "/billing", "bill", "bill" );
		try( Statement st = a.createStatement() )
		{
			st.executeUpdate( "CREATE DATABASE IF NOT EXISTS billing_sync" );
			for( String table : new String[] { "address_country", "address_city", "address_area", "address_street", "address_quarter", "address_house" } )
			{
				st.executeUpdate( "DROP TABLE IF EXISTS billing_sync." + table );
				st.executeUpdate( "CREATE TABLE billing_sync." + table + " LIKE billing." + table );
			}
		}
		// the program's settings (data.properties) give way to JVM properties of the same name
		System.setProperty( "db.main.url", "jdbc:mariadb://" + HOST + "/billing" );
		System.setProperty( "db.secondary.url", "jdbc:mariadb://" + HOST + "/billing_sync" );
	}

	@After
	public void tearDown()
		throws Exception
	{
		for( String name : new String[] { "mainConnectionPool", "secondaryConnectionPool" } )
			if( sync != null )
				( (AutoCloseable)field( name ).get( sync ) ).close();
		update( "DELETE FROM address_country WHERE title LIKE ?", TAG + "%" );
		update( "DELETE FROM address_city WHERE title LIKE ?", TAG + "%" );
		a.close();
		System.clearProperty( "db.main.url" );
		System.clearProperty( "db.secondary.url" );
	}

	@Test
	public void syncAtoBTakesTheIdAndMovesTheConflictingRow()
		throws Exception
	{
		int a1 = update( "INSERT INTO address_country SET title=?", TAG + "1" );
		int a2 = update( "INSERT INTO address_country SET title=?", TAG + "2" );
		// B already holds another country with its city under the first id
		update( "INSERT INTO billing_sync.address_country SET id=?, title='Другая'", a1 );
		update( "INSERT INTO billing_sync.address_city SET id=1, country_id=?, title='Город B'", a1 );

		sync = openWindow();
		select( "primaryTable", a1, a2 );
		invoke( "synchronize" );

		assertEquals( TAG + "1", value( "SELECT title FROM billing_sync.address_country WHERE id=?", a1 ) );
		assertEquals( TAG + "2", value( "SELECT title FROM billing_sync.address_country WHERE id=?", a2 ) );
		assertEquals( "Другая", value( "SELECT c.title FROM billing_sync.address_city t JOIN billing_sync.address_country c ON c.id=t.country_id WHERE t.id=?", 1 ) );
		assertEquals( "3", value( "SELECT count(*) FROM billing_sync.address_country WHERE id>?", 0 ) );
	}

	@Test
	public void syncBtoACopiesTheCountryAndRenumbersItsCitiesInB()
		throws Exception
	{
		update( "INSERT INTO billing_sync.address_country SET id=900000, title=?", TAG + "B" );
		update( "INSERT INTO billing_sync.address_city SET id=1, country_id=900000, title='Город B'" );

		sync = openWindow();
		click( "mode", "BtoA" );
		select( "secondaryTable", 900000 );
		invoke( "synchronize" );

		String id = value( "SELECT id FROM address_country WHERE title=?", TAG + "B" );
		assertEquals( TAG + "B", value( "SELECT title FROM billing_sync.address_country WHERE id=?", id ) );
		assertEquals( id, value( "SELECT country_id FROM billing_sync.address_city WHERE id=?", 1 ) );
	}

	@Test
	public void syncBtoACityLeavesHousesWithoutACityAlone()
		throws Exception
	{
		int country = update( "INSERT INTO address_country SET title=?", TAG + "C" );
		update( "INSERT INTO billing_sync.address_city SET id=1, country_id=" + country + ", title=?", TAG + "город" );
		update( "INSERT INTO billing_sync.address_house SET id=1, cityid=1" );
		update( "INSERT INTO billing_sync.address_house SET id=2, cityid=0" );

		sync = openWindow();
		click( "mode", "BtoA" );
		click( "addressTable", "city" );
		select( "secondaryTable", 1 );
		invoke( "synchronize" );

		String id = value( "SELECT id FROM address_city WHERE title=?", TAG + "город" );
		assertEquals( id, value( "SELECT cityid FROM billing_sync.address_house WHERE id=?", 1 ) );
		assertEquals( "0", value( "SELECT cityid FROM billing_sync.address_house WHERE id=?", 2 ) );
	}

	/**
	 * The window as its constructor builds it, less the frame itself, which a headless test can't
	 * show: the same fields, init (settings and pools), tables, buttons and the first load.
	 */
	private AddressSynchronizer openWindow()
		throws Exception
	{
		AddressSynchronizer frame = (AddressSynchronizer)sun.reflect.ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization( AddressSynchronizer.class, Object.class.getDeclaredConstructor() ).newInstance();
		for( String name : new String[] { "primaryTable", "secondaryTable" } )
			field( name ).set( frame, new BGTable() );
		for( String name : new String[] { "addressTable", "mode" } )
			field( name ).set( frame, new BGControlPanelButtonGroup() );
		field( "showOnlyAsyncCB" ).set( frame, new JCheckBox() );
		field( "primaryRecordLabel" ).set( frame, new JLabel() );
		field( "secondaryRecordLabel" ).set( frame, new JLabel() );
		sync = frame;
		invoke( "init" );
		invoke( "initTables" );
		invoke( "initButtons" );
		frame.setData( "country" );
		return frame;
	}

	private void click( String group, String command )
		throws Exception
	{
		for( Component c : ( (BGControlPanelButtonGroup)field( group ).get( sync ) ).getComponents() )
			if( command.equals( ( (AbstractButton)c ).getActionCommand() ) )
				( (AbstractButton)c ).doClick();
	}

	private void select( String table, int... ids )
		throws Exception
	{
		BGTable t = (BGTable)field( table ).get( sync );
		for( int id : ids )
			for( int row = 0; row < t.getRowCount(); row++ )
				if( String.valueOf( id ).equals( t.getValueAt( row, 0 ) ) )
					t.addRowSelectionInterval( row, row );
	}

	private void invoke( String method )
		throws Exception
	{
		Method m = AddressSynchronizer.class.getDeclaredMethod( method );
		m.setAccessible( true );
		m.invoke( sync );
	}

	private static Field field( String name )
		throws Exception
	{
		Field f = AddressSynchronizer.class.getDeclaredField( name );
		f.setAccessible( true );
		return f;
	}

	private int update( String query, Object... params )
		throws Exception
	{
		try( PreparedStatement ps = a.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			for( int i = 0; i < params.length; i++ )
				ps.setObject( i + 1, params[i] );
			ps.executeUpdate();
			try( ResultSet rs = ps.getGeneratedKeys() )
			{
				return rs.next() ? rs.getInt( 1 ) : 0;
			}
		}
	}

	private String value( String query, Object param )
		throws Exception
	{
		try( PreparedStatement ps = a.prepareStatement( query ) )
		{
			ps.setObject( 1, param );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? rs.getString( 1 ) : null;
			}
		}
	}
}
