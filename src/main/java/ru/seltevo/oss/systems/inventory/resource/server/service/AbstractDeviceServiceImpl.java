/*
 * Base for device inventory services, generic over a device class and its type class, that
 * forwards group, type and device operations to data-access objects. After construction, init
 * builds the group DAO from the inherited connection and module id, and asks the subclass for the
 * type directory and device DAO. Some operations wrap any failure in BGException, while others let
 * it pass. Deleting a type is refused while devices of that type exist. Two lookups resolve class
 * names: manager methods through a shared map, and configuration parameters by creating an
 * instance of the named class by reflection.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceManagerMethod;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceGroupDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceManagerMethodMap;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceTypeDao;

public abstract class AbstractDeviceServiceImpl<D extends Device<D, T>, T extends DeviceType>
    extends AbstractService
    implements DeviceService<D, T>
{
    /**
     * These fields stay null until init runs, so calling any service method before
     * post-construction would fail with a NullPointerException.
     */
    protected DeviceGroupDao deviceGroupDao = null;
    protected Directory<T> deviceTypeDirectory = null;
    protected DeviceDao<D, T> deviceDao = null;


    /**
     * Runs once after injection; the two abstract hooks are called here in this order, so a
     * subclass can depend on the inherited connection and moduleId but not on the device DAO being
     * set yet.
     */
    @PostConstruct
    protected void init()
        throws Exception
    {
        deviceGroupDao = new DeviceGroupDao(getConnection(), moduleId);
        deviceTypeDirectory = getDeviceTypeDirectory();
        deviceDao = getDeviceDao();
    }

    @Override
    public DeviceGroup deviceGroupGet(int id)
        throws BGException
    {
        return deviceGroupDao.get(id);
    }

    @Override
    public DeviceGroup deviceGroupRoot()
        throws BGException
    {
        return deviceGroupDao.root();
    }

    @Override
    public void deviceGroupDelete(int id)
        throws BGException
    {
        // Any DAO failure, checked or runtime, is rethrown as BGException with the original as
        // cause.
        try
        {
            deviceGroupDao.delete(id);
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    @Override
    public int deviceGroupUpdate(DeviceGroup b)
        throws BGException
    {
        try
        {
            deviceGroupDao.update(b);
            // The id is read back from the bean after update, so the caller gets whatever id the
            // bean holds once the DAO has finished with it.
            return b.getId();
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    public List<T> deviceTypeList()
            throws BGException
        {
            try {
                return deviceTypeDirectory.list();
            } catch (Exception e) {
                throw new BGException(e);
            }
        }

    public List<IdTitle> deviceTypeTitleList()
        throws BGException
    {
        try {
            // Stream.toList gives an unmodifiable list, so callers cannot add or remove entries.
            return deviceTypeDirectory.list().stream().map(IdTitle::toIdTitle).toList();
        } catch (Exception e) {
            throw new BGException(e);
        }
    }

    @Override
    public T deviceTypeGet(int id)
            throws Exception
    {
        return deviceTypeDirectory.get(id);
    }

    @Override
    public D deviceGet(int id)
            throws Exception
    {
        return deviceDao.get(id);
    }

    @Override
    public int deviceUpdate(D device)
            throws Exception
    {
        deviceDao.update(device);
        return device.getId();
    }

    @Override
    public void deviceTypeDelete(int id)
            throws Exception
    {
        // Any device of this type returned by the DAO blocks deletion with a user-facing message
        // saying dependent devices exist; an empty list lets the directory delete proceed.
        if (deviceDao.listByType(id, false).size() > 0)
            throw new BGMessageException("Удаление невозможно, существуют зависимые устройства");
        deviceTypeDirectory.delete(id);
    }

    @Override
    public int deviceTypeUpdate(T d)
            throws Exception
    {
        deviceTypeDirectory.update(d);
        return d.getId();
    }

    @Override
    public D deviceRoot(DeviceTreeFilter deviceTreeFilter)
            throws BGException
        {
            return deviceDao.root(deviceTreeFilter);
        }

    @Override
    public void deviceMove(int id, Set<Integer> children)
            throws BGException
        {
            deviceDao.move(id, children);
        }

    @Override
    public void deviceDelete(int id)
            throws Exception
        {
            deviceDao.delete(id);
        }

    @Override
    public List<D> deviceList(int deviceTypeId)
            throws BGException
        {
            return deviceDao.list(deviceTypeId, false);
        }

    /**
     * Subclass hooks that init calls once to fill the fields.
     */
    protected abstract Directory<T> getDeviceTypeDirectory()
            throws Exception;

    protected abstract DeviceDao<D, T> getDeviceDao()
        throws Exception;

    protected abstract DeviceTypeDao<T> getDeviceTypeDao()
        throws Exception;

    @Override
    public List<DeviceManagerMethod> deviceManagerMethodList(int deviceTypeId)
            throws Exception
        {
            // A missing type or a blank manager class name gives an empty list instead of an
            // error; otherwise the method list comes from the shared map, keyed by the class name.
            T t = deviceTypeGet(deviceTypeId);
            if (t == null)
                return Collections.emptyList();
            String className = t.getDeviceManagerClass();
            if (Utils.isBlankString(className))
                return Collections.emptyList();
            return DeviceManagerMethodMap.getInstance().getMethodList(className);
        }

    @Override
    public List<ConfigParameter> configParameterList(String className)
            throws BGException, BGMessageException
        {
            // An empty name or the literal "---" skips reflection and returns an empty list.
            if (Utils.isEmptyString(className) || "---".equals(className)) {
                return Collections.emptyList();
            }
            List<ConfigParameter> configParameters = new ArrayList<>();
            // Failures in loading, method lookup, construction or invocation are logged and
            // swallowed, so the caller gets an empty list rather than an exception.
            try {
                Class<?> clazz = DynamicClassManager.getInstance().loadClass(className);
                Method method = clazz.getMethod("configParameterList");
                // The class needs a public no-argument constructor and a public no-argument
                // configParameterList method; a new instance is created on every call.
                Object object = clazz.getConstructor().newInstance();
                List<ConfigParameter> list = (List<ConfigParameter>)method.invoke(object);
                list.forEach((configParameter)->{
                    // Each parameter is tagged with the class's simple name, so a class
                    // a.b.FooHandler yields the handler name "FooHandler".
                    configParameter.setHandlerName(clazz.getSimpleName());
                });
                configParameters.addAll(list);
            } catch (Exception e) {
                BGLogger.error(e);
            }
            return configParameters;
        }
}
