/*
 * Keeps contract groups in the contract_group table and treats them as a fixed set of 64 slots,
 * ids 0 to 63, where a slot id is a bit position in each contract's gr mask. Reads fill empty
 * slots with disabled, editable stubs. An update inserts a row for a slot that has none. Deleting
 * a group clears that group's bit in every contract where it is set. Flags are written as 1 or 0
 * and read back as booleans.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Группы договоров.
 * Добавляет к {@link AbstractDirectoryIdDao} хранение следующих полей
 * <ul>
 *     <li>editable</li>
 *     <li>comment</li>
 * </ul>
 */
public class ContractGroupDao
    extends AbstractDirectoryIdDao<ContractGroup>
{
//*****************************************************************************
//* API
//*****************************************************************************
    public ContractGroupDao( Connection con )
    {
        super( con, 0, "contract_group" );
    }

    @Override
    protected ContractGroup getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        ContractGroup result =  new ContractGroup();

        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setEnabled( rs.getBoolean( "enable" ) );
        result.setEditable( rs.getBoolean( "editable" ) );
        result.setComment( rs.getString( "comment" ) );

        return result;
    }

    @Override
    protected void updateImpl( ContractGroup b )
        throws BGException, SQLException
    {
        // A null bean, a null title or a negative id is rejected before any SQL runs.
        if( b == null || b.getTitle() == null || b.getId() < 0 )
        {
            throw new BGIllegalArgumentException();
        }

        boolean updated = false;
        PreparedStatement ps = con.prepareStatement( "UPDATE contract_group SET title=?, enable=?, editable=?, comment=? WHERE id=?" );
        ps.setString( 1, b.getTitle() );
        ps.setInt( 2, b.isEnabled() ? 1 : 0 );
        ps.setInt( 3, b.isEditable() ? 1 : 0 );
        ps.setString( 4, b.getComment() );
        ps.setInt( 5, b.getId() );
        // updated is true only when a row with this id already existed.
        updated = ps.executeUpdate() > 0;
        ps.close();

        // Missing rows are inserted only for ids 0 to 63: id 5 with no row gets a new row, while
        // id 70 with no row writes nothing and returns without error.
        if( !updated && b.getId() >= 0 && b.getId() < 64 )
        {
            ps = con.prepareStatement( "INSERT INTO contract_group SET title=?, enable=?, editable=?, comment=?, id=?" );
            ps.setString( 1, b.getTitle() );
            ps.setInt( 2, b.isEnabled() ? 1 : 0 );
            ps.setInt( 3, b.isEditable() ? 1 : 0 );
            ps.setString( 4, b.getComment() );
            ps.setInt( 5, b.getId() );
            ps.executeUpdate();
            ps.close();
        }
    }

    @Override
    public List<ContractGroup> list()
        throws BGException
    {
        // Loads all stored rows with no filter or order, then indexes them by id so each of the 64
        // slots can be looked up.
        List<ContractGroup> list = super.list( null, null );
        Map<Integer, ContractGroup> map = new HashMap<>();
        for( ContractGroup contractGroup : list )
        {
            map.put( contractGroup.getId(), contractGroup );
        }

        // The loop below returns only ids 0 to 63; stored groups with id 64 or higher are left
        // out.
        list = null;

        //  Отсутствующие в БД группы дополняем выключенными заглушками
        List<ContractGroup> result = new ArrayList<>( 64 );

        for( int index = 0; index < 64; index++ )
        {
            ContractGroup contractGroup = map.get( index );
            if( contractGroup == null )
            {
                contractGroup = new ContractGroup();
                contractGroup.setId( index );
                // The stub title ends with the index padded to two digits, so index 5 gives 05 and
                // index 12 gives 12.
                contractGroup.setTitle( "Группа " + String.format( "%1$02d", index ) );
                contractGroup.setEnabled( false );
                contractGroup.setEditable( true );
                contractGroup.setComment( "" );
            }

            result.add( contractGroup );
        }

        return result;
    }

    public List<ContractGroup> list( boolean all )
        throws BGException
    {
        return list( all, "id" );
    }

    /**
     * When all is set, order is ignored and the 64-slot list from list() is returned in id order,
     * stubs included. Otherwise only stored rows with enable=1 come back, sorted by order, or by
     * title when order is null.
     */
    public List<ContractGroup> list( boolean all, String order )
        throws BGException
    {
        if( all )
        {
            return list();
        }
        else
        {
            if( order == null )
            {
                order = "title";
            }
            return super.list( "enable=?", order, 1 );
        }
    }

    @Override
    public int delete( int id )
        throws BGException
    {
        int result = 0;
        try
        {
            // Clears bit id in gr on each contract that has it set. For id 3, a gr of 10 (binary
            // 1010) has bit 8 set and becomes 2. The XOR runs only where the bit is set, so it
            // never turns the bit on. The count of changed contracts is returned.
            PreparedStatement ps = con.prepareStatement( "UPDATE contract SET gr=gr^(1<<?) WHERE (gr&(1<<?))>0" );
            ps.setInt( 1, id );
            ps.setInt( 2, id );
            result = ps.executeUpdate();
            ps.close();
            return result;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public ContractGroup get( String title )
        throws BGException
    {
        // Looks the group up by exact title through the base class's filtered get; no stub is made
        // for a missing title.
        return get( "title=?", title );
    }

    @Override
    public ContractGroup get( int id )
        throws BGException
    {
        // A stored row wins; a stub stands in only when none is found.
        ContractGroup contractGroup = super.get( id );
        if( contractGroup != null )
        {
            return contractGroup;
        }

        // return stub object
        if( id >= 0 && id < 64 )
        {
            contractGroup = new ContractGroup();
            contractGroup.setId( id );
            contractGroup.setTitle( "Группа " + String.format( "%1$02d", id ) );
            contractGroup.setEnabled( false );
            contractGroup.setEditable( true );
            contractGroup.setComment( "" );
        }

        return contractGroup;
    }
}
