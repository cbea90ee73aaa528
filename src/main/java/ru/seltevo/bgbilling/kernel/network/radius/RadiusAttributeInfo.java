/*
 * Reads and writes one RADIUS attribute type, either plain or wrapped in a vendor-specific
 * attribute (type 26) when vendor is not -1. Reading slices the value, strips an optional tag byte
 * and, for continuation attributes, joins the following same-vendor, same-type attributes while
 * their flag byte is 0x80. Writing emits type and length fields sized by paramTypeLength and
 * paramLengthLength, writes zero length placeholders and patches them once the data size is known.
 * When continuation or fragmented is set, data over 240 bytes is carried into further attributes
 * by recursing through writeAttribute.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.network.tlv.TlvHeader;
import ru.seltevo.bgbilling.kernel.network.tlv.TlvInfo;
import ru.seltevo.common.ByteBufferUtils;
import ru.seltevo.common.Utils;

public abstract class RadiusAttributeInfo<V>
		extends TlvInfo<RadiusAttributeInfo<?>, V, RadiusAttributeInfo.RadiusAttributeHeader>
{
	public static class RadiusAttributeHeader
		extends TlvHeader
	{
		public int vendor;
		public int tag;
	}

	public final int vendor;
	protected final boolean addAvpName;
	protected final int tag;
	protected final boolean continuation;
	/**
	 * When set, writing still reserves a flag byte and splits at 240 bytes, but stores 0x80 only
	 * if continuation is also set.
	 */
	protected boolean fragmented;
	Set<String> aliases;

	public RadiusAttributeInfo( 
			int vendor, 
			int type, 
			String name, 
			int valueType,
			int tag,
			int typeSize,
			int lengthSize,
			boolean continuation,
			boolean addAvpName,
			List<RadiusAttributeInfo<?>> children )
	{
		super( RadiusAttributeInfo.class, type, name, valueType, typeSize, lengthSize, children );
		this.vendor = vendor;
		this.tag = tag; 
		this.continuation = continuation; 
		this.addAvpName = addAvpName; 
	}

	/**
	 * typeSize and lengthSize default to 1; tag "yes" means mode 1, otherwise the number, default
	 * 0; continuation is on for any positive number.
	 */
	public RadiusAttributeInfo( 
			int vendor, 
			int type, 
			String name, 
			int valueType,
			Element attr,
			List<RadiusAttributeInfo<?>> children )
	{
		super( RadiusAttributeInfo.class, type, name, valueType, 
				Utils.parseInt( attr.getAttribute( "typeSize" ), 1 ), 
				Utils.parseInt( attr.getAttribute( "lengthSize" ), 1 ), 
				children );
		this.vendor = vendor;

		String tagString = attr.getAttribute( "tag" );
		this.tag = "yes".equals( tagString ) ? 1 : Utils.parseInt( tagString, 0 );
		this.continuation = Utils.parseInt( attr.getAttribute( "continuation" ), 0 ) > 0;
		this.addAvpName = "yes".equals( attr.getAttribute( "add" ) );
	}

	@Override
	public RadiusAttribute<?> read( ByteBuffer bb, RadiusAttributeHeader header )
	{
		if( header.length < 0 )
		{
			throw new IllegalArgumentException( name + " header.length=" + header.length );
		}

		ByteBuffer data = sliceData( bb, header.length );
		data = tagUnwrap( data, header );
		if( continuation )
		{
			data = readWithContinuation( data, bb );
		}

		return RadiusDictionary.newRadiusAttribute( this, header.tag, data );
	}

	protected ByteBuffer tagUnwrap( ByteBuffer data, RadiusAttributeHeader header )
	{
		int tag = 0;
		// Mode 1 always takes the first byte as the tag. Mode 2 takes it only within 1..0x1f (0x05
		// gives tag 5), otherwise rewinds so the byte (say 0x40) stays in the value with tag 0.
		// Other modes leave the data alone.
		switch( this.tag )
		{
			case 1:
				tag = data.get() & 0xff;
				data = data.slice();
				break;
			case 2:
				tag = data.get() & 0xff;
				if( tag > 0 && tag <= 0x1f )
				{
					data = data.slice();
				}
				else
				{
					tag = 0;
					data.rewind();
				}
				break;
		}
		header.tag = tag;
		return data;
	}

	protected ByteBuffer readWithContinuation( ByteBuffer data, ByteBuffer bb )
	{
		// -128 is 0x80 read as a signed byte, meaning more data follows in the next attribute.
		int b = data.get();
		if( b == -128 )
		{
			List<ByteBuffer> dataList = new ArrayList<ByteBuffer>();
			dataList.add( data.slice() );

			RadiusAttributeHeader header = new RadiusAttributeHeader();
			for( int position = bb.position(); position < bb.limit();
					position = bb.position() )
			{
				bb.position( position );

				( (RadiusAttributeInfo)parent ).readTypeLength( bb, header, 0, true );
				int vendor = bb.getInt();
				if( header.type != 26 || vendor != this.vendor )
				{
					throw new IllegalArgumentException();
				}

				readTypeLength( bb, header, header.length, true );
				if( header.type != type )
				{
					throw new IllegalArgumentException();
				}

				data = sliceData( bb, header.length );
				data = tagUnwrap( data, header );
				b = data.get();
				dataList.add( data.slice() );
				if( b != -128 )
				{
					break;
				}
			}

			// The pieces are joined into one buffer, so 240- and 10-byte pieces give a 250-byte
			// value.
			int length = 0;
			for( int i = 0, size = dataList.size(); i < size; i++ )
			{
				length += dataList.get( i ).capacity();
			}

			data = ByteBuffer.allocate( length );
			for( int i = 0, size = dataList.size(); i < size; i++ )
			{
				data.put( dataList.get( i ) );
			}
		}
		else
		{
			data = data.slice();
		}
		// After the puts the position is at the end; clear resets it to 0 and the limit to
		// capacity so the joined value reads from the start.
		data.clear();
		return data;
	}

	public void write( RadiusAttribute<?> attribute, ByteBuffer bb )
	{
		// Records where this attribute starts in bb.
		attribute.bufferPosition = bb.position();
		writeAttribute( attribute.getTag(), new ByteBuffer[] { attribute.getData() }, bb );
	}

	protected void writeAttribute( int tag, ByteBuffer[] data, ByteBuffer bb )
	{
		if( vendor == -1 )
		{
			writeAttributeInternal( tag, data, bb, false );
		}
		else
		{
			// Outer header: type 26, length placeholder, 4-byte vendor id.
			bb.put( (byte)26 );
			bb.put( (byte)0 );
			bb.putInt( vendor );
			if( type != -1 )
			{
				writeAttributeInternal( tag, data, bb, true );
			}
			else
			{
				// With type -1 the data follows the vendor id with no sub-header. For 10 data
				// bytes, length is 12 and the byte at pos - 5 gets 16 (2 header + 4 vendor + 10).
				int pos = bb.position();
				for( int i = 0, size = data.length; i < size; i++ )
				{
					bb.put( data[i] );
				}
				int length = bb.position() - pos + 2; 
				bb.put( pos - 5, (byte)( ( length + 4 ) & 0xff) );
			}
		}
	}

	private void writeAttributeInternal( int tag, ByteBuffer[] data, ByteBuffer bb, boolean vendorSpecific )
	{
		switch( paramTypeLength )
		{
			case 2:
				ByteBufferUtils.putUnsignedShort( bb, type );
				break;
			case 4:
				bb.putInt( type );
				break;
			case 1:
			default:
				ByteBufferUtils.putUnsignedByte( bb, type );
		}

		switch( paramLengthLength )
		{
			case 0:
				break;
			case 2:
				bb.putShort( (short)0 );
				break;
			default:
				bb.put( (byte)0 );
		}

		// Start of the value; the length fields are back-patched relative to it.
		int pos = bb.position();

		// Mode 2 writes a tag only when positive, matching the read side, where a missing tag
		// comes back as 0.
		if( this.tag == 1 || ( this.tag == 2 && tag > 0 ) )
		{
			bb.put( (byte)( tag & 0xff ) );
		}

		ByteBuffer[] continuationData = null;
		// The byte at continuationPosition is the flag, left 0 unless more data follows. A part
		// that would pass 240 bytes is cut there; its rest and any later parts go to
		// continuationData.
		if( continuation || fragmented )
		{
			int continuationPosition = bb.position();
			bb.put( (byte)0 );
			int dataLength = 0;
			for( int i = 0, size = data.length; i < size; i++ )
			{
				ByteBuffer part = data[i];
				if( dataLength + part.remaining() <= 240 )
				{
					bb.put( part );
					continue;
				}
				else
				{
					int oldLimit = part.limit();
					int limit = 240 - dataLength;
					part.limit( limit );
					bb.put( part );
					part.limit( oldLimit );
					part = part.slice();

					continuationData = new ByteBuffer[size - i];
					continuationData[0] = part;
					System.arraycopy( data, i + 1, continuationData, 1, continuationData.length - 1 );
					break;
				}
			}
			if( continuation && continuationData != null )
			{
				bb.put( continuationPosition, (byte)0x80 );
			}
		}
		else
		{
			for( int i = 0, size = data.length; i < size; i++ )
			{
				bb.put( data[i] );
			}
		}

		// For a tag byte plus 10 data bytes, length is 13.
		int length = bb.position() - pos + 2; 
		switch( paramLengthLength )
		{
			case 0:
				break;
			case 2:
				ByteBufferUtils.putUnsignedShort( bb, pos - paramLengthLength, length );
				break;
			default:
				ByteBufferUtils.putUnsignedByte( bb, pos - paramLengthLength, length );
		}

		if( vendorSpecific )
		{
			// Patches the outer type 26 length byte, which sits before the vendor id and the inner
			// type and length fields.
			bb.put( pos - paramLengthLength - paramTypeLength - 4 - 1,
					(byte)( ( length + 4 + paramTypeLength + paramLengthLength ) & 0xff ) );
		}

		// The remainder becomes another complete attribute, repeating until every part is written.
		if( continuationData != null )
		{
			assert continuation || fragmented;
			writeAttribute( tag, continuationData, bb );
		}
	}

	@Override
	public String toString()
	{
		return super.toString() + "; vendor = " + vendor + "; addAvpName = " + addAvpName + 
			"; tag = " + tag + 
			"; continuation = " + continuation + 
			"; fragmented = " + fragmented + "; aliases = " + Utils.toString( aliases );
	}
}
