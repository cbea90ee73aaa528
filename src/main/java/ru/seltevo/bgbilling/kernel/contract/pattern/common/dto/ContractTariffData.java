/*
 * Transfer object for a tariff tied to a contract: IdTitle's id and title plus a selected flag, a
 * tariff group id, a Period and a position. The JAXB annotations on the getters write selected,
 * tariffGroupId and pos as XML attributes and the period as a child element. Instances come from
 * the no-arg constructor with setters, or from the one-shot Builder.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class ContractTariffData
        extends IdTitle {
    private boolean selected;

    /**
     * Starts at 0, as pos does, so an object built without setting them reports group 0 and
     * position 0.
     */
    private int tariffGroupId = 0;

    /**
     * Stays null unless set, and JAXB then writes no period element.
     */
    private Period period;

    private int pos = 0;

    @XmlAttribute
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @XmlAttribute
    public int getTariffGroupId() {
        return tariffGroupId;
    }

    @XmlElement
    public Period getPeriod() {
        return period;
    }

    @XmlAttribute
    public int getPos() {
        return pos;
    }

    public void setTariffGroupId(int tariffGroupId) {
        this.tariffGroupId = tariffGroupId;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ContractTariffData data = new ContractTariffData();

        private Builder() {}

        public Builder setId(int id_) {
            data.id = id_;
            return this;
        }
        public Builder setTitle(String title_) {
            data.title = title_;
            return this;
        }
        public Builder setSelected(boolean value) {
            data.selected = value;
            return this;
        }
        public Builder setTariffGroupId(int tariffGroupId) {
            data.tariffGroupId = tariffGroupId;
            return this;
        }
        public Builder setPeriod(Period period) {
            data.period = period;
            return this;
        }
        public Builder setPos(int pos) {
            data.pos = pos;
            return this;
        }


        /**
         * As in the other builders, data is cleared after it is returned. A second build() gives
         * null, and a setter called afterwards throws a NullPointerException.
         */
        public ContractTariffData build() {
            try {
                return data;
            } finally {
                data = null;
            }
        }
    }
}
