/*
 * Manages IP address categories and the IP resources inside them. A category tree on the left
 * drives a resource table on the right. Selecting a category fires "list.refresh", which loads
 * that category's resources through ResourceService. The two editor dialogs write changes back
 * through the same service, then refresh the list or tree and reselect the saved id. The six
 * ParamRowData fields belong to the outer panel and are shared by every resource editor. Each
 * editor loads them from its resource when it builds its panel and reads them back on apply.
 * getLeftPanel looks up the link actions by name, so initActions must have registered them before
 * jbInit runs.
 */
package ru.seltevo.oss.systems.inventory.resource.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.table.client.ParamRowData;
import ru.seltevo.bgbilling.modules.inet.common.service.InetServService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpNet;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;

public class IpResourcePanel extends BGUPanel {
    /**
     * These row objects are shown directly by the parameter table and hold the editor's working
     * values as strings. Because they live on the outer panel, each new IpResourceEditor
     * overwrites them in doDialogPanel.
     */
    private ParamRowData paramGateway = new ParamRowData("gateway", "Роутер", "");
    private ParamRowData paramNetmask =new ParamRowData("netmask", "Маска подсети", "");
    private ParamRowData paramDns = new ParamRowData("dns", "DNS", "");
    private ParamRowData paramIPv6PrefixLength = new ParamRowData("IPv6PrefixLength", "Длина префикса (IPv6)", ""); // ресурс IPv6, длина префикса подсети
    private ParamRowData paramReserveStart = new ParamRowData("reserveStart", "Резерв. первого адреса", ""); // Зарезервирован первый адрес в подсети.
    private ParamRowData paramReserveEnd = new ParamRowData("reserveEnd", "Резерв. последнего адреса", ""); // Зарезервирован последнего адреса в подсети.
    /**
     * Row order in the parameter table follows this list. The two reserve rows come last, and
     * selectMode removes them and re-appends them at the end, so net mode keeps the same order.
     */
    private List<ParamRowData> params = Arrays.asList(paramIPv6PrefixLength, paramGateway, paramNetmask, paramDns, paramReserveStart, paramReserveEnd);

    /**
     * Filled by the "list.refresh" action. Its selected row is the target of the resource edit and
     * delete actions, and the editor reselects a saved resource here.
     */
    private IpResourceTableModel model;
    /**
     * Created in getLeftPanel during jbInit. The actions read its selected category at the moment
     * they run, not when they are created.
     */
    private InetIpCategoryTreePanel categoryPanel;

    /**
     * Filled lazily by getResourceService; never read this field directly.
     */
    private ResourceService resourceService = null;

    public IpResourcePanel() {
        super(new BorderLayout());
    }

