package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Географические коды модуля (таблица [prefix]geographic_code_[mid]: code, dest_id, start_level,
 * end_level) и направления (таблица [prefix]dest_[mid]: id, title).
 * <p>
 * Формат файла кодов (выгрузка и загрузка): строка на код, поля через табуляцию - коды, название
 * направления, уровень начала, уровень окончания (уровни необязательны). Поле кодов - список через
 * запятую, элемент - префикс или диапазон номеров одинаковой длины "74950-74959".
 */
public class GeographicCodeManager
{
    protected final Connection con;
    protected final int mid;
    protected final String codesTableName;
    protected final String destTableName;

    public GeographicCodeManager( Connection con, int mid )
    {
        this.con = con;
        this.mid = mid;
        String prefix = TableManager.getPrefix( con, mid );
        this.codesTableName = prefix + "geographic_code_" + mid;
        this.destTableName = prefix + "dest_" + mid;
    }

    /**
     * Дерево кодов: корень с пустым кодом, дочерние - коды, для которых он самый длинный префикс.
     *
     * @param destination загружать ли названия направлений
     */
    public GeographicCode getTree( boolean destination )
        throws BGException
    {
        GeographicCode root = new GeographicCode();
        root.setCode( "" );

        String query = destination
            ? "SELECT codes.code, codes.dest_id, codes.start_level, codes.end_level, dest.title FROM " + codesTableName
              + " AS codes LEFT JOIN " + destTableName + " AS dest ON dest.id=codes.dest_id ORDER BY codes.code"
            : "SELECT codes.code, codes.dest_id, codes.start_level, codes.end_level FROM " + codesTableName + " AS codes ORDER BY codes.code";

        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            List<GeographicCode> path = new ArrayList<>();
            path.add( root );
            while( rs.next() )
            {
                GeographicCode code = new GeographicCode();
                code.setCode( rs.getString( 1 ) );
                code.setDestinationId( rs.getInt( 2 ) );
                code.setStartLevel( rs.getInt( 3 ) );
                code.setEndLevel( rs.getInt( 4 ) );
                if( destination )
                {
                    code.setDestination( rs.getString( 5 ) );
                }

                // коды отсортированы, поэтому родитель - ближайший в пути код, являющийся префиксом
                while( path.size() > 1 && !code.getCode().startsWith( path.get( path.size() - 1 ).getCode() ) )
                {
                    path.remove( path.size() - 1 );
                }
                path.get( path.size() - 1 ).addChild( code );
                path.add( code );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }

        return root;
    }

