/*
 * Holds the tariff trees attached to one module, each wrapped in a TariffSetEntry with an optional
 * date range and an optional emid/eid filter. It answers which trees apply on a date or for a
 * given emid and eid. addTariffTree loads each tree through the builder, optionally via
 * TariffTreesCache, and adds an entry only when the load succeeds. Lookups walk entries in the
 * order they were added, so single-result lookups return the earliest matching entry.
 * TariffSetEntry also computes what share of a billing period an entry covers, minus suspended
 * days.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.TariffTreesCache;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Множество тарифных планов.
 */
public final class TariffTreeSet
{
  private final String _module;
  private final int _mid;
  private TariffTreeBuilder _ttb;
  /**
   * Insertion order decides which entry getTree and getTreeEntry return when date ranges overlap.
   */
  private List<TariffSetEntry> _tariffEntriesList = new ArrayList<TariffSetEntry>();
  private boolean _useCache = false;

  public TariffTreeSet(String module, int moduleId, TariffTreeBuilder tariffTreeBuilder, int contractId, boolean useCache)
  {
    _useCache = useCache;
    _ttb = tariffTreeBuilder;
    _mid = moduleId;
    _module = module;
  }

    /**
     * Negative ids print to standard error and return null. With caching on, a cache hit is
     * returned as is. On a miss a new tree is loaded, and only a successful load is put into the
     * cache. A load returning false yields null, and exceptions from loading reach the caller.
     */
    private seltevo.billing.server.tariff.TariffModuleTree getModuleTree(int treeID,  int mid, String module) throws Exception {
        seltevo.billing.server.tariff.TariffModuleTree result = null;
        if (treeID >= 0 && mid >= 0) {
            if (_useCache) {
                result = TariffTreesCache.getCache().getTreeFromCache(_ttb, treeID, mid);
            }
            if (result == null) {
                result = new seltevo.billing.server.tariff.TariffModuleTree(module, treeID, mid);
                if (!result.load(_ttb)) {
                    result = null;
                } else if (_useCache) {
                    TariffTreesCache.getCache().putTreeToCache(result);
                }
            }
        } else {
            System.err.println("TariffTreeSet:getModuleTree treeID or mid incorrect!");
        }
        return result;
    }

  /**
   * метод добавления дерева тарифа в список, если пришел treeId больше нуля, подгружается сам тариф.
   * @param treeId
   * @param emid
   * @param eid
   * @param dateFrom
   * @param dateTo
   */
  public void addTariffTree(int treeId, int emid, int eid, Date dateFrom, Date dateTo) throws Exception {
    // A tree that fails to load is dropped without notice, so there can be fewer entries than
    // calls.
    if(treeId > 0) {
      seltevo.billing.server.tariff.TariffModuleTree moduleTree = getModuleTree(treeId, _mid, _module);
      if(moduleTree!=null) {
        TariffSetEntry entry = new TariffSetEntry(dateFrom, dateTo, moduleTree, emid, eid);
        _tariffEntriesList.add(entry);
      }
    }
  }

  /**
   * метод получаем TariffTree который действует на date
   * @param date
   * @return
   */
  public seltevo.billing.server.tariff.TariffModuleTree getTree(Date date) {
    // Returns the tree of the first entry active on date, or null when no entry is active or date
    // is null.
    seltevo.billing.server.tariff.TariffModuleTree result = null;
    for (TariffSetEntry tse : _tariffEntriesList) {
      result = tse.getTreeForDate(date);
      if(result!=null) break;
    }
    return result;
  }

  /**
   * метод получаем TariffTree который действует на date
   * @param date
   * @return
   */
  @Deprecated
  public seltevo.billing.server.tariff.TariffModuleTree getTree(Calendar date) {
      // A null Calendar throws NullPointerException here, while a null Date in the other overload
      // just gives null.
      return getTree(date.getTime());
  }

  /**
   * метод получаем TariffTreeEntry который действует на date
   * @param date
   * @return
   */
  public TariffSetEntry getTreeEntry(Calendar date) {
    // Follows the same first-match rule as getTree. date must not be null, because the Calendar
    // overload of isActualOnDate calls getTime on it.
    TariffSetEntry result = null;
    for (TariffSetEntry tse : _tariffEntriesList) {
      if(tse.isActualOnDate(date)) {
        result = tse;
        break;
      }
    }
    return result;
  }

