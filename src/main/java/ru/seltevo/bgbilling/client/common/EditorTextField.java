package ru.seltevo.bgbilling.client.common;

import javax.swing.JTextField;

/**
 * Текстовое поле редактора, которое при раскладке по строкам (ClientUtils.addComponentToPanel)
 * может растягиваться по ширине.
 */
public class EditorTextField
    extends JTextField
{
    private final boolean toHorizontal;

    /**
     * @param columns ширина в символах
     * @param toHorizontal растягивать поле по ширине
     */
    public EditorTextField( int columns, boolean toHorizontal )
    {
        super( columns );
        this.toHorizontal = toHorizontal;
    }

    /**
     * @return растягивать поле по ширине
     */
    public boolean toHorizontal()
    {
        return toHorizontal;
    }
}
