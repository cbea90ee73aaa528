package ru.seltevo.bgbilling.kernel.util.ipcalc.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Пункт меню "IP-калькулятор": показывает окно калькулятора.
 */
public class ActionIPCalculator
    implements ActionListener
{
    @Override
    public void actionPerformed( ActionEvent e )
    {
        IPCalculator.newInstance().setVisible( true );
    }
}
