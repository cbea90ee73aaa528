package seltevo.billing.server.ext.dhcp;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Пакет DHCP (RFC 2131, опции RFC 2132). Опция 53 выносится в messageType, опция 55 - в
 * parameterRequestListOption, опция 82 (RFC 3046) - в optionAgentInformation с подопциями.
 */
public class DHCPPacket
{
	private static final int MAGIC_COOKIE = 0x63825363;
	private static final int FIXED_LENGTH = 236;

	/**
	 * Опция DHCP.
	 */
	public static class DHCPOption
	{
		public final byte code;
		public final byte[] value;

		public DHCPOption( byte code, byte[] value )
		{
			this.code = code;
			this.value = value != null ? value : new byte[0];
		}
	}

	/**
	 * Опция (или подопция) с вложенными подопциями: значение разбирается как список
	 * [код][длина][значение].
	 */
	public static class DHCPSubOption
		extends DHCPOption
	{
		private final List<DHCPSubOption> subOptions = new ArrayList<DHCPSubOption>();

		public DHCPSubOption( byte code, byte[] value )
		{
			super( code, value );
			for( int i = 0; i + 1 < this.value.length; )
			{
				int len = this.value[i + 1] & 0xFF;
				if( i + 2 + len > this.value.length )
				{
					break;
				}
				subOptions.add( new DHCPSubOption( this.value[i], Arrays.copyOfRange( this.value, i + 2, i + 2 + len ), false ) );
				i += 2 + len;
			}
		}

		private DHCPSubOption( byte code, byte[] value, boolean parse )
		{
			super( code, value );
		}

		/**
		 * Подопция с кодом или null.
		 */
		public DHCPSubOption getSubOption( byte code )
		{
			for( DHCPSubOption option : subOptions )
			{
				if( option.code == code )
				{
					return option;
				}
			}
			return null;
		}
	}

	public byte op;
	public byte htype;
	public byte hlen;
	public byte hops;
	public int xid;
	public short secs;
	public short flags;
	public byte[] ciaddr = new byte[4];
	public byte[] yiaddr = new byte[4];
	public byte[] siaddr = new byte[4];
	public byte[] giaddr = new byte[4];
	public byte[] chaddr = new byte[16];
	public byte[] sname = new byte[64];
	public byte[] file = new byte[128];

	/** Тип сообщения (опция 53), 0 - нет. */
	public byte messageType;
	/** Список запрошенных параметров (опция 55) или null. */
	public byte[] parameterRequestListOption;
	/** Информация агента ретрансляции (опция 82) или null. */
	public DHCPSubOption optionAgentInformation;

	/** Прочие опции в порядке следования. */
	private final List<DHCPOption> options = new ArrayList<DHCPOption>();

	/**
	 * Разбор пакета от позиции до границы буфера.
	 *
	 * @return пакет или null, если данные - не DHCP запрос
	 */
	public static DHCPPacket getDHCPPacket( ByteBuffer buffer )
	{
		ByteBuffer buf = buffer.duplicate();
		if( buf.remaining() < FIXED_LENGTH + 4 )
		{
			return null;
		}
		try
		{
			DHCPPacket p = new DHCPPacket();
			p.op = buf.get();
			p.htype = buf.get();
			p.hlen = buf.get();
			p.hops = buf.get();
			p.xid = buf.getInt();
			p.secs = buf.getShort();
			p.flags = buf.getShort();
			buf.get( p.ciaddr );
			buf.get( p.yiaddr );
			buf.get( p.siaddr );
			buf.get( p.giaddr );
			buf.get( p.chaddr );
			buf.get( p.sname );
			buf.get( p.file );
			if( buf.getInt() != MAGIC_COOKIE )
			{
				return null;
			}
			while( buf.hasRemaining() )
			{
				byte code = buf.get();
				if( code == 0 )
				{
					continue;
				}
				if( code == (byte)255 )
				{
					break;
				}
				byte[] value = new byte[buf.get() & 0xFF];
				buf.get( value );
				switch( code )
				{
					case 53:
						p.messageType = value.length > 0 ? value[0] : 0;
						break;
					case 55:
						p.parameterRequestListOption = value;
						break;
					case 82:
						p.optionAgentInformation = new DHCPSubOption( code, value );
						break;
					default:
						p.options.add( new DHCPOption( code, value ) );
				}
			}
			return p;
		}
		catch( BufferUnderflowException ex )
		{
			return null;
		}
	}

