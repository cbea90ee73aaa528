package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.common.model.Pair;

/**
 * Компиляция исходников динамического кода встроенным компилятором Java (javax.tools).
 * <p>
 * Зависимости между классами разрешаются по каталогу исходников, классы пишутся во временный
 * каталог, откуда их читает {@link ReadWriteClassManager}.
 */
public class CompilerWrapper
{
	/**
	 * Скомпилированный класс (в т.ч. вложенный): имя, файл класса и файл исходника.
	 */
	public static class CompiledUnit
	{
		public final String className;
		public final File classFile;
		public final File srcFile;

		public CompiledUnit( String className, File classFile, File srcFile )
		{
			this.className = className;
			this.classFile = classFile;
			this.srcFile = srcFile;
		}
	}

	/**
	 * Компиляция завершилась с ошибками.
	 */
	public static class CompilationFailedException
		extends BGException
	{
		private static final long serialVersionUID = 1L;

		private final CompilationResult compilationResult;

		public CompilationFailedException( CompilationResult compilationResult )
		{
			super( "Ошибка компиляции: " + compilationResult.getErrors().size() + " ошибок" );
			this.compilationResult = compilationResult;
		}

		public CompilationResult getCompilationResult()
		{
			return compilationResult;
		}
	}

	private final File srcDir;
	private final File tmpDir;
	private File classDir;

	public CompilerWrapper( File srcDir, File tmpDir )
	{
		this.srcDir = srcDir;
		this.tmpDir = tmpDir;
	}

	/**
	 * Компилирует указанные исходники.
	 *
	 * @return результат (предупреждения) и список скомпилированных классов
	 * @throws CompilationFailedException при ошибках компиляции
	 */
	public synchronized Pair<CompilationResult, List<CompiledUnit>> compile( List<File> srcFiles )
		throws BGException
	{
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if( compiler == null )
		{
			throw new BGException( "Компилятор Java недоступен: сервер должен работать под JDK" );
		}

		deleteClassDir();
		try
		{
			classDir = Files.createTempDirectory( tmpDir.toPath(), "dyn_classes_" ).toFile();
		}
		catch( IOException ex )
		{
			throw new BGException( ex );
		}

		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		Charset charset = Charset.forName( DynamicCodeDao.SOURCE_ENCODING );
		// имя класса -> исходник, из которого он получен
		Map<String, File> outputs = new LinkedHashMap<>();

		try( StandardJavaFileManager standard = compiler.getStandardFileManager( diagnostics, Locale.getDefault(), charset ) )
		{
			standard.setLocation( StandardLocation.CLASS_OUTPUT, List.of( classDir ) );
			standard.setLocation( StandardLocation.SOURCE_PATH, List.of( srcDir ) );
			standard.setLocation( StandardLocation.CLASS_PATH, getClassPath() );

			JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>( standard )
			{
				@Override
				public JavaFileObject getJavaFileForOutput( Location location, String className, JavaFileObject.Kind kind, FileObject sibling )
					throws IOException
				{
					if( kind == JavaFileObject.Kind.CLASS && sibling != null )
					{
						outputs.put( className, new File( sibling.toUri() ) );
					}
					return super.getJavaFileForOutput( location, className, kind, sibling );
				}
			};

			List<String> options = List.of( "-encoding", DynamicCodeDao.SOURCE_ENCODING, "-implicit:none", "-g", "-proc:none" );

			Iterable<? extends JavaFileObject> units = standard.getJavaFileObjectsFromFiles( srcFiles );
			boolean ok = compiler.getTask( null, fileManager, diagnostics, options, null, units ).call();

			CompilationResult result = new CompilationResult();
			for( Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics() )
			{
				CompilationMessage message = new CompilationMessage( d.getMessage( Locale.getDefault() ), getSourceName( d.getSource() ),
					d.getLineNumber(), d.getColumnNumber() );
				if( d.getKind() == Diagnostic.Kind.ERROR )
				{
					result.getErrors().add( message );
				}
				else
				{
					result.getWarnings().add( message );
				}
			}

			if( !ok || result.getErrors().size() > 0 )
			{
				throw new CompilationFailedException( result );
			}

			List<CompiledUnit> compiled = new ArrayList<>();
			for( Map.Entry<String, File> entry : outputs.entrySet() )
			{
				File classFile = new File( classDir, entry.getKey().replace( '.', File.separatorChar ) + ".class" );
				if( classFile.exists() )
				{
					compiled.add( new CompiledUnit( entry.getKey(), classFile, entry.getValue() ) );
				}
			}

			return new Pair<>( result, compiled );
		}
		catch( IOException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Удаляет временный каталог со скомпилированными классами.
	 */
	public synchronized void deleteClassDir()
	{
		if( classDir == null )
		{
			return;
		}
		if( classDir.exists() )
		{
			try( Stream<Path> walk = Files.walk( classDir.toPath() ) )
			{
				walk.sorted( Comparator.reverseOrder() ).map( Path::toFile ).forEach( File::delete );
			}
			catch( IOException ex )
			{
				// остатки удалятся при следующей компиляции или останутся во временном каталоге
			}
		}
		classDir = null;
	}

	/**
	 * Имя класса (ресурса) по файлу исходника относительно каталога динамического кода.
	 */
	private String getSourceName( JavaFileObject source )
	{
		if( source == null )
		{
			return "";
		}
		try
		{
			Path path = new File( source.toUri() ).toPath().toAbsolutePath().normalize();
			Path root = srcDir.toPath().toAbsolutePath().normalize();
			if( path.startsWith( root ) )
			{
				String name = root.relativize( path ).toString();
				if( name.endsWith( ".java" ) )
				{
					name = name.substring( 0, name.length() - 5 );
				}
				return name.replace( File.separatorChar, '.' );
			}
			return path.toString();
		}
		catch( Exception ex )
		{
			return source.getName();
		}
	}

	/**
	 * Путь классов сервера: java.class.path и jar-файлы загрузчиков классов приложения.
	 */
	private static List<File> getClassPath()
	{
		Set<File> result = new LinkedHashSet<>();
		String classPath = System.getProperty( "java.class.path", "" );
		for( String item : classPath.split( File.pathSeparator ) )
		{
			if( !item.isEmpty() )
			{
				result.add( new File( item ) );
			}
		}

		for( ClassLoader loader = Thread.currentThread().getContextClassLoader(); loader != null; loader = loader.getParent() )
		{
			if( loader instanceof URLClassLoader )
			{
				for( URL url : ((URLClassLoader)loader).getURLs() )
				{
					try
					{
						if( "file".equals( url.getProtocol() ) )
						{
							result.add( new File( url.toURI() ) );
						}
					}
					catch( Exception ex )
					{
						// пропускаем нечитаемый адрес
					}
				}
			}
		}

		return new ArrayList<>( result );
	}
}
