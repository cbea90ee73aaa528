/*
 * Pairs a module's id, title and name with the installed-module description it refers to. clone
 * delegates to copy, which builds a new instance with the same values.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

public class BGModule extends IdTitle {
    private String name;

    private BGInstalledModule installedModule;

    public BGModule setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public BGInstalledModule getInstalledModule() {
        return installedModule;
    }

    public BGModule setInstalledModule(BGInstalledModule baseModule) {
        this.installedModule = baseModule;
        return this;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Shallow: both copies share one installedModule, so changes made through either are seen by
     * the other.
     */
    public BGModule copy() {
        BGModule bgModule = new BGModule().setName(name).setInstalledModule(installedModule);
        bgModule.setId(this.id);
        bgModule.setTitle(this.title);
        return bgModule;
    }
}
