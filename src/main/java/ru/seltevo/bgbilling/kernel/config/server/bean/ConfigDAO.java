/*
 * Reads and writes module configurations in the module_config table through the AbstractIdDao
 * base, using the JDBC connection given at construction. getFromRS turns each row into a
 * ConfigData, and updateImpl writes one back. setActiveModuleConfig switches the active row of a
 * module in a single statement.
 */
package ru.seltevo.bgbilling.kernel.config.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.common.TimeUtils;

public class ConfigDAO
        extends AbstractIdDao<ConfigData>
{

    public ConfigDAO( Connection con )
    {
        super( con, 0, "module_config" );
    }

    public List<ConfigData> list( int moduleId )
            throws SQLException
    {
        return list( moduleId, true );
    }

    public ConfigData getActiveConfig( int moduleId )
            throws SQLException
    {
        return get( "active=true AND mid=?", moduleId );
    }

    public List<ConfigData> list( int moduleId, boolean loadConfig )
            throws SQLException
    {
        List<ConfigData> list = super.list( "mid=?", "title", moduleId );
        if( !loadConfig )
        {
            // The text is still read from the table; it is only replaced with an empty string in
            // the returned objects.
            list.forEach( configData -> configData.setConfig( "" ) );
        }
        return list;
    }

    @Override
    protected ConfigData getFromRS( ResultSet rs )
            throws SQLException
    {
        // Maps the columns mid to moduleId, uid to userId and dt to lastEdited. The user name is
        // not stored in this table and stays null.
        return ConfigData.builder()
                .setId( rs.getInt( "id" ) )
                .setModuleId( rs.getInt( "mid" ) )
                .setTitle( rs.getString( "title" ) )
                .setConfig( rs.getString( "config" ) )
                .setUserId( rs.getInt( "uid" ) )
                .setActive( rs.getBoolean( "active" ) )
                .setLastEdited( rs.getTimestamp( "dt" ) )
                .build();
    }

    @Override
    protected void updateImpl( ConfigData configData )
            throws SQLException
    {
        Objects.requireNonNull( configData );
        // An id above zero means an existing row, while zero or less selects the other branch of
        // the base-class helpers, which choose the SQL command and whether to append the id
        // condition.
        boolean update = configData.getId() > 0;
        String query = sqlCommandAndTable( update )
                + " SET mid=?, dt=?, title=?, uid=?, config=?, active=?" + sqlWhereId( update );
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            // The positions follow the SET list, from mid at 1 to active at 6, so index is 7 when
            // it is passed to executeUpdate.
            int index = 1;
            ps.setInt( index++, configData.getModuleId() );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( configData.getLastEdited() ) );
            ps.setString( index++, configData.getTitle() );
            ps.setInt( index++, configData.getUserId() );
            ps.setString( index++, configData.getConfig() );
            ps.setBoolean( index++, configData.isActive() );
            executeUpdate( configData, index, ps );
        }
    }

    public void setActiveModuleConfig( int moduleId, int configId )
            throws SQLException
    {
        // The comparison makes the row with the matching id active and every other row of the
        // module inactive. For rows 3 and 5 of module 2 and configId 5, row 5 becomes active and
        // row 3 inactive. An id outside the module leaves no row active.
        String query = "UPDATE " + tableName + " SET active=(id=?) WHERE mid=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, configId );
            ps.setInt( 2, moduleId );
            ps.executeUpdate();
        }
    }
}
