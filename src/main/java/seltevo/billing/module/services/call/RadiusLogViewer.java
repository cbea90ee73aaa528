package seltevo.billing.module.services.call;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Calendar;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.TimeUtils;

/**
 * Просмотр записи журнала RADIUS пакетов сессии (запрос и ответы сервера) по коду записи и
 * месяцу журнала.
 */
public class RadiusLogViewer
	extends BGPanel
{
	private final JTextArea text = new JTextArea();
	private Calendar date = Calendar.getInstance();

	public RadiusLogViewer()
	{
		super( new BorderLayout() );
		setBorder( new BGTitleBorder( " RADIUS лог " ) );
		text.setEditable( false );
		text.setFont( new Font( Font.MONOSPACED, Font.PLAIN, text.getFont().getSize() ) );
		JScrollPane scroll = new JScrollPane( text );
		scroll.setPreferredSize( new Dimension( 100, 200 ) );
		add( scroll, BorderLayout.CENTER );
	}

	/**
	 * Дата, определяющая месяц журнала.
	 */
	public void setDate( Calendar date )
	{
		this.date = date != null ? date : Calendar.getInstance();
	}

	/**
	 * Загружает и показывает запись журнала с кодом getId().
	 */
	public void showLog()
	{
		text.setText( "" );
		if( getId() <= 0 )
		{
			return;
		}
		Request request = new Request().setModule( module ).setAction( "GetRadiusLogInfo" ).setModuleId( getModuleId() );
		request.setAttribute( "id", getId() );
		request.setAttribute( "date", TimeUtils.format( date, "dd.MM.yyyy" ) );
		Document doc = getDocument( request );
		if( !ClientUtils.checkStatus( doc ) )
		{
			return;
		}
		StringBuilder sb = new StringBuilder();
		NodeList rows = doc.getElementsByTagName( "row" );
		for( int i = 0; i < rows.getLength(); i++ )
		{
			Node row = rows.item( i );
			if( row instanceof Element )
			{
				sb.append( row.getTextContent() ).append( '\n' );
			}
		}
		text.setText( sb.toString() );
		text.setCaretPosition( 0 );
	}
}
