/*
 * Holds a contract's tariff options as periods in an AbstractPeriodItemSet. Each item's id is the
 * option id, and contractOptionId is the contract_tariff_option row id. Lookups scan the entries
 * array linearly: by contract option id, by overlap with a time range, or by overlap for one
 * option. add, update and remove pass a new item to the base class and wrap its result in a new
 * ContractTariffOptionList. An end time of 0 means the period has no end.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.RangeUtils;
import ru.seltevo.common.util.AbstractPeriodItemSet;

/**
 * Реализация списка подключенных услуг.
 */
public final class ContractTariffOptionList extends AbstractPeriodItemSet<ContractTariffOptionList.OptionItem> {
    /**
     * Идентификатор списка подключенных услуг для расчета в типе ключа тарификатора.
     */
    public final static String TARIFF_REQUEST_KEY = "tariffOptions";

    /**
     * Услуга по времени.
     */
    public static final class OptionItem extends AbstractPeriodItemSet.PeriodItem {
        /**
         * Идентификатор подключения услуги.
         */
        public final Integer contractOptionId;

        public OptionItem(final int optionId, final int contractOptionId, final Date timeFrom, final Date timeTo) {
            super(optionId, timeFrom, timeTo);
            this.contractOptionId = contractOptionId;
        }

        public OptionItem(final int optionId, final int contractOptionId, final long timeFrom, final long timeTo) {
            super(optionId, timeFrom, timeTo);
            this.contractOptionId = contractOptionId;
        }

        @Override
        public String toString() {
            // The contract option id is prefixed to the base class's period text.
            return toString(new StringBuilder(160).append("cto: ").append(this.contractOptionId).append('-')).toString();
        }
    }

    public ContractTariffOptionList(final List<OptionItem> entryList) {
        super(OptionItem.class, entryList);

        if (getLogger().isDebugEnabled()) {
            if (getLogger().isDebugEnabled()) {
                StringBuilder sb = new StringBuilder("Create: \n");
                for (final AbstractPeriodItemSet.PeriodItem item : this.entries) {
                    item.toString(sb.append("\t\tContractTariffOption: ")).append("\n");
                }
                // This drops the final newline. With no entries, it drops the newline after the
                // header instead.
                sb.setLength(sb.length() - 1);
                getLogger().debug(sb.toString());
            }
        }
    }

    public ContractTariffOptionList(final OptionItem[] entries) {
        super(OptionItem.class, entries);

        if (getLogger().isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder(160);

            sb.append("Create: \n");
            // This iterates the array argument rather than the field.
            for (final AbstractPeriodItemSet.PeriodItem item : entries) {
                item.toString(sb.append("\t\tContractTariffOption: ")).append("\n");
            }

            sb.setLength(sb.length() - 1);

            getLogger().debug(sb.toString());
        }
    }

    @Override
    protected boolean containsMillis(final OptionItem item, final long millis) {
        // Both bounds are inclusive, and a timeTo of 0 means unbounded. Example: for an item from
        // 1000 to 2000, 2000 is contained and 2001 is not.
        return item.timeFrom <= millis && (item.timeTo == 0 || millis <= item.timeTo);
    }

    @Override
    protected boolean isCoincide(final OptionItem item1, final OptionItem item2) {
        // Items coincide on contract option id, start and option id; the end time is not compared.
        return item2.contractOptionId.equals(item1.contractOptionId) && item2.timeFrom == item1.timeFrom && item2.id == item1.id;
    }

    /**
     * Returns the start of the first entry with this contract option id, or 0 when no entry has
     * it.
     */
    public long getTimeFrom(int contractOptionId) {
        for (int size = entries.length, i = 0; i < size; i++) {
            final OptionItem ito = entries[i];
            if (contractOptionId == ito.contractOptionId) {
                return ito.timeFrom;
            }
        }

        return 0L;
    }

    /**
     * Maps option id to contract option id for entries that overlap the range from time1 to time2.
     * If several entries share an option id, the last one in array order wins. The range array is
     * reused as scratch space for every check.
     */
    public Map<Integer, Integer> optionMap(final long time1, final long time2) {
        if (entries.length == 0) {
            return Collections.emptyMap();
        }

        final Map<Integer, Integer> options = new HashMap<Integer, Integer>(4);
        final long[] range = new long[2];
        for (int size = entries.length, i = 0; i < size; i++) {
            final OptionItem ito = entries[i];

            final long[] is = RangeUtils.intersectionAnd(range, ito.timeFrom, ito.timeTo, time1, time2);
            if (is != null) {
                options.put(ito.id, ito.contractOptionId);
            }
        }
        // With no overlaps, the immutable empty map is returned, so callers must not modify the
        // result.
        if (options.size() > 0) {
            return options;
        }

        return Collections.emptyMap();
    }


    public ContractTariffOptionList add(final int optionId, final int contractOptionId, final long timeFrom, final long timeTo) {
        return new ContractTariffOptionList(super.add(new OptionItem(optionId, contractOptionId, timeFrom, timeTo)));
    }

    public ContractTariffOptionList update(final int optionId, final int contractOptionId, final long timeFrom, final long timeTo) {
        return new ContractTariffOptionList(super.update(new OptionItem(optionId, contractOptionId, timeFrom, timeTo)));
    }

    public ContractTariffOptionList remove(final int optionId, final int contractOptionId, final long timeFrom, final long timeTo) {
        return new ContractTariffOptionList(super.remove(new OptionItem(optionId, contractOptionId, timeFrom, timeTo)));
    }

    /**
     * Collects entries of one option that overlap the given period. The first match is held alone,
     * and an ArrayList is created only at the second match. The list returned for zero or one
     * match is immutable.
     */
    public List<OptionItem> list(final int optionId, final long timeFrom, final long timeTo) {
        final long[] period = new long[2];
        List<OptionItem> result = null;
        OptionItem result2 = null;
        for (int size = entries.length, i = 0; i < size; i++) {
            final OptionItem ito = entries[i];

            if (optionId == ito.id) {
                final long[] is = RangeUtils.intersectionAnd(period, ito.timeFrom, ito.timeTo, timeFrom, timeTo);
                if (is != null) {
                    if (result2 == null) {
                        result2 = ito;
                    } else {
                        if (result == null) {
                            result = new ArrayList<OptionItem>(5);
                            result.add(result2);
                        }
                        result.add(ito);
                    }
                }
            }
        }

        return result != null ? result : result2 != null ? Collections.singletonList(result2) : Collections.emptyList();
    }
}
