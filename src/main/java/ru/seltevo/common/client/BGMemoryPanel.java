package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Индикатор использования памяти клиентом. Обновляется раз в секунду после {@link #start()},
 * двойной щелчок запускает сборку мусора.
 */
public class BGMemoryPanel
    extends JPanel
{
    private static final long MB = 1024 * 1024;

    private final Timer timer;
    private long used;
    private long total;
    private long max;

    public BGMemoryPanel()
    {
        setOpaque( false );
        setPreferredSize( new Dimension( 200, 24 ) );
        timer = new Timer( 1000, e -> update() );
        timer.setRepeats( true );
        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if( e.getClickCount() == 2 )
                {
                    System.gc();
                    update();
                }
            }
        } );
        update();
    }

    /**
     * Запускает периодическое обновление индикатора.
     */
    public void start()
    {
        timer.start();
    }

    public void stop()
    {
        timer.stop();
    }

    @Override
    public void removeNotify()
    {
        timer.stop();
        super.removeNotify();
    }

    private void update()
    {
        Runtime runtime = Runtime.getRuntime();
        total = runtime.totalMemory();
        used = total - runtime.freeMemory();
        max = runtime.maxMemory();
        setToolTipText( "Используется " + used / MB + " МБ из " + total / MB + " МБ (максимум " + max / MB + " МБ). Двойной щелчок - очистка памяти." );
        repaint();
    }

    @Override
    protected void paintComponent( Graphics g )
    {
        super.paintComponent( g );
        int w = getWidth() - 1;
        int h = getHeight() - 5;
        int y = 2;
        long limit = max > 0 && max != Long.MAX_VALUE ? max : total;

        g.setColor( Color.WHITE );
        g.fillRect( 0, y, w, h );

        if( limit > 0 )
        {
            g.setColor( new Color( 200, 220, 240 ) );
            g.fillRect( 0, y, (int)(w * total / limit), h );
            g.setColor( new Color( 120, 160, 210 ) );
            g.fillRect( 0, y, (int)(w * used / limit), h );
        }

        Color border = UIManager.getColor( "controlShadow" );
        g.setColor( border != null ? border : Color.GRAY );
        g.drawRect( 0, y, w, h );

        String text = used / MB + "M из " + (limit / MB) + "M";
        FontMetrics fm = g.getFontMetrics();
        g.setColor( Color.BLACK );
        g.drawString( text, (w - fm.stringWidth( text )) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2 );
    }
}
