/*
 * Carries a named number entry of a contract pattern: an inherited id and title plus an index, a
 * count and an optional comment, the last three exposed as XML attributes. Instances come from the
 * no-argument constructor with setters, from the four-value constructor, or from the single-use
 * Builder, which fills one instance and gives it up on build.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

public class ContractPatternNamedNumber extends IdTitle {

    private int index;

    private int countNumber;

    private String comment = null;

    public ContractPatternNamedNumber() {
    }

    /**
     * Sets title through the field inherited from IdTitle; id is left as IdTitle initialises it
     * and has to be set separately.
     */
    public ContractPatternNamedNumber(String title, String comment, int index, int countNumber) {
        this.title = title;
        this.comment = comment;
        this.index = index;
        this.countNumber = countNumber;
    }

    @XmlAttribute
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @XmlAttribute
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @XmlAttribute
    public int getCountNumber() {
        return countNumber;
    }

    public void setCountNumber(int countNumber) {
        this.countNumber = countNumber;
    }


    public static Builder builder(){
        return new Builder();
    }

    public static class Builder {
        private ContractPatternNamedNumber number = null;

        private Builder() {
            this.number = new ContractPatternNamedNumber();
        }

        public Builder setId(int value) {
            this.number.id = value;
            return this;
        }

        public Builder setTitle(String title) {
            this.number.title = title;
            return this;
        }

        public Builder setIndex(int index) {
            this.number.index = index;
            return this;
        }

        public Builder setCountNumber(int countNumber) {
            this.number.countNumber = countNumber;
            return this;
        }

        public Builder setComment(String comment) {
            this.number.comment = comment;
            return this;
        }

        /**
         * The finally block clears the field only after the return value is taken, so the caller
         * gets the instance while the builder lets go of it; a second build returns null and later
         * setters throw NullPointerException.
         */
        public ContractPatternNamedNumber build() {
            try {
                return this.number;
            } finally {
                this.number = null;
            }
        }
    }
}
