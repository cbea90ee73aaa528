/*
 * Stores phone attributes in two tables: the main table holds a single data string, and the item
 * table holds one row per contact with its position n, phone and comment. check cleans the contact
 * list in place: it drops empty entries, strips formatting and checks the digit count. When
 * skipError is set, it also rebuilds the data string from the configured formats. insert and
 * updateImpl call check first, then write the main row and rewrite every item row through
 * updatePhones. get reads the main row and then the items ordered by n, formatting each phone with
 * prefixes taken from the server setup. On delete, the items go only when the main-row delete
 * reports success.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import seltevo.billing.server.util.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.PhoneUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

class EntityAttrPhoneDao
	extends EntityAttrDefaultDao<EntityAttrPhone>
{
	/**
	 * Table of individual contacts, keyed by entity id, attribute spec id and position n.
	 */
	String itemTable;

	/**
	 * Loaded once per instance from the setup for module 0.
	 */
	private Formats formats = Setup.getSetup().getConfig( 0, Formats.class );

	private static class Formats extends Config
	{
		final Map<Integer, List<String>> prefixes;

		public Formats( int moduleId, ParameterMap moduleSetup, Setup serverSetup )
		{
			super( moduleId, moduleSetup, serverSetup );

			// Prefix map built from the "phones.formats" server setting; get uses it to format
			// stored numbers for display.
			prefixes = PhoneUtils.prefixMap( serverSetup.get( "phones.formats" ) );
		}
	}

	public EntityAttrPhoneDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String phoneTable, String phoneItemTable )
	{
		super( con, entityAttrDao, phoneTable );
		itemTable = phoneItemTable;
	}

	/**
	 * No table is created for phones.
	 */
	@Override
	protected void createTable()
	{
	}

	@Override
	protected PreparedStatement getSelectPS( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		final String query = "SELECT value FROM " + table + " WHERE " + idName() + "=? AND " + typeName() + "=?";
		final PreparedStatement selectPS = con.prepareStatement( query );
		selectPS.setInt( 1, entityId );
		selectPS.setInt( 2, entitySpecAttrId );
		return selectPS;
	}

	@Override
	protected PreparedStatement getInsertPS( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		// The value is parameter 3 and is left for the caller to bind.
		final String query = "INSERT INTO " + table + " SET " + idName() + "=?, " + typeName() + "=?, value=?";
		final PreparedStatement insertPS = con.prepareStatement( query );
		insertPS.setInt( 1, entityId );
		insertPS.setInt( 2, entitySpecAttrId );
		return insertPS;
	}

	@Override
	protected PreparedStatement getUpdatePS( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		// The new value is parameter 1 and is left for the caller; the ids are parameters 2 and 3.
		final String query = "UPDATE " + table + " SET value=? WHERE " + idName() + "=? AND " + typeName() + "=?";
		final PreparedStatement updatePS = con.prepareStatement( query );
		updatePS.setInt( 2, entityId );
		updatePS.setInt( 3, entitySpecAttrId );
		return updatePS;
	}

	@Override
	public EntityAttrPhone get( int entityId, int attrSpecId )
		throws BGException
	{
		EntityAttrPhone result = null;

		try( final PreparedStatement ps = getSelectPS( entityId, attrSpecId ); final ResultSet rs = ps.executeQuery() )
		{
			if( rs.next() )
			{
				result = new EntityAttrPhone( entityId, attrSpecId );
				result.setData( rs.getString( 1 ) );
				result.setContactList( new ArrayList<>( 4 ) );
			}
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}

		// Items are read only when a main row exists, so item rows without a main row are never
		// returned.
		if( result != null )
		{
			final String query = "SELECT phone, comment FROM " + itemTable + " WHERE " + idName() + "=? AND " + typeName() + "=? ORDER BY n";
			try( final PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, entityId );
				ps.setInt( 2, attrSpecId );

				try( final ResultSet rs = ps.executeQuery() )
				{
					List<EntityAttrPhone.PhoneContact> contacts = new ArrayList<>();
					while( rs.next() )
					{
						EntityAttrPhone.PhoneContact phone = new EntityAttrPhone.PhoneContact();
						String p = rs.getString( "phone" );
						// Each stored number is converted to its display format before it is
						// returned.
						p = PhoneUtils.phoneToFormat( formats.prefixes, p );
						phone.setPhone( p );
						phone.setComment( rs.getString( "comment" ) );

						contacts.add( phone );
					}
					// Replaces the empty placeholder list with the contacts in stored order.
					result.setContactList( contacts );
				}
			}
			catch( Exception ex )
			{
				throw new BGException( ex );
			}
		}
		return result;
	}

	@Override
	public void insert( int entityId, final EntityAttr entityAttr )
		throws SQLException, BGException
	{
		final EntityAttrPhone phone = (EntityAttrPhone)entityAttr;

		// With skipError true, bad numbers are dropped silently and the data string is rebuilt
		// from the contacts that remain.
		EntityAttrPhoneDao.check( phone, true );

		try( final PreparedStatement ps = getInsertPS( entityId, entityAttr.getEntitySpecAttrId() ) )
		{
			ps.setString( 3, phone.getData() );
			ps.executeUpdate();
		}

		updatePhones( entityId, phone );
	}

	@Override
	public boolean updateImpl( int entityId, EntityAttrPhone attr )
		throws SQLException, BGException
	{
		EntityAttrPhoneDao.check( attr, true );

		// Checked after check has run, so a list whose numbers were all dropped deletes the
		// attribute. For example, a lone 7-digit number with the default lengths is removed, which
		// leads to a delete.
		if( attr.getContactList() == null || attr.getContactList().size() == 0 )
		{
			return deleteImpl( entityId, attr.getEntitySpecAttrId() );
		}
		else
		{
			boolean update = false;
			String oldValue = null;

			try( final PreparedStatement ps = getSelectPS( entityId, attr.getEntitySpecAttrId() ); final ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					oldValue = rs.getString( 1 );
					update = true;
				}
			}

			boolean result = true;

			if( update )
			{
				try( final PreparedStatement ps = getUpdatePS( entityId, attr.getEntitySpecAttrId() ) )
				{
					ps.setString( 1, attr.getData() );
					ps.executeUpdate();

					// A change is judged by the data string alone; the item rows are rewritten in
					// either branch.
					result = !attr.getData().equals( oldValue );
				}
			}
			else
			{
				try( final PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
				{
					ps.setString( 3, attr.getData() );

					ps.executeUpdate();
				}
			}
			updatePhones( entityId, attr );

			return result;
		}
	}

	/**
	 * Rewrites the contacts by deleting every item row and then inserting the list again,
	 * numbering n from 1 in list order; get sorts by n.
	 */
	private void updatePhones( final int entityId, final EntityAttrPhone attr )
		throws SQLException
	{
		deletePhones( entityId, attr.getEntitySpecAttrId() );

		final String query = "INSERT INTO " + itemTable + " SET "
				+ idName() + "=?, "
				+ typeName() + "=?, "
				+ "n=?, phone=?, comment=?";
		try( final PreparedStatement ps = con.prepareStatement( query ) )
		{
			// The ids are bound once and reused for every executed row.
			ps.setInt( 1, entityId );
			ps.setInt( 2, attr.getEntitySpecAttrId() );

			int order = 0;
			for( EntityAttrPhone.PhoneContact phone : attr.getContactList() )
			{
				order++;
				ps.setInt( 3, order );
				ps.setString( 4, phone.getPhone() );
				ps.setString( 5, phone.getComment() );

				ps.executeUpdate();
			}
		}

	}

	@Override
	protected boolean deleteImpl( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		// Item rows are removed only when the main-row delete reports success.
		boolean result = super.deleteImpl( entityId, entitySpecAttrId );
		if( result )
			deletePhones( entityId, entitySpecAttrId );

		return result;
	}

	private void deletePhones( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		final String query = "DELETE FROM " + itemTable + " WHERE " + idName() + "=? AND " + typeName() + "=?";
		try( final PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, entityId );
			ps.setInt( 2, entitySpecAttrId );

			ps.executeUpdate();
		}
	}

	/**
	 * Normalizes the contact list in place. If skipError is false, the first number with the wrong
	 * length throws; entries already dropped by then stay dropped.
	 */
	public static void check( final EntityAttrPhone attr, final boolean skipError )
		throws BGMessageException
	{
		if( attr.getContactList() != null )
		{
			// Accepted lengths are 11 and the configured "phones.customLengthNumber" (default 11);
			// for example, a setting of 10 accepts numbers of 10 or 11 digits.
			final int phoneNumberLength = Setup.getSetup().getInt( "phones.customLengthNumber", 11 );

			Iterator<EntityAttrPhone.PhoneContact> iter = attr.getContactList().iterator();
			while( iter.hasNext() )
			{
				EntityAttrPhone.PhoneContact phone = iter.next();

				if( phone == null || Utils.isEmptyString( phone.getPhone() ) )
				{
					iter.remove();
					continue;
				}

				// Formatting is stripped before the length check, and a number that is blank
				// afterwards is dropped.
				phone.setPhone( EntityAttrPhone.phoneUnformatted( phone.getPhone() ) );

				if( Utils.isBlankString( phone.getPhone() ) )
				{
					iter.remove();
					continue;
				}

				final int length = phone.getPhone().length();

				if( length != 11 && length != phoneNumberLength )
				{
					if( skipError )
					{
						iter.remove();
						continue;
					}

					throw new BGMessageException( "Количество цифр в номере '" + phone.getPhone() + "\" должно быть 11" + ( phoneNumberLength > 0 && phoneNumberLength != 11 ? " или " + phoneNumberLength + "." : "." ), "phone.incorrect" );
				}
			}
		}

		// The data string is rebuilt only with skipError, even when the contact list is null.
		if( skipError )
		{
			attr.setData( PhoneUtils.getPhones( attr, Setup.getSetup().get( "phones.formats" ) ) );
		}
	}
}
