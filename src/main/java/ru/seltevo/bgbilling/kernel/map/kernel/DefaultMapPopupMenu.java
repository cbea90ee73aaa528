package ru.seltevo.bgbilling.kernel.map.kernel;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * Контекстное меню карты; запоминает точку (в координатах карты), где было открыто.
 */
public class DefaultMapPopupMenu
	extends JPopupMenu
{
	private Point lastShowingPoint;

	@Override
	public void show( Component invoker, int x, int y )
	{
		lastShowingPoint = new Point( x, y );
		super.show( invoker, x, y );
	}

	/**
	 * Точка последнего открытия меню или null.
	 */
	public Point getLastShowingPoint()
	{
		return lastShowingPoint;
	}
}
