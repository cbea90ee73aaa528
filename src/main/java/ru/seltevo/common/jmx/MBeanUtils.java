/*
 * Text helpers over the platform MBean server: invoke a no-argument operation, read or write one
 * attribute, describe an MBean, list the MBeans that match a pattern, and unregister one. Each
 * public call builds its ObjectName from a string and returns its result as text, so callers never
 * handle JMX types. mbeanSet looks up the attribute's declared type, converts the string to that
 * type, writes it, and then reads it back through mbeanGet. mbeanQuery calls the private mbeanInfo
 * for every match, and all of them append to one shared StringBuilder.
 */
package ru.seltevo.common.jmx;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

public class MBeanUtils
{
    /**
     * Выполняет вызов операции MBean без параметров.
     * Контекст вызова пользователя не передается.
     */
    public static String mbeanInvoke( String objectName, String operationName ) throws Exception
    {
        BGLogger logger = new BGLogger( MBeanUtils.class );
        logger.getLogger().info( "mbeanInvoke " + objectName + " " + operationName );
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName( objectName );
        // The result goes through String.valueOf, so an operation that returns null gives the text
        // null.
        return String.valueOf( mBeanServer.invoke( name, operationName, new Object[0], new String[0] ) );
    }
    
    public static String mbeanGet( String objectName, String attribute ) throws Exception
    {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try
        {
            return String.valueOf( mbs.getAttribute( new ObjectName( objectName ), attribute ) );
        }
        catch( Exception ex )
        {
            // The failure is logged and then rethrown unchanged, so callers still see the original
            // exception.
            BGLogger.error(ex);
            throw ex;
        }
    }
    
    public static String mbeanSet( String objectName, String attribute, String value ) throws Exception
    {
        BGLogger logger = new BGLogger( MBeanUtils.class );
        logger.getLogger().info( "mbeanSet " + objectName + " " + attribute + " to " + value );
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try
        {
            // Stays empty when no attribute has this name; then no branch below matches and the
            // raw string goes to setAttribute.
            String type = "";
            for( MBeanAttributeInfo i : mbs.getMBeanInfo( new ObjectName( objectName ) ).getAttributes() )
            {
                if(attribute.equals( i.getName() ))
                {
                    type = i.getType();
                    break;
                }
            }
            
            // The first branch whose type name contains the fragment wins, and each test covers
            // both the wrapper and the primitive spelling. For example, type double sends the text
            // through Utils.parseDouble with 0 as its fallback argument, while a type such as
            // java.lang.String keeps the string unchanged.
            Object v = value;
            if( type.contains( "java.lang.Double" ) || type.contains( "double" ) )
            {
                v = Utils.parseDouble( value, 0 );
            }
            else if( type.contains( "java.lang.Float" ) || type.contains( "float" ) )
            {
                v = Utils.parseFloat( value, 0 );
            }
            else if( type.contains( "java.lang.Boolean" ) || type.contains( "boolean" ) )
            {
                v = Utils.parseBoolean( value, false );
            }
            else if( type.contains( "java.lang.Integer" ) || type.contains( "int" ) )
            {
                v = Utils.parseInt( value );
            }
            else if( type.contains( "java.lang.Long" ) || type.contains( "long" ) )
            {
                v = Utils.parseLong( value );
            }

            // Logging the runtime class shows which conversion branch was taken.
            logger.getLogger().info( "Setting " + objectName + " " + attribute + " to " + v + " (" + v.getClass().getName() + ")"  );
            mbs.setAttribute( new ObjectName( objectName ), new Attribute( attribute, v ) );

            // Reads the attribute back after writing, so the returned text is what the MBean now
            // holds, which can differ from the input if the MBean adjusts it.
            return MBeanUtils.mbeanGet( objectName, attribute );
        }
        catch( Exception ex )
        {
            BGLogger.error(ex);
            throw ex;
        }
    }
    
    public static String mbeanInfo( String objectNameString ) throws Exception
    {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName = new ObjectName( objectNameString );
        
        StringBuilder sb = new StringBuilder( );
        // Delegates to the private overload with a fresh builder, so the output holds exactly one
        // MBean block.
        mbeanInfo( mBeanServer, objectName, sb );
        
        return sb.toString();
    }
    
    /**
     * Appends one block: a header line, one tab-separated line per attribute (name, type, current
     * value or a marker, writability, description), then one line per operation (name, return
     * type, description).
     */
    private static void mbeanInfo( MBeanServer mBeanServer, ObjectName objectName, StringBuilder sb ) throws Exception
    {
        MBeanInfo info = mBeanServer.getMBeanInfo( objectName );
        
        sb.append( "MBean " ).append( objectName ).append( '\n' );
        sb.append( "Attributes:\n" );
        for(MBeanAttributeInfo i : info.getAttributes())
        {
            sb.append( "  " ).append(i.getName()).append( "\t\t" ).append(i.getType()).append( '\t' );
            if(i.isReadable())
            {
                try
                {
                    // A readable attribute that fails to load is shown as notSupported, so the
                    // rest of the description is still produced.
                    sb.append( mBeanServer.getAttribute( objectName, i.getName() ) ).append( '\t' );
                }
                catch( Exception ex )
                {
                    sb.append( "notSupported" ).append( '\t' );
                }
            }
            else
            {
                sb.append("notReadable").append( '\t' );
            }
            
            if(i.isWritable())
            {
                sb.append("writable, ");
            }
            else
            {
                sb.append("notWritable, ");
            }
            
            sb.append(i.getDescription()).append( '\n' );
        }
        
        sb.append( "Operations:\n" );
        for(MBeanOperationInfo i : info.getOperations())
        {
            sb.append( "  " )
                .append(i.getName()).append( "\t\t" )
                .append(i.getReturnType()).append( '\t' )
                .append(i.getDescription()).append( '\n' );
        }
        
        // Drops the last newline. The builder always holds at least Operations: and a newline
        // here, so when there are no operations the header's own newline is removed.
        sb.setLength( sb.length()-1 );
    }
    
    public static String mbeanQuery( String objectNameString ) throws Exception
    {
        StringBuilder sb = new StringBuilder( );
        
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName = null;
        // A null or blank pattern falls back to ru.*:*, which matches every MBean whose domain
        // starts with ru.
        if(Utils.notBlankString( objectNameString ))
        {
            objectName = new ObjectName( objectNameString );
        }
        else
        {
            objectName = new ObjectName( "ru.*:*" );
        }
        
        
        for( ObjectName name : mBeanServer.queryNames( objectName, null ) )
        {
            mbeanInfo( mBeanServer, name, sb );
            // Blocks are separated by a blank line. After the loop one newline is cut, so two
            // matches give block one, a blank line, block two and a single trailing newline.
            sb.append( "\n\n" );
        }
        
        // The length check stops an empty query result from calling setLength(-1).
        if(sb.length()>0) sb.setLength( sb.length()-1 );
        return sb.toString();
    }
    
    public static void unregisterMBean( ObjectName objectName )
    {
        // A null name is skipped, and a failure from the server, such as an unknown name, is only
        // logged, so no exception reaches the caller.
        if(objectName!=null)
        {
            try
            {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean( objectName );
            }
            catch( Exception ex )
            {
                BGLogger.error(ex);
            }
        }
    }
    
    public static void main( String[] args ) throws Exception
    {
        // Lists every MBean on the platform server, because it passes the all-domains pattern
        // instead of relying on the ru.* default.
        System.out.println( mbeanQuery( "*:*" ) );
    }
}
