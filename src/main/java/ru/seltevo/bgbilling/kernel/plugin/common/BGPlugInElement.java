package ru.seltevo.bgbilling.kernel.plugin.common;

import org.w3c.dom.Element;

/**
 * Элемент точки расширения плагина (тег extension из plugin.xml) вместе с плагином-владельцем.
 */
public class BGPlugInElement
{
    private Element element = null;
    private BGPluginBase plugin = null;

    public Element getElement()
    {
        return element;
    }

    public void setElement(Element element)
    {
        this.element = element;
    }

    public BGPluginBase getPlugin()
    {
        return plugin;
    }

    public void setPlugin(BGPluginBase plugin)
    {
        this.plugin = plugin;
    }
}
