package ru.seltevo.bgbilling.client.common;

/**
 * Вкладка главного окна клиента.
 */
public interface AbstractTabPanel
{
    public void setTabId( String tabId );

    public String getTabId();

    public void setTabTitle( String tabTitle );

    public String getTabTitle();

    /**
     * Вызывается перед закрытием вкладки.
     * @return false - закрытие отменяется
     */
    public boolean onClosing();
}
