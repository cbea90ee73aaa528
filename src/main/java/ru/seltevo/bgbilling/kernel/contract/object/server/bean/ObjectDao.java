/*
 * Stores contract objects in the object table. Each row links to a contract (cid) and an object
 * type, and holds a title, a validity period from date1 to date2 and a sort position pos. The list
 * methods read rows ordered by pos and map each one through getFromRS. updateImpl inserts or
 * updates a row and gives new rows an initial position. addObjectParams combines parameter
 * definitions, the type's parameter list and the object's stored values from other DAOs and
 * managers to emit XML rows.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import seltevo.billing.server.contract.object.bean.ListValueManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParamType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamAddressValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamDateValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamFlagValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamTextValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamValue;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Object DAO.
 */
public class ObjectDao extends AbstractIdDao<ContractObject> {
    /**
     * Table name.
     */
    private static final String TABLE_NAME = "object";

    /**
     * Constructor.
     *
     * @param con connection
     */
    public ObjectDao(Connection con) {
        // Hands the table name to the base DAO, which uses it for its shared operations.
        super(con, 0, TABLE_NAME);
    }

    /**
     * Gets the list of active objects for the contract.
     *
     * @param contractId Id of the contract
     * @return list of objects
     * @throws SQLException
     */
    public List<ContractObject> getActiveObjectList(int contractId) throws SQLException {
        List<ContractObject> result = new ArrayList<>();
        // An object is active when date1 is unset or not in the future, and date2 is unset or
        // still after NOW(). For example, an object whose date2 equals the current moment is
        // already excluded. Rows are returned in pos order.
        String query = "SELECT * FROM object WHERE cid=? AND ( date1<=NOW() OR date1 IS NULL ) AND ( isNULL(date2) OR date2 > NOW() ) ORDER BY pos";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }
        return result;
    }

    /**
     * Gets the list of objects of the contract and of its super contract.
     *
     * @param contractId Id of the contract
     * @param showAll    whether we need to display all objects including closed ones
     * @return list of objects
     * @throws SQLException
     */
    public List<ContractObject> getSuperObjectList(int contractId, boolean showAll) throws SQLException {
        List<ContractObject> result = new ArrayList<>();
        String query = null;
        if (showAll) {
            // A row matches when it belongs to the contract itself or to the contract's super
            // contract c.scid. The scid values 0 and -1 are excluded, so they never pull in
            // objects. With showAll the date filter is dropped, so closed and not-yet-started
            // objects are listed too.
            query = "SELECT o.* FROM object o, contract c WHERE (o.cid=c.id OR (o.cid=c.scid AND c.scid!=0 AND c.scid!=-1) ) AND c.id=? ORDER BY o.pos";
        } else {
            query = "SELECT o.* FROM object o, contract c WHERE (o.cid=c.id OR (o.cid=c.scid AND c.scid!=0 AND c.scid!=-1)) AND c.id=? AND (o.date1<=NOW() OR o.date1 IS NULL) AND (isNULL(o.date2) OR o.date2 > NOW()) ORDER BY o.pos";
        }
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }
        return result;
    }

    /**
     * Moves the object from one contract to another.
     *
     * @param id       object ID
     * @param cidTo    Id of the contract, to which the object is being moved
     * @throws SQLException
     */
    public void moveObject(int id, int cidTo) throws SQLException {
        // Only the cid column changes; the object's type, dates and position stay as they are.
        String query = "UPDATE object SET cid=? WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, cidTo);
            ps.setInt(index++, id);
            ps.executeUpdate();
        }
    }

    /**
     * Writes the object's parameter values as rows into an XML table.
     *
     * @param con              connection
     * @param objectId         object ID
     * @param table            XML table
     * @param type             object type
     * @throws XMLStreamException,
     *                             BGException
     */
    public static void addObjectParams(Connection con, int objectId, XMLStreamWriter table, ObjectType type) throws XMLStreamException, BGException {
        try {
            // All list values and all parameter definitions are loaded up front as maps, so each
            // parameter in the loop costs only map lookups. The object's stored values are keyed
            // by parameter ID.
            Map<Integer, ListValue> listValuesMap = new ListValueManager(con).getValuesMap();
            Map<Integer, ObjectParam> paramMap = new ObjectParamDao(con).getParamMap();
            List<ObjectParamType> typeParamList = new ObjectParamTypeDao(con).getTypeParamList(type.getId());
            Map<Integer, ParamValue> valuesMap = new ParamValueManager(con).getObjectParamMap(objectId);
            // Parameters are written in the order the object type lists them, because
            // getTypeParamList sorts by pos. A type parameter whose definition is missing, or for
            // which the object has no stored value, produces no row.
            for (ObjectParamType typeParam : typeParamList) {
                ObjectParam objectParam = paramMap.get(typeParam.getParamId());
                if (objectParam == null) {
                    continue;
                }
                ParamValue value = valuesMap.get(objectParam.getId());
                if (value != null) {
                    table.writeStartElement("row");
                    table.writeAttribute("param_id", String.valueOf(objectParam.getId()));
                    table.writeAttribute("type_id", String.valueOf(objectParam.getTypeId()));
                    table.writeAttribute("title", objectParam.getTitle());
                    // The parameter's type code decides how the value is cast and rendered. If the
                    // code matches no known attribute type, Optional.get throws and the catch
                    // below wraps the error in a BGException. Each cast requires the stored
                    // value's class to match that type.
                    switch (EntitySpecAttrType.optEntitySpecAttrType(objectParam.getTypeId()).get()) {
                        case TEXT:
                            table.writeAttribute("value", ((ParamTextValue) value).getValue());
                            break;
                        case BOOLEAN:
                            table.writeAttribute("value", String.valueOf(((ParamFlagValue) value).getValue()));
                            break;
                        case ADDRESS:
                            table.writeAttribute("value", ((ParamAddressValue) value).getAddress());
                            break;
                        case DATE:
                            table.writeAttribute("value", ru.seltevo.common.TimeUtils.formatDate(((ParamDateValue) value).getValue()));
                            break;
                        case LIST: {
                            // A list parameter stores a list value ID, and its title is written
                            // out. An ID with no entry in the loaded list values is shown as ???.
                            ListValue listValue = listValuesMap.get(((ParamListValue) value).getValue());
                            if (listValue != null) {
                                table.writeAttribute("value", listValue.getTitle());
                            } else {
                                table.writeAttribute("value", "???");
                            }
                            break;
                        }
                    }
                    table.writeEndElement();
                }
            }
        } catch (Exception ex) {
            // Any failure, whether SQL, cast or XML, is rethrown as a BGException. Rows already
            // written to the XML writer stay there.
            throw new BGException(ex);
        }
    }

    @Override
    protected ContractObject getFromRS(ResultSet rs) throws SQLException {
        // Maps one object row to a ContractObject. date1 and date2 become dateFrom and dateTo, and
        // are null when the columns are SQL NULL.
        return ContractObject.builder()
                .setId(rs.getInt("id"))
                .setContractId(rs.getInt("cid"))
                .setStatus(rs.getInt("status"))
                .setTitle(rs.getString("title"))
                .setTypeId(rs.getInt("type_id"))
                .setDateFrom(rs.getDate("date1"))
                .setDateTo(rs.getDate("date2"))
                .setPosition(rs.getInt("pos"))
                .build();
    }

    @Override
    protected void updateImpl(ContractObject contractObject) throws SQLException {
        // An ID above zero updates the title and dates only, so cid and type_id never change
        // through this method. Otherwise a new row is inserted with contract and type as well. On
        // insert the binding order is title, date1, date2, cid, type_id, and index is 6 when
        // handed to the base executeUpdate. On update index is 4, which matches the WHERE id=?
        // placeholder still unbound here.
        boolean update = contractObject.getId() > 0;
        String query = (update ? "UPDATE " : "INSERT INTO ") + TABLE_NAME + " SET "
                + "title=?, date1=?, date2=?"
                + (update ? " WHERE id=?" : ", cid=?, type_id=?");
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, contractObject.getTitle());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contractObject.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contractObject.getDateTo()));
            if (!update) {
                ps.setInt(index++, contractObject.getContractId());
                ps.setInt(index++, contractObject.getTypeId());
            }
            super.executeUpdate(contractObject, index, ps);
        }
        if (!update) {
            // A new object gets pos equal to its own ID, read from contractObject after the base
            // call, so that ID must already be set by then. The list queries then order the object
            // by that value.
            query = "UPDATE object SET pos=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, contractObject.getId());
                ps.setInt(2, contractObject.getId());
                ps.executeUpdate();
            }
        }
    }

}
