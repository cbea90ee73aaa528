/*
 * A deprecated web service that returns the payment-type tree and the charge-type tree for an
 * editable flag, each built by a new DAO on the request connection.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentAndChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentAndChargeService")
@Deprecated
public class PaymentAndChargeServiceImpl extends AbstractService
    implements PaymentAndChargeService {

  @Override
  public PaymentTypeItem getPaymentTree(int editable)
      throws Exception {
    // The second argument is showEmptyRoot, as in PaymentServiceImpl.paymentTypeTree, so the tree
    // is built without an empty root.
    return new PaymentTypeDao(getConnection()).getTree(editable, false);
  }

  @Override
  public PaymentTypeItem getChargeTree(int editable)
      throws Exception {
    // The false flags are isPayback and showEmptyRoot, as in ChargeServiceImpl.chargeTypeTree, so
    // this gives the non-payback tree without an empty root.
    return new ChargeTypeDao(getConnection()).getTree(editable, false, false);
  }
}
