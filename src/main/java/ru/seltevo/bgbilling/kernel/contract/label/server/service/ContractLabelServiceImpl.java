/*
 * Serves contract labels as a web service endpoint and hands all storage work to a
 * ContractLabelManager. The manager is built once, after construction, from the service's
 * connection. Reads return label items, either marked as selected for one contract or filtered by
 * the permission kits of a user's role. Writes that replace a contract's label ids publish a
 * ContractModifiedEvent after commit.
 */
package ru.seltevo.bgbilling.kernel.contract.label.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService")
public class ContractLabelServiceImpl extends AbstractService implements ContractLabelService {

    /**
     * Stays null until init runs, so every service method depends on init having completed first.
     */
    ContractLabelManager contractLabelManager;

    @PostConstruct
    public void init() {
        contractLabelManager = new ContractLabelManager(getConnection());
    }

    @Override
    public List<ContractLabelItem> getContractLabelTreeItemList(int contractId, boolean calcCount) throws Exception {
        List<ContractLabelItem> contractLabelItems = contractLabelManager.getContractLabelItemList(calcCount);
        // When contractId is zero or negative, the selected flags are left exactly as the manager
        // returned them.
        if (contractId > 0) {
            List<Integer> contractLabelSet = contractLabelManager.getContractLabelIds(contractId);
            for (ContractLabelItem contractLabelItem : contractLabelItems) {
                // List.contains scans linearly, so the cost grows with labels times the contract's
                // label count.
                contractLabelItem.setSelected(contractLabelSet.contains(contractLabelItem.getId()));
            }
        }
        // Sorting happens after marking, using ContractLabelItem's natural ordering.
        Collections.sort(contractLabelItems);
        return contractLabelItems;
    }

    @Override
    public List<ContractLabelItem> getContractLabelTreeItemListForUser(int userId) throws Exception {
        List<ContractLabelItem> contractLabelItems = contractLabelManager.getContractLabelItemList(false);
        // A user with no role gets the full, unfiltered list; the same happens at the empty check
        // below, when no kit names any label.
        Role role = PermissionOfRoles.getRoleByUserId(userId).orElse(null);
        if (role == null)
            return contractLabelItems;
        Set<Integer> labelsOfContract = new HashSet<>();
        // Builds the union of permitted label ids across all of the role's kits, skipping kits
        // whose label list is null.
        role.getPermissionKits().forEach(kit -> {
            if (kit.getContractLabels() != null) {
                labelsOfContract.addAll(kit.getContractLabels());
            }
        });
        if (Utils.isEmptyCollection(labelsOfContract))
            return contractLabelItems;

        // filter labels
        contractLabelItems.removeIf(l -> {
            if (!labelsOfContract.contains(l.getId())
                    && l.getParentId() >= 0
                    && (l.getContractLabelType().equals(ContractLabelType.LABEL_ITEM)
                    || l.getContractLabelType().equals(ContractLabelType.GROUP_ITEM))) {
                return true;
            }
            return false;
        });
        //filter category (the category with id 100 is always kept)
        contractLabelItems.removeIf(labelItem -> {
            if (labelItem.getId() != 100 && labelItem.getContractLabelType().equals(ContractLabelType.LABEL)
                    && checkEmptyCategory(labelItem, contractLabelItems)) {
                return true;
            }
            return false;
        });
        return contractLabelItems;
    }

    private boolean checkEmptyCategory(ContractLabelItem category, List<ContractLabelItem> contractLabels) {
        // Counts only direct children, matched by parentId; grandchildren are not considered.
        return contractLabels.stream().filter(l -> l.getParentId() == category.getId()).findAny().isEmpty();
    }

    @Override
    public List<Integer> getContractLabelIds(int contractId) throws Exception {
        return contractLabelManager.getContractLabelIds(contractId);
    }

    @Override
    public void setContractLabelIds(int contractId, List<Integer> contractLabelsIds) throws Exception {
        contractLabelManager.setContractLabelIds(contractId, contractLabelsIds);
        // Uses the userId field from the base service; the event is published only once the
        // surrounding transaction commits.
        EventProcessor.getInstance().publishAfterCommit(new ContractModifiedEvent(userId, contractId));
    }

    @Override
    public void setContractLabelTreeItemList(int contractId, List<ContractLabelItem> items) throws Exception {
        // A null list changes nothing and publishes no event. An empty list is passed through,
        // which may clear the contract's labels.
        if (items != null) {
            // Only each item's id is used; every other field of the submitted items is ignored.
            contractLabelManager.setContractLabelIds(contractId, items.stream().mapToInt(Id::getId).boxed().toList());
            EventProcessor.getInstance().publishAfterCommit(new ContractModifiedEvent(userId, contractId));
        }
    }

    @Override
    public int updateContractLabelTreeItem(ContractLabelItem contractLabelItem) throws Exception {
        // A null item fails here with NullPointerException, before the manager is reached.
        Objects.requireNonNull(contractLabelItem);
        contractLabelManager.updateContractLabelTreeItem(contractLabelItem);
        return contractLabelItem.getId();
    }

    @Override
    public void updateContractLabelTreeItems(List<ContractLabelItem> items) throws Exception {
        // A null or empty list does nothing. Items are updated one at a time, and no event is
        // published.
        if (Utils.notEmptyCollection(items)) {
            for (ContractLabelItem item : items)
                contractLabelManager.updateContractLabelTreeItem(item);
        }
    }

    @Override
    public void removeContractLabelTreeItem(int contractLabelItemId) throws Exception {
        contractLabelManager.removeContractLabelItem(contractLabelItemId);
    }

    @Override
    public ContractLabelItem getContractLabelTree() throws Exception {
        return contractLabelManager.getTree();
    }

    @Override
    public void syncLabelAndGroupDirectory() throws Exception {
        contractLabelManager.syncLabelAndGroupDirectory();
    }

    @Override
    public void syncLabelAndGroupContract(int contractId) throws Exception {
        contractLabelManager.syncLabelAndGroupContract(contractId);
    }

    @Override
    public int getContractCountByLabel(int labelId) throws Exception {
        return contractLabelManager.getContractCountByLabel(labelId);
    }
}
