package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template;
import ru.seltevo.bgbilling.kernel.network.flow.Netflow9Processor;
import ru.seltevo.common.inet.IpAddress;

/**
 * События трансляций NAT (шаблон natLog): каждая запись - отдельное событие со временем пакета.
 */
abstract class SimpleNatLogProcessor
	implements Netflow9Processor
{
	private final byte[] extAddress;
	private final Set<Integer> extPorts;

	SimpleNatLogProcessor( byte[] extAddress, Set<Integer> extPorts )
	{
		this.extAddress = extAddress;
		this.extPorts = extPorts != null && !extPorts.isEmpty() ? extPorts : null;
	}

	static byte[] bytes( ByteBuffer buf, int offset, NetFlow9Template.Item item )
	{
		byte[] result = new byte[item.length];
		if( item.init )
		{
			for( int i = 0; i < result.length; i++ )
			{
				result[i] = buf.get( offset + item.offset + i );
			}
		}
		return result;
	}

	static int port( ByteBuffer buf, int offset, NetFlow9Template.Item item )
	{
		return item.init ? buf.getShort( offset + item.offset ) & 0xFFFF : 0;
	}

	@Override
	public void process( ByteBuffer buf, int offset, long millis, NetFlow9Template template )
		throws Exception
	{
		if( !template.natLog || offset + template.recordLength > buf.limit() )
		{
			return;
		}
		byte[] tSrc = bytes( buf, offset, template.hslNatLogFieldTranslatedSourceIpv4Addr );
		if( extAddress != null && !IpAddress.equals( extAddress, tSrc ) )
		{
			return;
		}
		int tSrcPort = port( buf, offset, template.hslNatLogFieldTranslatedSourcePort );
		if( extPorts != null && !extPorts.contains( tSrcPort ) )
		{
			return;
		}
		int event = template.hslNatLogFieldEvent.init ? buf.get( offset + template.hslNatLogFieldEvent.offset ) & 0xFF : 0;
		byte protocol = template.protocolItem.init ? buf.get( offset + template.protocolItem.offset ) : 0;

		process( millis, bytes( buf, offset, template.ip4SrcAddressItem ), port( buf, offset, template.l4SrcPortItem ), tSrc, tSrcPort,
			bytes( buf, offset, template.ip4DstAddressItem ), port( buf, offset, template.l4DstPortItem ), protocol, event );
	}

	protected abstract void process( long millis, byte[] srcAddress, int srcPort, byte[] t_srcAddress, int t_srcPort,
		byte[] dstAddress, int dstPort, byte protocol, int event )
		throws IOException;

	/**
	 * Выгрузка событий в текст с разделителем табуляцией.
	 */
	public static class ExportSimpleNatLogProcessor
		extends SimpleNatLogProcessor
	{
		private final long timeFromMillis;
		private final long timeToMillis;
		private final Writer writer;
		private final DateFormat format;
		private final Date utilDate = new Date();

		public ExportSimpleNatLogProcessor( NatLogExportParameters exportParameters, Writer writer, DateFormat format )
			throws IOException
		{
			super( exportParameters.address, exportParameters.ports );
			this.timeFromMillis = exportParameters.timeFromMillis;
			this.timeToMillis = exportParameters.timeToMillis;
			this.writer = writer;
			this.format = format;

			writer.write( "Source IP\tSource port\tTranslated source IP\tTranslated source port\t" );
			writer.write( "Destination IP\tDestination port\tProtocol\tEvent\tTimestamp\n" );
		}

		@Override
		protected void process( long millis, byte[] srcAddress, int srcPort, byte[] t_srcAddress, int t_srcPort,
			byte[] dstAddress, int dstPort, byte protocol, int event )
			throws IOException
		{
			if( (timeFromMillis != 0 && millis < timeFromMillis) || (timeToMillis != 0 && millis > timeToMillis) )
			{
				return;
			}
			writer.write( IpAddress.toString( srcAddress ) );
			writer.write( '\t' );
			writer.write( String.valueOf( srcPort ) );
			writer.write( '\t' );
			writer.write( IpAddress.toString( t_srcAddress ) );
			writer.write( '\t' );
			writer.write( String.valueOf( t_srcPort ) );
			writer.write( '\t' );
			writer.write( IpAddress.toString( dstAddress ) );
			writer.write( '\t' );
			writer.write( String.valueOf( dstPort ) );
			writer.write( '\t' );
			writer.write( String.valueOf( protocol ) );
			writer.write( '\t' );
			writer.write( String.valueOf( event ) );
			writer.write( '\t' );
			if( format != null )
			{
				utilDate.setTime( millis );
				writer.write( format.format( utilDate ) );
			}
			else
			{
				writer.write( String.valueOf( millis ) );
			}
			writer.write( '\n' );
		}
	}
}
