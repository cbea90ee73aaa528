package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResource;
import seltevo.billing.server.admin.resource.bean.IPResourceManager;
import seltevo.billing.server.admin.resource.bean.IPResourceUse;
import seltevo.billing.server.admin.resource.bean.IPResourceUseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Lists the address blocks of a category that are free on the given date: the ranges valid on the
 * date less the addresses used on it, cut into blocks of rangeSize addresses, or into subnets with
 * the prefix length mask, or (with neither) left whole. Each item carries hostMin and hostMax.
 */
public class ActionFreeIPResourceList
	extends ActionBase
{
	/** Наибольшее число блоков в ответе. */
	private static final int MAX_ITEMS = 10000;

	@Override
	public void doAction()
		throws Exception
	{
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		int categoryId = getIntParameter("category_id", 0);
		long rangeSize = getLongParameter("rangeSize", 0L);
		int mask = getIntParameter("mask", -1);

		if(mid <= 0 || date == null || categoryId < 0 || rangeSize < 0 || mask > 32) {
			throw new BGIllegalArgumentException();
		}

		// Free intervals: the merged ranges valid on the date less the used addresses.
		List<long[]> free = new ArrayList<>();
		for (IPResource res : new IPResourceManager(con, mid).getResourceList(categoryId, date, -1, -1)) {
			free.add(new long[] { res.getIp1(), res.getIp2() });
		}
		free = merge(free);

		List<long[]> used = new ArrayList<>();
		for (IPResourceUse use : new IPResourceUseManager(con, mid).getResourceUse(date)) {
			used.add(new long[] { use.getIp1(), use.getIp2() });
		}
		free = subtract(free, merge(used));

		Element list = createElement(rootNode, "list");
		int count = 0;
		for (long[] interval : free) {
			if (mask >= 0) {
				long block = 1L << (32 - mask);
				// The first block boundary at or after the start of the interval.
				for (long start = (interval[0] + block - 1) / block * block; start + block - 1 <= interval[1]
						&& count < MAX_ITEMS; start += block) {
					long end = start + block - 1;
					// Network and broadcast addresses are not hosts, except in /31 and /32.
					long hostMin = mask <= 30 ? start + 1 : start;
					long hostMax = mask <= 30 ? end - 1 : end;
					addItem(list, ++count, IPUtils.convertLongIpToString(start) + "/" + mask + " ("
							+ IPUtils.convertLongIpToString(hostMin) + " - " + IPUtils.convertLongIpToString(hostMax) + ")",
							hostMin, hostMax);
				}
			} else if (rangeSize > 0) {
				for (long start = interval[0]; start + rangeSize - 1 <= interval[1] && count < MAX_ITEMS; start += rangeSize) {
					long end = start + rangeSize - 1;
					addItem(list, ++count, IPUtils.convertLongIpToString(start) + " - " + IPUtils.convertLongIpToString(end),
							start, end);
				}
			} else if (count < MAX_ITEMS) {
				addItem(list, ++count, IPUtils.convertLongIpToString(interval[0]) + " - "
						+ IPUtils.convertLongIpToString(interval[1]), interval[0], interval[1]);
			}
		}
	}

	private void addItem(Element list, int id, String title, long hostMin, long hostMax)
	{
		Element item = addListItem(list, id, title);
		item.setAttribute("hostMin", IPUtils.convertLongIpToString(hostMin));
		item.setAttribute("hostMax", IPUtils.convertLongIpToString(hostMax));
	}

	/**
	 * Sorted intervals with overlapping ones joined (adjacent ranges stay apart, so no block spans
	 * two ranges).
	 */
	private static List<long[]> merge(List<long[]> intervals)
	{
		intervals.sort(Comparator.comparingLong(i -> i[0]));
		List<long[]> result = new ArrayList<>();
		for (long[] interval : intervals) {
			long[] last = result.isEmpty() ? null : result.get(result.size() - 1);
			if (last != null && interval[0] <= last[1]) {
				last[1] = Math.max(last[1], interval[1]);
			} else {
				result.add(new long[] { interval[0], interval[1] });
			}
		}
		return result;
	}

	/**
	 * The parts of the sorted disjoint intervals "from" not covered by the sorted disjoint "used".
	 */
	private static List<long[]> subtract(List<long[]> from, List<long[]> used)
	{
		List<long[]> result = new ArrayList<>();
		for (long[] interval : from) {
			long start = interval[0];
			for (long[] u : used) {
				if (u[1] < start || u[0] > interval[1]) {
					continue;
				}
				if (u[0] > start) {
					result.add(new long[] { start, u[0] - 1 });
				}
				start = u[1] + 1;
				if (start > interval[1]) {
					break;
				}
			}
			if (start <= interval[1]) {
				result.add(new long[] { start, interval[1] });
			}
		}
		return result;
	}
}
