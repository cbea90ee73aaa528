/*
 * Caps a service's amount inside the tariff tree. The node computes a limit for the current period
 * and asks the context's ranged traffic manager how much of the request fits. It then runs its
 * child nodes on that part. The excess goes into a new zero-cost ServiceCost that becomes the
 * request's current cost, so processing after this node sees only the remainder. When the manager
 * reports a zero limit the node cancels instead, and for option-bound limits it may publish an
 * event to deactivate the contract's option. The limit comes from parameters and can be scaled by
 * the share of the period covered by the tariff, by the tariff and statuses, or by the option.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionDeactivateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffRequest;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.ServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNodeHolder;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNodeMetaData;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TreeContext;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;

public class RangeTreeNode<R extends AbstractTariffRequest<S>, W extends TariffWorkerContext, S extends ServiceCost>
        extends TariffTreeNode<R, TariffContext, TreeContext, W> {

    /**
     * Values of proportionType, read from the modeType parameter; TYPE_ABSOLUTELY measures over
     * the accounting period with an unscaled cap, and the other types scale the cap in
     * calculateProportion.
     */
    public static final int TYPE_ABSOLUTELY = 1;
    public static final int TYPE_TARIFF = 2;
    public static final int TYPE_TARIFF_AND_STATUS = 3;
    public static final int TYPE_TARIFF_OPTION = 4;
    public static final int TYPE_TARIFF_OPTION_COUNT = 5;

    /**
     * From the mode parameter: 2 or 12 limits per calendar month of the request time, 3 or 13 per
     * day, 4 or 14 per hour, 5 or 15 between the option's timeFrom and timeTo, any other value per
     * accounting period; it is also passed to the ranged traffic manager.
     */
    protected int periodMode;

    protected int proportionType;

    protected Integer tariffOptionId;

    /**
     * Zero turns the limit off in processRange; it is -1 when the amount parameter is missing.
     */
    protected long maxAmount;

    protected boolean tariffOptionDeactivate;

    protected int labelId;

    public RangeTreeNode(int id, ParameterMap params) {
        super(id, params);

        int amountType = params.getInt("type", -1);
        long amount = params.getLong("amount", -1l);

        // When both type and amount are given, the amount goes through getServiceAmount; otherwise
        // the raw value is kept, which is -1 if absent.
        if (amountType >= 0 && amount >= 0l) {
            this.maxAmount = getServiceAmount(amountType, amount);
        } else {
            this.maxAmount = amount;
        }

        this.periodMode = params.getInt("mode", 0);
        this.proportionType = params.getInt("modeType", 0);
        // Defaults to 0; execute looks the contract option up by this id for modes 5 and 15.
        this.tariffOptionId = params.getInt("tariffOptionId", 0);
        this.tariffOptionDeactivate = params.getInt("tariffOptionDeactivate", 0) > 0;

        this.labelId = params.getInt("labelId", 0);
    }

    public int getPeriodMode() {
        return periodMode;
    }

    public int getProportionType() {
        return proportionType;
    }

    public Integer getTariffOptionId() {
        return tariffOptionId;
    }

    public long getMaxAmount() {
        return maxAmount;
    }

    public boolean isTariffOptionDeactivate() {
        return tariffOptionDeactivate;
    }

    public int getLabelId() {
        return labelId;
    }

    @Override
    public int execute(final Long treeNodeId, final Long parentTreeNodeId, final R req, final TariffTreeNodeHolder holder,
            final TariffContext ctx, final TreeContext treeContext, final W workerContext) {
        ServiceCost cost = req.serviceCost;
        // With no cost, or a cost whose amount is null, the node returns 0 at once and postExecute
        // does not run.
        if (cost == null) {
            return 0;
        }

        if (cost.amountNull) {
            return 0;
        }

        int result = 0;
        try {
            final ContractTariffOptionList.OptionItem contractTariffOption;
            // Mode 5, and mode 15 with a non-absolute type, need the contract's option, which
            // supplies the period bounds. Without it the node does nothing and returns 0, skipping
            // postExecute.
            if (this.periodMode == 5 || (this.periodMode == 15 && this.proportionType != TYPE_ABSOLUTELY)) // Если лимит по опции
            {
                Map<Integer, ContractTariffOptionList.OptionItem> options = req.getTariffOptionMap();
                ContractTariffOptionList.OptionItem contractOption;
                if (options != null && (contractOption = options.get(tariffOptionId)) != null) {
                    contractTariffOption = contractOption;
                } else {
                    return 0;// Опции нет.
                }
            } else {
                contractTariffOption = null;
            }

            result = processRange(treeNodeId, req, holder, ctx, treeContext, workerContext, contractTariffOption);
        } catch (BGException e) {
            // A BGException is logged and result stays 0, but postExecute still runs with that
            // value.
            getLogger().error(e.getMessage(), e);
        }
        return postExecute(treeNodeId, parentTreeNodeId, req, holder, ctx, treeContext, workerContext, result);
    }

    private int processRange(final Long treeNodeId, final R req, final TariffTreeNodeHolder holder, final TariffContext ctx,
            final TreeContext treeContext, final W workerContext, final ContractTariffOptionList.OptionItem contractTariffOption)
            throws BGException {
        ServiceCost cost = req.serviceCost;
        long amount = cost.getAmount();
        long delta;

        int contractTariffOptionId = contractTariffOption != null ? contractTariffOption.contractOptionId : 0;

        int result;
        // A zero cap means no limit: the whole amount goes to the children and the remainder is
        // zero.
        if (this.maxAmount != 0) {
            long periodMillisFrom;
            long periodMillisTo;
            // The absolute type always uses the accounting period, whatever periodMode says, which
            // is why mode 15 with this type needs no option.
            if (this.proportionType == TYPE_ABSOLUTELY) {
                periodMillisFrom = req.accountingPeriodMillisFrom;
                periodMillisTo = req.accountingPeriodMillisTo;
            } else {
                switch (this.periodMode) {
                    case 2:
                    case 12: {
                        Calendar time = (Calendar) req.getTime().clone();
                        TimeUtils.clear_HOUR_MIN_MIL_SEC(time);
                        time.set(Calendar.DAY_OF_MONTH, 1);
                        periodMillisFrom = time.getTimeInMillis();

                        // Each end is the start plus one unit minus 1 ms, so a month period ends
                        // one millisecond before the next month begins and back-to-back periods
                        // never overlap.
                        time.add(Calendar.MONTH, 1);
                        time.add(Calendar.MILLISECOND, -1);
                        periodMillisTo = time.getTimeInMillis();
                    }
                        break;
                    case 3:
                    case 13: {
                        Calendar time = (Calendar) req.getTime().clone();
                        TimeUtils.clear_HOUR_MIN_MIL_SEC(time);
                        periodMillisFrom = time.getTimeInMillis();
                        time.add(Calendar.DAY_OF_MONTH, 1);
                        time.add(Calendar.MILLISECOND, -1);
                        periodMillisTo = time.getTimeInMillis();
                    }
                        break;
                    case 4:
                    case 14: {
                        Calendar time = (Calendar) req.getTime().clone();
                        TimeUtils.clear_MIN_MIL_SEC(time);
                        periodMillisFrom = time.getTimeInMillis();
                        time.add(Calendar.HOUR_OF_DAY, 1);
                        time.add(Calendar.MILLISECOND, -1);
                        periodMillisTo = time.getTimeInMillis();
                    }
                        break;
                    case 5:
                    case 15:
                        // contractTariffOption is looked up in execute for periodMode 5 and, with
                        // a non-absolute type, for periodMode 15.
                        periodMillisFrom = contractTariffOption.timeFrom;
                        periodMillisTo = contractTariffOption.timeTo;
                        break;
                    default:
                        periodMillisFrom = req.accountingPeriodMillisFrom;
                        periodMillisTo = req.accountingPeriodMillisTo;
                        break;
                }
            }

            // The cap is scaled before it reaches the manager, which returns how much of amount
            // fits, or a negative code.
            long maxAmount = calculateProportion(req, contractTariffOption, periodMillisFrom, periodMillisTo);
            long takedAmount = addRangedTraffic(ctx, workerContext, req, contractTariffOptionId, treeNodeId, maxAmount, amount);

            if (getLogger().isTraceEnabled()) {
                getLogger().trace("maxAmount = {}; takedAmount = {}", maxAmount, takedAmount);
            }

            // Соответствует лимиту.
            if (takedAmount > 0)
            // Не все попало в лимит.
            {
                // Example: amount 100 with takedAmount 60 sends 60 to the children and puts 40
                // into the new cost.
                delta = amount - takedAmount;
                amount = takedAmount;
                result = RESULT_OK;
            } else
            // Все входит в лимит.
            if (takedAmount == 0) {
                // A zero result is expected only for a zero amount, as the assertion checks, so
                // the remainder is empty.
                assert amount == 0;
                delta = 0l;
                result = RESULT_OK;
            }
            else
            // Лимит нулевой
            if (takedAmount == -1l) {
                // -1 cancels the node: children do not run and the request's cost stays as it was.
                delta = 0l;
                result = RESULT_CANCEL;
            } else
            // Все улетает в минус.
            {
                // Example: takedAmount -5 becomes -4 and the children see -4; a non-negative
                // amount such as 100 moves whole into delta, while a negative amount gives delta
                // 0.
                takedAmount++;// Добавляем 1 чтобы узнать
                // что попало в минус.
                if (amount >= 0l) {
                    delta = amount;
                    amount = takedAmount;
                } else {
                    delta = 0l;
                    amount = takedAmount;
                }
                result = RESULT_OK;
            }
        } else {
            delta = 0l;
            result = RESULT_OK;
        }

        if (getLogger().isTraceEnabled()) {
            getLogger().trace("delta = {}; result = {}; result == RESULT_OK = {}", delta, result, result == RESULT_OK);
        }

        if (result == RESULT_OK) {
            int serviceId = cost.getServiceId();

            // The cost must carry the limited amount before executeChildren runs, because the
            // children read it from the request.
            cost.setAmount(amount);
            executeChildren(treeNodeId, req, holder, ctx, treeContext, workerContext);

            // The remainder keeps the service id and has zero cost; when delta is 0 it is flagged
            // amountNull, so a later RangeTreeNode.execute on it returns at once.
            ServiceCost newCost = cost.newCost();
            newCost.setServiceId(serviceId);
            newCost.setAmount(delta);
            newCost.setCost(BigDecimal.ZERO);
            if (delta == 0) {
                newCost.amountNull = true;
            }
            req.addServiceCost((S) newCost);

            // Replacing req.serviceCost makes the remainder the cost that later processing of this
            // request works on.
            req.serviceCost = (S) newCost;
        } else if (this.tariffOptionDeactivate && contractTariffOptionId > 0 && ctx.realtime) {
            assert this.periodMode == 5 || this.periodMode == 15;

            getLogger().info("Sending event to deactivate option {} for contract {}", contractTariffOptionId, req.contractId);
            workerContext.publishAfterCommit(new TariffOptionDeactivateEvent(req.contractId, 0, contractTariffOptionId));
        }

        return result;
    }

    private long calculateProportion(final R req, final ContractTariffOptionList.OptionItem contractTariffOption,
            final long periodMillisFrom, final long periodMillisTo) {
        long maxAmount;
        // The long cast truncates: a cap of 1000 with part 0.3334 gives 333; a part outside 0..1
        // is logged but still applied.
        switch (this.proportionType) {
            case TYPE_TARIFF: {
                float part = req.getTariffTreeSetEntry().getPartOnPeriod(periodMillisFrom, periodMillisTo);
                if (part < 0 || part > 1) {
                    getLogger().error("Part t " + part);
                }

                maxAmount = (long) (this.maxAmount * part);
            }
                break;
            case TYPE_TARIFF_AND_STATUS: {
                float part = req.getTariffTreeSetEntry().getPartOnPeriod(periodMillisFrom, periodMillisTo, req.suspendedPeriodList);
                if (part < 0 || part > 1) {
                    getLogger().error("Part t&s " + part);
                }

                maxAmount = (long) (this.maxAmount * part);
            }
                break;
            // These two types read contractTariffOption, so it must be non-null here; execute
            // supplies it only for modes 5 and 15.
            case TYPE_TARIFF_OPTION: {
                float part = TimeUtils.getPart(contractTariffOption.timeFrom, contractTariffOption.timeTo, periodMillisFrom,
                        periodMillisTo);
                if (part < 0 || part > 1) {
                    getLogger().error("Part o " + part);
                }

                maxAmount = (long) (this.maxAmount * part);
            }
                break;
            case TYPE_TARIFF_OPTION_COUNT: {
                req.getContractTariffOptions().count(contractTariffOption.id, periodMillisFrom, periodMillisTo);

                float part = TimeUtils.getPart(contractTariffOption.timeFrom, contractTariffOption.timeTo, periodMillisFrom,
                        periodMillisTo);
                if (part < 0 || part > 1) {
                    getLogger().error("Part o " + part);
                }

                maxAmount = (long) (this.maxAmount * part);
            }
                break;
            // TYPE_ABSOLUTELY and any unknown type keep the configured cap unscaled.
            default:
                maxAmount = this.maxAmount;
                break;
        }
        return maxAmount;
    }

    /**
     * Выполняет добавление ранжируемых трафиков
     *
     * @param ctx
     *            контекст расчета
     * @param req
     *            объект, содержащий все данные, необходимые для расчёта.
     * @param contractTariffOptionId
     *            идентификатор опции договора, или 0
     * @param treeNodeId
     *            идентификатор узла
     * @param maxAmount
     *            лимит узла
     * @param amount
     *            количество трафика
     */
    protected long addRangedTraffic(final TariffContext ctx, final W workerContext, final R req, final int contractTariffOptionId,
            final long treeNodeId, final long maxAmount, final long amount) throws BGException {

        // Forwards to the context's ranged traffic manager with this node's periodMode and the
        // request time; subclasses may override to change the arguments.
        return ctx.rangedTrafficManager.addRangedTraffic(workerContext, req.contractId, req.accountingPeriodId, contractTariffOptionId,
                treeNodeId, this.periodMode, 0, req.getTime(), maxAmount, amount, ctx.rangedTrafficManager, null, null);
    }

    @Override
    public TariffTreeNodeMetaData getMetaData() {
        // The label shows the configured cap, not the scaled one.
        return new TariffTreeNodeMetaData(true, "Лимит #" + id + " (" + maxAmount + ")");
    }

    @Override
    protected int executeImpl(Long treeNodeId, Long parentTreeNodeId, R req, TariffContext context,
            TreeContext treeContext, W workerContext) {
        // All the work is done in the overridden execute, so this entry point is unsupported.
        throw new UnsupportedOperationException();
    }

}
