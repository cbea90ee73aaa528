/*
 * SOAP contract for administering web menus: listing menus, assigning them to contracts, creating
 * and updating menu entries and their stored data, and listing kernel, module and plugin items,
 * icons, contract search modules, web limit handlers and web authorization modes. Every operation
 * declares throws Exception, so any failure reaches the client as a fault. JSON results and
 * parameters pass through XmlAdapters adapters because JSONObject and JSONArray are not JAXB
 * types. KeyValue and BGHandlerParameter are listed in XmlSeeAlso so the JAXB context knows them
 * for the list results.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuModuleItem;
import ru.seltevo.common.model.BGHandlerParameter;
import ru.seltevo.common.xml.XmlAdapters;

@WebService
@XmlSeeAlso( { KeyValue.class, BGHandlerParameter.class } )
public interface BGWebService
{
    // Takes only the loadCount flag; each returned WebMenuItem carries id, title, default,
    // selected and count fields.
    @WebMethod
    List<WebMenuItem> webMenuList( @WebParam( name = "loadCount" ) boolean loadCount )
            throws Exception;

    /*
     * Contract
     */

    /**
     * Возвращает список web-меню для договора.
     * @param contractId идентификатор договора.
     * @return список web-меню для договора.
     */
    @WebMethod
    List<WebMenuItem> webMenuContractList( @WebParam( name = "contractId" ) int contractId )
            throws Exception;

    /**
     * @param webMenuItemId идентификатор.
     * @param contractId идентификатор договора.
     */
    @WebMethod
    void setWebMenuIdForContract( @WebParam( name = "webMenuItemId" ) int webMenuItemId,
                                  @WebParam( name = "contractId" ) int contractId )
            throws Exception;

    // By its signature this is a bulk form of setWebMenuIdForContract over a list of contract IDs;
    // unlike the single-contract call, it returns a boolean.
    @WebMethod
    boolean setWebMenuIdForContracts( @WebParam( name = "webMenuItemId" ) int webMenuItemId,
                                      @WebParam( name = "contractIds" ) List<Integer> contractIds )
            throws Exception;

    /*
     * WebMenu
     */

    /**
     * Создает или изменяет WebMenuItem.
     * @param webMenuItem web меню.
     * @return созданный или обновленный объект WebMenuItem.
     */
    @WebMethod
    WebMenuItem webMenuInfoUpdate( @WebParam( name = "webMenuItem" ) WebMenuItem webMenuItem )
            throws Exception;

    /**
     * @param webMenuItemId идентификатор.
     * @param webMenuItemData данные.
     */
    @WebMethod
    void webMenuDataUpdate( @WebParam( name = "webMenuItemId" ) int webMenuItemId,
                            @WebParam( name = "webMenuItemData" ) String webMenuItemData )
            throws Exception;

    // Returns one WebMenuItem by id, the counterpart of webMenuInfoUpdate; the menu's stored data
    // string is read separately through webMenuDataGet.
    @WebMethod
    WebMenuItem webMenuInfoGet( @WebParam( name = "webMenuItemId" ) int webMenuItemId )
            throws Exception;

    /**
     * Получить данные для веб-меню с указанным идентификатором {@code webMenuItemId}.
     * @param webMenuItemId идентификатор.
     * @return данные веб-меню.
     */
    @WebMethod
    String webMenuDataGet( @WebParam( name = "webMenuItemId" ) int webMenuItemId )
            throws Exception;

    /**
     * Удаляет web-меню с кофигурацией.
     * @param webMenuItemId идентификатор.
     */
    @WebMethod
    void webMenuDataDelete( @WebParam( name = "webMenuItemId" ) int webMenuItemId )
            throws Exception;

    // Kernel, module and plugin items are returned as arrays of WebMenuModuleItem rather than as
    // lists.
    @WebMethod
    WebMenuModuleItem[] webMenuKernelItems()
            throws Exception;

    @WebMethod
    WebMenuModuleItem[] webMenuModuleItems()
            throws Exception;

    @WebMethod
    WebMenuModuleItem[] webMenuPluginItems()
            throws Exception;

    // The adapter on the method converts the JSONObject result to and from an XML-serializable
    // form.
    @WebMethod
    @XmlJavaTypeAdapter( type = JSONObject.class, value = XmlAdapters.JSONAdapter.class )
    JSONObject webActionOperations()
            throws Exception;

    // getIconDirs takes no input and getIconFiles takes a directory name; both answer with
    // KeyValue lists.
    @WebMethod
    List<KeyValue> getIconDirs()
            throws Exception;

    @WebMethod
    List<KeyValue> getIconFiles( @WebParam( name = "dirName" ) String dirName )
            throws Exception;

    // The result goes through the JSONArray adapter, as do getContractSearchModuleList and the
    // params argument of updateContractSearchModuleParams.
    @WebMethod
    @XmlJavaTypeAdapter( type = JSONArray.class, value = XmlAdapters.JSONArrayAdapter.class )
    JSONArray getComponentList()
            throws Exception;

    /**
     * Вернет список модулей поиска договора.
     */
    @WebMethod
    @XmlJavaTypeAdapter( type = JSONArray.class, value = XmlAdapters.JSONArrayAdapter.class )
    JSONArray getContractSearchModuleList()
            throws Exception;

    // The Java parameter contractSearchModiule appears on the wire as className, and params is an
    // array converted by the JSONArray adapter declared on the parameter itself.
    @WebMethod
    void updateContractSearchModuleParams( @WebParam( name = "className" ) String contractSearchModiule,
                                           @WebParam( name = "params" ) @XmlJavaTypeAdapter( type = JSONArray.class, value = XmlAdapters.JSONArrayAdapter.class ) JSONArray contractSearchParams )
            throws Exception;

    /**
     * Вернет список обработчиков ограничений на web-меню.
     */
    @WebMethod
    List<KeyValue> webLimitHandlers()
            throws Exception;

    /**
     * Вернет общие параметры обработчика ограничений на web-меню.
     */
    @WebMethod
    List<BGHandlerParameter> webLimitHandlerGeneralParameters( @WebParam( name = "className" ) String className )
            throws Exception;

    /**
     * Вернет параметры группы обработчика ограничений на web-меню.
     */
    @WebMethod
    List<BGHandlerParameter> webLimitHandlerGroupParameters( @WebParam( name = "className" ) String className,
                                                             @WebParam( name = "groupKey" ) String groupKey )
            throws Exception;

    /**
     * Вернет список ключей для работы веб-авторизации.
     */
    @WebMethod
    List<String> webAuthModeList()
            throws Exception;
}
