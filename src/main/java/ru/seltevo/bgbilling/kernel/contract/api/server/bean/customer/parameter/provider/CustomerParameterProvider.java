package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

import org.json.JSONObject;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Provider для заполнения параметров Customer
 *
 */
public interface CustomerParameterProvider extends GuiTitlable
{
    /**
     * Используется для поиска данных по ИНН организации
     *
     * @param inn  инн для поиска
     * @return  возвращает данные в виде JSON объекта
     */
    JSONObject searchDataByINN(String inn) throws Exception;

    /**
     * Используется для поиска данных по ОГРН организации
     *
     * @param ogrn ОГРН для поиска
     * @return возвращает данные в виде JSON объекта
     */
    JSONObject searchDataByOGRN(String ogrn) throws Exception;

    /**
     * Проверка на исходную конфигурацию. Для простых provider-ов всегда true
     * @return возвращает true или false
     */
    boolean checkSourceCondition() throws Exception;
}
