package ru.seltevo.bgbilling.kernel.map.bean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;

/**
 * Метка на карте: компонент-значок в точке с координатами; источник событий мыши для
 * слушателя, переданного при создании.
 */
public class MapMarker
	extends JComponent
	implements Waypoint
{
	private static final int WIDTH = 18;
	private static final int HEIGHT = 26;

	private final int id;
	private final String title;
	private boolean selected;
	private GeoPosition position;

	/**
	 * @param id код объекта метки
	 * @param title подпись (всплывающая подсказка)
	 * @param selected метка выделена
	 * @param latitude широта
	 * @param longitude долгота
	 * @param listener слушатель мыши метки или null
	 */
	public MapMarker( int id, String title, boolean selected, double latitude, double longitude, MouseListener listener )
	{
		this.id = id;
		this.title = title;
		this.selected = selected;
		this.position = new GeoPosition( latitude, longitude );
		setToolTipText( title );
		setOpaque( false );
		setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
		Dimension size = new Dimension( WIDTH, HEIGHT );
		setPreferredSize( size );
		setSize( size );
		if( listener != null )
		{
			addMouseListener( listener );
		}
	}

	public MapMarker( int id, String title, double latitude, double longitude )
	{
		this( id, title, false, latitude, longitude, null );
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected( boolean selected )
	{
		this.selected = selected;
		repaint();
	}

	@Override
	public GeoPosition getPosition()
	{
		return position;
	}

	public void setPosition( GeoPosition position )
	{
		this.position = position;
	}

	/**
	 * Значок - "булавка", острие которой (низ по центру) указывает на точку метки.
	 */
	@Override
	protected void paintComponent( Graphics g )
	{
		Graphics2D g2 = (Graphics2D)g.create();
		try
		{
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			int w = getWidth();
			int h = getHeight();
			int d = w - 2;
			Polygon tip = new Polygon( new int[] { 3, w - 3, w / 2 }, new int[] { d / 2 + 4, d / 2 + 4, h - 1 }, 3 );
			g2.setColor( selected ? new Color( 0x1E, 0x88, 0xE5 ) : new Color( 0xE5, 0x39, 0x35 ) );
			g2.fillOval( 1, 1, d, d );
			g2.fillPolygon( tip );
			g2.setColor( Color.WHITE );
			g2.fillOval( w / 2 - 3, d / 2 - 2, 6, 6 );
			g2.setColor( Color.DARK_GRAY );
			g2.setStroke( new BasicStroke( 1f ) );
			g2.drawOval( 1, 1, d, d );
		}
		finally
		{
			g2.dispose();
		}
	}

	@Override
	public String toString()
	{
		return "MapMarker[" + id + ", " + title + ", " + position + "]";
	}
}
