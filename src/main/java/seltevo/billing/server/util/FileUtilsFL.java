package seltevo.billing.server.util;

import java.util.Calendar;

import ru.seltevo.common.TimeUtils;

/**
 * Срок лицензии модуля: дата окончания и количество пользователей.
 */
public final class FileUtilsFL
{
    private final Calendar endDate;
    private final int users;

    public FileUtilsFL(Calendar endDate, int users)
    {
        this.endDate = endDate;
        this.users = users;
    }

    public Calendar getEndDate()
    {
        return endDate;
    }

    public int getUsers()
    {
        return users;
    }

    /**
     * Срок действует, пока текущая дата не позже даты окончания (включительно).
     * Нет даты окончания - срок не действует.
     */
    public boolean isValid()
    {
        if (endDate == null)
            return false;
        Calendar today = Calendar.getInstance();
        TimeUtils.clear_HOUR_MIN_MIL_SEC(today);
        return !endDate.before(today);
    }
}
