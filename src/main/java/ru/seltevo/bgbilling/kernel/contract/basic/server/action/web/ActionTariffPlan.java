/*
 * Handles the contract's tariff-plan web pages: it shows the current, personal and pending
 * tariffs, offers a switch to another plan of the tariff group on a chosen date, carries out the
 * switch, and cancels a switch that has not started yet. tariff() builds the listing. selectTariff
 * and selectDate narrow the choice of target plan and date, and fall back to the listing when a
 * check fails; changeTariff checks everything again before writing. Target plans come from the
 * tariff group, are filtered, and may then be replaced by event handlers; allowed dates come from
 * getChangeTariffDate. Change and cancel first ask the EventProcessor, write through
 * ContractTariffDao only when no handler processed the request, and queue change events for after
 * commit.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.CancelTariffEvent;
import ru.seltevo.bgbilling.kernel.event.events.ChangeTariffByTaskEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetChangeTariffDatesEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetTariffListEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Sorter;

/**
 * Handlers read contractId, userId, con and req from AbstractAction and end by dispatching a page.
 * Failed checks either fall back to the tariff() listing or are reported in an ActionMessage
 * popup.
 */
public class ActionTariffPlan extends AbstractAction {

    /**
     * Single timestamp taken when the action object is built. The window checks, cancel checks and
     * the date request of getChangeTariffDate all compare against this value, not the clock at
     * call time, so every check within one handler agrees. list() shadows it with its own
     * Calendar.
     */
    private Date now = new Date();

    public ActionTariffPlan() {
        super("contract");
    }

    @Override
    public void execute() throws BGException {
        // The page template is always named. The body is dispatched only when the request sets
        // getBody to true; the flag defaults to false.
        setResultParam("jspPage", "contract/tariff_plan.jsp");
        if (req.getBoolean("getBody", false)) {
            requestDispatcher(moduleName, "../contract/tariff_plan");
        }
    }

