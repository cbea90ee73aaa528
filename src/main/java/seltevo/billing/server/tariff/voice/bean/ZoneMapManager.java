/*
 * Stores zone maps, each an id and a title, in the module's "zone_map" table through the
 * AbstractIdDao base, which receives the connection, module id and base name in the constructor.
 * updateImpl and deleteMap mark the table as modified after writing. Listing reads every map
 * sorted by title, and single reads go through the base class's get.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ZoneMapManager extends AbstractIdDao<ZoneMap>  {
	
    public ZoneMapManager(Connection con, int moduleId) {
        super(con, moduleId, "zone_map");
    }
    
    public String getTableName()
    {
        return tableName;
    }
    
    public void deleteMap(int id) throws SQLException {
    	deleteImpl(id);
        ServerUtils.changeLastModificationTime(this.con, tableName);
    }    
    
    @Override
	protected void updateImpl(ZoneMap zoneMap) throws SQLException {
		Objects.requireNonNull(zoneMap);

		// An id above 0 selects an UPDATE of that row, while 0 or less selects an INSERT. The
		// statement is prepared to return generated keys so an inserted row's new id can be read
		// back.
		final boolean update = zoneMap.getId() > 0;

		final String query = sqlCommandAndTable(update) + " SET title=?" + sqlWhereId(update);

		try (final PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;
			ps.setString(index++, zoneMap.getTitle());
			// The title takes parameter 1, and the next free index, 2, is handed to the base
			// class's executeUpdate together with the map.
			super.executeUpdate(zoneMap, index, ps);
	        ServerUtils.changeLastModificationTime(this.con, tableName);
		}
	}    
    
    public void updateMap(ZoneMap map) throws SQLException
    {
    	update(map);
    }
    
    public List<ZoneMap> getZoneMapList() throws SQLException
    {
        List<ZoneMap> result = new ArrayList<ZoneMap>();
        
        // Maps are returned sorted by title, each carrying only its id and title.
        String query = "SELECT * FROM "+tableName+" ORDER BY title";
        
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
            	result.add(getFromRS(rs));
            }
        }
        
        return result;
    }    
        
    public ZoneMap getZoneMap(int id) throws SQLException
    {
    	return get(id);
    }

	@Override
	protected ZoneMap getFromRS(ResultSet rs) throws SQLException {
		// The item list is not read here, so every map returned by this class has a null item list
		// until a caller sets it.
		return ZoneMap.builder()
				.setId(rs.getInt("id"))
				.setTitle(rs.getString("title"))
				.build();
	}
}
