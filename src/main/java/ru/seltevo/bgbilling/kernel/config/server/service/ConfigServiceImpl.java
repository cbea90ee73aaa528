/*
 * Serves the ConfigService SOAP calls, creating a ConfigDAO on the connection from AbstractService
 * for each call. Calls that change which configuration a module uses pass a
 * ModuleConfigModifiedEvent, with the module and the calling user, to
 * EventProcessor.publishAfterCommit. Saving sends this event only when the saved entry is active.
 * Listings get editor names from the UserInfo directory before they are converted to DTOs.
 */
package ru.seltevo.bgbilling.kernel.config.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigDataDto;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.bgbilling.kernel.config.server.bean.ConfigDAO;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.config.common.service.ConfigService" )
public class ConfigServiceImpl
        extends AbstractService
        implements ConfigService
{
    @Override
    public void moduleConfigActiveSet( int moduleId, int configId )
            throws Exception
    {
        new ConfigDAO( getConnection() ).setActiveModuleConfig( moduleId, configId );
        EventProcessor.getInstance().publishAfterCommit( new ModuleConfigModifiedEvent( moduleId, userId ) );
    }

    @Override
    public ConfigData moduleConfigActiveGet( int moduleId )
            throws Exception
    {
        return new ConfigDAO( getConnection() ).getActiveConfig( moduleId );
    }

    @Override
    public ConfigData moduleConfigGet( int configId )
            throws Exception
    {
        return new ConfigDAO( getConnection() ).get( configId );
    }

    @Override
    public void moduleConfigDelete( int moduleId, int configId )
            throws Exception
    {
        // Deletes by configId alone; moduleId is used only for the event.
        new ConfigDAO( getConnection() ).delete( configId );
        EventProcessor.getInstance().publishAfterCommit( new ModuleConfigModifiedEvent( moduleId, userId ) );
    }

    @Override
    public int moduleConfigUpdate( int moduleId, ConfigData configData )
            throws Exception
    {
        // The editor id is always taken from the caller, overwriting whatever the client sent.
        configData.setUserId( userId );
        new ConfigDAO( getConnection() ).update( configData );
        // Saving an inactive entry sends no event.
        if( configData.isActive() )
        {
            EventProcessor.getInstance().publishAfterCommit( new ModuleConfigModifiedEvent( moduleId, userId ) );
        }
        return configData.getId();
    }

    @Override
    public List<ConfigDataDto> moduleConfigList( int moduleId )
            throws Exception
    {
        // Passing false blanks the configuration text in every returned entry.
        List<ConfigData> configDataList = new ConfigDAO( getConnection() ).list( moduleId, false );
        Directory<UserInfo> directory = context.getDirectory( UserInfo.class, 0 );
        for( ConfigData configData : configDataList )
        {
            UserInfo userInfo = directory.get( configData.getUserId() );
            // A user missing from the directory gets a placeholder, such as ??? [id=7] for user id
            // 7.
            configData.setUserName( userInfo == null ? "??? [id=" + configData.getUserId() + "]" : userInfo.getName() );
        }
        // The conversion drops the configuration text, module id and user id.
        return configDataList.stream().map( ConfigData::toConfigDataDto ).toList();
    }
}
