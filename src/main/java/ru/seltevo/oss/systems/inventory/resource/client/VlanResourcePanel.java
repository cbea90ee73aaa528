/*
 * Swing panel for browsing and editing VLAN categories and the VLAN resources filed under them,
 * all through the ResourceService port. A category tree sits on the left and an editor with the
 * resource table sits on the right. Selecting a tree row runs "vlan.refresh", which reloads the
 * table with that category's resources. The resource actions and dialogs read the tree's current
 * selection, so that selection is state they all share. Each editor dialog saves through the
 * service, runs a refresh, then reselects the saved row by the id the service returns. The
 * subscription panel is a second form of the same editor and is opened from the table's popup
 * menu.
 */
package ru.seltevo.oss.systems.inventory.resource.client;

import seltevo.billing.module.common.IntTextField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;

public class VlanResourcePanel extends BGUPanel
{
    /**
     * Cached port, null until getResourceService first looks it up from the client context.
     */
    private ResourceService resourceService = null;

    /**
     * Declared before table so that the table is built over an already created model, since field
     * initializers run in order.
     */
    private VlanResourceTableModel model = new VlanResourceTableModel();
    private BGUTable table = new BGUTable(model);
    private VlanCategoryTreeTableModel treeModel = new VlanCategoryTreeTableModel();
    private VlanResourceTablePanel vlanResourceTablePanel = new VlanResourceTablePanel();

    /**
     * Registered as the editor's second form and filled only when the "vlanResource.subscription"
     * action picks a resource.
     */
    private VlanResourceSubscriptionPanel vlanResourceSubscriptionPanel = new VlanResourceSubscriptionPanel();

    public VlanResourcePanel(ClientContext clientContext)
    {
        super(new BorderLayout(), clientContext);
    }

    /**
     * Looks the port up lazily on first use and reuses it afterwards, so every action shares one
     * instance.
     */
    private ResourceService getResourceService()
    {
        if (resourceService == null)
            resourceService = getContext().getPort(ResourceService.class);
        return resourceService;
    }

    @Override
    protected void jbInit()
    {
        // Single selection keeps model.getSelectedRow unambiguous for the edit, delete and
        // subscription actions.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // "table" is both the editor's start form and the name the table panel gives itself in its
        // own jbInit.
        BGEditor mainEditor = new BGEditor("table");
        mainEditor.addForm(vlanResourceTablePanel, "table");
        mainEditor.addForm(vlanResourceSubscriptionPanel);
        // The "vlanResource" prefix is the one carried by the subscription action id, so that
        // action appears in the table's popup menu.
        BGSwingUtilites.buildPopupMenu(table, VlanResourcePanel.this, "vlanResource");

        BGUTreeTable treeTable = new BGUTreeTable(treeModel);
        // Tree on the left, editor on the right, divider starting at 400 pixels.
        add(new BGSplitPaneNoBorder(
                JSplitPane.HORIZONTAL_SPLIT,
                BGSwingUtilites.wrapBorder(new JScrollPane(treeTable), "Категории"),
                mainEditor, 400), BorderLayout.CENTER);

        treeTable.getSelectionModel().addListSelectionListener(e -> {
            // Skips the intermediate events of a selection still being changed, so the resource
            // list is fetched once per settled selection.
            if (!e.getValueIsAdjusting())
                performAction("vlan.refresh");
        });
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh(e -> {
            // The selection is captured before setData replaces the tree's rows and is restored
            // afterwards, so a reload keeps the user on the same category.
            VlanCategory category = treeModel.getSelectedRow();
            treeModel.setData(getResourceService().vlanCategoryRoot());
            treeModel.setSelectedRow(category);
        });

        new BGActionNew(e -> {
            VlanCategory vlanCategory = new VlanCategory();
            VlanCategory parentVlanCategory = treeModel.getSelectedRow();
            // With no selected category, parentId is left at the bean's default and the new
            // category is not attached under any tree row.
            if (parentVlanCategory != null)
                vlanCategory.setParentId(parentVlanCategory.getId());
            new VlanCategoryEditorDialog("Новая категория", vlanCategory).open();
        });

        new BGActionEdit(e -> {
            VlanCategory vlanCategory = treeModel.getSelectedRow();
            if (vlanCategory == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите категорию");
                return;
            }
            // The dialog edits the tree's own row object rather than a new bean.
            new VlanCategoryEditorDialog("Редактирование категории", vlanCategory).open();
        });

        new BGActionDelete(e -> {
            VlanCategory vlanCategory = treeModel.getSelectedRow();
            // With nothing selected the delete does nothing, whereas edit shows an error.
            if (vlanCategory != null)
            {
                if (BGSwingUtilites.confirmDelete("категорию", vlanCategory))
                {
                    getResourceService().vlanCategoryDelete(vlanCategory.getId());
                    // Reloads the tree so the deleted category disappears.
                    performAction("refresh");
                }
            }
        });

        new DefaultAction("vlan.refresh", "Обновить")
        {
            public void actionPerformedImpl(ActionEvent e) throws Exception
            {
                VlanCategory category = treeModel.getSelectedRow();
                // With no category selected, -1 is sent as the category id, e.g. an empty tree
                // selection requests vlanResourceList(-1).
                model.setData(getResourceService().vlanResourceList(category != null ? category.getId() : -1));
            }
        };

        new MenuAction("vlanResource.subscription", "Использование")
        {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception
            {
                VlanResource vlanResource = model.getSelectedRow();
                if (vlanResource != null)
                {
                    // The border title is built from the resource's toString, wrapped in spaces.
                    BGSwingUtilites.wrapBorder(vlanResourceSubscriptionPanel, " Использование " + vlanResource + " ");
                    vlanResourceSubscriptionPanel.setVlanResource(vlanResource);
                    // The usages are loaded before the form is opened, so it never shows data from
                    // the previously chosen resource.
                    vlanResourceSubscriptionPanel.performAction("refresh");
                    vlanResourceSubscriptionPanel.performActionOpen();
                }
            }
        };
    }

