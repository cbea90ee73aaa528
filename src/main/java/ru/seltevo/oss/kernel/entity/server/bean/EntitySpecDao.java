/*
 * Manages the entity spec directory in entity_spec and attaches each spec's ordered attribute list
 * through an EntitySpecAttrDao that shares the same connection. Loading a spec runs one extra link
 * query per row to fill its attributes. Saving writes the spec row first, so a new spec has its
 * generated id, and then replaces all of its attribute links.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Справочник сущностей
 *
 */
public class EntitySpecDao extends AbstractDirectoryIdDao<EntitySpec> {
    /**
     * Built on this DAO's connection, so link reads and writes use the same connection as the spec
     * rows.
     */
    private EntitySpecAttrDao esam;

    public EntitySpecDao(Connection con) {
        super(con, 0, "entity_spec");

        esam = new EntitySpecAttrDao(con);
    }

    @Override
    protected EntitySpec getFromRS(ResultSet rs) throws SQLException, BGException {
        int id = rs.getInt("id");
        // Each loaded row triggers listByEntitySpec for its id, so listing N specs runs N extra
        // queries.
        EntitySpec result = EntitySpec.builderEntitySpec()
                .setId(id)
                .setTitle(rs.getString("title"))
                .setEntitySpecTypeId(rs.getInt("entitySpecTypeId"))
                .setComment(rs.getString("comment"))
                .setHidden(rs.getBoolean("hidden"))
                .setEntityTitleMacros(rs.getString("entityTitleMacros"))
                .setAttributeList(esam.listByEntitySpec(id))
                .build();
        return result;
    }

    @Override
    protected void updateImpl(EntitySpec entitySpec) throws BGException, SQLException {
        boolean update = entitySpec.getId() > 0;

        // Both shapes bind the same five fields, and only an update appends "WHERE id=?" with a
        // sixth parameter.
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName+" SET " +
                "title=?, entitySpecTypeId=?, entityTitleMacros=?, comment=?, hidden=?" +
                (update
                        ? " WHERE id=?"
                        : ""
                );

        try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, entitySpec.getTitle());
            ps.setInt(index++, entitySpec.getEntitySpecTypeId());
            ps.setString(index++, entitySpec.getEntityTitleMacros());
            ps.setString(index++, entitySpec.getComment());
            ps.setBoolean(index++, entitySpec.isHidden());
            if(update){
                ps.setInt(index++, entitySpec.getId());
            }
            ps.executeUpdate();
            if (!update) {
                // The new id must be stored before esam.update, because the link rows are keyed by
                // the spec's id.
                entitySpec.setId(ServerUtils.lastInsertId(ps));
            }
            // Links are rewritten on every save, including plain updates, so a spec saved with a
            // null attribute list loses all its links.
            esam.update(entitySpec);
        }
    }

    @Override
    protected int deleteImpl(int id) throws BGException, SQLException {
        return super.deleteImpl(id);
    }

    /**
     * Возвращает все типовые сущности
     */
    public List<EntitySpec> list() throws BGException {
        return super.list(null, null);
    }

    /**
     * Возвращает сущность по заголовку
     */
    @Override
    public EntitySpec get(String title) throws BGException {
        return super.get("title=?", title);
    }
}
