/*
 * Stores registers in the payment_register table and turns a loaded register into balance records.
 * Every method works through the connection given to the constructor and wraps failures in
 * BGException. processRegister reads the register's items through RegisterItemManager and, for
 * each item, creates a charge or a payment, updates the contract balance, commits, publishes
 * events and writes the new record id back to the item. Finally it marks the register processed
 * and saves it with updateRegister.
 */
package ru.seltevo.bgbilling.kernel.integration.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentInfo;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentInfoDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

public class RegisterManager
{
    /**
     * Shared by every method and by the DAOs that processRegister creates. processRegister calls
     * commit on it, so it must not be in auto-commit mode, where JDBC commit throws.
     */
    private Connection con;

    public RegisterManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Returns null when no row has that id.
     */
    public Register getRegisterById(int id)
            throws BGException
    {
        Register result = null;
        String query = "SELECT * FROM payment_register WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = loadRegisterFromRS(rs);
                }
            }
            return result;
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    public void updateRegister(Register register)
            throws BGException
    {
        // A positive id means the row exists and is updated; zero or less inserts a new row using
        // the same SET list.
        boolean update = register.getId() > 0;
        String query = (update ? "UPDATE" : "INSERT INTO") + " payment_register SET date=?, title=?, load_time=?, count=?, errorCount=?, summa=?, processed=?, process_time=?, load_log=?, ptitle=?, regtype=?" + (update ? " WHERE id=?" : "");
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            // Parameter indexes follow the column order in the query; the id is bound as the 12th
            // parameter only for updates.
            ps.setDate(1, TimeUtils.convertDateToSqlDate(register.getDate()));
            ps.setString(2, register.getTitle());
            ps.setTimestamp(3, TimeUtils.convertCalendarToTimestamp(register.getLoadTime()));
            ps.setInt(4, register.getStringsCount());
            ps.setInt(5, register.getErrorCount());
            ps.setBigDecimal(6, register.getSumm());
            ps.setInt(7, register.isProcessed() ? 1 : 0);
            ps.setTimestamp(8, TimeUtils.convertCalendarToTimestamp(register.getProcessTime()));
            ps.setString(9, register.getLoadLog());
            ps.setString(10, register.getPatternTitle());
            ps.setInt(11, register.getRegisterType());
            if (update) {
                ps.setInt(12, register.getId());
            }
            ps.executeUpdate();

            if (!update) {
                // After an insert the generated id is copied into the register, so a later call
                // updates that row rather than inserting it again.
                register.setId(ServerUtils.lastInsertId(ps));
            }
        }
        catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    public void deleteRegister(int id)
            throws BGException
    {
        // Removes only the register row; nothing here touches its items or any posted charges and
        // payments.
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM payment_register WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
        catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    public List<Register> getRegisterList(Period period, int limit)
            throws BGException
    {
        // Lists registers of type 0 only.
        return getRegisterList(period, limit, 0);
    }

    public List<Register> getRegisterList(Period period, int limit, int regType)
            throws BGException
    {
        List<Register> result = new ArrayList<Register>();

        // Each date bound is passed twice so that ISNULL(?) can leave that side open. With no
        // start date, every register up to the end date matches; with neither date, all registers
        // of the type match. Results come newest first, capped by limit.
        String query = "SELECT * FROM payment_register WHERE ( ISNULL(?) OR ?<=date ) AND ( ISNULL(?) OR ?>=date ) AND regtype=? ORDER BY date DESC LIMIT ?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setDate(1, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
            ps.setDate(2, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
            ps.setDate(3, TimeUtils.convertDateToSqlDate(period.getDateTo()));
            ps.setDate(4, TimeUtils.convertDateToSqlDate(period.getDateTo()));
            ps.setInt(5, regType);
            ps.setInt(6, limit);
            try (ResultSet rs = ps.executeQuery()) {
                
                while (rs.next()) {
                    result.add(loadRegisterFromRS(rs));
                }
            }
        }
        catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Maps one payment_register row; the column names match the ones updateRegister writes.
     */
    private Register loadRegisterFromRS(ResultSet rs)
            throws SQLException
    {
        Register result = new Register();
        result.setId(rs.getInt("id"));
        result.setDate(rs.getDate("date"));
        result.setRegisterType(rs.getInt("regtype"));
        result.setLoadTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("load_time")));
        result.setStringsCount(rs.getInt("count"));
        result.setErrorCount(rs.getInt("errorCount"));
        result.setSumm(rs.getBigDecimal("summa"));
        result.setTitle(rs.getString("title"));
        // Any positive stored value counts as processed; updateRegister writes 1 or 0.
        result.setProcessed(rs.getInt("processed") > 0);
        result.setProcessTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("process_time")));
        result.setLoadLog(rs.getString("load_log"));
        result.setPatternTitle(rs.getString("ptitle"));
        return result;
    }

    public void processRegister(int userId, Register register)
            throws BGException
    {
        RegisterItemManager registerItemManager = new RegisterItemManager(con);
        // register type 1 is a charge register, anything else is a payment register
        if(register.getRegisterType() == 1) {
        	try(BalanceUtils balanceUtils = new BalanceUtils(con)){
		        ChargeDao chargeDao = new ChargeDao(con);
		        for(RegisterItem item : registerItemManager.getRegisterItems(register)){
		        	// compareTo is used rather than equals, so zero at any scale, such as 0.00, is
		        	// skipped; such items get no balance record and their item row is left
		        	// unchanged.
		        	if(item.getSumma().compareTo(BigDecimal.ZERO) == 0) continue;
		        	Charge charge = Charge.builder()
					.setDate(item.getDate())
					.setContractId(item.getContractId())
					.setComment(item.getBalanceItemComment())
					.setTypeId(item.getBalanceItemTypeId())
					.setSum(item.getSumma())
					.setUserId(userId).build();
		        	chargeDao.update(charge);
		        	// Recalculates that contract's balance from the charge date.
		        	balanceUtils.updateBalance(charge.getDate(), charge.getContractId());
		        	// Each item is committed on its own before its events are published, so
		        	// listeners only hear about saved records. Items committed before a later
		        	// failure stay posted, while the register is not marked processed.
		        	con.commit();
		        	EventProcessor.getInstance().publish(new ChargeEvent(userId, charge));
                    EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(charge.getContractId(), 4, charge.getSum()));
		        	// Links the register item to the charge it produced, using the id read after
		        	// chargeDao.update.
		        	item.setBalanceItemId(charge.getId());
		        	registerItemManager.updateRegisterItem(register, item);
		        }
			} catch (Exception ex) {
				throw new BGException(ex);
			}
        }else {
        	try(BalanceUtils balanceUtils = new BalanceUtils(con)){
		        PaymentDao paymentDao = new PaymentDao(con);
		        PaymentInfoDao paymentInfoDao = new PaymentInfoDao(con);
		        for(RegisterItem item : registerItemManager.getRegisterItems(register)){
		        	if(item.getSumma().compareTo(BigDecimal.ZERO) == 0) continue;
		        	Payment payment = Payment.builder()
					.setDate(item.getDate())
					.setContractId(item.getContractId())
					.setComment(item.getBalanceItemComment())
					.setTypeId(item.getBalanceItemTypeId())
					.setSum(item.getSumma())
					.setUserId(userId).build();
		        	paymentDao.update(payment);
		        	balanceUtils.updateBalance(payment.getDate(), payment.getContractId());
		        	Map<String, String> paymentInfo = item.getExtraParametersMap();
		        	// The item's extra parameters, when present, are saved as payment info for the
		        	// new payment in the same commit as the payment.
		        	if(paymentInfo!=null && paymentInfo.size() > 0) {
						PaymentInfo info = new PaymentInfo(payment.getId());
						info.setInfo(paymentInfo);
						paymentInfoDao.update(info);
					}
		        	con.commit();
		        	EventProcessor.getInstance().publish(new PaymentEvent(userId, payment));
                    EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(payment.getContractId(), 3, payment.getSum()));
		        	item.setBalanceItemId(payment.getId());
		        	registerItemManager.updateRegisterItem(register, item);
		        }
			} catch (Exception ex) {
				throw new BGException(ex);
			}
        }
        // Reached only when no item threw. updateRegister then rewrites every column from this
        // register object, including the processed flag.
        register.setProcessed(true);
        updateRegister(register);
    }
}
