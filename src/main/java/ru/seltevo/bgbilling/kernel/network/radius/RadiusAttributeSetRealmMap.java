package ru.seltevo.bgbilling.kernel.network.radius;

import java.util.Map;

/**
 * Наборы атрибутов по реалму и коду набора; реалм "default" - общий.
 */
public class RadiusAttributeSetRealmMap
{
	private final Map<String, Map<Integer, RadiusAttributeSet>> map;

	public RadiusAttributeSetRealmMap( Map<String, Map<Integer, RadiusAttributeSet>> map )
	{
		this.map = map;
	}

	/**
	 * Набор атрибутов для реалма (при отсутствии - из реалма "default").
	 */
	public RadiusAttributeSet get( String realm, int id )
	{
		Map<Integer, RadiusAttributeSet> realmMap = realm != null ? map.get( realm ) : null;
		RadiusAttributeSet result = realmMap != null ? realmMap.get( id ) : null;
		if( result == null )
		{
			Map<Integer, RadiusAttributeSet> defaultMap = map.get( "default" );
			result = defaultMap != null ? defaultMap.get( id ) : null;
		}
		return result;
	}
}
