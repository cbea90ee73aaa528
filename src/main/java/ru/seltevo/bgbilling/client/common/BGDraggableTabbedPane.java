/*
 * A JTabbedPane whose tabs the user can reorder by dragging, with the order stored in the user
 * configuration under the key given to setKey. On the first drag event over a tab, a snapshot of
 * that tab is painted into an image, and paintComponent draws that image at the pointer while the
 * drag goes on. On release, the dragged tab moves to the index of the tab under the pointer. The
 * getTabIndex values of the service config panes are then saved in their new order as a
 * space-separated string. A right-click outside the tabs offers to clear that saved value, and
 * getUserTabOrder reads it back as a list.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.Utils;

/**
 * Вкладки перетаскиваются мышью с сохранением порядка в настройках пользователя.
 */
public class BGDraggableTabbedPane
    extends JTabbedPane
{
    /**
     * This is true from the moment a tab snapshot is taken until the next mouse release.
     */
    private boolean dragging = false;
    private Image tabImage = null;
    /**
     * This stays null until the second drag event, so nothing is drawn over the tabs for the first
     * event.
     */
    private Point currentMouseLocation = null;
    /**
     * This holds the index the dragged tab had when the drag began; it is used on release to
     * remove the tab.
     */
    private int draggedTabIndex = 0;
    /**
     * An alias of this pane, used by the anonymous listeners where the UI delegate needs the pane
     * itself.
     */
    private final JTabbedPane tabbedPane = this;
    private String key;

    public BGDraggableTabbedPane()
    {
        this.addMouseMotionListener( new MouseMotionAdapter()
        {
            @Override
            public void mouseDragged( MouseEvent e )
            {
                if( !dragging )
                {
                    // Each drag event retests the pointer while no drag is active, so a drag that
                    // starts off the tabs begins once the pointer passes over a tab.
                    int tabNumber = getUI().tabForCoordinate( tabbedPane, e.getX(), e.getY() );
                    if( tabNumber >= 0 )
                    {
                        draggedTabIndex = tabNumber;
                        Rectangle bounds = getUI().getTabBounds( tabbedPane, tabNumber );

                        // The whole pane is painted into a full-size image clipped to the tab's
                        // bounds. Only that rectangle is then copied into a tab-sized image, which
                        // becomes the drag snapshot.
                        Image totalImage = new BufferedImage( getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB );
                        Graphics totalGraphics = totalImage.getGraphics();
                        totalGraphics.setClip( bounds );
                        setDoubleBuffered( false );
                        paintComponent( totalGraphics );

                        tabImage = new BufferedImage( bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB );
                        Graphics graphics = tabImage.getGraphics();
                        graphics.drawImage( totalImage, 0, 0, bounds.width, bounds.height, bounds.x, bounds.y, bounds.x + bounds.width,
                                bounds.y + bounds.height, tabbedPane );
                        dragging = true;
                        repaint();
                    }
                }
                else
                {
                    // Later drag events only record the pointer, and repaint lets paintComponent
                    // draw the snapshot there.
                    currentMouseLocation = e.getPoint();
                    repaint();
                }
                super.mouseDragged( e );
            }
        } );
        this.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseReleased( MouseEvent e )
            {
                if( dragging )
                {
                    // y is fixed at 10 instead of the pointer's y, so only the horizontal position
                    // picks the target tab.
                    int tabNumber = getUI().tabForCoordinate( tabbedPane, e.getX(), 10 );
                    if( tabNumber >= 0 )
                    {
                        Component comp = getComponentAt( draggedTabIndex );
                        String title = getTitleAt( draggedTabIndex );
                        // The tab is removed and then inserted at the target index. With tabs A B
                        // C D, dropping A on C gives B C A D, and dropping D on B gives A D B C.
                        // Only the title and component are carried over, while the icon and
                        // tooltip are passed as null.
                        removeTabAt( draggedTabIndex );
                        insertTab( title, null, comp, null, tabNumber );
                        setSelectedComponent( comp );

                        StringBuilder value = new StringBuilder();
                        // The string is built from only the two ServiceConfigPane types, whose
                        // getTabIndex values are joined by spaces.
                        for( int index = 0; index < tabbedPane.getTabCount(); index++ )
                        {
                            final Component component = tabbedPane.getComponentAt( index );
                            if( value.length() > 0 )
                            {
                                value.append( " " );
                            }
                            if( component instanceof seltevo.billing.module.services.ServiceConfig.ServiceConfigPane )
                            {
                                value.append( ((seltevo.billing.module.services.ServiceConfig.ServiceConfigPane)component).getTabIndex() );
                            }
                            else
                            if( component instanceof BGServiceConfig.ServiceConfigPane )
                            {
                                value.append( ((BGServiceConfig.ServiceConfigPane)component).getTabIndex() );
                            }
                        }
                        // The new order is written and saved at once, on every successful drop.
                        ClientSetup.getInstance().getUserConfig().set( key, value.toString() );
                        ClientSetup.getInstance().saveUserConfig();
                    }
                }
                // The reset runs on every release, including releases outside any tab where
                // nothing moved.
                dragging = false;
                tabImage = null;
                repaint();
            }

            @Override
            public void mouseClicked( MouseEvent e )
            {
                int tabNumber = getUI().tabForCoordinate( tabbedPane, e.getX(), e.getY() );
                // Only a right button (BUTTON3) click outside every tab opens the reset menu.
                if( tabNumber < 0 && e.getButton() == MouseEvent.BUTTON3 )
                {
                    JPopupMenu menu = new JPopupMenu();
                    JMenuItem menuItem = new JMenuItem( "Сбросить настройки вкладок");
                    menuItem.addActionListener( __ ->
                    {
                        // Only the stored value is cleared and saved, and the tabs already on
                        // screen keep their current order.
                        ClientSetup.getInstance().getUserConfig().set( key, null );
                        ClientSetup.getInstance().saveUserConfig();
                    } );
                    menu.add( menuItem );

                    menu.show( e.getComponent(), e.getX(), e.getY() );
                }
            }
        } );
    }

    @Override
    protected void paintComponent( Graphics g )
    {
        super.paintComponent( g );
        // The snapshot is drawn with its top-left corner at the pointer, and only once both a
        // pointer location and a snapshot exist.
        if( dragging && currentMouseLocation != null && tabImage != null )
        {
            g.drawImage( tabImage, currentMouseLocation.x, currentMouseLocation.y, this );
        }
    }

    /**
     * This sets the configuration key used for saving, resetting and reading the tab order, so it
     * has to be set before any of those happen.
     */
    public void setKey( String key )
    {
        this.key = key;
    }

    /**
     * The stored string is returned split on spaces into the getTabIndex tokens written on
     * release, or null when the stored value is blank.
     */
    public List<String> getUserTabOrder()
    {
        String userTabOrder = ClientSetup.getInstance().getUserConfig().get( key );
        if( !Utils.isBlankString( userTabOrder ) )
        {
            return Utils.toList( userTabOrder, " " );
        }
        return null;
    }
}
