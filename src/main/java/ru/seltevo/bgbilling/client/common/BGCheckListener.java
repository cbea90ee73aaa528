package ru.seltevo.bgbilling.client.common;

import javax.swing.JList;

import seltevo.billing.module.common.CheckListener;

/**
 * Переключение отметки элементов списка (см. {@link CheckListener}).
 */
public class BGCheckListener
    extends CheckListener
{
    public BGCheckListener( JList<?> list )
    {
        super( list );
    }
}
