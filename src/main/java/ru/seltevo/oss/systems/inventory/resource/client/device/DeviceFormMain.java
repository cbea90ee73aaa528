/*
 * Builds a Swing form for editing one device of a device tree. The left side holds the parameter
 * fields, plus a groups tab when the panel is not in library mode. The right side holds
 * configuration tabs that a button can swap for a read-only preview fetched from the service. The
 * "new" and "edit" actions take the device from the shared currentRef, fill the fields and forward
 * the same command to every panel in panels; "ok" writes the fields back into that same object and
 * then forwards "ok". Subclasses plug in through the empty hooks addPanelAfterSecret,
 * addContigTabs, showCustomValues and saveCustomValues, while cut and paste share one set of
 * device ids.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device;

import seltevo.billing.module.common.BGPasswordField;
import seltevo.billing.module.common.BGTextArea;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGConfigEditor;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.tree.BGUCheckTree;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;

/**
 * D and T bind the form to one device bean and its type class, so the type combo boxes, the
 * service and the device written on save all use the same pair.
 */
public class DeviceFormMain<D extends Device<D, T>, T extends DeviceType> extends BGUPanel {
    /**
     * Read by jbInit to choose the checkbox label: "inet" and "voice" get their own text, and any
     * other value, including the empty default, gets the OrderManager text.
     */
    protected String module = "";
    protected final DevicePanel<D, T> devicePanel;
    protected DeviceTextField deviceId;
    protected BGTextArea deviceTitle;
    protected DeviceTextField identifier;
    /**
     * The custom* fields hold override values; they are placed on screen only when the device
     * panel is not in library mode (see addRedefinitionField).
     */
    protected DeviceTextField customIdentifier;
    protected DeviceTextField host;
    protected DeviceTextField customHost;
    protected BGControlPanelPeriod period = new BGControlPanelPeriod();
    protected DeviceTextField user;
    protected BGPasswordField password;
    protected BGPasswordField secret;
    protected BGUComboBox<T> deviceType;
    protected BGUComboBox<T> customDeviceType;
    protected BGUCheckTree<DeviceGroup> deviceGroup;
    /**
     * Created only in non-library mode with neeDeviceGroup true, so it stays null otherwise.
     */
    protected BGUCheckTree<DeviceGroup> customDeviceGroup;
    protected BGConfigEditor config;
    /**
     * Created only in non-library mode, so it is null in library mode.
     */
    protected BGConfigEditor customConfig;
    protected BGConfigEditor configPreview;
    /**
     * Switches configPanel between the card "config" (the editing tabs) and the card
     * "configPreview" (the read-only preview).
     */
    protected CardLayout configPanelLayout;
    protected JPanel configPanel;
    protected JCheckBox orderManagerDisabled;
    protected JTextArea comment;
    /**
     * Shared holder that new and edit read from; current is the object those actions take from it,
     * and both the save action and setEntitySpecId write into it.
     */
    protected final AtomicReference<D> currentRef;
    protected D current;
    protected DeviceService<D, T> wsDevice;
    /**
     * Read only inside jbInit, so it must be changed before jbInit runs; when false no group tree
     * is laid out, yet deviceGroup is still filled on new and edit and read on save.
     */
    protected boolean neeDeviceGroup = true;
    protected JPanel paramPanel;
    /**
     * Extra panels that receive the same "new", "edit" and "ok" commands as this form, in list
     * order; the list starts empty.
     */
    protected List<BGUPanel> panels = new ArrayList<>();

    /**
     * Takes the device service from devicePanel and stores the mode string; no components exist
     * until jbInit builds them.
     */
    public DeviceFormMain(DevicePanel<D, T> devicePanel, AtomicReference<D> currentRef, String module) {
        super(new BorderLayout());
        this.wsDevice = devicePanel.getWs();
        this.devicePanel = devicePanel;
        this.currentRef = currentRef;
        this.module = module;
    }

