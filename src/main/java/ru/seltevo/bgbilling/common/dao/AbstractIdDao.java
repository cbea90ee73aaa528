package ru.seltevo.bgbilling.common.dao;

import jakarta.annotation.Nonnull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Id;

/**
 * Базовый класс DAO для работы с поименованными объектами.
 *
 * Поименованые объекты - объекты, хранимые как таблица и
 * имеющие первичный ключ id.
 *
 * Класс предпологает использование следующего шаблона
 * имени таблицы []_[moduleId]_YYYYMM, где:
 * [] - имя таблицы, строка;
 * [moduleId] - id модуля, целое положительное число, указывается
 * только в случае {@code moduleId>0}
 * YYYY - год;
 * MM - месяц;
 *
 */
public abstract class AbstractIdDao<B extends Id> extends AbstractDao<B> {

    public AbstractIdDao(Connection con, int moduleId, String tableName, Date date) {
        super(con, moduleId, tableName, date);
    }

    public AbstractIdDao(Connection con, int moduleId, String tableName) {
        super(con, moduleId, tableName);
    }

    /**
     * Возвращает запись с заданным идентификатором. Если записи с таким id нет, возвращает null.
     *
     * @param id
     * @return
     * @throws SQLException
     */
    public B get(int id) throws SQLException {
        return getImpl(id);
    }

    /**
     * Wraps checked failures in BGRuntimeException so the call can be used inside lambdas.
     */
    public Optional<B> opt(int id) {
        try {
            return Optional.ofNullable(get(id));
        } catch (Exception ex) {
            throw new BGRuntimeException(ex);
        }
    }

    /**
     * Удаляет запись с заданным id. При наличии зависимых записей возникает ошибка.
     *
     * @param id
     * @throws SQLException
     */
    public int delete(int id) throws SQLException {
        return deleteImpl(id);
    }

    /**
     * Returns the row as it was before saving, or null for a new bean or an id with no row.
     */
    public B getAndUpdate(B arg) throws SQLException {
        B old;
        if (arg.getId() > 0) {
            old = get(arg.getId());
        } else {
            old = null;
        }
        update(arg);
        return old;
    }

    /**
     * Reads the row before deleting it, so the old record can be returned.
     */
    public B getAndDelete(int id) throws SQLException {
        B old = get(id);
        delete(id);
        return old;
    }

    /**
     * Binds the id after the SET values already bound up to index, for updates only. For inserts
     * the generated id is stored back into value.
     */
    protected int executeUpdate(Id value, int index, PreparedStatement ps) throws SQLException {
        final boolean update = value.getId() > 0;
        if (update) {
            ps.setInt(index++, value.getId());
        }
        ps.executeUpdate();
        if (!update) {
            value.setId(ServerUtils.lastInsertId(ps));
        }
        return index;
    }

    protected String sqlCommandAndTable(boolean update) {
        return sqlCommand(update) + tableName;
    }

    protected String sqlCommand(boolean update) {
        return update ? SQL_UPDATE : SQL_INSERT;
    }

    protected String sqlWhereId(boolean update) {
        return update ? SQL_WHERE + "id=?" : "";
    }

    protected PreparedStatement prepareStatement(Id value, String querySet) throws SQLException {
        return con.prepareStatement(sqlQuery(value, querySet), Statement.RETURN_GENERATED_KEYS);
    }

    /**
     * Builds "UPDATE t SET ... WHERE id=?" or "INSERT INTO t SET ..." from the id sign. querySet
     * must not be empty.
     */
    protected String sqlQuery(@Nonnull Id value, String querySet) {
        Objects.requireNonNull(value, "id must not be null");
        final boolean update = value.getId() > 0;
        return sqlCommandAndTable(update) + SQL_SET + querySet + sqlWhereId(update);
    }
}
