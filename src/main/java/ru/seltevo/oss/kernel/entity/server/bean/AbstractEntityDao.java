/*
 * Base DAO for entities kept in their own table and linked by entityId to a shared entity table,
 * with attribute storage inherited from AbstractEntityAttrDao. Subclasses supply row mapping
 * (getFromRSImpl) and row writing (updateImpl); update writes the row and then its attributes, and
 * delete removes the row and then its attributes. The listing methods LEFT JOIN the entity table
 * to add entitySpecId and entityTitle, and prefix the column list with SQL_CALC_FOUND_ROWS so that
 * the page's record count can be read back with foundRows on the same connection. A static block
 * creates an address-change listener when the class loads.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

public abstract class AbstractEntityDao<E extends Entity> extends AbstractEntityAttrDao<E>
{
    /**
     * Runs once when the class loads; the listener instance is not stored anywhere.
     */
    static
    {
        // Catching Throwable keeps a failure here from turning into ExceptionInInitializerError,
        // which would make every subclass DAO unusable.
        try
        {
            new AddressItemModifiedEventListener()
            {

                @Override
                protected AbstractEntityAttrDao<?> newDao(ServerContext context)
                {
                    // Table name and suffix are null, rows map to null and updates do nothing, so
                    // only the inherited attribute-level methods of this DAO do real work.
                    return new AbstractEntityDao<Entity>(context.getConnection(), context.getModuleId(), context.getUserId(), null, null)
                    {
                        @Override
                        protected Entity getFromRSImpl(ResultSet rs) throws SQLException, BGException
                        {
                            return null;
                        }

                        @Override
                        protected void updateImpl(Entity b) throws BGException, SQLException
                        {
                            // ничего
                        }
                    };
                }
            };
        }
        catch( Throwable t )
        {
            BGLogger.error(t);
        }
    }

    public AbstractEntityDao(Connection con, int moduleId, int userId, String tableName, String entityTableSuffix)
    {
        // Uses the inherited ENTITY_SUPPORT, so subclasses that don't pass a support get the
        // default attribute tables and columns.
        this(con, moduleId, userId, tableName, entityTableSuffix, ENTITY_SUPPORT);
    }

    public AbstractEntityDao(Connection con, int moduleId, int userId, String tableName, String entityTableSuffix, final EntityAttrDaoSupport entityAttrDaoSupport)
    {
        super(con, moduleId, userId, tableName, entityTableSuffix, entityAttrDaoSupport);
    }

    /**
     * Связывание сущности с описанием
     */
    protected void linkEntity(Entity entity) throws BGException
    {
        // если новая запись или сущность с описанием еще не привязана
        if( entity.getId() <= 0 || entity.getEntitySpecId() > 0 && entity.getEntityId() == 0 )
        {
            // привязка нового элемента
            String query = "INSERT INTO entity SET entitySpecId=?, title=?";
            // Because && binds tighter than ||, a new record (id 0) or a record with spec 3 and
            // entityId 0 gets a new entity row; id 5 with spec 0 and entityId 9 goes to the
            // title-only update instead.
            try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.setInt( 1, entity.getEntitySpecId() );
                ps.setString( 2, "" );
                ps.executeUpdate();
                // The generated key is stored on the bean, so the caller must write entityId to
                // the entity's own row afterwards.
                entity.setEntityId( ServerUtils.lastInsertId( ps ) );
            }
            catch( Exception ex )
            {
                // Every branch wraps SQL errors as BGException, while unlinkEntity lets
                // SQLException through.
                throw new BGException( ex );
            }
        }
        else
        {
            // если указано описание элемента
            if( entity.getEntitySpecId() > 0 )
            {
                // Already linked and a spec is given: rewrites the spec of the existing entity
                // row. The title is set to an empty string here, just as in the other two
                // branches.
                String query = "UPDATE entity SET entitySpecId=?, title=? WHERE id=?";
                try( PreparedStatement ps = con.prepareStatement( query ) )
                {
                    ps.setInt( 1, entity.getEntitySpecId() );
                    ps.setString( 2, "" );
                    ps.setInt( 3, entity.getEntityId() );
                    ps.executeUpdate();
                }
                catch( Exception ex )
                {
                    throw new BGException( ex );
                }
            }
            else
            {
                // No spec given: the spec stored on the linked row stays as it is.
                String query = "UPDATE entity SET title=? WHERE id=?";
                try( PreparedStatement ps = con.prepareStatement( query ) )
                {
                    ps.setString( 1, "" );
                    ps.setInt( 2, entity.getEntityId() );
                    ps.executeUpdate();
                }
                catch( Exception ex )
                {
                    throw new BGException( ex );
                }
            }
        }
    }

    /**
     * Removes only the shared entity row; the entity's own row and its attributes are left for the
     * caller to delete.
     */
    protected void unlinkEntity(int entityId) throws SQLException
    {
        String query = "DELETE FROM entity WHERE entity.id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, entityId );
            ps.executeUpdate();
        }
    }

    @Override
    public void update(final E b) throws BGException, SQLException
    {
        // b.getId() is read after updateImpl, so attributes are stored under whatever id the bean
        // holds once the subclass has written it.
        updateImpl(b);
        // обновим параметры
        updateEntityAttributes( b.getId(), b.getEntityAttributes() );
    }

    @Override
    public int delete(int id) throws Exception
    {
        int result = 0;

        // Attributes are deleted whatever count deleteImpl returns, including 0.
        result = super.deleteImpl(id);
        // удаление параметров
        deleteEntityAttributes(id);

        return result;
    }

    @Override
    protected List<E> list(boolean loadAttributes, Page page, String what, String join, List<FilterEntityAttr> entityFilter, String filter, String groupBy, String orderBy, Object... params) throws BGException
    {
        try
        {
            // A null column list selects all columns of the entity's own table; either way the
            // entity spec and title columns are added after it.
            if(what == null)
                what = "SQL_CALC_FOUND_ROWS " + tableName + ".*, entity.entitySpecId, entity.title as entityTitle";
            else
                what = "SQL_CALC_FOUND_ROWS " + what + ", entity.entitySpecId, entity.title as entityTitle";
            // The entity join is passed separately from the caller's join, so callers give only
            // their extra joins.
            List<E> result = listImpl( loadAttributes, page, what, "LEFT JOIN entity ON entity.id=" + tableName + ".entityId", join, entityFilter, filter, groupBy, orderBy, params );
            if( page != null )
            {
                // FOUND_ROWS reports the last SQL_CALC_FOUND_ROWS query on this connection, so it
                // must be read on con before any other such query.
                page.setRecordCount( ServerUtils.foundRows( con ) );
            }
            return result;
        }
        catch( SQLException e )
        {
            // If processException returns rather than throwing, the caller gets an empty list.
            processException( e );
            return Collections.emptyList();
        }
    }

    @Override
    protected E getFromRS(final ResultSet rs, boolean loadAttributes) throws SQLException, BGException
    {
        // Attributes are looked up by the mapped bean's spec id and id, so getFromRSImpl must fill
        // both.
        E result = getFromRSImpl(rs);
        if( loadAttributes )
            result.setEntityAttributes( getEntityAttributes( result.getEntitySpecId(), result.getId(), false ) );
        return result;
    }

    protected abstract E getFromRSImpl(ResultSet rs) throws SQLException, BGException;

    /**
     * Always loads attributes and takes no extra join, entity filter or grouping; the page is
     * passed back inside the Result.
     */
    protected Result<E> list(Page page, String filter, String orderBy, Object... params) throws BGException
    {
        try
        {
            List<E> result = listImpl( true, page, "SQL_CALC_FOUND_ROWS " + tableName + ".*, entity.entitySpecId, entity.title as entityTitle", "LEFT JOIN entity ON entity.id=" + tableName + ".entityId", null, null, filter, null, orderBy, params );
            if( page != null )
            {
                page.setRecordCount( ServerUtils.foundRows( con ) );
            }
            return new Result<E>(result, page);
        }
        catch( SQLException e )
        {
            processException( e );
            // The fallback Result carries no page.
            return new Result<E>(Collections.emptyList());
        }
    }

    protected List<E> listImpl(Page page, String filter, String orderBy, Object... params) throws BGException, SQLException
    {
        // Neither joins the entity table nor adds SQL_CALC_FOUND_ROWS, so entitySpecId and
        // entityTitle are not selected and no record count is set on the page.
        return this.listImpl( true, page, tableName + ".*", null, null, null, filter, null, orderBy, params );
    }

    @Override
    protected E getFromRS(final ResultSet rs) throws SQLException, BGException
    {
        // The one-argument form always loads attributes.
        return getFromRS(rs, true);
    }
}
