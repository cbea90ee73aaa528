package seltevo.billing.server.util;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Сроки лицензии одного модуля (в файле лицензии у модуля может быть несколько записей).
 */
public final class FileUtilsCFL extends ArrayList<FileUtilsFL>
{
    private static final long serialVersionUID = 1L;

    /**
     * Есть ли у модуля хотя бы один действующий срок.
     */
    public boolean hasValid()
    {
        for (FileUtilsFL fl : this)
        {
            if (fl.isValid())
                return true;
        }
        return false;
    }

    /**
     * Самая поздняя дата окончания среди сроков модуля, null - сроков нет.
     */
    public Calendar getMaxEndDate()
    {
        Calendar result = null;
        for (FileUtilsFL fl : this)
        {
            if (fl.getEndDate() != null && (result == null || fl.getEndDate().after(result)))
                result = fl.getEndDate();
        }
        return result;
    }
}
