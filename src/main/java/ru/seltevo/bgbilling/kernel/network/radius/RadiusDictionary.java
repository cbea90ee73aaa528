package ru.seltevo.bgbilling.kernel.network.radius;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeInteger;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeString;
import ru.seltevo.bgbilling.kernel.network.tlv.Tlv;
import ru.seltevo.bgbilling.kernel.network.tlv.TlvInfo;
import ru.seltevo.common.Utils;

/**
 * Словарь атрибутов RADIUS: стандартные атрибуты RFC 2865/2866/2869/3162 и атрибуты вендоров,
 * дополнительно загружаемые из XML файлов словаря (каталог из системного свойства
 * radius.dictionary.dir, по умолчанию data/radius).
 * <pre>
 * &lt;dictionary&gt;
 *   &lt;attribute type="1" name="User-Name" valueType="string"/&gt;
 *   &lt;vendor id="9" name="Cisco" typeSize="1" lengthSize="1"&gt;
 *     &lt;attribute type="1" name="Cisco-AVPair" valueType="string" add="yes"/&gt;
 *   &lt;/vendor&gt;
 * &lt;/dictionary&gt;
 * </pre>
 */
public class RadiusDictionary
{
	private static final Logger logger = LogManager.getLogger();

	/** Описание вендора: корневой узел его атрибутов и размеры полей заголовка податрибута. */
	static class VendorInfo
	{
		final int id;
		final String name;
		final int typeSize;
		final int lengthSize;
		final Map<Integer, RadiusAttributeInfo<?>> attributes = new ConcurrentHashMap<>();
		final RadiusAttributeInfo<byte[]> root;

		VendorInfo( int id, String name, int typeSize, int lengthSize )
		{
			this.id = id;
			this.name = name;
			this.typeSize = typeSize;
			this.lengthSize = lengthSize;
			// корень - сам атрибут 26 (тип и длина по одному байту), данные без разбора
			this.root = new OctetsInfo( id, -1, name, 0, 1, 1, false, false );
		}
	}

	private static volatile Map<Integer, RadiusAttributeInfo<?>> standart = new ConcurrentHashMap<>();
	private static volatile Map<Integer, VendorInfo> vendors = new ConcurrentHashMap<>();
	private static volatile Map<String, RadiusAttributeInfo<?>> names = new ConcurrentHashMap<>();

	/**
	 * Перечитывает словарь: встроенные стандартные атрибуты и XML файлы словаря.
	 */
	public static synchronized void reload()
	{
		Map<Integer, RadiusAttributeInfo<?>> standart = new ConcurrentHashMap<>();
		Map<Integer, VendorInfo> vendors = new ConcurrentHashMap<>();
		Map<String, RadiusAttributeInfo<?>> names = new ConcurrentHashMap<>();

		for( Object[] def : STANDART )
		{
			RadiusAttributeInfo<?> info = newInfo( -1, (Integer)def[0], (String)def[1], (Integer)def[2], def.length > 3 ? (Integer)def[3] : 0, 1, 1, false, false );
			standart.put( info.type, info );
			names.put( info.name.toLowerCase(), info );
		}

		for( Object[] def : VENDOR )
		{
			int vendorId = (Integer)def[0];
			VendorInfo vendor = vendors.computeIfAbsent( vendorId, id -> new VendorInfo( id, "Vendor-" + id, 1, 1 ) );
			RadiusAttributeInfo<?> info = newInfo( vendorId, (Integer)def[1], (String)def[2], (Integer)def[3], 0, 1, 1, false, false );
			info.setParent( vendor.root );
			vendor.attributes.put( info.type, info );
			names.put( info.name.toLowerCase(), info );
		}

		String dirName = System.getProperty( "radius.dictionary.dir", "data" + File.separator + "radius" );
		File dir = new File( dirName );
		File[] files = dir.isDirectory() ? dir.listFiles( ( d, n ) -> n.startsWith( "dictionary" ) && n.endsWith( ".xml" ) ) : null;
		if( files != null )
		{
			for( File file : files )
			{
				try
				{
					load( file, standart, vendors, names );
				}
				catch( Exception ex )
				{
					logger.error( "Error load radius dictionary " + file + ": " + ex.getMessage(), ex );
				}
			}
		}

		RadiusDictionary.standart = standart;
		RadiusDictionary.vendors = vendors;
		RadiusDictionary.names = names;
	}

