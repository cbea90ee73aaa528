package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;

/**
 * Конвертер данных, выполняемый при старте сервера (каждый конвертер сам проверяет по БД,
 * нужна ли ещё конвертация).
 *
 */
public interface BGConverter {
    /**
     * Выполнение конвертации на переданном соединении (соединение закрывает вызывающий).
     */
    public void runConverter(Connection con) throws Exception;
}
