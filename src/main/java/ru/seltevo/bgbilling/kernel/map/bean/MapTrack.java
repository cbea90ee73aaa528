package ru.seltevo.bgbilling.kernel.map.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Маршрут на карте: метки, соединяемые линией в порядке списка.
 */
public class MapTrack
{
	private final List<MapMarker> markers;

	public MapTrack( List<MapMarker> markers )
	{
		this.markers = Collections.unmodifiableList( new ArrayList<MapMarker>( markers ) );
	}

	public List<MapMarker> getMarkers()
	{
		return markers;
	}
}
