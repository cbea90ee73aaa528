package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.common.model.Period;

/**
 * Работа с резервированием.
 */
@WebService
public interface ReserveService
{
    /**
     * Список резервов.
     *
     * @param contractId идентификатор договора.
     * @param period период.
     * @param reserveMembers параметр, который указывает на вывод только определенных полей.
     * @return список резервов.
     * @throws java.lang.Exception если возникла ошибка.
     */
    List<Reserve> reserveList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "period" ) Period period, @WebParam( name = "reserveMembers" ) int reserveMembers )
        throws Exception;

    /**
     * Обновление/добавление информации о резерве.
     *
     * @param reserve информация о резерве.
     * @return id резерва.
     * @throws java.lang.Exception если возникла ошибка.
     */
    int updateReserve( @WebParam( name = "reserve" ) Reserve reserve )
        throws Exception;

    /**
     * Закрытие резерва.
     * @param reserveId идентификатор резерва.
     * @throws java.lang.Exception если возникла ошибка.
     */
    void closeReserve( @WebParam( name = "reserveId" ) int reserveId )
        throws Exception;

    /**
     * Возвращает сумму резервирования на указанном договоре.
     *
     * @param contractId идентификатор договора.
     * @return сумма резервирования.
     * @throws java.lang.Exception если возникла ошибка.
     */
    BigDecimal reserveSum( @WebParam( name = "contractId" ) int contractId )
        throws Exception;

    /**
     * Получение типа резерва.
     *
     * @param id идентификатор типа.
     * @return тип.
     * @throws java.lang.Exception если возникла ошибка.
     */
    ReserveType reserveTypeGet( @WebParam( name = "id" ) int id )
        throws Exception;

    /**
     * Список типов резервов.
     *
     * @param used признак отображения используемых типов.
     * @return список типов резервов.
     * @throws java.lang.Exception если возникла ошибка.
     */
    List<ReserveType> reserveTypeList( @WebParam( name = "used" ) boolean used )
        throws Exception;

    /**
     * Обновление/добавление информации о типе резерва.
     * @param reserveType информация о типе резерва.
     * @return id типа резерва.
     * @throws java.lang.Exception если возникла ошибка.
     */
    int reserveTypeUpdate( @WebParam( name = "reserveType" ) ReserveType reserveType )
        throws Exception;

    /**
     * Удаление типа резерва.
     *
     * @param reserveTypeId идентификатор типа резерва.
     * @return id типа резерва.
     * @throws java.lang.Exception если возникла ошибка.
     */
    int reserveTypeDelete( @WebParam( name = "reserveTypeId" ) int reserveTypeId )
        throws Exception;

}
