/*
 * Holds an array of id-tagged time periods in milliseconds and answers queries by time point or
 * interval: which ids are active, whether given ids are active, how many periods or milliseconds
 * of one id overlap an interval, and when the next period boundary comes. A bound of 0 means that
 * side is open. Queries scan the whole array linearly. The protected add, update and remove
 * methods never modify entries; each returns a new array, or entries itself when remove finds no
 * match, for a subclass to build a new set from.
 */
package ru.seltevo.common.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.RangeUtils;
import ru.seltevo.common.TimeUtils;

@SuppressWarnings("unchecked")
public abstract class AbstractPeriodItemSet<I extends AbstractPeriodItemSet.PeriodItem> extends BGLogger
{
	/**
	 * A period with inclusive bounds in milliseconds, where 0 in either bound means that side is
	 * unbounded.
	 */
	public static class PeriodItem
	{
		public final int id;
		public final long timeFrom, timeTo;

		public PeriodItem(int id, Date timeFrom, Date timeTo)
		{
			this.id = id;
			this.timeFrom = timeFrom == null ? 0 : timeFrom.getTime();
			// A Date end is exclusive and is stored as the last included millisecond: an end of
			// 10:00:00.000 becomes 09:59:59.999, which is why the assertion expects timeTo to end
			// in 999.
			this.timeTo = timeTo == null ? 0 : timeTo.getTime() - 1;

			assert this.timeFrom % 1000 == 0;
			assert this.timeTo == 0 || this.timeTo % 1000 == 999;
		}

		/**
		 * Takes bounds already in stored form: timeFrom on a whole second, timeTo on the last
		 * millisecond of a second or 0.
		 */
		public PeriodItem(int id, long timeFrom, long timeTo)
		{
			assert timeFrom % 1000 == 0;
			assert timeTo == 0 || timeTo % 1000 == 999;
			this.id = id;
			this.timeFrom = timeFrom;
			this.timeTo = timeTo;
		}

		/**
		 * Open bounds are written as "null" rather than as the epoch.
		 */
		public StringBuilder toString(final StringBuilder sb)
		{
			return sb.append(id).append(": ")
				.append(timeFrom == 0 ? "null" : TimeUtils.format(new Date(timeFrom), "dd.MM.yyyy HH:mm:ss.S"))
				.append(" - ")
				.append(timeTo == 0 ? "null" : TimeUtils.format(new Date(timeTo), "dd.MM.yyyy HH:mm:ss.S"));
		}
	}

	/**
	 * Kept so that add, update and remove can create arrays of the exact item type through
	 * Array.newInstance.
	 */
	private final Class<I> itemClass;
	/**
	 * The array passed to the second constructor is used directly, and add relies on it being
	 * ordered by timeFrom.
	 */
	protected final I[] entries;

	protected AbstractPeriodItemSet(final Class<I> itemClass, final List<I> entryList)
	{
		this.itemClass = itemClass;
		this.entries = entryList.toArray((I[])Array.newInstance(itemClass, entryList.size()));
	}

	protected AbstractPeriodItemSet(final Class<I> itemClass, final I[] entries)
	{
		this.itemClass = itemClass;
		this.entries = entries;
	}

	/**
	 * Both bounds are inclusive, and a bound of 0 never excludes a time.
	 */
	protected boolean containsMillis(final I item, final long millis)
	{
		return (item.timeFrom == 0 || item.timeFrom <= millis) && (item.timeTo == 0 || millis <= item.timeTo);
	}

	/**
	 * Protected and non-final, so a subclass can change which items update and remove treat as the
	 * same.
	 */
	protected boolean isCoincide(I item, I other)
	{
		return other.id == item.id &&
			other.timeFrom == item.timeFrom &&
			other.timeTo == item.timeTo;
	}

	private static final Comparator<PeriodItem> timeFromComparator = new Comparator<PeriodItem>()
	{
		@Override
		public int compare(PeriodItem o1, PeriodItem o2)
		{
			// The long difference is reduced to its sign, because casting it to int could overflow
			// and flip the order.
			long c = o1.timeFrom - o2.timeFrom;
			return c > 0 ? 1 : c < 0 ? -1 : 0;
		}
	};

