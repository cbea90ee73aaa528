package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Разделенная панель без рамок с начальным положением разделителя в пикселях.
 */
public class BGSplitPaneNoBorder
    extends JSplitPane
{
    public BGSplitPaneNoBorder()
    {
        this( HORIZONTAL_SPLIT, null, null, -1 );
    }

    public BGSplitPaneNoBorder( int orientation, Component first, Component second )
    {
        this( orientation, first, second, -1 );
    }

    /**
     * @param orientation {@link JSplitPane#HORIZONTAL_SPLIT} или {@link JSplitPane#VERTICAL_SPLIT}
     * @param dividerLocation положение разделителя в пикселях (меньше 0 - по размерам компонентов)
     */
    public BGSplitPaneNoBorder( int orientation, Component first, Component second, long dividerLocation )
    {
        super( orientation, true, first, second );
        setBorder( BorderFactory.createEmptyBorder() );
        setDividerSize( 5 );
        if( dividerLocation >= 0 )
        {
            setDividerLocation( (int)dividerLocation );
        }
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        setBorder( BorderFactory.createEmptyBorder() );
        if( getUI() instanceof BasicSplitPaneUI )
        {
            BasicSplitPaneDivider divider = ((BasicSplitPaneUI)getUI()).getDivider();
            if( divider != null )
            {
                divider.setBorder( BorderFactory.createEmptyBorder() );
            }
        }
    }
}
