package ru.seltevo.bgbilling.server.util.fakesql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.commons.dbcp.DelegatingConnection;

/**
 * Соединение-заглушка, выдаваемое вместо соединения с недоступной (перегруженной) trash базой:
 * запросы на чтение возвращают пустые выборки, изменения ничего не меняют.
 */
public class FakeConnection
    extends DelegatingConnection
{
    public FakeConnection()
    {
        super( newProxy( Connection.class, new FakeHandler( Kind.CONNECTION ) ) );
    }

    private enum Kind
    {
        CONNECTION, STATEMENT, RESULT_SET, META_DATA
    }

    @SuppressWarnings( "unchecked" )
    private static <T> T newProxy( Class<T> clazz, InvocationHandler handler )
    {
        return (T)Proxy.newProxyInstance( FakeConnection.class.getClassLoader(), new Class<?>[] { clazz }, handler );
    }

    private static final class FakeHandler
        implements InvocationHandler
    {
        private final Kind kind;
        private boolean closed = false;

        FakeHandler( Kind kind )
        {
            this.kind = kind;
        }

        @Override
        public Object invoke( Object proxy, Method method, Object[] args )
        {
            String name = method.getName();
            switch( name )
            {
                case "close":
                    closed = true;
                    return null;
                case "isClosed":
                    return closed;
                case "hashCode":
                    return System.identityHashCode( proxy );
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "FakeConnection." + kind;
                case "isWrapperFor":
                    return false;
                default:
                    break;
            }
            switch( kind )
            {
                case CONNECTION:
                    if( name.equals( "createStatement" ) || name.equals( "prepareStatement" ) || name.equals( "prepareCall" ) )
                        return newProxy( CallableStatement.class, new FakeHandler( Kind.STATEMENT ) );
                    if( name.equals( "getAutoCommit" ) || name.equals( "isValid" ) )
                        return true;
                    break;
                case STATEMENT:
                    if( name.equals( "executeQuery" ) || name.equals( "getResultSet" ) || name.equals( "getGeneratedKeys" ) )
                        return newProxy( ResultSet.class, new FakeHandler( Kind.RESULT_SET ) );
                    if( name.equals( "executeBatch" ) )
                        return new int[0];
                    if( name.equals( "executeLargeBatch" ) )
                        return new long[0];
                    if( name.equals( "getUpdateCount" ) )
                        return -1;
                    if( name.equals( "getLargeUpdateCount" ) )
                        return -1L;
                    break;
                case RESULT_SET:
                    if( name.equals( "getMetaData" ) )
                        return newProxy( ResultSetMetaData.class, new FakeHandler( Kind.META_DATA ) );
                    if( name.equals( "wasNull" ) || name.equals( "isBeforeFirst" ) || name.equals( "isAfterLast" ) )
                        return true;
                    break;
                default:
                    break;
            }
            return defaultValue( method.getReturnType() );
        }

        private static Object defaultValue( Class<?> type )
        {
            if( type == boolean.class )
                return false;
            if( type == int.class )
                return 0;
            if( type == long.class )
                return 0L;
            if( type == short.class )
                return (short)0;
            if( type == byte.class )
                return (byte)0;
            if( type == float.class )
                return 0f;
            if( type == double.class )
                return 0d;
            if( type == char.class )
                return (char)0;
            return null;
        }
    }
}
