package seltevo.billing.module.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import jakarta.activation.DataSource;

import ru.seltevo.bgbilling.client.BGClientInit;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.bean.Writable;
import ru.seltevo.common.XMLUtils;

/**
 * Обмен с сервером биллинга: POST параметров запроса на сервлет /executer
 * с логином и паролем пользователя, ответ - XML документ (или бинарные данные).
 */
public class TransferData
{
	private static final int CONNECT_TIMEOUT = 30 * 1000;

	private final URL url;
	private String user = null;
	private String password = null;
	private String sessionCookie = null;

	private byte[] data = null;
	private String contentType = null;
	private String error = null;
	private String message = null;
	private String fileInfo = null;
	private String fileId = null;

	public TransferData( URL url )
	{
		this.url = url;
	}

	public URL getUrl()
	{
		return url;
	}

	public void setUser( String user, String password )
	{
		this.user = user;
		this.password = password;
		this.sessionCookie = null;
	}

	/**
	 * Отправка запроса на сервер, ответ сохраняется и доступен через {@link #getDocument()},
	 * {@link #getString()}, {@link #getBytes()}.
	 */
	public synchronized void postData( Request request )
		throws Exception
	{
		clearResult();
		HttpURLConnection connection = openConnection( url, "application/x-www-form-urlencoded; charset=UTF-8" );
		try
		{
			writeBody( connection, encodeParameters( request ).getBytes( StandardCharsets.UTF_8 ) );
			readHeaders( connection );
			try( InputStream is = getStream( connection ) )
			{
				data = readAll( is );
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Документ ответа на последний запрос.
	 */
	public Document getDocument()
	{
		if( data == null || data.length == 0 )
		{
			return null;
		}
		return XMLUtils.parseDocument( data );
	}

	/**
	 * Текст ответа на последний запрос.
	 */
	public String getString()
	{
		if( data == null )
		{
			return null;
		}
		return new String( data, getCharset() );
	}

	/**
	 * Данные ответа на последний запрос.
	 */
	public byte[] getBytes()
	{
		return data;
	}

	/**
	 * Отправка запроса и получение потока ответа (поток должен закрыть вызывающий).
	 */
	public InputStream getInputStream( Request request )
		throws Exception
	{
		clearResult();
		HttpURLConnection connection = openConnection( url, "application/x-www-form-urlencoded; charset=UTF-8" );
		writeBody( connection, encodeParameters( request ).getBytes( StandardCharsets.UTF_8 ) );
		readHeaders( connection );
		return getStream( connection );
	}

	/**
	 * Отправка запроса и получение ответа в виде источника данных.
	 */
	public HTTPDataSource getDataSource( Request request )
		throws Exception
	{
		postData( request );
		Object name = request.getValue( "fileName" );
		return new HTTPDataSource( data, contentType, name != null ? name.toString() : "data" );
	}

	/**
	 * Загрузка файла с сервера (сервлет /executer/download).
	 * 
	 * @param handler обработчик на сервере, например "kernel/0/downloadWebIconFile/..."
	 * @param fileId код файла
	 * @param moduleId код модуля
	 * @param file куда сохранить
	 */
	public synchronized void downloadFile( String handler, int fileId, int moduleId, File file )
		throws Exception
	{
		clearResult();
		HttpURLConnection connection = openConnection( getServletUrl( "/download" ), "application/x-www-form-urlencoded; charset=UTF-8" );
		try
		{
			connection.setRequestProperty( "bgbilling-handler", handler );
			StringBuilder params = new StringBuilder( getAuthParameters() );
			params.append( "&fileId=" ).append( fileId );
			params.append( "&mid=" ).append( moduleId );
			writeBody( connection, params.toString().getBytes( StandardCharsets.UTF_8 ) );
			readHeaders( connection );
			checkError();
			try( InputStream is = getStream( connection ); OutputStream os = new FileOutputStream( file ) )
			{
				byte[] buffer = new byte[8192];
				int read;
				while( (read = is.read( buffer )) > -1 )
				{
					os.write( buffer, 0, read );
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Выгрузка файла на сервер (сервлет /executer/upload).
	 * 
	 * @param handler обработчик на сервере ("plugin/method")
	 * @param fileInfo описание файла (JSON)
	 * @param file файл
	 * @return код файла, присвоенный сервером, или -1
	 */
	public synchronized int uploadFile( String handler, String fileInfo, File file )
		throws Exception
	{
		clearResult();
		URL uploadUrl = getServletUrl( "/upload?" + getAuthParameters() );
		HttpURLConnection connection = openConnection( uploadUrl, "application/octet-stream" );
		try
		{
			connection.setRequestProperty( "bgbilling-handler", handler );
			connection.setRequestProperty( "bgbilling-file-info",
				Base64.getEncoder().encodeToString( (fileInfo != null ? fileInfo : "{}").getBytes( StandardCharsets.UTF_8 ) ) );
			writeBody( connection, java.nio.file.Files.readAllBytes( file.toPath() ) );
			readHeaders( connection );
			try( InputStream is = getStream( connection ) )
			{
				data = readAll( is );
			}
			checkError();
			return fileId != null ? Integer.parseInt( fileId ) : -1;
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Ошибка, переданная сервером в заголовке ответа (Base64).
	 */
	public String getError()
	{
		return error;
	}

	/**
	 * Сообщение, переданное сервером в заголовке ответа (Base64).
	 */
	public String getMessage()
	{
		return message;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getFileInfo()
	{
		return fileInfo;
	}

	private void clearResult()
	{
		data = null;
		contentType = null;
		error = null;
		message = null;
		fileInfo = null;
		fileId = null;
	}

	private void checkError()
		throws IOException
	{
		if( error != null && error.length() > 0 )
		{
			String text = error;
			try
			{
				text = new String( Base64.getDecoder().decode( error ), StandardCharsets.UTF_8 );
			}
			catch( IllegalArgumentException ex )
			{
			}
			throw new IOException( text );
		}
	}

	private URL getServletUrl( String suffix )
		throws Exception
	{
		String base = url.toString();
		int query = base.indexOf( '?' );
		if( query >= 0 )
		{
			base = base.substring( 0, query );
		}
		if( base.endsWith( "/" ) )
		{
			base = base.substring( 0, base.length() - 1 );
		}
		return new URL( base + suffix );
	}

	private HttpURLConnection openConnection( URL target, String requestContentType )
		throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)target.openConnection();
		connection.setConnectTimeout( CONNECT_TIMEOUT );
		connection.setRequestMethod( "POST" );
		connection.setDoOutput( true );
		connection.setDoInput( true );
		connection.setUseCaches( false );
		connection.setRequestProperty( "Content-Type", requestContentType );
		connection.setRequestProperty( "Accept-Charset", "UTF-8" );
		if( user != null )
		{
			String auth = user + ":" + (password != null ? password : "");
			connection.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( auth.getBytes( StandardCharsets.UTF_8 ) ) );
		}
		String clientVersion = BGClientInit.getClientVersion();
		if( clientVersion != null && clientVersion.length() > 0 )
		{
			connection.setRequestProperty( "bgbilling-client-version", clientVersion );
		}
		if( sessionCookie != null )
		{
			connection.setRequestProperty( "Cookie", sessionCookie );
		}
		return connection;
	}

	private void writeBody( HttpURLConnection connection, byte[] body )
		throws IOException
	{
		connection.setFixedLengthStreamingMode( body.length );
		try( OutputStream os = connection.getOutputStream() )
		{
			os.write( body );
		}
	}

	private void readHeaders( HttpURLConnection connection )
		throws IOException
	{
		int code = connection.getResponseCode();
		contentType = connection.getContentType();
		error = connection.getHeaderField( "bgbilling-error" );
		message = connection.getHeaderField( "bgbilling-message" );
		fileInfo = connection.getHeaderField( "bgbilling-file-info" );
		fileId = connection.getHeaderField( "bgbilling-file-id" );

		Map<String, List<String>> headers = connection.getHeaderFields();
		for( Map.Entry<String, List<String>> entry : headers.entrySet() )
		{
			if( "Set-Cookie".equalsIgnoreCase( entry.getKey() ) )
			{
				for( String cookie : entry.getValue() )
				{
					if( cookie.startsWith( "JSESSIONID=" ) )
					{
						int end = cookie.indexOf( ';' );
						sessionCookie = end > 0 ? cookie.substring( 0, end ) : cookie;
					}
				}
			}
		}

		if( code >= 400 )
		{
			String text = null;
			InputStream errorStream = connection.getErrorStream();
			if( errorStream != null )
			{
				try( InputStream is = errorStream )
				{
					byte[] body = readAll( is );
					if( body.length > 0 && body.length < 2000 )
					{
						text = new String( body, StandardCharsets.UTF_8 );
					}
				}
			}
			throw new IOException( "Ошибка сервера: HTTP " + code + " " + connection.getResponseMessage()
				+ (text != null ? "\n" + text : "") );
		}
	}

	private InputStream getStream( HttpURLConnection connection )
		throws IOException
	{
		InputStream is = connection.getInputStream();
		String encoding = connection.getContentEncoding();
		if( encoding != null && encoding.toLowerCase().contains( "gzip" ) )
		{
			is = new java.util.zip.GZIPInputStream( is );
		}
		return is;
	}

	private java.nio.charset.Charset getCharset()
	{
		if( contentType != null )
		{
			int index = contentType.toLowerCase().indexOf( "charset=" );
			if( index >= 0 )
			{
				try
				{
					return java.nio.charset.Charset.forName( contentType.substring( index + 8 ).replace( "\"", "" ).trim() );
				}
				catch( Exception ex )
				{
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	private String getAuthParameters()
		throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		appendParameter( sb, "user", user );
		appendParameter( sb, "pswd", password );
		return sb.toString();
	}

	private String encodeParameters( Request request )
		throws IOException
	{
		StringBuilder sb = new StringBuilder( getAuthParameters() );
		if( request != null )
		{
			for( String key : request.keys() )
			{
				Object value = request.getValue( key );
				if( value instanceof Writable )
				{
					// значение само пишет себя в приемник своего типа (Writer или OutputStream)
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					Writer writer = new OutputStreamWriter( bytes, StandardCharsets.UTF_8 );
					((Writable)value).write( Writer.class.isAssignableFrom( ((Writable)value).getType() ) ? writer : bytes );
					writer.flush();
					value = bytes.toString( StandardCharsets.UTF_8 );
				}
				if( value != null )
				{
					appendParameter( sb, key, value.toString() );
				}
			}
			if( request.isSendServerURL() && request.getValue( "serverURL" ) == null )
			{
				appendParameter( sb, "serverURL", url.toString() );
			}
		}
		return sb.toString();
	}

	private static void appendParameter( StringBuilder sb, String key, String value )
		throws UnsupportedEncodingException
	{
		if( value == null )
		{
			return;
		}
		if( sb.length() > 0 )
		{
			sb.append( '&' );
		}
		sb.append( URLEncoder.encode( key, "UTF-8" ) ).append( '=' ).append( URLEncoder.encode( value, "UTF-8" ) );
	}

	private static byte[] readAll( InputStream is )
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while( (read = is.read( buffer )) > -1 )
		{
			baos.write( buffer, 0, read );
		}
		return baos.toByteArray();
	}

	/**
	 * Источник данных ответа сервера (например, для печати или сохранения отчета).
	 */
	public static class HTTPDataSource
		implements DataSource
	{
		private final byte[] data;
		private final String contentType;
		private final String name;

		public HTTPDataSource( byte[] data, String contentType, String name )
		{
			this.data = data != null ? data : new byte[0];
			this.contentType = contentType != null ? contentType : "application/octet-stream";
			this.name = name;
		}

		@Override
		public InputStream getInputStream()
		{
			return new ByteArrayInputStream( data );
		}

		@Override
		public OutputStream getOutputStream()
			throws IOException
		{
			throw new IOException( "read only data source" );
		}

		@Override
		public String getContentType()
		{
			return contentType;
		}

		@Override
		public String getName()
		{
			return name;
		}

		public byte[] getBytes()
		{
			return data;
		}
	}
}
