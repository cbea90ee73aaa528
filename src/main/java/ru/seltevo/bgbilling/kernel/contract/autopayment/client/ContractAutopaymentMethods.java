package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Операции автоплатежа договора, которые предоставляет реализация способа автоплатежа
 * панелям текущего режима и журнала автоплатежей.
 */
public interface ContractAutopaymentMethods
{
    /**
     * Журнал автоплатежей договора, постранично.
     */
    public SearchResult<Autopayment> searchAutopaymentList( int contractId, Page page )
        throws Exception;

    /**
     * Отключение автоплатежа договора.
     */
    public void autopaymentDeactivate( int contractId )
        throws Exception;

    /**
     * Ручной автоплатеж на сумму.
     */
    public void doManualAutopayment( int contractId, BigDecimal sum )
        throws Exception;

    /**
     * Текущий режим автоплатежа договора или null.
     */
    public Autopayment getAutopaymentCurrentMode( int contractId )
        throws Exception;
}
