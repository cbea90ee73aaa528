/*
 * Holds one dashboard entry, a page or a folder, with its inherited id and title, navigation data
 * and a list of sub-items that makes the entries a tree. Getters marked XmlAttribute are bound by
 * JAXB as XML attributes. The nested Builder fills a single fresh instance through direct field
 * access and hands it over once.
 */
package ru.seltevo.bgbilling.kernel.contract.dashboard.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Интерфейс(kernel.contract.dashboard): Info по item el dashboard.jsp 
 */
public class DashboardItem
    extends IdTitle
{
    private String key;
    /**
     * Zero until setModuleId is called.
     */
    private int moduleId = 0;
    private String module;
    private String action;
    private String icon;
    private String description;
    private String url;
    private String assistantMasterId;
    /**
     * Defaults to PAGE; the dashboard action descends only into items set to FOLDER.
     */
    private DashboardItemType itemType = DashboardItemType.PAGE;
    /**
     * Starts as an empty list, but setSubItems can replace it with any list, including null.
     */
    private List<DashboardItem> subItems = new ArrayList<DashboardItem>();

    public DashboardItem()
    {
    }

    @XmlAttribute
    public String getKey()
    {
        return key;
    }

    /**
     * Unlike the other setters, this one returns the item so calls can be chained.
     */
    public DashboardItem setKey(String key)
    {
        this.key = key;
        return this;
    }

    @XmlAttribute
    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
    }

    @XmlAttribute
    public String getModule()
    {
        return module;
    }

    public void setModule(String module)
    {
        this.module = module;
    }

    @XmlAttribute
    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    @XmlAttribute
    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    @XmlAttribute
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getUrl()
    {
        return url;
    }

    public String getAssistantMasterId()
    {
        return assistantMasterId;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setAssistantMasterId(String assistantMasterId)
    {
        this.assistantMasterId = assistantMasterId;
    }

    @XmlAttribute
    public DashboardItemType getItemType()
    {
        return itemType;
    }

    public void setItemType(DashboardItemType itemType)
    {
        this.itemType = itemType;
    }

    public List<DashboardItem> getSubItems()
    {
        return subItems;
    }

    public void setSubItems(List<DashboardItem> subItems)
    {
        this.subItems = subItems;
    }

    public static DashboardItem.Builder builder()
    {
        return  new DashboardItem.Builder();
    }

    public static class Builder
    {
        /**
         * The one instance under construction; build hands it over and clears this field.
         */
        private DashboardItem dashboardItem = new DashboardItem();

        private Builder()
        {

        }

        public DashboardItem.Builder setTitle(String title)
        {
            // Writes the title field inherited from IdTitle directly rather than through a setter.
            dashboardItem.title = title;
            return this;
        }

        public DashboardItem.Builder setKey(String key)
        {
            dashboardItem.key = key;
            return this;
        }

        public DashboardItem.Builder setAction(String action)
        {
            dashboardItem.action = action;
            return this;
        }

        public DashboardItem.Builder setIcon(String icon)
        {
            dashboardItem.icon = icon;
            return this;
        }

        public DashboardItem.Builder setDescription(String description)
        {
            dashboardItem.description = description;
            return this;
        }

        /**
         * The finally block clears the field after the return value is taken, so a builder is
         * single-use. A second build returns null, and any setter called after build throws
         * NullPointerException.
         */
        public DashboardItem build()
        {
            try
            {
                return dashboardItem;
            }
            finally
            {
                dashboardItem = null;
            }
        }

    }
}
