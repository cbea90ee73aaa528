/*
 * A light view of a module configuration for listings, carrying the id and title from IdTitle plus
 * the edit time, editor name and active flag, all three exposed as XML attributes.
 * ConfigData.toConfigDataDto creates it through the two-argument constructor and the chaining
 * setters; a separate Builder offers the same fields.
 */
package ru.seltevo.bgbilling.kernel.config.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

public class ConfigDataDto
        extends IdTitle
{

    /**
     * Null by default, unlike ConfigData, which starts with its creation time.
     */
    private Date lastEdited = null;
    private String userName = null;
    private boolean active = false;

    public ConfigDataDto()
    {
    }

    public ConfigDataDto( int id, String title )
    {
        this.id = id;
        this.title = title;
    }

    @XmlAttribute
    public Date getLastEdited()
    {
        return lastEdited;
    }

    @XmlAttribute
    public String getUserName()
    {
        return userName;
    }

    @XmlAttribute
    public boolean isActive()
    {
        return active;
    }

    /**
     * The setters return this so toConfigDataDto can chain them after the constructor.
     */
    public ConfigDataDto setLastEdited( Date lastEdited )
    {
        this.lastEdited = lastEdited;
        return this;
    }

    public ConfigDataDto setUserName( String userName )
    {
        this.userName = userName;
        return this;
    }

    public ConfigDataDto setActive( boolean active )
    {
        this.active = active;
        return this;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private ConfigDataDto dto;

        private Builder()
        {
            dto = new ConfigDataDto();
        }

        public Builder setId( int id )
        {
            dto.id = id;
            return this;
        }

        public Builder setTitle( String title )
        {
            dto.title = title;
            return this;
        }

        public Builder setLastEdited( Date lastEdited )
        {
            dto.lastEdited = lastEdited;
            return this;
        }

        public Builder setUserName( String userName )
        {
            dto.userName = userName;
            return this;
        }

        public Builder setActive( boolean active )
        {
            dto.active = active;
            return this;
        }

        /**
         * As in ConfigData.Builder, the reference is cleared after returning, so a second build
         * gives null and later setters throw NullPointerException.
         */
        public ConfigDataDto build()
        {
            try
            {
                return dto;
            }
            finally
            {
                dto = null;
            }
        }
    }

}
