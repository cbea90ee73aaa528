/*
 * Holds one priced interval of a service for the tariff tree: service id, price period date1 to
 * date2, the contract service dates, amount, total cost and unit cost. Most setters return this
 * for chaining. setDate1 and setDate2 recompute accountingPeriodDays once both dates are set.
 * Subclasses provide newCostInternal so that newCost can create a fresh instance, and to() is an
 * unchecked cast to a subclass type.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Calendar;

import ru.seltevo.common.TimeUtils;

public abstract class ServiceCost
{
    /**
     * id услуги
     */
    protected int serviceId = 0;
    /**
     * дата начала действия цены
     */
    protected Calendar date1;
    /**
     * дата конца действия цены
     */
    protected Calendar date2;

    /**
     * дата начала услуги, назначенной контракту.
     */
    protected LocalDate serviceStart;

    /**
     * дата окончания услуги, назначенной контракту. Значение может быть null, что указывает
     * на отсутствие задания даты окончания услуги.
     */
    protected LocalDate serviceEnd;

    /**
     * количество дней в расчетном периоде, в который попадает действие цены
     */
    protected int accountingPeriodDays;
    /**
     * количество единиц реализации услуги
     */
    protected long amount = 0;
    /**
     * стоимость услуги
     */
    protected BigDecimal cost;
    /**
     * стоимость 1 единицы услуги
     */
    protected BigDecimal unitCost;

    /**
     * Public flag that newCost copies into each new instance; no other member of this class reads
     * it.
     */
    public boolean amountNull = false;

    protected ServiceCost()
    {}

    /**
     * Field list shared by toString; subclasses can extend it with their own fields.
     */
    protected String paramsToString()
    {
        return new StringBuilder()
             .append("serviceId: ").append(serviceId)
             .append("; date1: ").append(TimeUtils.formatDate(date1))
             .append("; date2: ").append(TimeUtils.formatDate(date2))
             .append("; serviceStart: ").append(TimeUtils.formatDate(serviceStart))
             .append("; serviceEnd: ").append(TimeUtils.formatDate(serviceEnd))
             .append("; accountingPeriodDays: ").append(accountingPeriodDays)
             .append("; amount: ").append(amount)
             .append("; cost: ").append(cost)
             .append("; unitCost: ").append(unitCost)
             .toString();
    }

    /**
     * Создаёт новый объект стоимости через newCostInternal() и переносит в него флаг amountNull.
     * @return
     */
    public ServiceCost newCost() {
        // Only amountNull is carried over; every other field comes from newCostInternal.
        ServiceCost result = newCostInternal();
        result.amountNull = amountNull;
        return result;
    }

    /**
     * The base version throws, so a subclass must override it before newCost can be used.
     */
    protected ServiceCost newCostInternal() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(100);
        result.append("ServiceCost [");
        result.append(paramsToString());
        result.append("]");
        return result.toString();
    }

    public ServiceCost setServiceId(int serviceId)
    {
        this.serviceId = serviceId;
        return this;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public long getAmount() {
        return amount;
    }

    public ServiceCost setAmount(long amount)
    {
        this.amount = amount;
        return this;
    }

    public Calendar getDate1() {
        return date1;
    }

    public Calendar getDate2() {
        return date2;
    }

    public ServiceCost setDate1(Calendar date1)
    {
        this.date1 = date1;
        if (this.date1 != null && date2 != null)
            this.accountingPeriodDays = date2.get(Calendar.DAY_OF_MONTH) - this.date1.get(Calendar.DAY_OF_MONTH)+ 1;
        return this;
    }

    public ServiceCost setDate2(Calendar date2)
    {
        this.date2 = date2;
        if (date1 != null && this.date2 != null)
            this.accountingPeriodDays = this.date2.get(Calendar.DAY_OF_MONTH) - date1.get(Calendar.DAY_OF_MONTH)+ 1;
        return this;
    }

    public ServiceCost setDate1(LocalDate date)
    {
        // The LocalDate overloads convert and delegate, so the day count is computed the same way
        // for both input types.
        setDate1(TimeUtils.convertLocalDateToCalendar(date));
        return this;
    }

    public ServiceCost setDate2(LocalDate date)
    {
        setDate2(TimeUtils.convertLocalDateToCalendar(date));
        return this;
    }

    public Calendar getServiceStart() {
        return TimeUtils.convertLocalDateToCalendar(serviceStart);
    }

    /**
     * Converted to a Calendar on each call; serviceEnd may be null when no end date is set.
     */
    public Calendar getServiceEnd() {
        return TimeUtils.convertLocalDateToCalendar(serviceEnd);
    }

    public ServiceCost setServiceStart(LocalDate serviceStart)
    {
        this.serviceStart = serviceStart;
        return this;
    }
    
    public ServiceCost setServiceEnd(LocalDate serviceEnd)
    {
        this.serviceEnd = serviceEnd;
        return this;
    }

    public int getAccountingPeriodDays()
    {
        return accountingPeriodDays;
    }

    public void setAccountingPeriodDays(int accountingPeriodDays)
    {
        this.accountingPeriodDays = accountingPeriodDays;
    }

    public BigDecimal getCost()
    {
        return cost;
    }

    public void setCost(BigDecimal cost)
    {
        this.cost = cost;
    }

    public BigDecimal getUnitCost()
    {
        return unitCost;
    }

    public void setUnitCost(BigDecimal unitCost)
    {
        this.unitCost = unitCost;
    }

    /**
     * No check is made; because of erasure, a wrong class shows up as a ClassCastException where
     * the caller uses the result as T.
     */
    @SuppressWarnings("unchecked")
    public <T extends ServiceCost> T to(Class<T> clazz)
    {
        return (T)this;
    }
}
