package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.io.File;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Класс (или ресурс) динамического кода.
 * <p>
 * Java-класс именуется полным именем ("a.b.C", файл a/b/C.java), ресурс - полным именем
 * с расширением через двоеточие ("a.b.report:xml", файл a/b/report.xml).
 */
public class DynamicClass
	implements GuiTitlable
{
	public static final String JAVA_EXTENSION = "java";

	private static final char EXT_SEPARATOR = ':';

	private String className;
	private long lastModified;
	private boolean needsRecompile;
	private boolean deprecated;

	public DynamicClass()
	{
	}

	public DynamicClass( String className, long lastModified )
	{
		this.className = className;
		this.lastModified = lastModified;
	}

	/**
	 * Ресурс с расширением (для "java" - обычный класс).
	 */
	public DynamicClass( String name, long lastModified, String extension )
	{
		this( JAVA_EXTENSION.equals( extension ) ? name : name + EXT_SEPARATOR + ( extension == null ? "" : extension ), lastModified );
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified( long lastModified )
	{
		this.lastModified = lastModified;
	}

	public boolean isNeedsRecompile()
	{
		return needsRecompile;
	}

	public void setNeedsRecompile( boolean needsRecompile )
	{
		this.needsRecompile = needsRecompile;
	}

	public boolean isDeprecated()
	{
		return deprecated;
	}

	public void setDeprecated( boolean deprecated )
	{
		this.deprecated = deprecated;
	}

	/**
	 * Заполняет признаки по аннотациям загруженного класса.
	 */
	public void setAnnotations( Class<?> clazz )
	{
		this.deprecated = clazz != null && clazz.isAnnotationPresent( Deprecated.class );
	}

	public boolean isJavaSource()
	{
		return isJavaSource( className );
	}

	@Override
	public String getGuiTitle()
	{
		return className;
	}

	@Override
	public String toString()
	{
		return getGuiTitle();
	}

	@Override
	public int hashCode()
	{
		return className == null ? 0 : className.hashCode();
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !(obj instanceof DynamicClass) )
		{
			return false;
		}
		String other = ((DynamicClass)obj).className;
		return className == null ? other == null : className.equals( other );
	}

	/**
	 * Имя без расширения является java-классом.
	 */
	public static boolean isJavaSource( String className )
	{
		return className != null && className.indexOf( EXT_SEPARATOR ) < 0;
	}

	/**
	 * Имя ресурса без пакета и расширения: "a.b.report:xml" - "report".
	 */
	public static String getResourceName( String className )
	{
		String name = className;
		int i = name.indexOf( EXT_SEPARATOR );
		if( i >= 0 )
		{
			name = name.substring( 0, i );
		}
		return name.substring( name.lastIndexOf( '.' ) + 1 );
	}

	/**
	 * Расширение ресурса: "a.b.report:xml" - "xml", для java-класса - "java".
	 */
	public static String getResourceExt( String className )
	{
		int i = className.indexOf( EXT_SEPARATOR );
		return i >= 0 ? className.substring( i + 1 ) : JAVA_EXTENSION;
	}

	/**
	 * Имя файла ресурса без каталога: "a.b.C" - "C.java", "a.b.report:xml" - "report.xml".
	 */
	public static String getResourceFileSimpleName( String className )
	{
		String ext = getResourceExt( className );
		return getResourceName( className ) + ( ext.isEmpty() ? "" : "." + ext );
	}

	/**
	 * Файл исходного кода (ресурса) в каталоге динамического кода.
	 */
	public static File getClassFile( String scriptsDir, String className )
	{
		String name = className;
		int i = name.indexOf( EXT_SEPARATOR );
		if( i >= 0 )
		{
			name = name.substring( 0, i );
		}
		int dot = name.lastIndexOf( '.' );
		String path = dot >= 0 ? name.substring( 0, dot ).replace( '.', File.separatorChar ) + File.separatorChar : "";
		return new File( scriptsDir, path + getResourceFileSimpleName( className ) );
	}
}
