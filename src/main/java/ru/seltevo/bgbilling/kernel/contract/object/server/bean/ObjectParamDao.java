package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Parameter DAO for working with parameters in the <code>object_param</code> table.
 */
public class ObjectParamDao {
    private Connection con;

    private static final String TABLE_NAME = "object_param";

    /**
     * Constructor.
     *
     * @param con connection
     */
    public ObjectParamDao(Connection con) {
        this.con = con;
    }

    /**
     * Returns a list of all parameters ordered by title.
     *
     * @return a list of parameters
     * @throws Exception
     */
    public List<ObjectParam> getParamList() throws Exception {
        List<ObjectParam> result = new ArrayList<>();
        String query = "SELECT * FROM object_param ORDER BY title";
        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(getParamFromRs(rs));
            }
        }
        return result;
    }

    /**
     * Returns the list of parameters of the given attribute type, ordered by title.
     *
     * @param typeId attribute type ID
     * @return a list of parameters
     * @throws Exception
     */
    public List<ObjectParam> getParamList(int typeId) throws Exception {
        List<ObjectParam> result = new ArrayList<>();
        String query = "SELECT * FROM object_param WHERE type=? ORDER BY title";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // Callers pass the attribute-type code, while the table stores the older parameter
            // type number, so it is converted before filtering.
            ps.setInt(1, toParameterType(typeId));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getParamFromRs(rs));
                }
            }
        }
        return result;
    }

    /**
     * Returns a mapping of parameters: ID is parameter ID, value is parameter.
     *
     * @return a mapping of parameters
     * @throws Exception
     */
    public Map<Integer, ObjectParam> getParamMap() throws Exception {
        Map<Integer, ObjectParam> result = new HashMap<>();
        String query = "SELECT * FROM object_param";
        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ObjectParam param = getParamFromRs(rs);
                result.put(param.getId(), param);
            }
        }
        return result;
    }

    /**
     * Updates the parameter.
     *
     * @param value parameter
     * @throws Exception
     */
    public void updateParam(ObjectParam value) throws Exception {
        boolean update = value.getId() > 0;
        String query = (update ? "UPDATE " : "INSERT INTO ") + TABLE_NAME + " SET "
                + "title=?, type=?, comment=?, flags=?, history=?"
                + (update ? " WHERE id=?" : "");
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            // The history choice is stored twice, as bit 1 of flags and in the history column;
            // both must stay in step.
            int flags = value.isHistory() ? 1 : 0;
            int index = 1;
            ps.setString(index++, value.getTitle());
            ps.setInt(index++, toParameterType(value.getTypeId()));
            ps.setString(index++, value.getComment());
            ps.setByte(index++, (byte) flags);
            ps.setBoolean(index++, value.isHistory());
            if (update) {
                ps.setInt(index++, value.getId());
            }
            ps.executeUpdate();
            if (!update) {
                value.setId(ServerUtils.lastInsertId(ps));
            }

            // The cached history map in ParamValueManager is cleared after every save so a changed
            // history setting is picked up.
            ParamValueManager.resetParametersHistoryMap();
        }
    }

    /**
     * Deletes the parameter.
     *
     * @param id parameter
     * @throws Exception
     */
    public void deleteParam(int id) throws Exception {
        // Only the parameter row is deleted; links in object_type_param and stored values are left
        // as they are.
        String query = "DELETE FROM object_param WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Gets the object param.
     *
     * @param parameterId Id of parameter
     * @return object param
     * @throws Exception
     */
    public ObjectParam getParameter(int parameterId) throws Exception {
        // Returns null when no parameter has this id.
        ObjectParam result = null;
        String query = "SELECT * FROM object_param WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, parameterId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = getParamFromRs(rs);
                }
            }
        }
        return result;
    }

    /**
     * Returns the parameter from the result set.
     *
     * @param rs result set
     * @return parameter
     * @throws SQLException
     */
    private ObjectParam getParamFromRs(ResultSet rs) throws SQLException {
        // The stored type number is converted to the attribute-type code, so beans always carry
        // the newer code.
        return new ObjectParam(rs.getInt("id"), rs.getString("title"))
                .setTypeId(toEntityType(rs.getInt("type")))
                .setComment(rs.getString("comment"))
                .setHistory(rs.getBoolean("history"));
    }

    /**
     * Перевод типа параметра из старого в новый вид
     */
    private static int toEntityType(int pt) {
        switch (pt) {
            case 1:
                return EntitySpecAttrType.TEXT.getCode();
            case 2:
                return EntitySpecAttrType.LIST.getCode();
            case 3:
                return EntitySpecAttrType.DATE.getCode();
            case 4:
                return EntitySpecAttrType.ADDRESS.getCode();
            case 5:
                return EntitySpecAttrType.BOOLEAN.getCode();
            default:
                return 0;
        }
    }

    /**
     * Inverse of toEntityType; an unknown code makes the Optional empty and get() throws
     * NoSuchElementException, while a known type outside these five maps to 0.
     */
    private static int toParameterType(int entitySpecAttrTypeId) {
        switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttrTypeId).get()) {
            case TEXT:
                return 1;
            case LIST:
                return 2;
            case DATE:
                return 3;
            case ADDRESS:
                return 4;
            case BOOLEAN:
                return 5;
            default:
                return 0;
        }
    }

}
