package ru.seltevo.bgbilling.kernel.contract.label.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;

/**
 * Интерфейс работы с метками договоров.
 */
@WebService
@XmlSeeAlso(ContractLabelItem.class)
public interface ContractLabelService {

    /**
     * Получить дерево меток. Дерево меток имеет корень, который виден текущему
     * пользователю.
     *
     * @param userId
     * @throws Exception
     */
    @WebMethod
    List<ContractLabelItem> getContractLabelTreeItemListForUser(@WebParam(name = "userId") int userId) throws Exception;

    /**
     * Получить список меток договора в виде дерева с отметками принадлежить,
     * не принадлежить текущему договору.
     *
     * @param contractId       идентификатор договора
     * @param markOnlyAssigned отмечать только принадлежащие договору метки.
     * @throws Exception
     */
    @WebMethod
    List<ContractLabelItem> getContractLabelTreeItemList(@WebParam(name = "contractId") int contractId, boolean markOnlyAssigned) throws Exception;

    /**
     * Получить список меток договора.
     *
     * @param contractId идентификатор договора
     * @throws Exception
     */
    @WebMethod
    List<Integer> getContractLabelIds(@WebParam(name = "contractId") int contractId) throws Exception;

    /**
     * Задать список идентификаторов меток, присваиваемых договору.
     *
     * @param contractId       идентификатор договора
     * @param contractLabelIds идентификаторы меток, присваиваемые этому договору
     * @throws Exception
     */
    @WebMethod
    void setContractLabelIds(@WebParam(name = "contractId") int contractId,
                             @WebParam(name = "contractLabelsIds") List<Integer> contractLabelIds) throws Exception;

    /**
     * Задать список идентификаторов меток, присваиваемых договору.
     *
     * @param contractId         идентификатор договора
     * @param contractLabelItems элементы меток, присваиваемые этому договору
     * @throws Exception
     */
    @WebMethod
    void setContractLabelTreeItemList(@WebParam(name = "contractId") int contractId,
                                      @WebParam(name = "contractLabelItems") List<ContractLabelItem> contractLabelItems) throws Exception;

    /**
     * Обновить ветку (можно использовать для занесения и обновления).
     *
     * @param contractLabelItem корневая часть ветки
     * @throws Exception
     */
    @WebMethod
    int updateContractLabelTreeItem(ContractLabelItem contractLabelItem) throws Exception;

    /**
     * Обновить все ветки.
     *
     * @param contractLabelItem корневые части всех веток.
     * @throws Exception
     */
    @WebMethod
    void updateContractLabelTreeItems(List<ContractLabelItem> contractLabelItem) throws Exception;

    /**
     * Удаление ветки метки.
     *
     * @param contractLabelItemId идентификатор метки, ветка которой удаляется
     * @throws Exception
     */
    @WebMethod
    void removeContractLabelTreeItem(int contractLabelItemId) throws Exception;

    /**
     * Получить всё дерево меток договоров.
     */
    @WebMethod
    ContractLabelItem getContractLabelTree() throws Exception;

    /**
     * Синхронизировать метки со справочником групп.
     */
    @WebMethod
    void syncLabelAndGroupDirectory() throws Exception;

    /**
     * Синхронизировать метки и группы договоров.
     * 
     * @param contractId идентификатор договора, для которого выполняется синхронизация (0=все)
     */
    @WebMethod
    void syncLabelAndGroupContract(@WebParam(name = "contractId") int contractId) throws Exception;

    /**
     * Получить количество договоров у метки
     *
     * @param labelId идентификатор метки
     * @throws Exception
     */
    @WebMethod
    int getContractCountByLabel(@WebParam(name = "labelId") int labelId) throws Exception;
}
