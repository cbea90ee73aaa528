/*
 * Declares the SOAP web service for listing, reading, activating, deleting and saving module
 * configurations; ConfigServiceImpl implements it.
 */
package ru.seltevo.bgbilling.kernel.config.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigDataDto;

/**
 * Names both bean classes so JAXB includes them in the binding context of the service.
 */
@WebService
@XmlSeeAlso( { ConfigData.class, ConfigDataDto.class } )
public interface ConfigService
{
    // The implementation returns entries without configuration text, with the editor name filled
    // in.
    @WebMethod
    public List<ConfigDataDto> moduleConfigList( @WebParam( name = "moduleId" ) int moduleId )
            throws Exception;

    @WebMethod
    public void moduleConfigActiveSet( @WebParam( name = "moduleId" ) int moduleId, @WebParam( name = "configId" ) int configId )
            throws Exception;

    @WebMethod
    public ConfigData moduleConfigActiveGet( @WebParam( name = "moduleId" ) int moduleId )
            throws Exception;

    @WebMethod
    public ConfigData moduleConfigGet( @WebParam( name = "configId" ) int configId )
            throws Exception;

    @WebMethod
    public void moduleConfigDelete( @WebParam( name = "moduleId" ) int moduleId, @WebParam( name = "configId" ) int configId )
            throws Exception;

    // Returns the id of the saved record, which the implementation reads from configData after the
    // DAO update.
    @WebMethod
    public int moduleConfigUpdate( @WebParam( name = "moduleId" ) int moduleId, @WebParam( name = "configData" ) ConfigData configData )
            throws Exception;
}
