/*
 * Keeps an in-memory cache of each contract's current-month balance, keyed by contract id, and
 * keeps it in step with balance, limit and contract-modification events that arrive through
 * notify. getBalance answers from the cache, or loads from the database through newBalance on a
 * miss. A dependent sub contract is answered with its super contract's balance, either whole or as
 * a sub view. Events newer than a cached entry's creation time are applied to that entry and to
 * its cached super one step at a time, while events close to the load time evict the entry so it
 * is reloaded. One scheduler thread runs periodic sweeps that drop idle or old entries, and also
 * runs delayed evictions.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.WorkerThreadFactory;

public class ConvergenceBalanceManager implements EventListener<Event> {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Sweeps the cache in batches, dropping entries whose lastAccess is older than timeout
	 * milliseconds. The iterator is kept between runs, so each run resumes where the last stopped
	 * and starts over once it is exhausted.
	 */
	private static class Cleaner implements Runnable {

		private final Collection<ConvergenceBalanceRuntime> iterable;
		private Iterator<ConvergenceBalanceRuntime> iter;
		private final long timeout;

		Cleaner(final Collection<ConvergenceBalanceRuntime> iterable, final long seconds) {
			this.iterable = iterable;
			// Example: the default cleanDelay of 900 seconds becomes 900000 ms.
			this.timeout = TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS);
			logger.trace("Cleaner: timeout = {}", timeout);
		}

		@Override
		public void run() {
			if (this.iter == null || !this.iter.hasNext()) {
				this.iter = this.iterable.iterator();
			}
			final long test = System.currentTimeMillis() - this.timeout;

			// The batch size is a sixtieth of the cache size, held within 500..1000: 6000 entries
			// give 100, which is raised to 500; 120000 entries give 2000, which is capped at 1000.
			final int max = Math.min(Math.max(this.iterable.size()/60, 500), 1000);
			for (int count = 0; count < max && this.iter.hasNext(); count++) {
				final ConvergenceBalanceRuntime balance = this.iter.next();
				logger.trace("Cleaner: balance = {}", balance);
				if (balance.lastAccess < test) {
					// Removing through the iterator of the values view also removes the mapping
					// from balanceMap.
					this.iter.remove();
				}
			}
		}
	}

	/**
	 * Same batched sweep as Cleaner, but it judges age by creation time, so even entries read
	 * often are dropped and reloaded once they are older than updateDelay seconds.
	 */
	private static class Updater implements Runnable {

		private final Collection<ConvergenceBalanceRuntime> iterable;
		private Iterator<ConvergenceBalanceRuntime> iter;
		private final long timeout;

		Updater(final Collection<ConvergenceBalanceRuntime> iterable, final long seconds) {
			this.iterable = iterable;
			this.timeout = TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS);
			logger.trace("Updater: timeout = {}", timeout);
		}

		@Override
		public void run() {
			if (this.iter == null || !this.iter.hasNext()) {
				this.iter = this.iterable.iterator();
			}
			final long test = System.currentTimeMillis() - this.timeout;

			final int max = Math.min(Math.max(this.iterable.size()/60, 500), 1000);
			for (int count = 0; count < max && this.iter.hasNext(); count++) {
				final ConvergenceBalanceRuntime balance = this.iter.next();
				logger.trace("Updater: balance = {}", balance);
				if (balance.created < test) {
					this.iter.remove();
				}
			}
		}
	}

	/**
	 * Holder class, so the manager is built on the first getInstance call. If construction throws
	 * BGException, the error is logged and the held instance stays null, so getInstance returns
	 * null from then on.
	 */
	static class InstanceHolder {
		static final ConvergenceBalanceManager manager = newManager();

		static ConvergenceBalanceManager newManager() {
			try {
				return new ConvergenceBalanceManager(Setup.getSetup());
			} catch (BGException e) {
				logger.error(e.getMessage(), e);
			}
			return null;
		}
	};

	public static ConvergenceBalanceManager getInstance() {
		return InstanceHolder.manager;
	}

	/**
	 * When true, a cache miss in notify loads the balance and convergence-balance events are fired
	 * after changes. When false, dependSubMap is filled instead and is used to route sub-contract
	 * events to the super contract.
	 */
	protected static boolean generateConvergenceBalanceEvents = false;
	/**
	 * Decides whether a ContractModifiedEvent evicts the cached entry.
	 */
	protected static boolean invalidateOnContractModified = true;

	final DefaultServerSetup setup;

	/**
	 * Cache from contract id to its current-month balance; the Cleaner and Updater sweeps share it
	 * through its values view.
	 */
	private final ConcurrentMap<Integer, ConvergenceBalanceRuntime> balanceMap;

	/**
	 * Maps a dependent sub contract id to its super contract id; newBalance fills it only while
	 * events are not generated.
	 */
	private final ConcurrentMap<Integer, Integer> dependSubMap;

	/**
	 * True when subLimitMode is above zero (default 1). It makes getBalance return a sub view of
	 * the super balance instead of the super balance itself.
	 */
	private final boolean subLimitFix;

	/**
	 * Single thread, so the two sweeps and the delayed evictions from checkForCollision never run
	 * at the same time as one another.
	 */
	private final ScheduledThreadPoolExecutor balanceService;
    
	public static void setGenerateConvergenceBalanceEvents(boolean generate) {
		generateConvergenceBalanceEvents = generate;
	}

	protected ConvergenceBalanceManager(final DefaultServerSetup setup) throws BGException {
		this.setup = setup;

		this.balanceMap = new ConcurrentHashMap<>();
		this.dependSubMap = new ConcurrentHashMap<>();

		long cleanDelay = setup.getLong("balance.convergence.cleanDelay", 15*60);
		long updateDelay = setup.getLong("balance.convergence.updateDelay", 30*60);
		subLimitFix = setup.getInt( "balance.convergence.subLimitMode", 1 ) > 0;

		final EventProcessor ep = EventProcessor.getInstance();
		ep.addListener(this, ContractBalanceChangedEvent.class);
		ep.addListener(this, SystemLimitChangedEvent.class);
		ep.addListener(this, ContractModifiedEvent.class);

		balanceService = new ScheduledThreadPoolExecutor(1, new WorkerThreadFactory("convergenceBalance", null, null));
		// Staggered start: Cleaner first runs after 60 s and Updater after 84 s. Each then repeats
		// 48 s after its previous run ends.
		balanceService.scheduleWithFixedDelay(new Cleaner(this.balanceMap.values(), cleanDelay), 60, 48, TimeUnit.SECONDS);
		balanceService.scheduleWithFixedDelay(new Updater(this.balanceMap.values(), updateDelay), 84, 48, TimeUnit.SECONDS);
	}


	/**
	 * For a contract with a super contract, the super's entry is also fetched or loaded, and the
	 * answer is built from it rather than from the sub's own entry.
	 */
	public ConvergenceBalance getBalance(final ConnectionSet connectionSet, final Integer contractId, final long now_) throws BGException {
		ConvergenceBalanceRuntime balance = getOrCreateBalance(connectionSet, contractId, now_);

		if (balance.superContractId>0) {
			ConvergenceBalanceRuntime superBalance = getOrCreateBalance(connectionSet, balance.superContractId, now_);
			return subLimitFix ? superBalance.subBalance( balance ): superBalance;
		}
		return balance;
	}

	/**
	 * A miss falls through to newBalance, which queries the database. If two threads miss
	 * together, both query, but putIfAbsent in newBalance makes both return the same instance.
	 */
	private ConvergenceBalanceRuntime getOrCreateBalance(final ConnectionSet connectionSet, final Integer contractId, final long now_) throws BGException {
		ConvergenceBalanceRuntime balance = getBalanceIfExists(contractId, now_);
		if (null != balance) {
			return balance;
		}
		// balanceMap not contains contractId
		return newBalance(connectionSet, contractId, now_);
	}

	/**
	 * Returns null on a miss. The read lock lets lookups run together, but it blocks them while
	 * notify holds the write lock during contract-modified invalidation.
	 */
	private ConvergenceBalanceRuntime getBalanceIfExists(final Integer contractId, final long now_) throws BGException {
		ConvergenceBalanceRuntime balance;
		readLock.lock();
		try {
			balance = this.balanceMap.get(contractId);
		} finally {
			readLock.unlock();
		}
		if (null == balance)
			return null;
		// An entry whose month window no longer contains now_ is rolled over with toNewer. The old
		// instance is removed only if it is still mapped, and the new one is stored with
		// putIfAbsent, so concurrent callers that both notice the change end up with whichever
		// rolled instance was stored first.
		if (balance.monthStartTime > now_ || balance.monthEndTime < now_) {
			// month has changed
			final Calendar now = new GregorianCalendar();
			ConvergenceBalanceRuntime newBalance = balance.toNewer(now);
			this.balanceMap.remove(contractId, balance);
			balance = this.balanceMap.putIfAbsent(contractId, newBalance);
			if (balance == null) {
				balance = newBalance;
			}
		}
		return balance;
	}

	/**
	 * The read lock guards lookups and inserts. The write lock is taken only in notify, so it can
	 * remove and reload an entry without lookups or inserts running in between.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
	private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

	/**
	 * Only evicts the cached entry; the next getBalance reloads it from the database.
	 */
	public void updateBalance(ConnectionSet connectionSet, int contractId, long now_) throws BGException {
		balanceMap.remove(contractId);
	}

	private ConvergenceBalanceRuntime newBalance(final ConnectionSet connectionSet, final Integer contractId, final long now_) throws BGException {
		final Connection con = connectionSet.getConnection();
		try (BalanceDao balanceDao = new BalanceDao(con)) {
			final Contract contract = new ContractManager(con).getContractById(contractId);
			// A missing contract yields a placeholder with incoming saldo -100000 and zero for the
			// other amounts. It is returned without being put in balanceMap, so every request for
			// that id queries the database again.
			if (contract == null) {
				logger.error("Contract not found with id: " + contractId + "! Return -100000 balance cache.");
				ContractBalance nullBalance = new ContractBalance();
				nullBalance.setIncomingSaldo(new BigDecimal(-100000));
				nullBalance.setAccounts(BigDecimal.ZERO);
				nullBalance.setPayments(BigDecimal.ZERO);
				nullBalance.setCharges(BigDecimal.ZERO);
				nullBalance.setReserve(BigDecimal.ZERO);
				final Calendar now = new GregorianCalendar();
				return new ConvergenceBalanceRuntime(contractId, -1, BigDecimal.ZERO, nullBalance, now);
			}
			// Links are recorded from both sides: loading a super maps each of its listed subs to
			// it, and loading a dependent sub maps itself to its super.
			if ( ! generateConvergenceBalanceEvents ) {
			// fill dependSubMap
			if (contract.isSuper()) {
					final List<Integer> cids = Utils.toIntegerList(contract.getDependSubList());
					for (int i = 0, size = cids.size(); i < size; i++) {
						dependSubMap.put(cids.get(i), contractId);
					}
			} else if (contract.isDependSub()) {
					dependSubMap.put(contractId, contract.getSuperId());
			}
			}
			ConvergenceBalanceRuntime newBalance;
			final Calendar now = new GregorianCalendar();
			final int year = now.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so January gives 1 here.
			final int month = now.get(Calendar.MONTH) + 1;
			final ContractBalance contractBalance = balanceDao.getContractBalance(contractId, year, month);
			// The calendar is reset to the current time after the database query, so the moment
			// handed to the new entry comes after the read.
			now.setTimeInMillis(System.currentTimeMillis());
			// With no stored row, the balance starts from zero. A row for the current year and
			// month is used as it is. An older row is turned, via toBalance, into the starting
			// amount for this month.
			if (contractBalance == null) {
				newBalance = new ConvergenceBalanceRuntime(contract, BigDecimal.ZERO, now);
			} else if (year == contractBalance.getYear() && month == contractBalance.getMonth()) {
				newBalance = new ConvergenceBalanceRuntime(contract, contractBalance, now);
			} else {
				newBalance = new ConvergenceBalanceRuntime(contract, contractBalance.toBalance(), now);
			}
			readLock.lock();
			try {
				// If another thread stored an entry first, that entry is returned and this load is
				// discarded.
				ConvergenceBalanceRuntime balance = this.balanceMap.putIfAbsent(contractId, newBalance);
				if(balance == null)
					balance = newBalance;
				return balance;
			} finally {
				readLock.unlock();
			}
		}
	}
    
	/**
	 * Fires on the super contract's cached entry when there is one, otherwise on the entry itself;
	 * if the super is not cached, nothing fires.
	 */
	private void tryGenerateConvergenceBalanceEvent(final ConvergenceBalanceRuntime balance) throws BGException {
		if (balance.superContractId>0) {
			final ConvergenceBalanceRuntime superBalance = balanceMap.get(balance.superContractId);
			if (null != superBalance) {
				superBalance.tryGenerateConvergenceBalanceEvent();
			}
		} else {
			balance.tryGenerateConvergenceBalanceEvent();
		}
	}

	/**
	 * Same routing as tryGenerateConvergenceBalanceEvent, but it calls the unconditional generate
	 * method on the chosen entry.
	 */
	private void generateConvergenceBalanceEvent(final ConvergenceBalanceRuntime balance) throws BGException {
		if (balance.superContractId>0) {
			final ConvergenceBalanceRuntime superBalance = balanceMap.get(balance.superContractId);
			if (null != superBalance) {
				superBalance.generateConvergenceBalanceEvent();
			}
		} else {
			balance.generateConvergenceBalanceEvent();
		}
	}

	@Override
	public void notify(final Event e, final EventListenerContext ctx) throws BGException {
		// Plain lookup, with no month rollover and no load. A miss is handled first and never
		// reaches the updates below.
		ConvergenceBalanceRuntime balance = balanceMap.get(e.getContractId());

		if (null == balance) {
			// With generation on, the miss loads the balance, which already reflects this event,
			// and passes a balance change on to the super so the cached super entry is updated.
			if (generateConvergenceBalanceEvents) {
				balance = getOrCreateBalance(ctx.getConnectionSet(), e.getContractId(), e.getTimestamp());
				if (e instanceof ContractBalanceChangedEvent && balance.superContractId>0) {
					// update balance in super contract
					processContractBalanceChangedEventForSuper(ctx, balance.superContractId, (ContractBalanceChangedEvent) e);
				}
				tryGenerateConvergenceBalanceEvent(balance);
			} else {
				// With generation off, the sub stays uncached; only its super, found through
				// dependSubMap, is adjusted, and only if that super is cached.
				if (e instanceof ContractBalanceChangedEvent) {
					Integer superId = dependSubMap.get(e.getContractId());
					if (null != superId) {
						processContractBalanceChangedEventForSuper(ctx, superId, (ContractBalanceChangedEvent) e);
					}
				}
			}
			return;
		}
		final long now = e.getTimestamp();

		// If the entry was created at or after the event timestamp, the loaded data already
		// includes this event, so applying it again would count it twice.
		if (balance.created >= now) {
			// balance already counted after this event
			if (generateConvergenceBalanceEvents)
				tryGenerateConvergenceBalanceEvent(balance);
			if (e instanceof ContractBalanceChangedEvent) {
				final ContractBalanceChangedEvent ev = (ContractBalanceChangedEvent) e;
				// The sub's gap here is zero or negative, so checkForCollision evicts it at once.
				// The cached super is evicted only if it was loaded within ten seconds of the
				// event.
				switch (ev.getType()) {
				case 3: // payment
				case 4: // charge
					if (balance.superContractId>0){
						ConvergenceBalanceRuntime superBalance = getBalanceIfExists(balance.superContractId, now);
						if (null != superBalance)
							checkForCollision(superBalance, now);
					}
					checkForCollision(balance, now);
				}
			}
			return;
		}

		if (e instanceof ContractBalanceChangedEvent) {
			final ContractBalanceChangedEvent ev = (ContractBalanceChangedEvent) e;
			processContractBalanceChangedEvent(ctx, balance, now, ev);

		} else if (e instanceof SystemLimitChangedEvent) {
			final SystemLimitChangedEvent le = (SystemLimitChangedEvent) e;
			balance.setLimit(le.getNewLimit());
			if (generateConvergenceBalanceEvents)
			tryGenerateConvergenceBalanceEvent(balance);
		} else if (e instanceof ContractModifiedEvent) {
			// The write lock keeps lookups and inserts out while the entry is removed and, with
			// generation on, reloaded and stored again. newBalance can still take the read lock,
			// because a write holder may also acquire the read lock.
			if (invalidateOnContractModified) {
				writeLock(writeLock);
				try {
					this.balanceMap.remove(balance.contractId, balance);
					if (generateConvergenceBalanceEvents) {
						balance = newBalance(ctx.getConnectionSet(), e.getContractId(), e.getTimestamp());
						tryGenerateConvergenceBalanceEvent(balance);
					}
				} finally {
					writeLock.unlock();
				}
			}
		} else if (generateConvergenceBalanceEvents) {
			tryGenerateConvergenceBalanceEvent(balance);
		}
	}

	/**
	 * ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so a thread holding only
	 * the read lock would block forever here. That case throws BGException instead, while a thread
	 * already holding the write lock re-enters.
	 */
	private void writeLock(ReentrantReadWriteLock.WriteLock writeLock) throws BGException {
		if (lock.getReadHoldCount() > 0) {
			logger.error("lock.getReadHoldCount() > 0");
			if (lock.getWriteHoldCount() == 0) {
				logger.error("lock.getWriteHoldCount() == 0");
				throw new BGException("lock.getReadHoldCount() > 0");
			}
		}
		writeLock.lock();
	}

	/**
	 * Applies an event newer than the cached entry to that entry and, for a sub contract, to the
	 * super's cached entry. The super is changed only if it was created before the event, because
	 * a super loaded later already counts it.
	 */
	private void processContractBalanceChangedEvent(final EventListenerContext ctx, ConvergenceBalanceRuntime balance, final long now, final ContractBalanceChangedEvent ev)
			throws BGException {
		switch (ev.getType()) {
		case 1:{ // account
			final BigDecimal summa = ev.getSumma();
			balance.addAccount(summa, now);
			if (balance.superContractId>0){
				ConvergenceBalanceRuntime superBalance = getBalanceIfExists(balance.superContractId, now);
				if (null != superBalance && superBalance.created < now)
					superBalance.addAccount(summa, now);
			}
			break;}
		case 2: // accounts
			// An accounts total for the entry's own month replaces the entry's figure, and the
			// super entry is evicted so it reloads with the new total. For another month, both
			// entries are evicted and, with generation on, the sub is reloaded.
			if (balance.year == ev.getYear() && balance.month == ev.getMonth()){
				balance.setAccount(ev.getSumma(), ev.getTimestamp());
				if (balance.superContractId>0){
					balanceMap.remove(balance.superContractId);
				}
				if (generateConvergenceBalanceEvents)
				generateConvergenceBalanceEvent(balance);
			} else {
				this.balanceMap.remove(balance.contractId, balance);
   				if (balance.superContractId>0){
					balanceMap.remove(balance.superContractId);
				}
				if (generateConvergenceBalanceEvents){
					balance = newBalance(ctx.getConnectionSet(), ev.getContractId(), ev.getTimestamp());
					generateConvergenceBalanceEvent(balance);
				}
			}
			// Returns here so that the conditional event at the end is not fired as well.
			return;
		case 3:{ // payment
			final BigDecimal summa = ev.getSumma();
			balance.addPayment(summa, now);
			if (balance.superContractId>0){
				ConvergenceBalanceRuntime superBalance = getBalanceIfExists(balance.superContractId, now);
				if (null != superBalance) {
					if (superBalance.created < now)
						superBalance.addPayment(summa, now);
					checkForCollision(superBalance, now);
				}
			}
			checkForCollision(balance, now);
			break;}
		case 4:{ // charge
			final BigDecimal summa = ev.getSumma();
			balance.addCharge(summa, now);
			// After the charge is added, the sub's entry is evicted, so its next lookup reloads
			// from the database; the cached super entry is still updated below.
			this.balanceMap.remove(balance.contractId, balance);
			if (balance.superContractId>0){
				ConvergenceBalanceRuntime superBalance = getBalanceIfExists(balance.superContractId, now);
				if (null != superBalance) {
					if (superBalance.created < now)
						superBalance.addCharge(summa, now);
					checkForCollision(superBalance, now);
				}
			}
			checkForCollision(balance, now);
			break;}
		case 5:{ // reserve set
			final BigDecimal summa = ev.getSumma();
			balance.addReserve(summa, now);
			if (balance.superContractId>0){
				ConvergenceBalanceRuntime superBalance = getBalanceIfExists(balance.superContractId, now);
				if (null != superBalance && superBalance.created < now)
					superBalance.addReserve(summa, now);
			}
			break;}
		case 6:{ // reserve unset
			final BigDecimal summa = ev.getSumma();
			balance.subtractReserve(summa, now);
			if (balance.superContractId>0){
				ConvergenceBalanceRuntime superBalance = getBalanceIfExists(balance.superContractId, now);
				if (null != superBalance && superBalance.created < now)
					superBalance.subtractReserve(summa, now);
			}
			break;}
		default:
			break;
		}
		if (generateConvergenceBalanceEvents)
			tryGenerateConvergenceBalanceEvent(balance);
	}

	/**
	 * Used when the sub itself is not cached: applies the sub's event to its super's cached entry,
	 * and does nothing if the super is not cached either. Same skip rule as notify: a super
	 * created at or after the event only gets the collision check.
	 */
	private void processContractBalanceChangedEventForSuper(final EventListenerContext ctx, final Integer contractId, final ContractBalanceChangedEvent ev) throws BGException {
		final long now = ev.getTimestamp();
		ConvergenceBalanceRuntime balance = getBalanceIfExists(contractId, now);
		if ( balance==null )
			return;

		if (balance.created >= now) {
			// balance already counted after this event
			switch (ev.getType()) {
			case 3: // payment
			case 4: // charge
					checkForCollision(balance, now);
			}
			return;
		}

		switch ( ev.getType() ) {
		case 1: // account
			balance.addAccount( ev.getSumma(), now );
			break;
		case 2: // accounts
			// An accounts total is not added to the super; its entry is evicted instead, so the
			// next lookup reloads it.
			this.balanceMap.remove(balance.contractId);
			return;
		case 3:{ // payment
			final BigDecimal summa = ev.getSumma();
			balance.addPayment(summa, now);
			checkForCollision(balance, now);
			break;}
		case 4:{ // charge
			final BigDecimal summa = ev.getSumma();
			balance.addCharge(summa, now);
			checkForCollision(balance, now);
			break;}
		case 5:{ // reserve set
			final BigDecimal summa = ev.getSumma();
			balance.addReserve(summa, now);
			break;}
		case 6:{ // reserve unset
			final BigDecimal summa = ev.getSumma();
			balance.subtractReserve(summa, now);
			break;}
		default:
			break;
		}
	}

	/**
	 * Returns true and evicts when the event falls less than ten seconds after the entry was
	 * loaded. Example: created at 100000 ms and an event at 103000 gives delta 3000, evicted now;
	 * an event at 107000 gives 7000, evicted 10 s later (or now if 100000 or more tasks are
	 * queued); an event at 112000 gives 12000, so the entry is kept and false is returned.
	 */
	private boolean checkForCollision(final ConvergenceBalanceRuntime balance, final long now) {
		final long delta = now - balance.created;
		if (delta < 10_000) {
			if (delta < 5000) {
				this.balanceMap.remove(balance.contractId, balance);
				return true;
			}
			// 5000 <= delta < 10_000
			if (balanceService.getQueue().size() < 100000) {
				// The two-argument remove drops the mapping only if it still holds this instance,
				// so a newer entry loaded in the meantime is kept.
				balanceService.schedule(() -> balanceMap.remove(balance.contractId, balance), 10, TimeUnit.SECONDS);
			} else {
				this.balanceMap.remove(balance.contractId, balance);
			}
			return true;
		}
		return false;
	}


	/**
	 * Wraps an existing balance with a replacement balance figure, and asks the original for saldo
	 * and limit on each call.
	 */
	public ConvergenceBalance copy(final ConvergenceBalance convergenceBalance, final BigDecimal balance) {
		return new ConvergenceBalance() {

			@Override
			public BigDecimal getBalance() {
				return balance;
			}

			@Override
			public BigDecimal getSaldo() {
				return convergenceBalance.getSaldo();
			}

			@Override
			public BigDecimal getLimit() {
				return convergenceBalance.getLimit();
			}

			@Override
			public boolean isBalanceExceedsLimit() {
				// Example: balance 100 and limit 0 give true; a balance equal to the limit also
				// counts.
				return balance.compareTo(getLimit()) >= 0;
			}

			@Override
			public boolean isBalanceExceedsLimit(BigDecimal addAccount) {
				// Tests what is left after deducting addAccount: balance 100, limit 0 and
				// addAccount 150 give -50, so false.
				return balance.subtract(addAccount).compareTo(getLimit()) >= 0;
			}

			// Deprecated names that give the same results as the isBalanceExceedsLimit methods.
			@Override
			@Deprecated
			public boolean isBalanceUnderLimit(final BigDecimal addAccount) {
				return isBalanceExceedsLimit(addAccount);
			}

			@Override
			@Deprecated
			public boolean isBalanceUnderLimit() {
				return isBalanceExceedsLimit();
			}

			@Override
			public String toString() {
				// The output looks like "100.00 [0.00]", with the limit in brackets.
				final StringBuilder s = new StringBuilder(25);
				return s.append(getBalance().toPlainString()).append(" [").append(getLimit().toPlainString()).append("]").toString();
			}
		};
	}
}
