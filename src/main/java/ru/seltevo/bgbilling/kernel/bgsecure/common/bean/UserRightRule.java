/*
 * Holds one access-rights rule: id and title from IdTitle, a module id, the right group it belongs
 * to, the rule expression, an active flag and a RightType. New rules start with module and group
 * 0, a null expression, active set to true and type SYSTEM. Module id, group id, expression and
 * active flag are exposed as XML attributes. The rule type is read through a plain getter.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

public class UserRightRule
    extends IdTitle
{
    /**
     * Идентификатор модуля.
     */
    private int moduleId = 0;
    /**
     * Идентификатор группы прав, к которой относится это правило.
     */
    private int rightGroupId = 0;
    /**
     * Выражение правила.
     */
    private String rule = null;
    /**
     * Правило активно или нет.
     */
    private boolean active = true;
    /**
     * Тип правила.
     */
    private RightType rightType = RightType.SYSTEM;

    @XmlAttribute
    public int getModuleId() {
        return moduleId;
    }

    @XmlAttribute
    public int getRightGroupId() {
        return rightGroupId;
    }

    @XmlAttribute
    public String getRule() {
        return rule;
    }

    @XmlAttribute
    public boolean isActive() {
        return active;
    }

    public RightType getRightType() {
        return rightType;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setRightGroupId(int rightGroupId) {
        this.rightGroupId = rightGroupId;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRightType(RightType rightType) {
        this.rightType = rightType;
    }

    /**
     * Each call returns a new builder that holds a rule preset with the defaults above.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private UserRightRule userRightRule = new UserRightRule();

        private Builder() {}

        /**
         * Writes the inherited id field directly rather than through a setter.
         */
        public Builder setId(int id)
        {
            userRightRule.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            userRightRule.title = title;
            return this;
        }

        public Builder setModuleId(int moduleId)
        {
            userRightRule.moduleId = moduleId;
            return this;
        }

        public Builder setRightGroupId(int rightGroupId)
        {
            userRightRule.rightGroupId = rightGroupId;
            return this;
        }

        public Builder setRule(String rule)
        {
            userRightRule.rule = rule;
            return this;
        }

        public Builder setActive(boolean active)
        {
            userRightRule.active = active;
            return this;
        }

        /**
         * Fields left unset keep their defaults; for example, a rule built without this step stays
         * SYSTEM and active.
         */
        public Builder setRightType(RightType rightType)
        {
            userRightRule.rightType = rightType;
            return this;
        }

        /**
         * Returns the rule and clears the reference in finally, so each builder yields one rule: a
         * second build returns null and any setter called afterwards throws NullPointerException.
         */
        public UserRightRule build() {
            try {
                return userRightRule;
            } finally {
                userRightRule = null;
            }
        }
    }
}
