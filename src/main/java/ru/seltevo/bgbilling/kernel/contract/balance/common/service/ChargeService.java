package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Списание средств с договора.
 */
@WebService
@XmlSeeAlso( {
    // Lets JAXB bind the ChargeType instances returned by the type methods.
    ChargeType.class
} )
public interface ChargeService
{
    /**
     * Информация о разовом списании по идентификатору записи.
     * @param chargeId идентификатор списания.
     * @return информация о разовом списании.
     * @throws java.lang.Exception если возникла ошибка.
     */
    Charge chargeGet( @WebParam( name = "chargeId" ) int chargeId )
        throws Exception;

    /**
     * Список разовых списаний по договору за определённый период.
     * @param contractId идентификатор договора.
     * @param type тип записи.
     * @param period за какой период вывести списания.
     * @param members параметр, который указывает на вывод только определенных полей.
     * @return список списаний.
     * @throws java.lang.Exception если возникла ошибка.
     */
    SearchResult<Charge> chargeList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "type" ) int type, @WebParam( name = "period" ) Period period, @WebParam( name = "members" ) int members )
        throws Exception;

    /**
     * Удаление разового списания без проверки принадлежности записи конкретному договору.
     * @param chargeId идентификатор списания.
     * @return идентификатор удаленной сущности.
     * @throws java.lang.Exception если возникла ошибка.
     */
    @WebMethod( operationName = "chargeDeleteById" )
    @RequestWrapper( className = "ru.seltevo.bgbilling.kernel.contract.balance.common.jaxws.ChargeDeleteByIdRequest" )
    @ResponseWrapper( className = "ru.seltevo.bgbilling.kernel.contract.balance.common.jaxws.ChargeDeleteByIdResponse" )
    int chargeDelete( @WebParam( name = "chargeId" ) int chargeId )
        throws Exception;

    /**
     * Удаление разового списания.
     * @param contractId идентификатор договора.
     * @param chargeId идентификатор списания.
     * @return идентификатор удаленной сущности.
     * @throws java.lang.Exception если возникла ошибка.
     */
    int chargeDelete( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "chargeId" ) int chargeId )
        throws Exception;

    /**
     * Добавление/редактирование разового списания.
     * @param charge информация о списании.
     * @return идентификатор записи.
     * @throws java.lang.Exception если возникла ошибка.
     */
    int chargeUpdate( @WebParam( name = "charge" ) Charge charge )
        throws Exception;

    /**
     * Список откатов списаний.
     * @param contractId идентификатор договора.
     * @param type тип записи.
     * @param period за какой период вывести откаты списаний.
     * @param members параметр, который указывает на вывод только определенных полей.
     * @return список отмененных списаний.
     * @throws java.lang.Exception если возникла ошибка.
     */
    SearchResult<Charge> paybackList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "type" ) int type, @WebParam( name = "period" ) Period period, @WebParam( name = "members" ) int members )
        throws Exception;

    /**
     * Информация о типе списания по идентификатору записи.
     * @param chargeTypeId идентификатор типа списания.
     * @return тип списания.
     * @throws java.lang.Exception если возникла ошибка.
     */
    ChargeType chargeTypeGet( @WebParam( name = "chargeTypeId" ) int chargeTypeId )
        throws Exception;

    /**
     * Список типов списаний.
     * @param editable признак того что тип может быть изменен.
     * @param type тип записи.
     * @param isPayback признак типов откатов списаний.
     * @return список типов списаний.
     * @throws java.lang.Exception если возникла ошибка.
     */
    List<ChargeType> chargeTypeList( @WebParam( name = "editable" ) Integer editable, @WebParam( name = "type" ) Integer type, @WebParam( name = "isPayback" ) Boolean isPayback )
        throws Exception;

    /**
     * Получение дерева типов начислений.
     *
     * @param editable указание на редактируемые записи.
     * @param isPayback признак типов откатов списаний.
     * @param showEmptyRoot показать пустую корневую запись
     * @return корень дерева типов списаний.
     * @throws java.lang.Exception если возникла ошибка.
     */
    PaymentTypeItem chargeTypeTree( @WebParam( name = "editable" ) int editable, @WebParam( name = "isPayback" ) boolean isPayback, @WebParam( name = "showEmptyRoot" ) boolean showEmptyRoot )
        throws Exception;

    /**
     * Изменение последовательности типов списаний в дереве.
     *
     * @param chargeTypeId идентификатор типа списания.
     * @param idList список идентификаторов в порядке который нужно установить.
     * @throws java.lang.Exception если возникла ошибка.
     */
    void chargeTypeMove( @WebParam( name = "chargeTypeId" ) int chargeTypeId, @WebParam( name = "idList" ) List<Integer> idList )
        throws Exception;

    /**
     * Добавление/редактирование типа списания.
     * @param chargeType тип списания.
     * @return идентификатор типа списания.
     * @throws java.lang.Exception если возникла ошибка.
     */
    int chargeTypeUpdate( @WebParam( name = "chargeType" ) ChargeType chargeType )
        throws Exception;

    /**
     * Удаление типа списания.
     * @param chargeTypeId идентификатор типа списания.
     * @return идентификатор удалённого типа.
     * @throws java.lang.Exception если возникла ошибка.
     */
    int chargeTypeDelete( @WebParam( name = "chargeTypeId" ) int chargeTypeId )
        throws Exception;
}
