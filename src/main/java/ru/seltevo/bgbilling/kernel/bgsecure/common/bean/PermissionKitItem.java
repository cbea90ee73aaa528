/*
 * Holds a permission kit: id and title from IdTitle, a description, and counts of actions, action
 * groups and roles, all exposed as XML attributes. The counts start at 0 and the description at
 * null. A single-use Builder fills the fields directly.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

public class PermissionKitItem extends IdTitle {
    private String description = null;
    private int actionCount = 0;
    private int actionGroupCount = 0;
    private int roleCount = 0;

    @XmlAttribute
    public int getActionCount() {
        return actionCount;
    }

    @XmlAttribute
    public int getActionGroupCount() {
        return actionGroupCount;
    }

    @XmlAttribute
    public int getRoleCount() {
        return roleCount;
    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
    }

    public void setActionGroupCount(int actionGroupCount) {
        this.actionGroupCount = actionGroupCount;
    }

    public void setRoleCount(int roleCount) {
        this.roleCount = roleCount;
    }

    @XmlAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The builder starts with a new instance, and build hands it out exactly once.
         */
        private PermissionKitItem item = new PermissionKitItem();

        private Builder() {}

        public Builder setId(int id) {
            item.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            item.title = title;
            return this;
        }

        public Builder setActionCount(int actionCount) {
            item.actionCount = actionCount;
            return this;
        }

        public Builder setActionGroupCount(int actionGroupCount) {
            item.actionGroupCount = actionGroupCount;
            return this;
        }

        /**
         * The builder has no role-count step, so a built item keeps roleCount 0 until setRoleCount
         * is called on it.
         */
        public Builder setDescription(String description) {
            item.description = description;
            return this;
        }

        /**
         * Clears the held item in finally, so a second build returns null and any setter called
         * afterwards throws NullPointerException.
         */
        public PermissionKitItem build() {
            try {
                return item;
            } finally {
                item = null;
            }
        }
    }
}