	private static void load( File file, Map<Integer, RadiusAttributeInfo<?>> standart, Map<Integer, VendorInfo> vendors, Map<String, RadiusAttributeInfo<?>> names )
		throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences( false );
		Document doc = factory.newDocumentBuilder().parse( file );
		NodeList list = doc.getDocumentElement().getChildNodes();
		for( int i = 0; i < list.getLength(); i++ )
		{
			Node node = list.item( i );
			if( !( node instanceof Element ) )
			{
				continue;
			}
			Element e = (Element)node;
			if( "attribute".equals( e.getNodeName() ) )
			{
				RadiusAttributeInfo<?> info = newInfo( -1, e );
				standart.put( info.type, info );
				names.put( info.name.toLowerCase(), info );
			}
			else if( "vendor".equals( e.getNodeName() ) )
			{
				int id = Utils.parseInt( e.getAttribute( "id" ), -1 );
				VendorInfo vendor = vendors.get( id );
				if( vendor == null )
				{
					vendor = new VendorInfo( id, e.getAttribute( "name" ), Utils.parseInt( e.getAttribute( "typeSize" ), 1 ),
						Utils.parseInt( e.getAttribute( "lengthSize" ), 1 ) );
					vendors.put( id, vendor );
				}
				NodeList attrs = e.getElementsByTagName( "attribute" );
				for( int j = 0; j < attrs.getLength(); j++ )
				{
					Element a = (Element)attrs.item( j );
					if( Utils.isBlankString( a.getAttribute( "typeSize" ) ) )
					{
						a.setAttribute( "typeSize", String.valueOf( vendor.typeSize ) );
					}
					if( Utils.isBlankString( a.getAttribute( "lengthSize" ) ) )
					{
						a.setAttribute( "lengthSize", String.valueOf( vendor.lengthSize ) );
					}
					RadiusAttributeInfo<?> info = newInfo( id, a );
					info.setParent( vendor.root );
					vendor.attributes.put( info.type, info );
					names.put( info.name.toLowerCase(), info );
				}
			}
		}
	}

	private static int valueType( String name )
	{
		if( name == null )
		{
			return TlvInfo.TYPE_OCTETS;
		}
		switch( name.toLowerCase() )
		{
			case "string":
			case "text":
				return TlvInfo.TYPE_STRING;
			case "integer":
			case "int":
			case "date":
			case "time":
				return TlvInfo.TYPE_INTEGER;
			case "ipaddr":
			case "ipaddress":
				return TlvInfo.TYPE_IPADDR;
			case "ipv6addr":
				return TlvInfo.TYPE_IPV6ADDR;
			case "ipv6prefix":
				return TlvInfo.TYPE_IPV6PREFIX;
			case "short":
				return TlvInfo.TYPE_SHORT;
			case "byte":
				return TlvInfo.TYPE_BYTE;
			default:
				return TlvInfo.TYPE_OCTETS;
		}
	}

	private static RadiusAttributeInfo<?> newInfo( int vendor, Element e )
	{
		int type = Utils.parseInt( e.getAttribute( "type" ), 0 );
		String name = e.getAttribute( "name" );
		int valueType = valueType( e.getAttribute( "valueType" ) );
		switch( valueType )
		{
			case TlvInfo.TYPE_STRING:
				return new StringInfo( vendor, type, name, e );
			case TlvInfo.TYPE_INTEGER:
			case TlvInfo.TYPE_SHORT:
			case TlvInfo.TYPE_BYTE:
				return new IntegerInfo( vendor, type, name, valueType, e );
			case TlvInfo.TYPE_IPADDR:
			case TlvInfo.TYPE_IPV6ADDR:
				return new IpAddrInfo( vendor, type, name, valueType, e );
			default:
				return new OctetsInfo( vendor, type, name, e );
		}
	}

	private static RadiusAttributeInfo<?> newInfo( int vendor, int type, String name, int valueType, int tag, int typeSize, int lengthSize, boolean continuation,
												   boolean addAvpName )
	{
		switch( valueType )
		{
			case TlvInfo.TYPE_STRING:
				return new StringInfo( vendor, type, name, tag, typeSize, lengthSize, continuation, addAvpName );
			case TlvInfo.TYPE_INTEGER:
			case TlvInfo.TYPE_SHORT:
			case TlvInfo.TYPE_BYTE:
				return new IntegerInfo( vendor, type, name, valueType, tag, typeSize, lengthSize, continuation, addAvpName );
			case TlvInfo.TYPE_IPADDR:
			case TlvInfo.TYPE_IPV6ADDR:
				return new IpAddrInfo( vendor, type, name, valueType, tag, typeSize, lengthSize, continuation, addAvpName );
			default:
				return new OctetsInfo( vendor, type, name, tag, typeSize, lengthSize, continuation, addAvpName );
		}
	}

	/**
	 * Описание атрибута; для неизвестного атрибута создаётся описание с данными без разбора.
	 */
	public static RadiusAttributeInfo<?> getAttributeInfo( int vendor, int type )
	{
		RadiusAttributeInfo<?> result = findAttributeInfo( vendor, type );
		if( result == null )
		{
			result = new OctetsInfo( vendor < 0 ? -1 : vendor, type, ( vendor >= 0 ? "Vendor-" + vendor + "-Attr-" : "Attr-" ) + type, 0, 1, 1, false, false );
			VendorInfo vendorInfo = vendor >= 0 ? vendors.get( vendor ) : null;
			if( vendorInfo != null )
			{
				result.setParent( vendorInfo.root );
			}
		}
		return result;
	}

	/**
	 * Описание атрибута из словаря или null.
	 */
	public static RadiusAttributeInfo<?> findAttributeInfo( int vendor, int type )
	{
		if( vendor < 0 )
		{
			return standart.get( type );
		}
		VendorInfo vendorInfo = vendors.get( vendor );
		return vendorInfo != null ? vendorInfo.attributes.get( type ) : null;
	}

	/**
	 * Описание атрибута по имени ("User-Name"), либо по кодам "type" или "vendor:type".
	 */
	public static RadiusAttributeInfo<?> findAttributeInfo( String name )
	{
		if( name == null )
		{
			return null;
		}
		name = name.trim();
		RadiusAttributeInfo<?> result = names.get( name.toLowerCase() );
		if( result == null )
		{
			int pos = name.indexOf( ':' );
			try
			{
				if( pos > 0 )
				{
					result = getAttributeInfo( Integer.parseInt( name.substring( 0, pos ).trim() ), Integer.parseInt( name.substring( pos + 1 ).trim() ) );
				}
				else if( name.length() > 0 && Character.isDigit( name.charAt( 0 ) ) )
				{
					result = getAttributeInfo( -1, Integer.parseInt( name ) );
				}
			}
			catch( NumberFormatException ex )
			{
				result = null;
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static RadiusAttributeInfo<String> getStringAttributeInfo( int vendor, int type )
	{
		RadiusAttributeInfo<?> info = findAttributeInfo( vendor, type );
		if( info instanceof StringInfo )
		{
			return (RadiusAttributeInfo<String>)info;
		}
		StringInfo result = new StringInfo( vendor < 0 ? -1 : vendor, type, info != null ? info.name : "Attr-" + type, 0, 1, 1, false, false );
		if( vendor >= 0 && vendors.get( vendor ) != null )
		{
			result.setParent( vendors.get( vendor ).root );
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static RadiusAttributeInfo<Integer> getIntegerAttributeInfo( int vendor, int type )
	{
		RadiusAttributeInfo<?> info = findAttributeInfo( vendor, type );
		if( info instanceof IntegerInfo )
		{
			return (RadiusAttributeInfo<Integer>)info;
		}
		IntegerInfo result = new IntegerInfo( vendor < 0 ? -1 : vendor, type, info != null ? info.name : "Attr-" + type, TlvInfo.TYPE_INTEGER, 0, 1, 1, false, false );
		if( vendor >= 0 && vendors.get( vendor ) != null )
		{
			result.setParent( vendors.get( vendor ).root );
		}
		return result;
	}

	/**
	 * Заголовок податрибутов вендора: размеры полей типа и длины (по умолчанию 1/1).
	 */
	static int[] getVendorFormat( int vendor )
	{
		VendorInfo vendorInfo = vendors.get( vendor );
		return vendorInfo != null ? new int[] { vendorInfo.typeSize, vendorInfo.lengthSize } : null;
	}

	/**
	 * Создаёт атрибут для прочитанных данных: класс атрибута соответствует типу значения.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static RadiusAttribute<?> newRadiusAttribute( RadiusAttributeInfo<?> info, int tag, ByteBuffer data )
	{
		if( info instanceof StringInfo )
		{
			return new RadiusAttributeString( (RadiusAttributeInfo<String>)info, tag, data );
		}
		if( info instanceof IntegerInfo )
		{
			return new RadiusAttributeInteger( (RadiusAttributeInfo<Integer>)info, tag, data );
		}
		return new RadiusAttribute( info, tag, data );
	}

	/**
	 * Создаёт атрибут по описанию и строковому значению.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static RadiusAttribute<?> newRadiusAttribute( RadiusAttributeInfo<?> info, int tag, String value )
	{
		ByteBuffer data = ( (AbstractInfo<?>)info ).parse( value );
		return newRadiusAttribute( info, tag, data );
	}

	/**
	 * Разбор строки атрибутов вида "Name=value;Name:tag=value;vendor:type=value"
	 * (разделители - ';' или перевод строки).
	 */
	public static List<RadiusAttribute<?>> parseAttributes( String attributes )
	{
		if( Utils.isBlankString( attributes ) )
		{
			return Collections.emptyList();
		}
		List<RadiusAttribute<?>> result = new ArrayList<>();
		for( String item : attributes.split( "[;\\r\\n]+" ) )
		{
			item = item.trim();
			int pos = item.indexOf( '=' );
			if( pos <= 0 )
			{
				continue;
			}
			String name = item.substring( 0, pos ).trim();
			String value = item.substring( pos + 1 ).trim();
			if( value.length() >= 2 && value.startsWith( "\"" ) && value.endsWith( "\"" ) )
			{
				value = value.substring( 1, value.length() - 1 );
			}
			int tag = 0;
			RadiusAttributeInfo<?> info = findAttributeInfo( name );
			if( info == null )
			{
				int tagPos = name.lastIndexOf( ':' );
				if( tagPos > 0 )
				{
					info = findAttributeInfo( name.substring( 0, tagPos ) );
					tag = Utils.parseInt( name.substring( tagPos + 1 ).trim(), 0 );
				}
			}
			if( info == null )
			{
				logger.error( "Radius attribute not found in dictionary: " + name );
				continue;
			}
			try
			{
				result.add( newRadiusAttribute( info, tag, value ) );
			}
			catch( Exception ex )
			{
				logger.error( "Error parse radius attribute " + item + ": " + ex.getMessage() );
			}
		}
		return result;
	}

	/**
	 * Базовое описание со строковым разбором значения.
	 */
	static abstract class AbstractInfo<V>
		extends RadiusAttributeInfo<V>
	{
		AbstractInfo( int vendor, int type, String name, int valueType, int tag, int typeSize, int lengthSize, boolean continuation, boolean addAvpName )
		{
			super( vendor, type, name, valueType, tag, typeSize, lengthSize, continuation, addAvpName, null );
		}

		AbstractInfo( int vendor, int type, String name, int valueType, Element attr )
		{
			super( vendor, type, name, valueType, attr, null );
		}

		/** Данные значения из строки конфигурации. */
		abstract ByteBuffer parse( String value );

		@Override
		public String valueToString( Tlv<?, V> attribute )
		{
			V value = attribute.getValue();
			if( addAvpName && value instanceof String && !( (String)value ).contains( "=" ) )
			{
				return name + "=" + value;
			}
			return String.valueOf( value );
		}
	}

	static class OctetsInfo
		extends AbstractInfo<byte[]>
	{
		OctetsInfo( int vendor, int type, String name, int tag, int typeSize, int lengthSize, boolean continuation, boolean addAvpName )
		{
			super( vendor, type, name, TlvInfo.TYPE_OCTETS, tag, typeSize, lengthSize, continuation, addAvpName );
		}

		OctetsInfo( int vendor, int type, String name, Element attr )
		{
			super( vendor, type, name, TlvInfo.TYPE_OCTETS, attr );
		}

		@Override
		public byte[] unwrapValue( ByteBuffer bb )
		{
			byte[] result = new byte[bb.remaining()];
			bb.get( result );
			return result;
		}

		@Override
		public ByteBuffer wrapValue( byte[] value )
		{
			return ByteBuffer.wrap( value );
		}

		@Override
		ByteBuffer parse( String value )
		{
			if( value.startsWith( "0x" ) || value.startsWith( "0X" ) )
			{
				String hex = value.substring( 2 );
				byte[] result = new byte[hex.length() / 2];
				for( int i = 0; i < result.length; i++ )
				{
					result[i] = (byte)Integer.parseInt( hex.substring( i * 2, i * 2 + 2 ), 16 );
				}
				return ByteBuffer.wrap( result );
			}
			return ByteBuffer.wrap( value.getBytes( StandardCharsets.UTF_8 ) );
		}

		@Override
		public String valueToString( Tlv<?, byte[]> attribute )
		{
			byte[] value = attribute.getValue();
			StringBuilder sb = new StringBuilder( 2 + ( value != null ? value.length * 2 : 0 ) );
			sb.append( "0x" );
			if( value != null )
			{
				for( byte b : value )
				{
					sb.append( Utils.HEX[( b & 0xF0 ) >> 4] ).append( Utils.HEX[b & 0x0F] );
				}
			}
			return sb.toString();
		}
	}

	static class StringInfo
		extends AbstractInfo<String>
	{
		StringInfo( int vendor, int type, String name, int tag, int typeSize, int lengthSize, boolean continuation, boolean addAvpName )
		{
			super( vendor, type, name, TlvInfo.TYPE_STRING, tag, typeSize, lengthSize, continuation, addAvpName );
		}

		StringInfo( int vendor, int type, String name, Element attr )
		{
			super( vendor, type, name, TlvInfo.TYPE_STRING, attr );
		}

		@Override
		public String unwrapValue( ByteBuffer bb )
		{
			byte[] result = new byte[bb.remaining()];
			bb.get( result );
			return new String( result, StandardCharsets.UTF_8 );
		}

		@Override
		public ByteBuffer wrapValue( String value )
		{
			if( addAvpName && !value.contains( "=" ) )
			{
				value = name + "=" + value;
			}
			return ByteBuffer.wrap( value.getBytes( StandardCharsets.UTF_8 ) );
		}

		@Override
		ByteBuffer parse( String value )
		{
			return wrapValue( value );
		}
	}

	static class IntegerInfo
		extends AbstractInfo<Integer>
	{
		IntegerInfo( int vendor, int type, String name, int valueType, int tag, int typeSize, int lengthSize, boolean continuation, boolean addAvpName )
		{
			super( vendor, type, name, valueType, tag, typeSize, lengthSize, continuation, addAvpName );
		}

		IntegerInfo( int vendor, int type, String name, int valueType, Element attr )
		{
			super( vendor, type, name, valueType, attr );
		}

		@Override
		public Integer unwrapValue( ByteBuffer bb )
		{
			switch( bb.remaining() )
			{
				case 1:
					return bb.get() & 0xFF;
				case 2:
					return bb.getShort() & 0xFFFF;
				case 3:
					return ( ( bb.get() & 0xFF ) << 16 ) | ( bb.getShort() & 0xFFFF );
				default:
					if( bb.remaining() >= 4 )
					{
						bb.position( bb.limit() - 4 );
						return bb.getInt();
					}
					return 0;
			}
		}

		@Override
		public ByteBuffer wrapValue( Integer value )
		{
			ByteBuffer bb;
			switch( valueType )
			{
				case TlvInfo.TYPE_BYTE:
					bb = ByteBuffer.allocate( 1 ).put( (byte)value.intValue() );
					break;
				case TlvInfo.TYPE_SHORT:
					bb = ByteBuffer.allocate( 2 ).putShort( (short)value.intValue() );
					break;
				default:
					if( tag == 1 )
					{
						// с тегом (RFC 2868) значение занимает 3 байта
						bb = ByteBuffer.allocate( 3 ).put( (byte)( value >> 16 ) ).putShort( (short)value.intValue() );
					}
					else
					{
						bb = ByteBuffer.allocate( 4 ).putInt( value );
					}
					break;
			}
			bb.flip();
			return bb;
		}

		@Override
		ByteBuffer parse( String value )
		{
			return wrapValue( (int)Long.parseLong( value.trim() ) );
		}

		@Override
		public String valueToString( Tlv<?, Integer> attribute )
		{
			Integer value = attribute.getValue();
			return value == null ? "null" : String.valueOf( value.intValue() & 0xFFFFFFFFL );
		}
	}

	static class IpAddrInfo
		extends AbstractInfo<InetAddress>
	{
		IpAddrInfo( int vendor, int type, String name, int valueType, int tag, int typeSize, int lengthSize, boolean continuation, boolean addAvpName )
		{
			super( vendor, type, name, valueType, tag, typeSize, lengthSize, continuation, addAvpName );
		}

		IpAddrInfo( int vendor, int type, String name, int valueType, Element attr )
		{
			super( vendor, type, name, valueType, attr );
		}

		@Override
		public InetAddress unwrapValue( ByteBuffer bb )
		{
			byte[] addr = new byte[bb.remaining()];
			bb.get( addr );
			try
			{
				return InetAddress.getByAddress( addr );
			}
			catch( UnknownHostException ex )
			{
				return null;
			}
		}

		@Override
		public ByteBuffer wrapValue( InetAddress value )
		{
			return ByteBuffer.wrap( value.getAddress() );
		}

		@Override
		ByteBuffer parse( String value )
		{
			try
			{
				return wrapValue( InetAddress.getByName( value.trim() ) );
			}
			catch( UnknownHostException ex )
			{
				throw new IllegalArgumentException( ex );
			}
		}

		@Override
		public String valueToString( Tlv<?, InetAddress> attribute )
		{
			InetAddress value = attribute.getValue();
			return value != null ? value.getHostAddress() : "null";
		}
	}

	private static final int S = TlvInfo.TYPE_STRING;
	private static final int I = TlvInfo.TYPE_INTEGER;
	private static final int A = TlvInfo.TYPE_IPADDR;
	private static final int O = TlvInfo.TYPE_OCTETS;
	private static final int A6 = TlvInfo.TYPE_IPV6ADDR;

	/** Стандартные атрибуты: тип, имя, тип значения[, тег]. */
	private static final Object[][] STANDART = {
		{ 1, "User-Name", S }, { 2, "User-Password", O }, { 3, "CHAP-Password", O }, { 4, "NAS-IP-Address", A },
		{ 5, "NAS-Port", I }, { 6, "Service-Type", I }, { 7, "Framed-Protocol", I }, { 8, "Framed-IP-Address", A },
		{ 9, "Framed-IP-Netmask", A }, { 10, "Framed-Routing", I }, { 11, "Filter-Id", S }, { 12, "Framed-MTU", I },
		{ 13, "Framed-Compression", I }, { 14, "Login-IP-Host", A }, { 15, "Login-Service", I }, { 16, "Login-TCP-Port", I },
		{ 18, "Reply-Message", S }, { 19, "Callback-Number", S }, { 20, "Callback-Id", S }, { 22, "Framed-Route", S },
		{ 23, "Framed-IPX-Network", A }, { 24, "State", O }, { 25, "Class", O }, { 26, "Vendor-Specific", O },
		{ 27, "Session-Timeout", I }, { 28, "Idle-Timeout", I }, { 29, "Termination-Action", I }, { 30, "Called-Station-Id", S },
		{ 31, "Calling-Station-Id", S }, { 32, "NAS-Identifier", S }, { 33, "Proxy-State", O }, { 34, "Login-LAT-Service", S },
		{ 35, "Login-LAT-Node", S }, { 36, "Login-LAT-Group", O }, { 37, "Framed-AppleTalk-Link", I }, { 38, "Framed-AppleTalk-Network", I },
		{ 39, "Framed-AppleTalk-Zone", S }, { 40, "Acct-Status-Type", I }, { 41, "Acct-Delay-Time", I }, { 42, "Acct-Input-Octets", I },
		{ 43, "Acct-Output-Octets", I }, { 44, "Acct-Session-Id", S }, { 45, "Acct-Authentic", I }, { 46, "Acct-Session-Time", I },
		{ 47, "Acct-Input-Packets", I }, { 48, "Acct-Output-Packets", I }, { 49, "Acct-Terminate-Cause", I }, { 50, "Acct-Multi-Session-Id", S },
		{ 51, "Acct-Link-Count", I }, { 52, "Acct-Input-Gigawords", I }, { 53, "Acct-Output-Gigawords", I }, { 55, "Event-Timestamp", I },
		{ 60, "CHAP-Challenge", O }, { 61, "NAS-Port-Type", I }, { 62, "Port-Limit", I }, { 63, "Login-LAT-Port", S },
		{ 64, "Tunnel-Type", I, 1 }, { 65, "Tunnel-Medium-Type", I, 1 }, { 66, "Tunnel-Client-Endpoint", S, 2 }, { 67, "Tunnel-Server-Endpoint", S, 2 },
		{ 68, "Acct-Tunnel-Connection", S }, { 69, "Tunnel-Password", O, 1 }, { 77, "Connect-Info", S }, { 79, "EAP-Message", O },
		{ 80, "Message-Authenticator", O }, { 81, "Tunnel-Private-Group-Id", S, 2 }, { 82, "Tunnel-Assignment-Id", S, 2 }, { 83, "Tunnel-Preference", I, 1 },
		{ 85, "Acct-Interim-Interval", I }, { 86, "Acct-Tunnel-Packets-Lost", I }, { 87, "NAS-Port-Id", S }, { 88, "Framed-Pool", S },
		{ 89, "Chargeable-User-Identity", S }, { 95, "NAS-IPv6-Address", A6 }, { 96, "Framed-Interface-Id", O }, { 97, "Framed-IPv6-Prefix", O },
		{ 98, "Login-IPv6-Host", A6 }, { 99, "Framed-IPv6-Route", S }, { 100, "Framed-IPv6-Pool", S }, { 101, "Error-Cause", I },
		{ 123, "Delegated-IPv6-Prefix", O }, { 168, "Framed-IPv6-Address", A6 }
	};

	/** Атрибуты вендоров, используемые сервером: вендор, тип, имя, тип значения. */
	private static final Object[][] VENDOR = {
		{ 311, 1, "MS-CHAP-Response", O }, { 311, 2, "MS-CHAP-Error", S }, { 311, 7, "MS-MPPE-Encryption-Policy", I },
		{ 311, 8, "MS-MPPE-Encryption-Types", I }, { 311, 11, "MS-CHAP-Challenge", O }, { 311, 16, "MS-MPPE-Send-Key", O },
		{ 311, 17, "MS-MPPE-Recv-Key", O }, { 311, 25, "MS-CHAP2-Response", O }, { 311, 26, "MS-CHAP2-Success", O },
		{ 43823, 6, "Vendor43823-Service-Type", I }
	};

	static
	{
		reload();
	}
}
