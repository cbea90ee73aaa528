/*
 * Holds one logged request: the user (id and name), the remote address, the contract, module and
 * action it touched, the raw query string and a date. Getters marked with XmlAttribute are bound
 * by JAXB as XML attributes. getQueryString has no such annotation. An entry can be filled either
 * through its plain setters or through the nested Builder, which writes straight into one instance
 * and hands it out once. The Builder has no date setter, so the date can only be set afterwards
 * through setDate.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.ContractIdable;

public class BGSQueryLogEntry
    implements ContractIdable
{
    private int userId;
    private String remoteAddr;
    private int contractId;
    private String actionTitle;
    private String queryString;
    private String moduleId;
    private String actionId;
    private String contractTitle;
    private String userName;
    private String moduleName;
    /**
     * Only setDate writes this field, so an entry made through the Builder keeps a null date until
     * setDate is called on it.
     */
    private Date date;

    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }
    public void setUserId(int userId)
    {
        this.userId = userId;
    }
    
    @XmlAttribute
    public String getRemoteAddr()
    {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr)
    {
        this.remoteAddr = remoteAddr;
    }

    /**
     * Implements the ContractIdable accessor, so an entry can be passed wherever that interface is
     * expected.
     */
    @Override
    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }
    
    @XmlAttribute
    public String getActionTitle()
    {
        return actionTitle;
    }
    
    public void setActionTitle(String actionTitle)
    {
        this.actionTitle = actionTitle;
    }

    /**
     * Unlike the other getters here, this one carries no XmlAttribute annotation.
     */
    public String getQueryString()
    {
        return queryString;
    }
    
    public void setQueryString(String queryString)
    {
        this.queryString = queryString;
    }
    
    @XmlAttribute
    public String getModuleId()
    {
        return moduleId;
    }
    
    public void setModuleId(String moduleId)
    {
        this.moduleId = moduleId;
    }
    
    @XmlAttribute
    public String getActionId()
    {
        return actionId;
    }
    
    public void setActionId(String actionId)
    {
        this.actionId = actionId;
    }
    
    @XmlAttribute
    public String getContractTitle()
    {
        return contractTitle;
    }
    
    public void setContractTitle(String contractTitle)
    {
        this.contractTitle = contractTitle;
    }
    
    @XmlAttribute
    public String getUserName()
    {
        return userName;
    }
    
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    
    @XmlAttribute
    public String getModuleName()
    {
        return moduleName;
    }
    
    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }
    
    public void setDate(Date date)
    {
        this.date = date;
    }
    
    @XmlAttribute
    public Date getDate()
    {
        return date;
    }
    
    /**
     * Each call starts a new Builder around a new, empty entry. Because the Builder constructor is
     * private, this is the only way to obtain one.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The setters assign the private fields of the entry under construction directly and return
     * the same Builder, so calls can be chained before build.
     */
    public static class Builder
    {
        /**
         * The single instance being filled. build clears this reference, so one Builder yields at
         * most one entry.
         */
        private BGSQueryLogEntry entry = new BGSQueryLogEntry();

        private Builder()
        {
        }

        public Builder setUserId(int userId)
        {
            entry.userId = userId;
            return this;
        }

        public Builder setRemoteAddr(String remoteAddr)
        {
            entry.remoteAddr = remoteAddr;
            return this;
        }

        public Builder setContractId(int contractId)
        {
            entry.contractId = contractId;
            return this;
        }

        public Builder setActionTitle(String actionTitle)
        {
            entry.actionTitle = actionTitle;
            return this;
        }

        public Builder setActionId(String actionId)
        {
            entry.actionId = actionId;
            return this;
        }

        public Builder setQueryString(String queryString)
        {
            entry.queryString = queryString;
            return this;
        }

        public Builder setModuleId(String moduleId)
        {
            entry.moduleId = moduleId;
            return this;
        }

        public Builder setContractTitle(String contractTitle)
        {
            entry.contractTitle = contractTitle;
            return this;
        }

        public Builder setUserName(String userName)
        {
            entry.userName = userName;
            return this;
        }

        public Builder setModuleName(String moduleName)
        {
            entry.moduleName = moduleName;
            return this;
        }

        /**
         * Hands over the filled entry and then drops the reference in the finally block, so the
         * caller becomes its only owner. A second call to build returns null, and any setter
         * called after build throws NullPointerException because entry is null.
         */
        public BGSQueryLogEntry build()
        {
            try
            {
                return entry;
            }
            finally
            {
                entry = null;
            }
        }
    }
}
