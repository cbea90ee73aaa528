package seltevo.billing.module.common;

import org.w3c.dom.Element;

/**
 * Компонент панели инструментов клиента, добавляемый плагином; получает описание из plugin.xml.
 */
public interface ToolBarControlInterface
{
    public void setToolData( Element element );
}
