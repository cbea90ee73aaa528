/*
 * Reads and writes contract groups in the contract_group table over the Connection given at
 * construction. Group ids double as bit positions in a 64-bit mask: getGroupList(long) filters by
 * such a mask, and getStatMap splits the mask stored on each contract row into per-group counts.
 * getGroupList(boolean) is the loader the other list methods build on, and updateGroup tries an
 * update first and inserts only when nothing was updated.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ContractGroupManager
{
    private static final String TABLE_NAME = "contract_group";

    /**
     * Shared by every query; the manager neither opens nor closes it.
     */
    protected Connection con;

    public ContractGroupManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Получение списка всех групп, включая незаполненные
     */
    public List<ContractGroup> getGroupList()
        throws SQLException
    {
        return getGroupList( true );
    }

    /**
     * Keeps stored groups whose id bit is set in groupMask, e.g. mask 5 (binary 101) keeps ids 0
     * and 2; stubs are not considered because the false mode is used.
     */
    public List<ContractGroup> getGroupList( long groupMask )
        throws SQLException
    {
        List<ContractGroup> list = new ArrayList<>();

        for( ContractGroup contractGroup : getGroupList( false ) )
            if ( (groupMask & (1L << contractGroup.getId())) > 0 )
                list.add( contractGroup );

        return list;
    }

    /**
     * Получение списка активных
     */
    public List<ContractGroup> getEnableGroupList()
        throws SQLException
    {
        // Filters the stored rows on their enable flag; stubs never appear here because the false
        // mode is used.
        List<ContractGroup> list = new ArrayList<>();

        for( ContractGroup contractGroup : getGroupList( false ) )
            if( contractGroup.isEnabled() )
                list.add( contractGroup );

        return list;
    }

    /**
     * Получение списка групп из базы; при all список дополняется
     * незаполненными группами и сортируется по названию
     */
    public List<ContractGroup> getGroupList( boolean all )
        throws SQLException
    {
        List<ContractGroup> list = new ArrayList<>();

        // Slots are indexed by group id, so in the all mode a stored id outside 0..63 ends in
        // ArrayIndexOutOfBoundsException.
        ContractGroup[] contractGroups = new ContractGroup[64];

        String query = "SELECT * FROM contract_group ORDER BY title";
        try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                ContractGroup contractGroup = new ContractGroup()
                    .setId( rs.getInt( "id" ) )
                    .setTitle( rs.getString( "title" ) )
                    .setEnabled( rs.getBoolean( "enable" ) )
                    .setEditable( rs.getBoolean( "editable" ) )
                    .setComment( rs.getString( "comment" ) );

                if( all )
                {
                    contractGroups[contractGroup.getId()] = contractGroup;
                }
                else
                {
                    list.add( contractGroup );
                }
            }
        }
        if( all )
        {
            // Missing ids get disabled, non-editable stubs titled with the id zero-padded to two
            // digits, e.g. id 7 becomes Группа 07.
            for( int index = 0; index < 63; index++ )
            {
                ContractGroup contractGroup = contractGroups[index];
                if( contractGroup == null )
                {
                    contractGroup = new ContractGroup().setId( index ).setTitle( "Группа " + String.format( "%1$02d", index ) )
                        .setEnabled( false ).setEditable( false ).setComment( "" );
                    contractGroups[index] = contractGroup;
                }
            }
            for( ContractGroup contractGroup : contractGroups )
                if( contractGroup != null )
                    list.add( contractGroup );

            // Placing rows by id loses the SQL ordering, so the merged list is re-sorted by
            // case-insensitive title through ContractGroup.compareTo.
            Collections.sort( list );
        }

        return list;
    }

    /**
     * Признак возможности редактирования группы
     */
    public boolean isEditable( int id )
        throws SQLException
    {
        // An unknown id counts as editable; if several rows matched, the last one read would
        // decide.
        boolean result = true;
        String query = "SELECT editable FROM " + TABLE_NAME + " WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                    result = rs.getBoolean( 1 );
            }
        }
        return result;
    }

    /**
     * Изменение/добавление группы
     */
    public void updateGroup( ContractGroup contractGroup )
        throws SQLException
    {
        Objects.requireNonNull( contractGroup );

        // The insert branch below runs only when this update reported no affected rows.
        boolean updateRow = false;
        int groupId = contractGroup.getId();
        String query = "UPDATE " + TABLE_NAME + " SET title=?, enable=?, editable=?, comment=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setString( index++, contractGroup.getTitle() );
            ps.setInt( index++, contractGroup.isEnabled() ? 1 : 0 );
            ps.setInt( index++, contractGroup.isEditable() ? 1 : 0 );
            ps.setString( index++, contractGroup.getComment() );
            ps.setInt( index++, groupId );
            updateRow = ps.executeUpdate() > 0;
        }

        // Inserts accept ids 0..63; getGroupList with all keeps a stored 63 and adds stubs for 0..62.
        if( !updateRow && groupId >= 0 && groupId < 64 )
        {
            query = "INSERT INTO " + TABLE_NAME + " SET title=?, enable=?, editable=?, comment=?, id=?";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                int index = 1;
                ps.setString( index++, contractGroup.getTitle() );
                ps.setInt( index++, contractGroup.isEnabled() ? 1 : 0 );
                ps.setInt( index++, contractGroup.isEditable() ? 1 : 0 );
                ps.setString( index++, contractGroup.getComment() );
                ps.setInt( index++, groupId );
                ps.executeUpdate();
            }
        }
    }

    /**
     * Counts contracts per group from the gr bitmask column: each row's count is added to every
     * group whose bit is set, e.g. gr 6 (binary 110) with 4 contracts adds 4 to groups 1 and 2.
     * Groups without contracts are absent from the map.
     */
    public Map<Integer, Integer> getStatMap()
        throws SQLException
    {
        Map<Integer, Integer> map = new HashMap<>();

        String query = "SELECT gr, COUNT(*) FROM contract GROUP BY gr";
        try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                long gr = rs.getLong( 1 );
                int count = rs.getInt( 2 );
                int index = 0;

                while( gr > 0 )
                {
                    if( (gr & 0x1) > 0 )
                    {
                        Integer grCount = map.get( index );
                        if( grCount == null )
                            grCount = 0;
                        grCount += count;
                        map.put( index, grCount );
                    }
                    index++;
                    gr = gr >> 1;
                }
            }
        }

        return map;
    }
}
