/*
 * List of product period items, built on AbstractPeriodItemSet2, that answers which product
 * specifications are active at a given millisecond. Each ProductPeriodItem holds spec, product and
 * period ids plus a range snapped to whole seconds, where 0 marks an open bound. add, update and
 * remove each wrap the base class's result in a new ProductPeriodRuntimeList, so callers must keep
 * the returned value. containsMillis defines which items are active at a time, and isCoincide
 * defines which items count as the same period.
 */
package ru.seltevo.oss.systems.inventory.product.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.util.AbstractPeriodItemSet2;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

/**
 * Отсортированный неизменный список периодов действия услуг с возможностью проверки на активность для любой таймметки...
 */
public class ProductPeriodRuntimeList extends AbstractPeriodItemSet2<ProductPeriodRuntimeList.ProductPeriodItem>

{
    /**
     * Implementing Delayed lets an item report the time left until its end and be ordered by end
     * time.
     */
    public static final class ProductPeriodItem extends AbstractPeriodItemSet2.PeriodItem implements Delayed
    {
        /**
         * Public final fields, fixed at construction.
         */
        public final int productSpecId;
        public final int productId;
        public final int productPeriodId;
        public final long prolongationTime;

        public ProductPeriodItem(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime)
        {

            // A null Date becomes 0, the open-bound marker, before the long constructor snaps the
            // times.
            this(productSpecId, productId, productPeriodId,  timeFrom != null ? timeFrom.getTime() : 0, timeTo != null ? timeTo.getTime() : 0, prolongationTime != null ? prolongationTime.getTime() : 0);
        }

        public ProductPeriodItem(int productSpecId, int productId, int productPeriodId, long timeFrom, long timeTo, long prolongationTime)
        {
            // The end is pushed to the last millisecond of its second: from 1500 and to 2300
            // become 1000 and 2999. An end of 0 stays open, and prolongationTime is stored
            // unrounded.
            super(
                timeFrom/1000*1000, // сохраняем только кратность секунд
                timeTo == 0 ? 0 : timeTo/1000*1000+999
            );
            this.productSpecId = productSpecId;
            this.productId = productId;
            this.productPeriodId = productPeriodId;
            this.prolongationTime = prolongationTime;
        }

        @Override
        public long getDelay(TimeUnit unit)
        {
            // An open end is stored as 0, which has no delay; this assert rejects it.
            assert timeTo != 0;
            // Goes negative once the end has passed; with 5000 ms left, a request in SECONDS gives
            // 5.
            return unit.convert(timeTo - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed other)
        {
            if (other == this) return 0;
            // The cast assumes the other Delayed is a ProductPeriodItem. Comparing the sign of the
            // long difference avoids truncating it to int, and an open end of 0 sorts before any
            // set end.
            ProductPeriodItem x = (ProductPeriodItem) other;
            long diff = timeTo - x.timeTo;
            if (diff < 0) return -1;
            else if (diff > 0) return 1;
            else return 0;
        }

        /**
         * Appends to the given builder and returns it for chaining; zero times print as null.
         */
        public StringBuilder toString(final StringBuilder sb)
        {
            return sb.append(productSpecId).append('-').append(productId).append('-').append(productPeriodId).append(
                    ": ").append(timeFrom == 0 ? "null" : TimeUtils.format(new Date(timeFrom), "dd.MM.yyyy HH:mm:ss.S")).append(" - ").append(
                    timeTo == 0 ? "null" : TimeUtils.format(new Date(timeTo), "dd.MM.yyyy HH:mm:ss.S")).append(" : ").append(
                    prolongationTime == 0 ? "null" : TimeUtils.format(new Date(prolongationTime), "dd.MM.yyyy HH:mm:ss.S"));
        }
    }

    ProductPeriodRuntimeList(final List<ProductPeriodItem> entryList)
    {
        super(entryList);
        // The dump is built only when debug logging is on, so normal creation skips the date
        // formatting.
        if (getLogger().isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(160);
            sb.append("Create: \n");
            for (ProductPeriodItem item : entries) {
                item.toString(sb.append("\tProductPeriod: ")).append("\n");
            }
            // Drops the trailing newline; with no entries it removes the one after the header
            // instead.
            sb.setLength(sb.length()-1);
            getLogger().debug(sb.toString());
        }
    }

    ProductPeriodRuntimeList(final ProductPeriodItem[] entries)
    {
        super(entries);
        if (getLogger().isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(160);
            sb.append("Create: \n");
            for (ProductPeriodItem item : entries) {
                item.toString(sb.append("\tProductPeriod: ")).append("\n");
            }
            sb.setLength(sb.length()-1);
            getLogger().debug(sb.toString());
        }
    }

