/*
 * Holds the filter controls for a device list shown by a DevicePanel, split into a general tab and
 * an address tab. The general tab offers ID, identifier, host, type, active state and a checkable
 * group tree, and it loads its type list and group tree in the background, applying them on the
 * Swing thread. getFilters turns only the address tab into FilterEntityAttr entries. The "find"
 * action, also bound to Ctrl+Enter, reruns the device panel's own "refresh". "clear", bound to
 * Ctrl+Backspace, resets both tabs. The address panel is created in jbInit, so getFilters and
 * "clear" need jbInit to have run.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.tree.BGUCheckTree;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.client.filter.FilterEntityAttrAddressPanel;
import ru.seltevo.oss.kernel.entity.client.filter.FilterPanel;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

public class DeviceFilter<D extends Device<D, T>, T extends DeviceType>
    extends FilterPanel
{
    private final DevicePanel<D, T> deviceTablePanel;
    /**
     * Null until jbInit; getFilters and the "clear" action dereference it.
     */
    private FilterEntityAttrAddressPanel addressFilter;

    /**
     * Package-visible together with its fields, so code in the same package can read the
     * general-tab controls directly.
     */
    DeviceFilterMain mainFilter = new DeviceFilterMain();


    public DeviceFilter(DevicePanel<D, T> deviceTablePanel, ClientContext context)
    {
        super(context);

        this.deviceTablePanel = deviceTablePanel;
    }

    /**
     * Returns an empty list when the address panel yields no filter; otherwise it returns a list
     * with that single entry.
     */
    public List<FilterEntityAttr> getFilters()
    {
        List<FilterEntityAttr> result = new ArrayList<>();

        FilterEntityAttr filterAddress = addressFilter.getFilter();
        if (filterAddress != null)
            result.add(filterAddress);

        return result;
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh(e -> {
        });

        new BGDefaultAction("clear", "X", e -> {
            mainFilter.clearFilter();
            addressFilter.clearFilter();
        });

        // Searching is done by the device panel: this looks up its "refresh" action by name and
        // forwards the event.
        new BGDefaultAction("find", "Найти", e -> deviceTablePanel.getActionMap().get("refresh").actionPerformed(e));
    }

    /**
     * Checks the given group ids in the tree and expands it; a failure is shown in an error dialog
     * instead of being thrown to the caller.
     */
    public void setDeviceGroupIds(Set<Integer> deviceGroupIds)
    {
        try
        {
            mainFilter.deviceGroup.setChecked(deviceGroupIds);
            mainFilter.deviceGroup.expand();
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        super.jbInit();
        // Created after super.jbInit because it needs the base panel's entity attribute map, and
        // the base panel's tabbedPane is used just below.
        addressFilter = new FilterEntityAttrAddressPanel(getEntitySpecAttrMap());

        tabbedPane.addTab("Общее", mainFilter);
        tabbedPane.addTab("Адрес", addressFilter);
        // Switching tabs runs "refresh" on the newly selected tab when it is a BGUPanel.
        tabbedPane.addChangeListener(e -> {
            Component cmp = tabbedPane.getSelectedComponent();
            if(cmp instanceof BGUPanel)
            	((BGUPanel) cmp).performAction("refresh");
        });

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the shortcuts fire while focus is in any field
        // inside this panel; they map to the "find" and "clear" action names registered in
        // initActions.
        InputMap im = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "find");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.CTRL_DOWN_MASK), "clear");
    }

    class DeviceFilterMain extends BGUPanel
    {
        BGTextField host = new BGTextField();
        BGTextField comment = new BGTextField();
        BGTextField deviceId = new BGTextField();
        BGTextField identifier = new BGTextField();
        BGUComboBox<IdTitle> deviceType = new BGUComboBox<>();
        BGUComboBox<IdTitle> deviceActive = new BGUComboBox<>();
        BGUCheckTree<DeviceGroup> deviceGroup = new BGUCheckTree<>(DeviceGroup.class);

        public DeviceFilterMain()
        {
            super(new BorderLayout());
        }

        @Override
        protected void jbInit()
                throws BGException
        {
            JPanel panel = new JPanel(new GridBagLayout());
            BGSwingUtilites.wrapEmptyBorder(panel);

            addFilter(panel, "ID:", deviceId);
            addFilter(panel, "Идентификатор:", identifier);
            addFilter(panel, "Хост/порт:", host);
            addFilter(panel, "Тип устройства:", deviceType);
            addFilter(panel, "Период действия устройства:", deviceActive);
            panel.add(new JLabel("Группы устройства:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
            // The tree's scroll pane is the only cell with weighty 1, so it takes all remaining
            // height below the text fields.
            panel.add(new JScrollPane(deviceGroup), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 1,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

            add(panel, BorderLayout.CENTER);

            // Ids 0, 1 and 2 stand for any, active and inactive; clearFilter returns to index 0,
            // "Любой".
            deviceActive.setData(
                    Arrays.asList(new IdTitle(0, "Любой"), new IdTitle(1, "Активный"), new IdTitle(2, "Неактивный")));

            Async.of(() -> {
                // Copied into a new list so the pseudo entries inserted below do not change the
                // directory's own list.
                List<IdTitle> typeList = new ArrayList<>(getContext().getDirectory(deviceTablePanel.getDeviceTypeClass()).list());

                // index places the pseudo entries ahead of the real types. In mode 2 the list
                // starts with ids -2, -100, -100, -1, -100; otherwise it starts with -100, -1,
                // -100. In either case index 0, which clearFilter selects, is a pseudo entry.
                int index = 0;
                if (deviceTablePanel.mode == 2)
                {
                    typeList.add(index++, new IdTitle(-2, "По типу сервиса"));
                    typeList.add(index++, new IdTitle(-100, "-----"));
                }
                typeList.add(index++, new IdTitle(-100, "---"));
                typeList.add(index++, new IdTitle(-1, "Папка"));
                typeList.add(index++, new IdTitle(-100, "-----"));
                return typeList;
            }).thenSwing(typeList -> {
                deviceType.setData(typeList);
            });


            // The group root is fetched in the background and then set and expanded on the Swing
            // thread.
            Async.of(() -> deviceTablePanel.getWs().deviceGroupRoot())
                    .thenSwing((root) -> {
                        deviceGroup.setData(root);
                        deviceGroup.expand();
                    });
        }

        /**
         * Each call adds two rows in column 0, the label and then the control below it, with the
         * control stretched across the width; text fields get centered text.
         */
        private void addFilter(JPanel panel, String label, JComponent component)
        {
            if (component instanceof BGTextField)
                ((BGTextField) component).setHorizontalAlignment(SwingConstants.CENTER);

            panel.add(new JLabel(label), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 5), 0, 0));
            panel.add(component, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
        }

        public void clearFilter()
        {
            deviceId.setText("");
            identifier.setText("");
            host.setText("");
            comment.setText("");
            deviceType.setSelectedIndex(0);
            deviceActive.setSelectedIndex(0);
            // An empty set unchecks every group, and expand reopens the tree afterwards.
            deviceGroup.setChecked(Collections.emptySet());
            deviceGroup.expand();
        }

        @Override
        protected void initActions()
        {
            // The tab-change listener calls this action when the general tab is selected; its
            // handler is empty, so no reload happens.
            new BGActionRefresh(e -> {

            });
        }
    }
}