    @Override
    protected void initActions() {
        // Only reloads the category tree; the resource table is reloaded by "list.refresh".
        new BGActionRefresh(e -> categoryPanel.performAction("refresh"));
        new BGActionRefresh("list", "", e -> {
            IpCategory category = categoryPanel.getSelectedCategory();
            // With no selected category the service is asked for category id -1 rather than
            // skipping the call, so the table is always replaced.
            model.setData(getResourceService().ipResourceList(Collections.singleton(category != null ? category.getId() : -1)));
        });
        new BGActionNew(e -> {
            // A new category becomes a child of the selected category; with nothing selected the
            // parent id keeps the default of a fresh IpCategory.
            IpCategory ipCategory = new IpCategory();
            IpCategory category = categoryPanel.getSelectedCategory();
            if (category != null) {
                ipCategory.setParentId(category.getId());
            }
            new IpCategoryEditorDialog("Новая категория", ipCategory).open();
        });
        new BGActionNew("resource", "Добавить ресурс", e -> {
            IpCategory category = categoryPanel.getSelectedCategory();
            // A resource needs a saved category with a positive id, so with no selection, or a
            // selection whose id is zero or negative, the action silently does nothing.
            if (category == null || category.getId() <= 0) {
                return;
            }
            IpResource ipResource = IpResource.builder().setCategoryId(category.getId()).build();
            new IpResourceEditor("Добавление ресурса", ipResource).open();
        }).setIcon(ClientUtils.getIcon("item_add"));
        new BGActionEdit(e -> {
            IpCategory ipCategory = categoryPanel.getSelectedCategory();
            // Editing works on the selected IpCategory instance itself, so doApply changes that
            // object even before the service call succeeds.
            if (ipCategory == null) {
                ClientUtils.showMessageDialog("Выберите категорию");
            } else {
                new IpCategoryEditorDialog("Редактор категории", ipCategory).open();
            }
        });
        new BGActionEdit("resource", "Редактирование ресурса", e -> {
            // Edits the selected row object in place; with no selection nothing opens.
            IpResource ipResource = model.getSelectedRow();
            if (ipResource != null) {
                new IpResourceEditor("Редактор ресурса", ipResource).open();
            }
        }) .setIcon(ClientUtils.getIcon("item_edit"));
        new BGActionDelete(e -> {
            IpCategory category = categoryPanel.getSelectedCategory();
            // After a confirmed delete only the tree is refreshed; the resource table keeps its
            // rows until the next category selection.
            if (category != null && ClientUtils.confirmDelete(category.getGuiTitle())) {
                getResourceService().ipCategoryDelete(category.getId());
                categoryPanel.performAction("refresh");
            }
        });
        new BGActionDelete("resource", "Удалить", e -> {
            IpResource resource = model.getSelectedRow();
            if (resource != null && BGSwingUtilites.confirmDelete("IP-ресурс", resource)) {
                // Asks the service for a single-item page (page 1, size 1) just to learn whether
                // any subscription exists. A non-empty list triggers a second confirmation.
                if (getResourceService().ipSubscriptionList(resource.getId(), null, null, new Page(1, 1)).getList().size() > 0) {
                    if (!BGSwingUtilites.confirm("На IP-ресурс есть подписки. Продолжить", null)) {
                        return;
                    }
                }
                // Deletion goes ahead with flag true. The list is then reloaded and the
                // link-update action runs, which asks for its own confirmation before calling the
                // Inet service.
                getResourceService().ipResourceDelete(resource.getId(), true);
                performAction("list.refresh");
                getActionMap().get("ipResourceLinkSet").actionPerformed(e);
            }
        }).setIcon(ClientUtils.getIcon("item_delete"));

        new DefaultAction("ipResourceLinkCheck", "Проверить привязки IP-ресурсов") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // The Inet service returns a text describing bad links. A non-blank string is
                // shown as an error; a blank or empty one means no problems were found.
                String errorServs = getContext().getPort(InetServService.class).ipResourceLinkCheck();
                if (Utils.notBlankString(errorServs)) {
                    ClientUtils.showErrorMessageDialog("Найдены ошибки в привязке сервисов к IP-ресурсам!\n" + errorServs);
                } else {
                    ClientUtils.showMessageDialog("Ошибок в привязке IP-ресурсов не найдено.");
                }
            }
        };

        new DefaultAction("ipResourceLinkSet", "Обновить привязки IP-ресурсов") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                if (BGSwingUtilites.confirm("Вы действительно хотите запустить обновление привязок сервисов к IP-ресурсам", null)) {
                    // Nothing is sent to the service unless the user confirms.
                    getContext().getPort(InetServService.class).ipResourceLinkSet();
                }
            }
        };
    }

    @Override
    protected void jbInit() {
        BGDialogToolBar toolBar = new BGDialogToolBar();

        // The table model must exist before the actions that read model are triggered, and before
        // the toolbar and popup menu are built on the table.
        model = new IpResourceTableModel();
        BGUTable table = new BGUTable(model);

        // Таблица
        JPanel panel = new JPanel(new GridBagLayout());
        // The name "table" matches the name given to the BGEditor below, which takes this panel as
        // its first form.
        panel.setName("table");
        panel.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 0, 0));
        panel.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 3), 0, 0));
        // Toolbar buttons are bound by action name to the "resource"-prefixed actions registered
        // in initActions, not to the category actions.
        BGSwingUtilites.buildToolBar(toolBar,this, "resource.new","resource.edit","resource.delete");
        toolBar.compact();
        BGSwingUtilites.handleEdit("resource", table, this);

        // Правая часть
        BGEditor mainEditor = new BGEditor("table");
        mainEditor.addForm(panel);
        // The second form in the editor shows subscriptions, next to the resource table form.
        mainEditor.addForm(new IPResourceSubcriptionPanel());
        BGSwingUtilites.buildPopupMenu(table, mainEditor, "ipResource");

        // Left side is the category tree with link buttons, right side is the resource editor; the
        // split starts at 400.
        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getLeftPanel(), mainEditor, 400), BorderLayout.CENTER);
    }

    private JPanel getLeftPanel() {
        // The tree reports events through action commands. A selection reloads the resource list,
        // and an edit request opens the category editor through the "edit" action; any other
        // command is ignored.
        categoryPanel = new InetIpCategoryTreePanel(e -> {
            if (e.getActionCommand().equals("ip.category.selected")) {
                performAction("list.refresh");
            } else if (e.getActionCommand().equals("ip.category.edit")) {
                performAction("edit");
            }
        }, true, getContext());

        JPanel panel = new JPanel(new GridBagLayout());
        // Левая панель
        panel.add(categoryPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Both buttons fetch their actions from the action map by name, which yields null if
        // initActions has not yet registered them.
        panel.add(new BGButton(getActionMap().get("ipResourceLinkCheck")), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
        panel.add(new BGButton(getActionMap().get("ipResourceLinkSet")), new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
        return panel;
    }

    /**
     * Fetches the service port from the context on first use and reuses it afterwards.
     */
    private ResourceService getResourceService() {
        if (resourceService == null) {
            resourceService = getContext().getPort(ResourceService.class);
        }
        return resourceService;
    }

    /**
     * Edits only the title and comment of a category; the parent id is set by the caller before
     * the dialog opens.
     */
    class IpCategoryEditorDialog extends BGEditorDialog<IpCategory> {
        private BGTextField title = new BGTextField(30);
        private BGTextField comment = new BGTextField(30);

        public IpCategoryEditorDialog(String title, IpCategory data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            // Each component uses RELATIVE as gridy, so the label and field pairs stack vertically
            // in the order they are added.
            panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 0, 0), 0, 0));
            panel.add(comment, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            title.setText(data.getTitle());
            comment.setText(data.getComment());
        }

        @Override
        public boolean doApply() throws Exception {
            // The dialog's data object is changed before saving, so a failed save still leaves the
            // new title and comment on it.
            data.setTitle(title.getText());
            data.setComment(comment.getText());
            try {
                // The service returns the category id: the new one after an insert, or the
                // existing one after an update. After the tree reload that id is reselected.
                int id = getResourceService().ipCategoryUpdate(data);
                categoryPanel.performAction("refresh");
                categoryPanel.getTreeModel().setSelectedRow(id);
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
                // On failure the error is shown and false is returned, so the apply is reported as
                // unsuccessful instead of throwing.
                return false;
            }
            return true;
        }
    }

    class IpResourceEditor extends BGEditorDialog<IpResource> {
        /**
         * The resource is entered either as a from-to range or as a network address plus prefix
         * length in mask. Which fields show depends on mode.
         */
        private BGTextField addressFrom = new BGTextField(20);
        private BGTextField addressTo = new BGTextField(20);
        private BGTextField mask = new BGTextField();
        private JLabel addressDash = new JLabel(" - ");
        private JLabel netSlash = new JLabel(" / ");
        private JTabbedPane tabPane = new JTabbedPane();

        /**
         * Declared with the NoB type but built as the full BGControlPanelPeriod, which supplies
         * the date-from and date-to calendars.
         */
        private BGControlPanelPeriodNoB period = new BGControlPanelPeriod();
        private BGTextArea comment = new BGTextArea();
        private BGConfigEditorPane config = new BGConfigEditorPane();
        private IpResourceParamTableModel ipResourceParamTableModel = new IpResourceParamTableModel();

        /**
         * Index 0 means range and index 1 means net. selectMode tests the selected index and
         * doApply compares against modeValues[0], so this order must not change.
         */
        private KeyValue[] modeValues = new KeyValue[] { new KeyValue("range", "Диапазон"), new KeyValue("net", "Сеть") };
        private JComboBox<KeyValue> mode = new JComboBox<>(modeValues);

        public IpResourceEditor(String title, IpResource data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            // getParamPanel loads the parameter rows into the table model here. That has to happen
            // before selectMode adjusts the reserve rows below.
            tabPane.addTab("Параметры", getParamPanel());
            tabPane.addTab("Конфигурация", BGSwingUtilites.wrapScrollPane(config, 700, 300));
            tabPane.addTab("Комментарий", BGSwingUtilites.wrapScrollPane(comment, 700, 300));
            panel.add(tabPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // An existing resource whose bounds form a valid network opens in net mode. Anything
            // else, including a new resource with no addresses, opens in range mode.
            if (IPUtils.isRangeValidNet(data.getAddressFrom(), data.getAddressTo())) {
                mode.setSelectedItem(modeValues[1]);
            } else {
                mode.setSelectedItem(modeValues[0]);
            }
            // selectMode calls setMask while the address fields are still blank. Parsing can then
            // fail silently, so setMask is called again once the addresses are filled in.
            selectMode();

            addressFrom.setText(Optional.ofNullable(data.getAddressFrom()).map(IpAddress::toRFCString).orElse(""));
            addressTo.setText(Optional.ofNullable(data.getAddressTo()).map(IpAddress::toRFCString).orElse(""));

            setMask();

            period.setDateCalendar1(TimeUtils.convertDateToCalendar(data.getDateFrom()));
            period.setDateCalendar2(TimeUtils.convertDateToCalendar(data.getDateTo()));
            // A prefix length of zero or less is shown as an empty value, and doApply parses an
            // empty value back to 0.
            paramIPv6PrefixLength.setValue(data.getPrefixLength() > 0 ? String.valueOf(data.getPrefixLength()) : "");
            paramGateway.setValue(data.getRouter());
            paramNetmask.setValue(data.getSubnetMask());
            paramDns.setValue(data.getDns());
            // The reserve flags are kept as "true" or "false" strings. The table model turns them
            // into Boolean values for the check box renderer.
            paramReserveStart.setValue(String.valueOf(data.isReserveStart()));
            paramReserveEnd.setValue(String.valueOf(data.isReserveEnd()));

            config.setText(data.getConfig());
            comment.setText(data.getComment());

            // Id 0 marks a new resource. Only then can the mode and addresses be edited; existing
            // resources keep their range and change only dates, parameters, config and comment.
            boolean enable = data.getId() == 0;
            mode.setEnabled(enable);
            addressFrom.setEditable(enable);
            addressTo.setEditable(enable);
            mask.setEditable(enable);
        }

        private JPanel getParamPanel() {
            BGUTable table = new BGUTable(ipResourceParamTableModel);
            // The reserve rows are not editable through the table, so a left double-click on the
            // value column toggles them instead. The toggled row is the model's selected row; the
            // clicked row and column are used only to repaint the cell.
            table.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    int row = table.convertRowIndexToModel(table.rowAtPoint(e.getPoint()));
                    int column = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
                    if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && column == 1) {
                        ParamRowData paramRowData = ipResourceParamTableModel.getSelectedRow();
                        if (paramReserveStart == paramRowData || paramReserveEnd == paramRowData) {
                            // Any value other than "true" toggles to "true", so an empty value
                            // becomes true on the first double-click.
                            paramRowData.setValue("true".equals(paramRowData.getValue()) ? "false" : "true");
                            ipResourceParamTableModel.fireTableCellUpdated(row, column);
                        }
                    }
                }
            });

            ipResourceParamTableModel.setData(params);
            JPanel panel = new JPanel(new GridBagLayout());
            addFieldV("", getNetRangePanel(), panel);
            addFieldV("", period, panel);
            addFieldV("", BGSwingUtilites.wrapScrollPane(table, 100, 200), panel);
            return panel;
        }

        /**
         * All address widgets sit in one row. Range mode shows from, dash and to, while net mode
         * shows from, slash and mask; selectMode only switches their visibility.
         */
        private JPanel getNetRangePanel() {
            addressFrom.setHorizontalAlignment(SwingConstants.CENTER);
            addressTo.setHorizontalAlignment(SwingConstants.CENTER);
            // Fixes the mask field's preferred width at 100 pixels and keeps its natural height.
            mask.setPreferredSize(new Dimension(100, (int) mask.getPreferredSize().getHeight()));

            // смена режима:
            mode.addItemListener( e -> {
                // A combo box change fires both a DESELECTED and a SELECTED event. Reacting only
                // to SELECTED runs selectMode once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    selectMode();
                }
            });

            JPanel panel = BGSwingUtilites.wrapBorder(new JPanel(new GridBagLayout()), "Диапазон адресов / сеть");
            panel.add(mode, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(addressFrom, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(addressDash, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(netSlash, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(mask, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(addressTo, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            return panel;
        }

        /**
         * Removes both reserve rows before deciding the mode, so repeated calls never add
         * duplicates. Range mode ends with no reserve rows, and net mode ends with exactly one of
         * each at the end.
         */
        private void selectMode() {
            int familyIndex = mode.getSelectedIndex();
            ipResourceParamTableModel.getRows().remove(paramReserveStart);
            ipResourceParamTableModel.getRows().remove(paramReserveEnd);

            final boolean range = familyIndex == 0;
            // In net mode the from field drops its 20-column width, so its preferred size comes
            // from its text.
            addressFrom.setColumns(range ? 20 : 0);
            addressTo.setVisible(range);
            addressDash.setVisible(range);
            netSlash.setVisible(!range);
            mask.setVisible(!range);

            if (!range) {
                ipResourceParamTableModel.getRows().add(paramReserveStart);
                ipResourceParamTableModel.getRows().add(paramReserveEnd);

                setMask();
            }
            ipResourceParamTableModel.fireTableDataChanged();
        }

        /**
         * Parses both address fields with InetAddress.getByName. If the two byte arrays form a
         * valid network, mask is set to the value of IpNet.getMask; otherwise mask is cleared. Any
         * parse failure leaves mask untouched.
         */
        private void setMask() {
            try {
                final byte[] from = InetAddress.getByName(addressFrom.getText()).getAddress();
                final byte[] to = InetAddress.getByName(addressTo.getText()).getAddress();
                if (IPUtils.isRangeValidNet(from, to)) {
                    mask.setText(String.valueOf(IpNet.getMask(from, to)));
                } else {
                    mask.setText("");
                }
            } catch (Exception ignore) {

            }
        }

        /**
         * Builds the resource from the fields, saves it, refreshes the list and reselects the
         * saved row. The base doApply runs only after a successful save.
         */
        @Override
        public boolean doApply() throws Exception {
            try {
                data.setAddressFrom(InetAddress.getByName(addressFrom.getText()).getAddress());

                // в зависимости от режима конвертируем в нужный диапазон
                if (mode.getSelectedItem().equals(modeValues[0])) {
                    data.setAddressTo(InetAddress.getByName(addressTo.getText()).getAddress());
                } else {
                    // In net mode the upper bound is the broadcast address of the network given by
                    // from and mask. A blank or unparsable mask falls back to the full address
                    // length in bits: 4 bytes times 8 is 32 for IPv4, and 16 bytes times 8 is 128
                    // for IPv6.
                    IpNet net = new IpNet(data.getAddressFrom(), Utils.parseInt(mask.getText(), data.getAddressFrom().length * 8));
                    data.setAddressTo(net.getBroadcast());
                }

                data.setDateFrom(period.getDateFrom());
                data.setDateTo(period.getDateTo());

                data.setRouter(paramGateway.getValue());
                data.setSubnetMask(paramNetmask.getValue());
                data.setDns(paramDns.getValue());
                // Boolean.valueOf gives true only for "true" in any letter case, so an empty
                // reserve value is saved as false.
                data.setReserveStart(Boolean.valueOf(paramReserveStart.getValue()));
                data.setReserveEnd(Boolean.valueOf(paramReserveEnd.getValue()));

                data.setConfig(config.getText());
                data.setComment(comment.getText());

                // A blank or non-numeric prefix length is saved as 0 and narrowed to short.
                data.setPrefixLength((short) Utils.parseInt(paramIPv6PrefixLength.getValue(), 0));

                // A saved resource with subscriptions needs extra confirmation, and after saving
                // the link check runs so broken service links are reported. Declining returns
                // false before any service call is made.
                if (data.getId() > 0) {
                    if (getResourceService().ipSubscriptionList(data.getId(), null, null, new Page(1, 1)).getList().size() > 0) {
                        if (!BGSwingUtilites.confirm("На IP-ресурс есть подписки. Продолжить", null)) {
                            return false;
                        }
                        int newIpResourceId = getResourceService().ipResourceUpdate(data, true);
                        performAction("list.refresh");
                        model.setSelectedRow(newIpResourceId);
                        // The link check action expects an ActionEvent, so a synthetic one with
                        // this dialog as the source is passed.
                        getActionMap().get("ipResourceLinkCheck").actionPerformed(new ActionEvent(this, 1, ""));
                    } else {
                        int newIpResourceId = getResourceService().ipResourceUpdate(data, true);
                        performAction("list.refresh");
                        model.setSelectedRow(newIpResourceId);
                    }
                } else {
                    int newIpResourceId = getResourceService().ipResourceUpdate(data, true);
                    performAction("list.refresh");
                    model.setSelectedRow(newIpResourceId);
                }
            } catch (UnknownHostException ex) {
                // An unresolvable address in from or to stops the apply before anything is saved,
                // and is raised as BGException.
                throw new BGException(ex);
            }
            return super.doApply();
        }
    }

    /**
     * Two columns: the parameter title, and its value drawn by the custom renderer so the reserve
     * flags show as check boxes.
     */
    class IpResourceParamTableModel extends BGTableModel<ParamRowData> {

        public IpResourceParamTableModel() {
            super(IpResourceParamTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Название", 100, 300, 400, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение", 100, 400, -1, "value", false, new IpResourceParamTableCellRenderer());
        }

        public Object getValue(ParamRowData paramRowData, int columnIndex) throws Exception {
            String identifier = getIdentifier(columnIndex);
            // Reserve rows return their value as a Boolean, which makes
            // IpResourceParamTableCellRenderer draw a check box. Every other cell falls back to
            // the base lookup by identifier.
            if ("value".equals(identifier) && (paramRowData == paramReserveStart || paramRowData == paramReserveEnd)) {
                return Boolean.valueOf(paramRowData.getValue());
            }
            return super.getValue(paramRowData, columnIndex);
        }

        @Override
        public boolean isCellEditable(int rr, int cc) {
            ParamRowData paramRowData = getRows().get(rr);
            // Only the value column of the non-reserve rows can be edited in place; the reserve
            // flags change through the double-click handler in getParamPanel.
            return cc == 1 && paramRowData != paramReserveEnd && paramRowData != paramReserveStart;
        }

        @Override
        public void setValueAt(Object value, int r, int c) {
            // The incoming row index is already a model index, since the table converts it before
            // calling the model, so sorting the table does not write into the wrong parameter.
            ParamRowData paramRowData = getRows().get(r);
            if ("value".equals(getIdentifier(c))) {
                // Every edited value is stored as a string, matching how doApply reads the rows
                // back.
                paramRowData.setValue(String.valueOf(value));
            }
        }
    }

    /**
     * Boolean values are drawn as a fresh JCheckBox on each call, colored to match the table's
     * selection state. Other values go to the default label renderer.
     */
    class IpResourceParamTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int colIndex) {
            if (value instanceof Boolean) {
                Boolean val = (Boolean) value;
                JCheckBox checkBox = new JCheckBox();
                checkBox.setSelected(val);
                // fg and bg are always null, so a selected check box always takes the table's
                // selection colors.
                final Color fg = null;
                final Color bg = null;
                if (isSelected) {
                    checkBox.setForeground((fg == null) ? table.getSelectionForeground() : fg);
                    checkBox.setBackground((bg == null) ? table.getSelectionBackground() : bg);
                } else {
                    checkBox.setForeground(table.getForeground());
                    checkBox.setBackground(table.getBackground());
                }
                return checkBox;
            }

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, colIndex);
        }
    }

    /**
     * Column 0 is the id added by addColumnId, so the switch in getValue uses 1 for the address
     * column and 2 for the period.
     */
    class IpResourceTableModel extends BGTableModel<IpResource> {
        public IpResourceTableModel() {
            super(IpResourceTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Диапазон/сеть", 200, 300, 400, null, true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Период", 150, 180, 200, null, true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", 100, 300, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(IpResource val, int columnIndex) throws Exception {
            switch (columnIndex) {
                case 1:
                    // Bounds that form a valid network are shown as from-address slash mask using
                    // the RFC form. Any other range is shown as from-address dash to-address using
                    // the plain string form.
                    if (IPUtils.isRangeValidNet(val.getAddressFrom(), val.getAddressTo())) {
                        return IpAddress.toRFCString(val.getAddressFrom()) + "/" + IpNet.getMask(val.getAddressFrom(), val.getAddressTo());
                    } else {
                        return IpAddress.toString(val.getAddressFrom()) + "-" + IpAddress.toString(val.getAddressTo());
                    }
                case 2:
                    // The period text comes from formatPeriod on the date-from and date-to values;
                    // the comment column is read by its "comment" identifier in the base class.
                    return TimeUtils.formatPeriod(val.getDateFrom(), val.getDateTo());
                default: return super.getValue(val, columnIndex);
            }
        }
    }
}
