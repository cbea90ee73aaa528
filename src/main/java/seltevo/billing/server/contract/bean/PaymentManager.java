/*
 * Reads and writes contract account payments in the contract_payment table, using the one JDBC
 * connection given to the constructor. Rows are turned into Payment objects by getPaymentFromRs.
 * updatePayment inserts or updates depending on the sign of the id. Deletions first copy rows into
 * contract_payment_deleted and then remove them. zeroBalancePayment reads the balance on a date,
 * saves a payment covering any negative balance through updatePayment, then recalculates the
 * balance; the Calendar and String overloads only convert their arguments and delegate.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * менеджер по работе с платежами по персональным счетам договоров
 */
public class PaymentManager {
    /**
     * Table names are joined into the SQL text rather than bound as parameters, because a JDBC
     * placeholder cannot stand for a table name.
     */
    private static final String TABLE_CONTRACT_PYAMENT = "contract_payment";
    private static final String TABLE_CONTRACT_PYAMENT_DELETED = "contract_payment_deleted";
    /**
     * Shared by every method; this class opens and closes statements on it but never closes the
     * connection itself, so its lifetime belongs to the caller.
     */
    private Connection con;

    public PaymentManager(Connection con) {
        this.con = con;
    }

    /**
     * получение списка платежей
     */
    public List<Payment> getPaymentList(int contractId) throws SQLException {
        // A null period adds no date conditions, so every payment of the contract is returned,
        // ordered by date.
        return getPaymentList(contractId, null);
    }

    /**
     * получение списка платежей за интервал
     */
    public List<Payment> getPaymentList(int contractId, Period period) throws SQLException {
        List<Payment> result = new ArrayList<Payment>();
        PreparedStatement ps;
        int index = 1;
        /**
         * генерация sql запроса
         */
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query
                .append(TABLE_CONTRACT_PYAMENT)
                .append(" WHERE cid=?");
        /**
         * если не null
         */
        if (period != null) {
            // Each bound of the period is optional, and placeholders are appended in the same
            // order the values are bound below, so a period with only an end date binds that end
            // at index 2.
            if (period.getDateFrom() != null) {
                query.append(" AND dt>=?");
            }
            if (period.getDateTo() != null) {
                query.append(" AND dt<?");
            }
        }
        query.append(" ORDER BY dt");

        ps = con.prepareStatement(query.toString());
        ps.setInt(index++, contractId);
        /**
         * если не null - устанавливаем значение в запрос. если null - передаем значения для поиска все
         */
        if (period != null && period.getDateFrom() != null) {
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
        }
        if (period != null && period.getDateTo() != null) {
            // The upper bound is the day after dateTo with a strict comparison, so the whole end
            // day counts: a period of 1 to 31 March becomes dt>=1 March AND dt<1 April.
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(TimeUtils.getNextDay(period.getDateTo())));
        }
        ResultSet rs = ps.executeQuery();

        /**
         * кладем в массив платежи из таблицы
         */
        while (rs.next()) {
            result.add(getPaymentFromRs(rs));
        }

        rs.close();
        ps.close();

