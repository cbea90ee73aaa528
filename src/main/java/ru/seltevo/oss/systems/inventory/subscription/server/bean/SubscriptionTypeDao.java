/*
 * Stores subscription types in the tariff_option table through a directory DAO that already
 * supplies listing and id-based access. Integer-set fields such as tariff ids, dependencies and
 * incompatibilities are kept as strings: Utils.toString writes them and Utils.toIntegerSet parses
 * them back when a row is read. updateImpl inserts or updates, depending on the id, and records
 * the generated key on a new bean. Listing is ordered by title, either over all rows or over those
 * valid on a date. Lookup by title throws.
 */
package ru.seltevo.oss.systems.inventory.subscription.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionType;

public class SubscriptionTypeDao extends AbstractDirectoryIdDao<SubscriptionType>
{
    public SubscriptionTypeDao( Connection con, int mid) {
        // The module id and the fixed table name tariff_option are handed to the parent, which
        // builds its own queries on that table.
        super( con, mid, "tariff_option" );
    }

    /**
     * Unlike the subscription-mode filter, this one has no switch for a missing date.
     */
    public List<SubscriptionType> list( Date date ) throws BGException {
        java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
        // Filters on dateFrom/dateTo, the columns rows are read and written with; a null
        // date compares against NULL and matches only rows whose bounds are both null.
        return list( "(dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ?<=dateTo)", "title", sqlDate, sqlDate);
    }

    @Override
    protected SubscriptionType getFromRS(ResultSet rs) throws SQLException {
        SubscriptionType result = new SubscriptionType();
        result.setId( rs.getInt("id") );
        result.setTitle( rs.getString("title") );
        // The stored string is turned back into a set of integers; depends and incompatible below
        // are read the same way.
        result.setTariffIdSet( Utils.toIntegerSet( rs.getString("tariffIds")) );
        result.setContractGroups( rs.getLong("contractGroups") );
        result.setComment( rs.getString("comment") );
        result.setDescription( rs.getString("description") );
        // The dates are stored as the java.sql.Date values returned by the driver, without the
        // conversion used in SubscriptionModeDao.
        result.setDateFrom( rs.getDate("dateFrom") );
        result.setDateTo( rs.getDate("dateTo") );
        result.setDepends( Utils.toIntegerSet( rs.getString("depends")) );
        result.setIncompatible( Utils.toIntegerSet( rs.getString("incompatible")) );
        result.setHideForCustomer( rs.getBoolean("hideForCustomer") );
        result.setHideActivationForCustomer( rs.getBoolean("hideActivationForCustomer") );
        return result;
    }

    @Override
    protected void updateImpl(SubscriptionType option) throws BGException, SQLException {
        PreparedStatement ps;
        // A non-positive id selects the insert. Both statements bind the same eleven fields at
        // positions 1 to 11, and the update binds the id as parameter 12.
        if(option.getId() <= 0) {
            ps = con.prepareStatement( "INSERT INTO "+ tableName + " (title, tariffIds, contractGroups, comment, description, dateFrom, dateTo, depends, incompatible, hideForCustomer, hideActivationForCustomer) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement( "UPDATE "+ tableName + " SET title=?, tariffIds=?, contractGroups=?, comment=?, description=?, dateFrom=?, dateTo=?, depends=?, incompatible=?, hideForCustomer=?, hideActivationForCustomer=? WHERE id=?"  );
            ps.setInt(12, option.getId());
        }
        ps.setString( 1, option.getTitle() );
        // The set is flattened with Utils.toString so it fits one string column, and getFromRS
        // parses it back.
        ps.setString( 2, Utils.toString(option.getTariffIdSet()) );
        ps.setLong( 3, option.getContractGroups() );
        ps.setString( 4, option.getComment() );
        ps.setString( 5, option.getDescription() );
        ps.setDate( 6, TimeUtils.convertDateToSqlDate( option.getDateFrom() ) );
        ps.setDate( 7, TimeUtils.convertDateToSqlDate( option.getDateTo() ) );
        ps.setString( 8, Utils.toString( option.getDepends() ) );
        ps.setString( 9, Utils.toString( option.getIncompatible() ) );
        ps.setBoolean( 10, option.isHideForCustomer() );
        ps.setBoolean( 11, option.isHideActivationForCustomer() );
        ps.executeUpdate();
        // The generated key is copied into the bean only after an insert, and the bean itself is
        // the caller's only way to learn the new id.
        if(option.getId() <= 0) {
            option.setId(ServerUtils.lastInsertId( ps ));
        }
        ps.close();
    }

    @Override
    public SubscriptionType get(String title) throws BGException {
        throw new UnsupportedOperationException();
    }

    public List<SubscriptionType> list() throws BGException {
        // Lists every type with no condition, ordered by title like the date-filtered list.
        return list( null, "title" );
    }
}
