/*
 * Maps rows of the object_param table to ObjectParameterGroupAttr beans and writes them back.
 * Reading goes through getFromRS, which turns the stored type code into an entity attribute type
 * code. Writing goes through updateImpl, which turns that code back again and picks UPDATE or
 * INSERT from the bean's id. Lookups by title and full listing are left to the base directory DAO.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * ObjectParameterGroupAttr DAO.
 */
public class ObjectParameterGroupAttrDao extends AbstractDirectoryIdDao<ObjectParameterGroupAttr> {

	/**
	 * Constructor
	 * @param con the connection.
	 */
	public ObjectParameterGroupAttrDao(Connection con) {
		// Passes the connection and the table name that the base class exposes as tableName, which
		// the queries in updateImpl use.
		super(con, 0, "object_param");
	}

	// ObjectProfileGroupParameter/ParamTypes -> EntityAttrType
	private static int toEntityType(int parameterType) {
		// Stored codes 1 to 5 become TEXT, LIST, DATE, ADDRESS and BOOLEAN, and any other stored
		// code, for example 7, becomes 0.
		switch(parameterType) {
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

	// EntityAttrType -> ObjectProfileGroupParameter/ParamTypes
	private static int toParameterType(final int entitySpecAttrTypeId) {
        // Inverse of toEntityType, so a DATE entity code is written back as 3 and a row read and
        // re-saved keeps its stored type.
        switch(EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttrTypeId).get()) {
			case TEXT: 	return 1;
			case LIST: 	return 2;
			case DATE: 	return 3;
			case ADDRESS:	return 4; 
			case BOOLEAN:	return 5;
			default:	return 0;
		}
	}

	/**
	 *
	 * @param rs the ResultSet object
	 * @return the attribute read from the current row.
	 */
	@Override
	protected ObjectParameterGroupAttr getFromRS(ResultSet rs) throws SQLException, BGException {
		// The type column goes through toEntityType, so the bean carries the entity code and not
		// the stored code.
		return ObjectParameterGroupAttr.builder()
				.setId(rs.getInt("id"))
				.setTitle(rs.getString("title"))
				.setType(toEntityType(rs.getInt("type")))
				.setComment(rs.getString("comment"))
				.setHistory(rs.getBoolean("history"))
				.build();
	}

	/**
	 * Updates object parameter group attribute values represented by object param.
	 * @param objectParameterGroupAttr param with values need to be updated.
	 */
	@Override
	protected void updateImpl(ObjectParameterGroupAttr objectParameterGroupAttr) throws BGException, SQLException {
		Objects.requireNonNull(objectParameterGroupAttr);

		// A positive id means the row exists and is updated in place. An id of 0 or below inserts
		// a new row.
		final boolean update = objectParameterGroupAttr.getId() > 0;
		String query = (update ? "UPDATE " : "INSERT INTO ") + tableName	+ " SET "
				+ "title=?, type=?, comment=?, history=?"
				+ (update ? " WHERE id=?" : "");

		// Generated keys are requested so that an insert can read back the new row's id after it
		// runs.
		try( PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
				// Binding order must match the placeholders: title, type, comment and history,
				// then the id only in the UPDATE case.
				int index = 1;
				ps.setString(index++, objectParameterGroupAttr.getTitle());
				ps.setInt(index++, toParameterType(objectParameterGroupAttr.getType()));
				ps.setString(index++, objectParameterGroupAttr.getComment());
				ps.setBoolean(index++, objectParameterGroupAttr.isHistory());
				if (update) {
					ps.setInt(index++, objectParameterGroupAttr.getId());
				}
				ps.executeUpdate();
				if (!update) {
					// Writes the generated id into the caller's bean, so saving the same bean
					// again takes the UPDATE branch.
					objectParameterGroupAttr.setId(ServerUtils.lastInsertId(ps));
				}
		}
	}

	@Override
	public ObjectParameterGroupAttr get(String title) throws BGException {
		// Finds a single attribute whose title matches exactly, using the base class's
		// where-clause lookup.
		return super.get("title=?", title);
	}

	@Override
	public List<ObjectParameterGroupAttr> list() throws BGException {
		return super.list(null, null);
	}
}
