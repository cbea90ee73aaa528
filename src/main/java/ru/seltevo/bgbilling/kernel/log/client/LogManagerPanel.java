/*
 * Swing panel that draws a grid of days by 24 hours. Each filter's per-day value is a bit mask
 * whose bit j marks hour j. A cell is painted with the bitwise OR of the colors of every enabled
 * filter whose bit is set. A red dot marks the hours set in the per-day quads mask. A press
 * anchors a selection, dragging stretches it into a rectangle, and getSelectArea and
 * getSelectedDays report it in day and hour units. Popup menu choices are passed on as property
 * change events named by the item's command.
 */
package ru.seltevo.bgbilling.kernel.log.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class LogManagerPanel
    extends JPanel
{
    /**
     * Top-left selected cell: the day column counts from 1 and the hour row from 0.
     */
    protected int cursorX = 1;
    protected int cursorY = 0;

    /**
     * Anchor cell set by the last left press inside the grid; drags measure the selection from it.
     */
    protected int cursorStartX = 1;
    protected int cursorStartY = 0;

    /**
     * Last cell a drag reached, kept so the selection is recalculated and repainted only when the
     * pointer enters another cell.
     */
    protected int pX = 1;
    protected int pY = 0;

    protected int selectAreaW = 1;
    protected int selectAreaH = 1;

    /**
     * Pixel edge of one cell.
     */
    protected int size = 20;

    /**
     * Left margin before the hour labels.
     */
    protected int indent = 5;

    /**
     * Room kept for the axis labels above and to the left of the grid.
     */
    protected int ruleWidth  = 20;
    
    // размер точки, обозначающей начало нового журнала
    protected int zeroPointSize = 4;

    private int graphWidth  = 0;
    private int graphHeight = 0;

    private Font ruleFont = new Font("", Font.PLAIN, 10);
    private Font dataFont = new Font("", Font.BOLD, 12);

    protected JPopupMenu popup = new JPopupMenu();
    
    // поддержка модификации отображения. Каждая позиция соответствует виду отображения.
    private boolean[] checkboxes = new boolean[]{true, true, true, true, true, true};

    /**
     * Per filter and per day hour masks; paint reads [f][day - 1] for days 1 to days, so each row
     * needs at least days entries.
     */
    private int[][] values;
    /**
     * Per-day hour masks for the new-log marker, read like values and drawn only while flag 5 of
     * checkboxes is on.
     */
    private int[] quads = new int[31];
    private int filtersCount = 0;
    /**
     * One RGB color per filter, indexed like values.
     */
    private int[] colors;
    
    // для месяца больше 31 не бывает
    protected int days = 31;

    public LogManagerPanel(int filtersCount, int[] colors)
    {
    	this.filtersCount = filtersCount;
    	this.colors = colors;
    	// Until setData is called, the grid paints from all-zero arrays sized for 31 days, so
    	// every cell is white.
    	values = new int[filtersCount][31];
        calculateSizes(days);
        // Enabling these events lets the process overrides receive mouse, drag and key events
        // without any registered listener.
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        // This one listener is attached to every item that addMenuItem creates.
        popupListener = new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                popupMenu_actionPerformed( (JMenuItem)e.getSource());
            }
        };
    }

    public void clearPopups()
    {
        popup.removeAll();
    }

    public void addPopupSeparator()
    {
        popup.addSeparator();
    }

    public void addMenuItem(String name, String command)
    {
        JMenuItem item = new JMenuItem(name);

        item.setActionCommand(command);
        item.addActionListener(popupListener);

        popup.add(item);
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
        
    	// Only drags inside the grid count; with indent 5, ruleWidth 20 and size 20, a point at
    	// (70, 65) becomes day 3, hour 2.
    	if (x > 0 && x < days * size && y > 0 && y < 24 * size)
        {
            boolean needRepaint = false;
            
            x = x / size + 1;
            y = y / size;
            
            // Each axis spans from the anchor to the pointer inclusively in either direction, and
            // the corner takes the smaller index: anchor day 5 dragged to day 3 gives cursorX 3
            // and width 3.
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
            
            if (pY != y)
            {
            	if (y - cursorStartY >= 0)
                {
                    selectAreaH = y - cursorStartY + 1;
                    cursorY = cursorStartY;   
                }
                else
                {
                    selectAreaH = cursorStartY - y + 1;
                    cursorY = y;
                }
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
        // Every mouse event repaints, but only a press or a popup trigger goes on to change the
        // selection or show the menu.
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
            
            // A left press inside the grid selects a single cell and makes it the new anchor.
            if (x > 0 && x < days * size && y > 0 && y < 24 * size)
            {
                selectAreaW = 1;
                selectAreaH = 1;                
                
                x = x / size + 1;
                y = y / size;
                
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

    protected void processKeyEvent(KeyEvent e)
    {
        super.processKeyEvent(e);
    }

    protected ActionListener popupListener = null;

    private void popupMenu_actionPerformed(JMenuItem item)
    {
        String command = item.getActionCommand();

        // The command is the property name and the item is the new value; the old value is an
        // empty string, not the item, so listeners for that command get an event on every choice.
        firePropertyChange(command, "", item);

        repaint();
    }

    public void setData(int[][] values, int[] quads, int days)
    {
    	// The arrays are kept, not copied; days sets how many columns are drawn and can be
    	// selected, and the preferred size is recalculated for it.
    	this.values = values;
    	this.quads = quads;
    	this.days = days;
    	
        calculateSizes(days);
        repaint();
    }

    protected void calculateSizes(int days)
    {
        // For 31 days with size 20 and ruleWidth 20, the graph is 640 by 500 and the preferred
        // size is 650 by 520.
        graphWidth = days * size + ruleWidth;
        graphHeight = 24 * size + ruleWidth;
        setPreferredSize(new Dimension(graphWidth + 2 * indent, graphHeight + 4 * indent));
    }

    public String getToolTipText(MouseEvent e)
    {
        return super.getToolTipText(e);
    }

    public Rectangle getSelectArea()
    {
        // Values are in cells: x is the first selected day counting from 1, y is the first hour,
        // and the width and height count days and hours.
        return new Rectangle(cursorX, cursorY, selectAreaW, selectAreaH);
    }

    public void paint(Graphics g)
    {
        // очистка фона
    	g.setColor(UIManager.getColor("Panel.background"));
        g.fillRect(0, 0, getSize().width, getSize().height);

        g.setColor(Color.white);

        int x, y, x1, y1;
        String text;

        // вывод данных
        int color;
        int filterMask;
        int offset;
        
        // Columns run over days 1 to days and rows over hours 0 to 23; the hour's bit is tested in
        // every enabled filter's mask for that day.
        for (int i = 1; i < days + 1; i++)
        {
            for (int j = 0; j < 24; j++)
            {
            	// проверяем все комбинации:
            	// нет ни одного 			белый
            	// только первый			первый цвет
            	// только второй и т.п.		второй и т.п.
            	// несколько 				смешиваем
            	filterMask = 1 << j;
            	color = 0;
            	for (int f = 0; f < filtersCount; f++)
            		color |= ((values[f][i - 1] & filterMask) > 0 && checkboxes[f] ? colors[f] : 0);
            	

            	// No matching filter leaves the cell white. A mix equal to white's RGB value is
            	// shown light gray so it differs from an empty cell. Otherwise the OR is used, so
            	// red 0xFF0000 with green 0x00FF00 paints yellow 0xFFFF00.
            	if (color == 0)
            		g.setColor(Color.WHITE);
            	else if (color == Color.WHITE.getRGB())
            		g.setColor(Color.LIGHT_GRAY);
            	else
            		g.setColor(new Color(color));
            	
            	g.fillRect(indent + ruleWidth + size * (i - 1), ruleWidth + size * j, size, size);
            	
            	// начало нового журнала
            	if ((quads[i - 1] & filterMask) > 0 && checkboxes[5])
            	{
            		// Centers the marker in its cell: with size 20 and zeroPointSize 4 the offset
            		// is 8, plus one pixel past the grid line.
            		offset = (size - zeroPointSize) / 2;
            		g.setColor(Color.RED);
            		
            		g.fillRect(indent + ruleWidth + size * (i - 1) + offset + 1, ruleWidth + size * j + offset + 1, zeroPointSize, zeroPointSize);
            	}
            }
        }

        g.setFont(ruleFont);

        FontMetrics fm = g.getFontMetrics();

        g.setColor(Color.black);
        // вывод оси абцисс и линий - по дням
        for (x = 0; x < days + 1; x++)
        {
            // One vertical line per day boundary, with each day number centered over its column
            // just above the grid.
            x1 = indent + ruleWidth + x * size;
            g.drawLine(x1, ruleWidth, x1, graphHeight);
            if (x > 0)
            {
                g.drawString("" + x,
                             x1 - size / 2 - fm.stringWidth("" + x) / 2,
                             ruleWidth - fm.getDescent());
            }
        }

        // вывод оси ординат и линий
        for (y = 0; y < 25; y++)
        {
            // линия
            y1 = ruleWidth + y * size;
            g.drawLine(indent + ruleWidth, y1, indent + graphWidth, y1);
            // надпись на оси ординат
            if (y < 24)
            {
                // Hour labels are zero-padded to two digits, so 7 becomes "07", and right-aligned
                // against the grid.
                text = y < 10 ? "0" + y : "" + y;
                g.drawString(text,
                             indent + ruleWidth - fm.getDescent() -
                             fm.stringWidth(text),
                             ruleWidth + y * size + size / 2 + fm.getAscent() / 2 - fm.getLeading());
            }
        }

        // рисуем квадратик выделения
        g.drawRect(indent + ruleWidth + size * (cursorX - 1) - 1,
                   ruleWidth + size * cursorY - 1,
                   selectAreaW * size + 2,
                   selectAreaH * size + 2);

        g.setFont(dataFont);
    }
    
    public void setViewMode(boolean[] checkboxes)
    {
    	// The array is kept by reference; paint reads index 5 for the marker and indices below
    	// filtersCount for the filters, so it needs at least six entries.
    	this.checkboxes = checkboxes;
    	repaint();
    }

    public List<Date> getSelectedDays(Calendar calendar)
	{
	    List<Date> list = new ArrayList<Date>();
	    Rectangle area = getSelectArea();
	    for ( int d = area.x; d < area.x + area.width; d++)
	    {
	        // Only the day of month is set on the caller's calendar, so the caller picks the month
	        // and time; a selection from day 3 with width 2 yields days 3 and 4 and leaves the
	        // calendar on day 4.
	        calendar.set(Calendar.DAY_OF_MONTH, d);
	        list.add(calendar.getTime());
	    }
	    return list;
	}
}
