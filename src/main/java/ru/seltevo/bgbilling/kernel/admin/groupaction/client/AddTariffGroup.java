/*
 * Builds the form for a group operation that sets a tariff group on many contracts at once. The
 * user picks a mode: the contract's default tariff group, or the group on a chosen tariff plan.
 * The user also picks a tariff plan from those marked used and a target tariff group. setData
 * fills both combo boxes from the context directories. doItemOperation sends the mode's action
 * command ("group" or "tariff"), the plan id and the group id with the contract ids in one
 * ContractTariffService call. jbInit must run before the other two, since it creates the combo
 * boxes and the button group they read.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

public class AddTariffGroup extends ContractGroupOperation.ContractGroupOperationItem {
    /**
     * Groups the two mode buttons so that at most one is selected. doItemOperation reads the
     * selected button's action command, and groupButton starts selected, so a selection exists
     * from the start.
     */
    private ButtonGroup buttonGroup = null;

    private JRadioButton groupButton = null;
    private JRadioButton tariffButton = null;
    private BGUComboBox<IdTitle> tariff = null;
    private BGUComboBox<IdTitle> tariffGroup = null;

    public AddTariffGroup() {
        super(new GridBagLayout());
    }

    @Override
    protected void jbInit() throws Exception {
        tariff = new BGUComboBox<>();
        tariffGroup = new BGUComboBox<>();

        buttonGroup = new ButtonGroup();

        // Row counter, advanced after each full-width row. The label and the tariffGroup combo
        // share the last row in columns 0 and 1.
        int gridy = 0;

        // The note tells the user (in Russian) that the contract_tariff/contract_tariff_group
        // tables change. On selected contracts where the chosen tariff is active, the chosen
        // tariff group is set in it.
        add(getTextArea(
                        "Изменяется таблица contract_tariff/contract_tariff_group. " +
                        "На выбранных договорах, на которых будет действующий выбранный тариф, " +
                        "в нем будет установлена выбранная группа тарифов"
                ),
                new GridBagConstraints(
                        0, gridy++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));

        add(getContractTariffGroupPanel(),
                new GridBagConstraints(
                        0, gridy++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(getContractTariffPanel(),
                new GridBagConstraints(
                        0, gridy++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        add(new JLabel("Заменить на тарифную группу:"),
                new GridBagConstraints(
                        0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 10, 10, 0), 0, 0));
        add(tariffGroup,
                new GridBagConstraints(
                        1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 10, 10, 10), 0, 0));
    }

    /**
     * Registers groupButton in buttonGroup, so jbInit has to create buttonGroup before calling
     * this method.
     */
    private JPanel getContractTariffGroupPanel() {
        groupButton = new JRadioButton("тарифная группа по умолчанию на договоре");
        groupButton.setActionCommand("group");
        groupButton.setSelected(true);
        buttonGroup.add(groupButton);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(groupButton, new GridBagConstraints(
                0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        panel.add(tariff, new GridBagConstraints(
                1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 10, 0, 10), 0, 0));

        return panel;
    }

    /**
     * Works like the group panel, but the button's action command is "tariff" and it starts
     * unselected.
     */
    private JPanel getContractTariffPanel() {
        tariffButton = new JRadioButton("тарифная группа на тарифе:");
        tariffButton.setActionCommand("tariff");
        buttonGroup.add(tariffButton);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(tariffButton, new GridBagConstraints(
                0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        panel.add(tariff, new GridBagConstraints(
                1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 10, 0, 10), 0, 0));

        return panel;
    }


    @Override
    protected void setData() {
        try {

            // Offers only tariff plans whose isUsed is true, turned into id/title pairs for the
            // combo box.
            tariff.setData(
                getContext().getDirectory(TariffPlan.class).list().stream()
                    .filter(t -> t.isUsed())
                    .map(m -> new IdTitle(m.getId(), m.getTitle()))
                    .collect(Collectors.toList()));

            // Two fixed entries come before the directory's groups: id -1 ("By default") and id 0
            // ("<not set>"). The group id sent to the service can therefore be -1, 0 or a real
            // group id.
            List<IdTitle> tariffGroups = new ArrayList<>();
            tariffGroups.add(new IdTitle(-1, "По умолчанию"));
            tariffGroups.add(new IdTitle(0, "<не установлена>"));

            getContext().getDirectory(TariffGroup.class).list()
                .forEach(g -> tariffGroups.add(new IdTitle(g.getId(), g.getTitle())));

            tariffGroup.setData(tariffGroups);

        } catch (Exception e) {
            // A failure in either directory load is shown in a dialog. A combo box whose setData
            // was not reached keeps its earlier contents.
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    @Override
    protected boolean doItemOperation(String cids) {
        try {
            getContext().getPort(ContractTariffService.class).groupOperationSetTariffGroup(
                    cids, this.buttonGroup.getSelection().getActionCommand(),
                    tariff.getSelectedItem().getId(),
                    tariffGroup.getSelectedItem().getId());

        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return false;
        }

        return true;
    }

    @Override
    protected String getOperationTitle() {
        return "Установка \"Группы тарифов\" на тариф договора";
    }

}
