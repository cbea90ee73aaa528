/*
 * Edits which labels and groups are attached to a contract, and the contract's domain. Two
 * ContractLabelTree views are built from the same item list. The right one shows every available
 * item; the left one shows items whose ids are in selectedIds, plus their ancestor nodes. newItem
 * and deleteItem change selectedIds, save the whole list with setContractLabelIds, then call
 * setData to rebuild both trees and publish UpdateContractTreeEvent. setData must run before any
 * edit because it loads selectedIds.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

public class ContractSubPanel_Group extends ContractSubPanel {

    /**
     * Flat item list from the last load. It feeds the available tree and is filtered to build the
     * selected tree.
     */
    private List<ContractLabelItem> avaliableItems = new ArrayList<>();
    /**
     * Items shown in the selected tree: the chosen ones plus ancestor nodes that are not in
     * selectedIds. deleteItem looks up children here and removes entries from it as it goes.
     */
    private List<ContractLabelItem> selectedItems = new ArrayList<>();

    private ContractLabelTree contractLabelTreeAvaliable = new ContractLabelTree();
    private ContractLabelTree contractLabelTreeSelected = new ContractLabelTree();
    /**
     * Ids stored for the contract. Edits change this list and send it back whole.
     */
    private List<Integer> selectedIds = new ArrayList<>();

    private final ContractLabelService contractLabelService;

    /**
     * Created once as fields; setData replaces only their contents.
     */
    private final JPanel selectedLabelsPanel = initPanelForItems("Выбранные группы");
    private final JPanel availableLabelsPanel = initPanelForItems("Доступные группы");

    private BGUComboBox<Domain> domainComboBox = new BGUComboBox<>();


    public ContractSubPanel_Group() {

        // The label service is fetched before jbInit. Any layout error is shown in a dialog
        // instead of being thrown from the constructor.
        contractLabelService = getContext().getPort(ContractLabelService.class);
        try {
            jbInit();
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    private void jbInit() throws Exception {
        // "<" moves the items selected in the right-hand available tree into the left-hand
        // selected list; ">" removes them.
        BGButton addButton = new BGButton("<");
        addButton.setColumns(5);
        addButton.addActionListener(e -> newItem());
        BGButton delButton = new BGButton(">", "delModule");
        delButton.addActionListener(e -> deleteItem());

        JPanel controlPanel = new JPanel(new GridBagLayout());
        // The 50-pixel strut pushes the buttons down. The glue at row 6 (weighty 1.0) takes the
        // leftover height, so the buttons stay near the top.
        controlPanel.add(Box.createVerticalStrut(50), new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));
        controlPanel.add(addButton, new GridBagConstraints(0,1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,0,5,0),0,0));
        controlPanel.add(delButton, new GridBagConstraints(0,2,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,0,5,0),0,0));
        controlPanel.add(Box.createGlue(), new GridBagConstraints(0,6,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));

        setLayout(new GridBagLayout());

        add(BGSwingUtilites.wrapBorder(getDomainPanel(), "Домен"), new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,0,0,0), 0, 0));

        add(selectedLabelsPanel, new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,0,5,5),0,0));
        // The button column has no horizontal weight, so the two trees (weightx 1.0 each) split
        // the width equally.
        add(controlPanel, new GridBagConstraints(1,1,1,1,0.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,0,5,0),0,0));
        add(availableLabelsPanel, new GridBagConstraints(2,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,5,0),0,0));
    }

    private JPanel initPanelForItems(String titlePanel){
        JPanel panel = new JPanel(new GridLayout());
        // The same 200x200 minimum and preferred size keep both tree panels equal to start with.
        Dimension dimension = new Dimension(200, 200);
        panel.setMinimumSize(dimension);
        panel.setPreferredSize(dimension);
        panel.setBorder(new BGTitleBorder(titlePanel));
        return panel;
    }

    private JPanel getDomainPanel()
    {
        BGButton domainUpdate = new BGButton(
                new BGUAction("domain.update", "Сохранить домен")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        final Domain domain = domainComboBox.getSelectedItem();
                        // With nothing selected, the button does nothing.
                        if (domain == null)
                        {
                            return;
                        }

                        if (!BGSwingUtilites.confirm("Вы действительно хотите установить домен",
                                domain))
                        {
                            return;
                        }

                        try
                        {
                            // If the save fails, the error is shown, but the event and
                            // refreshDomain still run. The combo box then reloads the domain
                            // stored for the contract.
                            getContext().getPort(ContractService.class, 0).contractDomainUpdate(getContractId(), domain.getId());
                        }
                        catch (Exception ex)
                        {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                        EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
                        refreshDomain();
                    }
                });


        JPanel panel = new JPanel(new BorderLayout(5, 0));
        panel.add(domainComboBox, BorderLayout.CENTER);
        panel.add(domainUpdate, BorderLayout.EAST);

        return panel;
    }

    /**
     * Заполняем 2 дерева. Доступные и выбранные
     */
    @Override
    public void setData()
    {
        try {
            selectedIds = contractLabelService.getContractLabelIds(getContractId());
            avaliableItems = contractLabelService.getContractLabelTreeItemList(-1, false);
            // A one-item list is treated as having nothing available. The service syncs the label
            // and group directory and the list is fetched again.
            if(avaliableItems.size() == 1){
                //если список доступных пустой, то нужно состряпать дерево и сохранить его в таблицу
                contractLabelService.syncLabelAndGroupDirectory();
                avaliableItems = contractLabelService.getContractLabelTreeItemList(-1, false);
            }
            contractLabelTreeAvaliable.setData(avaliableItems);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // The selected tree is rebuilt from scratch each time. Example: selectedIds {7}, and
        // addParents fills parents with 3 and 1 for item 7. The tree then gets 7, 3 and 1. An
        // ancestor whose id is already in selectedIds is skipped, so it appears only once.
        selectedItems.clear();
        // выбранные
        selectedItems.addAll(avaliableItems.stream().filter(item -> selectedIds.contains(item.getId())).toList());

        // создаем Set для хранения parentId
        Set<Integer> parents = new HashSet<>();
        // проходим по списку и наполняем множество
        selectedItems.forEach(i -> contractLabelTreeAvaliable.addParents(i, parents));

        // добавляем родительские вершины выбранных элементов, которых еще нет в списке
        selectedItems.addAll(avaliableItems.stream()
                .filter(item -> parents.contains(item.getId()) && !selectedIds.contains(item.getId()))
                .toList());

        contractLabelTreeSelected.setData(selectedItems);

        JScrollPane scrollPaneSelect = new JScrollPane(contractLabelTreeSelected);
        scrollPaneSelect.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // removeAll before add keeps repeated setData calls from stacking scroll panes in the
        // GridLayout panel.
        selectedLabelsPanel.removeAll();
        selectedLabelsPanel.add(scrollPaneSelect);

        // доступные
        JScrollPane scrollPaneAvailable = new JScrollPane(contractLabelTreeAvaliable);
        scrollPaneAvailable.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        availableLabelsPanel.removeAll();
        availableLabelsPanel.add(scrollPaneAvailable);

        // Домен
        refreshDomain();
    }

    private void refreshDomain()
    {
        // Both Async values are created before either is read with get(). A failure in either one
        // is caught below and shown in a dialog.
        Async<List<Domain>> domainList = Async.of(() ->
        {
            List<Domain> list = getContext().getDirectory(Domain.class, 0).list();
            // Any domain that is another domain's parent is dropped, so only leaves can be chosen.
            // Example: domain 1 (parent 0), 2 (parent 1), 3 (parent 1) gives parentIds {0,1}, so
            // "---", 2 and 3 are offered.
            Set<Integer> parentIds = list.stream().map(Domain::getParentId).collect(Collectors.toSet());
            // Sized list.size()+1 to make room for the "---" placeholder, which is added first so
            // it sits at index 0.
            List<Domain> selectableDomains = new ArrayList<>(list.size() + 1);
            Domain domain = new Domain();
            domain.setTitle("---");
            selectableDomains.add(domain);
            list.stream()
                    .filter(a -> !parentIds.contains(a.getId()))
                    .collect(Collectors.toCollection(() -> selectableDomains));
            return selectableDomains;
        });

        Async<Contract> contract = Async.of(() ->
                getContext().getPort(ContractService.class, 0).contractGet(getContractId()));
        try
        {
            domainComboBox.setData(domainList.get());
            // The selection is made by the contract's domain id, not by a Domain object.
            domainComboBox.setSelectedItem(contract.get().getDomainId());
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Добавляем выбранные элементы в список
     */
    @Override
    public void newItem()
    {
        // This local list shadows the field. If nothing is selected, nothing is saved, but setData
        // and the event still run.
        List<ContractLabelItem> selectedItems = contractLabelTreeAvaliable.getSelectedItems();
        if(Utils.notEmptyCollection(selectedItems)){
            // From the list returned by getSelectedItems0(true), GROUP and LABEL node types and
            // forbidden-edit items are dropped. Only the remaining ids are appended.
            List<ContractLabelItem> selectedWithParents = contractLabelTreeAvaliable.getSelectedItems0(true);
            // Вычтем из списка выделенных item-ов вершины и узлы, они не сохраняются
            selectedWithParents.removeIf(i -> i.getContractLabelType().equals(ContractLabelType.GROUP) || i.getContractLabelType().equals(ContractLabelType.LABEL));
            // Вычтем недоступные для изменения
            selectedWithParents.removeIf(ContractLabelItem::isForbiddenEdit);

            selectedIds.addAll(selectedWithParents.stream().mapToInt(Id::getId).boxed().toList());
            try {
                // The whole selectedIds list is sent, not just the new ids.
                contractLabelService.setContractLabelIds(getContractId(), selectedIds);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        // Runs whether or not the save succeeded, so both trees show what the server now holds.
        setData();
        EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
    }

    /**
     * Удаляем выбранные элементы из списка. Так же ищем и удаляем все дочернии элементы у выделенного узла
     */
    @Override
    public void deleteItem()
    {
        // Forbidden-edit items are skipped. Changes to selectedItems build up across iterations,
        // so removing several siblings together is counted correctly.
        for(ContractLabelItem selectedItem : contractLabelTreeSelected.getSelectedItems()){
            if(selectedItem.isForbiddenEdit()){
                continue;
            }
            ContractLabelType type = selectedItem.getContractLabelType();
            // For a node, its children's ids are removed from selectedIds first, then the children
            // from selectedItems, then the node's own id. The order matters: the child id lookup
            // reads selectedItems, so removing children there first would leave their ids behind.
            if(type == ContractLabelType.LABEL || type == ContractLabelType.GROUP){
                // Удаляем дочерние элементы
                selectedIds.removeIf(id -> selectedItems.stream().anyMatch(child -> child.getParentId() == selectedItem.getId() && child.getId() == id));
                selectedItems.removeIf(child -> child.getParentId() == selectedItem.getId());
                // Удаляем сам элемент
                selectedIds.removeIf(id -> id == selectedItem.getId());
            } else if (type == ContractLabelType.LABEL_ITEM || type == ContractLabelType.GROUP_ITEM) {
                // For a leaf, the parent's id is removed once no sibling remains in selectedItems.
                // Example: parent 3 with children 7 and 8. Deleting 7 leaves a count of 1 and
                // keeps 3. Deleting 8 as well gives 0 and removes 3.
                int parentId = selectedItem.getParentId();
                // Удаляем сам элемент
                selectedItems.removeIf(item -> item.getId() == selectedItem.getId());
                long countChildren = selectedItems.stream().filter(item -> item.getParentId() == parentId).count();
                // Проверим есть ли еще дочерние элементы у родителя;
                // если нет, то удаляем и родительский id
                if(countChildren == 0){
                    selectedIds.removeIf(id -> id == parentId);
                }
                // удаляем сам id элемента
                selectedIds.removeIf(id -> id == selectedItem.getId());
            }
        }
        try {
            // Saved once after the loop, then the trees are reloaded and the contract tree is told
            // to update.
            contractLabelService.setContractLabelIds(getContractId(), selectedIds);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        setData();
        EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
    }
}
