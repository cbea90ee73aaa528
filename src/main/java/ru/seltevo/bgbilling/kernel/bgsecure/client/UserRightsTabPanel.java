package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;

/**
 * Вкладка "Пользователи и права": пользователи, роли, наборы ограничений, группы действий, действия
 * с условием, меню пользователей и мониторинг прав; команды панели инструментов получает выбранная
 * вкладка, она же обновляется, когда её открывают.
 */
public class UserRightsTabPanel
	extends BGTabPanel
{
	public static final String TAB_ID = "UserRights";

	private JTabbedPane tabbedPane = new JTabbedPane();

	public UserRightsTabPanel()
	{
		super( TAB_ID, "Пользователи и права" );

		module = "admin";

		// панели берут контекст у этой вкладки, когда их добавляют: сначала панель вкладок, потом панели в неё
		setLayout( new GridBagLayout() );
		add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		RoleService roleService = getContext().getPort( RoleService.class );

		tabbedPane.add( "Пользователи", new UserManager( roleService ) );
		tabbedPane.add( "Роли", new RolePanel( roleService ) );
		tabbedPane.add( "Наборы ограничений", new PermissionKitPanel( roleService ) );
		tabbedPane.add( "Группы действий", new BGSActionGroupPanel( roleService ) );
		tabbedPane.add( "Действия с условием", new BGSActionExpressionPanel() );
		tabbedPane.add( "Меню пользователей", new MenuManagerPanel() );
		tabbedPane.add( "Запись действий", new UserRightMonitoringRecordPanel( getContext() ) );
		tabbedPane.add( "Незарегистрированные действия", new UserRightMonitoringUnregPanel() );
		// открытая вкладка показывает свежие данные
		tabbedPane.addChangeListener( e -> setData() );
		setData();
	}

	@Override
	public void setData()
	{
		perform( "refresh" );
	}

	@Override
	public void newItem()
	{
		perform( "new" );
	}

	@Override
	public void editItem()
	{
		perform( "edit" );
	}

	@Override
	public void deleteItem()
	{
		perform( "delete" );
	}

	private void perform( String command )
	{
		Component component = tabbedPane.getSelectedComponent();
		if( component instanceof BGUPanel )
		{
			((BGUPanel)component).performAction( command );
		}
	}
}