	/**
	 * Опция с кодом или null (опции 53, 55 и 82 хранятся в отдельных полях).
	 */
	public DHCPOption getOption( byte code )
	{
		for( DHCPOption option : options )
		{
			if( option.code == code )
			{
				return option;
			}
		}
		return null;
	}

	public void setOption( byte code, byte[] value )
	{
		setOption( new DHCPOption( code, value ) );
	}

	/**
	 * Замена (или добавление) опции с тем же кодом.
	 */
	public void setOption( DHCPOption option )
	{
		for( int i = 0; i < options.size(); i++ )
		{
			if( options.get( i ).code == option.code )
			{
				options.set( i, option );
				return;
			}
		}
		options.add( option );
	}

	/**
	 * Запрос пришёл через агент ретрансляции (giaddr задан).
	 */
	public boolean isFromRelayAgent()
	{
		return !isZero( giaddr );
	}

	/**
	 * Клиент указал свой адрес (ciaddr задан).
	 */
	public boolean isClientAddressSet()
	{
		return !isZero( ciaddr );
	}

	private static boolean isZero( byte[] b )
	{
		for( byte x : b )
		{
			if( x != 0 )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Заготовка ответа: op=2, те же htype, hlen, xid, flags, ciaddr, giaddr, chaddr; список
	 * запрошенных параметров и опция 82 берутся из запроса (82 возвращается агенту). Тип ответа -
	 * обычный для запроса (DISCOVER - OFFER, REQUEST и INFORM - ACK), вызывающий может сменить его.
	 */
	public DHCPPacket createResponse()
	{
		DHCPPacket r = new DHCPPacket();
		r.op = 2;
		r.messageType = messageType == 1 ? (byte)2 : messageType == 3 || messageType == 8 ? (byte)5 : 0;
		r.htype = htype;
		r.hlen = hlen;
		r.xid = xid;
		r.flags = flags;
		r.ciaddr = ciaddr.clone();
		r.giaddr = giaddr.clone();
		r.chaddr = chaddr.clone();
		r.parameterRequestListOption = parameterRequestListOption;
		r.optionAgentInformation = optionAgentInformation;
		return r;
	}

	/**
	 * Кодирование пакета: опция 53, остальные опции, опция 82 последней, end; не короче 300 байт.
	 */
	public byte[] serialize()
	{
		int size = FIXED_LENGTH + 4 + 3 + 1;
		for( DHCPOption option : options )
		{
			size += 2 + option.value.length;
		}
		if( optionAgentInformation != null )
		{
			size += 2 + optionAgentInformation.value.length;
		}
		ByteBuffer buf = ByteBuffer.allocate( Math.max( size, 300 ) );
		buf.put( op ).put( htype ).put( hlen ).put( hops ).putInt( xid ).putShort( secs ).putShort( flags );
		buf.put( fit( ciaddr, 4 ) ).put( fit( yiaddr, 4 ) ).put( fit( siaddr, 4 ) ).put( fit( giaddr, 4 ) );
		buf.put( fit( chaddr, 16 ) ).put( fit( sname, 64 ) ).put( fit( file, 128 ) );
		buf.putInt( MAGIC_COOKIE );
		if( messageType != 0 )
		{
			buf.put( (byte)53 ).put( (byte)1 ).put( messageType );
		}
		for( DHCPOption option : options )
		{
			put( buf, option );
		}
		if( optionAgentInformation != null )
		{
			put( buf, optionAgentInformation );
		}
		buf.put( (byte)255 );
		return buf.array();
	}

	private static void put( ByteBuffer buf, DHCPOption option )
	{
		int len = Math.min( option.value.length, 255 );
		buf.put( option.code ).put( (byte)len ).put( option.value, 0, len );
	}

	private static byte[] fit( byte[] b, int len )
	{
		return b != null && b.length == len ? b : Arrays.copyOf( b != null ? b : new byte[0], len );
	}
}