	protected I[] add(I newItem)
	{
		// On a miss, -index - 1 is the insertion point: for timeFrom values [0, 1000, 5000] and a
		// new 3000 the search returns -3, so index becomes 2. On a hit the new item goes after the
		// found one, though with several equal timeFrom values which one is found is not
		// specified.
		int index = Arrays.binarySearch(entries, newItem, timeFromComparator);
		if (index < 0)
			index = -index - 1;
		else
			index++;

		I[] newEntries = (I[])Array.newInstance(itemClass, entries.length + 1);
		System.arraycopy(entries, 0, newEntries, 0, index);
		newEntries[index] = newItem;
		System.arraycopy(entries, index, newEntries, index + 1, entries.length - index);

		return newEntries;
	}

	/**
	 * Replaces the first matching item in a copy of the array, or inserts the item in timeFrom
	 * order when nothing matches.
	 */
	protected I[] update(I newItem)
	{
		int size = entries.length;

		for (int i = 0; i < size; ++i)
		{
			I item = entries[i];
			if (isCoincide(item, newItem))
			{
				I[] newEntries = (I[])Array.newInstance(itemClass, entries.length);
				System.arraycopy(entries, 0, newEntries, 0, entries.length);
				newEntries[i] = newItem;
				return newEntries;
			}
		}

		return add(newItem);
	}

	/**
	 * Drops only the first matching item and returns entries itself, unchanged, when nothing
	 * matches.
	 */
	protected I[] remove(I oldItem)
	{
		int size = entries.length;

		for (int i = 0; i < size; ++i)
		{
			I item = entries[i];
			if (isCoincide(item, oldItem))
			{
				I[] newEntries = (I[])Array.newInstance(itemClass, entries.length - 1);
				System.arraycopy(entries, 0, newEntries, 0, i);
				System.arraycopy(entries, i + 1, newEntries, i, entries.length - (i + 1));
				return newEntries;
			}
		}

		return entries;
	}

	public boolean contains(Date time, Set<Integer> optionIds)
	{
		return contains(time.getTime(), optionIds);
	}

	/**
	 * True as soon as any item whose id is in optionIds covers millis.
	 */
	public boolean contains(final long millis, final Set<Integer> optionIds)
	{
		int size = entries.length;

		for (int i = 0; i < size; ++i)
		{
			I item = entries[i];
			if (optionIds.contains(item.id) && containsMillis(item, millis))
				return true;
		}

		return false;
	}

	public boolean containsAll(final Date time, final Set<Integer> optionIds)
	{
		return containsAll(time.getTime(), optionIds);
	}

	/**
	 * Crosses off each id active at millis from a copy of optionIds, so the caller's set is
	 * untouched and an empty optionIds gives true.
	 */
	public boolean containsAll(final long millis, final Set<Integer> optionIds)
	{
		Set<Integer> set = new HashSet<Integer>(optionIds);
		int size = entries.length;

		for (int i = 0; i < size; ++i)
		{
			I item = entries[i];
			if (containsMillis(item, millis))
				set.remove(item.id);
		}

		return set.size() == 0;
	}

	public long count(int optionId, Date date1, Date date2)
	{
		return count(optionId, date1.getTime(), date2.getTime());
	}

	/**
	 * Возвращает количество элементов с идентификатором optionId, которые пересекают указанный интервал
	 */
	public long count(int optionId, long date1, long date2)
	{
		int result = 0;
		long[] intersection = new long[2];

		int size = entries.length;
		for (int i = 0; i < size; ++i)
		{
			PeriodItem item = entries[i];
			if (optionId == item.id)
			{
				// The intersection buffer is reused across items; any non-null result counts as
				// one overlap, so two periods of the same id both count.
				long[] period = RangeUtils.intersectionAnd(intersection, item.timeFrom, item.timeTo, date1, date2);
				if (period != null)
					result++;
			}
		}

		return result;
	}

	public long countMillis(int optionId, Date date1, Date date2)
	{
		return countMillis(optionId, date1.getTime(), date2.getTime());
	}

