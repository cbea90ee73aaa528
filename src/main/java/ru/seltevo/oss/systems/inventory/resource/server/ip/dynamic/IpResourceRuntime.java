/*
 * Runtime state of one IP address pool that hands out temporary reservations and tracks which
 * addresses or ranges subscriptions hold. The constructor derives the pool size in steps and the
 * validity window, loads existing subscriptions into a single-address map and a range set, and
 * builds DHCP options. The reserve methods hold the object's own lock while moving a shared cursor
 * round-robin over the pool. An address is free only if it is in neither the occupied map nor the
 * occupied ranges and can be put into the reserved map. occipie and free keep the occupied
 * structures current, and freeMap remembers recent frees for 60 seconds so that a late occipie for
 * an already closed subscription is ignored.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.network.dhcp.DhcpOption;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpNet;
import ru.seltevo.common.util.TimeoutMap;
import ru.seltevo.common.worker.WorkerThreadFactory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionRuntime;

public class IpResourceRuntime extends ReentrantLock
{
	private static final long						serialVersionUID	= 1L;
	private BGLogger								logger				= new BGLogger(this);
	/**
	 * Reservations are kept per resource id in a static map, so every runtime built for the same
	 * id shares one reserved map and sees reservations made through the others.
	 */
	static final ConcurrentMap<Integer, ConcurrentMap<IpAddress, Long>> staticReserved = new ConcurrentHashMap<>();
	/**
	 * Идентификатор ресурса
	 */
	final int										id;
	/**
	 * категория IP ресурса
	 */
	final int										categoryId;
	private final byte[]							addressFrom;
	private final byte[]							addressTo;
	private boolean									ipv6;
	private short									prefixLength;
	/**
	 * Number of address bits below the prefix; for IPv6 one step of the cursor adds one at this
	 * bit, so each step moves to the next prefix.
	 */
	private final int								incrementBit;
	private final long								timeFrom, timeTo;
	private final long								size;
	/**
	 * Count of steps taken since the last wrap; incrementFast resets the address to addressFrom
	 * once this reaches size.
	 */
	private long									position;
	private IpAddress								current;
	private ConcurrentMap<IpAddress, Long>			reserved;
	/**
	 * Each value is either a single Long subscription id or a Long[] when several subscriptions
	 * hold the same address (see occupieMerge).
	 */
	private final ConcurrentMap<IpAddress, Object>	occupied;
	private final IpRangeResourceSubscriptionSet	occupiedRanges;
	private final AtomicLong						occupiedRangesSize;
	private final List<DhcpOption>					dhcpOptionList;
	public final IpResource							ipResource;
	public final ParameterMap						config;

	public IpResourceRuntime(IpResource resource, List<IpResourceSubscriptionRuntime> subscriptionListDyn, List<IpResourceSubscriptionRuntime> subscriptionList)
			throws BGException
	{
		super();
		id = resource.getId();
		categoryId = resource.getCategoryId();
		ipResource = resource;
		addressFrom = resource.getAddressFrom();
		addressTo = resource.getAddressTo();
		ipv6 = addressFrom.length == 16;

		// timeFrom is midnight of dateFrom and timeTo is the last millisecond of dateTo's day
		// (midnight plus one day minus 1 ms); 0 means unbounded on that side.
		Calendar calendar = TimeUtils.convertDateToCalendar(resource.getDateFrom());
		if (calendar == null)
			timeFrom = 0;
		else
		{
			TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
			timeFrom = calendar.getTimeInMillis();
		}

		calendar = TimeUtils.convertDateToCalendar(resource.getDateTo());
		if (calendar == null)
			timeTo = 0;
		else
		{
			TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
			calendar.add(Calendar.DATE, 1);
			calendar.add(Calendar.MILLISECOND, -1);
			timeTo = calendar.getTimeInMillis();
		}
		// putIfAbsent settles a race between two constructors for the same id, so both end up
		// holding the map that won.
		ConcurrentMap<IpAddress, Long> reserved = staticReserved.get( id);
		if( reserved == null )
		{
			ConcurrentMap<IpAddress, Long> newReserved = new ConcurrentHashMap<>();
			reserved = staticReserved.putIfAbsent( id, newReserved);
			if( reserved == null )
				reserved = newReserved;
		}
		this.reserved = reserved;

		occupied = new ConcurrentHashMap<>();
		// Initial capacity is half the subscription count, capped at 100.
		List<IpResourceSubscriptionRuntime> occupiedRangeList = new ArrayList<>(Math.min(100, subscriptionList.size() / 2));
		long occupiedRangesSize = 0;
		for (IpResourceSubscriptionRuntime subscription : subscriptionList)
			occupiedRangesSize = addOccupied(occupiedRangeList, occupiedRangesSize, subscription);
		occupiedRanges = new IpRangeResourceSubscriptionSet(occupiedRangeList);
		this.occupiedRangesSize = new AtomicLong(occupiedRangesSize);
		// Dynamic subscriptions are single addresses merged with occupieMerge, so two
		// subscriptions on one address become a Long[].
		for (IpResourceSubscriptionRuntime subscription : subscriptionListDyn)
		{
			IpAddress address = new IpAddress(subscription.getAddressFrom());
			occupied.merge(address, subscription.subscriptionId, this::occupieMerge);
		}

		prefixLength = resource.getPrefixLength();
		// A prefix length of zero or less defaults to 64 for IPv6 and 32 for IPv4.
		if (prefixLength <= 0)
			prefixLength = (short) (ipv6 ? 64 : 32);
		incrementBit = ipv6 ? 128 - prefixLength : 32 - prefixLength;
		byte[] tempFrom = new byte[addressFrom.length + 1];
		System.arraycopy(addressFrom, 0, tempFrom, 1, addressFrom.length);

		byte[] tempTo = new byte[addressFrom.length + 1];
		System.arraycopy(addressTo, 0, tempTo, 1, addressTo.length);

		BigInteger bigIntegerFrom = new BigInteger(tempFrom);
		BigInteger bigIntegerTo = new BigInteger(tempTo);
		BigInteger size = bigIntegerTo.subtract(bigIntegerFrom).add(BigInteger.ONE);
		if (incrementBit > 0)
			size = size.divide(BigInteger.valueOf(2).pow(incrementBit));
		if (size.compareTo(BigInteger.ZERO) < 0)
			throw new BGException("Incorrect range of addresses!");
		// A size too large for a long is stored as Long.MIN_VALUE, which tryReserve takes as the
		// signal to loop until the cursor comes round instead of counting steps.
		if (size.compareTo(new BigInteger(Long.toString(Long.MAX_VALUE))) > 0)
		{
			this.size = Long.MIN_VALUE;
		}
		else
			this.size = size.longValue();
		ParameterMap params = new Preferences(Utils.maskNull(resource.getConfig()), "\n");
		this.config = params;

		if (addressFrom != null && addressFrom.length == 16)
		{
			IpAddress.nextPrefix(addressFrom, prefixLength);
		}

		// The cursor is a copy, so incrementing it never changes addressFrom, which is needed to
		// wrap.
		current = new IpAddress(Arrays.copyOf(addressFrom, addressFrom.length));
		List<DhcpOption> optionList = new ArrayList<>(8);
		// Options come from the router, mask and DNS fields and then from config keys under
		// "dhcp.option."; options that parse to null are skipped, and an empty list is stored as
		// null.
		if (Utils.notBlankString(resource.getRouter()))
		{
			DhcpOption option = DhcpOption.parseOption("gate", resource.getRouter());
			if (option != null)
				optionList.add(option);
		}
		if (Utils.notBlankString(resource.getSubnetMask()))
		{
			DhcpOption option = DhcpOption.parseOption("subnetMask", resource.getSubnetMask());
			if (option != null)
				optionList.add(option);
		}
		if (Utils.notBlankString(resource.getDns()))
		{
			DhcpOption option = DhcpOption.parseOption("dns", resource.getDns());
			if (option != null)
				optionList.add(option);
		}
		for (Map.Entry<String, String> e : params.sub("dhcp.option.").entrySet())
		{
			DhcpOption option = DhcpOption.parseOption(e.getKey(), e.getValue());
			if (option != null)
				optionList.add(option);
		}
		if (optionList.size() > 0)
			dhcpOptionList = optionList;
		else
			dhcpOptionList = null;
	}

	/**
	 * Single addresses, and IPv6 ranges that are exactly one prefix of the pool's length, go into
	 * the occupied map. Any other range is appended to the list and its address count is added to
	 * the running total, which is returned because the long is passed by value.
	 */
	private long addOccupied(final List<IpResourceSubscriptionRuntime> occupiedRangeList, long occupiedRangesSize, final IpResourceSubscriptionRuntime subscription)
	{
		byte[] addressFrom = subscription.getAddressFrom();
		byte[] addressTo = subscription.getAddressTo();

		if ((addressTo == null) || IpAddress.equals(addressFrom, addressTo))
		{
			IpAddress address = new IpAddress(addressFrom);
			occupied.put(address, subscription.subscriptionId);
			return occupiedRangesSize;
		}
		if (addressFrom.length == 16)
		{
			int prefixLength = IpNet.getMask(addressFrom, addressTo);
			if (prefixLength == this.prefixLength)
			{
				IpAddress address = new IpAddress(addressFrom);
				occupied.put(address, subscription.subscriptionId);
				return occupiedRangesSize;
			}
		}
		occupiedRangeList.add(subscription);
		occupiedRangesSize += rangeSize(addressFrom, addressTo);
		return occupiedRangesSize;
	}

	private static long convertBytesToLong(final byte[] bytes)
	{
		return (bytes[3] & 0xFFL) | ((bytes[2] << 8) & 0xFF00L) | ((bytes[1] << 16) & 0xFF0000L) | ((bytes[0] << 24) & 0xFF000000l);
	}

	/**
	 * Inclusive address count: a long difference for IPv4, otherwise BigInteger with the same
	 * leading-zero trick, and Long.MIN_VALUE if the count does not fit a long.
	 */
	private static long rangeSize(final byte[] addressFrom, final byte[] addressTo)
	{
		if (addressFrom.length == 4)
		{
			return convertBytesToLong(addressTo) - convertBytesToLong(addressFrom) + 1;
		}
		byte[] tempFrom = new byte[addressFrom.length + 1];
		System.arraycopy(addressFrom, 0, tempFrom, 1, addressFrom.length);
		byte[] tempTo = new byte[addressFrom.length + 1];
		System.arraycopy(addressTo, 0, tempTo, 1, addressTo.length);
		BigInteger bigIntegerFrom = new BigInteger(tempFrom);
		BigInteger bigIntegerTo = new BigInteger(tempTo);
		BigInteger size = bigIntegerTo.subtract(bigIntegerFrom).add(BigInteger.ONE);
		if (size.compareTo(new BigInteger(Long.toString(Long.MAX_VALUE))) > 0)
		{
			return Long.MIN_VALUE;
		}
		else
			return size.longValue();
	}

	/**
	 * The timeout is relative to now; the method returns null when no address could be reserved,
	 * and the lock serializes moves of the shared cursor.
	 */
	public IpResourceReserve reserve(long timeout)
	{
		long time = System.currentTimeMillis();
		Long timeoutTime = time + timeout;
		IpAddress address = new IpAddress();
		this.lock();
		try
		{
			if (tryReserve(address, time, timeoutTime))
				return new IpResourceReserve(id, address.address, getPrefixLength(), timeoutTime);
			return null;
		}
		finally
		{
			this.unlock();
		}
	}

	/**
	 * Returns how many reservations are still wanted. If the pool's period does not cover the
	 * whole span from millis to millis plus timeout, nothing is added and max comes back
	 * unchanged. For example, with max 3 and two free addresses, two are added and 1 is returned.
	 */
	public int reserve(List<IpResourceReserve> list, final long millis, long timeout, int max)
	{
		Long timeoutTime = millis + timeout;
		if( (timeFrom > millis && timeFrom != 0) || (timeTo != 0 && timeTo < timeoutTime) )
			return max;
		this.lock();
		try
		{
			while (max > 0)
			{
				IpAddress address = new IpAddress();
				if (tryReserve(address, millis, timeoutTime))
					list.add(new IpResourceReserve(id, address.address, getPrefixLength(), timeoutTime.longValue()));
				else
					return max;
				max--;
			}
			return max;
		}
		finally
		{
			this.unlock();
		}
	}

	/**
	 * Walks a scratch copy of the cursor. An address is taken when it is not occupied, not in any
	 * range, and putIfAbsent finds no reservation for it, including one made through another
	 * runtime of the same id. On success the cursor moves one past the taken address, so the next
	 * call starts after it.
	 */
	private boolean tryReserve(final IpAddress current, long time, Long timeoutTime)
	{
		current.address = new byte[this.current.address.length];
		set(current, this.current);

		Long oldTime;
		if (size != Long.MIN_VALUE)
		{
			long size = this.size;
			// With a known size, at most size steps are tried, so a full pool fails after one lap.
			for (long i = 0;  i < size; i++)
			{
				if (!occupied.containsKey(current) && !occupiedRanges.contains(current))
				{
					oldTime = reserved.putIfAbsent(current, timeoutTime);
					if (oldTime == null)
					{
						set(this.current, current);
						incrementFast(this.current);
						return true;
					}
				}
				incrementFast(current);
			}
		}
		else
		{
			// For an oversized pool the loop stops when the scratch address comes back to the
			// cursor; equalsByBack compares the low bytes first, since those change most often.
			do
			{
				if (!occupied.containsKey(current) && !occupiedRanges.contains(current))
				{
					oldTime = reserved.putIfAbsent(current, timeoutTime);
					if (oldTime == null)
					{
						set(this.current, current);
						increment(this.current);
						return true;
					}
				}
				increment(current);
			}
			while (!equalsByBack(this.current.address, current.address));
		}

		return false;
	}

	private IpAddress incrementFast(final IpAddress current)
	{
		if (ipv6)
			IpAddress.increment(current.address, incrementBit);
		else
			IpAddress.increment(current.address);
		// position is shared by scratch and cursor steps; once it reaches size the address is
		// reset to addressFrom.
		if (++position >= size)
		{
			System.arraycopy(addressFrom, 0, current.address, 0, addressFrom.length);
			position = 0;
		}
		return current;
	}

	private IpAddress increment(final IpAddress current)
	{
		if (ipv6)
			IpAddress.increment(current.address, incrementBit);
		else
			IpAddress.increment(current.address);
		// Without a step count, wrapping is decided by comparing with addressTo.
		if (IpAddress.compare(current.address, addressTo) > 0)
		{
			System.arraycopy(addressFrom, 0, current.address, 0, addressFrom.length);
		}
		return current;
	}

	private static void set(final IpAddress current, final IpAddress address)
	{
		System.arraycopy(address.address, 0, current.address, 0, address.address.length);
	}

	private static boolean equalsByBack(final byte[] first, final byte[] second)
	{
		for (int i = first.length - 1; i >= 0; i--)
		{
			if (first[i] != second[i])
				return false;
		}
		return true;
	}

	public boolean isCoincide(final byte[] address, final long millis)
	{
		// Both ends are inclusive here, and a zero time bound means no limit.
		if (IpAddress.compare(addressFrom, address) <= 0 && IpAddress.compare(addressTo, address) >= 0 && (timeFrom <= millis || timeFrom == 0)
				&& (timeTo == 0 || timeTo >= millis))
			return true;
		return false;
	}

	private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE	= Executors
			.newScheduledThreadPool(1, new WorkerThreadFactory("ip-resource-free-map", null, null));
	/**
	 * Frees that found nothing to remove are kept here for 60 seconds; when an entry expires, the
	 * occupied entry is removed, but only if it is still exactly that subscription's Long.
	 */
	private final TimeoutMap<Long, IpAddress>	freeMap = new TimeoutMap<Long, IpAddress>(SCHEDULED_EXECUTOR_SERVICE, 60, 60, TimeUnit.SECONDS)
	{

		@Override
		protected void afterRemoveOnTimeout(final Long subscriptionId, final IpAddress address)
		{
			occupied.remove(address, subscriptionId);
		}
	};

	/**
	 * A dynamic occupy is skipped if freeMap shows the subscription was already freed. The
	 * address's reservation is dropped either way, since the reservation has now been used or
	 * closed. Static ranges other than one IPv6 prefix go to the range set and the size counter,
	 * and leave reserved untouched.
	 */
	public void occipie(final long subscriptionId, final byte[] addressFrom, final byte[] addressTo, final boolean dynamic)
	{
		if (dynamic)
		{
			IpAddress address = new IpAddress(addressFrom);
			if (!freeMap.containsKey(subscriptionId))
				occupied.merge(address, Long.valueOf(subscriptionId), this::occupieMerge);
			else
			{
				logger.getLogger().info("Subscription already closed.");
			}
			reserved.remove( address);
		}
		else
		{
			if (addressTo == null || IpAddress.equals(addressFrom, addressTo))
			{
				IpAddress address = new IpAddress(addressFrom);
				occupied.merge(address, Long.valueOf(subscriptionId), this::occupieMerge);
				reserved.remove( address);
			}
			else if (addressFrom.length != 16 || IpNet.getMask(addressFrom, addressTo) != prefixLength)
			{
				occupiedRanges.add(new IpResourceSubscriptionRuntime(subscriptionId, addressFrom, addressTo));
				occupiedRangesSize.addAndGet(rangeSize(addressFrom, addressTo));
			}
			else
			{
				IpAddress address = new IpAddress(addressFrom);
				occupied.merge(address, Long.valueOf(subscriptionId), this::occupieMerge);
				reserved.remove( address);
			}
		}
	}

	/**
	 * Ids are stored as a Long and become a Long[] on the second id. An array is copied rather
	 * than changed in place, so the map's replace in free0 can compare against the old array. For
	 * example, 5 then 7 gives [5, 7], and adding 5 again returns that array unchanged.
	 */
	private Object occupieMerge(final Object oldValue, final Object value)
	{
		if (oldValue == null)
			return value;
		if (oldValue instanceof Long[] array)
		{
			int size = array.length;
			for (int i = 0; i < size; i++)
			{
				if (value.equals(array[i]))
					return oldValue;
			}
			array = Arrays.copyOf(array, array.length + 1);
			array[array.length - 1] = (Long) value;
			return array;
		}
		else
		{
			return new Long[] { (Long) oldValue, (Long) value };
		}
	}

	/**
	 * Removing an exact Long match is the fast path. Otherwise the method loops: a different
	 * single id means not found; in an array the id is cut out and the entry replaced, or removed
	 * if it was the only id. If another thread changed the value in the meantime, the loop
	 * retries.
	 */
	private boolean free0(final IpAddress address, final Long subscriptionId)
	{
		if (occupied.remove(address, subscriptionId))
			return true;
		retry:
		while (true)
		{
			Object value = occupied.get(address);
			if (value == null)
				return false;
			if (value instanceof Long)
			{
				if (subscriptionId.equals((Long) value))
				{
					if (occupied.remove(address, subscriptionId))
						return true;
				}
				else
					return false;
			}
			else
			{
				Long[] array = (Long[]) value;
				int size = array.length;
				for (int i = 0; i < size; i++)
				{
					if (subscriptionId.equals(array[i]))
					{
						if (size == 1)
						{
							if (occupied.remove(address, array))
								return true;
						}
						else
						{
							Long[] newArray = new Long[array.length - 1];
							System.arraycopy(array, 0, newArray, 0, i);
							System.arraycopy(array, i + 1, newArray, i, array.length - i - 1);
							if (occupied.replace(address, array, newArray))
								return true;
						}
						// Так как изменилось значение - начинаем стандартный цикл заново
						continue retry;
					}
				}
				return false;
			}
		}
	}

	/**
	 * When free0 finds nothing, the occupy has probably not been applied yet, so the free is
	 * remembered in freeMap for 60 seconds and the later occipie ignores it.
	 */
	public void free(final long subscriptionId, final byte[] addressFrom, final byte[] addressTo, final boolean dynamic)
	{
		if (dynamic || addressTo == null || IpAddress.equals(addressFrom, addressTo)
				|| (addressFrom.length == 16 && IpNet.getMask(addressFrom, addressTo) == prefixLength))
		{
			IpAddress address = new IpAddress(addressFrom);
			if (!free0(address, subscriptionId))
			{
				freeMap.put(subscriptionId, address, System.currentTimeMillis() + 60000);
			}
		}
		else
		{
			occupiedRanges.remove(new IpResourceSubscriptionRuntime(subscriptionId, addressFrom, addressTo));
			occupiedRangesSize.addAndGet(-rangeSize(addressFrom, addressTo));
		}
	}

	public boolean checkPeriod(long millis)
	{
		// Unlike isCoincide, timeTo is exclusive here.
		return (timeFrom == 0 || timeFrom <= millis) && (timeTo == 0 || timeTo > millis);
	}

	public long getSize()
	{
		return size;
	}

	public List<DhcpOption> getDhcpOptionList()
	{
		return dhcpOptionList;
	}

	public long getOccupiedCount()
	{
		// Each occupied address counts once however many subscriptions hold it, plus the summed
		// size of all ranges.
		return occupied.size() + occupiedRangesSize.get();
	}

	public long getReservedCount()
	{
		// Because reserved is shared per id, this count includes reservations made through other
		// runtimes of the same resource.
		return reserved.size();
	}

	public short getPrefixLength()
	{
		return prefixLength;
	}

}
