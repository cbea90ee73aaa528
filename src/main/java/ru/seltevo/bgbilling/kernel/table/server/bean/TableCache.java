package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableComponentDto;

/**
 * Tables of the components. The kernel tables are the Table* classes of the package
 * ru.seltevo.bgbilling.kernel.table.server.table; a module's tables are the Table* classes of the
 * package &lt;server package of the module&gt;.table. The lists are found once per component.
 */
public class TableCache
{
	private static final Logger logger = LogManager.getLogger();

	public static final String KERNEL = "kernel";
	private static final String KERNEL_PACKAGE = "ru.seltevo.bgbilling.kernel.table.server.table";

	private static final Map<String, List<BGTableInfo>> TABLES = new ConcurrentHashMap<>();

	/**
	 * Tables of the component (kernel or module name); an empty list when it has none.
	 */
	public static List<BGTableInfo> getTableList( String component )
	{
		if( component == null )
		{
			return Collections.emptyList();
		}
		return TABLES.computeIfAbsent( component, c -> loadTables( getPackage( c ) ) );
	}

	/**
	 * The kernel and the installed modules that have tables.
	 */
	public static List<TableComponentDto> getTableComponentList()
	{
		List<TableComponentDto> result = new ArrayList<>();
		result.add( new TableComponentDto( KERNEL, "Ядро" ) );
		for( BGModule module : ModuleCache.getInstance().getModulesList() )
		{
			BGInstalledModule installedModule = module.getInstalledModule();
			if( installedModule == null )
			{
				continue;
			}
			String name = installedModule.getName();
			if( result.stream().noneMatch( a -> a.getComponentName().equals( name ) ) && !getTableList( name ).isEmpty() )
			{
				result.add( new TableComponentDto( name, module.getTitle() ) );
			}
		}
		return result;
	}

	private static String getPackage( String component )
	{
		if( KERNEL.equals( component ) )
		{
			return KERNEL_PACKAGE;
		}
		for( BGModule module : ModuleCache.getInstance().getModulesList() )
		{
			BGInstalledModule installedModule = module.getInstalledModule();
			if( installedModule != null && component.equals( installedModule.getName() ) && installedModule.getPackageServer() != null )
			{
				return installedModule.getPackageServer() + ".table";
			}
		}
		return null;
	}

	private static List<BGTableInfo> loadTables( String packageName )
	{
		List<BGTableInfo> result = new ArrayList<>();
		if( packageName == null )
		{
			return result;
		}

		List<String> classNames = new ArrayList<>();
		String path = packageName.replace( '.', '/' );
		try
		{
			ClassLoader classLoader = TableCache.class.getClassLoader();
			Enumeration<URL> urls = classLoader.getResources( path );
			while( urls.hasMoreElements() )
			{
				URL url = urls.nextElement();
				if( "file".equals( url.getProtocol() ) )
				{
					File[] files = new File( URLDecoder.decode( url.getFile(), StandardCharsets.UTF_8 ) ).listFiles();
					if( files != null )
					{
						for( File file : files )
						{
							addClassName( classNames, packageName, file.getName() );
						}
					}
				}
				else if( "jar".equals( url.getProtocol() ) )
				{
					JarFile jarFile = ((JarURLConnection)url.openConnection()).getJarFile();
					Enumeration<JarEntry> entries = jarFile.entries();
					while( entries.hasMoreElements() )
					{
						String name = entries.nextElement().getName();
						if( name.startsWith( path + "/" ) && name.indexOf( '/', path.length() + 1 ) < 0 )
						{
							addClassName( classNames, packageName, name.substring( path.length() + 1 ) );
						}
					}
				}
			}

			for( String className : classNames )
			{
				Class<?> clazz = Class.forName( className, true, classLoader );
				if( BGTableInfo.class.isAssignableFrom( clazz ) && !Modifier.isAbstract( clazz.getModifiers() ) )
				{
					result.add( clazz.asSubclass( BGTableInfo.class ).getConstructor().newInstance() );
				}
			}
		}
		catch( IOException | ReflectiveOperationException | LinkageError e )
		{
			logger.error( "Error loading tables of package " + packageName, e );
		}

		result.sort( Comparator.comparing( BGTableInfo::getKey ) );
		return result;
	}

	private static void addClassName( List<String> classNames, String packageName, String fileName )
	{
		if( fileName.startsWith( "Table" ) && fileName.endsWith( ".class" ) && fileName.indexOf( '$' ) < 0 )
		{
			String className = packageName + "." + fileName.substring( 0, fileName.length() - 6 );
			if( !classNames.contains( className ) )
			{
				classNames.add( className );
			}
		}
	}
}