	public long countMillis(int optionId, long date1, long date2)
	{
		long result = 0;
		long[] intersection = new long[2];

		int size = entries.length;
		for (int i = 0; i < size; ++i)
		{
			PeriodItem item = entries[i];
			if (optionId == item.id)
			{
				long[] period = RangeUtils.intersectionAnd(intersection, item.timeFrom, item.timeTo, date1, date2);
				if (period != null)
					result += period[1] - period[0];
			}
		}

		return result;
	}

	public Set<Integer> items(final Date date1, final Date date2)
	{
		return items(date1.getTime(), date2.getTime());
	}

	public Set<Integer> items(final long date1, final long date2)
	{
		// Empty results are the shared immutable empty set; otherwise a new HashSet is returned.
		if (entries.length == 0)
			return Collections.emptySet();

		Set<Integer> options = new HashSet<Integer>(4);
		long[] intersection = new long[2];

		int size = entries.length;
		for (int i = 0; i < size; ++i)
		{
			PeriodItem item = entries[i];
			long[] period = RangeUtils.intersectionAnd(intersection, item.timeFrom, item.timeTo, date1, date2);
			if (period != null)
				options.add(item.id);
		}

		return options.size() > 0 ? options : Collections.<Integer>emptySet();
	}

	public Set<Integer> items(final long millis)
	{
		if (entries.length == 0)
			return Collections.emptySet();

		Set<Integer> options = new HashSet<Integer>(4);
		int size = entries.length;

		for (int i = 0; i < size; ++i)
		{
			PeriodItem item = entries[i];
			// The same inclusive, open-on-zero test as containsMillis, written inline.
			if ((item.timeFrom <= millis || item.timeFrom == 0) &&
				(item.timeTo >= millis || item.timeTo == 0))
				options.add(item.id);
		}

		return options.size() > 0 ? options : Collections.<Integer>emptySet();
	}

	/**
	 * Returns the first covering item in array order, or null when none covers millis.
	 */
	public I item(final long millis)
	{
		int size = entries.length;

		for (int i = 0; i < size; ++i)
		{
			I item = entries[i];
			if ((item.timeFrom <= millis || item.timeFrom == 0) &&
				(item.timeTo >= millis || item.timeTo == 0))
				return item;
		}

		return null;
	}

	/**
	 * Keyed by id, so among items with the same id the last overlapping one in array order wins.
	 */
	public Map<Integer, I> map(final long date1, final long date2)
	{
		if (entries.length == 0)
			return Collections.emptyMap();

		Map<Integer, I> options = new HashMap<Integer, I>(4);
		long[] intersection = new long[2];

		int size = entries.length;
		for (int i = 0; i < size; ++i)
		{
			I item = entries[i];
			if (RangeUtils.intersectionAnd(intersection, item.timeFrom, item.timeTo, date1, date2) != null)
				options.put(item.id, item);
		}

		return options.size() > 0 ? options : Collections.<Integer, I>emptyMap();
	}

	/**
	 * For millis 5000 with items [0, 9999] and [7000, open], the first gives its end 9999 + 1 =
	 * 10000 and the second its start 7000, so 7000 is returned. An open end of 0 gives 1 and only
	 * counts before the epoch, and 0 is returned when no boundary lies ahead.
	 */
	public long nextActivateTime(final long millis)
	{
		long result = Long.MAX_VALUE;
		int size = entries.length;

		for (int i = 0; i < size; ++i)
		{
			PeriodItem item = entries[i];
			if (item.timeFrom > millis)
			{
				if (item.timeFrom < result)
					result = item.timeFrom;
			}
			else if (item.timeTo + 1 > millis)
			{
				if (item.timeTo < result)
					result = item.timeTo + 1;
			}
		}

		return result != Long.MAX_VALUE ? result : 0;
	}

	public int size()
	{
		return entries.length;
	}

	public I get(int i)
	{
		return entries[i];
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		int size = entries.length;

		for (int i = 0; i < size; ++i)
		{
			I item = entries[i];
			// Puts each item on its own line, using PeriodItem.toString(StringBuilder).
			item.toString(result).append('\n');
		}

		return result.toString();
	}
}
