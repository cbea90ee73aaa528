package ru.seltevo.bgbilling.kernel.map.kernel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jxmapviewer.viewer.GeoPosition;

import ru.seltevo.bgbilling.kernel.map.bean.MapMarker;
import ru.seltevo.bgbilling.kernel.map.bean.MapTrack;

/**
 * Добавление объектов на карту с подбором масштаба.
 */
public class MapViewerHelper
{
	private final DefaultMapViewer mapViewer;

	public MapViewerHelper( DefaultMapViewer mapViewer )
	{
		this.mapViewer = mapViewer;
	}

	/**
	 * Добавляет метки и показывает их все (центр и масштаб по меткам карты).
	 */
	public void addItemsToMap( List<MapMarker> markers )
	{
		for( MapMarker marker : markers )
		{
			mapViewer.addMarker( marker );
		}
		fit();
	}

	/**
	 * Добавляет маршрут с его метками.
	 */
	public void addTrackToMap( MapTrack track )
	{
		mapViewer.addTrack( track );
	}

	private void fit()
	{
		Set<GeoPosition> positions = new HashSet<GeoPosition>();
		for( MapMarker marker : mapViewer.getMarkers() )
		{
			positions.add( marker.getPosition() );
		}
		if( positions.size() == 1 )
		{
			mapViewer.setAddressLocation( positions.iterator().next() );
		}
		else if( positions.size() > 1 )
		{
			mapViewer.zoomToBestFit( positions, 0.7 );
		}
	}
}