    @Override
    protected ProductPeriodItem[] newArray(int size)
    {
        return new ProductPeriodItem[size];
    }

    /**
     * Both bounds are inclusive, so an item from 1000 to 2999 contains 2999 but not 3000; a start
     * of 0 admits any non-negative millis.
     */
    @Override
    protected boolean containsMillis(ProductPeriodItem item, long millis)
    {
        // timeTo 0 means open-ended; the constructor keeps 0 for a null end.
        return item.timeFrom <= millis && (item.timeTo == 0 || millis <= item.timeTo);
    }

    /**
     * Items count as the same period when both the period id and the product id match; the spec id
     * and the times are ignored.
     */
    @Override
    protected boolean isCoincide(ProductPeriodItem item, ProductPeriodItem other)
    {
        return other.productPeriodId == item.productPeriodId && other.productId == item.productId;
    }

    /**
     * Builds the item through the Date constructor (null to 0, second snapping) and wraps the base
     * class's result in a new list.
     */
    @SuppressWarnings("unchecked")
    public ProductPeriodRuntimeList add(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime)
    {
        return new ProductPeriodRuntimeList(super
                .add(new ProductPeriodItem(productSpecId, productId, productPeriodId,  timeFrom, timeTo, prolongationTime)));
    }

    /**
     * Same construction as add; the item matched as the same period is decided by isCoincide.
     */
    @SuppressWarnings("unchecked")
    public ProductPeriodRuntimeList update(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime)
    {
        return new ProductPeriodRuntimeList(super
                .update(new ProductPeriodItem(productSpecId, productId, productPeriodId,  timeFrom, timeTo, prolongationTime)));
    }

    /**
     * Same construction as add; the returned list is new, so callers must replace their reference
     * with it.
     */
    @SuppressWarnings("unchecked")
    public ProductPeriodRuntimeList remove(int productSpecId, int productId, int productPeriodId, Date timeFrom, Date timeTo, Date prolongationTime)
    {
        return new ProductPeriodRuntimeList(super
                .remove(new ProductPeriodItem(productSpecId, productId, productPeriodId,  timeFrom, timeTo, prolongationTime)));
    }

    /**
     * Создание нового списка с неизменяемыми элементами структуры
     *
     * @param productPeriodList список периодов
     * @return неизменяемый массив с периодами
     */
    public static ProductPeriodRuntimeList newInstance(List<ProductPeriod> productPeriodList)
    {
        // One item per ProductPeriod, using the period's id as productPeriodId; an empty input
        // gives an empty list.
        List<ProductPeriodItem> result = new ArrayList<ProductPeriodItem>();
        for (ProductPeriod productPeriod : productPeriodList) {
            result.add(new ProductPeriodItem(productPeriod.getProductSpecId(),
                                             productPeriod.getProductId(),
                                             productPeriod.getId(),
                                             productPeriod.getTimeFrom(),
                                             productPeriod.getTimeTo(),
                                             productPeriod.getProlongationTime())
            );
        }
        return new ProductPeriodRuntimeList(result);
    }

    public ProductPeriodItem[] items()
    {
        // Returns the internal array itself, not a copy; writing into it changes this list.
        return entries;
    }

    /**
     * Shared mapper from an item to its spec id, used by every spec-id query below.
     */
    private final static Function<ProductPeriodItem, Integer> PRODUCT_SPEC_CONVERTER = o -> o.productSpecId;

    public Set<Integer> activeProductSpecIds(long millis) {
        // Delegates to the base class with the spec-id mapper and the given time.
        return ids(PRODUCT_SPEC_CONVERTER, millis);
    }

    public void activeProductSpecIds(final long millis, final Set<Integer> result, final int exceptProductId) {
        // Adds to the caller's set, leaving out items of exceptProductId.
        ids(PRODUCT_SPEC_CONVERTER, p -> p.productId != exceptProductId, millis, result);
    }

    public void activeProductSpecIds(final long millis, final Set<Integer> result, final Predicate<ProductPeriodItem> predicate) {
        ids(PRODUCT_SPEC_CONVERTER, predicate, millis, result);
    }

    public ProductPeriodItem getLast(int productId) {
        // Scans from the end and returns the product's item at the highest index, or null if the
        // product has none.
        for (int i = entries.length-1; i >= 0; i--) {
            final ProductPeriodItem item = entries[i];
            if (item.productId == productId) return item;
        }
        return null;
    }

    public boolean containsActiveProductSpecIds(final long millis, final Set<Integer> ids) {
        // Delegates to the base class's contains with the spec-id mapper, the time and the given
        // ids.
        return contains(PRODUCT_SPEC_CONVERTER, millis, ids);
    }
}
