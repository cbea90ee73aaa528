package ru.seltevo.bgbilling.kernel.wifi.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Работа с ARP таблицей системы (Linux): чтение /proc/net/arp и удаление записей командой arp.
 */
public class ARPUtil
{
	private static final Logger log = LogManager.getLogger();

	private static final String ARP_TABLE = "/proc/net/arp";

	/**
	 * Записи ARP таблицы с известным MAC: ip - mac (в нижнем регистре, через двоеточие).
	 */
	public static Map<String, String> getMACs()
	{
		Map<String, String> result = new HashMap<String, String>();
		File file = new File( ARP_TABLE );
		if( !file.canRead() )
		{
			log.warn( ARP_TABLE + " not readable" );
			return result;
		}
		try( BufferedReader reader = new BufferedReader( new FileReader( file ) ) )
		{
			// первая строка - заголовок: IP address, HW type, Flags, HW address, Mask, Device
			String line = reader.readLine();
			while( (line = reader.readLine()) != null )
			{
				String[] columns = line.trim().split( "\\s+" );
				if( columns.length < 4 )
				{
					continue;
				}
				String mac = columns[3].toLowerCase();
				// флаг 0x0 - неполная запись
				if( "00:00:00:00:00:00".equals( mac ) || "0x0".equals( columns[2] ) )
				{
					continue;
				}
				result.put( columns[0], mac );
			}
		}
		catch( IOException ex )
		{
			log.error( "error read " + ARP_TABLE, ex );
		}
		return result;
	}

	/**
	 * Удаление записи ARP для адреса.
	 */
	public static void deleteRecord( String ip )
	{
		try
		{
			CommandUtil.runCommand( "arp -d " + ip );
		}
		catch( IOException ex )
		{
			log.error( "error delete arp record " + ip, ex );
		}
	}
}
