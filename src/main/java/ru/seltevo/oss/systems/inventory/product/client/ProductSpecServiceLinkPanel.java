/*
 * Edits the set of service specifications linked to one product specification, shown as a table
 * with a row editor beneath it. The outer panel's actions load the whole link list from
 * ProductService for the product spec held in the shared reference, and write the table rows back
 * as a whole. The inner Editor changes single rows in the shared table model only, so its edits
 * reach the server only through the outer save action. Each row shows its service title, resolved
 * through a directory loaded on first use, and the editor picks the service from a check tree of
 * service specs.
 */
package ru.seltevo.oss.systems.inventory.product.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.tree.BGCheckTreeModel;
import ru.seltevo.common.client.tree.BGUCheckTree;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;

public class ProductSpecServiceLinkPanel extends BGUPanel {
    /**
     * Shared with the caller and read only when an action fires, so each action works on whichever
     * product spec the reference holds at that moment, not at construction.
     */
    private final AtomicReference<ProductSpec> currentRef;

    private BGEditor editor;

    private ProductService productService;

    private ProductSpecServiceLinkTableModel model = new ProductSpecServiceLinkTableModel();

    public ProductSpecServiceLinkPanel(ProductSpecForm pattern, AtomicReference<ProductSpec> currentRef) throws BGException {
        super(new GridBagLayout());

        this.currentRef = currentRef;
    }

