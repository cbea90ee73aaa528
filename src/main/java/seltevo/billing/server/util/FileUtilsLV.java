package seltevo.billing.server.util;

import java.util.Calendar;
import java.util.Map;

import ru.seltevo.common.TimeUtils;

/**
 * Фоновая проверка сроков лицензии. Результат - текст предупреждения
 * (истёкшие или истекающие сроки модулей), null - предупреждать не о чем.
 */
public final class FileUtilsLV extends Thread
{
    /**
     * Период перепроверки сроков.
     */
    private static final long CHECK_PERIOD = 60 * 60 * 1000L;
    /**
     * За сколько дней до окончания срока начинать предупреждать.
     */
    private static final int WARN_DAYS = 14;

    private final boolean debug;
    private volatile boolean running = true;
    private volatile FileUtilsLD ld = new FileUtilsLD();
    private volatile String result = null;
    private volatile long lastCheck = 0;

    public FileUtilsLV(boolean debug)
    {
        super("lic-check");
        this.debug = debug;
        setDaemon(true);
    }

    public void setRunning(boolean running)
    {
        this.running = running;
        if (!running)
            interrupt();
    }

    public void resetResult()
    {
        result = null;
        lastCheck = 0;
    }

    public FileUtilsLD getLD()
    {
        return ld;
    }

    public void setLD(FileUtilsLD ld)
    {
        this.ld = ld;
    }

    public String getResult()
    {
        return result;
    }

    /**
     * Владелец лицензии, null - лицензия не подтверждена.
     */
    public String getTitle()
    {
        FileUtilsLD ld = this.ld;
        return ld.isKeysOK() ? ld.getName() : null;
    }

    /**
     * Перепроверяет сроки, если с прошлой проверки прошёл период; true - проверка выполнена.
     */
    public boolean isNeed()
    {
        if (System.currentTimeMillis() - lastCheck >= CHECK_PERIOD)
        {
            check();
            return true;
        }
        return false;
    }

    @Override
    public void run()
    {
        while (running)
        {
            isNeed();
            try
            {
                Thread.sleep(CHECK_PERIOD);
            }
            catch (InterruptedException e)
            {
                if (!running)
                    break;
            }
        }
    }

    private synchronized void check()
    {
        FileUtilsLD ld = this.ld;
        StringBuilder sb = new StringBuilder();
        if (ld.isKeysOK())
        {
            Calendar warnDate = Calendar.getInstance();
            TimeUtils.clear_HOUR_MIN_MIL_SEC(warnDate);
            warnDate.add(Calendar.DAY_OF_YEAR, WARN_DAYS);
            for (Map.Entry<String, FileUtilsCFL> e : ld.getModules().entrySet())
            {
                FileUtilsCFL terms = e.getValue();
                if (!terms.hasValid())
                {
                    sb.append("Истёк срок лицензии модуля ").append(e.getKey()).append('\n');
                }
                else
                {
                    Calendar end = terms.getMaxEndDate();
                    if (end != null && end.before(warnDate))
                    {
                        sb.append("Срок лицензии модуля ").append(e.getKey()).append(" истекает ")
                            .append(TimeUtils.format(end, "dd.MM.yyyy")).append('\n');
                    }
                }
            }
        }
        result = sb.length() > 0 ? sb.toString().trim() : null;
        lastCheck = System.currentTimeMillis();
        if (debug)
            System.out.println("FileUtilsLV check result = " + result);
    }
}
