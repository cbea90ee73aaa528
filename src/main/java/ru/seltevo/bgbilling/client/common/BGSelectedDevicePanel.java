/*
 * Shows a button and a list of chosen devices. The button opens DeviceSelectDialog for module mid,
 * in voice or inet mode, and puts the returned list into the panel. setSelectedDeviceItem fills
 * the list from an id string by fetching each device from the voice or inet device service.
 * getSelectedDeviceItem reads the ids back from the list panel. jbInit must have run before either
 * method, since it creates the list panel.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;

import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.modules.inet.common.bean.InetDevice;
import ru.seltevo.bgbilling.modules.inet.common.service.InetDeviceService;
import ru.seltevo.bgbilling.modules.voice.common.service.VoiceDeviceService;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.client.device.DeviceSelectDialog;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;

/**
 * Панель с выбором устройств
 */
public class BGSelectedDevicePanel extends BGUPanel
{
    private seltevo.billing.module.common.BGControlPanelListSelect selectedDeviceListPanel;
    private String description;
    private DefaultListModel<BGUListItem> deviceListModel;
    private boolean isVoice = false;

    /**
     * Module id passed to the device dialog; setSelectedDeviceItem takes its own mid argument
     * instead.
     */
    int mid;

    public BGSelectedDevicePanel(String description, int mid) {
        this.description = description;
        this.mid = mid;
    }

    public BGSelectedDevicePanel(int mid, boolean isVoice) {
        this.mid = mid;
        this.isVoice = isVoice;
    }

    public BGSelectedDevicePanel(int mid) {
        this.mid = mid;
    }

    @Override
    protected void jbInit() throws Exception
    {
        setLayout(new GridBagLayout());

        final JButton selectDevicesButton = new JButton("Выбрать устройства");

        selectedDeviceListPanel = new seltevo.billing.module.common.BGControlPanelListSelect();

        // The titled border is added only for a non-empty description; the two constructors
        // without a description leave the panel without one.
        if((description != null) && (description.length() > 0)) {
            setBorder(new BGTitleBorder(" " + description + " "));
        }

        add(selectDevicesButton,         new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(selectedDeviceListPanel,  new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        selectDevicesButton.addActionListener(e -> {
            // Each press replaces the list model with the dialog's result, so an earlier selection
            // is not merged. Closing the dialog by its frame gives null and keeps the list.
            DefaultListModel<BGUListItem> model = DeviceSelectDialog.showDeviceDialog(mid,isVoice);
            if (model != null) {
                deviceListModel = model;
                selectedDeviceListPanel.getList().setModel(deviceListModel);
            }
        });
    }

    public List<Integer> getSelectedDeviceItem() {
        return selectedDeviceListPanel.getListIds();
    }

    /**
     * Fetches devices one by one for the ids in retId, using isVoice and mid from the arguments,
     * not the fields. Each id goes through Integer.parseInt, so a non-numeric id throws out of the
     * method before the list changes. Devices the service returns as null are skipped.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void setSelectedDeviceItem(String retId, int mid, boolean isVoice) throws Exception
    {
        DefaultListModel<BGUListItem> model = new DefaultListModel<BGUListItem>();

        final ClientContext kernelCtx = new ClientContext("kernel", 0, mid, null);

        List<Device<?, ?>> list = new ArrayList<>();

        // Выбор сервиса связи для устройств
        if (isVoice) {
            VoiceDeviceService service = kernelCtx.getPort(VoiceDeviceService.class, mid);
            for (String id : Utils.toList(retId))
            {
                Device<?, ?> device = service.deviceGet(Integer.parseInt(id));
                if (device != null) {
                    list.add(device);
                }
            }
        } else {
            InetDeviceService service = kernelCtx.getPort(InetDeviceService.class, mid);
            for (String id : Utils.toList(retId))
            {
                InetDevice device = service.inetDeviceGet(Integer.parseInt(id));
                if (device != null) {
                    ((List) list).add(device);
                }
            }
        }

         // Each device becomes an item built from its id and title with the flag set to true.
         model.addAll(list.stream().map(d -> new BGUListItem(d.getId(), d.getTitle(), true)).toList());

        selectedDeviceListPanel.getList().setModel(model);

        // The ids are applied after the new model is set, so they refer to the items just built.
        selectedDeviceListPanel.setListValues(retId);
    }
}
