/*
 * Menu item bean that JAXB marshals with every property as an XML attribute, since each getter
 * carries XmlAttribute. Setters return this, so an item can be built in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

public class MenuItem
{
    private int id = 0;
    /**
     * Defaults are id 0, moduleId -1 and null strings. JAXB writes no attribute for a null value,
     * so unset string properties are left out of the XML.
     */
    private int moduleId = -1;
    private String module = null;
    private String action = null;
    private String title = null;
    private String defaultMenu = null;
    private String icon = null;
    private String cssClass = null;
    private String description = null;

    public MenuItem()
    {
    }

    @XmlAttribute
    public int getId()
    {
        return id;
    }

    public MenuItem setId( int id )
    {
        this.id = id;
        return this;
    }

    @XmlAttribute
    public int getModuleId()
    {
        return moduleId;
    }

    public MenuItem setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    @XmlAttribute
    public String getModule()
    {
        return module;
    }

    public MenuItem setModule( String module )
    {
        this.module = module;
        return this;
    }

    @XmlAttribute
    public String getAction()
    {
        return action;
    }

    public MenuItem setAction( String action )
    {
        this.action = action;
        return this;
    }

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public MenuItem setTitle( String title )
    {
        this.title = title;
        return this;
    }

    @XmlAttribute
    public String getDefaultMenu()
    {
        return defaultMenu;
    }

    public MenuItem setDefaultMenu( String defaultMenu )
    {
        this.defaultMenu = defaultMenu;
        return this;
    }

    @XmlAttribute
    public String getIcon()
    {
        return icon;
    }

    public MenuItem setIcon( String icon )
    {
        this.icon = icon;
        return this;
    }

    @XmlAttribute
    public String getCssClass()
    {
        return cssClass;
    }

    public MenuItem setCssClass( String cssClass )
    {
        this.cssClass = cssClass;
        return this;
    }

    @XmlAttribute
    public String getDescription()
    {
        return description;
    }

    public MenuItem setDescription( String description )
    {
        this.description = description;
        return this;
    }

    @Override
    public String toString()
    {
        // Only module, moduleId, action and title appear in the output. For example, a fresh item
        // prints as MenuItem( module=null; moduleId=-1; action=null; title=null ) after the class
        // name.
        return getClass().getName() + "( module=" + module + "; moduleId=" + moduleId + "; action=" + action + "; title="
                + title + " )";
    }

}
