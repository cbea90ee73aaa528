package seltevo.billing.module.services.call;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ограничение доступа логина (строка user_login_limit_&lt;mid&gt;): тип, параметры, период,
 * услуги (коды через запятую), временное условие (группы "hh_dw_dm_mm" через "-") и комментарий.
 */
public class LimitData
	implements Cloneable
{
	/** Названия типов ограничения по коду (1..5). */
	static final String[] TYPE_TITLES = { "", "По телефонам доступа", "По времени доступа", "По наработке (ед. услуг)", "По наработке (деньги)",
		"По телефону клиента" };

	private boolean isNew;
	private String id = "";
	private int type = 1;
	private String param1 = "";
	private String param2 = "";
	private String date1 = "";
	private String date2 = "";
	private String services = "";
	private String timeCondition = "";
	private String comment = "";

	public LimitData( boolean isNew )
	{
		this.isNew = isNew;
	}

	/**
	 * Ограничение из элемента "service" ответа сервера (условия - дочерние элементы "item").
	 */
	public LimitData( Element service )
	{
		this( false );
		this.id = service.getAttribute( "id" );
		this.type = parseInt( service.getAttribute( "type" ), 1 );
		this.param1 = service.getAttribute( "param1" );
		this.param2 = service.getAttribute( "param2" );
		this.date1 = service.getAttribute( "date1" );
		this.date2 = service.getAttribute( "date2" );
		this.services = service.getAttribute( "sid" );
		this.comment = service.getAttribute( "comment" );
		StringBuilder sb = new StringBuilder();
		NodeList items = service.getChildNodes();
		for( int i = 0; i < items.getLength(); i++ )
		{
			Node node = items.item( i );
			if( node instanceof Element && "item".equals( node.getNodeName() ) )
			{
				Element item = (Element)node;
				if( sb.length() > 0 )
				{
					sb.append( '-' );
				}
				sb.append( value( item, "hh" ) ).append( '_' ).append( value( item, "dw" ) ).append( '_' ).append( value( item, "dm" ) ).append( '_' )
					.append( value( item, "mm" ) );
			}
		}
		this.timeCondition = sb.length() > 0 ? sb.toString() : service.getAttribute( "kr" );
	}

	private static String value( Element item, String name )
	{
		String value = item.getAttribute( name );
		return value == null || value.isEmpty() ? "0" : value;
	}

	private static int parseInt( String value, int def )
	{
		try
		{
			return Integer.parseInt( value.trim() );
		}
		catch( Exception ex )
		{
			return def;
		}
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew( boolean isNew )
	{
		this.isNew = isNew;
	}

	public String getId()
	{
		return id;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public String getParam1()
	{
		return param1;
	}

	public void setParam1( String param1 )
	{
		this.param1 = param1;
	}

	public String getParam2()
	{
		return param2;
	}

	public void setParam2( String param2 )
	{
		this.param2 = param2;
	}

	public String getDate1()
	{
		return date1;
	}

	public void setDate1( String date1 )
	{
		this.date1 = date1;
	}

	public String getDate2()
	{
		return date2;
	}

	public void setDate2( String date2 )
	{
		this.date2 = date2;
	}

	public String getServices()
	{
		return services;
	}

	public void setServices( String services )
	{
		this.services = services;
	}

	public String getTimeCondition()
	{
		return timeCondition;
	}

	public void setTimeCondition( String timeCondition )
	{
		this.timeCondition = timeCondition;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch( CloneNotSupportedException ex )
		{
			throw new IllegalStateException( ex );
		}
	}

	@Override
	public String toString()
	{
		return type > 0 && type < TYPE_TITLES.length ? TYPE_TITLES[type] : String.valueOf( type );
	}
}
