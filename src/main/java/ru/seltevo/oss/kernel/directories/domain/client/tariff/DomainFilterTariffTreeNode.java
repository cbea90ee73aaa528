/*
 * Tariff tree node for choosing several domains as a filter: it fills a selection combo from the
 * domain directory and turns a stored domain id back into its title for display. Both
 * directory-reading methods first unwrap a lazy directory wrapper and then treat the result as a
 * directory of Domain. Both report any failure in an error dialog instead of throwing.
 */
package ru.seltevo.oss.kernel.directories.domain.client.tariff;

import seltevo.billing.module.tariff.directory.DirectoriesManager;

import javax.swing.Icon;
import javax.swing.JComboBox;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.TariffDirectory;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.MultiSelectTariffTreeNode;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

public class DomainFilterTariffTreeNode extends MultiSelectTariffTreeNode {

    /**
     * Shared by every instance and loaded once, when the class is initialised.
     */
    private static Icon icon = ClientUtils.getIcon("fugue/tree");

    @Override
    protected String getDirName() {
        return "domain";
    }

    @Override
    protected boolean needMode() {
        return false;
    }

    @Override
    protected boolean canEmpty() {
        return true;
    }

    @Override
    protected String getViewLabel() {
        return "Домены: ";
    }

    @Override
    protected String getStoreKey() {
        return "domainIds";
    }

    @Override
    protected Icon getIcon() {
        return icon;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void buildDirectoryCombo(Directory dir, JComboBox<IdTitle> combo) {
        try {
            // A lazy wrapper is replaced by the directory it loads, so the cast below applies to
            // the loaded domain directory rather than to the wrapper.
            if (dir instanceof DirectoriesManager.LazyDirectory)
                dir = ((DirectoriesManager.LazyDirectory)dir).getDirectory();

            final TariffDirectory<Domain> domainDirectory = (TariffDirectory<Domain>) dir;

            // Each domain becomes one combo entry keyed by its id and showing its title, in the
            // order the directory lists them.
            for (final Domain domain : domainDirectory.list())
                combo.addItem(new IdTitle(domain.getId(), domain.getTitle()));
        } catch (final Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected String getValue(final int sid) {
        // Resolves a stored domain id to its title. An unknown id yields the text "null", while an
        // exception shows an error dialog and returns a real null.
        try {
            Directory dir = getDirectory();
            if (dir instanceof DirectoriesManager.LazyDirectory) {
                dir = ((DirectoriesManager.LazyDirectory) dir).getDirectory();
            }
            final TariffDirectory<Domain> domainDirectory = (TariffDirectory<Domain>) dir;
            final Domain s = domainDirectory.get(sid);
            if (s == null)
                return "null";
            return s.getTitle();
        } catch (final Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return null;
        }
    }
}
