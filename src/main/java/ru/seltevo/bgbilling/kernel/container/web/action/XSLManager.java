/*
 * Runs XSLT transformations that turn a Source, through a named stylesheet, into a DOM node, an
 * output stream, an HTTP response, an in-memory DataSource or an e-mail attachment. Every entry
 * point first calls getTransformer. It resolves the stylesheet from a file under the XSL root or
 * from the managed storage in XslPatternRuntimeMap, and streamed output then goes through
 * _transform, optionally inside a ZIP entry. One shared instance holds a cache of compiled
 * Templates, used only while cacheTemplates is on. Listeners registered in the constructor set
 * that flag and empty the cache when a stylesheet changes. A static error listener on every
 * factory and transformer keeps dropped client connections out of the log.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.xsl.common.event.XslModifiedEvent;
import ru.seltevo.oss.kernel.xsl.server.bean.XslPatternRuntime;
import ru.seltevo.oss.kernel.xsl.server.bean.XslPatternRuntimeMap;

/**
 * Extends BGLogger so the instance can call logError and getLogger directly, while the static
 * error listener uses the static BGLogger.error and BGLogger.warn.
 */
public class XSLManager
    extends BGLogger
{
    /**
     * Resolved against the process working directory; the trailing slash lets getTemplateFile
     * append names directly.
     */
    private static final String DEFAULT_XSL_ROOT_PATH = "webroot/xsl/";
    /**
     * Stays null when neither candidate directory exists, and each method that reads it checks for
     * that.
     */
    private String xslRootPath = null;

    /**
     * Created lazily by the first getInstance call and reused afterwards.
     */
    private static XSLManager instance;

    public static final XSLManager getInstance()
    {
        if( instance == null )
        {
            instance = new XSLManager();
        }
        return instance;
    }

    /**
     * Starts false and takes the xslt.cache setting (default true) only once a
     * ModuleConfigModifiedEvent for module 0 arrives; until then each call compiles the stylesheet
     * again and files on disk are consulted.
     */
    private boolean cacheTemplates = false;
    /**
     * Keys are stylesheet names exactly as callers pass them; every access locks the map itself,
     * and only templates from managed storage are ever put here.
     */
    private final HashMap<String, Templates> templates = new HashMap<String, Templates>( 32 );

    private XSLManager()
    {
        try
        {
            // выполним перманентную подпись на событие изменения настройки
            EventProcessor.getInstance().addListener( new EventListener<ModuleConfigModifiedEvent>()
            {
                @Override
                public void notify( ModuleConfigModifiedEvent event, EventListenerContext ctx )
                    throws Exception
                {
                    // Events for other module ids leave the flag unchanged.
                    if( event.getModuleId() == 0 )
                    {
                        cacheTemplates = Setup.getSetup().getBoolean( "xslt.cache", true );
                    }
                }
            }, ModuleConfigModifiedEvent.class );

            // подпишем на событие изменения XSL-паттерна
            EventProcessor.getInstance().addListener( new EventListener<XslModifiedEvent>()
            {
                @Override
                public void notify( XslModifiedEvent event, EventListenerContext ctx )
                    throws Exception
                {
                    // очищаем кэш шаблонов
                    synchronized( templates )
                    {
                        // Drops every entry, not only the modified stylesheet, so the next request
                        // for any name recompiles from managed storage.
                        templates.clear();
                    }
                }
            }, XslModifiedEvent.class );
        }
        catch( Exception ex )
        {
            // On a registration failure construction still continues, leaving caching off and the
            // cache never cleared by events.
            logError( ex );
        }

        // определим путь к корню, где лежат шаблоны
        File rootPath = new File( DEFAULT_XSL_ROOT_PATH );
        // Checked first so a server started from its own directory keeps the relative path.
        if( rootPath.exists() && rootPath.isDirectory() )
        {
            // относительный путь "webroot/xsl/"
            xslRootPath = DEFAULT_XSL_ROOT_PATH;
        }
        else
        {
            // иначе глядим в переменную окружения, есть ли там корень ядра
            String envServerDir = System.getenv( "BGBILLING_SERVER_DIR" );
            if( Utils.notBlankString( envServerDir ) )
            {
                rootPath = Paths.get( envServerDir, DEFAULT_XSL_ROOT_PATH ).toFile();
                if( rootPath.exists() && rootPath.isDirectory() )
                {
                    // getAbsolutePath has no trailing separator, so one is added: /srv/bg with
                    // webroot/xsl/ gives /srv/bg/webroot/xsl/, ready for concatenation.
                    xslRootPath = rootPath.getAbsolutePath();
                    if( !xslRootPath.endsWith( File.separator ) )
                    {
                        xslRootPath += File.separator;
                    }
                }
            }
        }

        if( xslRootPath == null )
        {
            getLogger().error( "error or not found xsl root path (" + DEFAULT_XSL_ROOT_PATH + " or env var \"BGBILLING_SERVER_DIR\")" );
        }
    }

    public String getXslRootPath()
    {
        return xslRootPath;
    }

    /**
     * Plain concatenation, so "report/list.xsl" becomes webroot/xsl/report/list.xsl; without a
     * root the path points into /error-xsl-root-path/, which makes the file lookup fail while
     * error messages still show a path.
     */
    public File getTemplateFile( String xsltFile )
    {
        if( xslRootPath != null )
        {
            return new File( xslRootPath + xsltFile );
        }

        return new File( "/error-xsl-root-path/" + xsltFile );
    }

    /**
     * Both sides are normalized before the prefix test, so "." and ".." segments are resolved
     * first: ../conf/a.xsl lands outside the root and yields false. Path.startsWith compares whole
     * name components, not characters.
     */
    private boolean isInsideXslRoot( File file )
    {
        if( xslRootPath == null )
        {
            return false;
        }

        return file.toPath().toAbsolutePath().normalize()
            .startsWith( Paths.get( xslRootPath ).toAbsolutePath().normalize() );
    }

    /**
     * Shared by all factories and transformers created here; it keeps no state, so concurrent
     * transformations can use it.
     */
    private static ErrorListener errorListener = new ErrorListener()
    {
        // false, если среди причин есть ошибка ввода-вывода (обрыв соединения)
        private boolean check( TransformerException e )
        {
            // The walk starts at the cause of the exception, not the exception itself, and stops
            // at the first I/O-type cause, found either directly or wrapped in a SAXException via
            // getException; any other SAXException lets the walk continue.
            Throwable t = e;
            while( t.getCause() != null )
            {
                t = t.getCause();
                if( t instanceof org.xml.sax.SAXException )
                {
                    final Exception x = ( ( org.xml.sax.SAXException ) t ).getException();
                    if( x instanceof java.io.IOException || x instanceof java.io.EOFException || x instanceof SocketException )
                    {
                        // ошибки обрыва соединения не логируем
                        return false;
                    }
                }
                else if( t instanceof java.io.IOException || t instanceof java.io.EOFException || t instanceof SocketException )
                {
                    return false;
                }
            }

            return true;
        };

        public void error( TransformerException ex )
            throws TransformerException
        {
            if( check( ex ) )
            {
                BGLogger.error( "error transform", ex );
            }
        }

        public void fatalError( TransformerException e )
            throws TransformerException
        {
            // Only failures not caused by a dropped connection are rethrown with a wrapper; for
            // connection errors the method returns normally.
            if( check( e ) )
            {
                throw new TransformerException( "fatal error transform", e );
            }
        }

        public void warning( TransformerException e )
            throws TransformerException
        {
            if( check( e ) )
            {
                BGLogger.warn( "warning transform", e );
            }
        };
    };

    /**
     * Returns a configured transformer for one run, carrying the xsltFile parameter, the caller's
     * parameters and this class's error listener.
     */
    private final Transformer getTransformer( final String xsltFile, final Map<String, Object> transformerParams )
        throws BGException
    {
        // This check sits outside the try, so an empty name raises this exception unwrapped. Every
        // later failure, including the missing-transformer case below, is rewrapped by the final
        // catch as "Error XSLT file ...".
        if( Utils.isEmptyString( xsltFile ) )
        {
            throw new BGException( "XSLT file name is empty!" );
        }

        try
        {
            Transformer transformer = null;
            // With caching on, files under the XSL root are never read: only managed storage
            // supplies templates, and a name found nowhere leaves template null.
            if( cacheTemplates )
            {
                Templates template;
                synchronized( templates )
                {
                    template = templates.get( xsltFile );
                }
                // The lock is not held while compiling, so two threads missing the same name may
                // both compile it; the later put replaces the earlier with an equivalent template.
                if( template == null )
                {
                    // создаем новую фабрику
                    TransformerFactory tFactory = TransformerFactory.newInstance();

                    // выполним перепривязку слушатель ошибок
                    tFactory.setErrorListener( errorListener );

                    // попробуем взять шаблон в managed storage
                    XslPatternRuntime xslPatternRuntime = XslPatternRuntimeMap.getInstance().get( xsltFile );
                    if( xslPatternRuntime != null )
                    {
                        // The stored pattern text is encoded with the platform default charset
                        // before it is parsed.
                        template = tFactory.newTemplates(
                            new StreamSource(
                                new ByteArrayInputStream( xslPatternRuntime.getData().getBytes() )
                            )
                        );

                        // если шаблон в managed storage есть, заполним в кэш
                        synchronized( templates )
                        {
                            templates.put( xsltFile, template );
                        }
                    }
                }

                // The compiled Templates is reused across calls, but each call gets its own
                // Transformer because parameters and run state live in the Transformer.
                transformer = template != null ? template.newTransformer() : null;
            }
            else
            {
                // создаем новую фабрику
                TransformerFactory tFactory = TransformerFactory.newInstance();

                // выполним перепривязку слушатель ошибок
                tFactory.setErrorListener( errorListener );

                // сначала ищем в файлах...
                File file = getTemplateFile( xsltFile );
                // Here files take precedence; a name that escapes the root or has no file falls
                // through to managed storage.
                if( isInsideXslRoot( file ) && file.exists() )
                {
                    transformer = tFactory.newTransformer( new StreamSource( file ) );
                }
                else
                {
                    // попробуем взять шаблон в managed storage
                    XslPatternRuntime xslPatternRuntime = XslPatternRuntimeMap.getInstance().get( xsltFile );
                    if( xslPatternRuntime != null )
                    {
                        transformer = tFactory.newTransformer(
                            new StreamSource(
                                new ByteArrayInputStream( xslPatternRuntime.getData().getBytes() )
                            )
                        );
                    }
                }
            }

            if( transformer == null )
            {
                throw new BGException( "error new transformer for template xslt file (does not exist?) " + getTemplateFile( xsltFile ).getAbsolutePath() );
            }

            // The same two-space indent is set under both the xslt and xalan property names.
            transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
            transformer.setOutputProperty( "{http://xml.apache.org/xalan}indent-amount", "2" );
            // Set before the caller's parameters, so an entry named xsltFile in transformerParams
            // overrides it.
            transformer.setParameter( "xsltFile", xsltFile );
            transformer.setErrorListener( errorListener );

            if( transformerParams != null )
            {
                for( Map.Entry<String, Object> e : transformerParams.entrySet() )
                {
                    transformer.setParameter( e.getKey(), e.getValue() );
                }
            }

            return transformer;
        }
        catch( Exception ex )
        {
            throw new BGException( "Error XSLT file " + xsltFile, ex );
        }
    }

    public final void transform( Source source, String xsltFile, Node out )
        throws BGException
    {
        transform( source, xsltFile, new DOMResult( out ), null );
    }

    public final void transform( Source source, String xsltFile, OutputStream out )
        throws BGException
    {
        transform( source, xsltFile, new StreamResult( out ), null );
    }

    public final void transform( Source source, String xsltFile, Result out )
        throws BGException
    {
        transform( source, xsltFile, out, null );
    }

    /**
     * Every failure is wrapped again with the file name, so a cause from getTransformer usually
     * sits two levels down.
     */
    public final void transform( Source source, String xsltFile, Result out, Map<String, Object> transformerParams )
        throws BGException
    {
        try
        {
            getTransformer( xsltFile, transformerParams ).transform( source, out );
        }
        catch( Exception ex )
        {
            throw new BGException( "Ошибка при обработке файла " + xsltFile, ex );
        }
    }

    public void transformToResponse(
        HttpServletResponse response, String xsltFile, Source source, Map<String, Object> transformerParams, String contentType, String fileName, boolean zip
    )
        throws BGException
    {
        // Built before the response is touched, so a bad stylesheet fails before the output stream
        // is obtained.
        Transformer transformer = getTransformer( xsltFile, transformerParams );
        OutputStream out = null;
        try
        {
            out = response.getOutputStream();
        }
        catch( IOException ex )
        {
            throw new BGException( "Ошибка (IO) при обработке файла " + xsltFile, ex );
        }

        // заголовки выставляются до записи тела, пока ответ не отправлен
        if( zip )
        {
            response.setContentType( "application/zip" );
            // For fileName "report.csv" the header reads filename=report.csv.zip, while the entry
            // inside the archive keeps the name report.csv.
            response.setHeader( "Content-disposition", "filename=" + fileName + ".zip" );
        }
        else
        {
            if( fileName != null )
            {
                response.setHeader( "Content-disposition", "filename=" + fileName );
            }
            String encoding = transformer.getOutputProperty( "encoding" );
            // contentType must be non-null on this branch. "text/html" with encoding UTF-8 becomes
            // "text/html; charset=UTF-8", while "application/pdf" is left as is.
            if( contentType.startsWith( "text" ) )
            {
                contentType += ( "; charset=" + encoding );
            }
            response.setContentType( contentType );
            response.setCharacterEncoding( encoding );
        }
        // _transform closes the response stream when it finishes.
        _transform( transformer, out, xsltFile, source, fileName, zip );
    }

    public void transform( OutputStream out, String xsltFile, Source source, Map<String, Object> transformerParams, String fileName, boolean zip )
        throws BGException
    {
        _transform( getTransformer( xsltFile, transformerParams ), out, xsltFile, source, fileName, zip );
    }

    private void _transform(
        Transformer transformer, OutputStream out, String xsltFile, Source source, String fileName, boolean zip
    )
        throws BGException
    {
        try
        {
            ZipOutputStream z = null;
            try
            {
                // With zip set, out is replaced by the ZipOutputStream so the transformer writes
                // into a single entry named fileName; ZipEntry rejects a null name, so fileName is
                // required here.
                if( zip )
                {
                    z = new ZipOutputStream( out );
                    z.putNextEntry( new ZipEntry( fileName ) );
                    out = z;
                }
                transformer.transform( source, new StreamResult( out ) );
            }
            finally
            {
                // The entry is closed and the archive finished inside finally, so the ZIP
                // structure is written out even when the transformation throws.
                if( z != null )
                {
                    z.closeEntry();
                    z.flush();
                    z.close();
                }
                // Runs in both modes, so the caller's stream, including an HTTP response stream,
                // is closed here.
                if( out != null )
                {
                    out.flush();
                    out.close();
                }
            }
        }
        catch( IOException ex )
        {
            throw new BGException( "Ошибка (IO) при обработке файла " + xsltFile, ex );
        }
        catch( TransformerException ex )
        {
            throw new BGException( "Ошибка (transformer) при обработке файла " + xsltFile, ex );
        }
    }

    /**
     * Renders the whole result in memory and returns it with its MIME type and, when fileName is
     * given, a name.
     */
    public DataSource transform(
        String xsltFile, Source source, Map<String, Object> params, String contentType, String fileName, boolean zip
    )
        throws BGException
    {
        Transformer transformer = getTransformer( xsltFile, params );

        // Starts at 10 KB and grows as needed; closing it in _transform does not stop toByteArray
        // from returning the bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream( 10 * 1024 );

        _transform( transformer, baos, xsltFile, source, fileName, zip );

        // Unlike transformToResponse, the charset suffix is computed only after the transformation
        // has run.
        if( zip )
        {
            contentType = "application/zip";
        }
        else
        {
            String encoding = transformer.getOutputProperty( "encoding" );

            if( contentType.startsWith( "text" ) )
            {
                contentType += ( "; charset=" + encoding );
            }
        }

        ByteArrayDataSource dataSource = new ByteArrayDataSource( baos.toByteArray(), contentType );

        if( fileName != null )
        {
            if( zip )
            {
                // Matches the response case: "report.csv" becomes report.csv.zip, while the entry
                // inside stays report.csv.
                dataSource.setName( fileName + ".zip" );
            }
            else
            {
                dataSource.setName( fileName );
            }
        }

        return dataSource;
    }

    /**
     * Mails the rendered result as a single attachment with no text body part. Only
     * MessagingException is wrapped here, and a BGException from the transformation propagates
     * unchanged.
     */
    public void transformAndSend( String xsltFile, Source source, Map<String, Object> params, String contentType, String fileName, boolean zip, String email, String emailSubject )
        throws BGException
    {
        try
        {
            emailSubject = Utils.maskBlank( emailSubject, "REPORT" );

            // трансформируем
            DataSource dataSource = transform( xsltFile, source, params, contentType, fileName, zip );

            // подготавливаем данные об уведомлении
            Multipart m = new MimeMultipart();

            MimeBodyPart attach = new MimeBodyPart();
            m.addBodyPart( attach );

            attach.setDataHandler( new DataHandler( dataSource ) );
            if( fileName != null )
            {
                // The DataSource name already carries the .zip suffix when zipped.
                attach.setFileName( dataSource.getName() );
            }

            // A new MailMsg is built from the current Setup on each call.
            new MailMsg( Setup.getSetup() ).sendMessage( email, emailSubject, m );
        }
        catch( MessagingException ex )
        {
            throw new BGException( "Ошибка (mail) при обработке файла " + xsltFile, ex );
        }
    }
}
