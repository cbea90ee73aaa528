/*
 * Reads and writes group access rights in table user_group_right over a JDBC connection supplied
 * by the caller, using the base class AbstractDirectoryIdDao. get and list map rows to GroupRight
 * through getFromRS. updateImpl inserts when the id is zero and updates otherwise, and on insert
 * it first reuses any identical existing row. SQL errors reach callers wrapped in BGException.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RightType;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Класс, предоставляющий доступ к прав доступа к модулям биллинга по группам.
 */
public class GroupRightDao
    extends AbstractDirectoryIdDao<GroupRight>
{
    public GroupRightDao( Connection con )
    {
        super( con, 0, "user_group_right" );
    }

    @SuppressWarnings("resource")
    @Override
    public GroupRight get( String title )
        throws BGException
    {
        // Stays null when no row has this title. If several rows share the title, only the first
        // one the database returns is mapped.
        GroupRight groupRight = null;

        try
        {
            try (PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE title=?" ))
            {
                ps.setString( 1, title );
                try (ResultSet rs = ps.executeQuery())
                {
                    if( rs.next() )
                    {
                        groupRight = getFromRS( rs );
                    }
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }

        return groupRight;
    }

    @SuppressWarnings("resource")
    @Override
    public List<GroupRight> list()
        throws BGException
    {
        // Rows come back sorted by title. An empty table gives an empty list, never null.
        List<GroupRight> list = new ArrayList<GroupRight>();

		try
		{
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT * FROM " + tableName + " ORDER BY title" ))
            {
                while( rs.next() )
                {
                    list.add( getFromRS( rs ) );
                }
			}
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}

        return list;
    }

    @Override
    protected GroupRight getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        GroupRight groupRight = new GroupRight();
        groupRight.setId( rs.getInt( "id" ) );
        groupRight.setParentId( rs.getInt( "parent_id" ) );
        groupRight.setModuleId( rs.getInt( "module_id" ) );
        groupRight.setTitle( rs.getString( "title" ) );
        // The type column is read as a byte code and turned into a RightType by
        // RightType.getRightTypeByCode.
        groupRight.setType( RightType.getRightTypeByCode( rs.getByte( "type" ) ) );
        return groupRight;
    }

    @Override
    protected void updateImpl( GroupRight groupRight )
        throws BGException, SQLException
    {
        // An id of zero marks an object not yet stored; any other id is treated as an existing row
        // to update.
        boolean insert = groupRight.getId() == 0;
        String sql;

        if( insert )
        {
            // проверка на дубликат
            sql = "SELECT id FROM " + tableName + " WHERE parent_id=? AND module_id=? AND title=? AND type=?";

            try (PreparedStatement psSelect = con.prepareStatement( sql ))
            {
                int index = 1;
                psSelect.setInt( index++, groupRight.getParentId() );
                psSelect.setInt( index++, groupRight.getModuleId() );
                psSelect.setString( index++, groupRight.getTitle() );
                psSelect.setByte( index, groupRight.getType().getCode() );

                ResultSet rs = psSelect.executeQuery();
                // If several rows match, the id of the last row read wins, and the object adopts
                // that id.
                while( rs.next() )
                {
                    groupRight.setId( rs.getInt( 1 ) );
                }
                rs.close();
            }

            // When a duplicate is found, nothing is written. The caller's object now carries the
            // existing row's id, just as if the insert had succeeded.
            if( groupRight.getId() > 0 )
            {
                // дубликат
                return;
            }
        }

        // INSERT uses the MySQL INSERT ... SET form, so one column list serves both cases. For an
        // insert the SQL is "INSERT INTO user_group_right SET parent_id=?, module_id=?, title=?,
        // type=?" with four placeholders. For an update, " WHERE id=?" is appended as a fifth
        // placeholder.
        sql = (insert ? "INSERT INTO " : "UPDATE ") + tableName + " SET parent_id=?, module_id=?, title=?, type=?"
        		+ (insert ? "" : " WHERE id=?");

		try (PreparedStatement ps = con.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ))
		{
            int index = 1;
            ps.setInt( index++, groupRight.getParentId() );
            ps.setInt( index++, groupRight.getModuleId() );
            ps.setString( index++, groupRight.getTitle() );
            ps.setByte( index++, groupRight.getType().getCode() );
			// After the four set calls index is 5, the position of the WHERE id placeholder in the
			// update form. It is passed to executeUpdate along with the statement.
			executeUpdate(groupRight, index, ps);
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
    }
}
