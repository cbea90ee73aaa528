/*
 * Exposes a web service for classes compiled at runtime: it validates class names, reads and
 * writes their source through DynamicCodeDao, and triggers compilation by sending
 * ScriptSavingEvent requests to the EventProcessor. Deletion backs sources up, recompiles
 * everything, then either restores the backups or drops them together with the database rows. run
 * loads a class and invokes it while capturing console output as RunMessage entries. getDynJar
 * packs stored class bytes into an in-memory jar. The same service also manages custom templates
 * and the list of resources excluded from compilation. init must run first, because dao and
 * templateDao are set only there.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.service;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicSourceData;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.ExcludeCompilationResources;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.CodeGenerator;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.CustomTemplateDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptSavingEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Pair;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.sql.ConnectionSet;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService")
public class DynamicCodeServiceImpl
    extends AbstractService
    implements DynamicCodeService
{
    /**
     * Built once in init from the container connection; used for listing classes and for
     * database-side deletion.
     */
    private DynamicCodeDao dao;

    /**
     * Created in init on the same connection as dao; backs every template operation.
     */
    private CustomTemplateDao templateDao;

    /**
     * Runs after the container has set up the service, so getConnection is usable here and not in
     * a constructor.
     */
    @PostConstruct
    public void init()
    {
        dao = new DynamicCodeDao( getConnection() );
        templateDao = new CustomTemplateDao( getConnection() );
    }

    @Override
    public void updateSource( String className, String source )
        throws Exception
    {
        // A blank name is rejected with its own message before the stricter syntax check below.
        if( Utils.isBlankString( className ) )
        {
            throw new BGMessageException( "\u041f\u0443c\u0442\u043e\u0435 \u0438\u043c\u044f \u043a\u043b\u0430\u0441\u0441\u0430!" );
        }
        checkClassName( className );
        DynamicCodeDao.updateClassSource( className, source );
    }

    /**
     * Accepts only dot-separated Java identifiers. For example, "a.b" passes, "1a" fails the start
     * check, and "a..b" or "a." fail because of an empty part.
     */
    private static boolean isValidClassName( String className )
    {
        if( className == null || className.isEmpty() )
        {
            return false;
        }
        // The -1 limit keeps trailing empty strings, so a name ending in a dot yields an empty
        // last part and is rejected rather than silently trimmed.
        for( String part : className.split( "\\.", -1 ) )
        {
            if( part.isEmpty() || !Character.isJavaIdentifierStart( part.charAt( 0 ) ) )
            {
                return false;
            }
            for( int i = 1; i < part.length(); i++ )
            {
                if( !Character.isJavaIdentifierPart( part.charAt( i ) ) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns a failed isValidClassName check into a message exception that quotes the offending
     * name.
     */
    private static void checkClassName( String className )
        throws BGMessageException
    {
        if( !isValidClassName( className ) )
        {
            throw new BGMessageException( "Некорректное имя класса \"" + className + "\"" );
        }
    }

    /**
     * Компиллирует все исходники
     */
    @Override
    public CompilationResult recompileAll()
        throws Exception
    {
        // The class list comes from the database records, so every known class is recompiled in
        // one event, not just the files present on disk.
        List<String> classNames = dao.getDynamicClasses().stream().map( f -> f.getClassName() ).collect( Collectors.toList() );
        // request hands back the event after processing, and its compilation result is returned as
        // is; the second constructor argument is true here and false in compile.
        return EventProcessor.getInstance().request( new ScriptSavingEvent( classNames, true ) ).getCompilationResult();
    }

    @Override
    public String getSource( final String className )
        throws Exception
    {
        // An invalid name gets the same "not found" message as a missing file, so the caller
        // cannot tell the two cases apart.
        if( !isValidClassName( className ) )
        {
            throw new BGMessageException( "Класс \"" + className + "\" не найден" );
        }
        // The name is checked before it is turned into a file path, and only a regular file is
        // read; a directory of that name also counts as not found.
        final File file = DynamicCodeDao.getClassFile( className );
        if( file.exists() && file.isFile() )
        {
            return Files.readString( file.toPath() );
        }
        throw new BGMessageException( "Класс \"" + className + "\" не найден" );
    }

    @Override
    public DynamicSourceData getSourceData( String className )
        throws Exception
    {
        DynamicSourceData dynamicSourceData = new DynamicSourceData();

        dynamicSourceData.setClassName( className );

        // The stored class data is returned Base64-encoded so it can travel as text; this uses a
        // fresh DAO instead of the dao field.
        dynamicSourceData.setBase64Bytes( Base64.getEncoder().encodeToString( new DynamicCodeDao( getConnection() ).getClassData( className ) ) );


        return dynamicSourceData;
    }

    @Override
    public List<DynamicClass> getDynamicClasses()
        throws Exception
    {
        // Each listed class is loaded only to attach its annotations; a class that cannot be
        // loaded still stays in the list, just without annotations.
        DynamicClassManager classManager = DynamicClassManager.getInstance();

        List<DynamicClass> result = dao.getDynamicClasses();
        for( DynamicClass dynamicClass : result )
        {
            try
            {
                Class<?> clazz = classManager.loadClass( dynamicClass.getClassName() );
                dynamicClass.setAnnotations( clazz );
            }
            catch( Exception e )
            {
            } // NOTE: не обязательная операция, на показ в списке классов
            catch( Throwable t )
            {
                // Errors that are not Exceptions, such as linkage failures, are logged but do not
                // abort the loop.
                getLogger().error( "error get dynamic class (" + dynamicClass.getClassName() + ")", t );
            }
        }
        return result;
    }

    @Override
    public List<String> getClassNamesByInterface( String ifaceName )
        throws Exception
    {
        return dao.getActualClassesByInterface( ifaceName );
    }

    @Override
    public List<DynamicClass> getDynamicClassesByInterface( String ifaceName )
        throws Exception
    {
        DynamicClassManager classManager = DynamicClassManager.getInstance();

        List<DynamicClass> result = new ArrayList<>();
        // The DAO gives names only, so each one is loaded here and turned into a fresh
        // DynamicClass.
        List<String> classNames = dao.getActualClassesByInterface( ifaceName );
        for( String className : classNames )
        {
            try
            {
                Class<?> clazz = classManager.loadClass( className );
                // Interfaces also carry the abstract modifier, so they are skipped along with
                // abstract classes.
                if( Modifier.isAbstract( clazz.getModifiers() ) )
                {
                    // abstract-классы пропускаем
                    continue;
                }

                DynamicClass dynamicClass = new DynamicClass();
                dynamicClass.setClassName( className );
                dynamicClass.setAnnotations( clazz );

                result.add( dynamicClass );
            }
            catch( Exception ex )
            {
                // A class that fails to load is logged and left out of the result; the other
                // classes are still returned.
                getLogger().error( "Dynamic class NoClassDefFoundError: {}", className );
                logError( ex );
            }
            catch( LinkageError err )
            {
                getLogger().error( "Dynamic class NoClassDefFoundError (" + className + ")", err );
            }
        }
        return result;
    }

    @Override
    public CompilationResult compile( String className )
        throws Exception
    {
        // A single class is wrapped in a one-element list, so the same event type serves both
        // single and full compilation.
        ScriptSavingEvent event = EventProcessor.getInstance().request( new ScriptSavingEvent( Collections.singletonList( className ), false ) );
        return event.getCompilationResult();
    }

    @Override
    public CompilationResult deleteClasses( String... classNames )
        throws Exception
    {
        // Every name is validated before any file is touched, so one bad name aborts the call with
        // nothing deleted.
        for( String className : classNames )
        {
            checkClassName( className );
        }

        for( String className : classNames )
        {
            DynamicCodeDao.backupAndDelete( className );
        }

        // The whole code base is recompiled, because removing a class can break other classes that
        // depend on it.
        CompilationResult result = recompileAll();

        // Any compile error restores every deleted class from backup. The database rows are never
        // removed in that case.
        if( result.getErrors().size() > 0 )
        {
            // если есть ошибки, то удаленный класс или его связанный класс будет ошибочен
            for( String className : classNames )
                DynamicCodeDao.restoreSourcesFromBackup( className );
        }
        else
        {
            // все произошло успешно, удаляем бэкапы
            for( String className : classNames )
            {
                // The database row is removed only after a clean recompile; until then the class
                // stays listed.
                DynamicCodeDao.deleteSourcesBackup( className );
                dao.deleteClassFromDb( className );
            }
        }

        return result;
    }

    @Override
    public CompilationResult deleteFiles( String... classNames )
        throws Exception
    {
        // As in deleteClasses, all names are validated first. Files are then backed up and
        // deleted, with no recompilation and no database change.
        for( String className : classNames )
            checkClassName( className );

        for( String className : classNames )
            DynamicCodeDao.backupAndDelete( className );

        // An empty result is returned because nothing is compiled here.
        return new CompilationResult();
    }

    @Override
    public String generateCode( GeneratorOptions options )
        throws Exception
    {
        return new CodeGenerator( options ).generateCode();
    }

    @Override
    public boolean isClassExists( String className )
        throws Exception
    {
        // An invalid name returns false instead of throwing, unlike getSource.
        return isValidClassName( className ) && DynamicCodeDao.getClassFile( className ).exists();
    }

    @Override
    public List<RunMessage> run( String className, String[] parameters )
        throws Exception
    {
        List<RunMessage> result = new ArrayList<>();

        // A null parameter array becomes empty, so a main method always receives a non-null array.
        if( parameters == null )
        {
            parameters = new String[] {};
        }

        // The original streams are kept so each filter can echo to them and so they can be
        // restored in finally.
        PrintStream originalOut = System.out;
        // Each byte goes both to the real stdout and to a buffer. Each flush moves the buffered
        // text into result as one OUT message, so with autoflush on, a println typically becomes
        // one message.
        PrintStream filterOut = new PrintStream( new OutputStream()
        {
            private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

            @Override
            public void write( int b )
            {
                // Writes are serialized on the filter instance, so bytes from different threads do
                // not interleave inside the shared buffer.
                synchronized( this )
                {
                    originalOut.write( b );
                    bos.write( b );
                }
            }

            @Override
            public void flush()
                throws IOException
            {
                originalOut.flush();
                // An empty buffer adds no message, so the extra flushes in finally do not create
                // blank entries.
                if( bos.size() > 0 )
                {
                    result.add( new RunMessage( bos.toString(), RunMessage.RunMessageType.OUT ) );
                    bos.reset();
                }
            }
        }, true );

        PrintStream originalErr = System.err;
        // Mirrors the stdout filter for stderr; its buffered text is stored as ERR messages,
        // including the stack traces printed below.
        PrintStream filterErr = new PrintStream( new OutputStream()
        {
            private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

            @Override
            public void write( int b )
            {
                synchronized( this )
                {
                    originalErr.write( b );
                    bos.write( b );
                }
            }

            @Override
            public void flush()
                throws IOException
            {
                originalErr.flush();
                if( bos.size() > 0 )
                {
                    result.add( new RunMessage( bos.toString(), RunMessage.RunMessageType.ERR ) );
                    bos.reset();
                }
            }
        }, true );

        try
        {
            // The streams are swapped globally before loading, so output from static initializers
            // is captured as well.
            System.setOut( filterOut );
            System.setErr( filterErr );
            // A load failure is handled by the outer catch: its stack trace goes to the captured
            // stderr and becomes an ERR message.
            Class<?> clazz = DynamicClassManager.getInstance().loadClass( className );
            result.add( new RunMessage( "load class " + clazz.getCanonicalName() + "\n", RunMessage.RunMessageType.INFO ) );
            try
            {
                // execute(Setup, ConnectionSet) is preferred; main is tried only when this lookup
                // or the no-argument constructor lookup throws NoSuchMethodException.
                Method executeMethod = clazz.getMethod( "execute", Setup.class, ConnectionSet.class );
                result.add( new RunMessage( "get method " + executeMethod.toString() + "\n", RunMessage.RunMessageType.INFO ) );
                // A public no-argument constructor is needed; without one, getConstructor throws
                // NoSuchMethodException and control falls through to the main lookup.
                Object instance = clazz.getConstructor().newInstance();
                result.add( new RunMessage( "new instance " + instance.toString() + "\n", RunMessage.RunMessageType.INFO ) );
                try
                {
                    // Stream injection is optional: a class without setOutputStream or
                    // setErrorStream, or one whose setter throws, still runs.
                    clazz.getMethod( "setOutputStream", PrintStream.class ).invoke( instance, filterOut );
                }
                catch( Exception e )
                {
                }
                try
                {
                    clazz.getMethod( "setErrorStream", PrintStream.class ).invoke( instance, filterErr );
                }
                catch( Exception e )
                {
                }

                // The service's own setup and connection set are passed in; the parameters array
                // is not used on this path.
                executeMethod.invoke( instance, getSetup(), getConnectionSet() );
            }
            catch( NoSuchMethodException e1 )
            {
                try
                {
                    // The main fallback sees the parameters, but an exception thrown from main is
                    // not caught by the sibling handler below. It reaches the outer catch, which
                    // prints the wrapping exception.
                    Method mainMethod = clazz.getMethod( "main", String[].class );
                    result.add( new RunMessage( "get method " + mainMethod.toString() + "\n", RunMessage.RunMessageType.INFO ) );
                    // The array is wrapped in an Object[] so reflection passes it as the single
                    // String[] argument instead of spreading it as varargs.
                    mainMethod.invoke( null, new Object[] { parameters } );
                }
                catch( NoSuchMethodException e2 )
                {
                    result.add( new RunMessage( "need a method \"execute(Setup,ConnectionSet)\" or \"static main(String[])\" to run\n", RunMessage.RunMessageType.ERR ) );
                }
            }
            catch( InvocationTargetException ex )
            {
                // The unwrapped exception from execute is printed to the captured stderr, so the
                // caller sees the real failure.
                ex.getTargetException().printStackTrace();
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            // Flushing before restoring moves any partial last line into result while the filters
            // are still active.
            filterOut.flush();
            filterErr.flush();
            // Restoration happens in finally, so the global streams are reset even if an Error
            // escapes.
            System.setOut( originalOut );
            System.setErr( originalErr );
        }
        return result;
    }

    @Override
    public void getDynJar( boolean common, Holder<DataHandler> data )
        throws Exception
    {
        DynamicCodeDao dynamicCodeDao = new DynamicCodeDao( getConnection() );

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole jar is built in memory; nothing is written to disk.
        JarOutputStream jarOutputStream = new JarOutputStream( baos );

        // добавим заголовочную запись META-INF/
        JarEntry entry = new JarEntry( "META-INF/" );
        // The directory entry is written before the manifest so that tools reading the jar find
        // META-INF first.
        jarOutputStream.putNextEntry( entry );
        jarOutputStream.closeEntry();

        // добавим файл META-INF/MANIFEST.MF
        entry = new JarEntry( "META-INF/MANIFEST.MF" );
        jarOutputStream.putNextEntry( entry );
        // A minimal manifest with only a version and a title; the lines end with bare newlines.
        jarOutputStream.write( "Manifest-Version: 1.0\nImplementation-Title: BGBilling Dyn\n".getBytes( "UTF-8" ) );
        jarOutputStream.closeEntry();

        for( Pair<String, byte[]> dynamicClass : dynamicCodeDao.getClassData() )
        {
            // если нужен класс только с API
            if( common )
            {
                // With common set, each class is loaded to check its annotations, and a load
                // failure here aborts the whole jar. Web service implementations are dropped,
                // while interfaces and all other classes are kept.
                Class<?> clazz = DynamicClassManager.getInstance().loadClass( dynamicClass.getFirst() );
                if( clazz.isAnnotationPresent( WebService.class ) && !clazz.isInterface() )
                {
                    continue;
                }
            }

            byte[] classData = dynamicClass.getSecond();

            // Entries without stored bytes are skipped rather than written as empty class files.
            if( classData == null )
            {
                continue;
            }

            // добавим класс в jar-файл
            entry = new JarEntry( dynamicClass.getFirst().replaceAll( "\\.", "/" ) + ".class" );
            // The binary name is mapped to a path, so "a.b.C" becomes "a/b/C.class".
            jarOutputStream.putNextEntry( entry );
            jarOutputStream.write( classData );
            jarOutputStream.closeEntry();
        }

        // завершение записи
        jarOutputStream.close();
        // The jar stream is closed first so the central directory is written before the bytes are
        // taken.
        jarOutputStream = null;

        final byte[] result = baos.toByteArray();
        baos = null;

        // The bytes are served through an anonymous DataSource; the Holder carries the result back
        // as an out parameter.
        data.value = new DataHandler( new DataSource()
        {
            @Override
            public String getContentType()
            {
                return "application/java-archive";
            }

            @Override
            public InputStream getInputStream()
                throws IOException
            {
                // Every call returns a new stream over the same array, so the attachment can be
                // read more than once.
                return new ByteArrayInputStream( result );
            }

            @Override
            public String getName()
            {
                return "bgbilling-dyn.jar";
            }

            @Override
            public OutputStream getOutputStream()
                throws IOException
            {
                return null;
            }
        } );
    }

    @Override
    public void updateTemplate( CustomTemplate customTemplate )
        throws Exception
    {
        // The author is always set to the calling user, overriding any user id sent by the client.
        customTemplate.setUserId( userId );
        templateDao.update( customTemplate );
    }

    @Override
    public CustomTemplate getTemplateById( int id )
        throws Exception
    {
        return templateDao.get( id );
    }

    @Override
    public SearchResult<CustomTemplate> getTemplateList( Page page )
        throws Exception
    {
        // The page is kept in the result, and the list is created empty so the DAO can append rows
        // to it.
        SearchResult<CustomTemplate> searchResult = new SearchResult<>( page );
        searchResult.setList( new ArrayList<>() );
        templateDao.getList( searchResult );
        return searchResult;
    }

    @Override
    public void deleteTemplate( int id )
        throws Exception
    {
        templateDao.delete( id );
    }

    @Override
    public List<String> getExcludeCompilationResources()
    {
        // Reading goes through getInstance(true) and saving through getInstance(false), so the two
        // calls use different flag values.
        return ExcludeCompilationResources.getInstance( true ).getAllExcludeResources();
    }

    @Override
    public void updateExcludeCompilationResources( List<String> resources )
    {
        ExcludeCompilationResources.getInstance( false ).saveExcludeResources( resources );
    }
}
