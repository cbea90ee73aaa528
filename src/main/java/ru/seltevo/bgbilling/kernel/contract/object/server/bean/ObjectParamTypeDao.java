package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParamType;

/**
 * DAO for working with object type parameters in the <code>object_type_param</code> table.
 */
public class ObjectParamTypeDao {
    private Connection con;

    private static final String TABLE_NAME = "object_type_param";

    /**
     * Constructor.
     *
     * @param con connection
     */
    public ObjectParamTypeDao(Connection con) {
        this.con = con;
    }

    /**
     * Returns a list of parameters for an object type, ordered by position.
     *
     * @param typeId object type ID
     * @return a list of parameters of the object type
     * @throws Exception
     */
    public List<ObjectParamType> getTypeParamList(int typeId) throws Exception {
        List<ObjectParamType> result = new ArrayList<>();
        String query = "SELECT * FROM object_type_param WHERE type_id=? ORDER BY pos";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, typeId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getTypeParamFromRs(rs));
                }
            }
        }
        return result;
    }

    /**
     * Adds the object type parameter.
     *
     * @param typeParam object type parameter
     * @throws Exception
     */
    public void addTypeParam(ObjectParamType typeParam) throws Exception {
        // define a position for a new parameter as the highest position plus 1
        String query = "SELECT MAX(pos) FROM object_type_param WHERE type_id=?";
        // MAX over no rows returns NULL, which getInt reads as 0, so a type's first parameter gets
        // position 1.
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, typeParam.getTypeId());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    typeParam.setPos(rs.getInt(1) + 1);
                }
            }
        }

        query = "INSERT INTO object_type_param SET type_id=?, param_id=?, pos=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, typeParam.getTypeId());
            ps.setInt(2, typeParam.getParamId());
            ps.setInt(3, typeParam.getPos());
            ps.executeUpdate();
        }
    }

    /**
     * Deletes the object type parameter.
     *
     * @param typeParam object type parameter
     * @throws Exception
     */
    public void deleteTypeParam(ObjectParamType typeParam) throws Exception {
        // All rows for this type and parameter pair are removed; positions of the rest are not
        // renumbered, leaving gaps that moveUp and moveDown step over.
        String query = "DELETE FROM object_type_param WHERE type_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, typeParam.getTypeId());
            ps.setInt(2, typeParam.getParamId());
            ps.executeUpdate();
        }
    }

    /**
     * Moves the parameter up in the list.
     *
     * @param typeParam object type parameter
     * @throws Exception
     */
    public void moveUp(ObjectParamType typeParam) throws Exception {
        // receive the current position of the parameter
        setTypeParamPos(typeParam);

        // receive the nearest type parameter which is higher than this one
        ObjectParamType neighbor = getNearestTypeParam(typeParam, true);
        // Nothing changes at the top of the list, where no lower position exists.
        if (neighbor != null) {
            exchangePosition(typeParam, neighbor);
        }
    }

    /**
     * Moves the parameter down in the list.
     *
     * @param typeParam object type parameter
     * @throws Exception
     */
    public void moveDown(ObjectParamType typeParam) throws Exception {
        // receive the current position of the parameter
        setTypeParamPos(typeParam);

        // receive the nearest type parameter which is lower than this one
        ObjectParamType neighbor = getNearestTypeParam(typeParam, false);
        // Nothing changes at the bottom of the list, where no higher position exists.
        if (neighbor != null) {
            exchangePosition(typeParam, neighbor);
        }
    }

    /**
     * Swaps the positions of two parameters.
     *
     * @param typeParam1 first parameter
     * @param typeParam2 second parameter
     * @throws Exception
     */
    private void exchangePosition(ObjectParamType typeParam1, ObjectParamType typeParam2) throws Exception {
        // Each parameter takes the other's position that was read before the swap; with both beans
        // holding old values, the first update cannot affect the second.
        String query = "UPDATE object_type_param SET pos=? WHERE type_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, typeParam2.getPos());
            ps.setInt(2, typeParam1.getTypeId());
            ps.setInt(3, typeParam1.getParamId());
            ps.executeUpdate();
            ps.setInt(1, typeParam1.getPos());
            ps.setInt(2, typeParam2.getTypeId());
            ps.setInt(3, typeParam2.getParamId());
            ps.executeUpdate();
        }
    }

    /**
     * Defines the type parameter position.
     *
     * @param typeParam object type parameter
     * @throws Exception
     */
    private void setTypeParamPos(ObjectParamType typeParam) throws Exception {
        // If the pair is not found, the bean keeps whatever position it already had.
        String query = "SELECT pos FROM object_type_param WHERE type_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, typeParam.getTypeId());
            ps.setInt(2, typeParam.getParamId());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    typeParam.setPos(rs.getInt(1));
                }
            }
        }
    }

    /**
     * Returns the nearest type parameter located above or below the given one.
     *
     * @param typeParam object type parameter
     * @param top       whether to look above (<code>true</code>) or below (<code>false</code>)
     * @return a nearest object type parameter
     * @throws Exception
     */
    private ObjectParamType getNearestTypeParam(ObjectParamType typeParam, boolean top) throws Exception {
        ObjectParamType result = null;
        // The neighbour is the nearest position, not position plus or minus one, so gaps left by
        // deletions are skipped; for example, with positions 1, 4 and 9, moving 9 up swaps with 4.
        String query = "SELECT * FROM object_type_param WHERE type_id=? AND pos" + (top ? "<" : ">") + "? " + "ORDER BY pos" + (top ? " DESC" : "") + " LIMIT 1";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, typeParam.getTypeId());
            ps.setInt(2, typeParam.getPos());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = getTypeParamFromRs(rs);
                }
            }
        }
        return result;
    }

    /**
     * Returns an object type parameter based on the result set record.
     *
     * @param rs result set
     * @return object type parameter based on the result set record
     * @throws SQLException
     */
    private ObjectParamType getTypeParamFromRs(ResultSet rs) throws SQLException {
        return new ObjectParamType()
            .setTypeId(rs.getInt("type_id"))
            .setParamId(rs.getInt("param_id"))
            .setPos(rs.getInt("pos"));
    }

}
