/*
 * Holds the state of one accounting session for a module: calling and called numbers, login,
 * contract, access server id, start time and the ids of related log records. It also serves as the
 * session's logger, prefixing each message with the contract title, login name and a per-instance
 * time marker so lines of one session can be grouped. checkAndCreateTables derives the monthly
 * session table name from the start time and module id, so setStartTime and setMid must be called
 * before it.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.network.radius.AccountingSession;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

public class Session extends BGLogger implements AccountingSession
{
    protected String loginName;
    protected int logRecordId;
    protected int requestLogRecordId;
    protected Calendar startTime;
    protected int mid;
    protected String fromNumber;
    protected String toNumber;
    protected Login login;
    protected Contract contract;
    /**
     * Filled only by checkAndCreateTables; null before that call.
     */
    protected String logSessionTableName;
    private int nasId;
    // marker in log - last digits of current time in ms
    private long timeMarker;
    
    public Session()
    {
        super();
        
        // -1 marks the record ids and module id as not yet assigned; nasId stays at 0.
        this.logRecordId = -1;
        this.requestLogRecordId = -1;
        this.mid = -1;
        
        // The remainder keeps the last five digits of the clock: a reading ending in 1234567 gives
        // 34567.
        this.timeMarker = System.currentTimeMillis() % 100000;
    }
    
    /**
     * Время старта сессии.
     */
    public Calendar getStartTime()
    {
        return startTime;
    }
    
    public void setStartTime(Calendar startTime)
    {
        this.startTime = startTime;
    }
    
    /**
     * id модуля
     */
    public int getMid()
    {
        return mid;
    }
    
    public void setMid(int mid)
    {
        this.mid = mid;
    }
    
    /**
     * Номер вызывающей стороны ( Calling Party Number )
     */
    public String getFromNumber()
    {
        return fromNumber;
    }
    
    public void setFromNumber(String fromNumber)
    {
        this.fromNumber = fromNumber;
    }
    
    /**
     * Номер вызываемой стороны ( Called Party Number )
     */
    public String getToNumber()
    {
        return toNumber;
    }
    
    public void setToNumber(String toNumber)
    {
        this.toNumber = toNumber;
    }
    
    public Login getLogin()
    {
        return login;
    }
    
    public void setLogin(Login login)
    {
        this.login = login;
    }
    
    /**
     * Контракт.
     */
    public Contract getContract()
    {
        return contract;
    }
    
    public void setContract(Contract contract)
    {
        this.contract = contract;
    }
    
    public int getLogRecordId()
    {
        return logRecordId;
    }
    
    public void setLogRecordId(int logRecordId)
    {
        this.logRecordId = logRecordId;
    }
    
    /**
     * id сервера доступа ( NAS )
     */
    public int getNasId()
    {
        return nasId;
    }
    
    /**
     * Older spelling kept alongside getNasId; both read the same field.
     */
    @Deprecated
    public int getNasID()
    {
        return nasId;
    }
    
    public void setNasId(int nasId)
    {
        this.nasId = nasId;
    }
    
    /**
     * Older spelling of setNasId; both write the same field.
     */
    @Deprecated
    public void setNasID(int nasId)
    {
        this.nasId = nasId;
    }
    
    
    /**
     * Определяет имя месячной таблицы сессий по времени старта.
     */
    public void checkAndCreateTables(Connection con, DefaultServerSetup setup)
    {
        // Throws NullPointerException if startTime is unset; intern() makes equal table names
        // share one String instance.
        logSessionTableName = ServerUtils.getModuleMonthTableName("log_session", startTime.getTime(), mid).intern();
    }

    public int getRequestLogRecordId()
    {
        return requestLogRecordId;
    }

    public void setRequestLogRecordId(int requestLogRecordId)
    {
        this.requestLogRecordId = requestLogRecordId;
    }


    public String getLoginName()
    {
        return loginName;
    }

    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }

    /**
     * The interface's user name is the stored login name, so setLoginName also sets this value.
     */
    @Override
    public String getUserName()
    {
        return loginName;
    }

    public void addLogDebug(String logStr)
    {
        getLogger().debug(this.getLogMessage(logStr));
    }

    public void addLogInfo(String logStr)
    {
        getLogger().info(this.getLogMessage(logStr));
    }

    public void addLogError(String logStr)
    {
        getLogger().error(this.getLogMessage(logStr));
    }

    /**
     * Produces "[ title; login; marker ] message", leaving a field empty when the contract or
     * login name is missing; with no contract, login u1 and marker 34567 the prefix is "[ ; u1;
     * 34567 ] ".
     */
    public String getLogMessage(String msgStr)
    {
        StringBuffer msg = new StringBuffer(100);

        msg.append("[ ");

        if (this.contract != null)
            msg.append(contract.getTitle());

        msg.append("; ");
        if (loginName != null)
            msg.append(loginName);

        msg.append("; ");
        msg.append(timeMarker);

        msg.append(" ] ");

        msg.append(msgStr);

        return msg.toString();
    }

    /**
     * Returns a new empty set on each call, so changes to it are not kept by the session.
     */
    public Set<Integer> getServices()
    {
        return new HashSet<Integer>();
    }
    
    @Override
    public String toString()
    {
        // Start time is printed as day.month.year hours:minutes:seconds after the access server id
        // and login.
        StringBuilder result = new StringBuilder();
        
        result.append("NASID=").append(nasId).append("; LOGIN: ").append(loginName).append("; START: ")
        .append(TimeUtils.format( startTime, "dd.MM.yyyy HH:mm:ss"));
        
        return result.toString();
    }
}