    //
    // table panel
    //

    class VlanResourceTablePanel extends BGUPanel
    {
        private BGDialogToolBar toolBar = new BGDialogToolBar();

        @Override
        protected void jbInit() throws Exception
        {
            setLayout(new GridBagLayout());
            setName("table");

            // Row 0 holds the toolbar, which stretches horizontally and never grows vertically.
            // Row 1 holds the table, which takes all extra space.
            add(toolBar,
                    new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 3), 0, 0));
            add(new JScrollPane(table),
                    new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 3, 3), 0, 0));

            // The toolbar is filled from this panel's actions before it is compacted, and
            // handleEdit ties the table to the "resource" actions defined below.
            BGSwingUtilites.buildToolBar(toolBar, this);
            toolBar.compact();
            BGSwingUtilites.handleEdit("resource", table, this);
        }

        @Override
        protected void initActions()
        {
            new DefaultAction("resource.new", "Добавить ресурс", ClientUtils.getIcon("item_add"))
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    VlanCategory vlanCategory = treeModel.getSelectedRow();
                    // Ids of 0 or below are rejected, so a category must already be saved before
                    // resources can be added to it.
                    if (vlanCategory != null && vlanCategory.getId() > 0)
                    {
                        VlanResource vlanResource = new VlanResource();
                        // An id of -1 marks the resource as new; the dialog's doApply saves it and
                        // reselects it by the id the service returns.
                        vlanResource.setId(-1);
                        vlanResource.setCategoryId(vlanCategory.getId());
                        (new VlanResourceEditorDialog("Новый ресурс", vlanResource)).open();
                    }
                    else
                    {
                        ClientUtils.showErrorMessageDialog("Выберите категорию");
                    }
                }
            };

            new DefaultAction("resource.edit", "Редактировать ресурс", ClientUtils.getIcon("item_edit"))
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    VlanResource vlanResource = model.getSelectedRow();
                    if (vlanResource == null)
                    {
                        ClientUtils.showErrorMessageDialog("Выберите ресурс");
                        return;
                    }
                    VlanResourceEditorDialog vlanResourceEditorDialog = new VlanResourceEditorDialog("Редактирование ресурса", vlanResource);
                    vlanResourceEditorDialog.open();
                }
            };

            new DefaultAction("resource.delete", "Удалить ресурс", ClientUtils.getIcon("item_delete"))
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    VlanResource vlanResource = model.getSelectedRow();
                    if (vlanResource == null)
                    {
                        ClientUtils.showErrorMessageDialog("Выберите ресурс");
                        return;
                    }
                    // After confirmation only the resource list is reloaded, through the outer
                    // panel's "vlan.refresh"; the category tree is left as it is.
                    if (BGSwingUtilites.confirmDelete("ресурс vlan", vlanResource))
                    {
                        getResourceService().vlanResourceDelete(vlanResource.getId());
                        VlanResourcePanel.this.performAction("vlan.refresh");
                    }
                }
            };
        }
    }

    //
    // model
    //

    class VlanCategoryTreeTableModel extends BGTreeTableModel<VlanCategory>
    {
        public VlanCategoryTreeTableModel()
        {
            super(VlanCategoryTreeTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // Bound to the bean's "title" property and, by its last argument, not editable.
            addColumn("Название", VlanCategory.class, -1, 300, -1, "title", false);
            addColumnId(false);
        }
    }

    class VlanResourceTableModel extends BGTableModel<VlanResource>
    {
        public VlanResourceTableModel()
        {
            super(VlanResourceTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // Columns are indexed in the order they are added, from zero. The range and period
            // columns have no property name and come third and fourth, which getValue handles as
            // indexes 2 and 3.
            addColumnId();
            addColumn("Название", DeviceGroup.class, -1, 300, -1, "title", false, false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Диапазон", String.class, -1, 120, -1, null, false, false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Период", String.class, -1, 120, -1, null, false, false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", -1, 400, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(VlanResource val, int column) throws Exception
        {
            switch (column)
            {
                case 2:
                    // Joins the two bounds with a dash, e.g. from 100 and to 199 gives "100-199".
                    return val.getVlanFrom() + "-" + val.getVlanTo();
                case 3:
                    return TimeUtils.formatPeriod(val.getDateFrom(), val.getDateTo());
            }
            // The id, title and comment columns are read through their property names by the base
            // model.
            return super.getValue(val, column);
        }
    }

    //
    // dialog
    //

    class VlanCategoryEditorDialog extends BGTitleEditorDialog<VlanCategory>
    {
        public VlanCategoryEditorDialog(String title, VlanCategory data)
        {
            super(title, data);
        }

        protected void doUpdate() throws Exception
        {
            // The returned id is used so that a newly created category, whose bean had no id, can
            // be selected after the reload.
            int id = getResourceService().vlanCategoryUpdate(data);
            VlanResourcePanel.this.performAction("refresh");
            treeModel.setSelectedRow(id);
        }
    }

    class VlanResourceEditorDialog extends BGEditorDialog<VlanResource>
    {
        /**
         * Input fields for the resource's title, VLAN bounds, validity period and comment, filled
         * from data in doDialogPanel and read back in doApply.
         */
        private BGTextField title = new BGTextField(30);
        private IntTextField vlanFrom = new IntTextField();
        private IntTextField vlanTo = new IntTextField();
        private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB(false);
        private JTextArea comment = new JTextArea(3, 0);

        public VlanResourceEditorDialog(String title, VlanResource data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            // The comment area wraps at word boundaries, so long text never scrolls sideways.
            comment.setLineWrap(true);
            comment.setWrapStyleWord(true);
            comment.setMargin(new Insets(3, 3, 3, 3));

            // Every component sits in column 0 with a relative row, so each label is stacked
            // directly above its field in the order added.
            panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Диапазон VLAN:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 3, 0, 0), 0, 0));
            panel.add(getVlanFromToPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Период:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 3, 0, 0), 0, 0));
            panel.add(period, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 3, 0, 0), 0, 0));
            panel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 3, 0.5d, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));

            // The fields are filled from data only after the layout is built, so the same dialog
            // serves both new and existing resources.
            title.setText(data.getTitle());
            vlanFrom.setValue(data.getVlanFrom());
            vlanTo.setValue(data.getVlanTo());
            period.setLocalDateFrom(TimeUtils.convertDateToLocalDate(data.getDateFrom()));
            period.setLocalDateTo(TimeUtils.convertDateToLocalDate(data.getDateTo()));
            comment.setText(data.getComment());
        }

        private JPanel getVlanFromToPanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            // Both bound fields have a weight of 0.5, so they split the extra width equally around
            // the dash label.
            panel.add(vlanFrom, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.5d, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
            panel.add(new JLabel(" - "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
            panel.add(vlanTo, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.5d, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            return panel;
        }

        public boolean doApply() throws Exception
        {
            // The form values are written into data before the category check, so data is already
            // changed even when the method returns false.
            data.setTitle(title.getText());
            data.setVlanFrom((int) vlanFrom.getValue());
            data.setVlanTo((int) vlanTo.getValue());
            data.setDateFrom(TimeUtils.convertCalendarToDate(period.getDateCalendar1()));
            data.setDateTo(TimeUtils.convertCalendarToDate(period.getDateCalendar2()));
            data.setComment(comment.getText());

            // The category comes from the current tree selection, not from the id set when the
            // dialog opened, so the resource is saved under whichever category is selected at
            // apply time.
            VlanCategory vlanCategory = treeModel.getSelectedRow();
            if (vlanCategory == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите категорию");
                return false;
            }
            data.setCategoryId(vlanCategory.getId());

            int id;
            // The finally block runs the refresh even when the update throws; the exception still
            // propagates, so the row is reselected only after a successful save.
            try
            {
                id = getResourceService().vlanResourceUpdate(data);
            }
            finally
            {
                VlanResourcePanel.this.performAction("refresh");
            }
            model.setSelectedRow(id);

            return true;
        }
    }
}
