/*
 * Declares the SOAP operations for administering roles, action groups, permission kits,
 * unregistered request records, recorded request logs and action expressions, plus reading a
 * component's action tree. It is a JAX-WS service endpoint interface: each @WebMethod becomes an
 * operation and each @WebParam fixes the element name its argument uses on the wire. Every method
 * declares throws Exception, so callers must handle a checked failure from any call.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
@XmlSeeAlso({Role.class, PermissionKit.class, BGSActionGroup.class, IdTitle.class, UnregRequestRecord.class})
public interface RoleService
{
    @WebMethod
    List<Role> getRoles() throws Exception;

    @WebMethod
    List<RoleItem> getRoleItems(@WebParam(name = "initChilds") boolean initChilds,
            @WebParam(name = "sortByTitle") boolean sortByTitle) throws Exception;

    @WebMethod
    Role getByRoleId(@WebParam(name = "roleId") int roleId) throws Exception;

    @WebMethod
    void updateRole(@WebParam(name = "role") Role role) throws Exception;

    @WebMethod
    void deleteRole(@WebParam(name = "role") Role role) throws Exception;

    @WebMethod
    void deleteRoleById(@WebParam(name = "roleId") int roleId) throws Exception;

    @WebMethod
    List<BGSActionGroup> getBGSActionGroups() throws Exception;

    @WebMethod
    void updateBGSActionGroup(@WebParam(name = "group") BGSActionGroup group) throws Exception;

    @WebMethod
    void deleteBGSActionGroup(@WebParam(name = "group") BGSActionGroup group) throws Exception;

    @WebMethod
    List<IdTitle> getKitItems() throws Exception;

    @WebMethod
    List<PermissionKitItem> getPermissionKitItems() throws Exception;

    // kitId carries no @WebParam, so on the wire it gets the JAX-WS default name arg0 rather than
    // kitId.
    @WebMethod
    PermissionKit getByKitId(int kitId) throws Exception;

    // Returns an int, unlike updateRole and updateBGSActionGroup, which return nothing.
    @WebMethod
    int updatePermissionKit(@WebParam(name = "kit") PermissionKit kit) throws Exception;

    @WebMethod
    void deletePermissionKit(@WebParam(name = "permissionKitId") int permissionKitId) throws Exception;

    @WebMethod
    int checkRoleContainsKit(@WebParam(name = "permissionKitId") int permissionKitId) throws Exception;

    @WebMethod
    SearchResult<UnregRequestRecord> searchUnregRequestRecordList(@WebParam(name = "page") Page page) throws Exception;

    // Record ids travel as strings, unlike the int ids taken by the other delete operations here.
    @WebMethod
    void clearUnregRequestRecordList(@WebParam(name = "recordIds") List<String> recordIds) throws Exception;

    @WebMethod
    void recheckUnregRequestRecordList() throws Exception;

    // Takes the same userId that stopRecordingActions receives, and only the stop call returns a
    // RequestRecordLog.
    @WebMethod
    void startRecordingActions(@WebParam(name = "userId") int userId, @WebParam(name = "title") String title) throws Exception;

    @WebMethod
    RequestRecordLog stopRecordingActions(@WebParam(name = "userId") int userId) throws Exception;

    // Takes no Page, unlike searchUnregRequestRecordList, so the call carries no paging arguments.
    @WebMethod
    SearchResult<RequestRecordLog> searchRequestRecordLogList() throws Exception;

    @WebMethod
    void updateRequestLog(@WebParam(name = "requestRecordLog") RequestRecordLog requestRecordLog) throws Exception;

    @WebMethod
    void deleteRequestRecordLog(@WebParam(name = "log") RequestRecordLog log) throws Exception;

    // componentId has no @WebParam and is sent as arg0, while the action ids go under actionIds.
    @WebMethod
    List<ActionExpressionData> actionExpressionDataList(String componentId,
            @WebParam(name = "actionIds") List<Integer> actionIds) throws Exception;

    @WebMethod
    ActionExpressionData actionExpressionDataGet(@WebParam(name = "id") int id) throws Exception;

    @WebMethod
    void actionExpressionDataUpdate(@WebParam(name = "actionExpressionData") ActionExpressionData actionExpressionData) throws Exception;

    @WebMethod
    void actionExpressionDataDelete(@WebParam(name = "id") int id) throws Exception;

    // Returns a single ActionData, the root of a tree whose nodes hang below it as children.
    @WebMethod
    ActionData actionDataRoot(@WebParam(name = "componentName") String componentName) throws Exception;
}
