package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.sql.Connection;

import ru.seltevo.common.model.IdTitle;

/**
 * Кеширование справочника, где значением является сам элемент справочника.
 * При realtime кеш обновляется по событию изменения элемента справочника.
 *
 * @param <K>
 */
public class ReferenceDirectory<K extends IdTitle> extends ReferenceValueDirectory<K, K> {

    public ReferenceDirectory(boolean realtime, Connection con, int moduleId, Class<K> clazz)
            throws Exception {
        super(realtime, con, moduleId, clazz);
        // Fills the map once even when realtime is off, as the base constructor requires.
        init(con, moduleId, clazz);
    }

    @Override
    protected K newValue(K value) {
        // The value is the directory item itself, so get returns the loaded item.
        return value;
    }
}
