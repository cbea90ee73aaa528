/*
 * Holds the tariff trees a contract uses over time, each with its validity period, and picks the
 * one or ones valid at a given instant. Entries reach their trees through AtomicReference, so a
 * tree can be replaced or cleared from outside; lookups skip entries whose reference currently
 * holds null. A time bound of 0 leaves the period open on that side, and both bounds are
 * inclusive. Entry also computes what share of an accounting period it covers, optionally leaving
 * out suspended days.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.util.AbstractPeriodItemSet;

public final class TariffModuleTreeSet {
    public static final class Entry {
        private final AtomicReference<TariffModuleTree> tree;
        private final int contractTariffId;
        private final long timeFrom;
        private final long timeTo;

        public Entry(AtomicReference<TariffModuleTree> tree, int contractTariffId, long timeFrom, long timeTo) {
            this.tree = tree;
            this.contractTariffId = contractTariffId;
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
        }

        public long getTimeTo() {
            return timeTo;
        }

        public long getTimeFrom() {
            return timeFrom;
        }

        public Calendar getCalendarFrom() {
            return TimeUtils.convertMillisToCalendar(timeFrom);
        }

        public Calendar getCalendarTo() {
            return TimeUtils.convertMillisToCalendar(timeTo);
        }

        public TariffModuleTree getTree() {
            return tree.get();
        }

        public int getContractTariffId() {
            return contractTariffId;
        }

        public float getPartOnPeriod(long accountingPeriodMillisFrom, long accountingPeriodMillisTo) {
            return TimeUtils.getPart(timeFrom, timeTo, accountingPeriodMillisFrom, accountingPeriodMillisTo);
        }

        /**
         * Clamps the entry to the accounting period and marks each covered day as a bit, counted
         * from the day of month of the clamped start. It then clears the suspended days and
         * divides the days left by the number of days in the whole accounting period. Example: in
         * a 30-day period, with the entry starting on day 11 and a suspension on days 21 to 25,
         * bits 11..30 are set and 21..25 cleared. That leaves 15, so the result is 15/30 = 0.5.
         * With no suspensions it falls back to the plain share.
         */
        public float getPartOnPeriod(long accountingPeriodMillisFrom, long accountingPeriodMillisTo, final ContractStatusList suspendStatusList) {
            if (suspendStatusList == null || suspendStatusList.size() == 0){
                return getPartOnPeriod(accountingPeriodMillisFrom, accountingPeriodMillisTo);
            }

            final long millisFrom = timeFrom != 0 && timeFrom > accountingPeriodMillisFrom ? timeFrom : accountingPeriodMillisFrom;
            final long millisTo = timeTo != 0 && accountingPeriodMillisTo > timeTo ? timeTo : accountingPeriodMillisTo;
            // The entry lies outside the accounting period, so it covers nothing.
            if (millisTo < millisFrom) {
                return 0f;
            }
            Calendar calendarFrom = new GregorianCalendar();
            Calendar calendarTo = new GregorianCalendar();
            calendarFrom.setTimeInMillis(millisFrom);
            calendarTo.setTimeInMillis(millisTo);
            // active days are marked as bits, suspended days are removed from them
            final int day1 = calendarFrom.get(Calendar.DAY_OF_MONTH);
            int delta = TimeUtils.daysDelta(calendarFrom, calendarTo);
            BitSet days = new BitSet();
            days.set(day1, day1 + delta + 1);
            BitSet daysSuspended = new BitSet();
            Calendar suspendFrom = new GregorianCalendar();
            Calendar suspendTo = new GregorianCalendar();
            final int size = suspendStatusList.size();
            for (int i = 0; i < size; i++) {
                AbstractPeriodItemSet.PeriodItem p = suspendStatusList.get(i);
                suspendFrom.setTimeInMillis(p.timeFrom != 0 && p.timeFrom > millisFrom ? p.timeFrom : millisFrom);
                suspendTo.setTimeInMillis(p.timeTo != 0 && millisTo > p.timeTo ? p.timeTo : millisTo);

                int dim = TimeUtils.daysDelta(calendarFrom, suspendFrom);
                delta = TimeUtils.daysDelta(suspendFrom, suspendTo);
                // A suspension that ends before the clamped start, or starts after the clamped
                // end, gives a negative delta and is skipped.
                if (delta + 1 > 0) {
                    daysSuspended.set(day1 + dim, day1 + dim + delta + 1);
                }
            }
            days.andNot(daysSuspended);
            int daysCount = days.cardinality();

            calendarFrom.setTimeInMillis(accountingPeriodMillisFrom);
            calendarTo.setTimeInMillis(accountingPeriodMillisTo);
            return (float) daysCount / (TimeUtils.daysDelta(calendarFrom, calendarTo) + 1);
        }
    }

    private final Entry[] entries;

    /**
     * Copies the list into an array in the same order, and that order sets lookup priority.
     */
    TariffModuleTreeSet(final List<Entry> entryList) {
        this.entries = entryList.toArray(new Entry[entryList.size()]);
    }

    /**
     * Scans in array order and returns the first live match, so the order given to the constructor
     * decides which tree wins; returns null when nothing matches.
     */
    public Entry getEntry(long millis) {
        for (Entry entry : entries) {
            if ((entry.timeFrom == 0 || entry.timeFrom <= millis) && (entry.timeTo == 0 || entry.timeTo >= millis)) {
                TariffModuleTree tree = entry.getTree();
                if (tree != null) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Uses the same match rule as getEntry but collects every live match.
     */
    public List<Entry> getEntryList(long millis) {
        List<Entry> result = new ArrayList<Entry>(4);
        for (Entry entry : entries) {
            if ((entry.timeFrom == 0 || entry.timeFrom <= millis) && (entry.timeTo == 0 || entry.timeTo >= millis)) {
                TariffModuleTree tree = entry.getTree();
                if (tree != null) {
                    result.add(entry);
                }
            }
        }

        return result;
    }

    public TariffModuleTree getTree(long millis) {
        Entry entry = getEntry(millis);
        return entry != null ? entry.getTree() : null;
    }

    public TariffModuleTree getTree(Calendar date) {
        return getTree(date.getTimeInMillis());
    }

    public TariffModuleTree getTree(Date date) {
        return getTree(date.getTime());
    }

    /**
     * Uses the start of that day in the system default time zone.
     */
    public TariffModuleTree getTree(LocalDate date) {
        return getTree(date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    public List<Entry> getEntryList(Calendar date) {
        return getEntryList(date.getTimeInMillis());
    }

    /**
     * Drops entries whose tree is null. When none is dropped, it returns the internal array
     * itself, so callers share it.
     */
    public Entry[] entries() {
        List<Entry> result = new ArrayList<Entry>();
        for (final Entry entry : entries) {
            TariffModuleTree tree = entry.getTree();
            if (tree != null) {
                result.add(entry);
            }
        }

        if (result.size() == entries.length) {
            return entries;
        } else {
            return result.toArray(new Entry[result.size()]);
        }
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(200);
        result.append("TariffModuleTreeSet [");
        for (final Entry entry : entries) {
            TariffModuleTree tree = entry.getTree();
            if (tree != null) {
                result.append(tree.getTreeId());
                result.append(":");
                // An open end is passed as null rather than as the zero epoch.
                result.append(TimeUtils.formatPeriod(new Date(entry.timeFrom), entry.timeTo == 0 ? null : new Date(entry.timeTo)));
                result.append("; ");
            }
        }
        result.append("]");
        return result.toString();
    }
}
