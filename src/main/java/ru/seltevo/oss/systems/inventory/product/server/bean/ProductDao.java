/*
 * Reads and writes product rows of the inv_product table for contracts, building each Product
 * through a builder. Saving goes through updateImpl. It inserts when the id is not positive and
 * writes the generated id back; otherwise it updates a fixed subset of columns. deactivate handles
 * both cancel and restore as guarded UPDATEs, turning a zero row count into a user message. The
 * list query joins the product specification to filter by module and to read its title, and each
 * filter uses a (flag OR condition) pair so it can be switched off. The remaining methods look up
 * or delete products by contract, or refuse the removal of a specification or activation mode
 * still in use.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;

public class ProductDao extends AbstractIdDao<Product>
{
    public ProductDao( Connection con)
    {
        // The table name given here is the tableName that every query in this class concatenates
        // into its SQL.
        super( con, 0, "inv_product");
    }

    private Product getFromRS( ResultSet rs, boolean titleLoad) throws SQLException
    {
        // The spec.title label exists only in list's joined query, so titleLoad must stay false
        // for any plain SELECT on this table; the title is then an empty string.
        return Product.builder()
            .setId( rs.getInt( "id"))
            .setContractId( rs.getInt( "contractId"))
            .setAccountId( rs.getInt( "accountId"))
            .setProductSpecId( rs.getInt( "productSpecId"))
            .setTimeFrom( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeFrom")))
            .setTimeTo( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeTo")))
            .setActivationModeId( rs.getInt( "activationModeId"))
            .setActivationTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "activationTime")))
            .setActivationPrice( rs.getBigDecimal( "activationPrice"))
            .setDeactivationTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "deactivationTime")))
            .setUserId( rs.getInt( "userId"))
            .setDeviceProductId( rs.getString( "deviceProductId"))
            .setDeviceState( rs.getShort( "deviceState"))
            .setComment( rs.getString( "comment"))
            .setDescription( rs.getString( "description"))
            .setProductSpecTitle( titleLoad ? rs.getString( "spec.title") : "")
            .build();
    }

    @Override
    protected Product getFromRS( ResultSet rs) throws SQLException
    {
        // The inherited readers and get select only this table, so no spec title is read here.
        return getFromRS( rs, false);
    }

    @Override
    protected void updateImpl(Product product) throws BGException, SQLException
    {
        // A zero or negative id takes the insert path; any positive id is treated as an existing
        // row.
        if (product.getId() <= 0)
        {
            if(product.getActivationTime() == null)
            {
                // This mutates the caller's product, so after saving it carries the activation
                // time that was stored.
                product.setActivationTime( new Date());
            }

            // RETURN_GENERATED_KEYS is what lets lastInsertId below read the new id from this
            // statement.
            PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName +
                " (contractId, accountId, productSpecId, activationModeId, timeFrom, timeTo, activationTime, activationPrice, "+
                " deactivationTime, userId, deviceProductId, deviceState, comment, description) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);

            ps.setInt( 1, product.getContractId());
            ps.setInt( 2, product.getAccountId());
            ps.setInt( 3, product.getProductSpecId());
            ps.setInt( 4, product.getActivationModeId());
            ps.setTimestamp( 5, TimeUtils.convertDateToTimestampSeconds( product.getTimeFrom()));
            ps.setTimestamp( 6, TimeUtils.convertDateToTimestampSeconds( product.getTimeTo()));
            ps.setTimestamp( 7, TimeUtils.convertDateToTimestampSeconds( product.getActivationTime()));
            ps.setBigDecimal( 8, product.getActivationPrice());
            ps.setTimestamp( 9, TimeUtils.convertDateToTimestampSeconds( product.getDeactivationTime()));
            ps.setInt( 10, product.getUserId());
            ps.setString( 11, product.getDeviceProductId());
            ps.setShort( 12, product.getDeviceState());
            ps.setString( 13, Utils.maskNull( product.getComment()));
            ps.setString( 14, Utils.maskNull( product.getDescription()));
            ps.executeUpdate();

            // The generated key is written back so that a later save of the same object takes the
            // UPDATE path instead of inserting a second row.
            product.setId( ServerUtils.lastInsertId( ps));
            ps.close();
        }
        else
        {
            // Only these eight columns change. Contract, account, spec, activation time, device id
            // and device state keep their inserted values; the device fields change only through
            // updateDeviceState.
            PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName +
                " SET activationModeId=?, timeFrom=?, timeTo=?, deactivationTime=?, userId=?, comment=?, description=?, activationPrice=? WHERE id=?");
            ps.setInt( 1, product.getActivationModeId());
            ps.setTimestamp( 2, TimeUtils.convertDateToTimestampSeconds( product.getTimeFrom()));
            ps.setTimestamp( 3, TimeUtils.convertDateToTimestampSeconds( product.getTimeTo()));
            ps.setTimestamp( 4, TimeUtils.convertDateToTimestampSeconds( product.getDeactivationTime()));
            ps.setInt( 5, product.getUserId());
            ps.setString( 6, Utils.maskNull( product.getComment()));
            ps.setString( 7, Utils.maskNull( product.getDescription()));
            ps.setBigDecimal( 8, product.getActivationPrice());
            // The id is bound last because WHERE id=? is the ninth placeholder.
            ps.setInt( 9, product.getId());
            ps.executeUpdate();

            ps.close();
        }
    }

    /**
     * A product carrying a timeTo is cancelled at that time; one with a null timeTo is restored.
     * customer limits a cancel to a product not yet cancelled.
     */
    public void deactivate(Product product, boolean customer) throws BGException
    {
        try
        {
            if(product.getTimeTo() != null)
            {
                PreparedStatement ps;
                // For a customer, the timeTo IS NULL guard makes a second cancel match no row;
                // other callers may overwrite an end time that is already set.
                if(customer)
                    ps = con.prepareStatement( "UPDATE " + tableName + " SET timeTo=?, deactivationTime=? WHERE id=? AND timeTo IS NULL");
                else
                    ps = con.prepareStatement( "UPDATE " + tableName + " SET timeTo=?, deactivationTime=? WHERE id=?");
                ps.setTimestamp( 1, TimeUtils.convertDateToTimestampSeconds( product.getTimeTo()));
                // On cancel, both the end and the deactivation time receive the requested end.
                ps.setTimestamp( 2, TimeUtils.convertDateToTimestampSeconds( product.getTimeTo()));
                ps.setInt( 3, product.getId());
                try
                {
                    // Zero updated rows means either the guard rejected the row or no row has this
                    // id; both reach the user as a message exception.
                    if( ps.executeUpdate() == 0)
                    {
                        throw new BGMessageException( "Подписка уже отменена.");
                    }
                }
                finally
                {
                    ps.close();
                }
            }
            else
            {
                // Restoring binds the null timeTo, reopening the product, and stores the product's
                // own deactivationTime. Only a row with both times set can match, so restoring a
                // product that was never cancelled updates nothing and throws.
                PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET timeTo=?, deactivationTime=? WHERE id=? AND (timeTo IS NOT NULL AND deactivationTime IS NOT NULL)");
                ps.setTimestamp( 1, TimeUtils.convertDateToTimestampSeconds( product.getTimeTo()));
                ps.setTimestamp( 2, TimeUtils.convertDateToTimestampSeconds( product.getDeactivationTime()));
                ps.setInt( 3, product.getId());
                try
                {
                    if( ps.executeUpdate() == 0)
                    {
                        throw new BGMessageException( "Эту подписку нельзя восстановить!");
                    }
                }
                finally
                {
                    ps.close();
                }
            }
        }
        catch (SQLException ex)
        {
            // SQL failures surface as BGException, the only checked type this method declares.
            throw new BGException( ex);
        }
    }

    public List<Product> list(int moduleId, int contractId, int accountId, boolean kernel, Date time) throws BGException
    {
        // time is used as both ends of the overlap window, with no start or end bounds. The result
        // is every product whose period covers that instant, including inactive ones and with spec
        // titles; a null time drops the date filters.
        return list(moduleId, contractId, accountId, kernel, null, null, time, time, true, true);
    }

    public List<Product> list(int moduleId, int contractId, int accountId, boolean kernel, Date timeFrom, Date timeTo, Date timeFromIntersect, Date timeToIntersect, boolean needNonActive, boolean titleLoad) throws BGException
    {
        // A contract is required, and a zero or negative id is rejected before any query runs.
        if( contractId <= 0)
        {
            throw new BGIllegalArgumentException( "contractId");
        }

        List<Product> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT product.*, spec.title FROM ")
            .append( tableName)
            .append( " AS product");
            // In each (? OR cond) pair, a true boolean switches the condition off. Because of the
            // LEFT JOIN, a product whose spec row is missing has a null spec.moduleId, so it
            // passes the module clause only when moduleId is negative.
            sb.append(" LEFT JOIN inv_product_spec as spec ON product.productSpecId=spec.id ")
                .append( " WHERE product.contractId=? AND (? OR product.accountId=?) AND ((? OR spec.moduleId=?) OR (? AND spec.moduleId=0))")
                .append( " AND (? OR product.timeFrom>=?)")
                .append( " AND (? OR product.timeTo<=?)")
                .append( " AND (? OR product.timeFrom IS NULL OR product.timeFrom<=?)")
                .append( " AND (? OR product.timeTo IS NULL OR product.timeTo>=? )");

        // Without needNonActive, rows whose end is not after their start are dropped, such as a
        // product cancelled at the moment it began. A row with an end but no start also fails this
        // comparison.
        if(!needNonActive)
            sb.append( "\n AND (product.timeTo IS NULL OR product.timeFrom<product.timeTo)");

        sb.append( "\n ORDER BY product.timeFrom");

        try(PreparedStatement ps = con.prepareStatement(sb.toString());)
        {
            // Bindings must follow the placeholder order in the SQL text, so a new filter needs
            // its flag and value inserted at the matching position.
            int index = 1;

            ps.setInt( index++, contractId);
            ps.setBoolean( index++, accountId <= 0);
            ps.setInt( index++, accountId);
            // Only a negative moduleId means any module; zero still filters to spec.moduleId=0.
            ps.setBoolean( index++, moduleId < 0);
            ps.setInt( index++, moduleId);
            // kernel additionally admits specs whose moduleId is 0, whatever moduleId was asked
            // for.
            ps.setBoolean( index++, kernel);
            ps.setBoolean( index++, timeFrom==null);
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( timeFrom));
            ps.setBoolean( index++, timeTo==null);
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp(  timeTo));
            // timeToIntersect feeds the timeFrom<=? test and timeFromIntersect feeds timeTo>=?, so
            // a product is kept when its period overlaps the window. For a window from day 10 to
            // day 12, a product running from day 1 to day 11 matches, but one starting on day 13
            // does not; a null start or end on the product counts as open.
            ps.setBoolean( index++, timeToIntersect==null);
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( timeToIntersect));
            ps.setBoolean( index++, timeFromIntersect==null);
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( timeFromIntersect));

            try(ResultSet rs = ps.executeQuery())
            {
                while( rs.next())
                {
                    result.add( getFromRS( rs, titleLoad));
                }
            }
        }
        catch( SQLException e)
        {
            throw new BGException( e);
        }

        return result;
    }

    public int delete(int contractId, int id) throws Exception
    {
        // Restricting by contractId means an id alone cannot remove a product belonging to another
        // contract.
        return delete("contractId=? AND id=?", contractId, id);
    }

    /**
     * This writes the device state, plus the device product id when one is given; the inequality
     * guards let the UPDATE touch no row when nothing would change.
     */
    public void updateDeviceState(int contractId, int tvAccountId, int productId, String deviceProductId, short deviceState) throws BGException
    {
        // A null or empty deviceProductId leaves the stored id as it is rather than clearing it.
        if (deviceProductId == null || deviceProductId.length() == 0)
        {
            String query = "UPDATE " +tableName+" SET deviceState=? WHERE contractId=? AND id=? AND deviceState!=?";

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                ps.setShort(index++, deviceState);
                ps.setInt(index++, contractId);
                ps.setInt(index++, productId);
                ps.setShort(index++, deviceState);

                ps.executeUpdate();
            } catch (SQLException ex)
            {
                throw new BGException(ex);
            }
        }
        else
        {
            // The row is updated when either the state or the device id differs from the given
            // values.
            String query = "UPDATE " +tableName+" SET deviceProductId=?, deviceState=? WHERE contractId=? AND id=? AND (deviceState!=? OR deviceProductId!=?)";

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                ps.setString(index++, deviceProductId);
                ps.setShort(index++, deviceState);
                ps.setInt(index++, contractId);
                ps.setInt(index++, productId);
                ps.setShort(index++, deviceState);
                ps.setString(index++, deviceProductId);

                ps.executeUpdate();
            } catch (SQLException ex)
            {
                throw new BGException(ex);
            }
        }
    }

    public Product get(int contractId, int id) throws BGException {
        // The result stays null when no row has this id under this contract.
        Product result = null;
        String query = "SELECT * FROM " +tableName+" WHERE contractId=? AND id=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            ps.setInt(2, id);

            try(ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                    result = getFromRS(rs);
            }
        } catch (SQLException ex)
        {
            throw new BGException(ex);
        }

        return result;
    }

    public Product getAndDelete(int contractId, int id) throws Exception
    {
        // The product is read before deleting so the caller gets the removed row; when nothing
        // matched, null is returned and the delete removes nothing.
        Product old = get( contractId, id);
        delete( contractId, id);

        return old;
    }

    public void checkProductSpecDelete(int productSpecId) throws BGException {
        String query = "SELECT * FROM " +tableName+" WHERE productSpecId=? LIMIT 1";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, productSpecId);

            try(ResultSet rs = ps.executeQuery())
            {
                // Any product row referencing the spec blocks its deletion, ended ones included;
                // the method returns normally only when no such row exists.
                if (rs.next())
                    throw new BGException("Нельзя удалить продукт, т.к. он был активирован на договоре.",
                            "productSpec.cantDelete.activeProducts");
            }
        } catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    public void checkProductSpecActivationModeDelete(int activationModeId) throws BGException {
        // Unlike the spec check, only products with no end, or an end not yet passed by the
        // database clock NOW(), block removal of the activation mode.
        String query = "SELECT * FROM " +tableName+" WHERE activationModeId=? AND (timeTo IS NULL OR timeTo>=NOW()) LIMIT 1";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, activationModeId);

            try(ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                    throw new BGException("Нельзя удалить режим активации [" + activationModeId + "], т.к. он используется в договоре.",
                            "productSpec.cantDelete.activeProducts");
            }
        } catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    public List<Product> listEnd(List<Integer> productSpecIds, LocalDate now, int daysBack) throws BGException
	{
		// The leading true lets the optional spec filter begin with AND. The window is exclusive
		// at both ends: with daysBack 3, timeTo must fall after the date three days before now and
		// before now, both as SQL dates. A null or empty spec list applies no spec filter.
		return list("true"
				+ ( productSpecIds != null && !productSpecIds.isEmpty() ? " AND productSpecId IN ( " + Utils.toString( productSpecIds) + " )" : "")
				+ " AND timeTo<? AND timeTo>?", null, TimeUtils.convertLocalDateToSqlDate(now), TimeUtils.convertLocalDateToSqlDate(now.minusDays(daysBack)));
	}
}
