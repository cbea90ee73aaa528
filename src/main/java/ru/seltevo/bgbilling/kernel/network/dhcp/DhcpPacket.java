package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * DHCP пакет (RFC 2131): поля BOOTP и опции.
 */
public class DhcpPacket
{
	public static final int MAGIC_COOKIE = 0x63825363;

	public static final byte BOOTREQUEST = 1;
	public static final byte BOOTREPLY = 2;

	public static final byte DHCPDISCOVER = 1;
	public static final byte DHCPOFFER = 2;
	public static final byte DHCPREQUEST = 3;
	public static final byte DHCPDECLINE = 4;
	public static final byte DHCPACK = 5;
	public static final byte DHCPNAK = 6;
	public static final byte DHCPRELEASE = 7;
	public static final byte DHCPINFORM = 8;

	public byte op;
	public byte htype = 1;
	public byte hlen = 6;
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
	public final List<DhcpOption> options = new ArrayList<>();

	/**
	 * Разбор пакета.
	 */
	public static DhcpPacket parse( ByteBuffer data )
	{
		ByteBuffer bb = data.duplicate();
		if( bb.remaining() < 240 )
		{
			throw new IllegalArgumentException( "DHCP packet too short: " + bb.remaining() );
		}
		DhcpPacket p = new DhcpPacket();
		p.op = bb.get();
		p.htype = bb.get();
		p.hlen = bb.get();
		p.hops = bb.get();
		p.xid = bb.getInt();
		p.secs = bb.getShort();
		p.flags = bb.getShort();
		bb.get( p.ciaddr );
		bb.get( p.yiaddr );
		bb.get( p.siaddr );
		bb.get( p.giaddr );
		bb.get( p.chaddr );
		bb.get( p.sname );
		bb.get( p.file );
		if( bb.getInt() != MAGIC_COOKIE )
		{
			throw new IllegalArgumentException( "Not a DHCP packet (bad magic cookie)" );
		}
		while( bb.hasRemaining() )
		{
			byte code = bb.get();
			if( code == DhcpOption.PAD )
			{
				continue;
			}
			if( code == DhcpOption.END || !bb.hasRemaining() )
			{
				break;
			}
			int length = bb.get() & 0xFF;
			if( length > bb.remaining() )
			{
				throw new IllegalArgumentException( "Bad DHCP option " + ( code & 0xFF ) + " length" );
			}
			byte[] value = new byte[length];
			bb.get( value );
			p.options.add( new DhcpOption( code, value ) );
		}
		return p;
	}

	/**
	 * Запись пакета (опции длиннее 255 байт делятся на части, RFC 3396).
	 */
	public void write( ByteBuffer bb )
	{
		bb.put( op ).put( htype ).put( hlen ).put( hops );
		bb.putInt( xid ).putShort( secs ).putShort( flags );
		bb.put( ciaddr ).put( yiaddr ).put( siaddr ).put( giaddr );
		bb.put( chaddr ).put( sname ).put( file );
		bb.putInt( MAGIC_COOKIE );
		for( DhcpOption option : options )
		{
			int offset = 0;
			do
			{
				int length = Math.min( 255, option.value.length - offset );
				bb.put( option.code ).put( (byte)length ).put( option.value, offset, length );
				offset += length;
			}
			while( offset < option.value.length );
		}
		bb.put( DhcpOption.END );
		// минимальный размер BOOTP сообщения - 300 байт
		while( bb.position() < 300 )
		{
			bb.put( DhcpOption.PAD );
		}
	}

	public DhcpOption getOption( int code )
	{
		for( DhcpOption option : options )
		{
			if( option.getCode() == code )
			{
				return option;
			}
		}
		return null;
	}

	public void setOption( DhcpOption option )
	{
		options.removeIf( o -> o.code == option.code );
		options.add( option );
	}

	/**
	 * Тип сообщения (опция 53) или 0.
	 */
	public byte getMessageType()
	{
		DhcpOption option = getOption( DhcpOption.MESSAGE_TYPE );
		return option != null && option.value.length > 0 ? option.value[0] : 0;
	}

	/**
	 * Ответ на запрос: те же xid, flags, giaddr и chaddr.
	 */
	public DhcpPacket createReply( byte messageType )
	{
		DhcpPacket reply = new DhcpPacket();
		reply.op = BOOTREPLY;
		reply.htype = htype;
		reply.hlen = hlen;
		reply.xid = xid;
		reply.flags = flags;
		reply.giaddr = giaddr.clone();
		reply.chaddr = chaddr.clone();
		reply.options.add( new DhcpOption( DhcpOption.MESSAGE_TYPE, new byte[] { messageType } ) );
		DhcpOption agent = getOption( DhcpOption.RELAY_AGENT_INFORMATION );
		if( agent != null )
		{
			reply.options.add( agent );
		}
		return reply;
	}

	public String getClientMac()
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < Math.min( hlen & 0xFF, 16 ); i++ )
		{
			if( i > 0 )
			{
				sb.append( ':' );
			}
			sb.append( String.format( "%02x", chaddr[i] & 0xFF ) );
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return "DHCP op=" + op + "; type=" + getMessageType() + "; xid=" + Integer.toHexString( xid ) + "; mac=" + getClientMac() + "; options=" + options;
	}
}
