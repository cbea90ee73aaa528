/*
 * Lets the user link modules to the current contract and unlink them, using two lists side by side
 * with arrow buttons between them. setData loads the full module list into the right-hand
 * "available" list and the contract's own modules into the left-hand "selected" list. The "<"
 * button sends the values picked in the available list to contractModuleAdd, and ">" sends the
 * values picked in the selected list to contractModuleDelete. After each change the panel reloads
 * both lists from the server and publishes an UpdateContractTreeEvent.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.BGControlPanelListSelect;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JPanel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;

public class ContractSubPanel_Modules extends ContractSubPanel {
    private final BGControlPanelListSelect selectedList = new BGControlPanelListSelect();
    private final BGControlPanelListSelect availableList = new BGControlPanelListSelect();

    public ContractSubPanel_Modules() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit() {
        setLayout(new GridBagLayout());

        // "<" moves modules leftwards, from the available list into the selected one, so it is
        // wired to newItem, which reads availableList.
        BGButton addButton = new BGButton("<");
        addButton.setColumns(5);
        addButton.addActionListener(e -> newItem());

        // ">" works the other way: deleteItem reads the selected list and removes those modules
        // from the contract.
        BGButton delButton = new BGButton(">", "delModule");
        delButton.addActionListener(e -> deleteItem());

        JPanel controlPanel = new JPanel(new GridBagLayout());
        // The 50 px strut in row 0 and the glue in row 6 with weighty 1 take up the spare height,
        // so the buttons stay near the top. Rows 3 to 5 are empty and take no space in
        // GridBagLayout.
        controlPanel.add(Box.createVerticalStrut(50), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        controlPanel.add(addButton, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
        controlPanel.add(delButton, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
        controlPanel.add(Box.createGlue(), new GridBagConstraints(0, 6, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // gridx -1 is GridBagConstraints.RELATIVE, so the three cells are placed left to right in
        // the order they are added: selected list, buttons, available list. Only the control panel
        // has weightx 0, so extra width goes to the two lists.
        add(wrapListToPanel(selectedList, "Выбранные модули"), new GridBagConstraints(-1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(controlPanel, new GridBagConstraints(-1, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(wrapListToPanel(availableList, "Доступные модули"), new GridBagConstraints(-1, 1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel wrapListToPanel(BGControlPanelListSelect list, String title) {
        Dimension dimension = new Dimension(200, 200);
        JPanel selectedListPanel = new JPanel(new GridBagLayout());
        selectedListPanel.setMinimumSize(dimension);
        selectedListPanel.setPreferredSize(dimension);
        selectedListPanel.setBorder(new BGTitleBorder(title));
        selectedListPanel.add(list, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return selectedListPanel;
    }

    @Override
    public void setData() throws Exception {
        // Both lists come from the same ModuleService port, fetched fresh on each call, so every
        // add or delete is followed by a full reload of both.
        ModuleService moduleService = getContext().getPort(ModuleService.class, 0);
        ClientUtils.buildList(availableList.getList(), moduleService.moduleList());
        ClientUtils.buildList(selectedList.getList(), moduleService.contractModules(getContractId()));
    }

    @Override
    public void newItem() {
        String selectIds = availableList.getListValues();
        // Nothing is sent when no value is picked in the available list.
        if (Utils.notBlankString(selectIds)) {
            try {
                getContext().getWebService(ContractService.class, 0).contractModuleAdd(getContractId(), Utils.toIntegerList(selectIds));
                // The reload and the tree event run only after the server call returns. If it
                // throws, the lists keep their old contents and the error is shown in a dialog.
                setData();
                EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    @Override
    public void deleteItem() {
        String selectIds = selectedList.getListValues();
        // Because of the short-circuit &&, the confirmation dialog appears only when something is
        // picked, and the server call is made only if the user confirms.
        if (selectIds.length() > 0 && ClientUtils.confirm("Вся информация выбранных модулей, связанная с данным договором будет утеряна!\nВы уверены, что хотите удалить выбранные модули?", "Удаление модулей")) {
            try {
                getContext().getWebService(ContractService.class, 0).contractModuleDelete(getContractId(), Utils.toIntegerList(selectIds));
                setData();
                EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }
}
