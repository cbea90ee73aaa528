package seltevo.billing.server.tariff.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Справочник типов времени (таблица time_type).
 */
public class TimeTypeManger
{
    private final Connection con;

    public TimeTypeManger( Connection con )
    {
        this.con = con;
    }

    /**
     * Все типы времени по названию.
     */
    public List<TimeType> getTypeList()
        throws SQLException
    {
        List<TimeType> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, data FROM time_type ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( getFromRS( rs ) );
            }
        }
        return result;
    }

    /**
     * Тип времени по коду или null.
     */
    public TimeType getType( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, data FROM time_type WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
    }

    /**
     * Код больше 0 - изменение, иначе - добавление (новый код записывается в type).
     */
    public void updateType( TimeType type )
        throws SQLException
    {
        if( type.getId() > 0 )
        {
            try( PreparedStatement ps = con.prepareStatement( "UPDATE time_type SET title=?, data=? WHERE id=?" ) )
            {
                ps.setString( 1, type.getTitle() );
                ps.setString( 2, type.getData() );
                ps.setInt( 3, type.getId() );
                ps.executeUpdate();
            }
        }
        else
        {
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO time_type (title, data) VALUES (?, ?)", PreparedStatement.RETURN_GENERATED_KEYS ) )
            {
                ps.setString( 1, type.getTitle() );
                ps.setString( 2, type.getData() );
                ps.executeUpdate();
                try( ResultSet rs = ps.getGeneratedKeys() )
                {
                    if( rs.next() )
                    {
                        type.setId( rs.getInt( 1 ) );
                    }
                }
            }
        }
    }

    public void deleteType( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM time_type WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    private TimeType getFromRS( ResultSet rs )
        throws SQLException
    {
        TimeType type = new TimeType();
        type.setId( rs.getInt( "id" ) );
        type.setTitle( rs.getString( "title" ) );
        type.setData( rs.getString( "data" ) );
        return type;
    }
}
