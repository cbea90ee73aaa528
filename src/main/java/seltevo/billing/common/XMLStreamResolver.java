package seltevo.billing.common;

import java.awt.Component;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;

/**
 * Потоковая (StAX) обработка ответа сервера: для каждого элемента, путь которого совпадает с
 * заданным, вызывается {@link #resolveElement(XMLStreamReader)} - без построения DOM всего ответа.
 */
public abstract class XMLStreamResolver
{
	/**
	 * Обработка найденного элемента; читатель стоит на его начале (доступны атрибуты).
	 * Исключение прекращает чтение потока.
	 */
	public abstract void resolveElement( XMLStreamReader r )
		throws BGException;

	/**
	 * Путь элементов (например, "/data/table/data/row") и обработчик для них.
	 */
	public static class XMLStreamResolverParam
	{
		private final String path;
		private final XMLStreamResolver resolver;

		public XMLStreamResolverParam( String path, XMLStreamResolver resolver )
		{
			this.path = path;
			this.resolver = resolver;
		}

		public String getPath()
		{
			return path;
		}

		public XMLStreamResolver getResolver()
		{
			return resolver;
		}

		/**
		 * Вызывается перед чтением документа.
		 */
		protected void startDocument()
		{
		}

		/**
		 * Вызывается после чтения документа.
		 */
		protected void endDocument()
		{
		}
	}

	/**
	 * Чтение потока ответа сервера.
	 */
	public static class XMLStreamResolverReader
	{
		/**
		 * Читает ответ, передавая элементы по путям обработчикам, и проверяет статус корневого
		 * элемента data: при status="error" показывает текст ошибки, при status="message" - сообщение.
		 * 
		 * @param is поток ответа
		 * @param parent компонент, над которым показываются сообщения (может быть null)
		 * @param params пути и обработчики
		 * @return true, если документ прочитан полностью и статус не "error"
		 */
		public static boolean processAndCheckStatus( InputStream is, Component parent, XMLStreamResolverParam... params )
		{
			if( is == null )
			{
				return false;
			}

			for( XMLStreamResolverParam param : params )
			{
				param.startDocument();
			}

			String status = null;
			StringBuilder message = new StringBuilder();
			try
			{
				XMLInputFactory factory = XMLInputFactory.newInstance();
				factory.setProperty( XMLInputFactory.SUPPORT_DTD, false );
				XMLStreamReader r = factory.createXMLStreamReader( is );
				try
				{
					List<String> stack = new ArrayList<String>();
					StringBuilder path = new StringBuilder();
					while( r.hasNext() )
					{
						int event = r.next();
						switch( event )
						{
							case XMLStreamConstants.START_ELEMENT:
							{
								String name = r.getLocalName();
								stack.add( name );
								path.append( '/' ).append( name );
								if( stack.size() == 1 )
								{
									status = r.getAttributeValue( null, "status" );
								}
								final String currentPath = path.toString();
								for( XMLStreamResolverParam param : params )
								{
									if( currentPath.equals( param.getPath() ) )
									{
										param.getResolver().resolveElement( r );
									}
								}
								break;
							}
							case XMLStreamConstants.END_ELEMENT:
							{
								if( !stack.isEmpty() )
								{
									String name = stack.remove( stack.size() - 1 );
									path.setLength( path.length() - name.length() - 1 );
								}
								break;
							}
							case XMLStreamConstants.CHARACTERS:
							case XMLStreamConstants.CDATA:
							{
								if( stack.size() == 1 )
								{
									message.append( r.getText() );
								}
								break;
							}
							default:
								break;
						}
					}
				}
				finally
				{
					r.close();
				}
			}
			catch( BGException ex )
			{
				// обработчик прервал чтение
				return false;
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
				return false;
			}
			finally
			{
				for( XMLStreamResolverParam param : params )
				{
					param.endDocument();
				}
			}

			String text = message.toString().trim();
			if( "error".equals( status ) )
			{
				if( text.length() > 0 )
				{
					ClientUtils.showErrorMessageDialog( text );
				}
				return false;
			}
			else if( "message".equals( status ) && text.length() > 0 )
			{
				JOptionPane.showMessageDialog( parent != null ? parent : JOptionPane.getRootFrame(), text, "Сообщение",
					JOptionPane.INFORMATION_MESSAGE );
			}
			return true;
		}
	}
}
