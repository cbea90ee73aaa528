package seltevo.billing.module.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Компонент, рассылающий события своим слушателям.
 */
public interface ActionPerformer
{
    public void addActionListener( ActionListener listener );

    public void fireActionPerformed( ActionEvent e );
}
