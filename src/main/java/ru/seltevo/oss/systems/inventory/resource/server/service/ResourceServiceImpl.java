/*
 * Keeps an inventory of VLAN ranges and IP address ranges, each grouped into categories, and of
 * subscriptions that bind a subscriber to one VLAN or one IP range for a date period. Write
 * methods first check the request against stored data, such as overlap inside a category, existing
 * subscribers, or reversed address or date bounds. They then hand persistence to one of the DAO
 * fields, which init fills after construction, so no method can run before init. IP subscriptions
 * are stored twice: a planned row with the requested period and a real row whose start is clamped
 * to today. IP resource and subscription changes publish events that are delivered only after the
 * transaction commits.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.util.RangedIntegerSet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceNet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceRange;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscriptionReal;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceModifiedEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceSubscriptionEvent;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionRealDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.VlanCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.VlanResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.VlanResourceSubscriptionDao;

/**
 * Published as a SOAP endpoint through the ResourceService interface. The only instance state is
 * the DAO fields below.
 */
@WebService( endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService" )
public class ResourceServiceImpl
    extends AbstractService
    implements ResourceService
{
    /**
     * Every DAO field stays null until init runs, so each method depends on the container having
     * called init first.
     */
    private VlanResourceDao vlanResourceDao = null;
    private VlanResourceSubscriptionDao vlanResourceSubscriptionDao = null;

    private IpCategoryDao ipCategoryDao = null;
    private IpResourceDao ipResourceDao = null;
    /**
     * These two fields have no initializer, but as object fields they default to null just like
     * the others.
     */
    private IpResourceSubscriptionDao ipResourceSubscriptionDao;
    private IpResourceSubscriptionRealDao ipResourceSubscriptionRealDao;

    private VlanCategoryDao vlanCategoryDao = null;

    /**
     * Called once after injection. Each DAO gets its own getConnection() result and the service's
     * moduleId. If getConnection() or moduleId were not ready yet, every later call would fail.
     */
    @PostConstruct
    protected void init()
    {
        vlanResourceDao = new VlanResourceDao( getConnection(), moduleId );
        vlanResourceSubscriptionDao = new VlanResourceSubscriptionDao( getConnection(), moduleId );

        ipResourceDao = new IpResourceDao( getConnection(), moduleId );
        ipResourceSubscriptionDao = new IpResourceSubscriptionDao( getConnection(), moduleId );

        ipResourceSubscriptionRealDao = new IpResourceSubscriptionRealDao( getConnection(), moduleId );

        ipCategoryDao = new IpCategoryDao( getConnection(), moduleId );

        vlanCategoryDao = new VlanCategoryDao( getConnection(), moduleId );
    }

    @Override
    public List<VlanResource> vlanResourceList( int categoryId )
        throws Exception
    {
        // A categoryId of zero or below lists ranges from all categories instead of filtering by
        // one.
        if( categoryId > 0 )
            return vlanResourceDao.list( categoryId );
        else
            return vlanResourceDao.list();
    }

    @Override
    public VlanResource vlanResourceGet( int id )
        throws Exception
    {
        return vlanResourceDao.get( id );

    }

    @Override
    public void vlanResourceDelete( int id )
        throws BGException
    {
        // проверяю наличие подписчиков на удаляемый диапазон VLAN.
        List<VlanResourceSubscription> list = vlanResourceSubscriptionDao.list( id, null, null );
        // Both dates are passed as null, so the subscriber query gets no period bounds. Any
        // subscription it returns blocks deletion before the DAO delete is reached.
        if( list.size() > 0 )
        {
            throw new BGMessageException( "Нельзя удалить этот ресурс, так на него есть подписчики " );
        }
        try
        {
            vlanResourceDao.delete( id );
        }
        catch( Exception ex )
        {
            // The DAO failure is rewrapped as a plain BGException, which carries no user message,
            // unlike the subscriber check above.
            throw new BGException( ex );
        }

    }

    @Override
    public int vlanResourceUpdate( VlanResource resource ) throws Exception
    {
        // проверка на пересечение диапазонов в одной категории
        List<VlanResource> list = vlanResourceDao.list( resource.getCategoryId() );
        // The stored copy of the range being edited is skipped, so saving an existing range never
        // reports an overlap with itself.
        for( VlanResource r : list )
        {
            if( r.getId() == resource.getId() )
            {
                continue;
            }
            // Closed-interval test, where touching bounds count as overlap. With 100..110 stored
            // and 110..120 saved, 100 <= 120 and 110 >= 110, so the date check that follows runs.
            // In that check a null date on either side means an open end, and an open end always
            // meets the other period.
            if( r.getVlanFrom() <= resource.getVlanTo() && r.getVlanTo() >= resource.getVlanFrom() )
            {
                // диапазоны VLAN пересеклись, надо проверить диапазоны дат
                if( ( r.getDateFrom() == null || resource.getDateTo() == null || r.getDateFrom().compareTo( resource.getDateTo() ) <= 0 ) && ( r.getDateTo() == null || resource.getDateFrom() == null || r.getDateTo().compareTo( resource.getDateFrom() ) >= 0 ) )
                {
                    throw new BGMessageException( "Этот диапазон пересекается с другим диапазоном в данной категории!" );
                }
            }
        }
        // проверка, что при редактировании допустимо изменять ресурс
        if( resource.getId() > 0 )
        {
            // Only ranges that already exist (id > 0) are compared with their stored version. A
            // new range skips this step.
            VlanResource oldRes = vlanResourceDao.get( resource.getId() );
            // XOR catches the case where exactly one date is null, and compareTo handles two
            // non-null dates. Only changes to the dates or to the VLAN bounds trigger the
            // subscriber check, so other fields can change even while the range has subscribers.
            if( ( oldRes.getDateFrom() == null ) ^ ( resource.getDateFrom() == null ) || ( oldRes.getDateFrom() != null && oldRes.getDateFrom().compareTo( resource.getDateFrom() ) != 0 ) || ( oldRes.getDateTo() == null ) ^ ( resource.getDateTo() == null ) || ( oldRes.getDateTo() != null && oldRes.getDateTo().compareTo( resource.getDateTo() ) != 0 ) || oldRes.getVlanFrom() != resource.getVlanFrom() || oldRes.getVlanTo() != resource.getVlanTo() )
            {
                List<VlanResourceSubscription> subList = vlanResourceSubscriptionDao.list( resource.getId(), null, null );
                if( subList.size() > 0 )
                {
                    throw new BGMessageException( "Нельзя Изменить этот ресурс, так как на него есть подписчики " );
                }
            }
        }

        // The returned id is read from the bean after update. For a new range it is whatever value
        // update left in the bean.
        vlanResourceDao.update( resource );
        return resource.getId();
    }

    @Override
    public Integer freeVlan( Set<Integer> vlanResourceCategoryIds, Date dateFrom, Date dateTo )
        throws Exception
    {
        // если больше 0 - обратное заполнение, иначе - прямое.
        boolean reverse = getModuleSetup().getInt( "vlan.resource.reverse", 0 ) > 0;
        Integer vlan = null;

        // Ranges are tried in the order the DAO returns them, and the first range that yields a
        // free VLAN wins.
        for( VlanResource resource : vlanResourceDao.list( vlanResourceCategoryIds, dateFrom, dateTo ) )
        {
            Set<Integer> subscribed = vlanResourceSubscriptionDao.subscribedVlans( resource.getId(), dateFrom, dateTo );

            // The set is built from the two inclusive bounds of the range. Subscriptions in the
            // requested period are passed as values to skip.
            RangedIntegerSet intSet = new RangedIntegerSet( new int[] { resource.getVlanFrom(), resource.getVlanTo() } );

            // A forward search starts at index 0 and a reverse search at the last index, size() -
            // 1. A null result means this range has nothing free for the period, and the loop
            // moves on to the next range.
            vlan = reverse ? intSet.nextReverse( intSet.size() - 1, subscribed ) : intSet.next( 0, subscribed );

            if( vlan != null )
                break;
        }

        // Reached when no range matched the categories and period, or when every matching range
        // was fully taken.
        if( vlan == null )
            throw new BGMessageException( "Нет свободных VLAN в ресурсе на указанный период." );

        return vlan;
    }

    /**
     * deviceId is not used. The single category is wrapped in a one-element set and passed to
     * freeVlan.
     */
    @Deprecated
    public Integer nextFreeVlan( int vlanResourceCategoryId, int deviceId, Date dateFrom, Date dateTo )
        throws Exception
    {
        return freeVlan(Collections.singleton(Integer.valueOf(vlanResourceCategoryId)), dateFrom, dateTo);
    }

    @Override
    public boolean vlanResourceSubscribe( int vlan, short subscriberType, int subscriberId, String subscriberTitle, Date dateFrom, Date dateTo, Set<Integer> vlanResourceCategoryIds, boolean isVlanPersonal )
        throws Exception
    {
        VlanResourceSubscription subcripton = new VlanResourceSubscription();
        // Every existing VLAN subscription of this subscriber type and id is removed before any
        // check. The new subscription therefore replaces the old ones instead of adding to them.
        vlanResourceUnsubscribe( subscriberType, subscriberId );
        List<VlanResource> sources = vlanResourceDao.list( vlanResourceCategoryIds, dateFrom, dateTo );

        int resourceId = -1;
        for( VlanResource resource : sources )
        {
            // The requested VLAN must lie inside the range, with both bounds inclusive.
            if( resource.getVlanFrom() <= vlan && vlan <= resource.getVlanTo() )
            {
                //Если текущий VLAN уже есть в списке подписок и нельзя создавать два раза, то ошибка
                if( isVlanPersonal )
                {
                    // For a personal VLAN, the same VLAN held by any subscriber of this range in
                    // the period is a conflict. This holds even when the subscriber is a different
                    // type.
                    List<VlanResourceSubscription> list = vlanResourceSubscriptionDao.list( resource.getId(), dateFrom, dateTo );
                    for( VlanResourceSubscription sub : list )
                    {
                        if( sub.getVlan() == vlan )
                        {
                            throw new BGMessageException( "Этот VLAN уже занят." );
                        }
                    }
                }

                // The first matching range in list order is the one recorded. Later matching
                // ranges are still checked for personal conflicts but are not chosen.
                if( resourceId == -1 )
                {
                    resourceId = resource.getId();
                }
            }
        }

        // Raised as a plain BGException, unlike the message exceptions that the other checks in
        // this method raise.
        if( resourceId == -1 )
        {
            throw new BGException( "Не найден подходящий ресурс VLAN." );
        }

        subcripton.setSubscriberType( subscriberType );
        subcripton.setSubscriberId( subscriberId );
        subcripton.setSubscriberTitle( subscriberTitle );
        subcripton.setVlan( vlan );
        // The setter name is spelled as the bean declares it.
        subcripton.setVlanResourseId( resourceId );
        subcripton.setDateFrom( dateFrom );
        subcripton.setDateTo( dateTo );

        try
        {
            vlanResourceSubscriptionDao.update( subcripton );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        // Returns true on every successful path. Failures arrive only as exceptions.
        return true;
    }

    @Deprecated
    public void vlanResourceUnsubscribe( int subscriberId )
        throws BGException
    {
        // Subscriber type 1 is fixed here, so this overload clears only subscriptions of that
        // type.
        vlanResourceUnsubscribe( ( short ) 1, subscriberId );
    }

    @Override
    public void vlanResourceUnsubscribe( short subscriberType, int subscriberId )
        throws BGException
    {
        try
        {
            vlanResourceSubscriptionDao.deleteBySubscriberId( subscriberType, subscriberId );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    public List<VlanResourceSubscription> vlanSubscriptionList1( int vlanResourceId, Date dateFrom, Date dateTo )
        throws BGException
    {
        // Unpaged variant. The paged variant below returns a Result for the given Page.
        return vlanResourceSubscriptionDao.list( vlanResourceId, dateFrom, dateTo );
    }

    @Override
    public Result<VlanResourceSubscription> vlanSubscriptionList( int vlanResourceId, Date dateFrom, Date dateTo, Page page ) throws BGException
    {
        return vlanResourceSubscriptionDao.list( vlanResourceId, dateFrom, dateTo, page );
    }

    //
    // работа с ip-адресами
    //

    @Override
    public IpCategory ipCategoryRoot() throws Exception
    {
        return ipCategoryDao.root();
    }

    @Override
    public List<IpCategory> ipCategoryList() throws Exception
    {
        return ipCategoryDao.list();
    }

    @Override
    public int ipCategoryUpdate( IpCategory category )
        throws BGException
    {
        try
        {
            ipCategoryDao.update( category );
            return category.getId();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    public void ipCategoryDelete( int id )
        throws Exception
    {
        // A category that still holds any IP resource cannot be deleted. Resources must be removed
        // first.
        if( ipResourceDao.list( id ).size() > 0 )
            throw new BGMessageException( "В удаляемой категории есть ресурсы, удалите вначале их" );

        ipCategoryDao.delete( id );
    }

    @Override
    public List<IpResource> ipResourceList( Collection<Integer> categoryIds )
        throws Exception
    {
        // A null or empty collection lists every resource. Resources are appended per category in
        // iteration order, so a category id that repeats in the collection adds its resources
        // twice.
        if( categoryIds != null && categoryIds.size() > 0 )
        {
            List<IpResource> result = new ArrayList<>();
            for( Integer categoryId : categoryIds )
                result.addAll( ipResourceDao.list( categoryId.intValue() ) );

            return result;
        }
        else
            return ipResourceDao.list();
    }

    @Override
    public void ipResourceDelete( int id, boolean skipSubscriptionCheck )
        throws Exception
    {
        if( !skipSubscriptionCheck )
        {
            // Asks for a one-row page, which is enough to tell whether any subscription exists
            // without loading them all.
            List<IpResourceSubscription> subList = ipResourceSubscriptionDao.list( id, null, null, new Page( 1, 1 ) ).getList();
            if( subList.size() > 0 )
            {
                throw new BGMessageException( "Нельзя удалить этот ресурс, так как на него есть подписчики!" );
            }
        }

        try
        {
            // getAndDelete returns the removed record, so the event can still carry its category
            // after the row is gone.
            IpResource oldIpResource = ipResourceDao.getAndDelete( id );

            // The event is queued until commit. If the transaction rolls back, listeners never
            // hear of a deletion that did not happen.
            context.publishAfterCommit( new IpResourceModifiedEvent( moduleId, userId, oldIpResource.getCategoryId(), oldIpResource.getId() ) );

        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    public int ipResourceUpdate( IpResource resource, boolean skipSubscriptionCheck )
        throws Exception
    {
        // проверка на пересечение диапазонов IP в одной категории
        Set<Integer> categoryIds = new HashSet<>();
        // Only the resource's own category takes part in the overlap search.
        categoryIds.add( resource.getCategoryId() );

        // A single-address resource, with From equal to To, is allowed. Only From greater than To
        // is rejected.
        if( IpAddress.compare( resource.getAddressFrom(), resource.getAddressTo() ) > 0 )
            throw new BGMessageException( "Неправильный диапазон IP-адресов" );

        if( TimeUtils.dateBefore( resource.getDateTo(), resource.getDateFrom() ) )
            throw new BGMessageException( "Неправильный диапазон дат" );

        // The period of the saved resource goes into the DAO query, so the loop below tests
        // addresses only.
        List<IpResource> list = ipResourceDao.list( categoryIds, null, resource.getDateFrom(), resource.getDateTo(), null );

        for( IpResource res : list )
        {
            if( res.getId() == resource.getId() )
            {
                continue;
            }

            // Closed-interval address test: a resource that ends on the address where the saved
            // one starts counts as overlapping. Unlike skipSubscriptionCheck, this check can never
            // be bypassed.
            if( IpAddress.compare( res.getAddressFrom(), resource.getAddressTo() ) <= 0 && IpAddress.compare( res.getAddressTo(), resource.getAddressFrom() ) >= 0 )
            {
                throw new BGMessageException( "Сохраняемый ресурс пересекается с другими ресурсами в текущий категории." );
            }
        }

        // проверка, что при редактировании допустимо изменять ресурс
        if( resource.getId() > 0 && !skipSubscriptionCheck )
        {
            IpResource oldRes = ipResourceDao.get( resource.getId() );
            // Same change detection as for VLAN ranges: XOR for null versus non-null dates,
            // compareTo for set dates, and IpAddress.compare for the byte address bounds.
            if( ( oldRes.getDateFrom() == null ) ^ ( resource.getDateFrom() == null ) || ( oldRes.getDateFrom() != null && oldRes.getDateFrom().compareTo( resource.getDateFrom() ) != 0 ) || ( oldRes.getDateTo() == null ) ^ ( resource.getDateTo() == null ) || ( oldRes.getDateTo() != null && oldRes.getDateTo().compareTo( resource.getDateTo() ) != 0 ) || IpAddress.compare( oldRes.getAddressFrom(), resource.getAddressFrom() ) != 0 || IpAddress.compare( oldRes.getAddressTo(), resource.getAddressTo() ) != 0 )
            {
                List<IpResourceSubscription> subList = ipResourceSubscriptionDao.list( resource.getId(), null, null );
                if( subList.size() > 0 )
                {
                    throw new BGMessageException( "Нельзя изменить этот ресурс, так как на него есть подписчики." );
                }
            }
        }

        if( Utils.notBlankString( resource.getDns() ) )
        {
            // Entries are split on commas with any whitespace around them. The outer trim stops
            // leading or trailing spaces from ending up in the first or last entry.
            String[] addresses = resource.getDns().trim().split( "\\s*,\\s*" );
            for( String address : addresses )
            {
                try
                {
                    // A literal IP address is parsed without a lookup. A host name is accepted
                    // only if it resolves, so a name that cannot be resolved is rejected here.
                    InetAddress.getByName( address );
                }
                catch( UnknownHostException e )
                {
                    throw new BGMessageException( "Неправильный формат IP-адреса DNS: " + address );
                }
            }
        }

        // A null or blank DNS value is stored as an empty string.
        if( Utils.isBlankString( resource.getDns() ) )
            resource.setDns( "" );

        try
        {
            ipResourceDao.update( resource );
            // The event is published only after update succeeded. For a new resource the id comes
            // from the bean after update.
            context.publishAfterCommit( new IpResourceModifiedEvent( moduleId, userId, resource.getCategoryId(), resource.getId() ) );
            return resource.getId();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    public List<IpResourceNet> freeIpResourceNetList( Collection<Integer> ipResourceCategoryIds, Collection<Integer> ipResourceIds, Date dateFrom, Date dateTo, int mask, int max, String filter )
        throws Exception
    {
        List<IpResourceNet> result = new ArrayList<>();

        // Resources come from the DAO filtered by categories, explicit ids and the period. Free
        // subnets are collected resource by resource in that order.
        for( IpResource resource : ipResourceDao.list( ipResourceCategoryIds, ipResourceIds, dateFrom, dateTo, false ) )
        {
            // Each resource gets the remaining quota, max - result.size(), and appends into result
            // in place. With max 10, a first resource that yields 4 leaves 6 for the second one.
            List<IpResourceSubscription> subscriptionList = ipResourceSubscriptionDao.list( resource.getId(), dateFrom, dateTo );

            // добавляем в result свободные подсети для данного ресурса
            IpResourceNet.newIpResourceNetList( resource, subscriptionList, filter, mask, max - result.size(), result );
            // The loop stops as soon as the quota is filled. With max 0 or less, only the first
            // resource is consulted before the loop stops.
            if( result.size() >= max )
                break;
        }

        return result;
    }

    @Override
    public List<IpResourceRange> freeIpResourceRangeList( Collection<Integer> ipResourceCategoryIds, Collection<Integer> ipResourceIds, Date dateFrom, Date dateTo, int range, int max, String filter )
        throws Exception
    {
        List<IpResourceRange> result = new ArrayList<>();

        for( IpResource resource : ipResourceDao.list( ipResourceCategoryIds, ipResourceIds, dateFrom, dateTo, false ) )
        {
            List<IpResourceSubscription> subscriptionList = ipResourceSubscriptionDao.list( resource.getId(), dateFrom, dateTo );
            // Reserved ends are modeled as one-address subscriptions covering the first and last
            // address of the range. They are placed first and last in the list, which keeps those
            // addresses out of the free ranges. The subnet search above has no such step.
            if( resource.isReserveStart() )
                subscriptionList.add( 0, IpResourceSubscription.builder().setIpResourseId( resource.getId() ).setAddressFrom( resource.getAddressFrom() ).setAddressTo( resource.getAddressFrom() ).build() );
            if( resource.isReserveEnd() )
                subscriptionList.add( IpResourceSubscription.builder().setIpResourseId( resource.getId() ).setAddressFrom( resource.getAddressTo() ).setAddressTo( resource.getAddressTo() ).build() );

            // добавляем в result свободные диапазоны для данного ресурса
            IpResourceRange.newIpRangeList( resource, subscriptionList, filter, range, max - result.size(), result );
            if( result.size() >= max )
                break;
        }

        return result;
    }

    private void ipResourceUnsubscribeReal( int subscriberId, byte[] addressFrom, byte[] addressTo )
        throws Exception
    {
        // today is truncated to midnight, and yesterday is exactly one calendar day before it.
        // Both feed the decision below.
        Calendar calendar = new GregorianCalendar();
        TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
        Date today = calendar.getTime();

        calendar.add( Calendar.DAY_OF_MONTH, -1 );
        Date yesterday = calendar.getTime();

        // Looks up the real subscription of this subscriber for these addresses as of today. If
        // none is found, a warning is logged and the method returns without error.
        IpResourceSubscriptionReal oldSubscription = ipResourceSubscriptionRealDao.findFromDate( subscriberId, addressFrom, addressTo, today );
        if( oldSubscription == null )
        {
            getLogger().warn( "Subcribe was not found for unsuscribing" );
            return;
        }

        // A subscription that starts after today has not begun yet, so it is removed outright
        // instead of being shortened.
        if( oldSubscription.getDateFrom() != null && TimeUtils.dateBefore( today, oldSubscription.getDateFrom() ) )
        {
            try
            {
                ipResourceSubscriptionRealDao.delete( oldSubscription.getId() );
            }
            catch( Exception ex )
            {
                throw new BGException( ex );
            }
        }
        else
        {
            // A subscription that is open-ended, or still running today or later, is closed on
            // yesterday. One that already ended before today keeps its end date.
            if( oldSubscription.getDateTo() == null || TimeUtils.dateBeforeOrEq( today, oldSubscription.getDateTo() ) )
                oldSubscription.setDateTo( yesterday );

            try
            {
                // A subscription that started today would now end on yesterday, which is before
                // its start, so it is deleted. Otherwise the shortened row is saved.
                if( TimeUtils.dateBefore( oldSubscription.getDateTo(), oldSubscription.getDateFrom() ) )
                {
                    ipResourceSubscriptionRealDao.delete( oldSubscription.getId() );
                }
                else
                {
                    ipResourceSubscriptionRealDao.update( oldSubscription );
                }
            }
            catch( Exception ex )
            {
                throw new BGException( ex );
            }
        }
    }

    @Override
    public void ipResourceUnsubscribe( int subscriberId, int ipResourceSubscriptionId, byte[] addressFrom, byte[] addressTo )
        throws Exception
    {
        // A positive ipResourceSubscriptionId selects that exact planned row. Zero or below falls
        // back to whichever subscription the DAO finds for the subscriber.
        IpResourceSubscription oldSubscription = ( ipResourceSubscriptionId > 0 ) ? ipResourceSubscriptionDao.get( ipResourceSubscriptionId ) : ipResourceSubscriptionDao.findSubscribed( subscriberId );

        if( oldSubscription == null )
        {
            getLogger().warn( "Subcribe was not found for unsuscribing" );
            return;
        }

        try
        {
            // The planned row is deleted first. The real row is then closed using the caller's
            // addresses, not those of the deleted row.
            ipResourceSubscriptionDao.delete( oldSubscription.getId() );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        // The real row is looked up by the addresses passed in. If they differ from the planned
        // row, that lookup may find nothing and only log a warning.
        ipResourceUnsubscribeReal( subscriberId, addressFrom, addressTo );

        // 2 - удаление подписки
        context.publishAfterCommit( new IpResourceSubscriptionEvent( (short)2, moduleId, -1, subscriberId, null, oldSubscription.getIpResourseId(), oldSubscription.getId(), oldSubscription.getAddressFrom(), oldSubscription.getAddressTo(), null, oldSubscription.getDateTo(), false ) );
    }

    /**
     * Returns null and stores nothing when the period ended before today. Otherwise the start is
     * clamped so it is never earlier than today.
     */
    private IpResourceSubscriptionReal ipResourceSubscribeReal( int subscriberId, String subscriberTitle, byte[] addressFrom, byte[] addressTo, Date dateFrom, Date dateTo )
        throws BGException
    {
        Calendar calendar = new GregorianCalendar();
        TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
        Date today = calendar.getTime();

        if( TimeUtils.dateBefore( dateTo, today ) )
            return null;

        // A null addressTo makes this a single-address subscription. A start after today is kept,
        // and any earlier start becomes today.
        IpResourceSubscriptionReal subscription = IpResourceSubscriptionReal.builder().setSubscriberId( subscriberId ).setSubscriberTitle( subscriberTitle ).setDateTo( dateTo ).setAddressFrom( addressFrom ).setAddressTo( ( addressTo != null ) ? addressTo : addressFrom ).setDateFrom( TimeUtils.dateBefore( today, dateFrom ) ? dateFrom : today ).build();

        try
        {
            ipResourceSubscriptionRealDao.update( subscription );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        return subscription;
    }

    @Override
    public IpResourceSubscription ipResourceSubscribe( int subscriberId, String subscriberTitle, Collection<Integer> ipResourceCategoryIds, int ipResourceId, byte[] addressFrom, byte[] addressTo, Date dateFrom, Date dateTo )
        throws BGException
    {
        // A null addressTo turns the request into a single-address subscription.
        if( addressTo == null )
            addressTo = addressFrom;

        Calendar utilCalendar = new GregorianCalendar();

        // The start is moved to midnight of its day, so a time of day passed in is ignored.
        if( dateFrom != null )
        {
            utilCalendar.setTime( dateFrom );
            TimeUtils.clear_HOUR_MIN_MIL_SEC( utilCalendar );
            dateFrom = utilCalendar.getTime();
        }

        // The end is moved to the last millisecond of its day: midnight, plus one day, minus 1 ms
        // gives 23:59:59.999 of the same date. The calendar is reused safely because setTime
        // replaces its previous value.
        if( dateTo != null )
        {
            utilCalendar.setTime( dateTo );
            TimeUtils.clear_HOUR_MIN_MIL_SEC( utilCalendar );
            utilCalendar.add( Calendar.DAY_OF_MONTH, 1 );
            utilCalendar.add( Calendar.MILLISECOND, -1 );
            dateTo = utilCalendar.getTime();
        }

        IpResourceSubscription subscription = IpResourceSubscription.builder().setSubscriberId( subscriberId ).setSubscriberTitle( subscriberTitle ).setDateFrom( dateFrom ).setDateTo( dateTo ).setAddressFrom( addressFrom ).setAddressTo( addressTo ).build();
        Object[] resourceRef;
        try
        {
            // Any failure in the free-resource search is turned into a user message that carries
            // the original exception text.
            resourceRef = ipResourceSubscriptionDao.findFree( ipResourceCategoryIds, ipResourceId, addressFrom, addressTo, dateFrom, dateTo, subscriberId );
        }
        catch( Exception e )
        {
            throw new BGMessageException( e.getMessage() );
        }

        // A null result means no resource in the given categories or id can hold these addresses
        // for the period.
        if( resourceRef == null )
            throw new BGMessageException( "Подходящий ip ресурс не найден" );

        IpResource resource = ( IpResource ) resourceRef[ 0 ];

        // The id of the resource actually found is stored, which may differ from the ipResourceId
        // the caller passed in.
        subscription.setIpResourseId( resource.getId() );

        try
        {
            // The planned row is written first, then the real row, and the event is queued last.
            // Because the end date now sits at the end of its day, an end of today is not treated
            // as past.
            ipResourceSubscriptionDao.update( subscription );
            ipResourceSubscribeReal( subscriberId, subscriberTitle, addressFrom, addressTo, dateFrom, dateTo );
            // 1 - создание подписки
            context.publishAfterCommit( new IpResourceSubscriptionEvent( (short)1, moduleId, -1, subscriberId, subscription.getSubscriberTitle(), subscription.getIpResourseId(), subscription.getId(), subscription.getAddressFrom(), subscription.getAddressTo(), subscription.getDateFrom(), subscription.getDateTo(), false ) );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        return subscription;
    }

    /**
     * Two nulls count as equal and a single null as unequal. Only two non-null dates reach
     * TimeUtils.dateEqual.
     */
    protected boolean dateEqual( Date date1, Date date2 )
    {
        return ( date1 == null && date2 == null ) || ( date1 != null && date2 != null && TimeUtils.dateEqual( date1, date2 ) );
    }


    //
    // работа с категориями VLAN
    //

    @Override
    public VlanCategory vlanCategoryRoot()
        throws Exception
    {
        return vlanCategoryDao.root();
    }

    @Override
    public int vlanCategoryUpdate( VlanCategory category )
        throws BGException
    {
        try
        {
            // The category id is read after update, so for a new category it is whatever value
            // update left in the bean.
            vlanCategoryDao.update( category );
            return category.getId();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    public void vlanCategoryDelete( int id )
        throws Exception
    {
        // A category that still holds any VLAN range cannot be deleted, and the DAO delete is
        // never reached.
        if( vlanResourceDao.list( id ).size() > 0 )
            throw new BGMessageException( " Вы не можете удалить эту категорию, так как в ней есть диапазоны" );

        try
        {
            vlanCategoryDao.delete( id );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    public Result<IpResourceSubscription> ipSubscriptionList( int ipResourceId, Date dateFrom, Date dateTo, Page page )
        throws Exception
    {
        // Paged listing of planned IP subscriptions for one resource and period, taken directly
        // from the DAO.
        return ipResourceSubscriptionDao.list( ipResourceId, dateFrom, dateTo, page );
    }

    protected List<VlanResource> getVlanResources( Set<Integer> vlanResourceCategoryIds )
        throws Exception
    {
        // Lists VLAN ranges for a set of categories without any period filter, unlike the listing
        // used by freeVlan.
        return vlanResourceDao.list( vlanResourceCategoryIds );
    }

    @Override
    public IpResource ipResourceGet( int id )
        throws Exception
    {
        return ( ipResourceDao.get( id ) );
    }
}
