/*
 * Exposes charge and charge-type operations as a web service. Reads and lists go straight to
 * ChargeDao, ChargeTypeDao or the context's ChargeType directory, each built on the request
 * connection from getConnection(). Deleting or updating a charge follows one order: validate the
 * input and any closed period, write through ChargeDao, commit, recalculate the affected month
 * with BalanceUtils, then queue events with publishAfterCommit. Because the commit comes first,
 * the balance recalculation and the events both come after the stored change.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * moduleId, userId, context and getSetup() are not declared here, so they come from
 * AbstractService; every method uses them for the calling user and module.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService")
public class ChargeServiceImpl extends AbstractService
    implements ChargeService {
  @Override
  public Charge chargeGet(int chargeId)
      throws Exception {
    return new ChargeDao(getConnection()).get(chargeId);
  }

  @Override
  public SearchResult<Charge> chargeList(int contractId, int type, Period period, int members)
      throws Exception {
    return new ChargeDao(getConnection()).getChargeList(contractId, type, period, members);
  }

  @Override
  public SearchResult<Charge> paybackList(int contractId, int paybackTypeId, Period period, int members)
      throws Exception {
    return new ChargeDao(getConnection()).getPaybackList(contractId, paybackTypeId, period, members);
  }

  @Override
  public int chargeDelete(int contractId, int chargeId)
      throws Exception {
    // contractId is ignored; the balance that gets recalculated is the one for the contract stored
    // on the charge itself.
    return chargeDelete(chargeId);
  }

  @Override
  public int chargeDelete(int chargeId)
      throws Exception {
    // Stays 0 when no charge has chargeId, so deleting a missing charge changes nothing and
    // returns 0.
    int result = 0;
    // BalanceUtils is closed when the try block ends, even when the closed-period check throws.
    try (BalanceUtils bu = new BalanceUtils(getConnection())) {
      ChargeDao chargeDao = new ChargeDao(getConnection());
      Charge charge = chargeDao.get(chargeId);
      if (charge != null) {
        Calendar closedDate = null;
        // A date comes back only when closed-period checking is on for this action, module and
        // user; checkDatesForDelete then compares it with the charge date before anything is
        // deleted.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeleteContractCharge", moduleId, userId)) != null) {
          ClosedDateChecker.checkDatesForDelete(closedDate, charge.getDate());
        }

        result = chargeDao.delete(chargeId);
        // The deletion is committed before the month's balance is recalculated for the charge's
        // contract.
        getConnection().commit();

        bu.updateBalance(charge.getDate(), charge.getContractId());

        // The reported change is the deleted sum negated, e.g. removing a 150.00 charge reports
        // -150.00.
        context.publishAfterCommit(new ContractBalanceChangedEvent(charge.getContractId(), 4, charge.getSum().negate()));
      }
    }

    return result;
  }

  @Override
  public int chargeUpdate(Charge charge) throws Exception {
    int result = 0;
    try (BalanceUtils bu = new BalanceUtils(getConnection())) {
      ChargeDao chargeDao = new ChargeDao(getConnection());

      // Rejects an id below -1, a missing date, or a contract or type id of zero or less; ids -1
      // and 0 pass and skip the lookup of a stored charge below.
      if ((charge.getId() < -1) || charge.getDate() == null || charge.getContractId() <= 0 || charge.getTypeId() <= 0) {
        throw new BGIllegalArgumentException();
      }

      // Unless allow.future.charge is set to a value other than 0, a charge dated after the
      // current moment is refused.
      if (getSetup().getInt("allow.future.charge", 0) == 0 && TimeUtils.dateBefore(new Date(), charge.getDate())) {
        throw new BGMessageException("Запрещены расходы/возвраты с датой позднее текущей");
      }

      Date oldDate = null;
      Charge oldCharge = null;

      // For a stored charge the contract may not change; oldDate keeps the stored date for the
      // closed-period check and the recalculation of the old month, and stays null if no charge
      // has that id.
      if (charge.getId() > 0) {
        oldCharge = chargeDao.get(charge.getId());
        if (oldCharge != null) {
          if (charge.getContractId() != oldCharge.getContractId()) {
            throw new BGMessageException("Изменение договора запрещенно");
          }

          oldDate = oldCharge.getDate();
        }
      }

      ContractManager contractManager = new ContractManager(getConnection());
      Contract contract = contractManager.getContractById(charge.getContractId());
      if (contract == null) {
        throw new BGMessageException("Договор не найден");
      }
      // Only the exact value 1 lets a charge date fall outside the contract's from/to range.
      boolean allowClosedCharge = getSetup().getInt("allow.closed.charge", 0) == 1;
      if (!allowClosedCharge && !TimeUtils.dateInRange(charge.getDate(), contract.getDateFrom(), contract.getDateTo())) {
        throw new BGMessageException("Договор не активен в текущий момент");
      }

      Calendar closedDate = null;
      // checkDatesForUpdate gets both the old date, which is null for a new charge, and the new
      // one.
      if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractCharge", moduleId, userId)) != null) {
        ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate, charge.getDate());
      }

      boolean editMode = charge.getId() >= 0;

      charge.setUserId(userId);
      chargeDao.update(charge);
      // The id is read after update, so a new charge returns whatever id update leaves on the
      // object.
      result = charge.getId();

      getConnection().commit();

      // The new date's month is always recalculated; the old month is recalculated only when the
      // charge moved to another month, e.g. from the 20th of one month to the 5th of the next
      // recalculates both.
      bu.updateBalance(charge.getDate(), contract);
      if ((oldDate != null) && (TimeUtils.monthsDelta(oldDate, charge.getDate()) != 0)) {
        bu.updateBalance(oldDate, contract);
      }

      // Delta sent to listeners is the new sum minus the stored sum, e.g. editing 100.00 to 130.00
      // reports 30.00; a new charge reports its full sum.
      BigDecimal balanceChange = charge.getSum();
      if (oldCharge != null) {
        balanceChange = balanceChange.subtract(oldCharge.getSum());
      }

      context.publishAfterCommit(new ChargeEvent(userId, charge, editMode));
      context.publishAfterCommit(new ContractBalanceChangedEvent(contract.getId(), 4, balanceChange));
    }

    return result;
  }

  @Override
  public ChargeType chargeTypeGet(int chargeTypeId)
      throws Exception {
    // Type reads, updates and deletes go through the context's ChargeType directory rather than
    // ChargeTypeDao.
    return context.<ChargeType>getDirectory(ChargeType.class, 0).get(chargeTypeId);
  }

  @Override
  public List<ChargeType> chargeTypeList(Integer editable, Integer type, Boolean isPayback) throws Exception {
    // The DAO is closed when the try block ends; the nullable filters are passed on unchanged.
    try (ChargeTypeDao chargeTypeDao = new ChargeTypeDao(getConnection())) {
      return chargeTypeDao.list(editable, type, isPayback);
    }
  }

  @Override
  public PaymentTypeItem chargeTypeTree(int editable, boolean isPayback, boolean showEmptyRoot)
      throws Exception {
    try (ChargeTypeDao chargeTypeDao = new ChargeTypeDao(getConnection())) {
      return chargeTypeDao.getTree(editable, isPayback, showEmptyRoot);
    }
  }

  @Override
  public void chargeTypeMove(int chargeTypeId, List<Integer> idList)
      throws Exception {
    try (ChargeTypeDao chargeTypeDao = new ChargeTypeDao(getConnection())) {
      chargeTypeDao.move(chargeTypeId, idList);
    }
  }

  @Override
  public int chargeTypeUpdate(ChargeType chargeType)
      throws Exception {
    // Returns the id read after the directory update, so a new type reports whatever id the update
    // leaves on the bean.
    context.<ChargeType>getDirectory(ChargeType.class, 0).update(chargeType);
    return chargeType.getId();
  }

  @Override
  public int chargeTypeDelete(int chargeTypeId)
      throws Exception {
    return context.<ChargeType>getDirectory(ChargeType.class, 0).delete(chargeTypeId);
  }
}
