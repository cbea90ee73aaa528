package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Чтение записей из zip-архива.
 */
public class ZipUtils
{
	/**
	 * Читает содержимое записи архива. Поток закрывается.
	 * 
	 * @param is поток с zip-архивом
	 * @param name имя записи; null - первая запись-файл архива
	 * @return содержимое записи или null, если она не найдена
	 */
	public static byte[] getEntry( final InputStream is, final String name )
		throws IOException
	{
		try( ZipInputStream zis = new ZipInputStream( is ) )
		{
			ZipEntry entry;
			while( (entry = zis.getNextEntry()) != null )
			{
				if( entry.isDirectory() )
				{
					continue;
				}
				if( name == null || name.equals( entry.getName() ) )
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int read;
					while( (read = zis.read( buffer )) != -1 )
					{
						out.write( buffer, 0, read );
					}
					return out.toByteArray();
				}
			}
		}
		return null;
	}
}
