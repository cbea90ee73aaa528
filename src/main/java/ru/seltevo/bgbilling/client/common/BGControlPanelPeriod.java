package ru.seltevo.bgbilling.client.common;

/**
 * Панель выбора периода в рамке с заголовком (по умолчанию " Период ").
 */
public class BGControlPanelPeriod
    extends BGControlPanelPeriodNoB
{
    public BGControlPanelPeriod()
    {
        super( true );
        setBorder( new BGTitleBorder( " Период " ) );
    }

    public void setTitleBorderName( String title )
    {
        setBorder( new BGTitleBorder( title ) );
        repaint();
    }
}
