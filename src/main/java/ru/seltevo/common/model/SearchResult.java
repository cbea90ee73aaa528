/*
 * Holds a search answer for JAXB: the result list together with paging, a period, sort keys,
 * string key-value attributes and a total sum. The period is stored with time of day, getPeriod
 * returns a fresh Period cut to dates, and a Period given as input becomes start-of-day times.
 * Fields start as non-null defaults, but setters and constructors accept null. Most setters return
 * this, so they can be chained.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.bean.SearchParam;

/**
 * Результат поиска, сериализуемый JAXB.
 */
@XmlRootElement
public class SearchResult<L> {

    /**
     * страничный просмотр
     */
    private Page page = new Page();

    /**
     * выбранный период просмотра
     */
    private PeriodWithTime period = new PeriodWithTime();

    /**
     * список результатов
     */
    private List<L> list = new ArrayList<>();

    /**
     * Параметры сортировки.
     */
    private String[] sort = new String[0];

    /**
     * пары ключей и значений
     */
    private String[][] attrs = new String[0][0];

    /**
     * Общий итог.
     */
    private BigDecimal sum = BigDecimal.ZERO;

    public SearchResult() {
    }

    public SearchResult(SearchParam searchParam) {
        // searchParam must not be null. Only period, page and sort are copied, and the list,
        // attributes and sum keep their defaults.
        setPeriod(searchParam.getPeriod());
        setPage(searchParam.getPage());
        setSort(searchParam.getSort());
    }

    /**
     * с полями по-умолчанию
     */
    public SearchResult(Page page) {
        // A null page replaces the default Page with null. optPage lets callers handle that case.
        setPage(page);
    }

    public SearchResult(Page _page, String[] _sort) {
        this();
        setPage(_page);
        setSort(_sort);
    }

    /**
     * с полями по-умолчанию
     */
    public SearchResult(Period period, Page page) {
        this();
        // A null Period becomes a null period through toPeriodWithTime.
        setPeriod(toPeriodWithTime(period));
        setPage(page);
    }

    /**
     * с полями по-умолчанию
     */
    public SearchResult(Period period, Page page, String[] sort) {
        this();
        setPage(page);
        setSort(sort);
        setPeriod(toPeriodWithTime(period));
    }

    /**
     * с полями по-умолчанию
     */
    public SearchResult(PeriodWithTime period, Page page) {
        this();
        setPeriod(period);
        setPage(page);
    }

    /**
     * с полями по-умолчанию
     */
    public SearchResult(PeriodWithTime period, Page page, String[] sort) {
        this();
        setPage(page);
        setSort(sort);
        setPeriod(period);
    }

    public Optional<Page> optPage() {
        return Optional.ofNullable(page);
    }

    @XmlElement
    public Page getPage() {
        return page;
    }

    public SearchResult<L> setPage(Page page) {
        this.page = page;
        return this;
    }

    @XmlElement
    public Period getPeriod() {
        // A fresh Period is built on each call, so changes to the returned object are not stored.
        // A time such as 23:59 on the end date is cut to that date.
        if (period == null) {
            return null;
        }
        // период без времени
        Period result = new Period();
        if (period.getLocalDateTimeFrom() != null) {
            result.setLocalDateFrom(period.getLocalDateTimeFrom().toLocalDate());
        }
        if (period.getLocalDateTimeTo() != null) {
            result.setLocalDateTo(period.getLocalDateTimeTo().toLocalDate());
        }
        return result;
    }

    public PeriodWithTime getPeriodWithTime() {
        return period;
    }

    public SearchResult<L> setPeriod(PeriodWithTime period) {
        this.period = period;
        return this;
    }

    public SearchResult<L> setPeriod(Period period) {
        // Both ends become midnight: a period ending on day X is stored as ending at X 00:00.
        this.period = toPeriodWithTime(period);
        return this;
    }

    public SearchResult<L> setList(List<L> list) {
        this.list = list;
        return this;
    }

    @XmlElement
    public List<L> getList() {
        return list;
    }

    @XmlElement
    public String[] getSort() {
        return sort;
    }

    public SearchResult<L> setSort(String[] sort) {
        this.sort = sort;
        return this;
    }

    public void setAttribute(String key, String value) {
        // A null key or null value is ignored without notice.
        if (key == null || value == null) {
            return;
        }

        boolean result = false;

        for (String[] attrsValue : attrs) {
            // Each entry must hold the key at index 0 and the value at index 1. Arrays given to
            // setAttributes must keep this shape.
            if (attrsValue[0].equals(key)) {
                attrsValue[1] = value;
                result = true;
                break;
            }
        }

        // For a new key the entries are copied into an array one longer, with the new pair last,
        // so insertion order is kept.
        if (!result) {
            int i = 0;
            String[][] array = new String[attrs.length + 1][];

            for (String[] attrsValue : attrs) {
                array[i++] = attrsValue;
            }

            array[i] = new String[]{key, value};
            attrs = array;
        }
    }

    public Optional<String> optAttribute(String key) {
        return Optional.ofNullable(getAttribute(key));
    }

    public String getAttribute(String key) {
        String value = null;

        // Returns the value of the first matching key, or null when the key is null or absent.
        if (key != null) {
            for (String[] attrsValue : attrs) {
                if (attrsValue[0].equals(key)) {
                    value = attrsValue[1];
                    break;
                }
            }
        }

        return value;
    }

    public SearchResult<L> setAttributes(String[][] attrs) {
        this.attrs = attrs;
        return this;
    }

    public String[][] getAttributes() {
        // The internal array is returned, so changes to it change the stored attributes.
        return attrs;
    }

    @XmlElement
    public BigDecimal getSum() {
        return sum;
    }

    public SearchResult<L> setSum(BigDecimal sum) {
        this.sum = sum;
        return this;
    }

    protected PeriodWithTime toPeriodWithTime(Period period) {
        // Null in gives null out. An unset end stays null, and a set end becomes midnight of its
        // day.
        PeriodWithTime result = null;

        if (period != null) {
            result = new PeriodWithTime();
            if (period.getLocalDateFrom() != null) {
                result.setLocalDateTimeFrom(period.getLocalDateFrom().atStartOfDay());
            }
            if (period.getLocalDateTo() != null) {
                result.setLocalDateTimeTo(period.getLocalDateTo().atStartOfDay());
            }
        }

        return result;
    }

}
