/*
 * SOAP endpoint for device interfaces (ports) and the subscribers bound to them over date ranges,
 * backed by a port DAO and a subscription DAO created in init. Deletes and full updates publish a
 * DeviceInterfaceModifiedEvent after commit, carrying the old and new port state. Status 0 marks a
 * port as reserved: it cannot take new subscriptions, and a port cannot be switched to it while a
 * subscription covers the current moment. Subscribing first removes the subscriber's existing
 * subscriptions, then optionally requires the port to be unused for the requested period.
 * Free-port lookups treat a port as free when the subscription DAO returns nothing for it in the
 * given range.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.modules.inet.common.bean.InvDevice;
import ru.seltevo.bgbilling.modules.inet.common.service.InetDeviceService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DevicePortSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.event.DeviceInterfaceModifiedEvent;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceInterfaceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DevicePortDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DevicePortSubscriptionDao;

@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.service.DeviceInterfaceService")
public class DeviceInterfaceServiceImpl
    extends AbstractService
    implements DeviceInterfaceService
{
    private DevicePortDao devicePortDao;
    private DevicePortSubscriptionDao devicePortSubscriptionDao;

    @PostConstruct
    protected void init()
    {
        this.devicePortDao = new DevicePortDao(getConnection(), moduleId);
        this.devicePortSubscriptionDao = new DevicePortSubscriptionDao(getConnection(), moduleId);
    }

    @Deprecated
    @Override
    public List<DeviceInterface> devicePortList(int deviceId)
            throws BGException
        {
            // This deprecated overload always skips loading subscriptions.
            return devicePortList(deviceId, false);
        }

    @Override
    public List<DeviceInterface> devicePortList(int deviceId, boolean loadSubscription)
            throws BGException
        {
            return devicePortDao.list(deviceId, -1, true, true, loadSubscription);
        }

    @Override
    public DeviceInterface devicePort(int deviceId, int port)
        throws BGException
    {
        return devicePortDao.get(deviceId, port);
    }

    @Override
    public void devicePortDelete(int deviceId, int port)
            throws BGException
        {
            // Deletion is refused if the subscription DAO returns any subscription for the port
            // when called with null dates.
            List<DevicePortSubscription> subs = devicePortSubscriptionDao.list(deviceId, port, null, null);
            if(subs.size() > 0)
                throw new BGException("На этот интерфейс есть подписчики, удалите вначале их");
            // The old state is read before the delete so the event can carry it; the event gets
            // null as the new state.
            DeviceInterface oldIface = devicePortDao.get(deviceId, port);
            try {
                devicePortDao.delete(deviceId, port);
            } catch (Exception ex) {
                throw new BGException(ex);
            }
            // This sits outside the try, so a failed delete throws before any event is queued.
            context.publishAfterCommit(new DeviceInterfaceModifiedEvent(moduleId, userId, oldIface, null));
        }

    @Override
    public void devicePortUpdate(DeviceInterface port, boolean deviceTypeUpdate)
            throws Exception
        {
            // The existing port is read once and used both for the rename check and as the old
            // state in the event.
            DeviceInterface oldPort = devicePortDao.get(port.getDeviceId(), port.getPort());
            // Outside a device type update, renaming an existing interface is allowed only when
            // the inet service reports unique interfaces for the device's type; otherwise the user
            // is told the name cannot be changed.
            if (!deviceTypeUpdate) {
                InetDeviceService inetDeviceService = context.getService(InetDeviceService.class, moduleId);
                InvDevice invDevice = (InvDevice) (Object) inetDeviceService.deviceGet(port.getDeviceId());
                if (oldPort != null && !port.getTitle().equals(oldPort.getTitle()) &&
                    !inetDeviceService.isUniqueInterface(invDevice.getDeviceTypeId())) {
                    throw new BGMessageException("Нельзя изменить название интерфейса");
                }
            }
            // Only a change from a non-zero status to 0 is checked. A subscription whose range
            // contains the current moment blocks it, while one that lies wholly in the past or
            // future does not.
            if(oldPort != null && oldPort.getStatus() != 0 && port.getStatus() == 0) {
                List<DevicePortSubscription> subs = devicePortSubscriptionDao.list(port.getDeviceId(), port.getPort(), null, null);
                boolean notReserve = false;
                Date date = new Date();
                for(DevicePortSubscription devicePort: subs) {
                    if(TimeUtils.dateInRange(date, devicePort.getDateFrom(), devicePort.getDateTo()))
                        notReserve = true;
                }
                if(subs.size() > 0 && notReserve) {
                    throw new BGException("Вы не можете зарезервировать интерфейс, так как на него есть подписчики ");
                }
            }
            // Publishing is inside the try, so a failure in either the update or the publish
            // reaches the caller as BGException.
            try {
                devicePortDao.update(port);
                context.publishAfterCommit(new DeviceInterfaceModifiedEvent(moduleId, userId, oldPort, port));
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }


    @Override
    public void devicePortCommentUpdate(DeviceInterface deviceInterface)
        throws BGException
    {
        // Only the comment column is written, and no modification event is published for this
        // change.
        devicePortDao.updateDevicePortComment(deviceInterface.getDeviceId(), deviceInterface.getPort(), deviceInterface.getComment());
    }

    @Override
    public boolean devicePortSubscribe(int subscriberId, String subscriberTitle, int deviceId, int port, Date dateFrom, Date dateTo, boolean isInterfacePersonal)
            throws BGException
        {
            // The port must exist and must not have status 0 (reserved) before any subscription
            // change is made.
            DeviceInterface devicePort = devicePort(deviceId, port);
            if(devicePort == null)
                throw new BGMessageException("Этого интерфейса нет на этом устройтстве ");
            if(devicePort.getStatus() == 0)
                throw new BGMessageException("Этот интерфейс зарезервирован на устройтстве ");
            // The subscriber's old subscriptions are removed before the exclusivity check, so
            // their own earlier binding to this port does not count as a conflict. The removal has
            // already happened if a later check throws.
            devicePortUnsubscribe(subscriberId);
            //мы хотим использовать интерфейс на персональной основе, смотрим есть ли еще люди с такими интерфейсами
            if(isInterfacePersonal) {
                List<DevicePortSubscription> subList = devicePortSubscriptionDao.list(deviceId, port, dateFrom, dateTo);
                if(subList.size() > 0)
                    throw new BGMessageException("Этот интерфейс используется другими подписчиками");
            }
            DevicePortSubscription result = new DevicePortSubscription();
            result.setId(-1);
            result.setDeviceId(deviceId);
            result.setPortId(port);
            result.setDateFrom(dateFrom);
            result.setDateTo(dateTo);
            result.setSubscriberId(subscriberId);
            result.setSubscriberTitle(subscriberTitle);
            try {
                devicePortSubscriptionDao.update(result);
                // The method returns true on success; every failure is thrown rather than
                // signalled by a false result.
                return true;
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }

    @Override
    public void devicePortUnsubscribe(int subscriberId)
            throws BGException
        {
            try {
                devicePortSubscriptionDao.deleteBySubscriberId(subscriberId);
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }

    @Override 
    public Result<DevicePortSubscription> devicePortSubscriptionList(int deviceId, int port, Date dateFrom, Date dateTo, Page page)
            throws BGException
        {
            return devicePortSubscriptionDao.list(deviceId, port, dateFrom, dateTo, page);
        }

    /**
     * Первый попавшийся свободный порт
     */
    @Override
    public Integer nextFreeInterface(int deviceId, Date dateFrom, Date dateTo)
            throws BGException
        {
            List<DeviceInterface> portList = devicePortDao.list(deviceId, 1, false, false, null);
            devicePortList(deviceId, false);
            Integer port = null;
            // Ports are scanned in DAO order, and the first with no subscriptions in the range
            // wins. For example, if ports 1, 2 and 3 are listed and only port 1 is subscribed in
            // the range, 2 is returned. If no port is free, a message exception is thrown instead
            // of returning null.
            for(DeviceInterface iface: portList) {
                List<DevicePortSubscription> subList = devicePortSubscriptionDao.list(deviceId, iface.getPort(), dateFrom, dateTo);
                if(subList.size() == 0) {
                    port = iface.getPort();
                    break;
                }
            }
            if(port != null) {
                return port;
            } else {
                throw new BGMessageException("Нет свободных интерфейсов в ресурсе ");
            }
        }

    @Override
    public List<DeviceInterface> deviceInterfaceListFree(int deviceId, Date dateFrom, Date dateTo, String interfaceTitle)
            throws BGException
    {
        List<DeviceInterface> result = new ArrayList<>();
        // The title is passed to the DAO as a filter, and the subscription DAO is queried once per
        // listed port.
        List<DeviceInterface> portList = devicePortDao.list(deviceId, 1, true, false, interfaceTitle);
        for (DeviceInterface iface : portList) {
            List<DevicePortSubscription> subList = devicePortSubscriptionDao.list(deviceId, iface.getPort(), dateFrom, dateTo);
            if (subList.size() == 0) {
                result.add(iface);
            }
        }
        // Every free port is returned in DAO order; when none is free, the result is an empty
        // list, whereas nextFreeInterface throws in that case.
        return result;
    }
}