    public void tariff() throws Exception {
        try (TariffGroupDao tariffGroupDao = new TariffGroupDao(con);
             TariffPlanDao tariffPlanDao = new TariffPlanDao(con)) {
            ContractTariffDao contractTariffDao = new ContractTariffDao(con);
            Map<Integer, TariffPlan> tariffMap = tariffPlanDao.getTariffPlanMap();
            // фильтруем отображаемые тарифы.
            List<ContractTariff> contractTariffList = contractTariffDao.list(contractId, null).stream()
                    .filter(item -> item.getPeriod().getDateTo() == null || !TimeUtils.dateBefore(item.getPeriod().getDateTo(), now))
                    .collect(Collectors.toList());
            List<PersonalTariff> personalTariffList = new PersonalTariffManager(con).getPersonalTariffList(contractId);
            List<Map<String, Object>> list = new ArrayList<>();
            Map<Integer, Map<String, Object>> cancelMap = new HashMap<>();
            // Merges both lists into one sequence ordered by start: dateFrom for contract tariffs
            // and date1 for personal ones (see getSorter). Rows of both kinds therefore interleave
            // by date.
            Sorter<ContractTariff, PersonalTariff, Date> sorter = getSorter(
                    contractTariffList, personalTariffList);
            while (sorter.hasNext()) {
                Date date1 = null;
                Date date2 = null;
                Map<String, Object> row = new HashMap<>();
                Object next = sorter.getNext();
                if (next instanceof PersonalTariff personalTariff) {
                    // Personal tariffs carry Calendar dates. They are converted to Date so that
                    // both row kinds give the page date1 and date2 of the same type.
                    date1 = TimeUtils.convertCalendarToDate(personalTariff.getDate1());
                    date2 = TimeUtils.convertCalendarToDate(personalTariff.getDate2());
                    row.put("title", personalTariff.isUseTitleInWeb() ? personalTariff.getTitle() : personalTariff.getTitleWeb());
                    row.put("type", "1"); // 1 - персональный тариф
                } else if (next instanceof ContractTariff contractTariff) {
                    date1 = contractTariff.getPeriod().getDateFrom();
                    date2 = contractTariff.getPeriod().getDateTo();
                    row.put("type", "0"); // тариф из общего списка
                    row.put("id", contractTariff.getId());
                    row.put("fromTariffId", contractTariff.getReplacedFromContractTariffId());
                }
                row.put("date1", date1);
                row.put("date2", date2);
                // Rows that have already ended are skipped. For personal tariffs this is the only
                // end-date filter, and personal rows get no comment, cancel flag or target list.
                if (date2 == null || !TimeUtils.dateBefore(date2, now)) {
                    if (next instanceof PersonalTariff) {
                        list.add(row);
                    } else {
                        ContractTariff contractTariff = (ContractTariff) next;
                        row.put("comment", contractTariff.getComment());
                        // A row can be cancelled only if it replaced an earlier contract tariff
                        // and has not started yet, for example a switch scheduled for next month.
                        // These are the same conditions cancelChangeTariff checks before undoing a
                        // switch.
                        boolean canCancel = contractTariff.getReplacedFromContractTariffId() > 0
                                && TimeUtils.dateBefore(now, contractTariff.getPeriod().getDateFrom());
                        row.put("canCancel", canCancel ? "1" : "0");
                        // Cancellable rows are kept apart in cancelMap, keyed by the id of the
                        // tariff they replace, so the page can show the pending switch beside that
                        // tariff. The row is stored before the fields below are put, which works
                        // because the same mutable map is filled afterwards.
                        if (!canCancel) {
                            list.add(row);
                        } else {
                            cancelMap.put(contractTariff.getReplacedFromContractTariffId(), row);
                        }
                        row.put("contractTariffId", String.valueOf(contractTariff.getId()));
                        row.put("tariffId", String.valueOf(contractTariff.getTariffPlanId()));
                        int tariffPlanID = contractTariff.getTariffPlanId();
                        TariffPlan plan = tariffMap.get(tariffPlanID);
                        if (plan != null) {
                            row.put("title", plan.isUseTitleInWeb() ? plan.getTitle() : plan.getTitleWeb());
                            row.put("description", plan.getDescription());
                            List<TariffPlan> changeTariffList = getToTariffPlanList(contractTariff, tariffMap, tariffGroupDao);
                            // An empty target list means no switch is offered. The continue only
                            // skips adding toTariffList, because the row has already been stored
                            // in list or cancelMap.
                            if (changeTariffList.size() == 0) {
                                continue;
                            }
                            row.put("toTariffList", changeTariffList);
                        }
                    }
                }
            }
            setResultParam("tariffList", list);
            setResultParam("cancelMap", cancelMap);
        }
        requestDispatcher(moduleName, "tariff_plan_form");
    }

