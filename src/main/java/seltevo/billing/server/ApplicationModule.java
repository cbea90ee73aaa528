package seltevo.billing.server;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Contract between the billing kernel and a module's server side; ModuleBase supplies no-op
 * defaults, so a module overrides only what it needs.
 */
public interface ApplicationModule
{
    /**
     * Package names the module contributes on the server side.
     */
    String[] getServerPackages();

    /**
     * Запись данных модуля по договору в XML.
     * 
     * @param con
     *            соединение с БД
     * @param contractId
     *            код договора
     * @param moduleId
     *            код модуля
     * @param tables
     *            поток XML, в который пишутся данные модуля
     * @param onlyCurrent
     *            вывести только текущие данные по договору
     * @throws SQLException
     * @throws XMLStreamException
     */
    void serializeContract(Connection con, int contractId, int moduleId, XMLStreamWriter tables, boolean onlyCurrent)
            throws SQLException, XMLStreamException;

    /**
     * Статус модуля для договора.
     * 
     * @param con
     * @param mid
     * @param cid
     * @return
     * @throws BGException
     */
    String getStatus(Connection con, int mid, int cid) throws BGException;

    /**
     * Обработка события в рамках модуля.
     */
    void moduleAction(ServerContext serverContext, int id, Event event) throws Exception;

    /**
     * Немедленная блокировка сервиса договора в модуле.
     * 
     * @param con
     *            Connection
     * @param mid
     *            id модуля
     * @param lightweight
     * @throws BGException
     */
    void lockServiceNow(Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal credit,
            boolean lightweight) throws BGException;

    /**
     * Блокировка сервиса договора в модуле.
     * 
     * @param con
     *            Connection
     * @param mid
     *            id модуля
     * @param lightweight
     * @throws BGException
     */
    void lockService(Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal credit,
            boolean lightweight) throws BGException;

    /**
     * Разблокировка сервиса договора в модуле.
     * 
     * @param con
     *            Connection
     * @param mid
     *            id модуля
     * @param lightweight
     * @throws BGException
     */
    void unlockService(Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal credit,
            boolean lightweight) throws BGException;

    /**
     * Немедленная разблокировка сервиса договора в модуле.
     * 
     * @param con
     *            Connection
     * @param mid
     *            id модуля
     * @param lightweight
     * @throws BGException
     */
    void unlockServiceNow(Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance,
            BigDecimal credit, boolean lightweight) throws BGException;

    /**
     * Get objects entities list, assigned to object with {objectId}
     * 
     * @param con
     * @param mid
     * @param objectId
     * @return objects entities list, assigned to object with {objectId}
     * @throws Exception
     */
    public List<ModuleEntity> getObjectEntities(Connection con, int mid, int objectId) throws Exception;

    /**
     * Адреса, которые модуль добавляет к развёртыванию.
     * 
     * @return список адресов модуля
     */
    List<URL> getDeployment();

    /**
     * Запуск модуля.
     * 
     * @param con
     * @param module
     *            - модуль
     * @throws BGException
     */
    void start(Connection con, final BGModule module) throws BGException;
}
