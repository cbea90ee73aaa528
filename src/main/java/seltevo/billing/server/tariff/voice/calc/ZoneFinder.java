package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.server.tariff.voice.bean.ZoneMapItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Поиск зоны номера в одной карте зон: зона самого длинного кода карты с ненулевой зоной,
 * являющегося префиксом номера.
 */
public class ZoneFinder
{
	private final Map<String, Integer> zones = new HashMap<String, Integer>();
	private int maxLength = 0;

	public ZoneFinder( List<ZoneMapItem> itemList )
	{
		for( ZoneMapItem item : itemList )
		{
			if( item.getZoneId() > 0 && item.getGCode() != null )
			{
				zones.put( item.getGCode(), item.getZoneId() );
				maxLength = Math.max( maxLength, item.getGCode().length() );
			}
		}
	}

	/**
	 * Заполняет zoneId запроса (0 - зона не найдена).
	 */
	public void find( ZoneDestFindRequest req )
	{
		req.zoneId = 0;

		String number = req.number;
		if( number == null )
		{
			return;
		}

		for( int length = Math.min( maxLength, number.length() ); length > 0; length-- )
		{
			Integer zoneId = zones.get( number.substring( 0, length ) );
			if( zoneId != null )
			{
				req.zoneId = zoneId;
				return;
			}
		}
	}
}
