package seltevo.billing.module.common.print;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * Печать компонента на нескольких страницах: компонент делится на страницы размера
 * печатной области формата, с учётом масштаба.
 */
public class JComponentVista
    implements Pageable, Printable
{
    private final JComponent component;
    private final PageFormat format;
    private double scaleX = 1.0;
    private double scaleY = 1.0;

    public JComponentVista( JComponent component, PageFormat format )
    {
        this.component = component;
        this.format = format;
    }

    /**
     * Масштаб, при котором ширина компонента равна ширине печатной области.
     */
    public void scaleToFitX()
    {
        double width = component.getSize().width > 0 ? component.getSize().width : component.getPreferredSize().width;
        if( width > 0 )
        {
            double scale = format.getImageableWidth() / width;
            scaleX = scale;
            scaleY = scale;
        }
    }

    private Dimension size()
    {
        Dimension size = component.getSize();
        return size.width > 0 && size.height > 0 ? size : component.getPreferredSize();
    }

    private int columns()
    {
        return Math.max( 1, (int)Math.ceil( size().width * scaleX / format.getImageableWidth() ) );
    }

    private int rows()
    {
        return Math.max( 1, (int)Math.ceil( size().height * scaleY / format.getImageableHeight() ) );
    }

    @Override
    public int getNumberOfPages()
    {
        return columns() * rows();
    }

    @Override
    public PageFormat getPageFormat( int pageIndex )
    {
        return format;
    }

    @Override
    public Printable getPrintable( int pageIndex )
    {
        if( pageIndex >= getNumberOfPages() )
        {
            throw new IndexOutOfBoundsException( "Нет страницы " + pageIndex );
        }
        return this;
    }

    @Override
    public int print( Graphics graphics, PageFormat pageFormat, int pageIndex )
        throws PrinterException
    {
        if( pageIndex >= getNumberOfPages() )
        {
            return NO_SUCH_PAGE;
        }
        if( component.getWidth() <= 0 || component.getHeight() <= 0 )
        {
            component.setSize( component.getPreferredSize() );
            component.doLayout();
        }

        int column = pageIndex % columns();
        int row = pageIndex / columns();

        Graphics2D g = (Graphics2D)graphics.create();
        try
        {
            g.translate( pageFormat.getImageableX(), pageFormat.getImageableY() );
            g.clipRect( 0, 0, (int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight() );
            g.translate( -column * pageFormat.getImageableWidth(), -row * pageFormat.getImageableHeight() );
            g.scale( scaleX, scaleY );

            RepaintManager manager = RepaintManager.currentManager( component );
            boolean buffered = manager.isDoubleBufferingEnabled();
            manager.setDoubleBufferingEnabled( false );
            try
            {
                component.printAll( g );
            }
            finally
            {
                manager.setDoubleBufferingEnabled( buffered );
            }
        }
        finally
        {
            g.dispose();
        }
        return PAGE_EXISTS;
    }
}
