package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.common.Utils;

/**
 * Генератор исходного кода нового класса динамического кода: пакет, импорты, объявление класса
 * (наследование, интерфейсы) и заготовки всех методов, которые нужно реализовать.
 */
public class CodeGenerator
{
	private final GeneratorOptions options;

	/** Импортируемые типы: простое имя -> полное имя. */
	private final Map<String, String> imports = new LinkedHashMap<>();

	private String packageName = "";

	public CodeGenerator( GeneratorOptions options )
	{
		this.options = options;
	}

	public String generateCode()
		throws BGException
	{
		if( options.getRawResourceData() != null )
		{
			return options.getRawResourceData();
		}

		String fullName = options.getFullClassName();
		if( Utils.isBlankString( fullName ) )
		{
			throw new BGException( "Не задано имя класса" );
		}
		// для ресурсов (не java) код не генерируется
		if( !DynamicClass.isJavaSource( fullName ) )
		{
			return "";
		}

		int dot = fullName.lastIndexOf( '.' );
		packageName = dot > 0 ? fullName.substring( 0, dot ) : "";
		String simpleName = fullName.substring( dot + 1 );

		Set<String> importNames = new TreeSet<>();
		if( options.getDefaultImports() != null )
		{
			importNames.addAll( options.getDefaultImports() );
		}

		Class<?> superclass = null;
		if( Utils.notBlankString( options.getSuperclassName() ) )
		{
			superclass = loadClass( options.getSuperclassName() );
		}

		List<Class<?>> interfaces = new ArrayList<>();
		if( options.getInterfaceNames() != null )
		{
			for( String name : options.getInterfaceNames() )
			{
				if( Utils.notBlankString( name ) )
				{
					interfaces.add( loadClass( name ) );
				}
			}
		}

		List<Class<?>> deriving = new ArrayList<>();
		if( options.getDerivingInterfaceNames() != null )
		{
			for( String name : options.getDerivingInterfaceNames() )
			{
				if( Utils.notBlankString( name ) )
				{
					deriving.add( loadClass( name ) );
				}
			}
		}

		for( String name : importNames )
		{
			addImport( name );
		}

		// объявление класса
		StringBuilder decl = new StringBuilder();
		decl.append( "public class " ).append( simpleName );
		if( superclass != null )
		{
			decl.append( "\n\textends " ).append( typeName( superclass ) );
		}
		if( !interfaces.isEmpty() )
		{
			decl.append( "\n\timplements " );
			for( int i = 0; i < interfaces.size(); i++ )
			{
				if( i > 0 )
				{
					decl.append( ", " );
				}
				decl.append( typeName( interfaces.get( i ) ) );
			}
		}

		// методы, требующие реализации
		Map<String, Method> methods = new LinkedHashMap<>();
		if( superclass != null )
		{
			collectAbstractMethods( superclass, methods );
		}
		for( Class<?> iface : interfaces )
		{
			collectAbstractMethods( iface, methods );
		}
		for( Class<?> iface : deriving )
		{
			collectAbstractMethods( iface, methods );
		}

		StringBuilder body = new StringBuilder();
		for( Method method : methods.values() )
		{
			body.append( "\n" );
			body.append( "\t@Override\n" );
			body.append( "\tpublic " ).append( typeName( method.getGenericReturnType() ) ).append( " " ).append( method.getName() ).append( "( " );
			Type[] params = method.getGenericParameterTypes();
			for( int i = 0; i < params.length; i++ )
			{
				if( i > 0 )
				{
					body.append( ", " );
				}
				body.append( typeName( params[i] ) ).append( " arg" ).append( i );
			}
			body.append( params.length > 0 ? " )\n" : ")\n" );
			Type[] exceptions = method.getGenericExceptionTypes();
			if( exceptions.length > 0 )
			{
				body.append( "\t\tthrows " );
				for( int i = 0; i < exceptions.length; i++ )
				{
					if( i > 0 )
					{
						body.append( ", " );
					}
					body.append( typeName( exceptions[i] ) );
				}
				body.append( "\n" );
			}
			body.append( "\t{\n" );
			body.append( "\t\t// TODO\n" );
			String ret = defaultReturn( method.getReturnType() );
			if( ret != null )
			{
				body.append( "\t\treturn " ).append( ret ).append( ";\n" );
			}
			body.append( "\t}\n" );
		}

		StringBuilder code = new StringBuilder();
		if( !packageName.isEmpty() )
		{
			code.append( "package " ).append( packageName ).append( ";\n\n" );
		}
		Set<String> sortedImports = new TreeSet<>();
		for( String name : imports.values() )
		{
			String pkg = name.substring( 0, name.lastIndexOf( '.' ) );
			// java.lang и свой пакет видны без импорта
			if( !"java.lang".equals( pkg ) && !pkg.equals( packageName ) )
			{
				sortedImports.add( name );
			}
		}
		for( String name : sortedImports )
		{
			code.append( "import " ).append( name ).append( ";\n" );
		}
		if( !sortedImports.isEmpty() )
		{
			code.append( "\n" );
		}
		code.append( decl ).append( "\n{" );
		code.append( body );
		code.append( "}\n" );

		return code.toString();
	}

