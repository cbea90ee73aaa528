package ru.seltevo.bgbilling.client.common;

import java.awt.LayoutManager;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

/**
 * Вкладка конфигурации модуля, которая сама решает, можно ли закрыть окно конфигурации
 * (например, при несохранённых изменениях).
 */
public abstract class AbstractActionTabbedConfig
    extends ServiceConfigTabbedPanel
{
    public AbstractActionTabbedConfig()
    {
        super();
    }

    public AbstractActionTabbedConfig( LayoutManager layout )
    {
        super( layout );
    }

    /**
     * @return true - окно конфигурации можно закрыть
     */
    public abstract boolean onClosing();
}
