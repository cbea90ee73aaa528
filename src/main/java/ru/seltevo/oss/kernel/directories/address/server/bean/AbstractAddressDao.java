/*
 * Shared base for address directory DAOs that work on one table. Subclasses supply the bean
 * through newBean and the SELECT prefix through getQuery. get appends a filter to that prefix,
 * binds the parameters and maps the first row. getBaseFromRS fills the common id, title and
 * prefix/suffix fields, and getEntityCount counts the rows that point to an id.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressPrefixSuffix;

public abstract class AbstractAddressDao<B extends Id>
	extends AbstractDirectoryIdDao<B>
{
	public AbstractAddressDao( Connection con, String tableName )
	{
		super(con, 0, tableName);
	}

	protected abstract B newBean();

	/**
	 * Columns are read as table.column, so the result set must expose them under those names;
	 * title and prefix/suffix are set only when the bean implements the matching interface.
	 */
	@SuppressWarnings(
		{
			"rawtypes",
			"unchecked"
		})
	protected B getBaseFromRS( ResultSet rs )
		throws SQLException
	{
		final B b = newBean();
		b.setId( rs.getInt( tableName + ".id" ) );
		if( b instanceof IdTitle )
			((IdTitle)b).setTitle( rs.getString( tableName + ".title" ) );
		if( b instanceof AddressPrefixSuffix )
		{
			final AddressPrefixSuffix address = (AddressPrefixSuffix)b;
			address.setTitlePrefix( rs.getString( tableName + ".title_prefix" ) );
			address.setTitleSuffix( rs.getString( tableName + ".title_suffix" ) );
		}
		return b;
	}

	public void deleteRows()
		throws BGException
	{
		try( final PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName ) )
		{
			ps.executeUpdate();
		}
		catch( Exception ex )
		{
			throw new BGException();
		}
	}

	protected final int getEntityCount( int id, String fieldName )
		throws BGException
	{
		int count = 0;
		// fieldName is spliced into the SQL text and only id is bound; when no row comes back the
		// count stays 0.
		final String query = "SELECT COUNT(*) FROM " + tableName + " WHERE `" + fieldName + "`=?";
		try(
			final PreparedStatement ps = con.prepareStatement( query );
			)
		{
			ps.setInt( 1, id );
			try( final ResultSet rs = ps.executeQuery(); )
			{
				while( rs.next() )
					count = rs.getInt( 1 );
			}
		}
		catch( Exception ex )
		{
			throw new BGException(ex);
		}
		return count;
	}

	protected String getQuery()
	{
		return "SELECT * FROM " + tableName + " WHERE ";
	}

	@Override
	protected B get( String filter, Object... params )
		throws BGException
	{
		B result = null;
		// The filter continues the WHERE clause that ends getQuery and uses ? placeholders bound
		// from params starting at 1; null is returned when no row matches.
		final String query = getQuery() + filter;
		try(
			final PreparedStatement ps = con.prepareStatement(query);
			)
		{
			for( int i = 0; i < params.length; ++i )
				setStatementParam(ps, i + 1, params[i]);
			try( final ResultSet rs = ps.executeQuery(); )
			{
				if( rs.next() )
					result = getFromRS(rs);
			}
		}
		catch( SQLException e )
		{
			processException(e);
		}
		return result;
	}
}
