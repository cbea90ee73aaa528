/*
 * Assembles ContractTariffMasterData for one contract: the tariff being created or edited, the
 * tariff plans the contract may pick, and the tariff group list. get stores its arguments in
 * fields and loads the contract, its label ids and two sets of allowed plan ids (from the
 * contract's default tariff group and from the selected tariff's group). It then dispatches on the
 * mode to one of four builders. The builders and the plan filters read that stored state, so they
 * give meaningful results only after get has run on the same instance.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffMasterDataHandler;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class ContractTariffMasterDataDefaultHandler implements ContractTariffMasterDataHandler {

    private int userId;

    /**
     * Plain, unsynchronized per-call state that every get call overwrites and that the builders
     * and filters read.
     */
    private Contract contract = null;
    /**
     * Lazily built cache for getTariffGroups. get does not clear it, so it is filled once per
     * instance.
     */
    private List<IdTitle> tariffGroups = null;
    private ContractTariffMasterDataParam param;
    /**
     * Plan ids kept by the tariffGroup filter key. It stays empty if the selected tariff is not
     * found or has a negative group id.
     */
    private List<Integer> tariffGroupIds = new ArrayList<>();
    /**
     * Plan ids of the contract's default tariff group. They serve the tariffGroupDefault filter
     * and act as the fallback for tariffGroupIds.
     */
    private List<Integer> tariffGroupDefaultIds = new ArrayList<>();
    private List<Integer> contractLabelIds = new ArrayList<>();

    @Override
    public ContractTariffMasterData get(ContractTariffMasterDataParam contractTariffMasterDataParam, int userId) throws Exception {
        this.param = contractTariffMasterDataParam;
        this.userId = userId;

        ServerContext context = (ServerContext) ServerContext.get();
        // The try block closes both DAOs before the mode switch; the builders later open their own
        // DAOs on the context connection.
        try (ContractDao contractDao = new ContractDao(context.getConnection(), userId);
             TariffGroupDao tariffGroupDao = new TariffGroupDao(context.getConnection())) {
            contract = contractDao.get(param.getContractId());

            // A null result means the contract has no default group, and tariffGroupDefaultIds
            // then stays empty.
            ContractTariffGroup tariffGroupDefault = new ContractTariffGroupDao(context.getConnection()).get(param.getContractId());
            if (tariffGroupDefault != null) {
                tariffGroupDefaultIds = getTariffGroupIds(tariffGroupDao, tariffGroupDefault.getTariffGroupId());
            }

            // For example, a selected tariff with group 12 gets the plans of group 12. Group 0
            // reuses the default list (the same list object). No selected tariff (id 0 or below)
            // also takes the default list.
            if (param.getContractTariffId() > 0) {
                ContractTariff contractTariff = new ContractTariffDao(context.getConnection()).get(param.getContractTariffId());
                if (contractTariff != null) {
                    if (contractTariff.getTariffGroupId() > 0) {
                        tariffGroupIds = getTariffGroupIds(tariffGroupDao, contractTariff.getTariffGroupId());
                    } else if (contractTariff.getTariffGroupId() == 0) {
                        tariffGroupIds = tariffGroupDefaultIds;
                    }
                }
            } else {
                tariffGroupIds = tariffGroupDefaultIds;
            }

            // These label ids feed checkContractLabel when getTariffs filters plans.
            contractLabelIds = new ContractLabelManager(context.getConnection()).getContractLabelIds(param.getContractId());
        }

        // Dispatch happens after loading, so every builder sees the filled fields. Any mode
        // without a case returns null.
        switch (contractTariffMasterDataParam.getMode()) {
            case NEW:
                return tariffNew(param.getContractId());
            case EDIT:
                return tariffEdit(param.getContractTariffId());
            case COPY:
                return tariffCopy(param.getContractTariffId());
            case CHANGE:
                return tariffChange(param.getContractTariffId());
        }
        return null;
    }

    /**
     * Collects the ids of every plan in the given group, or returns an empty list when the group
     * does not exist.
     */
    protected List<Integer> getTariffGroupIds(TariffGroupDao tariffGroupDao, int tariffGroupId) throws Exception {
        TariffGroup tariffGroup = tariffGroupDao.get(tariffGroupId);
        if (tariffGroup != null) {
            return tariffGroup.getPlanList().stream().map(plan -> plan.getId()).toList();
        }
        return new ArrayList<>();
    }

    /**
     * Builds a fresh tariff valid from today with no end date. No stored tariff is read for it,
     * though getTariffs still looks up the tariff id from param.
     */
    @Override
    public ContractTariffMasterData tariffNew(int contractId) throws Exception {
        ContractTariff contractTariff = new ContractTariff()
                .setContractId(contractId)
                .setPeriod(new Period(LocalDate.now(), null));

        return new ContractTariffMasterData()
                .setContractTariff(contractTariff)
                .setTariffs(getTariffs())
                .setTariffGroups(getTariffGroups());
    }

    /**
     * Returns the stored tariff unchanged, together with the choice lists.
     */
    @Override
    public ContractTariffMasterData tariffEdit(int contractTariffId) throws Exception {
        return new ContractTariffMasterData()
                .setContractTariff(contractTariff(contractTariffId))
                .setTariffs(getTariffs())
                .setTariffGroups(getTariffGroups());
    }

    /**
     * Starts from the stored tariff, moves its period to start today with no end, records the
     * source id and resets its own id to 0, keeping the comment. The source id must exist, since a
     * null from contractTariff fails at the chained setter.
     */
    @Override
    public ContractTariffMasterData tariffCopy(int contractTariffId) throws Exception {
        ContractTariff newContractTariff = contractTariff(contractTariffId)
                .setPeriod(new Period(LocalDate.now(), null))
                .setReplacedFromContractTariffId(contractTariffId);
        newContractTariff.setId(0);

        return new ContractTariffMasterData()
                .setContractTariff(newContractTariff)
                .setTariffs(getTariffs())
                .setTariffGroups(getTariffGroups());
    }

    /**
     * Same as tariffCopy, except that the comment is also cleared to an empty string.
     */
    @Override
    public ContractTariffMasterData tariffChange(int contractTariffId) throws Exception {
        ContractTariff newContractTariff = contractTariff(contractTariffId)
                .setComment("")
                .setPeriod(new Period(LocalDate.now(), null))
                .setReplacedFromContractTariffId(contractTariffId);
        newContractTariff.setId(0);

        return new ContractTariffMasterData()
                .setContractTariff(newContractTariff)
                .setTariffs(getTariffs())
                .setTariffGroups(getTariffGroups());
    }

    /**
     * Each call opens a new ContractTariffDao and reloads the tariff; getTariffs calls it again
     * just to read the plan id.
     */
    protected ContractTariff contractTariff(int contractTariffId) throws SQLException {
        ServerContext context = (ServerContext) ServerContext.get();
        return new ContractTariffDao(context.getConnection()).get(contractTariffId);
    }

    @Deprecated
    protected List<TariffPlan> contractTariffs() throws Exception {
        return tariffPlans();
    }

    /**
     * Loads all tariff plans. getTariffs calls it twice, once for the filtered list and once to
     * find the current plan.
     */
    protected List<TariffPlan> tariffPlans() throws Exception {
        ServerContext context = (ServerContext) ServerContext.get();
        try (TariffPlanDao tariffDao = new TariffPlanDao(context.getConnection())) {
            return tariffDao.list();
        }
    }

    protected List<TariffGroup> contractTariffGroups() throws Exception {
        ServerContext context = (ServerContext) ServerContext.get();
        try (TariffGroupDao tariffDao = new TariffGroupDao(context.getConnection())) {
            return tariffDao.list();
        }
    }

    protected IdTitle getTariffGroupDefault() {
        return new IdTitle(-1, "<по умолчанию>");
    }

    protected IdTitle getTariffGroupNoSet() {
        return new IdTitle(0, "<не установлена>");
    }

    protected List<IdTitle> getTariffGroups() throws Exception {
        if (tariffGroups == null) {
            tariffGroups = new ArrayList<>(contractTariffGroups().stream()
                            .map(IdTitle::toIdTitle)
                            .toList());
            // Both sentinels are inserted at index 0, so the later one ends up first: [-1 default,
            // 0 not set, group1, group2, ...].
            tariffGroups.add(0, getTariffGroupNoSet());
            tariffGroups.add(0, getTariffGroupDefault());
        }
        return tariffGroups;
    }

    protected List<IdTitle> getTariffs() throws Exception {
        // tariffPlanId is 0 when no stored tariff is found. The filters below drop that plan,
        // unused plans, plans whose filterFace does not fit (person type 1 needs filterFace 2 or
        // 0), plans failing the label check and plans the filter key rejects.
        int tariffPlanId = Optional.ofNullable(contractTariff(param.getContractTariffId())).map(contractTariff -> contractTariff.getTariffPlanId()).orElse(0);

        // filterFace 0 accepts any person type, otherwise it is the person type plus one
        List<IdTitle> tariffs = new ArrayList<>(tariffPlans().stream()
                .filter(plan -> plan.getId() != tariffPlanId)
                .filter(plan -> plan.isUsed())
                .filter(plan -> plan.getFilterFace() == 0 || plan.getFilterFace() - 1 == contract.getPersonType())
                .filter(plan -> checkContractLabel(plan.getFilterContractLabelIds()))
                .filter(plan -> checkUserFilter(plan))
                .map(IdTitle::toIdTitle)
                .toList());

        // the current plan goes first, even if the filters above exclude it
        if (param.getContractTariffId() > 0) {
            // When a tariff is selected, its plan goes back at the head even if filtered out. A
            // plan id absent from the plan list, say 7, shows as "??? [#7]".
            tariffs.add(0, tariffPlans().stream().filter(plan -> plan.getId() == tariffPlanId)
                            .findFirst().map(IdTitle::toIdTitle).orElse(new IdTitle(tariffPlanId, "??? [#" + tariffPlanId + "]")));
        }

        return tariffs;
    }

    /**
     * noSelect keeps every plan, and the two group keys keep only ids in the lists prepared by
     * get. Any other key rejects all plans, leaving at most the current plan; a null key throws
     * NullPointerException.
     */
    protected boolean checkUserFilter(TariffPlan tariffPlan) {
        return switch (param.getFilterKey()) {
            case "noSelect" -> true;
            case "tariffGroup" -> tariffGroupIds.contains(tariffPlan.getId());
            case "tariffGroupDefault" -> tariffGroupDefaultIds.contains(tariffPlan.getId());
            default -> false;
        };
    }

    /**
     * A plan with no labels fits every contract; otherwise the contract must share at least one
     * label. For example, plan labels [3, 5] with contract labels [5] pass, while a contract with
     * no labels fails.
     */
    protected boolean checkContractLabel(List<Integer> tariffContractLabelIds) {
        if (tariffContractLabelIds == null || tariffContractLabelIds.isEmpty()) {
            return true;
        }
        if (contractLabelIds == null || contractLabelIds.isEmpty()) {
            return false;
        }
        for (int tariflId : tariffContractLabelIds) {
            if (contractLabelIds.contains(tariflId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Accessors for subclasses that reflect the last get call. Before any call param is null, so
     * the ones that read param throw NullPointerException.
     */
    protected int getContractId() {
        return param.getContractId();
    }

    protected Contract getContract() {
        return contract;
    }

    protected List<Integer> getContractLabelIds() {
        return contractLabelIds;
    }

    protected int getTariffId() {
        return param.getContractTariffId();
    }

    protected String getFilterKey() {
        return param.getFilterKey();
    }

    protected ContractTariffMasterDataParam getParam() {
        return param;
    }

    protected int getUserId() {
        return userId;
    }
}