	private static Class<?> loadClass( String name )
		throws BGException
	{
		try
		{
			return Class.forName( name, false, CodeGenerator.class.getClassLoader() );
		}
		catch( ClassNotFoundException ex )
		{
			try
			{
				return DynamicClassManager.getInstance().loadClass( name );
			}
			catch( ClassNotFoundException ex1 )
			{
				throw new BGException( "Класс не найден: " + name, ex1 );
			}
		}
	}

	/**
	 * Абстрактные методы класса, его суперклассов и интерфейсов, не реализованные в иерархии.
	 */
	private static void collectAbstractMethods( Class<?> clazz, Map<String, Method> result )
	{
		for( Method method : clazz.getMethods() )
		{
			if( Modifier.isAbstract( method.getModifiers() ) && !method.isDefault() && !isImplemented( clazz, method ) )
			{
				result.putIfAbsent( signature( method ), method );
			}
		}
		// защищённые абстрактные методы суперклассов
		for( Class<?> c = clazz; c != null && !c.isInterface(); c = c.getSuperclass() )
		{
			for( Method method : c.getDeclaredMethods() )
			{
				int mod = method.getModifiers();
				if( Modifier.isAbstract( mod ) && Modifier.isProtected( mod ) && !isImplemented( clazz, method ) )
				{
					result.putIfAbsent( signature( method ), method );
				}
			}
		}
	}

	/**
	 * Реализован ли метод каким-либо неабстрактным методом класса или его суперклассов.
	 */
	private static boolean isImplemented( Class<?> clazz, Method method )
	{
		if( clazz.isInterface() )
		{
			return false;
		}
		for( Class<?> c = clazz; c != null; c = c.getSuperclass() )
		{
			try
			{
				Method m = c.getDeclaredMethod( method.getName(), method.getParameterTypes() );
				if( !Modifier.isAbstract( m.getModifiers() ) )
				{
					return true;
				}
			}
			catch( NoSuchMethodException ex )
			{
				// ищем выше по иерархии
			}
		}
		return false;
	}

	private static String signature( Method method )
	{
		StringBuilder sb = new StringBuilder( method.getName() ).append( '(' );
		for( Class<?> type : method.getParameterTypes() )
		{
			sb.append( type.getName() ).append( ',' );
		}
		return sb.append( ')' ).toString();
	}

	private static String defaultReturn( Class<?> type )
	{
		if( type == void.class )
		{
			return null;
		}
		if( type == boolean.class )
		{
			return "false";
		}
		if( type.isPrimitive() )
		{
			return "0";
		}
		return "null";
	}

	private String typeName( Type type )
	{
		if( type instanceof Class )
		{
			Class<?> clazz = (Class<?>)type;
			if( clazz.isArray() )
			{
				return typeName( clazz.getComponentType() ) + "[]";
			}
			return addImport( clazz.getName().replace( '$', '.' ) );
		}
		if( type instanceof ParameterizedType )
		{
			ParameterizedType pt = (ParameterizedType)type;
			StringBuilder sb = new StringBuilder( typeName( pt.getRawType() ) ).append( '<' );
			Type[] args = pt.getActualTypeArguments();
			for( int i = 0; i < args.length; i++ )
			{
				if( i > 0 )
				{
					sb.append( ", " );
				}
				sb.append( typeName( args[i] ) );
			}
			return sb.append( '>' ).toString();
		}
		if( type instanceof GenericArrayType )
		{
			return typeName( ((GenericArrayType)type).getGenericComponentType() ) + "[]";
		}
		if( type instanceof WildcardType )
		{
			WildcardType wt = (WildcardType)type;
			if( wt.getLowerBounds().length > 0 )
			{
				return "? super " + typeName( wt.getLowerBounds()[0] );
			}
			Type upper = wt.getUpperBounds().length > 0 ? wt.getUpperBounds()[0] : Object.class;
			return upper == Object.class ? "?" : "? extends " + typeName( upper );
		}
		if( type instanceof TypeVariable )
		{
			// параметр типа заменяется его границей (без аргументов типа)
			Type[] bounds = ((TypeVariable<?>)type).getBounds();
			Type bound = bounds.length > 0 ? bounds[0] : Object.class;
			return typeName( bound instanceof ParameterizedType ? ((ParameterizedType)bound).getRawType() : bound );
		}
		return type.getTypeName();
	}

	/**
	 * Добавляет импорт и возвращает имя для использования в коде (простое, если нет конфликта).
	 */
	private String addImport( String fullName )
	{
		int dot = fullName.lastIndexOf( '.' );
		if( dot < 0 )
		{
			// примитивный тип или класс без пакета
			return fullName;
		}
		String simple = fullName.substring( dot + 1 );
		String existing = imports.get( simple );
		if( existing != null )
		{
			return existing.equals( fullName ) ? simple : fullName;
		}
		imports.put( simple, fullName );
		return simple;
	}
}
