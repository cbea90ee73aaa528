/*
 * Serves payments, payment types and payment info as a web service. Reads and type edits go to
 * DAOs created on first use, or to the context's PaymentType directory. paymentUpdate validates a
 * payment and checks its contract and any closed period. It then either stores the payment for its
 * own contract or, for a new payment with a distribution string, stores one new payment for each
 * listed contract. Every write is committed before BalanceUtils recalculates the affected month
 * and before events are queued with publishAfterCommit, and paymentDelete keeps the same order.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentInfo;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentInfoDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService")
public class PaymentServiceImpl extends AbstractService
    implements PaymentService {
  /**
   * Each DAO is created on first use from getConnection() and then reused by this service
   * instance, so it keeps the connection that was current when it was created.
   */
  private PaymentDao paymentDao = null;
  private PaymentTypeDao paymentTypeDao = null;
  private PaymentInfoDao paymentInfoDao = null;

  private PaymentDao getPaymentDao() {
    if (paymentDao == null) {
      paymentDao = new PaymentDao(getConnection());
    }
    return paymentDao;
  }

  private PaymentTypeDao getPaymentTypeDao() {
    if (paymentTypeDao == null) {
      paymentTypeDao = new PaymentTypeDao(getConnection());
    }
    return paymentTypeDao;
  }
  
  private PaymentInfoDao getPaymentInfoDao() {
    if (paymentInfoDao == null) {
      paymentInfoDao = new PaymentInfoDao(getConnection());
    }
    return paymentInfoDao;
  }

  @Override
  public Payment paymentGet(int paymentId) throws Exception {
    return getPaymentDao().get(paymentId);
  }

  @Override
  public SearchResult<Payment> paymentList(int contractId, Period period, int members) throws Exception {
    return getPaymentDao().getPaymentList(contractId, period, members);
  }

  @Override
  public int paymentDelete(int contractId, int paymentId) throws Exception {
    // Stays 0 when no payment has paymentId; contractId is unused, and the stored payment's
    // contract is the one recalculated.
    int result = 0;
    try (BalanceUtils bu = new BalanceUtils(getConnection())) {
      PaymentDao paymentDao = getPaymentDao();
      Payment payment = paymentDao.get(paymentId);
      if (payment != null) {
        Calendar closedDate = null;
        // A date comes back only when closed-period checking is on for this action, module and
        // user; a deletion inside the closed period is then checked against the payment date
        // before anything is written.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeleteContractPayment", moduleId, userId)) != null) {
          ClosedDateChecker.checkDatesForDelete(closedDate, payment.getDate());
        }

        result = paymentDao.delete(paymentId);
        // The deletion is committed before the month's balance is recalculated.
        getConnection().commit();

        bu.updateBalance(payment.getDate(), payment.getContractId());

        context.publishAfterCommit(new PaymentDeletedEvent(userId, payment));
        // The balance change is the deleted sum negated, e.g. -200.00 for a 200.00 payment.
        context.publishAfterCommit(new ContractBalanceChangedEvent(payment.getContractId(), 3, payment.getSum().negate()));
      }
    }

    return result;
  }

  @Override
  public List<Integer> paymentUpdate(Payment payment, String distribution) throws Exception {
    ArrayList<Integer> list = new ArrayList<>();

    payment.setUserId(userId);

    // Rejects an id below -1, a missing date, or a contract or type id of zero or less.
    if ((payment.getId() < -1) || payment.getDate() == null || payment.getContractId() <= 0 || payment.getTypeId() <= 0) {
      throw new BGIllegalArgumentException();
    }

    // Unless allow.future.payment is set to a value other than 0, a payment dated after the
    // current moment is refused.
    if (getSetup().getInt("allow.future.payment", 0) == 0 && TimeUtils.dateBefore(new Date(), payment.getDate())) {
      throw new BGMessageException("Запрещены приходы с датой позднее текущей");
    }

    Contract contract = null;

    Date oldDate = null;
    Payment oldPayment = null;

    PaymentDao paymentDao = getPaymentDao();

    // Changing the contract of a stored payment is refused; oldDate stays null for a new payment
    // or an unknown id.
    if (payment.getId() > 0) {
      oldPayment = paymentDao.get(payment.getId());
      if (oldPayment != null) {
        if (payment.getContractId() != oldPayment.getContractId()) {
          throw new BGMessageException("Изменение договора запрещено!");
        }

        oldDate = oldPayment.getDate();
      }
    }

    // Filled only for a new payment (id 0 or below) with a non-blank distribution; when it is not
    // empty, only the per-contract parts are stored and the payment itself is not.
    List<DistributeData> paymentDistribution = new ArrayList<>();

    ContractManager contractManager = new ContractManager(getConnection());
    contract = contractManager.getContractById(payment.getContractId());
    if (contract == null) {
      // The payer contract must exist even when the payment is distributed to other contracts.
      throw new BGMessageException(String.format("Не найден договор по ID=%s для добавления платежа!", payment.getContractId()));
    }

    boolean allowClosedPayment = getSetup().getInt("allow.closed.payment", 0) == 1;

    // Each item from Utils.toList is split at ':', and items that do not have exactly two parts
    // are skipped; e.g. "12:100.50" targets contract 12 with 100.50.
    if (payment.getId() <= 0 && Utils.notBlankString(distribution)) {
      for (String pair : Utils.toList(distribution)) {
        String[] tokens = pair.split("\\:");
        if (tokens.length == 2) {
          int contractId = Utils.parseInt(tokens[0]);

          DistributeData data = new DistributeData();
          data.summa = Utils.parseBigDecimal(tokens[1], BigDecimal.ZERO);
          // compareTo treats 0.00 as zero as well, so a zero pair is dropped before its contract
          // is looked up; "15:0" is ignored even if contract 15 does not exist.
          if (BigDecimal.ZERO.compareTo(data.summa) == 0) {
            continue;
          }

          // A missing target contract throws here, before any payment is written, so the whole
          // call is aborted.
          paymentDistribution.add(data);
          data.contract = contractManager.getContractById(contractId);
          if (data.contract == null) {
            throw new BGMessageException("Не найден договор с кодом " + contractId);
          }

          // Each target contract must be active at the payment date unless allow.closed.payment is
          // exactly 1.
          if (!allowClosedPayment && !TimeUtils.dateInRange(payment.getDate(), data.contract.getDateFrom(), data.contract.getDateTo())) {
            throw new BGMessageException("Договор " + data.contract.getTitle() + " неактивен в момент платежа!");
          }
        }
      }
    }
    // The payer contract's date range is checked only when nothing is distributed; with a
    // distribution only the target contracts are checked.
    if (paymentDistribution.isEmpty()) {
      if (!allowClosedPayment && !TimeUtils.dateInRange(payment.getDate(), contract.getDateFrom(), contract.getDateTo())) {
        throw new BGMessageException("Договор " + contract.getTitle() + " неактивен в момент платежа!");
      }
    }

    Calendar closedDate = null;
    // Both the old date and the new date are passed to the closed-period check, and the old date
    // is null for a new payment.
    if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractPayment", moduleId, userId)) != null) {
      ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate, payment.getDate());
    }

    try (BalanceUtils bu = new BalanceUtils(getConnection())) {
      // Each part is a clone with id -1, the target contract, its own sum and no transaction id.
      // Parts are written and committed one at a time, so if a later part fails, the earlier parts
      // stay committed.
      if (payment.getId() <= 0 && paymentDistribution.size() > 0) {
        for (DistributeData data : paymentDistribution) {
          Payment paymentD = payment.clone();
          paymentD.setId(-1);
          paymentD.setContractId(data.contract.getId());
          paymentD.setSum(data.summa);
          if (paymentD.getTransactionId() != null)
            paymentD.setTransactionId(null);

          paymentDao.update(paymentD);

          // The id is read after update, giving one id per part in distribution order.
          list.add(paymentD.getId());

          getConnection().commit();

          bu.updateBalance(paymentD.getDate(), data.contract);

          context.publishAfterCommit(new PaymentEvent(userId, paymentD, false));
          // Each part reports its own sum as the balance change, and its PaymentEvent has editMode
          // false.
          context.publishAfterCommit(new ContractBalanceChangedEvent(data.contract.getId(), 3, paymentD.getSum()));
        }
      }
      else {
        // Taken before update, from the id the caller sent.
        boolean editMode = payment.getId() >= 0;

        payment.setUserId(userId);
        paymentDao.update(payment);

        list.add(payment.getId());

        getConnection().commit();

        bu.updateBalance(payment.getDate(), contract);
        // The old month is recalculated only if the payment moved to a different month, as in
        // chargeUpdate.
        if ((oldDate != null) && (TimeUtils.monthsDelta(oldDate, payment.getDate()) != 0)) {
          bu.updateBalance(oldDate, contract);
        }

        // The delta is the new sum minus the stored sum, e.g. 500.00 edited to 450.00 reports
        // -50.00.
        BigDecimal balanceChange = payment.getSum();
        if (oldPayment != null) {
          balanceChange = balanceChange.subtract(oldPayment.getSum());
        }

        context.publishAfterCommit(new PaymentEvent(userId, payment, editMode));
        context.publishAfterCommit(new ContractBalanceChangedEvent(contract.getId(), 3, balanceChange));
      }
    }

    // Holds one id for a single payment, or one per non-zero distribution part.
    return list;
  }

  @Override
  public PaymentType paymentTypeGet(int paymentTypeId) throws Exception {
    return context.<PaymentType>getDirectory(PaymentType.class, 0).get(paymentTypeId);
  }

  @Override
  public List<PaymentType> paymentTypeList(Integer editable, Integer type) throws Exception {
    // With both filters null, the full list comes from the context's PaymentType directory;
    // otherwise PaymentTypeDao.list gets both values, and either may be null.
    if (editable == null && type == null) {
      return context.<PaymentType>getDirectory(PaymentType.class, 0).list();

    }

    return getPaymentTypeDao().list(editable, type);

  }

  @Override
  public PaymentTypeItem paymentTypeTree(int editable, boolean showEmptyRoot) throws Exception {
    return getPaymentTypeDao().getTree(editable, showEmptyRoot);
  }

  @Override
  public int paymentTypeUpdate(PaymentType paymentType) throws Exception {
    context.<PaymentType>getDirectory(PaymentType.class, 0).update(paymentType);
    // The id is read after the directory update, so a new type returns whatever id the update
    // leaves on the bean.
    return paymentType.getId();
  }

  @Override
  public int paymentTypeDelete(int paymentTypeId) throws Exception {
    return context.<PaymentType>getDirectory(PaymentType.class, 0).delete(paymentTypeId);
  }

  @Override
  public void paymentTypeMove(int paymentTypeId, List<Integer> idList) throws Exception {
    getPaymentTypeDao().move(paymentTypeId, idList);
  }

  /**
   * Payment info calls go straight to the shared PaymentInfoDao, and none of these methods
   * commits.
   */
  @Override
  public PaymentInfo paymentInfoByPaymentId(int paymentId) throws Exception {
    return getPaymentInfoDao().getInfoByPaymentId(paymentId);
  }

  @Override
  public List<PaymentInfo> paymentInfoByPaymentIds(List<Integer> paymentIds) throws Exception {
    return getPaymentInfoDao().getInfoByPaymentIds(paymentIds);
  }

  @Override
  public void updatePaymentInfo(PaymentInfo paymentInfo) throws Exception {
    getPaymentInfoDao().update(paymentInfo);
  }
  
  @Override
  public void deletePaymentInfo(int paymentInfoId) throws Exception {
    getPaymentInfoDao().delete(paymentInfoId);
  }

  /**
   * Holds one parsed distribution pair: its non-zero sum and the target contract looked up for it.
   */
  private static class DistributeData {
    public BigDecimal summa;
    public Contract contract;
  }
}
