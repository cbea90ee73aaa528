/*
 * Describes one registered contract search: the inherited id and title, an enabled flag, the
 * owning module's id and title, and the class name under which the search instance is looked up.
 * Instances come from the one-shot Builder, which is used both when reading the settings table and
 * when wrapping loaded classes, or from the plain setters.
 */
package ru.seltevo.bgbilling.kernel.contract.search.common;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.ListItem;

public class SearchImplementation extends IdTitle implements ListItem {

    private boolean enable;
    private int moduleId;
    private String moduleTitle;
    /**
     * Fully qualified class name. ContractSearchableClassesCache uses it as the key of its
     * instance map.
     */
    private String pathToImplClass;

    public int getModuleId() {
        return moduleId;
    }

    public String getModuleTitle() {
        return moduleTitle;
    }

    public String getPathToImplClass() {
        return pathToImplClass;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setModuleTitle(String moduleTitle) {
        this.moduleTitle = moduleTitle;
    }

    public void setPathToImplClass(String pathToImplClass) {
        this.pathToImplClass = pathToImplClass;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates its one instance up front and sets fields on it directly, including the inherited id
     * and title fields.
     */
    public static class Builder {
        private SearchImplementation implementation;

        private Builder() {
            implementation = new SearchImplementation();
        }

        public Builder setId(int id) {
            implementation.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            implementation.title = title;
            return this;
        }

        public Builder setEnable(boolean enable) {
            implementation.enable = enable;
            return this;
        }

        public Builder setModuleId(int moduleId) {
            implementation.moduleId = moduleId;
            return this;
        }

        public Builder setModuleTitle(String moduleTitle) {
            implementation.moduleTitle = moduleTitle;
            return this;
        }

        public Builder setPathToImplClass(String pathToImplClass) {
            implementation.pathToImplClass = pathToImplClass;
            return this;
        }

        /**
         * Returns the built object and then clears the reference, so each builder yields exactly
         * one instance. Calling a setter after build() would throw NullPointerException.
         */
        public SearchImplementation build() {
            try {
                return implementation;
            } finally {
                implementation = null;
            }
        }

    }
}
