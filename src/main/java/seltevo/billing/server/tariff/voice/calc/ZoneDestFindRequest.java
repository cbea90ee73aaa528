package seltevo.billing.server.tariff.voice.calc;

/**
 * Запрос поиска направления и зоны номера: на входе номер и карта зон, на выходе найденный
 * географический код (самый длинный префикс номера), его направление и уровни, зона в карте.
 */
public class ZoneDestFindRequest
{
	public String number;
	public int numberLength;
	public int mapId;

	/** Найденный географический код или null. */
	public String code;
	public int destId;
	public int startLevel;
	public int endLevel;

	/** Зона в карте mapId (0 - не задана). */
	public int zoneId;

	public ZoneDestFindRequest( String number, int mapId )
	{
		this.number = number;
		this.mapId = mapId;
	}
}
