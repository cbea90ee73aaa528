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
 * События выделения/освобождения блоков портов NAT (шаблон seNatLog): внутренний адрес,
 * внешний адрес и диапазон портов.
 */
abstract class SeNatLogProcessor
	implements Netflow9Processor
{
	private final byte[] extAddress;
	private final Set<Integer> extPorts;

	SeNatLogProcessor( byte[] extAddress, Set<Integer> extPorts )
	{
		this.extAddress = extAddress;
		this.extPorts = extPorts != null && !extPorts.isEmpty() ? extPorts : null;
	}

	@Override
	public void process( ByteBuffer buf, int offset, long millis, NetFlow9Template template )
		throws Exception
	{
		if( !template.seNatLog || offset + template.recordLength > buf.limit() )
		{
			return;
		}
		byte[] tSrc = SimpleNatLogProcessor.bytes( buf, offset, template.hslNatLogFieldTranslatedSourceIpv4Addr );
		if( extAddress != null && !IpAddress.equals( extAddress, tSrc ) )
		{
			return;
		}
		int portFrom = SimpleNatLogProcessor.port( buf, offset, template.portRangeStartItem );
		int portTo = template.portRangeEndItem.init ? SimpleNatLogProcessor.port( buf, offset, template.portRangeEndItem ) : portFrom;
		if( extPorts != null )
		{
			boolean find = false;
			for( Integer port : extPorts )
			{
				if( port >= portFrom && port <= portTo )
				{
					find = true;
					break;
				}
			}
			if( !find )
			{
				return;
			}
		}
		int event = buf.get( offset + template.hslNatLogFieldEvent.offset ) & 0xFF;
		if( template.hslNatLogFieldTimestamp.init )
		{
			millis = buf.getLong( offset + template.hslNatLogFieldTimestamp.offset );
		}
		process( millis, SimpleNatLogProcessor.bytes( buf, offset, template.ip4SrcAddressItem ), tSrc, portFrom, portTo, event );
	}

	protected abstract void process( long millis, byte[] srcAddress, byte[] t_srcAddress, int portFrom, int portTo, int event )
		throws IOException;

	/**
	 * Выгрузка событий в текст с разделителем табуляцией.
	 */
	public static class ExportSENatLogProcessor
		extends SeNatLogProcessor
	{
		private final long timeFromMillis;
		private final long timeToMillis;
		private final Writer writer;
		private final DateFormat format;
		private final Date utilDate = new Date();

		public ExportSENatLogProcessor( NatLogExportParameters exportParameters, Writer writer, DateFormat format )
			throws IOException
		{
			super( exportParameters.address, exportParameters.ports );
			this.timeFromMillis = exportParameters.timeFromMillis;
			this.timeToMillis = exportParameters.timeToMillis;
			this.writer = writer;
			this.format = format;

			writer.write( "Source IP\tTranslated source IP\tPort range start\tPort range end\tEvent\tTimestamp\n" );
		}

		@Override
		protected void process( long millis, byte[] srcAddress, byte[] t_srcAddress, int portFrom, int portTo, int event )
			throws IOException
		{
			if( (timeFromMillis != 0 && millis < timeFromMillis) || (timeToMillis != 0 && millis > timeToMillis) )
			{
				return;
			}
			writer.write( IpAddress.toString( srcAddress ) );
			writer.write( '\t' );
			writer.write( IpAddress.toString( t_srcAddress ) );
			writer.write( '\t' );
			writer.write( String.valueOf( portFrom ) );
			writer.write( '\t' );
			writer.write( String.valueOf( portTo ) );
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
