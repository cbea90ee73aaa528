package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.event.HierarchyEvent;

import javax.swing.JSplitPane;

/**
 * Разделенная панель; положение разделителя можно задать долей размера до первого показа.
 */
public class BGSplitPane
    extends JSplitPane
{
    private double defaultDividerLocation = -1;

    public BGSplitPane()
    {
        this( HORIZONTAL_SPLIT, null, null );
    }

    public BGSplitPane( int orientation, Component first, Component second )
    {
        super( orientation, true, first, second );
        setOneTouchExpandable( true );
        setResizeWeight( 0.5 );
        addHierarchyListener( e -> {
            if( (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && defaultDividerLocation >= 0 )
            {
                setDividerLocation( defaultDividerLocation );
                defaultDividerLocation = -1;
            }
        } );
    }

    /**
     * Положение разделителя (доля от 0 до 1), устанавливаемое при первом показе панели.
     */
    public void setDefaultDividerLocation( double location )
    {
        setResizeWeight( location );
        if( isShowing() )
        {
            setDividerLocation( location );
        }
        else
        {
            defaultDividerLocation = location;
        }
    }
}
