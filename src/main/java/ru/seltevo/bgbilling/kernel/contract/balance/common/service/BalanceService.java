package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.soap.MTOM;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDistributeData;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Статус баланса и история его изменения.
 */
@WebService
@MTOM(enabled=true)
@XmlSeeAlso( {
    // These classes are listed so that JAXB knows the subclasses and element types that the
    // methods return.
    ContractAccount.class,
    BalanceDetailItem.class,
    ContractAccountDetail.class,
    ReserveType.class } )
public interface BalanceService
{
    /**
     * Список детализирующих позиций в заданном периоде.
     *
     * @param contractId идентификатор договора.
     * @param period период.
     * @param available признак available.
     * @return список детализирующих позиций.
     * @throws java.lang.Exception если возникла ошибка.
     */
    List<BalanceDetailItem> balanceDetailList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "period" ) Period period, @WebParam( name = "available" ) boolean available )
        throws Exception;

    /**
     * Список остатков по договору.
     *
     * @param contractId идентификатор договора.
     * @param period за какой период вывести баланс
     * @return список остатков по договору
     * @throws java.lang.Exception если возникла ошибка.
     */
    List<ContractBalance> contractBalanceList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "period" ) Period period )
        throws Exception;

    /**
     * Список остатков на л/сч.
     */
    SearchResult<ContractAccount> contractAccountList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "period" ) Period period, @WebParam( name = "members" ) int members )
        throws Exception;

    /**
     * Детализированый список остатков на л/сч по услуге.
     *
     * @param contractId идентификатор договора.
     * @param serviceId  идентификатор услуги
     * @param period     за какой период вывести детализированый лист баланса
     * @return список остатков на л/сч
     * @throws java.lang.Exception если возникла ошибка.
     */
    SearchResult<ContractAccountDetail> contractAccountDetailList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "serviceId" ) int serviceId, @WebParam( name = "period" ) Period period )
        throws Exception;

    /**
     * Получить баланс договора на указанный год и месяц
     */
    ContractBalance contractBalanceGet( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "year" ) int year, @WebParam( name = "month" ) int month )
        throws Exception;

    /**
     * Отправка документа по почте.
     */
    String sendEmail( @WebParam( name = "email" ) String email, @WebParam( name = "type" ) String type, @WebParam( name = "mode" ) int mode, @WebParam( name = "contractId" ) int contractId, @WebParam( name = "period" ) Period period )
        throws Exception;

    // Returns the document in the out parameter ds rather than as a return value; the caller reads
    // it from ds after the call. The parameters match sendEmail except email.
    void getDataSource( @WebParam( name = "type" ) String type, @WebParam( name = "mode" ) int mode, @WebParam( name = "contractId" ) int contractId, @WebParam( name = "period" ) Period period,
        @WebParam( mode = WebParam.Mode.OUT, name = "data" ) @XmlMimeType( "application/octet-stream" ) Holder<DataHandler> ds )
        throws Exception;

    /**
     * Перенос баланса договора.
     *
     * @param contractId                идентификатор договора.
     * @param date                      дата.
     * @param balanceDistributeDataList данные распределения.
     * @param customer                  признак customer.
     * @return список идентификаторов.
     * @throws java.lang.Exception если возникла ошибка.
     */
    List<Integer> contractBalanceTransfer( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "date" ) Date date, @WebParam( name = "balanceDistributeDataList" ) List<BalanceDistributeData> balanceDistributeDataList, @WebParam( name = "customer" ) boolean customer )
        throws Exception;

}
