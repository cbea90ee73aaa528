/*
 * Reads and writes product specifications in the inv_product_spec table, which form a tree through
 * parentId and are ordered among siblings by the sort column. getFromRSImpl turns a row and its
 * JSON data column into a ProductSpec, attaching activation modes and, when the module setup names
 * an entity spec, entity attributes. updateImpl inserts or updates a row depending on the id, and
 * the list overloads pass optional filters to the inherited list. move and reorder change parents,
 * and reorder then renumbers the sort values of the affected siblings through sort. The same
 * connection is handed to ProductSpecActivationModeDao and to the ProductDao used by delete.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

public class ProductSpecDao
    extends AbstractEntityDao<ProductSpec>
    implements Directory<ProductSpec>
{
    /**
     * Looks up activation modes on the same connection and module id as this DAO; getFromRSImpl
     * uses it both as a fallback source of mode links and to load the full mode objects.
     */
    private final ProductSpecActivationModeDao activationModeDao;

    /**
     * Uses user id 0.
     */
    public ProductSpecDao(Connection con, int moduleId)
    {
        this(con, moduleId, 0);
    }

    /**
     * Uses module id 0 and user id 0.
     */
    public ProductSpecDao(Connection con)
    {
        this(con, 0, 0);
    }

    public ProductSpecDao(Connection con, int moduleId, int userId)
    {
        // Binds the base class to the inv_product_spec table, which every query below reaches
        // through tableName.
        super(con, moduleId, userId, "inv_product_spec", null);
        activationModeDao = new ProductSpecActivationModeDao(con, moduleId);
    }

    @Override
    protected ProductSpec getFromRSImpl(ResultSet rs)
            throws SQLException, BGException
    {
        int id = rs.getInt("id");

        String data = rs.getString("data");
        // An empty data column is treated as an empty JSON object, and that replaced value is also
        // what setData stores on the spec.
        data = data.isEmpty() ? "{}" : data;
        JSONObject json = new JSONObject(data);

        List<ProductSpecActivationModeData> modes = new ArrayList<>();
        // When the JSON holds an activationModes array it alone defines the modes and their
        // periods; only when the key is absent are the links read from
        // ProductSpecActivationModeDao by spec id.
        JSONArray activationModes = json.optJSONArray("activationModes");
        if(activationModes != null)
        {
            for(int index = 0; index < activationModes.length(); index++)
            {
                JSONObject modeJson = activationModes.getJSONObject(index);
                ProductSpecActivationModeData modeData = new ProductSpecActivationModeData();
                modeData.modeId = modeJson.optInt("modeId");
                // Dates in the JSON are kept as dd.MM.yyyy strings, for example "01.03.2024" for
                // the first of March.
                modeData.from = TimeUtils.parseDate(modeJson.optString("dateFrom"), "dd.MM.yyyy");
                modeData.to = TimeUtils.parseDate(modeJson.optString("dateTo"), "dd.MM.yyyy");
                modes.add(modeData);
            }
        }
        else
        {
            activationModeDao.list(id).forEach(m -> {
                ProductSpecActivationModeData modeData = new ProductSpecActivationModeData();
                modeData.modeId = m.getId();
                modeData.from = m.getDateFrom();
                modeData.to = m.getDateTo();
                modes.add(modeData);
            });
        }

        Map<Integer, ProductSpecActivationMode> modeMap = new HashMap<>();
        // All referenced modes are fetched in one call by their ids rather than one query per
        // link.
        activationModeDao.list(modes.stream().map(a -> a.modeId).toList())
        .forEach(a -> modeMap.put(a.getId(), a));

        List<ProductSpecActivationMode> productSpecActivationModes = new ArrayList<>();
        for (ProductSpecActivationModeData modeData : modes)
        {
            ProductSpecActivationMode activationMode = modeMap.get(modeData.modeId);
            // A link whose mode id is not returned by the lookup is dropped from the result.
            if (activationMode != null)
            {
                // The looked-up mode is cloned before its dates are set, so two links to the same
                // mode id, each with its own period, get separate objects.
                activationMode = activationMode.clone();
                activationMode.setDateFrom(modeData.from);
                activationMode.setDateTo(modeData.to);
                productSpecActivationModes.add(activationMode);
            }
        }

        int moduleId = rs.getInt("moduleId");
        // The entity spec id comes from the module setup key productSpec.entitySpecId, not from
        // the row; a missing key gives 0, and then no entity attributes are loaded and the
        // attribute list is null.
        int productSpecEntitySpecId = Setup.getSetup().getModuleSetup(moduleId).getInt("productSpec.entitySpecId", 0);
        return ProductSpec.builder()
                .setId(id)
                .setEntityId(rs.getInt("entityId"))
                .setModuleId(moduleId)
                .setParentId(rs.getInt("parentId"))
                .setPeriodic(rs.getBoolean("periodic"))
                .setTitle(rs.getString("title"))
                .setIdentifier(rs.getString("identifier"))
                .setTariffIds(Utils.toIntegerSet(rs.getString("tariffIds")))
                .setContractLabels(Utils.toIntegerSet(rs.getString("contractLabels")))
                .setComment(rs.getString("comment"))
                .setDescription(rs.getString("description"))
                .setDateFrom(rs.getDate("dateFrom"))
                .setDateTo(rs.getDate("dateTo"))
                .setDepends(Utils.toIntegerSet(rs.getString("depends")))
                .setIncompatible(Utils.toIntegerSet(rs.getString("incompatible")))
                .setHideForCustomer(rs.getBoolean("hideForCustomer"))
                .setHideForContractLabels(Utils.toIntegerSet(rs.getString("hideForContractLabels")))
                .setHideForContractGroupsMode(rs.getInt("hideForContractGroupsMode"))
                .setActivationByCustomer(rs.getBoolean("activationByCustomer"))
                .setDeactivationByCustomer(rs.getBoolean("deactivationByCustomer"))
                .setNotRealtime(rs.getBoolean("notRealtime"))
                .setPriority(rs.getInt("priority"))
                .setSort(rs.getInt("sort"))
                .setData(data)
                .setActivationModeList(productSpecActivationModes)
                .setEntitySpecId(productSpecEntitySpecId)
                .setEntityAttributes(productSpecEntitySpecId > 0 ? getEntityAttributes(productSpecEntitySpecId, id, false) : null)
                .build();
    }

    @Override
    protected void updateImpl(ProductSpec productSpec)
            throws BGException, SQLException
    {
        // An id of 0 or less means the spec has not been stored yet, so an INSERT is built instead
        // of an UPDATE.
        boolean insert = productSpec.getId() <= 0;

        // Both statements use the MySQL-style SET form, so one column list serves insert and
        // update; the 22 placeholders must stay in the same order as the setters below. The sort
        // column is not written here; it is maintained by reorder.
        String querySet =
            " SET entityId=?"
            + ", moduleId=?"
            + ", parentId=?"
            + ", periodic=?"
            + ", title=?"
            + ", identifier=?"
            + ", tariffIds=?"
            + ", contractLabels=?"
            + ", comment=?"
            + ", description=?"
            + ", dateFrom=?"
            + ", dateTo=?"
            + ", depends=?"
            + ", incompatible=?"
            + ", hideForCustomer=?"
            + ", hideForContractLabels=?"
            + ", hideForContractGroupsMode=?"
            + ", activationByCustomer=?"
            + ", deactivationByCustomer=?"
            + ", notRealtime=?"
            + ", priority=?"
            + ", data=?"
            ;

        PreparedStatement ps = con.prepareStatement(
                (insert ? "INSERT INTO " : "UPDATE ")
                + tableName + querySet
                + (insert ? "" : " WHERE id=?"), Statement.RETURN_GENERATED_KEYS);

        int index = 1;

        ps.setInt(index++, productSpec.getEntityId());
        ps.setInt(index++, productSpec.getModuleId());
        ps.setInt(index++, productSpec.getParentId());
        ps.setBoolean(index++, productSpec.isPeriodic());
        ps.setString(index++, productSpec.getTitle());
        ps.setString(index++, productSpec.getIdentifier());
        ps.setString(index++, Utils.toString(productSpec.getTariffIds()));
        ps.setString(index++, Utils.toString(productSpec.getContractLabels()));
        ps.setString(index++, productSpec.getComment());
        ps.setString(index++, productSpec.getDescription());
        // Dates are converted to java.sql.Date, so any time of day is not stored.
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(productSpec.getDateFrom()));
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(productSpec.getDateTo()));
        ps.setString(index++, Utils.toString(productSpec.getDepends()));
        ps.setString(index++, Utils.toString(productSpec.getIncompatible()));
        ps.setBoolean(index++, productSpec.isHideForCustomer());
        ps.setString(index++, Utils.toString(productSpec.getHideForContractLabels()));
        ps.setInt(index++, productSpec.getHideForContractGroupsMode());
        ps.setBoolean(index++, productSpec.isActivationByCustomer());
        ps.setBoolean(index++, productSpec.isDeactivationByCustomer());
        ps.setBoolean(index++, productSpec.isNotRealtime());
        ps.setInt(index++, productSpec.getPriority());
        ps.setString(index++, productSpec.getData());

        if (!insert)
        {
            // The id is the 23rd parameter, bound only for the WHERE clause of an update.
            ps.setInt(index, productSpec.getId());
        }

        ps.executeUpdate();

        if (insert)
        {
            // Generated keys were requested when preparing the statement so the new id can be read
            // back and stored on the passed-in spec, which callers then hold with its database id.
            productSpec.setId(ServerUtils.lastInsertId(ps));
        }

        ps.close();
    }

    protected String getQueryById()
    {
        // Selects one spec by id with a constant entitySpecId of 0.
        String query =
            "SELECT d.*, 0 AS entitySpecId " +
            "FROM " + tableName + " AS d " +
            "WHERE d.id=?"
            ;
        return query;
    }

    @Override
    public ProductSpec get(String title)
        throws BGException
    {
        // Looks a spec up by exact title through the inherited condition-based get.
        return get("title=?", title);
    }

    public List<ProductSpec> list(int moduleId,
                                  Date dateFrom, Date dateTo,
                                  String title,
                                  List<FilterEntityAttr> entityFilter)
        throws BGException
    {
        java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
        java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);

        // Each condition is written as "(? OR test)" with a boolean bound first; when the boolean
        // is true the test is skipped, so a negative module id, a null date or a blank title turns
        // that filter off. The date tests keep specs whose period overlaps the requested one: a
        // spec valid 01.03 to 31.03 passes a request for 15.03 to 15.04 because 01.03 is not after
        // 15.04 and 15.03 is not after 31.03. Results are ordered by sort, then id.
        return super.list(true, null, null, null, entityFilter,
                "(? OR moduleId=?)"
            + " AND (? OR dateFrom IS NULL OR dateFrom<=?)"
            + " AND (? OR dateTo IS NULL OR ?<=dateTo)"
            + " AND (? OR " + tableName + ".title LIKE ?)",
                tableName + ".sort, " + tableName + ".id", null,
                moduleId < 0, moduleId,
                sqlDateTo == null, sqlDateTo,
                sqlDateFrom == null, sqlDateFrom,
                Utils.isBlankString(title), "%" + title + "%");
    }

    public List<ProductSpec> list(int moduleId)
        throws BGException
    {
        // Module id 0 is still a filter, matching only rows with moduleId 0; only a negative value
        // lists all modules.
        return list(moduleId, null, null, null, null);
    }

    @Override
    public List<ProductSpec> list()
        throws BGException
    {
        // Passes -1 so specs of every module are returned, unfiltered.
        return list(-1, null, null, null, null);
    }

    public void move(int newParentId, Set<Integer> children)
            throws BGException
    {
        // A parent id of 0 is accepted; only a negative id or an empty or null set is rejected.
        if (newParentId < 0 || children == null || children.size() == 0)
        {
            throw new BGIllegalArgumentException();
        }

        // All specs are loaded so the tree under each moved child can be checked.
        List<ProductSpec> list = list();

        for (Integer id : children)
        {
            // For each child the subtree rooted at it is built; if newParentId is found inside it,
            // the move would put a spec under its own descendant and is refused before anything is
            // written.
            ProductSpec child = TreeUtils.tree(list, id);
            if (TreeUtils.find((Node) child, newParentId) != null)
            {
                throw new BGMessageException("Невозможно переместить родительский объект в дочерний.");
            }
        }

        // The ids are joined straight into the IN list, which is possible because the set holds
        // only integers; all children are re-parented in one statement and their sort values are
        // left as they were.
        String query = "UPDATE " + tableName + " SET parentId=? WHERE id IN ("+Utils.toString(children)+")";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, newParentId);
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    public ProductSpec getByIdentifier(String identifier)
            throws BGException
    {
        return getByIdentifier(identifier, 0);
    }

    /**
     * A module id of 0 or less leaves out the module condition and searches every module. The join
     * with entity adds the entitySpecId and entityTitle columns for getFromRS.
     */
    public ProductSpec getByIdentifier(String identifier, int moduleId)
            throws BGException
    {
        ProductSpec result = null;
        String query =
                "SELECT " + tableName + ".*, entity.entitySpecId, entity.title as entityTitle" +
                " FROM " + tableName +
                " LEFT JOIN entity ON entity.id=" + tableName + ".entityId" +
                " WHERE " + tableName + ".identifier=?" + (moduleId > 0 ? " AND " + tableName + ".moduleId=?" : "");

        try
        {
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                ps.setString(index++, identifier);
                if(moduleId > 0)
                {
                    ps.setInt(index++, moduleId);
                }

                try (ResultSet rs = ps.executeQuery())
                {
                    // If several rows match, each one overwrites the previous result, so the last
                    // row read is returned; null is returned when none match.
                    while (rs.next())
                    {
                        result = getFromRS(rs, true);
                    }
                }
            }
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
        return result;
    }

    @Override
    public int delete(int id)
            throws Exception
    {
        // ProductDao checks the spec before the row is deleted; if that check throws, super.delete
        // is not reached. The ProductDao is closed when the block ends.
        try (ProductDao productDao = new ProductDao(con))
        {
            productDao.checkProductSpecDelete(id);
            return super.delete(id);
        }
    }

    /**
     * Returns false only when the spec does not exist.
     */
    public boolean reorder(int srcProductId, int parentProductId, int pos)
            throws BGException
    {
        boolean result = true;
        ProductSpec srcProductSpec = get(srcProductId);
        if(srcProductSpec == null)
        {
            result = false;
        }
        else if(srcProductSpec.getParentId() == parentProductId && pos > -1)
        {
            sort(parentProductId, srcProductId, pos, true);
        }
        else
        {
            // A move to another parent, or a call with pos -1, first rewrites parentId so the
            // following sort calls see the spec under its new parent.
            try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET `parentId`=? WHERE `id`=?"))
            {
                ps.setInt(1, parentProductId);
                ps.setInt(2, srcProductId);
                ps.executeUpdate();
            }
            catch (SQLException ex)
            {
                throw new BGException(ex);
            }

            // Renumbers the old parent's remaining children with no insertion, closing the gap
            // left by the spec. With pos -1 and an unchanged parent, this and the next call
            // together move the spec to the end of its siblings.
            sort(srcProductSpec.getParentId(), 0, -1, false);
            sort(parentProductId, srcProductId, pos, false);
        }

        return result;
    }

    /**
     * Rewrites the sort value of every child of the given parent, and places srcDeviceId at pos
     * among them. sameParent tells that pos counts srcDeviceId among the children, as when it is
     * moved within its own parent.
     */
    private void sort(int parentDeviceId, int srcDeviceId, int pos, boolean sameParent)
            throws BGException
    {
        // Example: children 5, 7 and 9 in that order, with src 5 moved to pos 2 under the same
        // parent, give srcPos 0 and list [7, 9]. The spec is inserted at index 1, and sort values
        // become 7=0, 5=1, 9=2.
        int srcPos = 0;
        List<Integer> list = new ArrayList<>();

        try (PreparedStatement ps = con.prepareStatement("SELECT `id` FROM " + tableName + " WHERE `parentId`=? ORDER BY `sort`, `id`"))
        {
            ps.setInt(1, parentDeviceId);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    int id = rs.getInt(1);
                    if(srcDeviceId != id)
                    {
                        list.add(id);
                    }
                    else
                    {
                        // srcPos records how many siblings came before the moved id; it stays 0
                        // when the id is not among these children.
                        srcPos = list.size();
                    }
                }
            }
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }

        // A srcDeviceId of 0 inserts nothing, so the call only renumbers the existing children
        // from 0. A pos larger than the remaining list size makes List.add throw
        // IndexOutOfBoundsException.
        if(srcDeviceId > 0)
            if(pos > -1)
            {
                // After the moved id has been removed, later siblings shift down by one. When the
                // target position lies past srcPos within the same parent, it is therefore reduced
                // by 1. A spec moved in from another parent is not counted in pos.
                list.add(pos - (sameParent && pos > srcPos ? 1 : 0), srcDeviceId);
            }
            else
            {
                // pos -1 appends the spec after all its siblings.
                list.add(srcDeviceId);
            }

        try (PreparedStatement psUpdate = con.prepareStatement("UPDATE " + tableName + " SET `sort`=? WHERE `id`=?"))
        {
            // Each child gets its index as its sort value, so sort values under a parent become 0,
            // 1, 2 and so on, with no gaps; each update is a separate statement.
            for(int index = 0; index < list.size(); index++)
            {
                psUpdate.setInt(1, index);
                psUpdate.setInt(2, list.get(index));
                psUpdate.executeUpdate();
            }
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Holds one activation mode link as read from the JSON or the mode DAO: the mode id and its
     * period, before it is matched to the full mode object.
     */
    class ProductSpecActivationModeData
    {
        int modeId;
        Date from;
        Date to;
    }
}
