/*
 * Declares the JAX-WS contract through which clients read and change contract credit limits. Its
 * operations search the limit log and ContractLimitAvto records, set a limit with or without a
 * period, move an amount for a number of days, list movements, read the parameters and current
 * limit, and cancel limit change tasks by id. Every operation declares Exception, so a failure
 * reaches the caller as a fault, not as a return value. Each parameter carries an explicit
 * @WebParam name, which fixes its name in the message independently of the Java parameter name.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitMovement;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelManage;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService
@XmlSeeAlso({
    // The listed classes are added to the JAXB context alongside those reached through method
    // signatures, so their instances can be marshalled where they appear.
    ContractLimitLog.class,
    ContractLimitAvto.class,
    ContractSubPanelManage.class,
    ContractSubPanelLog.class
})
public interface ContractLimitService
{
    // Takes the period, sort keys and page in that order, whereas searchContractLimitLog below
    // takes the page before the period and returns a different bean type.
    @WebMethod
    public SearchResult<ContractLimitLog> searchContractLimitLogList(@WebParam(name = "contractId")int contractId,
                              @WebParam(name = "period")Period period,
                              @WebParam(name = "sort")String[] sort,
                              @WebParam(name = "page")Page page)
        throws Exception;

    @WebMethod
    public SearchResult<ContractLimitAvto> searchContractLimitAvtoList(@WebParam(name = "contractId")int contractId,
                                                                       @WebParam(name = "status")String status,
                                                                       @WebParam(name = "sort")String[] sort,
                                                                       @WebParam(name = "page")Page page)
        throws Exception;


    @WebMethod
    public void updateContractLimitPeriod(@WebParam(name = "contractId")int contractId,
                                          @WebParam(name = "limit")BigDecimal limit,
                                          @WebParam(name = "period")int period,
                                          @WebParam(name = "comment")String comment)
        throws Exception;

    // Receives all target contract ids packed into one string rather than a list, and has no
    // comment parameter, unlike updateContractLimitPeriod.
    @WebMethod
    public void updateContractLimitPeriodGroupOperation(@WebParam(name = "contractsId") String contractsId,
                                                        @WebParam(name = "limit") BigDecimal limit,
                                                        @WebParam(name = "period")int period)
        throws Exception;

    @WebMethod
    public BigDecimal contractLimitGet(@WebParam(name="contractId") int contractId)
        throws Exception;

    @WebMethod
    public void contractLimitMove(@WebParam(name="contractId") int contractId, @WebParam(name="amount") BigDecimal amount, @WebParam(name="days") int days)
        throws Exception;

    @WebMethod
    public List<ContractLimitMovement> contractLimitMovementList(@WebParam(name="contractId") int contractId, @WebParam(name="dateFrom") Date dateFrom, @WebParam(name="dateTo") Date dateTo)
        throws Exception;

    @WebMethod
    public ContractLimitParameters contractLimitParametersGet(@WebParam(name="contractId") int contractId)
        throws Exception;

    @WebMethod
    public void cancelLimitChangeTask(@WebParam(name = "contractId") int contractId, @WebParam(name="taskIds") List<Integer> taskIds)
        throws Exception;

    @WebMethod
    public void updateContractLimit(@WebParam(name = "contractId")int contractId,
                                    @WebParam(name = "limit")BigDecimal limit,
                                    @WebParam(name = "comment")String comment)
        throws Exception;

    // The boolean is the return value, while amount is an OUT-mode Holder. The implementation
    // stores an Integer into amount.value, and a JAX-WS client reads it back from the Holder it
    // passed in once the call returns.
    @WebMethod
    public boolean checkContractLimitUpdate(@WebParam(name="contractId") int contractId, @WebParam(name="amount", mode = WebParam.Mode.OUT) Holder<Integer> amount)
        throws Exception;

    @WebMethod
    public BigDecimal getCurrentContractLimit(@WebParam(name="contractId") int contractId)
        throws Exception;

    @WebMethod
    public SearchResult<ContractSubPanelLog> searchContractLimitLog(@WebParam(name = "contractId") int contractId,
                                                                                @WebParam(name = "page") Page page,
                                                                                @WebParam(name = "period") Period period,
                                                                                @WebParam(name = "sort") String[] sort)
        throws Exception;

    // Takes only a page and sort keys, with no period filter, unlike the two log searches.
    @WebMethod
    public SearchResult<ContractSubPanelManage> searchContractLimitManage(@WebParam(name = "contractId") int contractId,
                                                                             @WebParam(name = "period") Page page,
                                                                             @WebParam(name = "sort") String[] sort)
        throws Exception;

    // The mode is a plain int, and its allowed values are not defined in this interface.
    @WebMethod
    public void setContractLimitMode(@WebParam(name = "contractId") int contractId,
                                     @WebParam(name = "mode") int mode)
        throws Exception;
}
