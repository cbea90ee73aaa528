/*
 * JAX-WS service contract for managing billing modules, plugins and installed components, and the
 * services that belong to each module. The interface has MTOM enabled, so the one binary result,
 * the client module packet, can travel as a SOAP attachment. Parameters marked @WebParam appear in
 * messages under those names. Failures reach the client as SOAP faults built from the thrown
 * Exception.
 */
package ru.seltevo.bgbilling.kernel.module.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.soap.MTOM;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;

/**
 * With MTOM on, the DataHandler returned by installedClientModulePacketGet is sent as a binary
 * attachment rather than inline base64 text.
 */
@MTOM
@WebService
@XmlSeeAlso({Service.class})
public interface ModuleService {

    @WebMethod
    public int moduleAdd(@WebParam(name = "module") String name, @WebParam(name = "title") String title) throws Exception;

    @WebMethod
    public void moduleUpdate(@WebParam(name = "module") BGModule module) throws Exception;

    @WebMethod
    public void moduleDelete(@WebParam(name = "id") int id) throws Exception;

    @WebMethod
    public List<BGModule> moduleList() throws Exception;

    @WebMethod
    public List<BGModule> moduleByNameList(@WebParam(name = "name") String name) throws Exception;

    @WebMethod
    public List<BGInstalledModule> installedModuleList() throws Exception;

    @WebMethod
    public List<BGInstalledModule> installedPluginList() throws Exception;

    // Returns only module ids for the contract; contractModules returns the full module beans.
    @WebMethod
    public Set<Integer> contractModuleIds(@WebParam(name = "contractId") int contractId) throws Exception;
    
    @WebMethod
    public List<BGModule> contractModules(@WebParam(name = "contractId") int contractId) throws Exception;

    @WebMethod
    public List<BGInstalledModule> installedClientModuleList() throws Exception;

    // The packet comes back through the OUT Holder, not the return value. modName has no
    // @WebParam, so JAX-WS gives it a default element name.
    @WebMethod
    public void installedClientModulePacketGet(String modName, @WebParam(name = "data", mode = WebParam.Mode.OUT) @XmlMimeType("application/octet-stream") Holder<DataHandler> data)
            throws Exception;

    @WebMethod
    public void componentInstall(@WebParam(name = "name") String name) throws Exception;

    @WebMethod
    public void componentUninstall(@WebParam(name = "name") String name) throws Exception;

    @WebMethod
    public List<String> componentAvailable() throws Exception;

    @WebMethod
    public void componentReinstall(@WebParam(name = "id") int id) throws Exception;

    @WebMethod
    public List<Service> moduleServiceList(@WebParam(name = "moduleId") int moduleId) throws Exception;

    @WebMethod
    public List<Service> moduleUsedServiceList(@WebParam(name = "moduleId") int moduleId) throws Exception;

    // The wire parameter name is "serivceId", exactly as written, so clients must send that
    // element name.
    @WebMethod
    public Service serviceGet(@WebParam(name = "serivceId") int id) throws Exception;

    @WebMethod
    public void serviceDelete(@WebParam(name = "id") int id) throws Exception;

    @WebMethod
    public int serviceUpdate(@WebParam(name = "service") Service service) throws Exception;

    @WebMethod
    public List<Service> serviceList(@WebParam(name = "moduleId") int moduleId) throws Exception;
}
