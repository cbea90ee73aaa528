/*
 * Manages the selectable list items of one attribute in entity_spec_attr_list. Each instance is
 * tied to the attribute id given at construction, and that id is bound into every write, title
 * lookup and list query, so items of other attributes are not reached. Inserts and updates share
 * one query builder that picks its shape from the item's id.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;

/**
 * Дао cправочника Типовых аттрибутов с множественным выбором
 *
 */
public class EntitySpecAttrListItemDao extends AbstractDirectoryIdDao<EntitySpecAttrListItem> {
    /**
     * Fixed for the DAO's lifetime, and it overrides whatever attribute id the item bean itself
     * carries when writing.
     */
    private final int entitySpecAttrId;

    public EntitySpecAttrListItemDao(Connection con, int entitySpecAttrId) {
        super(con, 0, "entity_spec_attr_list");
        this.entitySpecAttrId = entitySpecAttrId;
    }

    @Override
    protected EntitySpecAttrListItem getFromRS(ResultSet rs) throws SQLException, BGException {
        // The attribute id here comes from the row itself, not from this DAO's field.
        return new EntitySpecAttrListItem(
                rs.getInt("id")
                , rs.getInt("entitySpecAttrId")
                ,rs.getString("title")
        );
    }

    @Override
    protected void updateImpl(EntitySpecAttrListItem entitySpecAttrListItem) throws BGException {
        Objects.requireNonNull(entitySpecAttrListItem);
        // A positive id updates, and any other id inserts.
        boolean update = entitySpecAttrListItem.getId() > 0;
        // The update also requires entitySpecAttrId to match, so an id belonging to another
        // attribute's item changes zero rows and nothing fails.
        String query = (update ? "UPDATE " : "INSERT INTO ")+ tableName +" SET title=?"+
                (update
                        ? " WHERE entitySpecAttrId=? AND id=?"
                        : ", entitySpecAttrId=?"
                );
        try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, entitySpecAttrListItem.getTitle());
            // The second placeholder is the attribute id in both shapes, and only an update adds
            // the item id as a third.
            ps.setInt(index++, entitySpecAttrId);
            if(update){
                ps.setInt(index++, entitySpecAttrListItem.getId());
            }
            ps.executeUpdate();
            if (!update) {
                entitySpecAttrListItem.setId(ServerUtils.lastInsertId(ps));
            }
        } catch (SQLException ex) {
            // SQL errors are wrapped in BGException here, so callers see only BGException from
            // this method.
            throw new BGException(ex);
        }
    }

    /**
     * Возвращает пункт списка со значением
     */
    @Override
    public EntitySpecAttrListItem get(String title) throws BGException {
        // This lookup is restricted to entitySpecAttrId, so a title used by several attributes
        // only matches the item of this attribute.
        return get("entitySpecAttrId=? AND title=?", entitySpecAttrId, title);
    }

    /**
     * Возвращает элементы списка аттрибута
     */
    public List<EntitySpecAttrListItem> list() throws BGException {
      return  list("entitySpecAttrId=?", null, entitySpecAttrId);
    }
}
