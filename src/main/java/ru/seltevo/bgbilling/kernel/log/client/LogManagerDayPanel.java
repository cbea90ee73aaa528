/*
 * Variant of the log grid in which a selection always covers whole days. A press selects one day
 * column across all 24 hour rows. Dragging then only widens or narrows the range of columns from
 * that anchor day. It keeps the parent's cursor, anchor, size fields and paint, and changes only
 * how mouse events set them.
 */
package ru.seltevo.bgbilling.kernel.log.client;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class LogManagerDayPanel
    extends LogManagerPanel
{
    public LogManagerDayPanel(int filtersCount, int[] colors)
    {
    	super(filtersCount, colors);
    	// Starts with a full-day selection height, where the parent starts with a single cell.
    	selectAreaH = 24;
    }
    
    protected void processMouseMotionEvent(MouseEvent e)
    {
        if (e.getID() != MouseEvent.MOUSE_DRAGGED)
        {
            super.processMouseMotionEvent(e);
            return;
        }
    	
        Point p = e.getPoint();
        int x = p.x - indent - ruleWidth;
        int y = p.y - ruleWidth;
        
    	// The pixel becomes a day column counted from 1; with indent 5, ruleWidth 20 and size 20,
    	// a point at x 70 gives column 3.
    	if (x > 0 && x < days * size && y > 0 && y < 24 * size)
        {
            boolean needRepaint = false;
            
            x = x / size + 1;
            y = y / size;
            
            // Width runs from the anchor day to the pointer day inclusively in either direction,
            // and the left edge is the smaller of the two: anchor 5 dragged to day 3 gives cursorX
            // 3 and width 3.
            if (pX != x)
            {
                if (x - cursorStartX >= 0)
                {
                    selectAreaW = x - cursorStartX + 1;
                    cursorX = cursorStartX;   
                }
                else
                {
                    selectAreaW = cursorStartX - x + 1;
                    cursorX = x;
                }
                pX = x;
                needRepaint = true;
            }
            
            // Entering another hour row only updates the stored row and repaints, since the height
            // stays 24.
            if (pY != y)
            {
            	// по дням
            	selectAreaH = 24;
            	pY = y;
                needRepaint = true;
            }

            if (needRepaint)
            {
                repaint();
            }
        }
    }

    protected void processMouseEvent(MouseEvent e)
    {
        super.processMouseEvent(e);
        repaint();
        
        if (e.getID() != MouseEvent.MOUSE_PRESSED && !e.isPopupTrigger())
        {
            return;
        }
        
        Point p = e.getPoint();

        if (SwingUtilities.isLeftMouseButton(e))
        {
            int x = p.x - indent - ruleWidth;
            int y = p.y - ruleWidth;
            
            // A left press inside the grid selects the clicked day over rows 0 to 23 and makes
            // that day the drag anchor.
            if (x > 0 && x < days * size && y > 0 && y < 24 * size)
            {
                selectAreaW = 1;
                selectAreaH = 24;                
                
                x = x / size + 1;
                y = 0;
                
                cursorX = x;
                cursorY = y;
                
                cursorStartX = x;
                cursorStartY = y;
                
                repaint();
            }
        }
        else
        {
            if (SwingUtilities.isRightMouseButton(e))
            {
                if (popup.isPopupTrigger(e))
                {
                    popup.show(e.getComponent(), p.x, p.y);
                }
            }
        }
    }

}
