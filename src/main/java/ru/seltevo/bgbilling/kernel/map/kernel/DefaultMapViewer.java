package ru.seltevo.bgbilling.kernel.map.kernel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.MouseInputListener;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.OSMTileFactoryInfo;
import org.jxmapviewer.input.PanMouseInputListener;
import org.jxmapviewer.input.ZoomMouseWheelListenerCursor;
import org.jxmapviewer.painter.Painter;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;

import ru.seltevo.bgbilling.kernel.map.bean.MapMarker;
import ru.seltevo.bgbilling.kernel.map.bean.MapTrack;

/**
 * Карта (OpenStreetMap по умолчанию) с перемещением мышью, масштабом колесом, метками-компонентами,
 * маршрутами и контекстным меню на свободном месте.
 */
public class DefaultMapViewer
	extends JXMapViewer
{
	private final List<MapMarker> markers = new CopyOnWriteArrayList<MapMarker>();
	private final List<MapTrack> tracks = new CopyOnWriteArrayList<MapTrack>();
	private final SelectionAdapter selectionAdapter;

	/**
	 * Открытие контекстного меню правой кнопкой на свободном месте карты.
	 */
	public static class SelectionAdapter
		extends MouseAdapter
	{
		private final JXMapViewer viewer;
		private final DefaultMapPopupMenu popupMenu = new DefaultMapPopupMenu();

		public SelectionAdapter( JXMapViewer viewer )
		{
			this.viewer = viewer;
		}

		public DefaultMapPopupMenu getPopupMenu()
		{
			return popupMenu;
		}

		@Override
		public void mousePressed( MouseEvent e )
		{
			showPopup( e );
		}

		@Override
		public void mouseReleased( MouseEvent e )
		{
			showPopup( e );
		}

		private void showPopup( MouseEvent e )
		{
			if( e.isPopupTrigger() && popupMenu.getComponentCount() > 0 )
			{
				popupMenu.show( viewer, e.getX(), e.getY() );
			}
		}
	}

	public DefaultMapViewer()
	{
		setTileFactory( new DefaultTileFactory( new OSMTileFactoryInfo() ) );
		setZoom( 7 );
		setAddressLocation( new GeoPosition( 55.75, 37.62 ) );
		setLayout( null );

		MouseInputListener pan = new PanMouseInputListener( this );
		addMouseListener( pan );
		addMouseMotionListener( pan );
		addMouseWheelListener( new ZoomMouseWheelListenerCursor( this ) );

		selectionAdapter = new SelectionAdapter( this );
		addMouseListener( selectionAdapter );

		setOverlayPainter( new Painter<JXMapViewer>()
		{
			@Override
			public void paint( Graphics2D g, JXMapViewer map, int width, int height )
			{
				paintTracks( g );
				layoutMarkers();
			}
		} );
	}

	public SelectionAdapter getSelectionAdapter()
	{
		return selectionAdapter;
	}

	public List<MapMarker> getMarkers()
	{
		return new ArrayList<MapMarker>( markers );
	}

	/**
	 * Добавление метки (компонент метки добавляется на карту).
	 */
	public void addMarker( MapMarker marker )
	{
		if( !markers.contains( marker ) )
		{
			markers.add( marker );
			add( marker );
		}
		repaint();
	}

	/**
	 * Добавление маршрута вместе с его метками.
	 */
	public void addTrack( MapTrack track )
	{
		tracks.add( track );
		for( MapMarker marker : track.getMarkers() )
		{
			addMarker( marker );
		}
		repaint();
	}

	private void paintTracks( Graphics2D g )
	{
		if( tracks.isEmpty() )
		{
			return;
		}
		Graphics2D g2 = (Graphics2D)g.create();
		try
		{
			Rectangle rect = getViewportBounds();
			g2.translate( -rect.x, -rect.y );
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			g2.setColor( new Color( 0x1E, 0x88, 0xE5 ) );
			g2.setStroke( new BasicStroke( 3f ) );
			for( MapTrack track : tracks )
			{
				Point2D prev = null;
				for( MapMarker marker : track.getMarkers() )
				{
					Point2D point = getTileFactory().geoToPixel( marker.getPosition(), getZoom() );
					if( prev != null )
					{
						g2.drawLine( (int)prev.getX(), (int)prev.getY(), (int)point.getX(), (int)point.getY() );
					}
					prev = point;
				}
			}
		}
		finally
		{
			g2.dispose();
		}
	}

	/**
	 * Размещение компонентов меток: острие значка - в точке метки.
	 */
	private void layoutMarkers()
	{
		Rectangle rect = getViewportBounds();
		for( MapMarker marker : markers )
		{
			Point2D point = getTileFactory().geoToPixel( marker.getPosition(), getZoom() );
			int x = (int)point.getX() - rect.x - marker.getWidth() / 2;
			int y = (int)point.getY() - rect.y - marker.getHeight();
			if( marker.getX() != x || marker.getY() != y )
			{
				marker.setLocation( x, y );
			}
		}
	}
}
