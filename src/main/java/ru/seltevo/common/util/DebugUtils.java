package ru.seltevo.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Отладочный вывод объектов.
 */
public class DebugUtils
{
	/**
	 * Строка вида "ClassName[field1=value1, field2=value2]" со всеми нестатическими полями
	 * объекта, включая поля суперклассов.
	 */
	public static String dumpObject( Object o )
	{
		if( o == null )
		{
			return "null";
		}
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for( Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass() )
		{
			classes.add( 0, c );
		}
		StringBuilder sb = new StringBuilder( o.getClass().getSimpleName() ).append( '[' );
		boolean first = true;
		for( Class<?> c : classes )
		{
			for( Field field : c.getDeclaredFields() )
			{
				if( Modifier.isStatic( field.getModifiers() ) || field.isSynthetic() )
				{
					continue;
				}
				if( !first )
				{
					sb.append( ", " );
				}
				first = false;
				sb.append( field.getName() ).append( '=' );
				try
				{
					field.setAccessible( true );
					sb.append( valueToString( field.get( o ) ) );
				}
				catch( Exception ex )
				{
					sb.append( '?' );
				}
			}
		}
		return sb.append( ']' ).toString();
	}

	private static String valueToString( Object value )
	{
		if( value == null )
		{
			return "null";
		}
		if( value.getClass().isArray() )
		{
			if( value instanceof Object[] )
			{
				return Arrays.deepToString( (Object[])value );
			}
			if( value instanceof int[] )
			{
				return Arrays.toString( (int[])value );
			}
			if( value instanceof long[] )
			{
				return Arrays.toString( (long[])value );
			}
			if( value instanceof byte[] )
			{
				return Arrays.toString( (byte[])value );
			}
			if( value instanceof char[] )
			{
				return new String( (char[])value );
			}
			if( value instanceof boolean[] )
			{
				return Arrays.toString( (boolean[])value );
			}
			if( value instanceof double[] )
			{
				return Arrays.toString( (double[])value );
			}
			if( value instanceof float[] )
			{
				return Arrays.toString( (float[])value );
			}
			if( value instanceof short[] )
			{
				return Arrays.toString( (short[])value );
			}
		}
		return String.valueOf( value );
	}
}