    @Override
    protected void jbInit() throws Exception {
        editor = new BGEditor();
        editor.setVisible(false);
        editor.addForm(new Editor());

        // The table and the Editor share the same model, so rows the Editor adds, changes or
        // deletes appear here directly.
        BGUTable table = new BGUTable(model);
        BGDialogToolBar toolBar = new BGDialogToolBar();

        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));
        add(editor, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        BGSwingUtilites.buildToolBar(toolBar, editor);
        toolBar.setFloatable(false);
        toolBar.compact();

        BGSwingUtilites.handleEdit(table, editor);
    }

    /**
     * Looked up on first use and then cached, so the context is asked for the port only once an
     * action needs it.
     */
    private ProductService getProductService() {
        if (productService == null) {
            productService = getContext().getPort(ProductService.class, 0);
        }
        return productService;
    }

    @Override
    protected void initActions() {
        // New starts with an empty local list; nothing is sent to the server until the save action
        // runs.
        new BGActionNew(e -> model.setData(new ArrayList<>()));
        // Edit replaces the table contents with the links stored for the current product spec,
        // fetched again on every call.
        new BGActionEdit(e -> model.setData(getProductService().serviceLinkList(currentRef.get().getId(), null)));
        new DefaultAction("ok", "Сохранить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Sends all table rows, including those added or changed in the Editor, as the
                // complete link set for the current product spec.
                getProductService().serviceLinkUpdate(currentRef.get().getId(), model.getRows());
            }
        };
        // Delete sends an empty list for the current product spec, replacing its stored links with
        // none; the table rows themselves are not cleared here.
        new BGActionDelete(e -> getProductService().serviceLinkUpdate(currentRef.get().getId(), new ArrayList<>()));
    }

    class ProductSpecServiceLinkTableModel extends BGTableModel<ProductSpecServiceLink> {

        private Directory<ServiceSpec> serviceSpecDirectory;

        public ProductSpecServiceLinkTableModel() {
            super(ProductSpecServiceLinkTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();

            addColumn("Период", 200, 200, 200, "period", false, HorizontalAlignmentTableCellRenderer.CENTER());
            // Despite the identifier "product", getValue resolves this column to the linked
            // service spec's title.
            addColumn("Сервис", 300, 400, 500, "product", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, 300, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(ProductSpecServiceLink productSpecServiceLink, int column) throws Exception {
            String identifier = getIdentifier(column);
            if ("period".equals(identifier)) {
                // The two dates of the link are combined into one Period for display.
                return new Period(productSpecServiceLink.getDateFrom(), productSpecServiceLink.getDateTo());
            } else if ("product".equals(identifier)) {
                try {
                    // An unknown id shows as "??? [#id]", so id 7 gives "??? [#7]"; if the
                    // directory lookup throws, the exception message is shown in the cell instead
                    // of the error propagating.
                    ServiceSpec serviceSpec = getServiceSpecDirectory().get(productSpecServiceLink.getServiceSpecId());
                    return serviceSpec != null ? serviceSpec.getGuiTitle() : "??? [#" + productSpecServiceLink.getServiceSpecId() + "]";
                } catch (BGException e) {
                    return e.getMessage();
                }
            } else {
                // Every other column, such as the id and comment, is left to the base model.
                return super.getValue(productSpecServiceLink, column);
            }
        }

        /**
         * Fetched from the outer panel's context on first use and reused for every later cell.
         */
        private Directory<ServiceSpec> getServiceSpecDirectory() throws BGException {
            if (serviceSpecDirectory == null) {
                serviceSpecDirectory = ProductSpecServiceLinkPanel.this.getContext().getDirectory(ServiceSpec.class, 0);
            }
            return serviceSpecDirectory;
        }

    }

    class Editor extends BGUPanel {
        /**
         * The row being edited; null marks a new link, which Ok creates and appends to the model.
         */
        private ProductSpecServiceLink current;

        private BGUCheckTree<ServiceSpec> serviceSpecTree;
        private BGControlPanelPeriod period;
        private JTextArea comment;


        public Editor() {
            super(new GridBagLayout());
            build();
        }

        @Override
        protected void jbInit() throws Exception {
            serviceSpecTree = new BGUCheckTree<>(new ServiceTreeModel("ServiceSpec", ServiceSpec.class));
            period = new BGControlPanelPeriod();
            comment = new JTextArea();

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setMinimumSize(new Dimension(0, 300));
            panel.add(period, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 5), 0, 0));
            panel.add(new JLabel("Комментарий:"), new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JScrollPane(comment), new GridBagConstraints(1, 2, 1, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

            add(new JLabel("Сервис:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            add(new JScrollPane(serviceSpecTree), new GridBagConstraints(0, 1, 1, 1, 0.5, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 5), 0, 0));
            add(panel, new GridBagConstraints(1, 0, 1, 2, 0.5, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

            setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder("Редактор"), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
        }

        @Override
        protected void initActions() {
            new BGActionNew(e -> {
                current = null;
                // The service tree is reloaded from ServiceService each time the editor opens, and
                // all checks are cleared for a new link.
                serviceSpecTree.setData(getContext().getPort(ServiceService.class, 0).serviceSpecTree(getContext().getModuleId(), null, null, null));
                serviceSpecTree.setChecked(Collections.emptySet());

                period.setDateCalendar1(null);
                period.setDateCalendar2(null);
                comment.setText("");

                performActionOpen();
            });
            new BGActionEdit(e -> {
                current = model.getSelectedRow();
                serviceSpecTree.setData(getContext().getPort(ServiceService.class, 0).serviceSpecTree(getContext().getModuleId(), null, null, null));
                // Only the selected row's service is checked; a null selection would fail here.
                serviceSpecTree.setChecked(Collections.singleton(current.getServiceSpecId()));
                period.setDateCalendar1(TimeUtils.convertDateToCalendar(current.getDateFrom()));
                period.setDateCalendar2(TimeUtils.convertDateToCalendar(current.getDateTo()));
                comment.setText(current.getComment());

                performActionOpen();
            });
            new DefaultAction("ok", "Ok") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception {
                    // Checked before any row is created, so a cancelled attempt never leaves an
                    // empty row in the model.
                    if (serviceSpecTree.getChecked().size() == 0) {
                        ClientUtils.showErrorMessageDialog("Выберите сервис!");
                        return;
                    }

                    if (current == null) {
                        current = new ProductSpecServiceLink();
                        model.addRow(current);
                    }

                    // Only the first checked id is kept; with several checked, whichever the set's
                    // iterator returns first wins.
                    current.setServiceSpecId(serviceSpecTree.getChecked().iterator().next());
                    current.setDateFrom(TimeUtils.convertCalendarToDate(period.getDateCalendar1()));
                    current.setDateTo(TimeUtils.convertCalendarToDate(period.getDateCalendar2()));
                    current.setComment(comment.getText());

                    performActionClose();

                    // The setters changed the row object in place, which the model cannot detect,
                    // so a full refresh redraws the table.
                    model.fireTableDataChanged();
                }
            };

            new BGActionDelete(e -> {
                // Removes the rows from the local model only; the server sees the change on the
                // next save.
                model.deleteSelectedRows();
                performActionClose();
            });
        }
    }

    class ServiceTreeModel extends BGCheckTreeModel<ServiceSpec> {

        public ServiceTreeModel(String name, Class<ServiceSpec> clazz) {
            super(name, clazz);
        }

        private final Icon iconRoot = ClientUtils.getIcon("fugue/folder");
        private final Icon iconNode = ClientUtils.getIcon("fugue/folder");
        private final Icon iconLeaf = ClientUtils.getIcon("fugue/cake");

        /**
         * The root is matched by identity; root and inner nodes share the folder icon and only
         * leaves get a distinct one.
         */
        @Override
        public Icon getIcon(ServiceSpec value) {
            if (value == root)
                return iconRoot;
            if (isLeaf(value))
                return iconLeaf;
            return iconNode;
        }
    }
}
