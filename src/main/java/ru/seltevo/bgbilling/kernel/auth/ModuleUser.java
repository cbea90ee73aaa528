/*
 * Carries the result of a login lookup: the contract id, the contract title, the login and the
 * stored password. It can be filled through its setters or through a single-use Builder that
 * writes the fields of one instance directly.
 */
package ru.seltevo.bgbilling.kernel.auth;

import ru.seltevo.common.model.ContractIdable;

public class ModuleUser implements ContractIdable
{
    /**
     * A new instance reports contract id -1 until one is set.
     */
    private int contractId = -1;
    private String contractTitle = null;
    private String login = null;
    private String password = null;

    @Override
    public int getContractId()
    {
        return this.contractId;
    }

    public String getLogin()
    {
        return this.login;
    }

    public String getPassword()
    {
        return this.password;
    }
    
    public String getContractTitle()
    {
        return this.contractTitle;
    }
    
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }
    
    public void setContractTitle(String contractTitle)
    {
        this.contractTitle = contractTitle;
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("contractId=").append(this.contractId);
        builder.append("; contractTitle=").append(this.contractTitle);
        builder.append("; login=").append(this.login);
        // The password is replaced by one asterisk per character: a string of that many NUL chars
        // is built and each one is replaced. For example "abc" prints as "***", and a null
        // password prints as empty.
        builder.append("; password=").append(new String(new char[(this.password != null ? this.password.length() : 0)]).replace("\0", "*"));
        return builder.toString();
    }
    
    public static Builder builder()
    {
        return new Builder();
    }
    
    public static class Builder
    {
        /**
         * Each builder owns one instance and hands that same object out once.
         */
        private ModuleUser moduleUser = new ModuleUser();

        private Builder()
        {
        }

        public Builder setPassword(String password)
        {
            this.moduleUser.password = password;
            return this;
        }

        public Builder setContractId(int contractId)
        {
            this.moduleUser.contractId = contractId;
            return this;
        }
        
        public Builder setLogin(String login)
        {
            this.moduleUser.login = login;
            return this;
        }

        public Builder setContractTitle(String contractTitle)
        {
            this.moduleUser.contractTitle = contractTitle;
            return this;
        }
        
        public ModuleUser build()
        {
            try
            {
                // The finally block clears the field after the return value is taken, so a second
                // build() returns null and any setter called afterwards throws
                // NullPointerException.
                return this.moduleUser;
            }
            finally
            {
                this.moduleUser = null;
            }
        }
    }
}
