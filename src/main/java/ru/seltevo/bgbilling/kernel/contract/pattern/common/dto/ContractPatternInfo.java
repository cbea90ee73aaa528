/*
 * Transfer object for a contract pattern. To IdTitle's id and title it adds a title pattern
 * string, a pattern mode string and a list of master step strings. It can be filled through
 * setters or through the one-shot Builder returned by builder().
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

public class ContractPatternInfo extends IdTitle {
    private String titlePattern;
    private String patternMode;
    private List<String> masterStep;

    public String getTitlePattern() {
        return titlePattern;
    }

    public void setTitlePattern(String titlePattern) {
        this.titlePattern = titlePattern;
    }

    public String getPatternMode() {
        return patternMode;
    }

    public void setPatternMode(String patternMode) {
        this.patternMode = patternMode;
    }

    public List<String> getMasterStep() {
        return masterStep;
    }

    /**
     * The list is stored as passed, not copied, so later changes the caller makes to it show
     * through the getter.
     */
    public void setMasterStep(List<String> masterStep) {
        this.masterStep = masterStep;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ContractPatternInfo info = new ContractPatternInfo();

        private Builder() {}

        public Builder setId(int value) {
            // Writes the inherited fields directly instead of going through setters.
            info.id = value;
            return this;
        }
        public Builder setTitle(String title) {
            info.title = title;
            return this;
        }
        public Builder setTitlePattern(String titlePattern) {
            info.titlePattern = titlePattern;
            return this;
        }
        public Builder setPatternMode(String patternMode) {
            info.patternMode = patternMode;
            return this;
        }
        public Builder setMasterStep(List<String> masterStep) {
            info.masterStep = masterStep;
            return this;
        }
        /**
         * The finally block clears info after the return value has been taken, so one Builder
         * yields one object. A second build() returns null, and any setter called after build
         * throws a NullPointerException.
         */
        public ContractPatternInfo build() {
            try {
                return info;
            } finally {
                info = null;
            }
        }
    }
}
