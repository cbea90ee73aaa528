package ru.seltevo.bgbilling.kernel.container.managed;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.resource.ResourceManager;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Серверный контекст выполнения: настройки сервера, модуль и пользователь, от имени которого
 * выполняется работа, набор соединений (без автофиксации), сервисы и справочники модуля.
 */
public class ServerContext
    extends DefaultContext
    implements AutoCloseable
{
    protected final Setup setup;
    protected final int moduleId;
    protected final int userId;

    private ModuleSetup moduleSetup;
    private final Map<String, Directory<?>> directoryMap = new HashMap<String, Directory<?>>();

    /**
     * Контекст с новым набором соединений из пулов (без автофиксации).
     */
    public ServerContext( Setup setup, int moduleId, int userId )
    {
        this( setup, ConnectionSet.newInstance( setup, false ), moduleId, userId );
    }

    public ServerContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId )
    {
        super( connectionSet );
        this.setup = setup;
        this.moduleId = moduleId;
        this.userId = userId;
    }

    public Setup getSetup()
    {
        return setup;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public int getUserId()
    {
        return userId;
    }

    /**
     * Конфигурация модуля контекста (null для модуля 0 и меньше).
     */
    public ModuleSetup getModuleSetup()
    {
        if( moduleSetup == null && moduleId > 0 )
        {
            moduleSetup = setup.getModuleSetup( moduleId );
        }
        return moduleSetup;
    }

    /**
     * Сервис, работающий в этом контексте (его соединениях и транзакции).
     */
    public <T> T getService( Class<T> clazz, int moduleId )
        throws BGException
    {
        return ServiceFactory.newService( this, clazz, moduleId );
    }

    /**
     * Новый экземпляр сервиса, работающий в этом контексте.
     */
    public <T> T newService( Class<T> clazz, int moduleId )
        throws BGException
    {
        return ServiceFactory.newService( this, clazz, moduleId );
    }

    /**
     * Новое представление справочника модуля без кеша (чтение и изменение напрямую через DAO);
     * изменения публикуют события после фиксации контекста.
     */
    public <K extends Id> Directory<K> newDirectory( Class<K> clazz, int moduleId )
        throws BGException
    {
        return ServerDirectoryFactory.newDirectory( this, clazz, getConnection(), moduleId, false );
    }

    /**
     * Справочник модуля (с общим кешем); изменения публикуют события после фиксации контекста.
     */
    @SuppressWarnings( "unchecked" )
    public <K extends Id> Directory<K> getDirectory( Class<K> clazz, int moduleId )
        throws BGException
    {
        String key = clazz.getName() + ":" + moduleId;
        Directory<K> result = (Directory<K>)directoryMap.get( key );
        if( result == null )
        {
            result = ServerDirectoryFactory.newDirectory( this, clazz, getConnection(), moduleId, true );
            directoryMap.put( key, result );
        }
        return result;
    }

    /**
     * Внедрение ресурсов (сервисов, контекста, настроек) в поля, отмеченные @Resource.
     */
    public ResourceManager getResourceManager()
    {
        return ResourceManager.getInstance();
    }

    @Override
    public void destroy()
    {
        directoryMap.clear();
        super.destroy();
    }

    @Override
    public void close()
    {
        destroy();
    }
}
