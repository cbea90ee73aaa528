package ru.seltevo.bgbilling.kernel.network.datalog.netflow;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template;
import ru.seltevo.bgbilling.kernel.network.flow.Netflow9Processor;

/**
 * Читатель лога пакетов NetFlow v9 (RFC 3954) и IPFIX (RFC 7011): разбирает пакеты, запоминает
 * шаблоны и передаёт записи данных обработчику.
 */
public class Netflow9DataLogReader
	implements FlowReader
{
	private static final Logger log = LogManager.getLogger();

	private final FlowReader reader;
	private final int sourceId;
	/** Шаблоны по (source id пакета &lt;&lt; 16 | id шаблона). */
	private final Map<Long, NetFlow9Template> templates = new HashMap<Long, NetFlow9Template>();

	/**
	 * @param reader читатель записей лога (каждая запись - пакет экспорта)
	 * @param sourceId код источника лога
	 */
	public Netflow9DataLogReader( FlowReader reader, int sourceId )
	{
		this.reader = reader;
		this.sourceId = sourceId;
	}

	public int getSourceId()
	{
		return sourceId;
	}

	@Override
	public ByteBuffer readChunk()
		throws IOException
	{
		return reader.readChunk();
	}

	@Override
	public long getRecordTime()
	{
		return reader.getRecordTime();
	}

	/**
	 * Чтение и обработка следующего пакета.
	 *
	 * @return false - пакетов больше нет
	 */
	public boolean processChunk( Netflow9Processor processor )
		throws IOException
	{
		ByteBuffer packet = reader.readChunk();
		if( packet == null )
		{
			return false;
		}
		try
		{
			processPacket( packet, reader.getRecordTime(), processor );
		}
		catch( IOException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			log.error( "Error processing flow packet: " + ex.getMessage(), ex );
		}
		return true;
	}

	private void processPacket( ByteBuffer buf, long time, Netflow9Processor processor )
		throws Exception
	{
		final int base = buf.position();
		if( buf.remaining() < 16 )
		{
			return;
		}
		int version = buf.getShort( base ) & 0xFFFF;
		int pos;
		int end = buf.limit();
		long domain;
		boolean ipfix;
		if( version == 9 )
		{
			if( buf.remaining() < 20 )
			{
				return;
			}
			domain = buf.getInt( base + 16 ) & 0xFFFFFFFFL;
			pos = base + 20;
			ipfix = false;
		}
		else if( version == 10 )
		{
			end = Math.min( end, base + (buf.getShort( base + 2 ) & 0xFFFF) );
			domain = buf.getInt( base + 12 ) & 0xFFFFFFFFL;
			pos = base + 16;
			ipfix = true;
		}
		else
		{
			if( log.isDebugEnabled() )
			{
				log.debug( "Skip flow packet of version " + version );
			}
			return;
		}

		while( pos + 4 <= end )
		{
			int setId = buf.getShort( pos ) & 0xFFFF;
			int setLength = buf.getShort( pos + 2 ) & 0xFFFF;
			if( setLength < 4 || pos + setLength > end )
			{
				break;
			}
			int setEnd = pos + setLength;
			if( setId == (ipfix ? 2 : 0) )
			{
				readTemplates( buf, pos + 4, setEnd, domain, ipfix );
			}
			else if( setId >= 256 )
			{
				NetFlow9Template template = templates.get( (domain << 16) | setId );
				if( template != null && template.recordLength > 0 )
				{
					for( int offset = pos + 4; offset + template.recordLength <= setEnd; offset += template.recordLength )
					{
						processor.process( buf, offset, time, template );
					}
				}
			}
			pos = setEnd;
		}
	}

	private void readTemplates( ByteBuffer buf, int pos, int end, long domain, boolean ipfix )
	{
		while( pos + 4 <= end )
		{
			int templateId = buf.getShort( pos ) & 0xFFFF;
			int count = buf.getShort( pos + 2 ) & 0xFFFF;
			pos += 4;
			if( templateId < 256 )
			{
				break;
			}
			int[] types = new int[count];
			int[] lengths = new int[count];
			for( int i = 0; i < count; i++ )
			{
				if( pos + 4 > end )
				{
					return;
				}
				int type = buf.getShort( pos ) & 0xFFFF;
				lengths[i] = buf.getShort( pos + 2 ) & 0xFFFF;
				pos += 4;
				if( ipfix && (type & 0x8000) != 0 )
				{
					// поле предприятия: номер предприятия пропускается, тип не совпадёт с известными
					pos += 4;
				}
				types[i] = type;
			}
			templates.put( (domain << 16) | templateId, new NetFlow9Template( (int)domain, templateId, types, lengths ) );
		}
	}

	@Override
	public void close()
		throws IOException
	{
		reader.close();
	}
}
