/*
 * Declares the SOAP operations for user accounts, per-user actions and info, menu restrictions for
 * users and groups, custom user menus and their data, right rules and the query log. It relies on
 * JAX-WS: @WebParam names fix the wire element names, and unannotated parameters get positional
 * default names. Every method declares throws Exception.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.BGSQueryLogParam;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRule;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Besides User, JAXB is told about GroupRight, UserRightRule and BGSQueryLogEntry; the last comes
 * from a server bean package, not the common bean package the other types use.
 */
@WebService
@XmlSeeAlso( {User.class, GroupRight.class, UserRightRule.class, BGSQueryLogEntry.class} )
public interface UserService
{
	@WebMethod
	public String getCurrentUserEmail() throws Exception;
	
	// None of the six parameters has @WebParam, so they are sent as arg0 through arg5 in
	// declaration order, with page as arg4 and roleId as arg5.
	@WebMethod
	public SearchResult<User> findUsers( String field, String value, int status, int groupId,
			Page page, int roleId ) throws Exception;
	
	@WebMethod
	public void deleteUser( @WebParam(name = "userId") int userId ) throws Exception;
	
	@WebMethod
	public User getUser( @WebParam(name = "userId") int userId ) throws Exception;
	
	// The User goes under the element name "name" and the group ids under "groups".
	@WebMethod
	public void updateUser( @WebParam(name = "name") User user, @WebParam(name = "groups") List<Integer> groups ) throws Exception;
	
	@WebMethod
	public List<User> listUsers() throws Exception;
	
	@WebMethod
	public List<BGSAction> loadUserActions( @WebParam( name = "userId" ) int uid ) throws Exception;
	
	@WebMethod
	public UserInfo userInfoGet( @WebParam( name="userId" ) int uid ) throws Exception;
	
	@WebMethod
	public List<UserInfo> userInfoList() throws Exception;
	
	@WebMethod
	public String userMenuRestriction( @WebParam( name="userId" ) int uid ) throws Exception;
	
	@WebMethod
	public String groupMenuRestriction( @WebParam( name="groupId" ) int groupId ) throws Exception;
	
	// The restrictions list has no @WebParam, so it is sent under the default name arg1.
	@WebMethod
	public void userMenuRestrictionSet( @WebParam( name="userId" ) int uid, List<String> restrictions ) throws Exception;
	
	// As in userMenuRestrictionSet, the unannotated restrictions list is sent as arg1.
	@WebMethod
	public void groupMenuRestrictionSet( @WebParam( name="groupId" ) int groupId, List<String> restrictions ) throws Exception;
	
	@WebMethod
	public List<MenuItem> userMenuList( @WebParam(name = "addDefault") boolean addDefault ) throws Exception;
	
	@WebMethod
	public MenuItem userMenuUpdate( @WebParam(name = "menuItem") MenuItem item ) throws Exception;
	
	@WebMethod
	public void userMenuDelete( @WebParam(name = "userMenuId") int menuId ) throws Exception;
	
	@WebMethod
	public String userMenuDataDefault() throws Exception;
	
	@WebMethod
	public String userMenuDataGet( @WebParam(name = "userMenuId") int menuId ) throws Exception;
	
	@WebMethod
	public void userMenuDataUpdate( @WebParam(name = "userMenuId") int menuId, @WebParam(name = "data") String data ) throws Exception;
	
	// JSONObject is not a JAXB bean, so the JSONAdapter from XmlAdapters converts it to and from a
	// bindable form for this return value.
	@WebMethod
	@XmlJavaTypeAdapter(value = XmlAdapters.JSONAdapter.class, type = JSONObject.class)
	public JSONObject contractParameters( @WebParam(name = "parameterTypeId") int parameterTypeId) throws Exception;
	
	@WebMethod
	public GroupRight groupRightTree() throws Exception;

	public List<UserRightRule> getUserRightRules(@WebParam(name = "rightGroupId") int rightGroupId) throws Exception;

	@WebMethod
	public UserRightRule updateUserRightRule(@WebParam(name = "userRightRule") UserRightRule rule) throws Exception;

	// Filter, period and page are three separately named parameters, and the matching entries come
	// back wrapped in a SearchResult.
	@WebMethod
	public SearchResult<BGSQueryLogEntry> bgsQueryLog(@WebParam(name = "bgsQueryLogParam") BGSQueryLogParam param,
			@WebParam(name = "period") Period period, @WebParam(name = "page") Page page) throws Exception;
}