    @Override
    protected void jbInit() {
        deviceId = new DeviceTextField(7);
        // The background is captured before setEditable(false) and set again afterwards, so the
        // read-only id field keeps the colour of an editable field.
        Color bgColor = deviceId.getBackground();
        deviceId.setEditable(false);
        deviceId.setBackground(bgColor);
        deviceTitle = new BGTextArea(2, 30);
        deviceTitle.setEditable(false);
        identifier = new DeviceTextField();
        customIdentifier = new DeviceTextField();
        host = new DeviceTextField();
        customHost = new DeviceTextField();
        config = new BGConfigEditor();
        configPreview = new BGConfigEditor();
        configPreview.setEditable(false);
        deviceType = new BGUComboBox<>();
        customDeviceType = new BGUComboBox<>();
        deviceGroup = new BGUCheckTree<>(DeviceGroup.class);
        user = new DeviceTextField();
        password = new BGPasswordField();
        secret = new BGPasswordField();

        String orderManagerText;
        // Picks the checkbox text by module once at build time; the listener further down builds
        // its confirm text from the context module instead.
        switch (module) {
            case "inet":
                orderManagerText = "обработчик активации сервисов отключен";
                break;
            case "voice":
                orderManagerText = "обработчик активации аккаунта отключен";
                break;
            default:
                orderManagerText = "OrderManager отключен";
        }
        orderManagerDisabled = new JCheckBox(orderManagerText);

        comment = new JTextArea(2, 20);
        comment.setLineWrap(true);
        comment.setWrapStyleWord(true);
        comment.setMargin(new Insets(3, 3, 3, 3));

        // The variable panel is reassigned twice later, first to the groups panel and then to the
        // right-hand config panel, so paramPanel is the only lasting reference to the parameter
        // panel.
        JPanel panel = new JPanel(new GridBagLayout());
        BGSwingUtilites.wrapEmptyBorder(panel);
        this.paramPanel = panel;
        JTabbedPane leftTabbedPane = null;

        // In non-library mode the parameter panel sits in a scrolled "Параметры" tab; in library
        // mode it is wrapped in a scroll pane further down, with the group tree appended to it.
        if (!devicePanel.isLibrary()) {
            leftTabbedPane = new JTabbedPane();
            JScrollPane scrollPane = new JScrollPane(BGSwingUtilites.wrapEmptyBorder(panel, true),
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(null);
            leftTabbedPane.addTab("Параметры", scrollPane);
        }

        // Every row uses column 0 with a RELATIVE row, so each add call places its component on
        // the next row, and the order of the calls is the order on screen.
        panel.add(getIdPanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));

        panel.add(new JLabel("Название:"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 5), 0, 0));
        panel.add(new JScrollPane(deviceTitle),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(3, 0, 0, 0), 0, 0));

        panel.add(new JLabel("Идентификатор:"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 5), 0, 0));
        // Giving this field weightx 1 lets the single column stretch to the panel width.
        panel.add(identifier,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 0, 0, 0), 0, 0));
        addRedefinitionField(panel, "Идентификатор (переопределение):", customIdentifier);

        panel.add(new JLabel("Хост/порт:"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 0), 0, 0));
        panel.add(host,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 0, 0, 0), 0, 0));
        addRedefinitionField(panel, "Хост/порт (переопределение):", customHost);

        panel.add(new JLabel("Логин:"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 0), 0, 0));
        panel.add(user,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 0, 0, 0), 0, 0));

        panel.add(new JLabel("Пароль:"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 0), 0, 0));
        panel.add(password,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 0, 0, 0), 0, 0));

        panel.add(new JLabel("Community/secret:"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 0), 0, 0));
        panel.add(secret,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 0, 0, 0), 0, 0));

        // paramPanel is already set at this point, so an override can append rows there between
        // the secret field and the device type rows.
        addPanelAfterSecret();

        panel.add(new JLabel("Тип устройства:"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 0), 0, 0));
        panel.add(deviceType,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 0, 0, 0), 0, 0));
        addRedefinitionField(panel, "Тип устройства (переопределение):", customDeviceType);

        panel.add(orderManagerDisabled,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1D, 0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 0, 0, 0), 0, 0));

        panel.add(period,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1D, 0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 0, 0, 0), 0, 0));

        panel.add(new JLabel("Комментарий:"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 0), 0, 0));
        panel.add(new JScrollPane(comment),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1D, 0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(3, 0, 0, 0), 0, 0));

        Component leftComponent = null;
        if (!devicePanel.isLibrary()) {
            // The glue takes all extra height (weighty 1), which keeps the rows above it packed at
            // the top.
            panel.add(Box.createGlue(),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1D, 1D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 0, 0), 0, 0));

            // In non-library mode the main group tree and the addition tree go to a separate
            // "Группы" tab.
            if (neeDeviceGroup) {
                customDeviceGroup = new BGUCheckTree<>(DeviceGroup.class);
                panel = new JPanel(new GridBagLayout());
                BGSwingUtilites.wrapEmptyBorder(panel);

                panel.add(new JLabel("Группы устройства:"),
                        new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));
                // Both trees use weighty 0.5, so they split the tab height equally.
                panel.add(new JScrollPane(deviceGroup),
                        new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1D, 0.5D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(3, 0, 0, 0), 0, 0));

                panel.add(new JLabel("Группы устройства (дополнение):"),
                        new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(5, 0, 0, 0), 0, 0));
                panel.add(new JScrollPane(customDeviceGroup),
                        new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1D, 0.5D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(3, 0, 0, 0), 0, 0));

                leftTabbedPane.addTab("Группы", panel);
            }

            leftComponent = leftTabbedPane;
        } else {
            // In library mode only the main group tree is shown, appended to the parameter panel
            // with a preferred height of 130 and weighty 1.
            if (neeDeviceGroup) {
                JScrollPane pane = new JScrollPane(deviceGroup);
                pane.setPreferredSize(new Dimension(0, 130));

                panel.add(new JLabel("Группы устройства:"),
                        new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(5, 0, 0, 0), 0, 0));
                panel.add(pane,
                        new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1D, 1D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(3, 0, 0, 0), 0, 0));
            }

            panel.add(Box.createGlue(),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1D, 1D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 0, 0), 0, 0));

            JScrollPane scrollPane = new JScrollPane(BGSwingUtilites.wrapEmptyBorder(panel, true),
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(null);
            leftComponent = scrollPane;
        }

        // Right side: the preview toggle button sits at column 1, row 0, anchored south-east, and
        // the card panel spans both columns in row 1 with all extra space.
        panel = new JPanel(new GridBagLayout());
        BGSwingUtilites.wrapEmptyBorder(panel);
        panel.add(new BGButton(configPreviewToggle),
                new GridBagConstraints(1, 0, 1, 1, 0D, 0D, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        JTabbedPane tabbed = new JTabbedPane();

        // Subclass hook: tabs added here appear before the "Конфигурация" tab.
        addContigTabs(tabbed);

        tabbed.addTab("Конфигурация", BGSwingUtilites.wrapEmptyBorder(config));

        if (!devicePanel.isLibrary()) {
            customConfig = new BGConfigEditor();
            tabbed.addTab("Конфигурация (переопределение)", BGSwingUtilites.wrapEmptyBorder(customConfig));
        }

        // The "config" card is added first, so CardLayout shows the editing tabs initially.
        configPanelLayout = new CardLayout();
        configPanel = new JPanel(configPanelLayout);
        configPanel.add(tabbed, "config");
        configPanel.add(configPreview, "configPreview");

        panel.add(configPanel, new GridBagConstraints(0, 1, 2, 1, 1D, 1D,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 0, 0, 0), 0, 0));

        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT,
                leftComponent, panel, 400L);
        add(splitPane, BorderLayout.CENTER);

        // Whenever either type combo fires, the entity spec id of current is recomputed from the
        // two selections.
        deviceType.addActionListener(e -> setEntitySpecId());
        customDeviceType.addActionListener(e -> setEntitySpecId());

        // If the user declines the confirmation, the checkbox is set back to its previous state,
        // so the change only sticks once it is confirmed.
        orderManagerDisabled.addActionListener(e -> {
            String title = "OrderManager";
            if (getContext() != null && "inet".equals(getContext().getModule())) {
                title = "обработчик активации сервисов";
            }

            if (orderManagerDisabled.isSelected()) {
                if (!BGSwingUtilites.confirm("Вы действительно хотите отключить " + title, null)) {
                    orderManagerDisabled.setSelected(false);
                }
            } else {
                if (!BGSwingUtilites.confirm("Вы действительно хотите включить " + title, null)) {
                    orderManagerDisabled.setSelected(true);
                }
            }
        });
    }

    /**
     * Empty hook: subclasses add their own configuration tabs here.
     */
    protected void addContigTabs(JTabbedPane tabbed) {

    }

    /**
     * The override type wins when it is selected and has a positive spec id; otherwise the main
     * type is used, and 0 is stored when neither is positive. Example: override spec id 0 and main
     * spec id 7 gives 7, while override 5 and main 7 gives 5.
     */
    private void setEntitySpecId() {
        int deviceEntitySpecId = 0;

        T typeId = customDeviceType.getSelectedItem();
        if (typeId != null && typeId.getDeviceEntitySpecId() > 0) {
            deviceEntitySpecId = typeId.getDeviceEntitySpecId();
        } else {
            typeId = deviceType.getSelectedItem();
            if (typeId != null && typeId.getDeviceEntitySpecId() > 0) {
                deviceEntitySpecId = typeId.getDeviceEntitySpecId();
            }
        }
        current.setEntitySpecId(deviceEntitySpecId);
    }

    /**
     * The label and the id field share row 0 with RELATIVE columns, so they sit side by side.
     */
    private JPanel getIdPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("ID#"),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        panel.add(deviceId,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 5, 0, 0), 0, 0));

        return panel;
    }

    /**
     * In library mode both the label and the field are skipped, so the override component is never
     * placed on the panel.
     */
    protected void addRedefinitionField(JPanel panel, String labeltext, Component field) {
        if (!devicePanel.isLibrary()) {
            panel.add(new JLabel(labeltext),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(5, 0, 0, 0), 0, 0));
            panel.add(field,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1D, 0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(3, 0, 0, 0), 0, 0));
        }
    }

    /**
     * Empty hook: called from jbInit right after the secret row; overrides can append rows to
     * paramPanel.
     */
    protected void addPanelAfterSecret() {

    }

    /**
     * The toggle decides its branch by config.isShowing(). While the main config tab is visible,
     * it asks the service for a preview by current's id, shows it and renames the button to
     * "Редактирование". In every other case, including when another tab is selected, it shows the
     * "config" card and restores the original label.
     */
    DefaultAction configPreviewToggle = new DefaultAction("ok.configPreviewToggle",
            "Текущая конфигурация") {
        @Override
        protected void init(JComponent panel, String command, KeyStroke stroke) {
            super.init(panel, command, stroke);
            putValue(SHORT_DESCRIPTION, "Просмотреть полную конфигурацию устройства с учетом родительских устройств и типов устройств");
        }

        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception {
            if (config.isShowing()) {
                String preview = wsDevice.deviceConfigPreview(current.getId());
                configPreview.setText(preview);
                configPanelLayout.show(configPanel, "configPreview");
                putValue(Action.NAME, "Редактирование");
                putValue(Action.SHORT_DESCRIPTION, "Перейти к редактированию");
            } else {
                configPanelLayout.show(configPanel, "config");
                putValue(Action.NAME, "Текущая конфигурация");
                putValue(Action.SHORT_DESCRIPTION, "Просмотреть полную конфигурацию устройства с учетом родительских устройств и типов устройств");
            }
        }
    };

    /**
     * Returns only the main type selection; the override combo is not consulted.
     */
    public DeviceType getSelectedDeviceType() {
        return deviceType.getSelectedItem();
    }

    @Override
    protected void initActions() {
        // New: reuses the object in currentRef, setting its id to -1 and giving it an empty
        // attribute map. When a row is selected in the device table, that row becomes the parent.
        new BGActionNew(e -> {
            current = currentRef.get();
            current.setId(-1);
            current.setEntityAttributes(new HashMap<>());
            for (BGUPanel p : panels) {
                p.performAction("new");
            }

            devicePanel.getModel().optSelectedRow().ifPresent(parent ->
                    current.setParentId(parent.getId())
            );
            deviceId.setText("");
            deviceTitle.setText("");
            identifier.setText("");
            host.setText("");
            period.setLocalDateFrom(null);
            period.setLocalDateTo(null);
            user.setText("");
            password.setText("");
            secret.setText("");

            // The type list is sorted by title in place before both combo boxes are filled; the
            // edit action leaves the list in directory order.
            List<T> deviceTypeList = getContext().getDirectory(devicePanel.getDeviceTypeClass()).list();
            deviceTypeList.sort(Comparator.comparing(IdTitle::getTitle));

            initDeviceTypeCombobox(deviceTypeList);
            if (customDeviceType != null) {
                initCustomDeviceTypeCombo(deviceTypeList);
            }

            // The group tree is reloaded from the service with nothing checked.
            deviceGroup.setData(wsDevice.deviceGroupRoot());
            deviceGroup.expand();
            orderManagerDisabled.setSelected(false);
            comment.setText("");
            config.setText("");
            showCustomValues();
        });

        // Edit: does nothing when the holder is empty; otherwise it notifies the extra panels and
        // then loads every field from current.
        new BGActionEdit(e -> {
            current = currentRef.get();
            if (current != null) {
                for (BGUPanel p : panels) {
                    p.performAction("edit");
                }

                // The id is formatted as a plain decimal integer.
                deviceId.setText(String.format("%d", current.getId()));
                deviceTitle.setText(current.getTitle());
                identifier.setText(current.getIdentifier());
                host.setText(current.getHost());
                period.setDateFrom(current.getDateFrom());
                period.setDateTo(current.getDateTo());
                user.setText(current.getUsername());
                password.setText(current.getPassword());
                secret.setText(current.getSecret());

                List<T> deviceTypeList = getContext().getDirectory(devicePanel.getDeviceTypeClass()).list();

                initDeviceTypeCombobox(deviceTypeList);
                if (customDeviceType != null) {
                    initCustomDeviceTypeCombo(deviceTypeList);
                }

                // The combo is given the numeric type id, not a T object; the override selection
                // is left to showCustomValues.
                int deviceTypeId = current.getDeviceTypeId();
                deviceType.setSelectedItem(deviceTypeId);

                orderManagerDisabled.setSelected(current.isOrderManagerDisabled());

                DeviceGroup deviceGroupRoot = wsDevice.deviceGroupRoot();

                // A null set of group ids is treated as an empty set, so the tree loads with
                // nothing checked.
                deviceGroup.setData(deviceGroupRoot, current.getDeviceGroupIds() != null ? current.getDeviceGroupIds() : Collections.emptySet());
                deviceGroup.expand();

                comment.setText(current.getComment());
                config.setText(current.getConfig());
                showCustomValues();
            }
        });

        // Save copies the fields into current. The type id is written only when a type is
        // selected, and the title, which is not editable here, is not written back.
        // saveCustomValues runs before the extra panels get "ok".
        new DefaultAction("ok", "Сохранить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                if (deviceType.getSelectedItem() != null) {
                    current.setDeviceTypeId(deviceType.getSelectedItem().getId());
                }
                current.setDeviceGroupIds(deviceGroup.getChecked());
                current.setIdentifier(identifier.getText());
                current.setHost(host.getText());
                current.setDateFrom(period.getDateFrom());
                current.setDateTo(period.getDateTo());
                current.setUsername(user.getText());
                // Password fields return char arrays, so both values are turned into Strings
                // before they are stored.
                current.setPassword(new String(password.getPassword()));
                current.setSecret(new String(secret.getPassword()));
                current.setComment(comment.getText());
                current.setConfig(config.getText());
                current.setOrderManagerDisabled(orderManagerDisabled.isSelected());
                saveCustomValues();
                for (BGUPanel p : panels) {
                    p.performAction("ok");
                }

            }
        };

        {
            // ids of devices cut, moved under the selected device on paste
            final Set<Integer> cutset = new HashSet<Integer>();

            // Each cut clears the set first, so it replaces any earlier cut; when the model
            // returns null rows the set stays empty.
            new MenuAction("device.cut", "Вырезать", ClientUtils.getIcon("cut")) {

                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception {

                    cutset.clear();
                    List<D> rows = devicePanel.getModel().getSelectedRows();
                    if (rows == null)
                        return;
                    for (D d : rows) {
                        cutset.add(d.getId());
                    }
                }
            };

            // Paste needs a selected row as the new parent and a non-empty cut set. The set is
            // cleared after the move, so pasting again does nothing until the next cut, and the
            // table is then refreshed.
            new MenuAction("device.paste", "Вставить", ClientUtils.getIcon("paste")) {

                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception {

                    D parentDevice = devicePanel.getModel().getSelectedRow();

                    if (parentDevice != null && cutset.size() > 0) {
                        devicePanel.deviceMove(parentDevice.getId(), cutset);
                        cutset.clear();
                        devicePanel.performAction("refresh");
                    }
                }
            };

            // Delete is forwarded as the "delete" command of the device panel.
            new MenuAction("device.delete", "Удалить", ClientUtils.getIcon("delete")) {

                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception {
                    devicePanel.performAction("delete");
                }
            };
        }
    }

    /**
     * A "---" entry with id -1 is put first, so the user can choose to have no override type; the
     * caller's list is copied, not changed.
     */
    protected void initCustomDeviceTypeCombo(List<T> deviceTypeList) {
        List<T> data = new ArrayList<>(deviceTypeList);
        data.add(0, devicePanel.newDeviceType(-1, "---"));
        customDeviceType.setData(data);
    }

    /**
     * Two entries are put before the real types: "Папка" with id 0 at index 0 and "-----" with id
     * -1 at index 1. Real types therefore start at index 2.
     */
    protected void initDeviceTypeCombobox(List<T> deviceTypeList) {
        List<T> data = new ArrayList<>(deviceTypeList);
        data.add(0, devicePanel.newDeviceType(0, "Папка"));
        data.add(1, devicePanel.newDeviceType(-1, "-----"));
        deviceType.setData(data);
    }

    /**
     * Empty hook: runs during save after the standard fields are written and before the extra
     * panels get "ok".
     */
    protected void saveCustomValues() {

    }

    /**
     * Empty hook: runs at the end of both new and edit, after the standard fields are filled.
     */
    protected void showCustomValues() {
    }

    /**
     * Text field with a bold font and left alignment; both constructors apply the same styling,
     * one with the default width and one with a set column count.
     */
    public static class DeviceTextField extends BGTextField {
        public DeviceTextField() {
            setHorizontalAlignment(SwingConstants.LEFT);
            setFont(getFont().deriveFont(Font.BOLD));
        }

        public DeviceTextField(int cols) {
            super(cols);
            setHorizontalAlignment(SwingConstants.LEFT);
            setFont(getFont().deriveFont(Font.BOLD));
        }
    }
}
