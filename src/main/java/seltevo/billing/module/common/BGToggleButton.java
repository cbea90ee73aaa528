package seltevo.billing.module.common;

import javax.swing.Icon;
import javax.swing.JToggleButton;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Кнопка-переключатель.
 */
public class BGToggleButton
    extends JToggleButton
{
    public BGToggleButton()
    {
        super();
    }

    public BGToggleButton( String text )
    {
        super( text );
    }

    public BGToggleButton( Icon icon )
    {
        super( icon );
    }

    public BGToggleButton( String text, boolean selected )
    {
        super( text, selected );
    }

    public BGToggleButton( String text, Icon icon, boolean selected )
    {
        super( text, icon, selected );
    }

    /**
     * @param text подпись
     * @param iconName имя иконки из /img
     * @param toolTip подсказка
     */
    public BGToggleButton( String text, String iconName, String toolTip )
    {
        super( text, iconName != null ? ClientUtils.getIcon( iconName ) : null );
        setToolTipText( toolTip );
    }
}
