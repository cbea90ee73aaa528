package ru.seltevo.bgbilling.kernel.update.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

/**
 * Библиотека или файл, передаваемые клиенту: тип, имя, каталоги, файл на сервере и его хеш
 * SHA-256. Сравнение (как Comparator) - по имени.
 */
public class LibInfo
	implements Comparator<LibInfo>
{
	private String type;
	private String name;
	private String dir;
	private String toDir;
	private File file;
	private String hash;

	public static Builder builder()
	{
		return new Builder();
	}

	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getDir()
	{
		return dir;
	}

	public void setDir( String dir )
	{
		this.dir = dir;
	}

	public String getToDir()
	{
		return toDir;
	}

	public void setToDir( String toDir )
	{
		this.toDir = toDir;
	}

	public File getFile()
	{
		return file;
	}

	public void setFile( File file )
	{
		this.file = file;
	}

	public String getHash()
	{
		return hash;
	}

	public void setHash( String hash )
	{
		this.hash = hash;
	}

	@Override
	public int compare( LibInfo o1, LibInfo o2 )
	{
		String n1 = o1.getName() != null ? o1.getName() : "";
		String n2 = o2.getName() != null ? o2.getName() : "";
		return n1.compareTo( n2 );
	}

	/**
	 * Пишет библиотеку в поток в виде, который читает загрузчик клиента: длина имени (1 байт),
	 * имя в UTF-8, длина хеша (1 байт), хеш, длина файла (8 байт) и содержимое файла.
	 */
	public void serializeLib( OutputStream outputStream )
		throws IOException
	{
		byte[] nameBytes = (name != null ? name : "").getBytes( StandardCharsets.UTF_8 );
		byte[] hashBytes = (hash != null ? hash : "").getBytes( StandardCharsets.UTF_8 );
		long length = file != null && file.isFile() ? file.length() : 0L;

		outputStream.write( nameBytes.length );
		outputStream.write( nameBytes );
		outputStream.write( hashBytes.length );
		outputStream.write( hashBytes );
		outputStream.write( ByteBuffer.allocate( Long.BYTES ).putLong( length ).array() );

		if( length > 0 )
		{
			try( InputStream inputStream = new FileInputStream( file ) )
			{
				byte[] buffer = new byte[8192];
				long left = length;
				int read;
				while( left > 0 && (read = inputStream.read( buffer, 0, (int)Math.min( buffer.length, left ) )) > 0 )
				{
					outputStream.write( buffer, 0, read );
					left -= read;
				}
			}
		}
	}

	public static class Builder
	{
		private final LibInfo libInfo = new LibInfo();

		public Builder setType( String type )
		{
			libInfo.type = type;
			return this;
		}

		public Builder setName( String name )
		{
			libInfo.name = name;
			return this;
		}

		public Builder setDir( String dir )
		{
			libInfo.dir = dir;
			return this;
		}

		public Builder setToDir( String toDir )
		{
			libInfo.toDir = toDir;
			return this;
		}

		public LibInfo build()
		{
			return libInfo;
		}
	}
}