  /**
   * Метод возвращает все тарифы, которые зарегистрированны в данной сложной схеме тарификации, независимо от дат действия.
   */
  public List<seltevo.billing.server.tariff.TariffModuleTree> getTreeList() {
    // Every entry contributes its tree with dates and emid/eid ignored, so a tree added twice
    // appears twice.
    List<seltevo.billing.server.tariff.TariffModuleTree> result = new ArrayList<seltevo.billing.server.tariff.TariffModuleTree>();
    for (TariffSetEntry tse : _tariffEntriesList) {
        result.add(tse.getTree());
    }
    return result;
  }

    public List<seltevo.billing.server.tariff.TariffModuleTree> getTreeList(Date date) {
        // Keeps every entry active on date, in insertion order; a null date gives an empty list.
        List<seltevo.billing.server.tariff.TariffModuleTree> result = new ArrayList<seltevo.billing.server.tariff.TariffModuleTree>();
        for (TariffSetEntry tse : _tariffEntriesList) {
          seltevo.billing.server.tariff.TariffModuleTree tree = tse.getTreeForDate(date);
            if(tree!=null) {
                result.add(tree);
            }
        }
        return result;
    }

  /**
   * Метод возвращает все тарифы которые зарегистрированны в данной сложной схеме тарификации и не имеют дат действия (dateTo,dateFrom)
   * или имеют дату действия которая попадает в параметр date
   * @param date
   * @return
   */
  @Deprecated
  public List<seltevo.billing.server.tariff.TariffModuleTree> getTreeList(Calendar date) {
      // A null Calendar returns the full list instead of filtering.
      return date != null ? getTreeList(date.getTime()) : getTreeList();
  }

    /**
   * Метод возвращает все TariffTreeEntry которые зарегистрированны в данной сложной схеме тарификации и не имеют дат действия (dateTo,dateFrom)
   * или имеют дату действия которая попадает в параметр date
   * @param date
   * @return
   */
  public List<TariffSetEntry> getTreeEntryList(Calendar date) {
    List<TariffSetEntry> result = new ArrayList<TariffSetEntry>();
    for (TariffSetEntry tse : _tariffEntriesList) {
      if(tse.isActualOnDate(date)) {
        result.add(tse);
      }
    }
    return result;
  }

  /**
   * Метод возвращает все тарифы которые зарегистрированны в данной сложной схеме тарификации для пользователей с передаваемым emid и eid.
   * @param emid
   * @param eid
   * @return
   */
  public List<seltevo.billing.server.tariff.TariffModuleTree> getTreeList(int emid, int eid) {
    List<seltevo.billing.server.tariff.TariffModuleTree> result = new ArrayList<seltevo.billing.server.tariff.TariffModuleTree>();
    for (TariffSetEntry tse : _tariffEntriesList) {
      // Zero in an entry's emid or eid matches any value: an entry with emid 0 and eid 5 is
      // returned for (3, 5) but not for (3, 6). Dates are not checked.
      if((tse.getEmid()==0 || tse.getEmid()==emid) && (tse.getEid()==0 || tse.getEid()==eid)) {
        result.add(tse.getTree());
      }
    }
    return result;
  }

  public List<TariffSetEntry> getEntries() {
    // Returns the internal list itself, so changes made through it alter this set.
    return _tariffEntriesList;
  }

  /**
   * Holds one tree with its validity range and emid/eid filter. The dates can be changed after
   * creation; the other fields cannot.
   */
  public static final class TariffSetEntry {
      /**
       * A null dateFrom or dateTo leaves that side of the range open.
       */
      private Date dateFrom;
      private Date dateTo;
      private final int eid;
      private final int emid;
      private final seltevo.billing.server.tariff.TariffModuleTree tree;

      public TariffSetEntry(Date from, Date to, seltevo.billing.server.tariff.TariffModuleTree tree,  int emid,  int eid) {
          this.dateFrom = from;
          this.dateTo = to;
          this.tree = tree;
          this.eid = eid;
          this.emid = emid;
      }

      public Date getDateFrom() {
          return dateFrom;
      }

      public Date getDateTo() {
          return dateTo;
      }

