/*
 * Reads and writes the typed attribute directory held in entity_spec_attr, and keeps the ordered
 * links between entity specs and these attributes in entity_spec_attr_link. Rows are turned into
 * EntitySpecAttr beans by getFromRS, and every list and lookup method goes through it. updateImpl
 * inserts or updates one attribute depending on its id. update(EntitySpec) rewrites all links of
 * one spec, and listByEntitySpec reads them back in the same order through the pos column.
 * EntitySpecDao calls update(EntitySpec) only after the spec row has an id.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Справочник типовых атрибутов
 */
public class EntitySpecAttrDao extends AbstractDirectoryIdDao<EntitySpecAttr> {

    public EntitySpecAttrDao(Connection con) {
        super(con, 0, "entity_spec_attr");
    }

    @Override
    protected EntitySpecAttr getFromRS(ResultSet rs) throws SQLException {
        return EntitySpecAttr.builder()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setType(rs.getInt("type"))
                .setComment(rs.getString("comment"))
                .build();
    }

    @Override
    protected void updateImpl(EntitySpecAttr entitySpecAttr) throws BGException, SQLException {
        if (Utils.isBlankString(entitySpecAttr.getTitle())) {
            throw new BGIllegalArgumentException();
        }
        // An id of zero or below means a new row, so the bean gets inserted, and a positive id
        // updates the existing row.
        boolean update = entitySpecAttr.getId() > 0;

        // An update builds "UPDATE <table> SET title=?, comment=? WHERE id=?", and an insert
        // builds "INSERT INTO <table> SET title=?, comment=?, type=?". So type is written only
        // when the row is created, and an update never changes it.
        String query = (update ? "UPDATE " : "INSERT INTO ")+ tableName +" SET title=?, comment=?" +
                (update
                        ? " WHERE id=?"
                        : ", type=?"
                );

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, entitySpecAttr.getTitle());
            ps.setString(index++, entitySpecAttr.getComment());
            // The third placeholder is id on update and type on insert, which matches the last "?"
            // of whichever query shape was built above.
            ps.setInt(index++, (update ? entitySpecAttr.getId() : entitySpecAttr.getType()));
            ps.executeUpdate();
            if (!update) {
                // The generated key is written back into the bean, so after an insert the caller
                // holds the new id.
                entitySpecAttr.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    /**
     * Возвращает все типовые аттрибуты
     */
    public List<EntitySpecAttr> list() throws BGException {
        return super.list(null, null);
    }

    /**
     * Возвращает все типовые аттрибуты сгруппированные по типу
     */
    public Map<Integer, List<EntitySpecAttr>> map() throws BGException{
        // Groups attributes by their type, keeping the order that list() returned. For example,
        // types 1, 1, 2 give {1=[a, b], 2=[c]}, and a type with no attributes has no key at all.
        Map<Integer, List<EntitySpecAttr>> result = new HashMap<>();
        for(EntitySpecAttr sa : list()){
            List<EntitySpecAttr> list = result.get(sa.getType());
            if(list == null){
                // The assignment inside put both stores the new list and keeps a reference to it,
                // so the add below goes into the stored list.
                result.put(sa.getType(), list = new ArrayList<>());
            }
            list.add(sa);
        }
        return result;
    }

    /**
     * Возвращает типовые аттрибуты, имеющие заданный тип
     */
    public List<EntitySpecAttr> listByType(int type) throws BGException {
        return super.list("type=?", null, type);
    }

    /**
     * Возвращает типовые аттрибуты, которые есть в определённой сущности
     *
     * @param id код сущности
     */
    public List<EntitySpecAttr> listByEntitySpec(int id) throws BGException {
        // Rows come back in link position order. Because the join is a LEFT JOIN, a link whose
        // attribute row is gone still yields a row with null attribute columns, and getInt reads
        // those as 0.
        String query = "SELECT attr.* FROM entity_spec_attr_link as link "
                + " LEFT JOIN " + tableName + " as attr ON link.entitySpecAttrId=attr.id"
                + " WHERE link.entitySpecId=? ORDER BY link.pos";

        try (
                PreparedStatement ps = con.prepareStatement(query)
        ) {
            ps.setInt(1, id);

            try (ResultSet rs = ps.executeQuery()) {
                return getListFromRS(rs);
            }
        } catch (SQLException e) {
            processException(e);
            // Reached only if processException returns instead of throwing, and then an empty list
            // comes back.
            return Collections.emptyList();
        }
    }

    /**
     * Обновляет связи между сущностью и шаблонными аттрибутами
     */
    void update(EntitySpec s) throws BGException {
        // Links are replaced, not merged: every existing link of the spec is deleted, then the
        // current attribute list is inserted again. The caller must already have set the spec's
        // id.
        String query = "DELETE FROM entity_spec_attr_link WHERE entitySpecId=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, s.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            processException(e);
        }

        query = "INSERT INTO entity_spec_attr_link SET entitySpecId=?, entitySpecAttrId=?, pos=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // A null attribute list adds nothing to the batch, so the spec ends up with no links.
            if (s.getAttributeList() != null) {
                int pos = 0;
                for (AbstractSpecAttr a : s.getAttributeList()) {
                    ps.setInt(1, s.getId());
                    ps.setInt(2, a.getId());
                    // Positions start at 0 and follow list order, for example [7, 3] gives (7, pos
                    // 0) and (3, pos 1). The same attribute listed twice gets two rows with
                    // different positions.
                    ps.setInt(3, pos++);
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        } catch (SQLException e) {
            processException(e);
        }
    }

    /**
     * Возвращает шаблонный атрибут по его названию
     */
    @Override
    public EntitySpecAttr get(String title) throws BGException {
        return get("title=?", title);
    }
}
