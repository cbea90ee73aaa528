/*
 * Maps the inv_subscription_mode table to SubscriptionMode beans on top of a directory DAO that
 * already supplies listing and id-based access. The single updateImpl inserts or updates,
 * depending on the id, and writes the generated key back into a new bean. Modes can be listed all
 * at once or filtered by type and date; lookup by title is refused.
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
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.systems.inventory.subscription.common.bean.SubscriptionMode;

public class SubscriptionModeDao extends AbstractDirectoryIdDao<SubscriptionMode>
{
    public SubscriptionModeDao(Connection con, int mid) {
        super( con, mid, "inv_subscription_mode" );
    }

    @Override
    protected SubscriptionMode getFromRS(ResultSet rs) throws SQLException, BGException {
        SubscriptionMode result = new SubscriptionMode();
        result.setId( rs.getInt("id") );
        result.setTitle( rs.getString("title") );
        result.setTypeId( rs.getInt("typeId") );
        // The DATE columns are converted to java.util.Date, so callers never receive java.sql.Date
        // values.
        result.setDateFrom( TimeUtils.convertSqlDateToDate(rs.getDate( "dateFrom" )) );
        result.setDateTo( TimeUtils.convertSqlDateToDate(rs.getDate( "dateTo" )) );
        result.setPeriodMode( rs.getInt("periodMode") );
        result.setPeriodValue( rs.getInt("periodValue") );
        result.setUnsubscribeMode( rs.getInt("unsubscribeMode") );
        return result;
    }

    @Override
    protected void updateImpl(SubscriptionMode subscriptionMode) throws BGException, SQLException {
        PreparedStatement ps;
        // A non-positive id selects the insert. Both statements bind the same seven fields at
        // positions 1 to 7, and only the update has an eighth parameter for the id.
        if(subscriptionMode.getId() <= 0) {
            ps = con.prepareStatement( "INSERT INTO "+ tableName + " (title, typeId, dateFrom, dateTo, periodMode, periodValue, unsubscribeMode) VALUES (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement( "UPDATE "+ tableName + " SET title=?, typeId=?, dateFrom=?, dateTo=?, periodMode=?, periodValue=?, unsubscribeMode=? WHERE id=?"  );
            ps.setInt(8, subscriptionMode.getId());
        }
        ps.setString( 1, subscriptionMode.getTitle() );
        ps.setInt( 2, subscriptionMode.getTypeId() );
        ps.setDate( 3, TimeUtils.convertDateToSqlDate(subscriptionMode.getDateFrom()) );
        ps.setDate( 4, TimeUtils.convertDateToSqlDate(subscriptionMode.getDateTo()) );
        ps.setInt( 5, subscriptionMode.getPeriodMode() );
        ps.setInt( 6, subscriptionMode.getPeriodValue() );
        ps.setInt( 7, subscriptionMode.getUnsubscribeMode() );
        ps.executeUpdate();
        // Only after an insert is the generated key read and stored in the bean, so the caller
        // sees the new id.
        if(subscriptionMode.getId() <= 0) {
            subscriptionMode.setId(ServerUtils.lastInsertId( ps ));
        }
        ps.close();
    }

    @Override
    public SubscriptionMode get(String title) throws BGException {
        // Modes are looked up by id only; any title lookup throws.
        throw new UnsupportedOperationException();
    }

    public List<SubscriptionMode> list() throws BGException {
        return list( null, "id" );
    }

    public List<SubscriptionMode> list( int subscriptionTypeId, Date date ) throws BGException {
        java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
        // The boolean parameter switches the date filter off: when the converted date is null, it
        // binds true and every mode of the type matches. Otherwise the mode's range must contain
        // the date, with both bounds inclusive and a null bound counted as open. Example: dateFrom
        // 1st, dateTo 10th, date 10th matches.
        return list( "typeId=? AND (? OR ((dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ?<=dateTo)))", "id", subscriptionTypeId, sqlDate==null, sqlDate, sqlDate);
    }

}
