/*
 * Shows the interfaces (ports) of the device selected in a tree table and lets the user add, edit
 * and delete them through the device interface service. The interfaces menu action stores the
 * selected device in currentDevice; refresh checks it for null, while new, edit, save and delete
 * dereference it, so that action has to run first. InterfaceForm edits one DeviceInterface, and
 * InterfaceIndexForm edits that interface's time-bound index rows in interfaceIndexModel only in
 * memory; they reach the server when InterfaceForm's save copies those rows into the interface.
 * DeviceInterfaceTableModel renders the list, resolving IP category names through a lazily built
 * map that each refresh clears.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device.port;

import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.IntTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGCalendarButton;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.inet.common.service.InetDeviceService;
import ru.seltevo.common.RangeUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.client.InetIpCategoryTreePanel;
import ru.seltevo.oss.systems.inventory.resource.client.device.DevicePanel;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterfaceIndex;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceInterfaceService;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;

/**
 * Panel is parameterised by the device type so the selected tree row can be passed straight to
 * devicePanel.getInvDeviceId when asking the service for ports.
 */
public class DeviceInterfacePanel<D extends Device<D, ?>>
    extends BGUPanel
{
    private DeviceInterfaceTableModel model = new DeviceInterfaceTableModel();
    private final DevicePanel<D, ?> devicePanel;
    private final BGTreeTableModel<D> parentModel;
    /**
     * Cache of IP categories used by the table's category column; null means it must be reloaded
     * on next use, which is how a refresh forces fresh category names.
     */
    private Map<Integer, IpCategory> inetIpCategoryMap = null;
    private BGEditor mainEditor;
    private InterfaceForm interfaceForm;
    private ResourceService resourceService = null;
    /**
     * These two initializers run right after the superclass constructor returns, before the
     * assignments in this constructor body.
     */
    DeviceInterfaceService deviceInterfaceService = getContext().getPort(DeviceInterfaceService.class);
    InetDeviceService inetDeviceService = getContext().getPort(InetDeviceService.class);
    /**
     * Device whose interfaces are shown, set only by the interfaces menu action; new, edit, save
     * and delete all dereference it without a null check.
     */
    private D currentDevice;

    public DeviceInterfacePanel(DevicePanel<D, ?> devicePanel, BGTreeTableModel<D> parentModel, ClientContext context)
    {
        super(new BorderLayout(), context);
        this.devicePanel = devicePanel;
        this.parentModel = parentModel;
    }

    @Override
    protected void shownNotify()
    {
    }

    @Override
    protected void jbInit()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        // The name "table" is what mainEditor.show("table") in the menu action selects among the
        // forms added to mainEditor.
        panel.setName("table");
        BGUTable table = new BGUTable(model);
        BGEditor editor = new BGEditor();
        editor.setVisible(false);

        // Table takes row 2 with full vertical weight so it grows, while the hidden editor below
        // in row 3 keeps weight 0 and only its own height.
        panel.add(new JScrollPane(table),
            new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        panel.add(editor,
            new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        interfaceForm = new InterfaceForm(getContext());

        editor.addForm(interfaceForm);
        editor.setMinimumSize(new Dimension(0, 300));
        // Links table and editor so edit actions on the table open InterfaceForm in the editor
        // below it.
        BGSwingUtilites.handleEdit(table, editor);

        // Outer editor switches between the interface table page and the subscription panel added
        // next.
        mainEditor = new BGEditor("table");
        mainEditor.addForm(panel);
        mainEditor.addForm(new DevicePortSubscriptionPanel());

        add(mainEditor, BorderLayout.CENTER);

        BGSwingUtilites.buildPopupMenu(table, mainEditor);

        // On each "edit" change the close action gets enabled with the event's old value: entering
        // edit (old false) disables close, leaving it (old true) enables it again, so the panel
        // cannot be closed mid-edit.
        editor.addPropertyChangeListener("edit",
            EventHandler.create(PropertyChangeListener.class, close, "enabled", "oldValue")
        );
    }

    /**
     * Entry point of the panel: binds the selected device, titles the border with it, switches to
     * the table page and loads its ports before opening.
     */
    AbstractBGUPanel<ClientContext, BGUPanel>.MenuAction interfaces = new AbstractBGUPanel<ClientContext, BGUPanel>.MenuAction("device.port", "Интерфейсы", ClientUtils.getIcon("fugue/network-ethernet"))
    {
        @Override
        public void actionPerformedImpl(ActionEvent e)
            throws Exception
        {
            currentDevice = parentModel.getSelectedRow();

            // Nothing is loaded for an empty selection or the tree's root row, and currentDevice
            // is left holding that value.
            if (currentDevice == null || currentDevice == parentModel.getRoot())
                return;

            BGSwingUtilites.wrapBorder(DeviceInterfacePanel.this, " Интерфейсы устройства " + currentDevice.getGuiTitle() + " ");
            mainEditor.show("table");
            // Refresh goes through InterfaceForm because that form's refresh action is what fills
            // the table for currentDevice.
            interfaceForm.performAction("refresh");
            performActionOpen();
        }
    };

    AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction close = new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("close", "Закрыть \"Интерфейсы\"")
    {
        @Override
        public void actionPerformedImpl(ActionEvent e)
            throws Exception
        {
            // Closing is delegated to the parent action, which receives the same event.
            getParentAction().actionPerformed(e);
        }
    };

    @Override
    protected void initActions()
    {
        // Panel-level refresh only forwards to InterfaceForm's refresh, so both reload the same
        // data; the save and delete actions call this one.
        new BGActionRefresh(e -> interfaceForm.performAction("refresh"));
    }

    /**
     * Index rows of the interface being edited; they live only here until InterfaceForm's save
     * copies them into the interface with setIndexList.
     */
    private BGTableModel<DeviceInterfaceIndex> interfaceIndexModel = new BGTableModel<DeviceInterfaceIndex>("Index")
    {
        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("Индекс", -1, 140, -1, "index", true);
            // Period column has no property id, so getValue below builds its text from both ends
            // of the period.
            addColumn("Период", -1, 200, -1, null, true);
        }

        @Override
        public Object getValue(DeviceInterfaceIndex val, int column)
            throws Exception
        {
            switch (column)
            {
                // Column 2 is the period: after the id column (0) and the index column (1).
                case 2:
                    return TimeUtils.formatPeriodWithTime(val.getTimeFrom(), val.getTimeTo());
                default:
                    return super.getValue(val, column);
            }
        }
    };

    /**
     * Editor for one DeviceInterface, shown under the table; it also hosts the index list and IP
     * category tree for that interface.
     */
    class InterfaceForm
        extends BGUPanel
    {
        private IntTextField inerface;
        private BGTextField title;
        private BGUComboBox<IdTitle> status;
        /**
         * True only between an edit action and the next save; save reads it to skip the uniqueness
         * check for existing interfaces and then resets it.
         */
        private boolean isEdit;
        private BGTextArea comment;
        /**
         * Interface being created or edited; InterfaceIndexForm reads its device id and port when
         * it creates an index row.
         */
        DeviceInterface current;
        private InetIpCategoryTreePanel categoryPanel;

        public InterfaceForm(ClientContext context)
        {
            super(new GridBagLayout(), context);
        }

        @Override
        protected void jbInit()
        {
            BGSwingUtilites.wrapBorder(this, " Редактор ");
            inerface = new IntTextField();
            // Lowest accepted value is -1, so the port field can hold -1 as well as zero and
            // positive numbers.
            inerface.setMinValue(-1);
            title = new BGTextField();
            status = new BGUComboBox<>();
            isEdit = false;
            // Ids here match the status codes that DeviceInterfaceTableModel turns back into the
            // same labels: 1 available, 0 reserved.
            List<IdTitle> data = new ArrayList<>();
            data.add(new IdTitle(1, "доступен"));
            data.add(new IdTitle(0, "зарезервирован"));
            status.setData(data);
            title.setMinimumSize(new Dimension(350, title.getPreferredSize().height));
            title.setPreferredSize(new Dimension(350, title.getPreferredSize().height));
            comment = new BGTextArea(0, 30);

            setLayout(new GridBagLayout());

            add(new JLabel("Интерфейс:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
            add(inerface,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 5), 0, 0));

            add(new JLabel("Название:"),
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            add(title,
                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 5), 0, 0));

            add(new JLabel("Статус:"),
                new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            add(status,
                new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 5), 0, 0));

            add(new JLabel("Комментарий:"),
                new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            add(new JScrollPane(comment),
                new GridBagConstraints(0, 7, 1, 1, 0.0, 1.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 5), 0, 0));
             // Right-hand side of the form: a tab with the index list and its own nested editor,
             // and a tab with the IP category tree.
             JTabbedPane tabbedPane = new JTabbedPane();
            JPanel indexPanel = new JPanel(new BorderLayout());
            BGUTable indexTable = new BGUTable(interfaceIndexModel);
            indexPanel.add(BGSwingUtilites.wrapEmptyBorder(new JScrollPane(indexTable)), BorderLayout.CENTER);
            BGEditor indexEditor = new BGEditor();
            indexEditor.setVisible(false);
            indexEditor.addForm(new InterfaceIndexForm());
            indexPanel.add(indexEditor, BorderLayout.SOUTH);

            BGDialogToolBar toolBar = new BGDialogToolBar();
            BGSwingUtilites.buildToolBar(toolBar, indexEditor);
            toolBar.compact();
            indexPanel.add(toolBar, BorderLayout.NORTH);
            // Index table and its editor are linked like the main table and InterfaceForm, giving
            // a second, nested level of editing.
            BGSwingUtilites.handleEdit(indexTable, indexEditor);

            categoryPanel = new InetIpCategoryTreePanel(null, false, getContext());
            tabbedPane.addTab("Индекс", indexPanel);
            tabbedPane.addTab("Категория IP-ресурсов", categoryPanel);

            add(tabbedPane,
                new GridBagConstraints(1, 0, 1, 8, 1.0, 1.0,
                    GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // While an index row is being edited, this form's save action is disabled (set to the
            // event's old value), so the interface cannot be saved with an index edit still open.
            indexEditor.addPropertyChangeListener("edit",
                EventHandler.create(PropertyChangeListener.class, getActionMap().get("ok"), "enabled", "oldValue")
            );

            // Same rule for the form's close action: it stays disabled until the index editor
            // leaves edit mode.
            indexEditor.addPropertyChangeListener("edit",
                EventHandler.create(PropertyChangeListener.class, getActionMap().get("close"), "enabled", "oldValue")
            );
        }

        @Override
        protected void initActions()
        {
            // Reloads everything this form depends on: clears the category cache, refetches the
            // device's ports when a device is selected, and refreshes the category tree in every
            // case.
            new BGActionRefresh(e ->
            {
                // Cleared before setData so the table's category column rebuilds the map from the
                // server when it renders the new rows.
                inetIpCategoryMap = null;
                if (currentDevice != null)
                    model.setData(deviceInterfaceService.devicePortList(devicePanel.getInvDeviceId(currentDevice), true));
                // refresh tree
                categoryPanel.performAction("refresh");
            });

            // Creating an interface first asks whether the device type allows individual
            // interfaces; if not, the thrown message stops the action before the form is touched.
            new BGActionNew(e ->
            {
                checkIsUniqueInterface(currentDevice.getDeviceTypeId());
                current = new DeviceInterface();
                // Only the device id is set up front; port and the other fields are copied from
                // the form on save.
                current.setDeviceId(devicePanel.getInvDeviceId(currentDevice));
                inerface.setText("");
                inerface.setEnabled(true);
                title.setText("");
                title.setEnabled(true);
                comment.setText("");
                categoryPanel.performAction("refresh");
                // A new interface starts with no index rows, so rows added through
                // InterfaceIndexForm belong only to it.
                interfaceIndexModel.setData(new ArrayList<>());
                performActionOpen();
            });

            // Loads the selected table row into the form; with no selection nothing changes.
            new BGActionEdit(e ->
            {
                current = DeviceInterfacePanel.this.model.getSelectedRow();
                if (current == null)
                    return;
                inerface.setValue(current.getPort());
                // Port is the key used by save and delete, so it cannot be changed for an existing
                // interface; the disabled field also makes save skip the duplicate check.
                inerface.setEnabled(false);
                status.setSelectedItem(current.getStatus());
                title.setText(current.getTitle());
                isEdit = true;
                // Title stays editable only when the device type allows individual interfaces.
                title.setEnabled(inetDeviceService.isUniqueInterface(currentDevice.getDeviceTypeId()));
                comment.setText(current.getComment());
                categoryPanel.performAction("refresh");
                categoryPanel.setSelectedCategoryId(current.getIpCategoryId());
                // Index rows are copied into a new list, so table edits change that list while the
                // individual index objects are shared with current.
                interfaceIndexModel.setData(new ArrayList<>(current.getIndexList()));
                performActionOpen();
            });

            // Saves current: checks permission for new interfaces, rejects a duplicate port,
            // copies the form into current and sends it to the service.
            new DefaultAction("ok", "Сохранить")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    // проверка экшена на разрешение работы
                    if (!isEdit)
                        checkIsUniqueInterface(currentDevice.getDeviceTypeId());

                    // Reset before anything can fail, so a later save after this one counts as a
                    // new interface unless edit runs again.
                    isEdit = false;

                    try
                    {
                        // The port value is cast to int before it is compared with existing ports
                        // and stored.
                        int port = (int)inerface.getValue();

                        // Duplicate check runs only for new interfaces, whose port field is
                        // enabled; it scans the device's ports fetched with the flag false, e.g.
                        // entering 5 when port 5 exists shows the error and saves nothing.
                        if (inerface.isEnabled())
                            for (DeviceInterface iface : deviceInterfaceService.devicePortList(devicePanel.getInvDeviceId(currentDevice), false))
                                if (iface.getPort() == port)
                                {
                                    ClientUtils.showErrorMessageDialog("Интерфейс уже существует!");
                                    return;
                                }

                        current.setPort(port);
                        current.setTitle(title.getText());
                        current.setStatus(status.getSelectedItem().getId());
                        current.setComment(comment.getText());
                        // No selected category is stored as id 0.
                        current.setIpCategoryId(categoryPanel.getSelectedCategory() != null ? categoryPanel.getSelectedCategory().getId() : 0);
                        // Index rows edited in memory by InterfaceIndexForm reach the interface
                        // only here.
                        current.setIndexList(interfaceIndexModel.getRows());
                        deviceInterfaceService.devicePortUpdate(current, false);

                        // Closing the editor before reselecting, so the table shows the saved row
                        // as selected.
                        performActionClose();

                        model.setSelectedRow(current);
                    }
                    finally
                    {
                        // Runs even after the duplicate-port return or a failed service call, so
                        // the table always reloads from the server.
                        DeviceInterfacePanel.this.performAction("refresh");
                    }
                }
            };

            // Deleting also requires a device type that allows individual interfaces; the check
            // runs before the selection is read.
            new BGActionDelete(e ->
            {
                checkIsUniqueInterface(currentDevice.getDeviceTypeId());
                current = model.getSelectedRow();
                if (current == null)
                    return;

                if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите удалить интерфейс?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    // Removal is keyed by device id and port, the same pair the duplicate check on
                    // save relies on.
                    deviceInterfaceService.devicePortDelete(current.getDeviceId(), current.getPort());
                    performActionClose();
                    DeviceInterfacePanel.this.performAction("refresh");
                }
            });
        }
    }

    /**
     * Editor for a single index row of the interface open in InterfaceForm; it only changes
     * interfaceIndexModel and never calls the server.
     */
    class InterfaceIndexForm
        extends BGUPanel
    {
        private IntTextField index;
        private BGCalendarButton dateFrom;
        private BGTextField timeFrom;
        private BGCalendarButton dateTo;
        private BGTextField timeTo;
        /**
         * Row being edited; null means the next OK creates a new row.
         */
        DeviceInterfaceIndex current;

        /**
         * Date and time fields are created here, before jbInit lays them out, while the index
         * field is created in jbInit itself.
         */
        public InterfaceIndexForm()
        {
            super(new GridBagLayout());
            dateFrom = new BGCalendarButton();
            timeFrom = new BGTextField(8);
            dateTo = new BGCalendarButton();
            timeTo = new BGTextField(8);
        }

        @Override
        protected void jbInit()
            throws Exception
        {
            index = new IntTextField();

            JPanel periodPanel = new JPanel(new GridBagLayout());

            timeFrom.setHorizontalAlignment(JTextField.CENTER);
            timeTo.setHorizontalAlignment(JTextField.CENTER);

            periodPanel.add(new JLabel("с"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 5), 0, 0));
            periodPanel.add(dateFrom,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
            periodPanel.add(timeFrom,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
            periodPanel.add(new JLabel("по"),
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
            periodPanel.add(dateTo,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
            periodPanel.add(timeTo,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));

            add(BGSwingUtilites.wrapBorder(index, "Индекс"),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            add(BGSwingUtilites.wrapBorder(periodPanel, "Период"),
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        @Override
        protected void initActions()
        {
            new BGActionNew(e ->
            {
                // Clearing current is what tells the OK action to create and append a new row
                // instead of updating one.
                current = null;
                dateFrom.setLocalDate(null);
                timeFrom.setText("");
                dateTo.setLocalDate(null);
                timeTo.setText("");
                index.setText("");
                performActionOpen();
            });

            // Loads the selected index row, splitting each period end into a date for the calendar
            // button and HH:mm:ss text for the time field.
            new BGActionEdit(e ->
            {
                current = DeviceInterfacePanel.this.interfaceIndexModel.getSelectedRow();
                if (current == null)
                    return;
                dateFrom.setLocalDate(TimeUtils.convertDateToLocalDate(current.getTimeFrom()));
                dateFrom.setEnabled(true);
                timeFrom.setText(TimeUtils.format(current.getTimeFrom(), "HH:mm:ss"));
                timeFrom.setEnabled(true);
                dateTo.setLocalDate(TimeUtils.convertDateToLocalDate(current.getTimeTo()));
                dateTo.setEnabled(true);
                timeTo.setText(TimeUtils.format(current.getTimeTo(), "HH:mm:ss"));
                timeTo.setEnabled(true);
                index.setValue(current.getIndex());
                performActionOpen();
            });

            // Combines each date with its time text, writes index and period into current and adds
            // it to the table when it is new.
            new DefaultAction("ok", "Ок")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    boolean create = false;

                    // Assignment inside the condition both records whether this is a create and
                    // chooses the branch.
                    if (create = (current == null))
                    {
                        current = new DeviceInterfaceIndex();
                        // A new row takes device id and port from the interface currently in
                        // InterfaceForm.
                        current.setDeviceId(interfaceForm.current.getDeviceId());
                        current.setPort(interfaceForm.current.getPort());
                    }

                    // From the picked day the time is cleared, then hour, minute and second come
                    // from the text: a day with "14:30:05" gives that day at 14:30:05; when
                    // parsing yields null the day stays at its cleared time.
                    Calendar tempTimeFrom = dateFrom.getCalendar();
                    if (tempTimeFrom != null)
                    {
                        TimeUtils.clear_HOUR_MIN_MIL_SEC(tempTimeFrom);
                        Calendar from = TimeUtils.parseCalendar(timeFrom.getText(), "HH:mm:ss");
                        if (from != null)
                        {
                            tempTimeFrom.set(Calendar.HOUR_OF_DAY, from.get(Calendar.HOUR_OF_DAY));
                            tempTimeFrom.set(Calendar.MINUTE, from.get(Calendar.MINUTE));
                            tempTimeFrom.set(Calendar.SECOND, from.get(Calendar.SECOND));
                        }
                    }

                    // End of the period is built the same way as the start.
                    Calendar tempTimeTo = dateTo.getCalendar();
                    if (tempTimeTo != null)
                    {
                        TimeUtils.clear_HOUR_MIN_MIL_SEC(tempTimeTo);
                        Calendar to = TimeUtils.parseCalendar(timeTo.getText(), "HH:mm:ss");
                        if (to != null)
                        {
                            tempTimeTo.set(Calendar.HOUR_OF_DAY, to.get(Calendar.HOUR_OF_DAY));
                            tempTimeTo.set(Calendar.MINUTE, to.get(Calendar.MINUTE));
                            tempTimeTo.set(Calendar.SECOND, to.get(Calendar.SECOND));
                        }
                    }

                    // When no date was picked the calendar is null and that null is what reaches
                    // the converter.
                    current.setTimeFrom(TimeUtils.convertCalendarToDate(tempTimeFrom));
                    current.setTimeTo(TimeUtils.convertCalendarToDate(tempTimeTo));
                    current.setIndex((int)index.getValue());

                    // Edited rows are already in the model, since current came from it, so only
                    // new rows are appended.
                    if (create)
                        interfaceIndexModel.addRow(current);

                    // Needed after editing in place, because the model is not told that the row's
                    // fields changed.
                    interfaceIndexModel.fireTableDataChanged();

                    performActionClose();
                }
            };

            // Deletes only from the in-memory list; the removal is stored when the interface is
            // saved.
            new BGActionDelete(e -> interfaceIndexModel.deleteSelectedRows());
        }
    }

    /**
     * Throws a message exception, which stops the calling action, when the inet device service
     * says the current device's type does not allow individual interfaces; the type is read from
     * currentDevice, not from typeId.
     */
    private void checkIsUniqueInterface(int typeId)
        throws Exception
    {
        if (!inetDeviceService.isUniqueInterface(currentDevice.getDeviceTypeId()))
            throw new BGMessageException("Интерфейс \"" + currentDevice + "\" нельзя добавлять/удалять, т.к. индивидуальные интерфейсы не разрешены в типе устройства");
    }

    /**
     * Loads the category list once and keeps it until a refresh sets the field back to null; the
     * map is looked up by an interface's IP category id.
     */
    private Map<Integer, IpCategory> getInetIpCategoryMap()
        throws Exception
    {
        if (inetIpCategoryMap == null)
            inetIpCategoryMap = Id.newMap(getResourceService().ipCategoryList());

        return inetIpCategoryMap;
    }

    /**
     * Service port is looked up on first use and reused afterwards.
     */
    private ResourceService getResourceService()
    {
        if (resourceService == null)
            resourceService = getContext().getPort(ResourceService.class);

        return resourceService;
    }

    /**
     * Table model for the device's interfaces, built with "port" as its identifier.
     */
    class DeviceInterfaceTableModel
        extends BGTableModel<DeviceInterface>
    {
        public DeviceInterfaceTableModel()
        {
            super("port");
        }

        @Override
        protected void initColumns()
        {
            addColumn("Интерфейс", -1, 120, 200, "port", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Название", -1, 180, 240, "title", true,  HorizontalAlignmentTableCellRenderer.LEFT());
            // This column shares the "port" identifier with the first one, so getValue reaches the
            // same case for both. That case tells them apart by column number, so only this
            // column shows the current index when one applies.
            addColumn("Индекс", -1, 120, 120, "port", true);
            addColumn("Статус", -1, 120, 120, "status", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Категория IP", -1, 180, 240, "categoryIP", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Подписчик", -1, 200, -1, "subscriberTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, 240, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(DeviceInterface val, int column)
            throws Exception
        {
            // Columns are dispatched by identifier, so two columns with the same identifier reach
            // one case and must be told apart by number.
            String identifier = getIdentifier(column);
            switch (identifier)
            {
                case "port":
                    // Column 0 is the Interface column and always shows the plain port number.
                    if (column == 0)
                        return val.getPort();

                    // For the Index column the shown value is the first index whose period
                    // contains the current moment, falling back to the port number.
                    List<DeviceInterfaceIndex> indexList = val.getIndexList();

                    // E.g. port 5 with indexes 101 (expired) and 102 (covering now) shows 102;
                    // with none covering now, or an empty or null list, it shows 5.
                    if (indexList != null && indexList.size() != 0)
                    {
                        Date now = new Date();
                        // the index valid right now wins over the port number
                        for (DeviceInterfaceIndex index : indexList)
                            if (RangeUtils.inRange(now, now, index.getTimeFrom(), index.getTimeTo()))
                                return index.getIndex();

                        // List order decides when several periods cover now: the first such row in
                        // the list wins.
                        return val.getPort();
                    }
                    else
                        return val.getPort();

                case "status":
                    // Codes match the status combo in InterfaceForm; any other code leaves the
                    // cell empty with null.
                    switch (val.getStatus())
                    {
                        case 0:
                            return "зарезервирован";
                        case 1:
                            return "доступен";
                    }
                    return null;

                case "categoryIP":
                    // An unknown or zero category id has no map entry and shows an empty string.
                    IpCategory ipCategory = getInetIpCategoryMap().get(val.getIpCategoryId());
                    return ipCategory != null ? ipCategory.getGuiTitle() : "";

                default:
                    return super.getValue(val, column);
            }
        }
    }
}
