package ru.seltevo.common.client;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Заголовок раздела панели (полужирная надпись).
 */
public class BGTitleLabel
    extends JLabel
{
    public BGTitleLabel( String text )
    {
        super( text );
        setFont( getFont().deriveFont( Font.BOLD ) );
        setBorder( BorderFactory.createEmptyBorder( 3, 0, 3, 0 ) );
    }
}
