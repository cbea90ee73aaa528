package ru.seltevo.common.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Элемент управления с подписью слева.
 */
public class BGLabeledControl
    extends JPanel
{
    private final JLabel label;

    /**
     * @param control элемент управления
     * @param title подпись
     */
    public BGLabeledControl( JComponent control, String title )
    {
        super( new GridBagLayout() );
        label = new JLabel( title );
        label.setLabelFor( control );
        add( label, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 5, 3, 5 ), 0, 0 ) );
        add( control, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 3, 5 ), 0, 0 ) );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        label.setEnabled( enabled );
        if( label.getLabelFor() != null )
        {
            label.getLabelFor().setEnabled( enabled );
        }
    }
}
