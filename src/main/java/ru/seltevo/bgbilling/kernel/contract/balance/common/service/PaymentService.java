package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentInfo;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Работа с платежами.
 */
@WebService
public interface PaymentService
{
    /**
     * Платеж, информация.
     * @param paymentId идентификатор платежа.
     * @return информация о платеже.
     * @throws java.lang.Exception если возникла ошибка.
     */
    Payment paymentGet( @WebParam( name = "paymentId" ) int paymentId )
        throws Exception;

    /**
     * Список всех платежей договора.
     * @param contractId идентификатор договора.
     * @param period период.
     * @param members параметр, который указывает на вывод только определенных полей.
     * @return список платежей.
     * @throws java.lang.Exception если возникла ошибка.
     */
    SearchResult<Payment> paymentList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "period" ) Period period, @WebParam( name = "members" ) int members )
        throws Exception;

    /**
     * Удаление платежа.
     * @param contractId идентификатор договора.
     * @param paymentId идентификатор платежа.
     * @return идентификатор удаленного платежа.
     * @throws java.lang.Exception если возникла ошибка.
     */
    int paymentDelete( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "paymentId" ) int paymentId )
        throws Exception;

    /**
     * Добавление/редактирование платежа.
     * @param payment информация о платеже.
     * @param distribution распределение.
     * @return список идентификаторов.
     * @throws java.lang.Exception если возникла ошибка.
     */
    List<Integer> paymentUpdate( @WebParam( name = "payment" ) Payment payment, @WebParam( name = "distribution" ) String distribution )
        throws Exception;

    /**
     * Тип платежа, информация.
     * @param paymentTypeId идентификатор типа платежа.
     * @return информация о типе платежа.
     * @throws java.lang.Exception если возникла ошибка.
     */
    PaymentType paymentTypeGet( @WebParam( name = "paymentTypeId" ) int paymentTypeId )
        throws Exception;

    /**
     * Список всех типов платежей.
     * @param editable указание на редактируемые записи.
     * @param type тип записи.
     * @return список типов платежей.
     * @throws java.lang.Exception если возникла ошибка.
     */
    List<PaymentType> paymentTypeList( @WebParam( name = "editable" ) Integer editable, @WebParam( name = "type" ) Integer type )
        throws Exception;

    /**
     * Дерево типов платежей.
     * @param editable указание на редактируемые записи.
     * @param showEmptyRoot показывать корневой элемент, если пустой
     * @return корень дерева типов платежей.
     * @throws java.lang.Exception если возникла ошибка.
     */
    PaymentTypeItem paymentTypeTree( @WebParam( name = "editable" ) int editable, @WebParam( name = "showEmptyRoot" ) boolean showEmptyRoot )
        throws Exception;

    /**
     * Обновление типа платежа.
     * @param paymentType тип платежа.
     * @return идентификатор типа платежа.
     * @throws java.lang.Exception если возникла ошибка.
     */
    int paymentTypeUpdate( @WebParam( name = "paymentType" ) PaymentType paymentType )
        throws Exception;

    /**
     * Удаление типа платежа.
     * @param paymentTypeId идентификатор типа платежа.
     * @return идентификатор удалённого типа.
     * @throws java.lang.Exception если возникла ошибка.
     */
    int paymentTypeDelete( @WebParam( name = "paymentTypeId" ) int paymentTypeId )
        throws Exception;

    /**
     * Изменение последовательности типов платежей в дереве.
     * @param paymentTypeId идентификатор типа платежа.
     * @param idList список идентификаторов в порядке который нужно установить.
     * @throws java.lang.Exception если возникла ошибка.
     */
    void paymentTypeMove( @WebParam( name = "paymentTypeId" ) int paymentTypeId, @WebParam( name = "idList" ) List<Integer> idList )
        throws Exception;

    /**
     * Информация по платежному документу.
     * @param paymentId идентификатор платежа.
     * @return Объект с информацией по указанному документу.
     * @throws java.lang.Exception если возникла ошибка.
     */
    PaymentInfo paymentInfoByPaymentId( @WebParam( name = "paymentId" ) int paymentId )
        throws Exception;

    /**
     * Информация по нескольким платежным документам.
     * @param paymentIds список идентификаторов платежей.
     * @return Список объектов с информацией по указанным документам.
     * @throws java.lang.Exception если возникла ошибка.
     */
    List<PaymentInfo> paymentInfoByPaymentIds( @WebParam( name = "paymentIds" ) List<Integer> paymentIds )
        throws Exception;

    /**
     * Обновление или добавление информации по платежному документу.
     * @param paymentInfo объект с информацией по платёжному документу.
     * @throws java.lang.Exception если возникла ошибка.
     */
    void updatePaymentInfo( @WebParam( name = "paymentInfo" ) PaymentInfo paymentInfo )
        throws Exception;

    /**
     * Удаление информации по платежному документу.
     * @param paymentInfoId идентификатор записи.
     * @throws java.lang.Exception если возникла ошибка.
     */
    void deletePaymentInfo( @WebParam( name = "paymentInfoId" ) int paymentInfoId )
        throws Exception;
}
