package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractStatusChangeParameters;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * MonitorStatusResult, ContractStatusLog and ContractStatus come back inside SearchResult, whose
 * type argument is erased. JAXB binds them only through this list, so a new result type returned
 * that way must be added here.
 */
@WebService
@XmlSeeAlso({MonitorStatusResult.class, ContractStatusLog.class, ContractStatus.class})

public interface ContractStatusService {
    // Interface constants are not part of the WSDL. SOAP clients must therefore pass the literal
    // values to contractSearch's mode: 1 for saldo, 2 for balance, and 0 to show neither.
    public static final int SALDOSHOWMODE_SALDO = 1;
    // If this value changes, every client that hard-codes 2 for balance mode breaks without
    // notice, because the WSDL gives them nothing to compile against.
    public static final int SALDOSHOWMODE_BALANCE = 2;

    /**
     * Возвращает список всех статусов
     * @throws Exception
     */
    List<Status> statusList() throws Exception;

    /**
     * Возвращает список статусов.
     * @param onlyManual Если true, то будут возвращены только ручные статусы, если false только автоматические.
     * @throws Exception
     */
    List<Status> getStatusList(@WebParam(name = "onlyManual") boolean onlyManual)
        throws Exception;

    // entityType and taskStatus are enums. JAXB sends an enum by its constant name unless the enum
    // maps it otherwise, so renaming a constant changes the values this operation accepts.
    List<BGFutureTask> statusFutureTasks(
        @WebParam(name = "entityType") BGEntityType entityType,
        @WebParam(name = "entityId") int entityId,
        @WebParam(name = "taskStatus") BGFutureTaskStatus taskStatus) throws Exception;

    /**
     * Отмениваем задачу
     * @param contractId
     * @param id
     * @throws Exception
     */
    void statusFutureTaskCancel(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "id") int id) throws Exception;

    /**
     * Возвращает список статусов заданного договора на указанную дату. Если дата задана как null, то возвращается список всех статусов.
     * @param contractId идентификатор договора.
     * @param date дата, на которую нужно получить статусы или null.
     * @throws Exception
     */
    List<ContractStatus> contractObjectStatusList(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "objectId") int objectId,
        @WebParam(name = "date") Date date)
        throws Exception;

    /**
     * Возвращает статус заданного договора на указанную дату. Если дата задана как null, то возвращается последний статус (по дате).
     * @param contractId идентификатор договора.
     * @param date дата, на которую нужно получить статус или null.
     * @throws Exception
     */
    ContractStatus contractObjectStatusOnDate(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "objectId") int objectId,
        @WebParam(name = "date") Date date)
        throws Exception;

    /**
     * Возвращает список статусов заданного договора. Если дата задана как null, то возвращается список всех статусов.
     * @param contractId идентификатор договора.
     * @param date дата, на которую нужно получить статусы или null.
     * @throws Exception
     */
    List<ContractStatus> contractStatusList(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "date") Date date) throws Exception;

    /**
     * Возвращает статус заданного договора. Если дата задана как null, то возвращается последний статус (по дате).
     * @param contractId идентификатор договора.
     * @param date дата, на которую нужно получить статус или null.
     * @throws Exception
     */
    ContractStatus contractStatusOnDate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "date") Date date) throws Exception;

    /**
     * Получение параметров смены состояния договора
     * @param contractId идентификатор договора
     * @return параметры смены состояния договора
     * @throws Exception
     */
    ContractStatusChangeParameters contractStatusChangeParametersGet(@WebParam(name = "contractId") int contractId)
        throws Exception;

    /**
     * Смена состояния договора
     * @param contractId Идентификатор договора
     * @param contractStatus Состояние договора
     * @param customer Выполняется в контексте клиента
     * @param confirmChecked Проверка подтверждения операций
     * @throws Exception
     */
    MapHolder<String, String> contractStatusChange(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "contractStatus") ContractStatus contractStatus,
        @WebParam(name = "customer") boolean customer,
        @WebParam(name = "confirmChecked") boolean confirmChecked)
        throws Exception;

    /**
     * Создать дамп данных состояний/блокировок
     * @throws Exception
     */
    void createBalanceDump() throws Exception;

    /**
     * возвращаем список контрактов и статусов договоров
     * @param mode
     *            0 - не показываем ни сальдо ни баланс
     *            {@link ContractStatusService#SALDOSHOWMODE_SALDO}
     *            {@link ContractStatusService#SALDOSHOWMODE_BALANCE}
     * @param statusPeriod
     *            Количество прошедших дней для использования в периоде изменения статуса объектов.
     * @param statusId
     *            Идентификатор статуса, с которым можно применять.
     * @throws Exception
     */
    SearchResult<MonitorStatusResult> contractSearch(@WebParam(name = "mode") int mode,
        @WebParam(name = "statusPeriod") int statusPeriod, String title, Set<Integer> contractIds, Set<Integer> statusIds, String comment, String address, String phone, String email, boolean hidden, Page page,
        int statusId, BigDecimal saldoFrom, Set<Integer> groupIds, float tracfficFrom, boolean closed, boolean customer, int domain)
        throws Exception;

    /**
     * Смена состояния договоров
     * @param contractId идентификаторы договоров
     * @param objectId идентификатор объекта
     * @param statusId идентификатор состояния
     * @param dateFrom дата начиная с
     * @param dateTo дата заканчивая
     * @param comment комментарий
     * @param confirmChecked Проверка подтверждения операций
     * @return Список сообщений
     * @throws Exception
     */
    MapHolder<String, String> changeContractStatus(
        @WebParam(name = "contractId") int[] contractId,
        @WebParam(name = "objectId") int objectId,
        @WebParam(name = "statusId") int statusId,
        @WebParam(name = "dateFrom") Date dateFrom,
        @WebParam(name = "dateTo") Date dateTo,
        @WebParam(name = "comment") String comment,
        @WebParam(name = "confirmChecked") boolean confirmChecked)
        throws Exception;

    /**
     * возвращает список событий переключения статусов договоров
     * @param contractId - идентификатор договора
     * @param objectId - идентификатор объекта
     * @param page - страница
     * @return SearchResult<ContractStatusLog> - список событий переключения статусов
     * @throws Exception
     */
    SearchResult<ContractStatusLog> contractStatusLogSearch(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "objectId") int objectId,
        @WebParam(name = "page") Page page)
        throws Exception;

    /**
     * возвращает список статусов договоров
     * @param contractId - идентификатор договора
     * @param objectId - идентификатор объекта
     * @param page - страница
     * @return SearchResult<ContractStatus> - список статусов
     * @throws Exception
     */
    SearchResult<ContractStatus> contractStatusSearch(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "objectId") int objectId,
        @WebParam(name = "page") Page page)
        throws Exception;
}