    // перечень тарифных планов для смены
    public void selectTariff() throws Exception {
        int fromTariffId = req.getInt("fromTariffId", 0);
        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(con);
             TariffGroupDao tariffGroupDao = new TariffGroupDao(con)) {
            ContractTariffDao contractTariffDao = new ContractTariffDao(con);
            List<TariffPlan> changeTariffList = null;
            Map<Integer, TariffPlan> tariffMap = tariffPlanDao.getTariffPlanMap();
            ContractTariff contractTariff = contractTariffDao.get(fromTariffId);
            if (contractTariff != null) {
                changeTariffList = getGroupTariffList(contractTariff, tariffPlanDao, tariffGroupDao, tariffMap);
            }
            // The switch page is offered only for a tariff of this contract that is open-ended,
            // has already started and has at least one target; otherwise the plain listing is
            // rendered. The chain relies on short-circuit ||: contractTariff and changeTariffList
            // are null only when the first flag is already true, so the later dereferences are
            // never reached.
            boolean noSelectTariff = (contractTariff == null);
            noSelectTariff = noSelectTariff || contractTariff.getContractId() != contractId;
            noSelectTariff = noSelectTariff || contractTariff.getPeriod().getDateTo() != null;
            noSelectTariff = noSelectTariff || contractTariff.getPeriod().getDateFrom() != null && TimeUtils.dateBefore(now, contractTariff.getPeriod().getDateFrom());
            noSelectTariff = noSelectTariff || changeTariffList.isEmpty();
            if (noSelectTariff) {
                tariff();
            } else {
                setResultParam("mode", "selectTariff");
                setResultParam("tariffMap", tariffPlanDao.getTariffPlanMap());
                setResultParam("fromTariff", contractTariff);
                setResultParam("toTariffList", changeTariffList);
                requestDispatcher(moduleName, "tariff_plan_form");
            }
        }
    }

    public void selectDate() throws Exception {
        int fromTariffId = req.getInt("fromTariffId", 0);
        int toTariffId = req.getInt("toTariffId", 0);
        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(con);
             TariffGroupDao tariffGroupDao = new TariffGroupDao(con)) {
            ContractTariffDao contractTariffDao = new ContractTariffDao(con);
            Map<Integer, TariffPlan> tariffMap = tariffPlanDao.getTariffPlanMap();
            ContractTariff fromContractTariff = contractTariffDao.get(fromTariffId);
            // Repeats the ownership check, then accepts toTariffId only if it is among the targets
            // the group list would offer. An id that is not offered sets noSelectDate and falls
            // back to the listing.
            boolean noSelectDate = fromContractTariff == null || fromContractTariff.getContractId() != contractId;
            if (!noSelectDate) {
                TariffGroup tariffGroup = tariffGroupDao.get(getTariffGroupId(fromContractTariff));
                if (tariffGroup != null) {
                    noSelectDate = true;
                    for (TariffPlan toTariffPlan : getGroupTariffList(fromContractTariff, tariffPlanDao, tariffGroupDao, tariffMap)) {
                        if (toTariffId == toTariffPlan.getId()) {
                            setResultParam("toTariff", toTariffPlan);
                            // The allowed switch dates go to the page as a list. changeTariff
                            // later requires the submitted date to match one of them exactly.
                            setResultParam("changeTariffDate", getChangeTariffDate(tariffGroup, fromContractTariff.getTariffPlanId(), toTariffId));
                            noSelectDate = false;
                            break;
                        }
                    }
                }
            }
            if (noSelectDate) {
                tariff();
            } else {
                setResultParam("mode", "selectDate");
                setResultParam("tariffMap", tariffPlanDao.getTariffPlanMap());
                setResultParam("fromTariff", fromContractTariff);
                requestDispatcher(moduleName, "tariff_plan_form");
            }
        }
    }

    public void list() throws Exception {
        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(con)) {
            Map<Integer, TariffPlan> tariffMap = tariffPlanDao.getTariffPlanMap();
            setResultParam("tariffMap", tariffMap);

            List<ContractTariff> list = new ArrayList<>();
            // This local Calendar shadows the now field, so the log is measured against the time
            // of this call.
            final Calendar now = new GregorianCalendar();
            ContractTariffDao contractTariffDao = new ContractTariffDao(con);
            contractTariffDao.list(contractId, null).forEach(contractTariff -> {
                Period period = contractTariff.getPeriod();
                // Builds the tariff log from contract tariffs that are not in force at this
                // moment: those whose start is not at or before now, and those whose end exists
                // and is not at or after now.
                if (!TimeUtils.dateBeforeOrEq(period.getDateFrom(), now.getTime())
                        || (period.getDateTo() != null && !TimeUtils.dateBeforeOrEq(now.getTime(), period.getDateTo()))) {
                    list.add(contractTariff);
                }
            });
            setResultParam("tariffList", list);
        }
        requestDispatcher(moduleName, "tariff_plan_log");
    }

    public void cancelChangeTariff() throws Exception {
        int contractTariffId = req.getInt("contractTariffId", -1);
        ActionMessage message = new ActionMessage("tariffRoot", "tariff", "tariffPlanQuery", "Операция выполнена");
        ContractTariffDao contractTariffDao = new ContractTariffDao(con);
        ContractTariff contractTariff = contractTariffDao.get(contractTariffId);
        // The checks run in order and stop at the first failure: the record exists, belongs to
        // this contract, replaced an earlier tariff, and has not started yet. They match the
        // canCancel flag that tariff() sets.
        if (contractTariff == null) {
            message.setError("ОШИБКА: Не найдена запись о тарифе [#contractTariffId=" + contractTariffId + "]");
        } else if (contractTariff.getContractId() != contractId) {
            message.setError("ОШИБКА: Это не ваш тариф");
        } else if (contractTariff.getReplacedFromContractTariffId() <= 0) {
            message.setText("ОШИБКА: Нет информации на что отменять");
        } else if (!TimeUtils.dateBefore(now, contractTariff.getPeriod().getDateFrom())) {
            message.setError("ОШИБКА: Тариф уже начал действовать");
        } else {
            ContractTariff contractTariffPrevious = contractTariffDao.get(contractTariff.getReplacedFromContractTariffId());
            // A missing predecessor stores the error text as a result parameter and then aborts
            // with a BGException, so no popup is dispatched.
            if (contractTariffPrevious == null) {
                setResultParam("error", "Не найдена запись о предыдущем тарифе (contractTariffId=" + contractTariff.getReplacedFromContractTariffId() + ")");
                throw new BGException("Не найдена запись о предыдущем тарифе (contractTariffId=" + contractTariff.getReplacedFromContractTariffId() + ")");
            }
            CancelTariffEvent event = new CancelTariffEvent(userId, contractId, contractTariff, contractTariffPrevious);
            // A handler can veto with an error, which is thrown as BGException. It can also add a
            // message, or mark the cancel as processed and do the work itself.
            event = EventProcessor.getInstance().request(event);
            if (Utils.notBlankString(event.getError())) {
                setResultParam("error", event.getError());
                throw new BGException(event.getError());
            }
            if (Utils.notBlankString(event.getMessage())) {
                message.setText(event.getMessage());
                setResultParam("message", event.getMessage());
            }
            // Unless a handler already did it, the cancel reopens the previous tariff by clearing
            // its end date and removes the pending one. This restores the state from before the
            // switch.
            if (!event.isProcessed()) {
                contractTariffPrevious.getPeriod().setDateTo(null);
                contractTariffDao.update(contractTariffPrevious);
                contractTariffDao.delete(contractTariff.getId());
            }

            // These events are queued for after commit. They are sent whether the DAO writes ran
            // here or in a handler.
            context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
            context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariffPrevious, false));
            context.publishAfterCommit(new ContractTariffDeleteEvent(userId, contractId, contractTariff.getId()));
        }
        setResultParam("message", message);
        requestDispatcher("include", "popup_message");
    }

    public void changeTariff() throws Exception {
        int fromTariffId = req.getInt("fromTariffId", 0);
        int toTariffId = req.getInt("toTariffId", 0);
        ActionMessage message = new ActionMessage("tariffRoot", "tariff", "tariffPlanQuery", "Операция выполнена");
        // The switch date arrives as dd.MM.yyyy text. A null result is reported by the
        // toTariffDate check below.
        Date toTariffDate = TimeUtils.parseDate(req.get("toTariffDate"), "dd.MM.yyyy");
        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(con);
             TariffGroupDao tariffGroupDao = new TariffGroupDao(con);) {
            ContractTariffDao contractTariffDao = new ContractTariffDao(con);
            ContractTariff fromContractTariff = contractTariffDao.get(fromTariffId);
            // Validation is one else-if chain, so only the first failure is reported. Two branches
            // assign tariffGroupTariff and toTariffPlan inside their conditions, and later
            // branches read those values, so the order of the conditions matters.
            if (fromContractTariff == null || fromContractTariff.getContractId() != contractId) {
                message.setError("ОШИБКА: Исходный тариф не найден [#" + fromTariffId + "]");
            } else if (fromContractTariff.getTariffPlanId() == toTariffId) {
                message.setError("ОШИБКА: Исходный и целевой тариф совпадают [#" + fromTariffId + "]");
            } else {
                // The group comes from the contract tariff itself. When the tariff has a negative
                // group id, the contract's group is used instead (see getTariffGroupId).
                int tariffGroupId = getTariffGroupId(fromContractTariff);
                TariffGroup tariffGroup = tariffGroupDao.get(tariffGroupId);
                Optional<TariffGroupTariff> tariffGroupTariff = null;
                TariffPlan toTariffPlan = null;
                if (tariffGroup == null) {
                    message.setError("ОШИБКА: Не найдена тарифная группа [#" + tariffGroupId + "]");
                } else if (!(tariffGroupTariff = tariffGroup.getPlanList().stream().filter(item -> item.getId() == toTariffId).findFirst()).isPresent()) {
                    message.setError("ОШИБКА: Целевой тариф не найден в группе [#" + toTariffId + "]");
                } else if (!TimeUtils.dateInRange(now, tariffGroupTariff.get().getDate1(), tariffGroupTariff.get().getDate2())) {
                    message.setError("ОШИБКА: Периода тарифа в тарифной группе [" + TimeUtils.formatPeriod(tariffGroupTariff.get().getDate1(), tariffGroupTariff.get().getDate2()) + "]");
                } else if ((toTariffPlan = tariffPlanDao.get(toTariffId)) == null) {
                    message.setError("ОШИБКА: Целевой тариф не найден [#" + toTariffId + "]");
                } else if (!toTariffPlan.isUsed()) {
                    message.setError("ОШИБКА: Целевой тариф помечен как \"не используемый\" [#" + toTariffId + "]");
                } else if (toTariffDate == null) {
                    message.setError("ОШИБКА: Не задана дата смены тарифа");
                } else if (!getChangeTariffDate(tariffGroup, fromContractTariff.getTariffPlanId(), toTariffId)
                        .stream()
                        .anyMatch(changeDate -> {
                            System.out.println(changeDate.getTime() + " " + changeDate + " " + toTariffDate.getTime());
                            return changeDate.getTime() == toTariffDate.getTime(); // проверяем на совпадение дат
                        })) {
                    message.setError("ОШИБКА: Не допустимая дата смены тарифа [" + req.get("toTariffDate") + "]");
                } else {

                    // Handlers receive the whole change: group, source tariff, target plan and
                    // date. They may perform it and mark it processed. An error from them is shown
                    // in the popup, and a message replaces the default text.
                    ChangeTariffByTaskEvent event = new ChangeTariffByTaskEvent(userId, contractId, tariffGroup, fromContractTariff, toTariffPlan, toTariffDate);

                    event = EventProcessor.getInstance().request(event);
                    if (Utils.notBlankString(event.getError())) {
                        message.setError("ОШИБКА: " + event.getError());
                    } else if (Utils.notBlankString(event.getMessage())) {
                        message.setText(event.getMessage());
                    }

                    ContractTariff newTariff = null;
                    if (!event.isProcessed()) {
                        if (fromContractTariff != null) {
                            try {
                                // The connection is committed before the writes, so the tariff
                                // writes below run in a new transaction after any earlier work on
                                // it.
                                con.commit();

                                // The new tariff starts on the switch date and stays open-ended.
                                // It takes the group's position and the source tariff's group id,
                                // and records the source tariff's id, so tariff() can later show
                                // the switch as cancellable and cancelChangeTariff can undo it.
                                newTariff = ContractTariff.builder()
                                        .setContractId(contractId)
                                        .setPeriod(new Period(toTariffDate, null))
                                        .setPosition(tariffGroup.getPos())
                                        .setTariffGroupId(fromContractTariff.getTariffGroupId())
                                        .setTariffPlanId(toTariffId)
                                        .setComment(setup.get("contract.tariff.change.comment", "Смена тарифа через личный кабинет"))
                                        .setReplacedFromContractTariffId(fromContractTariff.getId())
                                        .build();
                                contractTariffDao.update(newTariff);
                                // update-им предыдущий тариф
                                fromContractTariff.getPeriod().setDateTo(TimeUtils.getPrevDay(toTariffDate));
                                if (TimeUtils.dateBefore(fromContractTariff.getPeriod().getDateTo(), fromContractTariff.getPeriod().getDateFrom())) {
                                    contractTariffDao.delete(fromContractTariff.getId());
                                } else {
                                    contractTariffDao.update(fromContractTariff);
                                }
                            } catch (Exception ex) {
                                // Any failure in the writes clears newTariff, so no update event
                                // is queued, and the exception text goes into the popup.
                                newTariff = null;
                                message.setText("ОШИБКА: " + ex.getMessage());
                            }
                        }
                    }
                    // This general change event is queued on every path that reaches this point,
                    // even when a handler processed the change or the writes failed.
                    context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
                    if (newTariff != null) {
                        context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, newTariff, true));
                        message.setText("Операция выполнена");
                    }
                }
            }
        }
        setResultParam("message", message);
        requestDispatcher("include", "popup_message");
    }

    protected void setDataToRequest() throws BGException {
    }

    private Sorter<ContractTariff, PersonalTariff, Date> getSorter(List<ContractTariff> contractTariffList, List<PersonalTariff> personalTariffList) {
        // Anonymous Sorter subclass that supplies the sort key for each list: the start of the
        // contract tariff's period, and the time of the personal tariff's date1.
        Sorter<ContractTariff, PersonalTariff, Date> sorter = new Sorter<ContractTariff, PersonalTariff, Date>(contractTariffList, personalTariffList, true) {
            @Override
            public Date getSecondValue(PersonalTariff personalTariff) {
                return personalTariff.getDate1().getTime();
            }

            @Override
            public Date getFirstValue(ContractTariff contractTariff) {
                return contractTariff.getPeriod().getDateFrom();
            }
        };
        return sorter;
    }

    private int getTariffGroupId(ContractTariff contractTariff) throws Exception {
        // A negative group id on the contract tariff means it has none of its own, so the
        // contract-level group from ContractTariffGroupDao is used. When that is also absent, the
        // negative id is returned unchanged, and getToTariffPlanList treats it as no group.
        int tariffGroupId = contractTariff.getTariffGroupId();
        if (tariffGroupId < 0) {
            ContractTariffGroup contractTariffGroup = new ContractTariffGroupDao(con).get(contractId);
            if (contractTariffGroup != null) {
                tariffGroupId = contractTariffGroup.getTariffGroupId();
            }
        }
        return tariffGroupId;
    }

    /**
     * Resolves the group and the current plan for a contract tariff before filtering. It returns
     * an empty list when the tariff or its group is missing.
     */
    private List<TariffPlan> getGroupTariffList(ContractTariff contractTariff, TariffPlanDao tariffPlanDao, TariffGroupDao tariffGroupDao, Map<Integer, TariffPlan> tariffMap) throws Exception {
        List<TariffPlan> changeTariffList = new ArrayList<>();
        if (contractTariff != null) {
            TariffGroup tariffGroup = tariffGroupDao.get(getTariffGroupId(contractTariff));
            if (tariffGroup != null) {
                TariffPlan tariffPlan = tariffPlanDao.get(contractTariff.getTariffPlanId());
                changeTariffList = getGroupTariffList(tariffMap, tariffGroup, tariffPlan, contractTariff);
            }
        }
        return changeTariffList;
    }

    /**
     * A group plan is offered when it is in the plan map, differs from the current plan, is marked
     * used, and its group window contains now. A GetTariffListEvent handler can then replace the
     * whole list by returning a non-null one; even an empty list from it discards the filtered
     * result.
     */
    private List<TariffPlan> getGroupTariffList(Map<Integer, TariffPlan> tariffMap, TariffGroup tariffGroup, TariffPlan tariffPlan, ContractTariff contractTariff) throws BGException {
        List<TariffPlan> changeTariffList = new ArrayList<>();
        List<TariffGroupTariff> tariffList = tariffGroup.getPlanList();
        for (TariffGroupTariff tariffGroupTariff : tariffList) {
            TariffPlan toPlan = tariffMap.get(tariffGroupTariff.getId());
            if (toPlan != null
                    && tariffPlan.getId() != toPlan.getId()
                    && toPlan.isUsed() // исключаем из вывода не используемые тарифы.
                    && TimeUtils.dateInRange(now, tariffGroupTariff.getDate1(), tariffGroupTariff.getDate2())) { // дополнительная проверка периода.
                changeTariffList.add(toPlan);
            }
        }
        GetTariffListEvent tariffListEvent = new GetTariffListEvent(contractId, contractTariff, tariffGroup, userId);
        tariffListEvent = EventProcessor.getInstance().request(tariffListEvent);
        List<TariffPlan> tariffListFromEvent = tariffListEvent.getTariffList();
        if (tariffListFromEvent != null) {
            changeTariffList = tariffListFromEvent;
        }
        return changeTariffList;
    }

    /**
     * Only a current tariff can be switched: one with no end date that has already started or has
     * no start. Closed and future tariffs get an empty list, as do tariffs whose resolved group id
     * is below 1.
     */
    private List<TariffPlan> getToTariffPlanList(ContractTariff contractTariff, Map<Integer, TariffPlan> tariffMap, TariffGroupDao tariffGroupDao) throws Exception {
        List<TariffPlan> changeTariffList = new ArrayList<>();
        if (contractTariff.getPeriod().getDateTo() != null
                || (contractTariff.getPeriod().getDateFrom() != null && TimeUtils.dateBefore(now, contractTariff.getPeriod().getDateFrom()))) {
            // тариф уже отключен, или будущий тариф
            return changeTariffList;
        }
        int tariffGroupId = getTariffGroupId(contractTariff);
        if (tariffGroupId < 1) {
            return changeTariffList;
        }
        TariffGroup tariffGroup = tariffGroupDao.get(tariffGroupId);
        if (tariffGroup != null) {
            TariffPlan plan = tariffMap.get(contractTariff.getTariffPlanId());
            changeTariffList = getGroupTariffList(tariffMap, tariffGroup, plan, contractTariff);
        }
        return changeTariffList;
    }

    /**
     * Offered switch dates come first from a GetChangeTariffDatesEvent handler. A non-null list
     * from it is used as is, and an error with no list yields an empty list. Otherwise the dates
     * are computed from the group's transfer mode and daysForward.
     */
    private List<Date> getChangeTariffDate(TariffGroup tariffGroup, int fromTariffPlanId, int toTariffId) throws BGException {

        GetChangeTariffDatesEvent event = new GetChangeTariffDatesEvent(userId, contractId, tariffGroup, now, fromTariffPlanId, toTariffId);
        event = EventProcessor.getInstance().request(event);

        List<Date> changeTariffDate = new ArrayList<>();
        if (event.getDateList() != null) {
            changeTariffDate = event.getDateList();
        } else if (Utils.isEmptyString(event.getError())) {
            // Starts from midnight of the current day, taken from a fresh Calendar rather than
            // from the now field.
            Calendar calendar = new GregorianCalendar();
            // сбрасываем время на 00:00:00
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            // calendarField is the step between offered dates. It is days by default and becomes
            // weeks or months in the modes below.
            int calendarField = Calendar.DAY_OF_YEAR;
            // режим перехода: 1 - с текущего дня, 4 - со следующего дня, 2 - со следующей недели, иначе - со следующего месяца
            switch (tariffGroup.getTransferMode()) {
                // Mode 1 keeps today as the first date and mode 4 starts tomorrow. Both keep the
                // one-day step.
                case 1 -> {
                }
                case 4 -> {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                // Mode 2 moves to the Monday of the next calendar week, as the default locale
                // defines weeks, and steps weekly.
                case 2 -> {
                    calendarField = Calendar.WEEK_OF_YEAR;
                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                }
                // Any other mode starts on the first day of next month and steps monthly.
                default -> {
                    calendarField = Calendar.MONTH;
                    calendar.add(Calendar.MONTH, 1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                }
            }
            // The window runs daysForward days from the first date, with the end excluded. With
            // mode 4 and daysForward 3 it yields tomorrow and the two days after it. In month mode
            // with daysForward 31, the second first-of-month is included only when the month in
            // between has fewer than 31 days, because a 31-day month puts it exactly on the limit.
            // A daysForward of 0 or less yields no dates.
            Calendar limitDate = (Calendar) calendar.clone();
            limitDate.add(Calendar.DAY_OF_YEAR, tariffGroup.getDaysForward());
            while (calendar.before(limitDate)) {
                changeTariffDate.add(calendar.getTime());
                calendar.add(calendarField, 1);
            }
        }
        return changeTariffDate;
    }
}
