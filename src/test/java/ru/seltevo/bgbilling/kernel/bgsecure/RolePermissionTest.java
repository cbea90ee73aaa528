package ru.seltevo.bgbilling.kernel.bgsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import seltevo.billing.server.ServerTestBase;

/**
 * Users, roles, permission kits, role menus and menu hiding, as the screens of
 * kernel/bgsecure/client call them; the server enforces the rights through PermissionOfRoles with
 * the actions of actions/kernel.xml.
 */
public class RolePermissionTest
	extends ServerTestBase
{
	private static final String MENU = "<menuBar><menu id=\"m1\" title=\"Касса\">"
		+ "<menuItem id=\"pay\" title=\"Платежи\" className=\"a.Pay\"/>"
		+ "<menuItem id=\"ret\" title=\"Возвраты\" className=\"a.Ret\"/></menu></menuBar>";

	private static <T> T port( Class<T> iface, String login, String password )
	{
		Preferences params = new Preferences();
		params.set( "system.username", login );
		params.set( "system.password", password );
		// own service cache: the JVM-wide one keeps the credentials of the first caller
		return new WSClient( params, false ).getPort( EXECUTER_URL, iface, 0 );
	}

	private static String unique( String prefix )
	{
		return prefix + Long.toString( System.nanoTime() % 100_000_000L, 36 );
	}

	/** A role with one permission kit that allows the given kernel actions, and a user in it. */
	private static User newUserInRole( int menuId, String... actionIds )
		throws Exception
	{
		PermissionKit kit = new PermissionKit( 0, unique( "kit" ) );
		for( String actionId : actionIds )
		{
			kit.getActions().add( new BGSAction( "0", actionId ) );
		}
		return newUserInRole( menuId, kit );
	}

	private static User newUserInRole( int menuId, PermissionKit kit )
		throws Exception
	{
		RoleService roles = port( RoleService.class, "admin", "admin" );
		UserService users = port( UserService.class, "admin", "admin" );

		int kitId = roles.updatePermissionKit( kit );

		Role role = new Role( 0, unique( "role" ) );
		role.setMenuId( menuId );
		role.getPermissionKits().add( roles.getByKitId( kitId ) );
		roles.updateRole( role );
		Role saved = roles.getRoles().stream().filter( r -> r.getTitle().equals( role.getTitle() ) ).findFirst().get();
		assertEquals( 1, saved.getPermissionKits().size() );

		User user = new User();
		user.setLogin( unique( "u" ) );
		user.setName( "Оператор" );
		user.setDescription( "" );
		user.setEmail( "" );
		user.setPasswordPlainText( "pw" );
		user.setRoleId( saved.getId() );
		users.updateUser( user, new ArrayList<>() );
		user.setId( users.listUsers().stream().filter( u -> u.getLogin().equals( user.getLogin() ) ).findFirst().get().getId() );

		// the server reloads the roles of the users on the event of the change
		long end = System.currentTimeMillis() + 10_000;
		while( System.currentTimeMillis() < end && menuOf( user.getLogin() ) == null )
		{
			Thread.sleep( 100 );
		}
		return user;
	}

	private static Document menuOf( String login )
		throws Exception
	{
		Document doc = send( transfer( login, "pw" ), action( "admin", "MenuAndToolBar" ) );
		return "error".equals( doc.getDocumentElement().getAttribute( "status" ) ) ? null : doc;
	}

	@Test
	public void userWithoutRightIsRefusedAndWithRightIsServed()
		throws Exception
	{
		// action 1 of actions/kernel.xml: viewing users; 2 (changing users) is not given
		User operator = newUserInRole( -1, "1" );
		User victim = newUserInRole( -1, "1" );
		UserService asOperator = port( UserService.class, operator.getLogin(), "pw" );

		assertTrue( asOperator.listUsers().stream().anyMatch( u -> u.getId() == victim.getId() ) );
		try
		{
			asOperator.deleteUser( victim.getId() );
			fail( "a user without the right deleted a user" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Действие \"Ядро: Изменение пользователей\" запрещено!" ) );
		}
		assertEquals( victim.getLogin(), port( UserService.class, "admin", "admin" ).getUser( victim.getId() ).getLogin() );

		// a role whose kit allows nothing of the administration refuses even the list
		User stranger = newUserInRole( -1, "999" );
		try
		{
			port( UserService.class, stranger.getLogin(), "pw" ).listUsers();
			fail( "a user without the right got the list of users" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Просмотр пользователей\" запрещено!" ) );
		}
	}

	@Test
	public void roleMenuIsWhatMenuAndToolBarSendsLessTheHiddenItems()
		throws Exception
	{
		UserService users = port( UserService.class, "admin", "admin" );
		MenuItem menu = users.userMenuUpdate( new MenuItem( 0, unique( "menu" ) ) );
		users.userMenuDataUpdate( menu.getId(), MENU );

		User user = newUserInRole( menu.getId(), "1" );
		Document doc = menuOf( user.getLogin() );
		assertEquals( String.valueOf( user.getId() ), doc.getDocumentElement().getAttribute( "userId" ) );
		assertNotNull( XMLUtils.selectNode( doc, "/data/menuBar/menu[@id='m1']/menuItem[@id='pay']" ) );
		assertNotNull( XMLUtils.selectNode( doc, "/data/menuBar/menu[@id='m1']/menuItem[@id='ret']" ) );
		// the menu of data/menu.xml is not sent to this user
		assertNull( XMLUtils.selectNode( doc, "/data/menuBar/menu[@id='contract']" ) );

		// the user editor lists the items of data/menu.xml to hide
		assertTrue( users.userMenuRestriction( user.getId() ).contains( "\"id\":\"contract.find\"" ) );
		// menu hiding for the user: the item is left out, the other stays
		users.userMenuRestrictionSet( user.getId(), Arrays.asList( "m1.ret" ) );
		doc = menuOf( user.getLogin() );
		assertNull( XMLUtils.selectNode( doc, "/data/menuBar/menu[@id='m1']/menuItem[@id='ret']" ) );
		assertNotNull( XMLUtils.selectNode( doc, "/data/menuBar/menu[@id='m1']/menuItem[@id='pay']" ) );

		// the administrator keeps the menu of data/menu.xml
		doc = send( transfer( "admin", "admin" ), action( "admin", "MenuAndToolBar" ) );
		assertNotNull( XMLUtils.selectNode( doc, "/data/menuBar/menu[@id='contract']" ) );
	}

	@Test
	public void userEditorsNewUserIsInserted()
		throws Exception
	{
		// the user editor of the client may send a new user with id -1
		User user = new User();
		user.setId( -1 );
		user.setLogin( unique( "n" ) );
		user.setName( "Новый" );
		user.setDescription( "" );
		user.setEmail( "" );
		user.setPasswordPlainText( "pw" );
		UserService users = port( UserService.class, "admin", "admin" );
		users.updateUser( user, new ArrayList<>() );
		assertTrue( users.listUsers().stream().anyMatch( u -> u.getLogin().equals( user.getLogin() ) && u.getId() > 0 ) );
	}

	@Test
	public void kitRestrictsTheActionsAndServicesOfTheMenuScreens()
		throws Exception
	{
		// 200: viewing contract directories (XML action), 410: viewing script libraries (service)
		User viewer = newUserInRole( -1, "200", "410" );
		User stranger = newUserInRole( -1, "1" );

		Document doc = send( transfer( viewer.getLogin(), "pw" ), action( "admin", "ListDirectory" ).setAttribute( "mode", "0" ) );
		assertNotEquals( doc.getDocumentElement().getTextContent(), "error", doc.getDocumentElement().getAttribute( "status" ) );
		doc = send( transfer( viewer.getLogin(), "pw" ), action( "admin", "UpdateDirectoryItem" ).setAttribute( "mode", 0 ).setAttribute( "id", "new" ) );
		assertTrue( doc.getDocumentElement().getTextContent(), doc.getDocumentElement().getTextContent().contains( "Изменение справочников договоров\" запрещено!" ) );
		doc = send( transfer( stranger.getLogin(), "pw" ), action( "admin", "ListDirectory" ).setAttribute( "mode", "0" ) );
		assertTrue( doc.getDocumentElement().getTextContent(), doc.getDocumentElement().getTextContent().contains( "Просмотр справочников договоров\" запрещено!" ) );

		assertNotNull( port( ScriptService.class, viewer.getLogin(), "pw" ).pureList() );
		try
		{
			port( ScriptService.class, stranger.getLogin(), "pw" ).pureList();
			fail( "a user without the right got the script libraries" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Просмотр библиотек скриптов\" запрещено!" ) );
		}
	}

	@Test
	public void secondUserWithTheSameLoginIsRefused()
		throws Exception
	{
		User first = newUserInRole( -1, "1" );
		User copy = new User();
		copy.setLogin( first.getLogin() );
		copy.setName( "Другой" );
		copy.setDescription( "" );
		copy.setEmail( "" );
		copy.setPasswordPlainText( "pw2" );
		try
		{
			port( UserService.class, "admin", "admin" ).updateUser( copy, new ArrayList<>() );
			fail( "two users with one login" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Пользователь \"" + first.getLogin() + "\" - уже существует!" ) );
		}
	}

	@Test
	public void actionGroupGivesItsRightsAndMonitoringSeesTheUsersActions()
		throws Exception
	{
		RoleService roles = port( RoleService.class, "admin", "admin" );
		BGSActionGroup group = new BGSActionGroup();
		group.setTitle( unique( "grp" ) );
		group.getActions().add( new BGSAction( "0", "1" ) );
		group.getActions().add( new BGSAction( "0", "2" ) );
		roles.updateBGSActionGroup( group );

		PermissionKit kit = new PermissionKit( 0, unique( "kit" ) );
		kit.getActionGroups().add( roles.getBGSActionGroups().stream().filter( g -> g.getTitle().equals( group.getTitle() ) ).findFirst().get() );
		User user = newUserInRole( -1, kit );
		User other = newUserInRole( -1, "1" );

		roles.startRecordingActions( user.getId(), "запись" );
		UserService asUser = port( UserService.class, user.getLogin(), "pw" );
		// action 2 comes from the group only
		other.setDescription( "изменён" );
		asUser.updateUser( other, new ArrayList<>() );
		assertEquals( "изменён", asUser.getUser( other.getId() ).getDescription() );
		// not in actions/kernel.xml: allowed, and listed as an unregistered request
		asUser.getCurrentUserEmail();
		RequestRecordLog log = roles.stopRecordingActions( user.getId() );

		assertEquals( "запись", log.getTitle() );
		assertTrue( log.getActions().stream().anyMatch( a -> "updateUser".equals( a.getOperation() ) && "2".equals( a.getActionId() ) ) );
		assertTrue( log.getActions().stream().anyMatch( a -> "getUser".equals( a.getOperation() ) && "1".equals( a.getActionId() ) ) );
		assertTrue( roles.searchRequestRecordLogList().getList().stream().anyMatch( l -> l.getUserId() == user.getId() ) );
		assertTrue( roles.searchUnregRequestRecordList( new Page( 1, 1000 ) ).getList().stream()
			.anyMatch( r -> r.getUserId() == user.getId() && "getCurrentUserEmail".equals( r.getOperation() ) ) );
	}

	@Test
	public void anOlderLogOfARecordingUserIsSavedAndDeletedWithoutTouchingTheLiveRecording()
		throws Exception
	{
		RoleService roles = port( RoleService.class, "admin", "admin" );
		User user = newUserInRole( -1, "1" );
		roles.startRecordingActions( user.getId(), "первая" );
		port( UserService.class, user.getLogin(), "pw" ).getUser( user.getId() );
		RequestRecordLog older = roles.stopRecordingActions( user.getId() );
		assertTrue( older.getActions().stream().anyMatch( a -> "getUser".equals( a.getOperation() ) ) );

		roles.startRecordingActions( user.getId(), "вторая" );
		roles.updateRequestLog( older );
		roles.deleteRequestRecordLog( older );
		RequestRecordLog live = roles.stopRecordingActions( user.getId() );
		assertEquals( "вторая", live.getTitle() );
		assertTrue( live.getActions().stream().noneMatch( a -> "getUser".equals( a.getOperation() ) ) );
	}
}
