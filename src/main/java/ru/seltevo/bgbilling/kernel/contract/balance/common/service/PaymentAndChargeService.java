package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;

/**
 * Получение деревьев типов ПЛАТЕЖЕЙ и НАЧИСЛЕНИЙ.
 */
@Deprecated
@WebService
public interface PaymentAndChargeService
{
    /**
     * Получение дерева типов ПЛАТЕЖЕЙ.
     * @param parentId параметр запроса
     * @return узел типов платежей
     * @throws java.lang.Exception если возникла ошибка.
     */
    @WebMethod
    PaymentTypeItem getPaymentTree( int parentId )
        throws Exception;

    /**
     * Получение дерева типов НАЧИСЛЕНИЙ.
     * @param parentId параметр запроса
     * @return узел типов начислений
     * @throws java.lang.Exception если возникла ошибка.
     */
    @WebMethod
    PaymentTypeItem getChargeTree( int parentId )
        throws Exception;
}
