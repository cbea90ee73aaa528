/*
 * Exposes phone numbering as a web service: categories group number ranges (resources), and
 * subscriptions bind single numbers of a range to subscribers over a date span. Methods work
 * through three DAOs that init builds from the container's connection and module id, so init must
 * have run before any call. Deletes and edits are refused while dependent ranges or subscribers
 * exist, and new or changed ranges are checked for overlap within their category. The free-number
 * search combines the ranges active on a date with the numbers already subscribed then.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.function.ThrowingConsumer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.util.RangedLongSet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.service.PhoneResourceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.PhoneCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.PhoneResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.PhoneResourceSubscriptionDao;

@WebService(
        endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.service.PhoneResourceService"
)
public class PhoneResourceServiceImpl extends AbstractService implements PhoneResourceService {

    private PhoneResourceDao phoneResourceDao = null;
    private PhoneResourceSubscriptionDao phoneResourceSubscriptionDao = null;
    private PhoneCategoryDao phoneCategoryDao = null;

    /**
     * Runs once after injection; each DAO gets its own getConnection() result plus the module id
     * from the base class, and until then every DAO field is null.
     */
    @PostConstruct
    void init()
    {
        phoneResourceDao = new PhoneResourceDao(getConnection(), moduleId);
        phoneResourceSubscriptionDao = new PhoneResourceSubscriptionDao(getConnection(), moduleId);
        phoneCategoryDao = new PhoneCategoryDao(getConnection(), moduleId);
    }

    public List<PhoneCategory> phoneCategoryList() throws Exception {
        return phoneCategoryDao.listPhoneCategory();
    }

    public PhoneCategory phoneCategoryRoot() throws Exception {
        return phoneCategoryDao.root();
    }

    public int phoneCategoryUpdate(PhoneCategory category) throws Exception {
        phoneCategoryDao.update(category);
        return category.getId();
    }

    /**
     * A category with any range left is refused with a message error; the category itself is
     * deleted only when its range list is empty.
     */
    public void phoneCategoryDelete(int id) throws Exception {
        if(phoneResourceDao.list(id).size() > 0)
        {
            throw new BGMessageException(" Вы не можете удалить эту категорию, так как в ней есть диапазоны");
        }
        phoneCategoryDao.delete(id);
    }

    /**
     * A categoryId of zero or below means no filter, so every range is returned.
     */
    public List<PhoneResource> phoneResourceList(int categoryId) throws Exception {
        return (categoryId > 0) ? phoneResourceDao.list(categoryId) : phoneResourceDao.list();
    }

    @Override
    public void phoneResourceDelete(int id) throws Exception {
        // Null dates ask for this range's subscriptions regardless of period, and any one found
        // blocks the delete.
        List<PhoneResourceSubscription> list = phoneResourceSubscriptionDao.list(id, null, null);
        if(list.size() > 0)
            throw new BGMessageException("Нельзя удалить этот ресурс, так на него есть подсписчики ");
        phoneResourceDao.delete(id);
    }

    public PhoneResource phoneResourceGet(int id) throws Exception {
        return phoneResourceDao.get(id);
    }

    public int phoneResourceUpdate(PhoneResource resource) throws Exception {
        List<PhoneResource> list = phoneResourceDao.list(resource.getCategoryId());
        // Two ranges clash when their number intervals overlap inclusively and their date spans
        // overlap, a null date counting as open on that side; the range's own id is skipped so
        // saving it again passes. Example: existing 100–199 and new 150–250 without dates clash,
        // while 200–250 would not.
        for (PhoneResource r : list) {
            if (r.getId() != resource.getId() && r.getPhoneFrom() <= resource.getPhoneTo() && r.getPhoneTo() >= resource.getPhoneFrom()
                    && (r.getDateFrom() == null || resource.getDateTo() == null || r.getDateFrom().compareTo(resource.getDateTo()) <= 0)
                    && (r.getDateTo() == null || resource.getDateFrom() == null || r.getDateTo().compareTo(resource.getDateFrom()) >= 0))
                throw new BGMessageException("Этот диапазон пересекается с другоим диапазоном в данной категории!");
        }
        // Only an existing range (id above zero) is compared with its stored copy; a new range
        // skips the subscriber check.
        if (resource.getId() > 0) {
            PhoneResource oldRes = phoneResourceDao.get(resource.getId());
            // A change means a date switched between null and set, a set date moved, or a number
            // bound moved. When only one side is null the XOR is already true, so the following
            // compareTo never receives a null.
            if (oldRes.getDateFrom() == null ^ resource.getDateFrom() == null
                    || (oldRes.getDateFrom() != null && oldRes.getDateFrom().compareTo(resource.getDateFrom()) != 0)
                    || oldRes.getDateTo() == null ^ resource.getDateTo() == null
                    || (oldRes.getDateTo() != null && oldRes.getDateTo().compareTo(resource.getDateTo()) != 0)
                    || oldRes.getPhoneFrom() != resource.getPhoneFrom()
                    || oldRes.getPhoneTo() != resource.getPhoneTo()) {
                // Only edits to dates or bounds are blocked by subscribers; other fields are saved
                // even when subscribers exist.
                List<PhoneResourceSubscription> subList = phoneResourceSubscriptionDao.list(resource.getId(), null, null);
                if (subList.size() > 0) {
                    throw new BGMessageException("Нельзя Изменить этот ресурс, так как на него есть подсписчики ");
                }
            }
        }
        phoneResourceDao.update(resource);
        return resource.getId();
    }

    public Result<PhoneResourceSubscription> phoneSubscriptionList(int phoneResourceId, Date dateFrom, Date dateTo, Page page) throws Exception {
        return phoneResourceSubscriptionDao.list(phoneResourceId, dateFrom, dateTo, page);
    }


    /**
     * Narrows the category's ranges valid on date to the given resource ids when any are passed,
     * then asks RangedLongSet for up to maxCount numbers from those ranges, leaving out every
     * number subscribed on that date.
     */
    public List<Long> phoneFreeList(Integer categoryId, Set<Integer> resourceIds, Date date, String numberFilter, int maxCount) throws Exception {
        List<PhoneResource> resourceList = phoneResourceDao.list(categoryId, date);
        if (resourceIds != null && !resourceIds.isEmpty()) {
            resourceList = phoneResourceDao.list(categoryId, date).stream().filter(a -> resourceIds.contains(a.getId())).toList();
        }

        List<long[]> list = resourceList.stream().map(a -> new long[]{a.getPhoneFrom(), a.getPhoneTo()}).collect(Collectors.toList());
        RangedLongSet longSet = new RangedLongSet(list);
        List<PhoneResourceSubscription> subResult = new ArrayList<>();
        resourceList.forEach((ThrowingConsumer<PhoneResource>) r -> subResult.addAll(phoneResourceSubscriptionDao.list(r.getId(), date, date)));
        Set<Long> excepts = subResult.stream().map(a -> a.getPhone()).collect(Collectors.toSet());
        long phoneFrom = Long.MIN_VALUE;
        long phoneTo = Long.MAX_VALUE;
        if (Utils.notBlankString(numberFilter)) {
            // An 11-digit number, optionally followed by + and a count, sets the window from the
            // number to number plus count: 79001234567+100 gives 79001234567 to 79001234667, while
            // a bare 79001234567 gives just that number because the count falls back to 0.
            if (numberFilter.matches("^\\d{11}(\\+\\d+)?$")) {
                phoneFrom = Utils.parseLong(numberFilter.replaceAll("^(\\d{11})\\+\\d+$", "$1"), phoneFrom);
                phoneTo = phoneFrom + Utils.parseLong(numberFilter.replaceAll("^\\d{11}\\+?(\\d+)?$", "$1"), 0L);
            } else if (numberFilter.matches("^\\d{1,10}$")) {
                return longSet.freeList(0, maxCount, numberFilter, excepts);
            }
        }
        // Filters matching neither pattern fall through to the full long range set above.
        return longSet.freeList(0, maxCount, phoneFrom, phoneTo, excepts);
    }

    /**
     * Returns true whenever no exception is thrown; the number must lie in some range active over
     * the period and be free in every such range.
     */
    public boolean phoneResourceSubscribe(long phone, int subscriberId, String subscriberTitle, Date dateFrom, Date dateTo) throws Exception {
        PhoneResourceSubscription subcripton = new PhoneResourceSubscription();
        // The subscriber's earlier subscriptions go first, so its own previous number does not
        // count as taken and a new call replaces rather than adds.
        phoneResourceSubscriptionDao.deleteBySubscriberId(subscriberId);
        List<PhoneResource> sources = phoneResourceDao.list(dateFrom, dateTo);
        int resourceId = -1;
        for (PhoneResource resource : sources) {
            if (resource.getPhoneFrom() <= phone && phone <= resource.getPhoneTo()) {
                List<PhoneResourceSubscription> list = phoneResourceSubscriptionDao.list(resource.getId(), dateFrom, dateTo, phone);
                if (list.size() > 0)
                    throw new BGMessageException("Этот номер уже занят ");
                // Keeps the first containing range while still checking each later one for a
                // clash.
                if (resourceId == -1)
                    resourceId = resource.getId();
            }
        }
        if (resourceId == -1)
            throw new BGMessageException("Не найден подходящий ресурс номера");

        subcripton.setSubscriberId(subscriberId);
        subcripton.setSubscriberTitle(subscriberTitle);
        subcripton.setPhone(phone);
        subcripton.setPhoneResourseId(resourceId);
        subcripton.setDateFrom(dateFrom);
        subcripton.setDateTo(dateTo);
        phoneResourceSubscriptionDao.update(subcripton);

        return true;
    }

    public void phoneResourceUnsubscribe(int subscriberId) throws Exception {
        phoneResourceSubscriptionDao.deleteBySubscriberId(subscriberId);
    }


    public void phoneResourceImport(int categoryId, String importData) throws Exception {
        phoneResourceDao.importData(categoryId, importData);
    }
}
