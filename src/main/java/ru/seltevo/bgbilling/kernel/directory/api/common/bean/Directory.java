package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

/**
 * Реализации с разными стратегиями хранения могут быть для разных нужд.
 *
 * @param <K> целевая модель класса
 * @see ru.seltevo.bgbilling.kernel.directory.api.common.CachedDirectory
 * @see ru.seltevo.bgbilling.kernel.directory.api.common.bean.DirectoryView
 */
public interface Directory<K extends Id> {

    /**
     * Возвращет значение из справочника по ИД.
     *
     * @param id
     * @return
     * @throws BGException
     */
    public K get(int id) throws BGException;

    /**
     * Возвращет значение из справочника по ИД.
     *
     * @param id
     * @return
     */
    default Optional<K> opt(int id) throws Exception {
        // A null from get becomes an empty Optional; exceptions from get pass through.
        return Optional.ofNullable(get(id));
    }

    /**
     * Возвращет значение из справочника по title.
     *
     * @param title
     * @return
     * @throws BGException
     */
    public K get(String title) throws BGException;

    /**
     * Возвращет список значений из справочника.
     *
     * @return
     * @throws Exception
     */
    public List<K> list() throws Exception;

    /**
     * Изменение или добавление значения.
     *
     * @param value
     * @throws Exception
     */
    public void update(K value) throws Exception;

    /**
     * Удаление.
     *
     * @param id
     * @return
     * @throws Exception
     */
    public int delete(int id) throws Exception;

}
