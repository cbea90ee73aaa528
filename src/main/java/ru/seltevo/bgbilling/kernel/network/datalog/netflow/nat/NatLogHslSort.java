package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * Сортируемый буфер событий HSL. В памяти держится не более maxInMemory событий, остальные
 * сбрасываются отсортированными порциями во временные файлы; итератор сливает порции по порядку.
 */
class NatLogHslSort
	implements Iterable<NatLogHsl>
{
	private final Comparator<NatLogHsl> comparator;
	private final int maxInMemory;
	private final List<NatLogHsl> memory = new ArrayList<NatLogHsl>();
	private final List<File> runs = new ArrayList<File>();
	private final List<DataInputStream> openInputs = new ArrayList<DataInputStream>();

	NatLogHslSort( Comparator<NatLogHsl> comparator, int maxInMemory )
	{
		this.comparator = comparator;
		this.maxInMemory = Math.max( 1, maxInMemory );
	}

	public void add( NatLogHsl record )
	{
		memory.add( record );
		if( memory.size() >= maxInMemory )
		{
			spill();
		}
	}

	private void spill()
	{
		memory.sort( comparator );
		try
		{
			File file = File.createTempFile( "natloghsl", ".tmp" );
			file.deleteOnExit();
			try( DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( file ), 1 << 16 ) ) )
			{
				for( NatLogHsl r : memory )
				{
					write( out, r );
				}
			}
			runs.add( file );
			memory.clear();
		}
		catch( IOException ex )
		{
			throw new UncheckedIOException( ex );
		}
	}

	private static void writeBytes( DataOutputStream out, byte[] b )
		throws IOException
	{
		out.writeByte( b == null ? -1 : b.length );
		if( b != null )
		{
			out.write( b );
		}
	}

	private static byte[] readBytes( DataInputStream in )
		throws IOException
	{
		int len = in.readByte();
		if( len < 0 )
		{
			return null;
		}
		byte[] b = new byte[len];
		in.readFully( b );
		return b;
	}

	private static void write( DataOutputStream out, NatLogHsl r )
		throws IOException
	{
		writeBytes( out, r.srcAddress );
		out.writeInt( r.srcPort );
		writeBytes( out, r.t_srcAddress );
		out.writeInt( r.t_srcPort );
		writeBytes( out, r.dstAddress );
		out.writeInt( r.dstPort );
		writeBytes( out, r.t_dstAddress );
		out.writeInt( r.t_dstPort );
		out.writeInt( r.vrfId );
		out.writeByte( r.protocol );
		out.writeLong( r.millis );
		out.writeLong( r.millis2 );
		out.writeBoolean( r.add );
	}

	private static NatLogHsl read( DataInputStream in )
		throws IOException
	{
		byte[] src;
		try
		{
			src = readBytes( in );
		}
		catch( EOFException ex )
		{
			return null;
		}
		return new NatLogHsl( src, in.readInt(), readBytes( in ), in.readInt(), readBytes( in ), in.readInt(), readBytes( in ), in.readInt(),
			in.readInt(), in.readByte(), in.readLong(), in.readLong(), in.readBoolean() );
	}

	/**
	 * Все события по порядку компаратора.
	 */
	@Override
	public Iterator<NatLogHsl> iterator()
	{
		memory.sort( comparator );
		if( runs.isEmpty() )
		{
			return memory.iterator();
		}

		// слияние: текущий элемент каждой порции в очереди с приоритетом
		final List<Iterator<NatLogHsl>> sources = new ArrayList<Iterator<NatLogHsl>>();
		sources.add( memory.iterator() );
		for( File file : runs )
		{
			try
			{
				final DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( file ), 1 << 16 ) );
				openInputs.add( in );
				sources.add( new Iterator<NatLogHsl>()
				{
					private NatLogHsl next = read( in );

					@Override
					public boolean hasNext()
					{
						return next != null;
					}

					@Override
					public NatLogHsl next()
					{
						NatLogHsl result = next;
						try
						{
							next = read( in );
						}
						catch( IOException ex )
						{
							throw new UncheckedIOException( ex );
						}
						return result;
					}
				} );
			}
			catch( IOException ex )
			{
				throw new UncheckedIOException( ex );
			}
		}

		final PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>( sources.size(), ( a, b ) -> comparator.compare( (NatLogHsl)a[0], (NatLogHsl)b[0] ) );
		for( Iterator<NatLogHsl> it : sources )
		{
			if( it.hasNext() )
			{
				queue.add( new Object[] { it.next(), it } );
			}
		}

		return new Iterator<NatLogHsl>()
		{
			@Override
			public boolean hasNext()
			{
				return !queue.isEmpty();
			}

			@SuppressWarnings("unchecked")
			@Override
			public NatLogHsl next()
			{
				Object[] head = queue.poll();
				if( head == null )
				{
					throw new NoSuchElementException();
				}
				Iterator<NatLogHsl> it = (Iterator<NatLogHsl>)head[1];
				if( it.hasNext() )
				{
					queue.add( new Object[] { it.next(), it } );
				}
				return (NatLogHsl)head[0];
			}
		};
	}

	/**
	 * Очистка буфера и удаление временных файлов.
	 */
	public void clear()
	{
		memory.clear();
		for( DataInputStream in : openInputs )
		{
			try
			{
				in.close();
			}
			catch( IOException ex )
			{
				// файл всё равно удаляется
			}
		}
		openInputs.clear();
		for( File file : runs )
		{
			file.delete();
		}
		runs.clear();
	}

	public void close()
	{
		clear();
	}
}
