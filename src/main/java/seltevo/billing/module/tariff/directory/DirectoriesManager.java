/*
 * Wraps each directory from the module tariff config in a LazyDirectory and indexes it by name in
 * a Hashtable. Construction reads the config's directory list once. getDirectory hands out the
 * wrapper, which calls init on the wrapped directory with the manager's module id on first access.
 * Every wrapper method runs that initialization before forwarding.
 */
package seltevo.billing.module.tariff.directory;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.common.model.IdTitle;

public class DirectoriesManager {
    private Hashtable<String, Directory> directories = new Hashtable<String, Directory>();
    private ModuleTariffConfig moduleTariffConfig;
    private int moduleId;

    /**
     * Delegating Directory whose wrapped directory is initialised at most once, on the first call
     * of any method.
     */
    public static class LazyDirectory implements Directory {
        private final int moduleId;
        private Directory directory;
        private boolean inited;

        public LazyDirectory(int moduleId, Directory directory) {
            this.moduleId = moduleId;
            this.directory = directory;
            this.inited = false;
        }

        public Directory getDirectory() throws Exception {
            init(moduleId);
            return directory;
        }

        /**
         * The flag is set before directory.init runs, so an init that throws is not retried. Only
         * the first call's moduleId is used; later calls do nothing whatever id they pass.
         */
        public void init(int moduleId) throws Exception {
            if (!inited) {
                inited = true;
                directory.init(moduleId);
            }
        }

        public String getValue(int code) throws Exception {
            return getDirectory().getValue(code);
        }

        public int addValue(String value) throws Exception {
            return getDirectory().addValue(value);
        }

        public void removeValue(int code) throws Exception {
            getDirectory().removeValue(code);
        }

        public void renameValue(int code, String newName) throws Exception {
            getDirectory().renameValue(code, newName);
        }

        public List<IdTitle> getItems() throws Exception {
            return getDirectory().getItems();
        }

        public void setName(String value) throws Exception {
            getDirectory().setName(value);
        }

        public String getName() throws Exception {
            return getDirectory().getName();
        }

        public int getCode(String value) throws Exception {
            return getDirectory().getCode(value);
        }
    }

    public DirectoriesManager(ModuleTariffConfig mtc, int moduleId) {
        moduleTariffConfig = mtc;
        this.moduleId = moduleId;
        initDirs(moduleId);
    }

    private void initDirs(int moduleId) {
        Vector<Directory> dirs = moduleTariffConfig.getDirectories();

        for (int i = 0; i < dirs.size(); i++) {
            try {
                Directory dir = dirs.get(i);
                // Keyed by the raw directory's name, so building the table triggers no init. A
                // later directory with the same name replaces an earlier one. A null name makes
                // Hashtable.put throw; that directory is then skipped after its stack trace is
                // printed.
                directories.put(dir.getName(), new LazyDirectory(moduleId, dir));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null for a name that was not in the config.
     */
    public Directory getDirectory(String name) {
        return directories.get(name);
    }

    public int getModuleId() {
        return moduleId;
    }
}