        return result;
    }

    /**
     * A null payment is ignored. A negative id marks a new row, which is inserted and gets its
     * generated key written back into the payment; any other id updates that row, and an id with
     * no row changes nothing.
     */
    public void updatePayment(Payment payment) throws BGException {
        try {
            if (payment != null) {
                String query = null;
                PreparedStatement ps = null;

                if (payment.getId() < 0) {
                    query = "INSERT INTO " + TABLE_CONTRACT_PYAMENT + " SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?";
                    ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                } else {
                    query = "UPDATE " + TABLE_CONTRACT_PYAMENT + " SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?";
                    ps = con.prepareStatement(query);
                    // The id placeholder comes seventh, after the six SET columns, which are bound
                    // below in the same order for both statements.
                    ps.setInt(7, payment.getId());
                }
                ps.setDate(1, TimeUtils.convertDateToSqlDate(payment.getDate()));
                ps.setInt(2, payment.getContractId());
                ps.setInt(3, payment.getTypeId());
                ps.setInt(4, payment.getUserId());
                ps.setBigDecimal(5, payment.getSum());
                ps.setString(6, payment.getComment());

                ps.executeUpdate();
                if (payment.getId() < 0) {
                    // Reads the key from the statement prepared with RETURN_GENERATED_KEYS, so
                    // this runs only on the insert path.
                    payment.setId(ServerUtils.lastInsertId(ps));
                }
                ps.close();
            }
        } catch (SQLException e) {
            // SQL errors are wrapped in BGException here, while the list methods throw
            // SQLException directly.
            throw new BGException(e);
        }
    }

    /**
     * Returns null when no row has the id.
     */
    public Payment getPaymentById(int id) throws BGException {
        try {
            Payment result = null;

            StringBuilder query = new StringBuilder("SELECT * FROM ").append(TABLE_CONTRACT_PYAMENT).append(" WHERE id=?");
            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                result = getPaymentFromRs(rs);
            }

            ps.close();

            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Returns true only if the DELETE removed a row; for an unknown id the copy inserts nothing
     * and false is returned.
     */
    public boolean deletePayment(int id) throws BGException {

        try {
            boolean result = false;
            PreparedStatement ps;

            String query;
            // The copy must run first, because after the DELETE the row can no longer be selected;
            // INSERT ... SELECT * needs both tables to have matching columns.
            query = "INSERT INTO " + TABLE_CONTRACT_PYAMENT_DELETED + " SELECT * FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);

            ps.executeUpdate();
            ps.close();

            ps = con.prepareStatement("DELETE FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id=?");
            ps.setInt(1, id);
            result = ps.executeUpdate() > 0;
            ps.close();

            // Only lm is cleared on the archived row; the other columns keep the values copied
            // from the live table.
            ps = con.prepareStatement("UPDATE " + TABLE_CONTRACT_PYAMENT_DELETED + " SET lm=null WHERE id=?");
            ps.setInt(1, id);

            ps.executeUpdate();
            ps.close();

            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * обнуляем здвиг баланса
     */
    public void zeroBalancePayment(Date date, int contractId, int paymentTypeId) throws BGException {
        zeroBalancePayment(date, contractId, paymentTypeId, "Виртуальный платеж для обнуления баланса");
    }

    /**
     * A null date does nothing, and a balance of zero or more is left alone. A negative balance,
     * say -150.00, gets a 150.00 payment on that date with user id 0 and the given comment, after
     * which the balance for that date is recalculated to include it.
     */
    public void zeroBalancePayment(Date date, int contractId, int paymentTypeId, String paymentComment) throws BGException {
        if (date != null) {
            // try-with-resources closes the BalanceUtils helper on every path, including the early
            // return for a non-negative balance.
            try (BalanceUtils bu = new BalanceUtils(con)) {
                BigDecimal balance = bu.getBalance(date, contractId);
                if (balance.compareTo(BigDecimal.ZERO) >= 0) {
                    return;
                }

                BigDecimal delta = balance.abs();
                Payment payment = Payment.builder()
                        .setTypeId(paymentTypeId)
                        .setContractId(contractId)
                        .setDate(date)
                        .setSum(delta)
                        .setComment(paymentComment)
                        .setUserId(0)
                        .build();

                updatePayment(payment);
                bu.updateBalance(date, contractId);
            }
        }
    }

    /**
     * вытаскивает из выборки из БД платежей
     */
    private Payment getPaymentFromRs(ResultSet rs) throws SQLException {
        // Column mapping: cid is the contract, pt the type, uid the user, summa the sum, dt the
        // date and lm the change time.
        Payment payment = new Payment();

        payment.setId(rs.getInt("id"));
        payment.setContractId(rs.getInt("cid"));
        payment.setComment(rs.getString("comment"));
        payment.setDate(rs.getDate("dt"));
        payment.setTypeId(rs.getInt("pt"));
        payment.setSum(rs.getBigDecimal("summa"));
        payment.setUserId(rs.getInt("uid"));
        payment.setTimeChange(rs.getTimestamp("lm"));

        return payment;
    }

    /**
     * проверяет, что список состоит только из числовых id через запятую
     */
    private static void checkIdList(String idList) throws SQLException {
        // Each comma-separated piece, once trimmed, must be an optional minus sign and digits: "1,
        // 2,-3" passes, while "1,,2" or "1;2" throws SQLException before any SQL is built.
        for (String id : idList.split(",")) {
            if (!id.trim().matches("-?\\d+")) {
                throw new SQLException("Invalid id list: " + idList);
            }
        }
    }

    public List<Payment> getPaymentsById(String idList) throws SQLException {
        List<Payment> result = new ArrayList<Payment>();
        // A blank list returns an empty list without querying.
        if (Utils.isBlankString(idList)) {
            return result;
        }
        checkIdList(idList);
        // The checked list goes in as text because one placeholder cannot hold a variable number
        // of IN values.
        String query = "SELECT * FROM" + " " + TABLE_CONTRACT_PYAMENT + " WHERE id IN (" + idList + ")";
        PreparedStatement ps = this.con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(getPaymentFromRs(rs));
        }
        ps.close();
        return result;
    }

    public void deletePaymentsById(String idList) throws SQLException {

        if (Utils.isEmptyString(idList)) {
            return;
        }
        checkIdList(idList);

        String query;
        PreparedStatement ps;

        // As in deletePayment, rows are copied before they are removed, but here lm is not cleared
        // and no count is returned.
        query = "INSERT INTO" + " " + TABLE_CONTRACT_PYAMENT_DELETED + " SELECT * FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id IN (" + idList + ")";
        ps = con.prepareStatement(query);
        ps.executeUpdate();
        ps.close();

        query = "DELETE FROM" + " " + TABLE_CONTRACT_PYAMENT + " WHERE id IN (" + idList + ")";
        ps = con.prepareStatement(query);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * @deprecated use {@link #zeroBalancePayment(Date, int, int)}
     */
    @Deprecated
    public void zeroBalancePayment(Calendar date, int contractId, int paymentTypeId) throws BGException {
        // A null Calendar does nothing.
        if (date != null) {
            zeroBalancePayment(date.getTime(), contractId, paymentTypeId);
        }
    }

    /**
     * @deprecated use {@link #getPaymentList(int, Period)}
     */
    @Deprecated
    public List<Payment> getPaymentList(int contractId, Calendar date1, Calendar date2) throws SQLException {
        Period period = new Period();
        period.setDateFrom(TimeUtils.convertCalendarToDate(date1));
        period.setDateTo(TimeUtils.convertCalendarToDate(date2));
        return getPaymentList(contractId, period);
    }

    @Deprecated
    public void updatePayment(String id, Payment payment) throws BGException {
        if (payment != null) {
            // An id that cannot be parsed becomes -1, so updatePayment inserts a new payment.
            payment.setId(Utils.parseInt(id, -1));
            updatePayment(payment);
        }
    }

    /**
     * @deprecated use {@link #getPaymentById(int)}
     */
    @Deprecated
    public Payment getPaymentByID(int id) throws BGException {
        return getPaymentById(id);
    }
}
