/*
 * Holds one stored configuration of a module: the id and title from IdTitle, the module id, the id
 * and name of the user who last saved it, the edit time, the configuration text and an active
 * flag. ConfigDAO fills it through the Builder when it reads rows. The service layer then sets the
 * user name and converts the object with toConfigDataDto for listings. Every getter except
 * getConfig is marked as an XML attribute.
 */
package ru.seltevo.bgbilling.kernel.config.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

public class ConfigData
    extends IdTitle
{
    private int moduleId = 0;
    private int userId = 0;
    /**
     * Defaults to the moment the object is created, so a record built without an explicit time
     * still has one to store.
     */
    private Date lastEdited = new Date();
    private String userName = null;
    /**
     * Empty rather than null by default; ConfigDAO.list also blanks it when the text is not
     * wanted.
     */
    private String config = "";
    private boolean active = false;

    public String getConfig()
    {
        return config;
    }

    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    @XmlAttribute
    public String getUserName()
    {
        return userName;
    }

    @XmlAttribute
    public int getModuleId()
    {
        return moduleId;
    }

    @XmlAttribute
    public boolean isActive()
    {
        return active;
    }

    @XmlAttribute
    public Date getLastEdited()
    {
        return lastEdited;
    }

    public void setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setConfig(String config)
    {
        this.config = config;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setLastEdited(Date lastEdited)
    {
        this.lastEdited = lastEdited;
    }

    /**
     * Copies only the id, title, active flag, edit time and user name, so the configuration text,
     * module id and user id are left out of the result.
     */
    public ConfigDataDto toConfigDataDto()
    {
        return new ConfigDataDto(id, title)
                .setActive(active)
                .setLastEdited(lastEdited)
                .setUserName(userName);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Writes straight into the fields of one fresh instance, including the id and title inherited
     * from IdTitle.
     */
    public static class Builder
    {
        private ConfigData data;

        private Builder()
        {
            data = new ConfigData();
        }

        public Builder setId(int id)
        {
            data.id = id;
            return this;
        }

        public Builder setTitle(String title)
        {
            data.title = title;
            return this;
        }

        public Builder setModuleId(int moduleId)
        {
            data.moduleId = moduleId;
            return this;
        }

        public Builder setActive(boolean active)
        {
            data.active = active;
            return this;
        }

        public Builder setConfig(String config)
        {
            data.config = config;
            return this;
        }

        public Builder setUserId(int userId)
        {
            data.userId = userId;
            return this;
        }

        public Builder setUserName(String userName)
        {
            data.userName = userName;
            return this;
        }

        public Builder setLastEdited(Date lastEdited)
        {
            data.lastEdited = lastEdited;
            return this;
        }

        /**
         * The finally block drops the reference after the return value is taken, so each builder
         * yields its instance once. A second build returns null, and any later setter throws
         * NullPointerException.
         */
        public ConfigData build()
        {
            try
            {
                return data;
            }
            finally
            {
                data = null;
            }
        }

    }

}
