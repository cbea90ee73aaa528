package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * Прокручиваемая панель с заданным минимальным и предпочтительным размером.
 */
public class BGScrollPane
    extends JScrollPane
{
    public BGScrollPane( Component view )
    {
        super( view );
    }

    public BGScrollPane( Component view, int width, int height )
    {
        super( view );
        Dimension size = new Dimension( width, height );
        setMinimumSize( size );
        setPreferredSize( size );
    }
}
