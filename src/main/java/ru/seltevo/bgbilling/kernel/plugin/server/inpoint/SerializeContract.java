package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import java.sql.Connection;

import javax.xml.stream.XMLStreamWriter;

/**
 * Выгрузка данных плагина по договору в XML (карточка договора, архив при удалении).
 */
public interface SerializeContract {
    /**
     * @param con соединение с БД
     * @param contractId код договора
     * @param writer поток XML, в который пишутся данные плагина
     * @param onlyCurrent вывести только текущие данные по договору
     */
    public void serializeContract(Connection con, int contractId, XMLStreamWriter writer, boolean onlyCurrent) throws Exception;
}
