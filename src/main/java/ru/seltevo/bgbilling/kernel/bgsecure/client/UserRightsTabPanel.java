package ru.seltevo.bgbilling.kernel.bgsecure.client;

import ru.seltevo.bgbilling.client.common.BGPanelsTabPanel;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;

/**
 * Вкладка "Пользователи и права": пользователи, роли, наборы ограничений, группы действий, действия
 * с условием, меню пользователей и мониторинг прав.
 */
public class UserRightsTabPanel
	extends BGPanelsTabPanel
{
	public static final String TAB_ID = "UserRights";

	public UserRightsTabPanel()
	{
		super( TAB_ID, "Пользователи и права", "admin" );

		RoleService roleService = getContext().getPort( RoleService.class );

		addPanel( "Пользователи", new UserManager( roleService ) );
		addPanel( "Роли", new RolePanel( roleService ) );
		addPanel( "Наборы ограничений", new PermissionKitPanel( roleService ) );
		addPanel( "Группы действий", new BGSActionGroupPanel( roleService ) );
		addPanel( "Действия с условием", new BGSActionExpressionPanel() );
		addPanel( "Меню пользователей", new MenuManagerPanel() );
		addPanel( "Запись действий", new UserRightMonitoringRecordPanel( getContext() ) );
		addPanel( "Незарегистрированные действия", new UserRightMonitoringUnregPanel() );
	}
}
