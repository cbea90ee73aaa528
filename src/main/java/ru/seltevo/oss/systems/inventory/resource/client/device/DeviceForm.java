package ru.seltevo.oss.systems.inventory.resource.client.device;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.oss.kernel.entity.client.EntityAttributesForm;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Форма редактирования устройства в редакторе панели устройств: основная закладка, атрибуты и
 * закладки модуля. Действия "new" и "edit" готовят устройство и открывают форму, "ok" сохраняет
 * устройство и возвращает к дереву.
 */
public class DeviceForm<D extends Device<D, T>, T extends DeviceType>
	extends BGUPanel
{
	private final DevicePanel<D, T> devicePanel;
	private final AtomicReference<D> currentRef = new AtomicReference<>();
	private BGUPanel mainForm;

	public DeviceForm( DevicePanel<D, T> devicePanel, ClientContext context )
	{
		super( new BorderLayout(), context );
		this.devicePanel = devicePanel;
		setName( "device" );
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void jbInit()
	{
		List<BGUPanel> panels = new ArrayList<>();

		mainForm = devicePanel.newMainForm( currentRef );

		JTabbedPane pane = new JTabbedPane();
		pane.addTab( "Устройство", mainForm );

		BGUPanel attributesForm = new EntityAttributesForm( (AtomicReference)currentRef, getContext() );
		pane.addTab( "Атрибуты", attributesForm );
		panels.add( attributesForm );

		devicePanel.addFormTabs( pane, panels, currentRef );

		// вложенные закладки получают "new", "edit" и "ok" от основной формы
		if( mainForm instanceof DeviceFormMain )
		{
			((DeviceFormMain<D, T>)mainForm).panels.addAll( panels );
		}

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		okCancel.getButtonOk().addActionListener( e -> performAction( "ok" ) );
		okCancel.getButton( "cancel" ).addActionListener( e -> performActionClose() );

		add( pane, BorderLayout.CENTER );
		add( okCancel, BorderLayout.SOUTH );
	}

	@Override
	protected void initActions()
	{
		new BGActionNew( e -> {
			build();
			currentRef.set( devicePanel.newDevice() );
			mainForm.performAction( "new" );
			performActionOpen();
		} );

		new BGActionEdit( e -> {
			D selected = devicePanel.getModel().getSelectedRow();
			if( selected == null || selected.getId() <= 0 )
			{
				ClientUtils.showErrorMessageDialog( "Выберите устройство для редактирования" );
				return;
			}
			build();
			currentRef.set( devicePanel.deviceGet( selected.getId() ) );
			mainForm.performAction( "edit" );
			performActionOpen();
		} );

		new DefaultAction( "ok", "Сохранить" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
				throws Exception
			{
				mainForm.performAction( "ok" );
				int id = devicePanel.deviceUpdate( currentRef.get() );
				performActionClose();
				devicePanel.performAction( this, "refresh", String.valueOf( id ) );
			}
		};
	}
}
