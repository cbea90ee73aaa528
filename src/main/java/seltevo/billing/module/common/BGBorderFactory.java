package seltevo.billing.module.common;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Рамки, общие для окон клиента.
 */
public class BGBorderFactory
{
    private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder( 0, 0, 0, 0 );

    /**
     * @return пустая рамка без отступов
     */
    public static Border createEmptyBorder()
    {
        return EMPTY_BORDER;
    }
}
