package ru.seltevo.common.client.table;

/**
 * Классы-метки типа столбца таблицы; по ним выбирается отрисовщик ячеек.
 */
public final class Column
{
    private Column()
    {
    }

    /** Дата (дд.мм.гггг). */
    public static final class Date
    {
        private Date()
        {
        }
    }

    /** Дата и время (дд.мм.гггг чч:мм:сс). */
    public static final class DateTime
    {
        private DateTime()
        {
        }
    }

    /** Дата и час (дд.мм.гггг чч). */
    public static final class DateHour
    {
        private DateHour()
        {
        }
    }

    /** Переключатель. */
    public static final class Radio
    {
        private Radio()
        {
        }
    }
}
