/*
 * Carries one service operation with its expression, tied to a component, plus the id and title
 * inherited from IdTitle. The component id, service id, service name and operation are exposed as
 * XML attributes. Values can be set through plain setters or through a fluent Builder that writes
 * the fields directly.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

public class ActionExpressionData extends IdTitle
{
    private String componentId;
    private int serviceId;
    private String serviceName;
    private String serviceOperation;

    private String serviceExpression;

    @XmlAttribute
    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    @XmlAttribute
    public int getServiceId() {
        return serviceId;
    }

    @XmlAttribute
    public String getServiceName() {
        return serviceName;
    }

    @XmlAttribute
    public String getServiceOperation() {
        return serviceOperation;
    }

    public String getServiceExpression() {
        return serviceExpression;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceOperation(String serviceOperation) {
        this.serviceOperation = serviceOperation;
    }

    public void setServiceExpression(String serviceExpression) {
        this.serviceExpression = serviceExpression;
    }

    /**
     * Each call returns a new builder that already holds an empty instance.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * The instance being filled in; build clears it.
         */
        private ActionExpressionData data = null;

        private Builder()
        {
            data = new ActionExpressionData();
        }

        /**
         * Writes the inherited id field directly rather than going through a setter.
         */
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

        public Builder setComponentId(String componentId)
        {
            data.componentId = componentId;
            return this;
        }

        public Builder setServiceId(int serviceId)
        {
            data.serviceId = serviceId;
            return this;
        }

        public Builder setServiceName(String serviceName)
        {
            data.serviceName = serviceName;
            return this;
        }

        public Builder setServiceOperation(String serviceOperation)
        {
            data.serviceOperation = serviceOperation;
            return this;
        }

        public Builder setServiceExpression(String serviceExpression)
        {
            data.serviceExpression = serviceExpression;
            return this;
        }

        /**
         * Returns the built instance and clears the reference in finally, so each builder yields
         * one object: a second build returns null, and any setter called after build throws
         * NullPointerException.
         */
        public ActionExpressionData build() {
            try {
                return data;
            } finally {
                data = null;
            }
        }
    }
}