    /**
     * Загрузка кодов из текста (формат см. описание класса).
     *
     * @param data текст файла
     * @param prefix префикс, добавляемый к каждому коду (может быть пустым)
     * @param add добавлять коды, которых нет
     * @param update изменять существующие коды
     * @param compact сворачивать диапазоны в минимальный набор префиксов
     */
    public void importFromFile( String data, String prefix, boolean add, boolean update, boolean compact )
        throws BGException
    {
        if( data == null )
        {
            return;
        }
        if( prefix == null )
        {
            prefix = "";
        }
        prefix = prefix.trim();

        try
        {
            Map<String, Integer> destMap = getDestMap();
            Map<String, Boolean> existCodes = new HashMap<>();
            try( PreparedStatement ps = con.prepareStatement( "SELECT code FROM " + codesTableName );
                 ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    existCodes.put( rs.getString( 1 ), Boolean.TRUE );
                }
            }

            try( PreparedStatement insertPS = con.prepareStatement( "INSERT INTO " + codesTableName + " (code, dest_id, start_level, end_level) VALUES (?, ?, ?, ?)" );
                 PreparedStatement updatePS = con.prepareStatement( "UPDATE " + codesTableName + " SET dest_id=?, start_level=?, end_level=? WHERE code=?" ) )
            {
                for( String line : data.split( "\n" ) )
                {
                    String[] params = line.replace( "\r", "" ).split( "\t" );
                    if( params.length < 2 || Utils.isBlankString( params[0] ) )
                    {
                        continue;
                    }

                    String destTitle = params[1].trim();
                    Integer destId = destMap.get( destTitle );
                    if( destId == null )
                    {
                        destId = addDest( destTitle );
                        destMap.put( destTitle, destId );
                    }
                    int startLevel = params.length > 2 ? Utils.parseInt( params[2].trim(), 0 ) : 0;
                    int endLevel = params.length > 3 ? Utils.parseInt( params[3].trim(), 0 ) : 0;

                    for( String code : parsePrefixes( params[0], compact ) )
                    {
                        code = prefix + code;
                        if( existCodes.containsKey( code ) )
                        {
                            if( update )
                            {
                                updatePS.setInt( 1, destId );
                                updatePS.setInt( 2, startLevel );
                                updatePS.setInt( 3, endLevel );
                                updatePS.setString( 4, code );
                                updatePS.executeUpdate();
                            }
                        }
                        else if( add )
                        {
                            insertPS.setString( 1, code );
                            insertPS.setInt( 2, destId );
                            insertPS.setInt( 3, startLevel );
                            insertPS.setInt( 4, endLevel );
                            insertPS.executeUpdate();
                            existCodes.put( code, Boolean.TRUE );
                        }
                    }
                }
            }

            ServerUtils.changeLastModificationTime( con, "zone_map_" + mid );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Коды направлений по названиям.
     */
    protected Map<String, Integer> getDestMap()
        throws SQLException
    {
        Map<String, Integer> result = new HashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM " + destTableName );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.put( rs.getString( 2 ), rs.getInt( 1 ) );
            }
        }
        return result;
    }

    /**
     * Добавляет направление, возвращает его код.
     */
    protected int addDest( String title )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + destTableName + " (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, title );
            ps.executeUpdate();
            return ServerUtils.lastInsertId( ps );
        }
    }

    /**
     * Разбор поля кодов: элементы через запятую, элемент - префикс или диапазон "от-до" номеров
     * одинаковой длины. Диапазон при compact сворачивается в минимальный набор префиксов
     * (74950-74959 - 7495; 74950-74963 - 7495, 74960, 74961, 74962, 74963), иначе перечисляются
     * все номера диапазона.
     */
    public static List<String> parsePrefixes( String mask, boolean compact )
        throws BGMessageException
    {
        List<String> result = new ArrayList<>();
        if( mask == null )
        {
            return result;
        }

        for( String item : mask.split( "," ) )
        {
            item = item.replaceAll( "\\s", "" );
            if( item.length() == 0 )
            {
                continue;
            }

            int pos = item.indexOf( '-' );
            if( pos < 0 )
            {
                result.add( item );
                continue;
            }

            String from = item.substring( 0, pos );
            String to = item.substring( pos + 1 );
            if( from.length() != to.length() || from.length() == 0 || from.length() > 18 || !from.matches( "\\d+" ) || !to.matches( "\\d+" ) )
            {
                throw new BGMessageException( "Неверный диапазон кодов: " + item );
            }

            int length = from.length();
            long lo = Long.parseLong( from );
            long hi = Long.parseLong( to );
            if( lo > hi )
            {
                throw new BGMessageException( "Неверный диапазон кодов: " + item );
            }

            if( !compact )
            {
                if( hi - lo > 100000 )
                {
                    throw new BGMessageException( "Слишком большой диапазон кодов: " + item );
                }
                for( long n = lo; n <= hi; n++ )
                {
                    result.add( format( n, length ) );
                }
                continue;
            }

            while( lo <= hi )
            {
                // наибольший блок 10^k, начинающийся с lo и целиком лежащий в диапазоне
                int k = 0;
                long block = 1;
                while( k < length - 1 && lo % ( block * 10 ) == 0 && lo + block * 10 - 1 <= hi )
                {
                    block *= 10;
                    k++;
                }
                result.add( format( lo / block, length - k ) );
                lo += block;
            }
        }

        return result;
    }

    private static String format( long value, int length )
    {
        StringBuilder sb = new StringBuilder( String.valueOf( value ) );
        while( sb.length() < length )
        {
            sb.insert( 0, '0' );
        }
        return sb.toString();
    }
}
