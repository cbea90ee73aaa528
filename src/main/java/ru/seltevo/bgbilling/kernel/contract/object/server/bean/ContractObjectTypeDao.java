/*
 * Reads and writes contract object types in the object_type table, together with the set of module
 * IDs linked to each type in object_type_module. Loading a row also queries its module links
 * through one prepared statement that is kept on the instance and reused for every row. Saving
 * rewrites the type row and then replaces all of its module links, and deleting removes the row
 * and then its links. close must be called to release that cached statement along with the base
 * DAO's resources.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * DAO for working with object types in the <code>object_type</code> table.
 */
public class ContractObjectTypeDao extends AbstractDirectoryIdDao<ContractObjectType> {
    /**
     * Passes the connection and the table name to the base DAO, and type rows are read and written
     * through that connection.
     */
    public ContractObjectTypeDao(Connection con) {
        super(con, 0, "object_type");
    }

    //================================================================
    //  Request preparation
    //================================================================
    private PreparedStatement getModuleIdsPS = null;

    //================================================================
    //  Abstract methods implementation
    //================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    protected ContractObjectType getFromRS(ResultSet rs) throws SQLException, BGException {
        ContractObjectType result = ContractObjectType.builder()
            .setId(rs.getInt("id"))
            .setTitle(rs.getString("title"))
            .setEntityTitleMacros(rs.getString("name_macros"))
            .setComment(rs.getString("comment"))
            .setHidden(rs.getBoolean("ishidden"))
            .build();

        // The module lookup is prepared on the first row read and cached in getModuleIdsPS.
        // Reading a list of N types therefore runs N lookups on one statement, and close releases
        // it.
        PreparedStatement ps = getModuleIdsPS;
        if (ps == null) {
            ps = getModuleIdsPS = con.prepareStatement("SELECT mid FROM object_type_module WHERE type_id=?");
        }
        ps.setInt(1, result.getId());
        ResultSet getModuleIdsRS = ps.executeQuery();
        // A HashSet drops duplicate mid values, so two identical link rows yield one module ID. A
        // type with no link rows gets an empty set.
        Set<Integer> moduleIds = new HashSet<>();
        while (getModuleIdsRS.next()) {
            moduleIds.add(getModuleIdsRS.getInt(1));
        }
        result.setModuleIds(moduleIds);

        return result;
    }

    /**
     * {@inheritDoc}
     * <p>The set of module IDs of the type is saved as well.
     */
    @Override
    protected void updateImpl(ContractObjectType contractObjectType) throws BGException, SQLException {
        Objects.requireNonNull(contractObjectType);
        // An ID above zero means the row already exists, while zero or a negative ID inserts a new
        // row and takes the generated key. For example, ID 7 builds UPDATE object_type SET
        // title=?, name_macros=?, comment=?, ishidden=? WHERE id=? and binds five parameters,
        // while ID 0 builds an INSERT and binds only four.
        boolean update = contractObjectType.getId() > 0;
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET "
            + "title=?, "
            + "name_macros=?, "
            + "comment=?, "
            + "ishidden=?"
            + (update ? " WHERE id=?" : "");
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, contractObjectType.getTitle());
            ps.setString(index++, contractObjectType.getEntityTitleMacros());
            ps.setString(index++, contractObjectType.getComment());
            ps.setBoolean(index++, contractObjectType.isHidden());
            if (update) {
                ps.setInt(index++, contractObjectType.getId());
            }
            ps.executeUpdate();
            if (!update) {
                // The generated ID must be assigned here, before the module links below are
                // written, because those links are keyed by the type's ID.
                contractObjectType.setId(ServerUtils.lastInsertId(ps));
            }
        }

        // Module links are replaced, not merged: all existing rows for the type are deleted, then
        // one row per module ID is inserted in a single batch. An empty module set therefore
        // leaves the type with no links at all.
        query = "DELETE FROM object_type_module WHERE type_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractObjectType.getId());
            ps.executeUpdate();
        }
        query = "INSERT INTO object_type_module SET type_id=?, mid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractObjectType.getId());
            for (Integer moduleId : contractObjectType.getModuleIds()) {
                ps.setInt(2, moduleId);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * {@inheritDoc}
     * <p>The set of module IDs of the type is also removed.
     */
    @Override
    protected int deleteImpl(int id) throws BGException, SQLException {
        // The base DAO removes the type row first, then its module links are deleted. The base
        // method's result is returned unchanged.
        int result = super.deleteImpl(id);
        String query = "DELETE FROM object_type_module WHERE type_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
        return result;
    }

    //================================================================
    //  Close
    //================================================================
    /**
     * {@inheritDoc}
     * <p>Closes all requests prepared by this DAO.
     */
    @Override
    public void close() throws BGException {
        // The base resources are closed before the cached statement. Resetting the field to null
        // lets a later getFromRS prepare the statement again.
        super.close();
        try {
            if (getModuleIdsPS != null) {
                getModuleIdsPS.close();
                getModuleIdsPS = null;
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    //================================================================
    //	Public methods with parameters of the correct type
    //================================================================
    /**
     * Returns an object type by title.
     * @param title object title
     * @return object type
     * @throws BGException
     */
    @Override
    public ContractObjectType get(String title) throws BGException {
        // Looks up the type by the title column, passing the condition and the value to bind to
        // the base get.
        return super.get("title=?", title);
    }

    /**
     * Returns a list of all object types.
     * @return a list of object types
     * @throws BGException
     */
    @Override
    public List<ContractObjectType> list() throws BGException {
        return super.list(null, null);
    }
}