      public void setDateFrom(Date dateFrom) {
          this.dateFrom = dateFrom;
      }

      public void setDateTo(Date dateTo) {
          this.dateTo = dateTo;
      }

      public int getEid() {
          return eid;
      }

      public int getEmid() {
          return emid;
      }

      public seltevo.billing.server.tariff.TariffModuleTree getTreeForDate(Date date) {
          seltevo.billing.server.tariff.TariffModuleTree result = null;
          if(isActualOnDate(date)) {
              result = tree;
          }
          return result;
      }

      @Deprecated
      public seltevo.billing.server.tariff.TariffModuleTree getTreeForDate(Calendar date) {
          return getTreeForDate(date.getTime());
      }

      public float getPartOnPeriod(Calendar periodFrom,Calendar periodTo) {
          return TimeUtils.getPart(TimeUtils.convertDateToCalendar(dateFrom), TimeUtils.convertDateToCalendar(dateTo), periodFrom, periodTo);
      }

      /**
       * Clips the entry's range to the period and marks its days in a BitSet. Each suspension,
       * clipped the same way, clears its days, and the remaining count is divided by the number of
       * days in the period. Example: a period of days 1 to 30, an entry from day 11 with no end,
       * and a suspension from 21 to 25 give 20 marked, 5 cleared, 15/30 = 0.5.
       */
      public float getPartOnPeriod(final Calendar periodFrom, final Calendar periodTo, final List<Period> suspendPeriodList)
      {
          Calendar fromDate = TimeUtils.convertDateToCalendar(dateFrom);
          if (fromDate == null || TimeUtils.dateBefore(fromDate, periodFrom))
              fromDate = periodFrom;

          Calendar toDate = TimeUtils.convertDateToCalendar(dateTo);
          if (toDate == null || TimeUtils.dateBefore(periodTo, toDate))
              toDate = periodTo;

          // Bits are indexed from fromDate's day of month plus an offset, so only relative
          // positions matter. A range crossing a month end simply uses indices above 31.
          int day1 = fromDate.get(Calendar.DAY_OF_MONTH);
          int result = TimeUtils.daysDelta(fromDate, toDate) + 1;

          BitSet days = new BitSet();
          // An entry lying wholly outside the period leaves toDate before fromDate, so the count
          // is not positive, no days are marked and the result is 0.
          if (result > 0)
              days.set(day1, day1 + result);

          BitSet daysSuspended = new BitSet();
          if (suspendPeriodList != null)
          {
              int size = suspendPeriodList.size();
              for (int i = 0; i < size; i++)
              {
                  Period p = suspendPeriodList.get(i);

                  Calendar from = p.getDateFromCalendar();
                  // A null suspension bound extends to the clipped entry range. A suspension
                  // wholly outside that range ends with to before from and clears nothing.
                  if (from == null || from.compareTo(fromDate) < 0)
                      from = fromDate;

                  Calendar to = p.getDateToCalendar();
                  if (to == null || to.compareTo(toDate) > 0)
                      to = toDate;

                  int dim = TimeUtils.daysDelta(fromDate, from);
                  result = TimeUtils.daysDelta(from, to) + 1;

                  if (result > 0)
                      daysSuspended.set(day1 + dim, day1 + dim + result);
              }
          }

          // Clearing bits, rather than subtracting counts, means overlapping suspensions are not
          // removed twice.
          days.andNot(daysSuspended);
          int daysCount = days.cardinality();

          // The denominator is the whole period, not the entry's share of it, so partial coverage
          // lowers the fraction.
          return (float) daysCount / (TimeUtils.daysDelta(periodFrom, periodTo) + 1);
      }

      public boolean isActualOnDate(Date date) {
          // Both bounds are inclusive and a null bound is open. An entry with no tree, or a null
          // date, is never active.
          return
              tree!=null
            && date!=null
            && (dateFrom==null || TimeUtils.dateBeforeOrEq(dateFrom,date))
            && (dateTo==null || TimeUtils.dateBeforeOrEq(date,dateTo));

      }

      @Deprecated
      public boolean isActualOnDate(Calendar date) {
          return isActualOnDate(date.getTime());
      }

      public seltevo.billing.server.tariff.TariffModuleTree getTree() {
        return tree;
      }

  }
}
